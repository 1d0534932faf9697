package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.eevolution.manufacturing.model.MPPProductBOMLine;

/**
 * Crea Producciones (Desempaque) desde un Movimiento (MT)
 */
public class EKProcessCreateProductionMovement extends SvrProcess {

	// Parametros
	private boolean p_AutoComplete = false;

	// Contexto
	private Properties ctx;
	private String trxName;

	// ID del registro actual, id del movimiento
	private int p_M_Movement_ID = 0;

	/** Se leen en el prepare y se establecen en los objetos nuevos */
	@Override
	protected void prepare() {
		this.ctx = getCtx();
		this.trxName = get_TrxName();
		// Mov.
		this.p_M_Movement_ID = getRecord_ID();

		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter p : para) {
			String name = p.getParameterName();
			if (name == null)
				continue;
			if (name.equalsIgnoreCase("AutoComplete")) {
				// Only an exact "Y" turns auto-complete on.
				this.p_AutoComplete = "Y".equals(p.getParameter());
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		if (this.p_M_Movement_ID <= 0)
			throw new AdempiereUserError("No hay registro de Movimiento.");

		MMovement mov = new MMovement(this.ctx, this.p_M_Movement_ID, this.trxName);
		if (mov.get_ID() <= 0)
			throw new AdempiereUserError("Movimiento no encontrado.");

		// SOlo si el Mov. está Completo.
		if (!DocAction.STATUS_Completed.equals(mov.getDocStatus()))
			throw new AdempiereUserError("El Movimiento debe estar COMPLETO para generar producción. ");

		// Obtener Tipo Doc Prod. desempaque
		int prodDocTypeId = findProductionDocTypeId(mov);
		if (prodDocTypeId <= 0)
			throw new AdempiereUserError("No se pudo resolver el Tipo de Documento de Producción (desempaque).");

		// Obtenemos las líneas del Mov.
		List<MMovementLine> lines = new Query(this.ctx, MMovementLine.Table_Name, "M_Movement_ID=?", this.trxName)
				.setParameters(this.p_M_Movement_ID)
				.setOrderBy("Line")
				.list();

		// An empty movement ends with a message and creates nothing.
		if (lines.isEmpty())
			return "No hay líneas en el movimiento.";

		int created = 0;
		int skippedNoBOM = 0;
		int skippedNoDest = 0;
		int skippedZeroQty = 0;   
		int skippedNoUnpackBOM = 0;
		int skippedAlreadyLinked = 0;
		List<String> noUnpackDetails = new ArrayList<>();

		// La producción se hará con la fecha del movimiento
		Timestamp movementDate = mov.getMovementDate() != null
				? mov.getMovementDate()
				: new Timestamp(System.currentTimeMillis());


		// para cada l´´inea del Movimiento
		for (MMovementLine ml : lines) {
			// Ya tiene un M_Production_ID
			Integer existingProdId = (Integer) ml.get_Value("M_Production_ID");
			// A line that already carries M_Production_ID is skipped, so running the process again
			// on the same movement never makes a second production for it.
			if (existingProdId != null && existingProdId.intValue() > 0) {
				skippedAlreadyLinked++;
				continue;
			}

			// Obtenemos el producto de la línea
			if (ml.getM_Product_ID() <= 0)
				continue;

			// Validamos que tenga una localización destino
			if (ml.getM_LocatorTo_ID() <= 0) {
				skippedNoDest++;
				continue;
			}

			// Obtenemos la cantidad
			BigDecimal qty = (ml.getMovementQty() != null ? ml.getMovementQty() : Env.ZERO);
			// Only zero is rejected, so a negative movement quantity reaches the code below and
			// flips every sign: the parent line turns positive and the component lines negative.
			if (qty.signum() == 0) {
				skippedZeroQty++;
				continue;
			}

			// Producto padre (cabecera de la producción)
			MProduct parent = MProduct.get(this.ctx, ml.getM_Product_ID());

			// Requerimos LdM de desempaque (DocumentNo ilike %desempaque% y IsActive='Y')
			boolean hasAny = hasAnyBom(mov.getAD_Client_ID(), parent.getM_Product_ID(), this.trxName);
			// hasAny only decides which skip counter is raised when no unpack BOM is found.
			int ppBOM_ID = getUnpackBomId(mov.getAD_Client_ID(), parent.getM_Product_ID(), this.trxName);
			if (ppBOM_ID <= 0) {
				if (hasAny) {
					skippedNoUnpackBOM++;
					noUnpackDetails.add(parent.getValue() + " - " + parent.getName());
				} else {
					skippedNoBOM++;
				}
				continue;
			}

			// Cargar líneas de la LdM que consumen los hijos
			List<MPPProductBOMLine> bomLines = new Query(this.ctx, "PP_Product_BOMLine", "PP_Product_BOM_ID=?", this.trxName)
					.setParameters(ppBOM_ID)
					.setOnlyActiveRecords(true)
					.list();
			// A BOM whose lines are all inactive is counted as having no BOM.
			if (bomLines.isEmpty()) {
				// LdM sin renglones
				skippedNoBOM++;
				continue;
			}

			// Crear Producción
			MProduction prod = new MProduction(this.ctx, 0, this.trxName);
			prod.setAD_Org_ID(mov.getAD_Org_ID());
			prod.setC_DocType_ID(prodDocTypeId);                
			prod.setM_Product_ID(parent.getM_Product_ID());
			prod.set_ValueOfColumn("pp_product_bom_id", ppBOM_ID);
			prod.setM_Locator_ID(ml.getM_LocatorTo_ID());
			prod.set_ValueOfColumn("PackOutQty", qty);
			// Unpacking: the parent quantity is stored negated, while PackOutQty keeps the
			// positive movement quantity.
			prod.setProductionQty(qty.negate()); // desempaque: cantidad negativa del padre
			prod.setMovementDate(movementDate);                
			// Tambien podemos relacion el Mov. y linea del Mov. creando columnas M_Movement_ID(Column ID) y M_MovementLine_ID(Column ID), en ambos tables Production y su lineas
			prod.setDescription(buildProdDescription(mov, ml, parent));
			prod.setIsCreated(true); // Make UI calc lines Components.
			prod.saveEx();

			// Guardar el ID de producción en la línea del movimiento
			ml.set_ValueOfColumn("M_Production_ID", prod.getM_Production_ID());
			// The link is saved right after the production header, before any production line
			// exists; the check at the top of the loop reads it on a rerun.
			ml.saveEx();

			// Línea cabecera -> negativa (consumo)
			MProductionLine plParent = new MProductionLine(this.ctx, 0, this.trxName);
			plParent.setAD_Org_ID(prod.getAD_Org_ID());
			plParent.setM_Production_ID(prod.getM_Production_ID());
			plParent.setM_Product_ID(parent.getM_Product_ID());
			plParent.setM_Locator_ID(ml.getM_LocatorTo_ID());
			plParent.setMovementQty(qty.negate()); // consumo del padre
			plParent.setDescription("Consumo del padre ");
			plParent.saveEx();

			// Líneas por cada componente de la LdM -> positivas (ingresos)
			for (MPPProductBOMLine bl : bomLines) {
				// Lines with no product are skipped, so a production can end up with only the
				// parent line.
				if (bl.getM_Product_ID() <= 0)
					continue;
				// A BOM line with no quantity counts as 1, so the component gets the same quantity
				// as the parent.
				BigDecimal bomQty = (bl.getQty() != null ? bl.getQty() : Env.ONE);
				// Cantidad del hijo = Cantidad Padre * ratio BOM;
				// Ej.: 2 x 12 und = 24 und
				BigDecimal compQty = bomQty.multiply(qty);

				MProductionLine plComp = new MProductionLine(this.ctx, 0, this.trxName);
				plComp.setAD_Org_ID(prod.getAD_Org_ID());
				plComp.setM_Production_ID(prod.getM_Production_ID());
				plComp.setM_Product_ID(bl.getM_Product_ID());
				plComp.setM_Locator_ID(ml.getM_LocatorTo_ID());	   
				plComp.setMovementQty(compQty);
				plComp.setDescription("Ingreso componente ");
				plComp.saveEx();
			}

			// Preparar (intentar aplicar valores por defecto y preparar lineas)
			if (!prod.processIt(DocAction.ACTION_Prepare))
				throw new AdempiereUserError("No se pudo preparar Producción " + prod.getDocumentNo() + " - " + prod.getProcessMsg());
			prod.saveEx();		

			// Preparar: rellenar AJ_AttributeSetInstance_ID en cada línea producida
			//           según el tipo de producción existente para AtributeSet por lote "Desempaque",
			//           mismo lote.

			// Captura el ASI Lote "Desempaque" origen y lo debemos estableecer en la linea cabecera de produccion (en AttributeSet para fecha Vencimiento)
			int srcAsiId = resolveASIFromMovementLine(ml);
			MAttributeSetInstance srcASI = (srcAsiId > 0) ? new MAttributeSetInstance(this.ctx, srcAsiId, this.trxName) : null;

			// Destino de línea producida  el Destino definido en mov ml.getM_LocatorTo_ID()
			int destLocatorId = ml.getM_LocatorTo_ID();

			// Recargar las líneas de esta producción tras prepare()
			List<MProductionLine> linesAfter = new Query(this.ctx, MProductionLine.Table_Name, "M_Production_ID=?", this.trxName)
					.setParameters(prod.getM_Production_ID())
					.setOrderBy("Line")
					.list();

			// Set destino productos positivos
			for (MProductionLine l : linesAfter) {
				// The parent is recognised by product ID alone, so a component with the same
				// product as the parent is treated as the parent here.
				if (l.getM_Product_ID() == parent.getM_Product_ID())
					continue; // se omite el padre
				// Every output line present after prepare gets the movement's destination locator.
				if (l.getMovementQty().signum() > 0) {
					l.setM_Locator_ID(destLocatorId);
					l.saveEx();
				}
			}

			// Asignar ASI-lote en linea del padre
			if (srcAsiId > 0) {
				for (MProductionLine l : linesAfter) {
					// Only the first consuming line of the parent product gets the source lot.
					if (l.getM_Product_ID() == parent.getM_Product_ID() && l.getMovementQty().signum() < 0) {
						// también seteamos la custom
						l.setM_AttributeSetInstance_ID(srcAsiId);
						l.set_CustomColumn("AJ_AttributeSetInstance_ID", srcAsiId);
						l.saveEx();
						break; // solo la del padre
					}
				}
			}

			// Asignar ASI-lote equivalente al mismo componente en Producto y seteamos el ASI alterno
			for (MProductionLine l : linesAfter) {
				if (l.getM_Product_ID() == parent.getM_Product_ID())
					continue; // ya seteado arriba
				if (l.getMovementQty().signum() <= 0)
					continue; // solo positivos


				MProduct compProd = MProduct.get(this.ctx, l.getM_Product_ID());
				int compSetId = compProd.getM_AttributeSet_ID();
				// A component gets a lot only when its product has an attribute set and a source
				// ASI was found; otherwise the line keeps the ASI prepare left on it.
				if (compSetId > 0 && srcASI != null && srcASI.getM_AttributeSetInstance_ID() > 0) {

					int compAsi = getOrCreateASIForComponent(this.ctx, this.trxName, l.getAD_Client_ID(), l.getM_Product_ID(), srcASI);
					l.setM_AttributeSetInstance_ID(compAsi);
					// También seteamos en la columna personalizada
					l.set_CustomColumn("AJ_AttributeSetInstance_ID", compAsi);
					l.saveEx();
				}
			} 

			// Completar Producción si el usuario lo eligió
			if (this.p_AutoComplete) {
				prod.setDocAction(DocAction.ACTION_Complete);
				if (!prod.processIt(DocAction.ACTION_Complete))
					throw new AdempiereUserError("No se pudo completar Producción " + prod.getDocumentNo() + " - " + prod.getProcessMsg());
				prod.saveEx();
			}

			created++;
		}

		StringBuilder msg = new StringBuilder("Producciones creadas: ").append(created);
		if (skippedAlreadyLinked > 0) msg.append(" | Líneas ya vinculadas a producción: ").append(skippedAlreadyLinked);
		if (skippedNoDest > 0)        msg.append(" | Líneas sin destino: ").append(skippedNoDest);
		if (skippedZeroQty > 0)       msg.append(" | Líneas con qty=0: ").append(skippedZeroQty);
		if (skippedNoBOM > 0)         msg.append(" | Productos sin LdM: ").append(skippedNoBOM);
		if (skippedNoUnpackBOM > 0) {
			msg.append(" | Productos sin LdM para 'desempaque': ").append(skippedNoUnpackBOM);
			// Up to 10 product names are listed. With 13, ten are shown followed by "(+3 más)".
			int max = Math.min(10, noUnpackDetails.size());
			if (max > 0) {
				msg.append(" -> ").append(String.join(", ", noUnpackDetails.subList(0, max)));
				if (noUnpackDetails.size() > max) {
					msg.append(" (+").append(noUnpackDetails.size() - max).append(" más)");
				}
			}
		}

		return msg.toString();
	}

	/**
	 * Obtiene de C_DocType_ID desempaque de acuerdo al Cliente
	 */
	private int findProductionDocTypeId(MMovement mov) {
		// Client-specific types sort before system ones, and the default type first within each.
		Integer id = new Query(this.ctx, "C_DocType",
				"AD_Client_ID IN (0, ?) AND DocBaseType='MMP' AND (Name ILIKE ? OR Description ILIKE ?)", this.trxName)
				.setParameters(mov.getAD_Client_ID(), "%desempaque%", "%desempaque%")
				.setOrderBy("AD_Client_ID DESC, IsDefault DESC")
				.firstId();

		if (id != null && id > 0)
			return id;

		return id;
	}

	private boolean hasAnyBom(int adClientId, int productId, String trxName) {
		String sql =
				"SELECT 1 FROM pp_product_bom "
						+ "WHERE IsActive='Y'   AND m_product_id=?   AND AD_Client_ID IN (0, ?) ";
		// getSQLValue reads the first column of the first row, so several active BOMs still give
		// 1. Both system (client 0) and client BOMs count.
		int exists = org.compiere.util.DB.getSQLValue(trxName, sql, productId, adClientId);
		return exists == 1;
	}					 

	private int getUnpackBomId(int adClientId, int productId, String trxName) {
		String sql =
				"SELECT pp_product_bom_id FROM pp_product_bom "
						+ "WHERE IsActive='Y'   AND m_product_id = ?   AND DocumentNo ILIKE ?   "
						+ " AND AD_Client_ID IN (0, ?) "
						+ "ORDER BY AD_Client_ID DESC, Updated DESC, pp_product_bom_id DESC ";
		// The client's own BOM wins over a system one, then the most recently updated. With no
		// match this gives a value the caller treats as not found.
		return org.compiere.util.DB.getSQLValue(trxName, sql, productId, "%desempaque%", adClientId);
	}

	/**
	 * Resuelve el ASI del movimiento de entrada
	 */
	private int resolveASIFromMovementLine(MMovementLine ml) {
		// Intentar ASI en la línea destino del Mov.
		int asiId = ml.getM_AttributeSetInstanceTo_ID();
		// Order of preference: the destination ASI, then the source ASI, then the newest stock
		// transaction of the line.
		if (asiId > 0)
			return asiId;

		// Luego intentar ASI en la línea origen del Mov.
		asiId = ml.getM_AttributeSetInstance_ID();
		if (asiId > 0)
			return asiId;

		// Alternar las transacciones M_Transaction del Movimiento, el ASI-lote.
		String sql = "SELECT t.M_AttributeSetInstance_ID FROM M_Transaction t "
				+ "WHERE t.M_MovementLine_ID = ? ORDER BY t.Created DESC";
		int tAsi = org.compiere.util.DB.getSQLValue(this.trxName, sql, ml.getM_MovementLine_ID());
		// Any non-positive result, including no row, is returned as 0.
		return (tAsi > 0 ? tAsi : 0);
	}

	/**
	 * Busca un ASI-lote existente del mismo numero de lote del ASI-lote origen que tenga stock en el mismo producto.
	 * Si no existe, crea otro nuevo asi-lote, copiando atributos y guarantee, serno.
	 * @param ctx         Contexto
	 * @param trxName     Transaccion
	 * @param adClientId  Cliente
	 * @param productId   Producto hijo (componente)
	 * @param srcASI      Instancia del atributo set origen ASI-lote
	 */
	private int getOrCreateASIForComponent(Properties ctx, String trxName, int adClientId, int productId, MAttributeSetInstance srcASI) {
		String lot = srcASI.getLot();
		// A blank lot cannot be matched, so each call makes a fresh ASI with no lot.
		if (lot == null || lot.trim().isEmpty()) {
			// No se puede asi-lote, asi que cloname
			MAttributeSetInstance newASI = new MAttributeSetInstance(ctx, 0, trxName);
			// The attribute set comes from the component product, not from the source ASI.
			newASI.setM_AttributeSet_ID(MProduct.get(ctx, productId).getM_AttributeSet_ID());
			newASI.setGuaranteeDate(srcASI.getGuaranteeDate());
			newASI.setSerNo(srcASI.getSerNo());
			newASI.setDescription(srcASI.getDescription());
			newASI.saveEx();
			return newASI.getM_AttributeSetInstance_ID();
		}
		lot = lot.trim();                       

		// Buscar un Asi que tenga mismo Lot, mismo producto y stock disponible (Storage o ProductionLine)
		int existingASI = DB.getSQLValue(trxName,
				"SELECT asi.M_AttributeSetInstance_ID "
						+ "FROM M_AttributeSetInstance asi "
						+ "WHERE asi.AD_Client_ID=? "
						+ "  AND UPPER(asi.Lot)=UPPER(?) "
						+ "  AND ( "
						+ "        EXISTS (SELECT 1 FROM M_Storage s "
						+ "                WHERE s.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID "
						+ "                  AND s.M_Product_ID=?) "
						+ "     OR EXISTS (SELECT 1 FROM M_ProductionLine pl "
						+ "                WHERE pl.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID "
						+ "                  AND pl.M_Product_ID=?) "
						+ "   ) "
						+ "ORDER BY asi.M_AttributeSetInstance_ID DESC FETCH FIRST 1 ROWS ONLY",
						adClientId, lot, productId, productId);
		if (existingASI > 0)
			return existingASI;

		// Si no existe lo creamos
		MAttributeSetInstance newASI = new MAttributeSetInstance(ctx, 0, trxName);
		newASI.setM_AttributeSet_ID(MProduct.get(ctx, productId).getM_AttributeSet_ID());
		newASI.setLot(lot);                                          // reutilizar lote
		newASI.setGuaranteeDate(srcASI.getGuaranteeDate());
		newASI.setSerNo(srcASI.getSerNo());
		newASI.setDescription(srcASI.getDescription());
		newASI.saveEx();
		return newASI.getM_AttributeSetInstance_ID();
	}

	/**
	 * Construye una descripcion de la prod.
	 */
	private String buildProdDescription(MMovement mov, MMovementLine ml, MProduct parent) {
		StringBuilder sb = new StringBuilder();
		// Falls back to the movement ID when it has no document number.
		sb.append("Desempaque auto desde Movimiento ")
		.append(mov.getDocumentNo() == null ? mov.get_ID() : mov.getDocumentNo())
		.append(" / Línea ").append(ml.getLine())
		.append(" / Producto ").append(parent.getValue()).append(" - ").append(parent.getName());
		return sb.toString();
	}

}
