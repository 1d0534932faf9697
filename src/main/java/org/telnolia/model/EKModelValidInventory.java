package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Watches inventory headers and lines. Each check runs only when isValidationEnabled allows it by
 * name, and the messages from several checks are joined into one string. A null result means
 * nothing objected.
 */
public class EKModelValidInventory extends AbstractValidatingEKModel implements ModelValidator {
	
	/** Logger */
	private static CLogger log = CLogger.getCLogger(EKModelValidInventory.class);
	/** Client */
	private int m_AD_Client_ID = -1;
	
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		//	Tables to be monitored
		engine.addModelChange(MInventory.Table_Name, this);
		// Lines are registered on their own because the lot and zero-quantity checks act on each
		// line as it is saved. The stock and warehouse checks run only once, at completion.
		engine.addModelChange(MInventoryLine.Table_Name, this);		
		engine.addDocValidate(MInventory.Table_Name, this);
		
	}

	@Override
	public String modelChange (PO po, int type) throws Exception {
		String error = "";
	
		
		if (po instanceof MInventory && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
			MInventory inv = (MInventory) po;
			if(isValidationEnabled("ValidProject", po)){
				if(ValidProject(inv)!=null) error+=ValidProject(inv);
			}
			
		}
		
		
		if (po instanceof MInventoryLine && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
			MInventoryLine line = (MInventoryLine) po;
		
			
			if(isValidationEnabled("ValidASILote", po)){
				if(ValidASILote(line,po)!=null) error+=ValidASILote(line,po);
			}
			if(isValidationEnabled("ValidateNoZeroQtyConsumption", po)){
				if(ValidateNoZeroQtyConsumption(line,po)!=null) error+=ValidateNoZeroQtyConsumption(line,po);
			}
			
		}
		
		
		
        // An empty result means no check objected, so null is returned and the save goes ahead.
        return error.isEmpty() ? null : error;

	}
	
	/*
	 * Evita guardar lineas de consumo con cantidad 0
	 * */
	public String ValidateNoZeroQtyConsumption(MInventoryLine line, PO po) {

	    // 1) Cargar la cabecera (aquí vive el tipo de documento)
	    MInventory inv = new MInventory(po.getCtx(), line.getM_Inventory_ID(), po.get_TrxName());
	    if (inv.get_ID() <= 0) return null;

	    // 2) Obtener tipo de documento de la cabecera
	    MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocType_ID());
	    if (dt == null) return null;

	    // A document counts as consumption when its uppercased type name contains "CONSUMO". A
	    // null name becomes empty and never matches.
	    String dtName = (dt.getName() == null) ? "" : dt.getName().toUpperCase();
	    
	    // 3) Solo aplica a Consumo
	    if (!dtName.contains("CONSUMO")) return null;

	    // 4) Valida cantidad de la linea
	    BigDecimal qty = line.getQtyInternalUse();
	    // Any nonzero quantity passes, negative ones included. A null quantity is refused the same
	    // as zero.
	    if (qty != null && qty.signum() != 0) return null;

	    return "No se puede guardar la l\u00ednea: la cantidad debe ser mayor a 0.";
	}

	
	/*
	 * Control para poder validar lotes repetidos
	 * */
	public String ValidASILote(MInventoryLine line, PO po) {

	    // 1) Cargar la cabecera (aquí vive el tipo de documento)
	    MInventory inv = new MInventory(line.getCtx(), line.getM_Inventory_ID(), line.get_TrxName());

	    // 2) Obtener tipo de documento de la cabecera
	    MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocType_ID());
	    if (dt == null) return null;

	    String dtName = (dt.getName() == null) ? "" : dt.getName().toUpperCase();

	    // 3) Si es Consumo, se salta la validacion
	    if (dtName.contains("CONSUMO")) return null;

	    // 4) ASI desde la linea
	    int asiId = line.getM_AttributeSetInstance_ID();
	    // Lines with no attribute set instance, or with a lot that is blank after trimming, are
	    // not checked.
	    if (asiId <= 0) return null;

	    // 5) Leer Lot de la ASI
	    MAttributeSetInstance asi = new MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());
	    String lot = asi.getLot(); // campo Lot
	    if (lot == null || lot.trim().isEmpty()) return null;

	    // 6) Validar duplicado si HAY STOCK de ese Lot para ese producto
	    int adClientId = line.getAD_Client_ID();
	    int productId  = line.getM_Product_ID();

	    // Looks for another instance of the same client, excluding this line's own, whose lot
	    // matches the trimmed value ignoring case and has any M_Storage row for this product. Rows
	    // with zero quantity still count. DB.getSQLValue yields -1 when no row matches, so only a
	    // hit is greater than 0.
	    int exists = DB.getSQLValue(po.get_TrxName(),
	            "SELECT 1 "
	            + "FROM M_AttributeSetInstance asi "
	            + "WHERE asi.AD_Client_ID=? "
	            + "  AND UPPER(asi.Lot)=UPPER(?) "
	            + "  AND asi.M_AttributeSetInstance_ID<>? "
	            + "  AND EXISTS ( "
	            + "      SELECT 1 "
	            + "      FROM M_Storage s "
	            + "      WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID "
	            + "        AND s.M_Product_ID = ? "
	            + "  )",
	            adClientId, lot.trim(), asiId, productId
	    );

	    if (exists > 0) {
	        return "No se puede usar el lote '" + lot + "' porque ya existe para este producto.";
	    }

	    return null;
	}

	/*
	 * Controles necesarios sobre el proyecto para poder guardar la informacion de forma correcta
	 * */
	public String ValidProject(MInventory inv) {
	    MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocType_ID());
	    if (dt == null) return null;

	    String dtName = (dt.getName() == null) ? "" : dt.getName().toUpperCase();
		
	    // Consumption documents tied to an order line skip these rules. All others need a project
	    // first and then a project line, and only the first one missing is reported.
	    if (dtName.contains("CONSUMO") && inv.get_ValueAsInt("C_OrderLine_ID") <= 0) {
	        // OJO: C_Project_ID es int, entonces no usar compareTo
	        if (inv.getC_Project_ID() <= 0) {
	            return "No se puede guardar el consumo: debe tener un Proyecto asociado.";
	        }
	        if (inv.get_ValueAsInt("C_ProjectLine_ID") <= 0) {
	            return "No se puede guardar el consumo: debe tener un Subproyecto asociado.";
	        }
	    }
	    
	    return null;
	}
	
	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		
		if(!(po instanceof MInventory)) {
			return null;
		}
		
		MInventory inv = (MInventory) po;
		
		// Stock and locator checks run only just before completion, when the set of lines is
		// final.
		if(timing==TIMING_BEFORE_COMPLETE){
			
			if(isValidationEnabled("ValidInvStock", po)){
				if(ValidInvStock(inv)!=null) error+=ValidInvStock(inv);
			}
			
			if(isValidationEnabled("validateLocatorWarehouse", po)){
				if(validateLocatorWarehouse(inv, po)!=null) error+=validateLocatorWarehouse(inv, po);
			}
		}
		
		return (error=="") ? null : error;
	}
	
	/*
	 * Valida que todas las líneas pertenezcan a la misma bodega que la cabecera.
	 */
	private String validateLocatorWarehouse(MInventory inv, PO po) {
	    if (inv == null) return null;

	    // 1) Obtener tipo de documento y validar si es CONSUMO
	    MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocType_ID());
	    if (dt == null) return null;

	    String dtName = (dt.getName() == null) ? "" : dt.getName().toUpperCase();

	    // Si el documento es de CONSUMO, no aplica esta validacion
	    if (dtName.contains("CONSUMO")) return null;

	    int M_Inventory_ID = inv.getM_Inventory_ID();
	    // A header that has not been saved has no lines to count.
	    if (M_Inventory_ID <= 0) return null;

	    int M_Warehouse_ID = inv.getM_Warehouse_ID();
	    if (M_Warehouse_ID <= 0) return null;

	    // Counts lines with no locator, with a locator that has no warehouse, or with a locator in
	    // another warehouse. The LEFT JOIN keeps lines whose locator row is absent so they are
	    // counted too. COUNT always returns one row.
	    String sql =
	        "SELECT COUNT(1) " +
	        "FROM M_InventoryLine il " +
	        "LEFT JOIN M_Locator l ON (il.M_Locator_ID = l.M_Locator_ID) " +
	        "WHERE il.M_Inventory_ID=? " +
	        "AND (il.M_Locator_ID IS NULL " +
	        "     OR l.M_Warehouse_ID IS NULL " +
	        "     OR l.M_Warehouse_ID<>?)";

	    int count = DB.getSQLValueEx(po.get_TrxName(), sql, M_Inventory_ID, M_Warehouse_ID);

	    if (count > 0) {
	        return "Existen l\u00edneas con ubicaci\u00f3n vac\u00eda o pertenecientes a otra bodega distinta a la cabecera.";
	    }

	    return null;
	}
	
	/*
	 * Valida que la cantidad a consumir no supere el stock de la ubicacion
	 * */
	public String ValidInvStock(MInventory inv) {
	    String trxName = inv.get_TrxName();
	    
	        // false lets the lines already loaded on the header be reused instead of being queried
	        // again.
	        MInventoryLine[] lines = inv.getLines(false);
	        for (MInventoryLine line : lines) {
	            // Cantidad del consumo (uso interno)
	            BigDecimal qtyToConsume = (line.getQtyInternalUse() != null) ? line.getQtyInternalUse() : BigDecimal.ZERO;
	
	            // Si la linea es ajuste negativo (QtyBook > QtyCount), el consumo implicito es la diferencia
	            if (qtyToConsume.signum() == 0) {
	                // Internal use wins when it is nonzero. Otherwise a count below book is
	                // consumed. For example, QtyBook 10 and QtyCount 7 take 3 from stock.
	                BigDecimal book  = (line.getQtyBook() != null) ? line.getQtyBook() : BigDecimal.ZERO;
	                BigDecimal count = (line.getQtyCount() != null) ? line.getQtyCount() : BigDecimal.ZERO;
	                if (count.compareTo(book) < 0) {
	                    qtyToConsume = book.subtract(count);
	                }
	            }
	            // Si no hay nada que consumir en stock, saltar
	            if (qtyToConsume.signum() <= 0) continue;
	            // Datos de la linea
	            int productId  = line.getM_Product_ID();
	            int asiId      = line.getM_AttributeSetInstance_ID();
	            int locatorId  = line.getM_Locator_ID();
	            // Buscar stock ACTUAL en M_Storage por producto+locator+ASI
	            BigDecimal onHand = getQtyOnHandInLocator(productId, asiId, locatorId, trxName);
	            // Calcular si deja negativo
	            BigDecimal resultado = onHand.subtract(qtyToConsume);
	            // Stops at the first line that would go negative, so later lines are not reported.
	            // For example, on hand 5 minus a consumption of 8 gives -3 and fails.
	            if (resultado.signum() < 0) {
	                String pName  = (line.getM_Product() != null) ? line.getM_Product().getName() : ("ID:" + productId);
	                String pValue = (line.getM_Product() != null) ? line.getM_Product().getValue() : "-";
	                int lineNo    = line.getLine();
	                MLocator loc = MLocator.get(inv.getCtx(), locatorId);
	            	String locatorName = (loc != null) ? loc.getValue() : ("ID:" + locatorId);
	                
	                
	                
	                return "No se puede completar el documento de Consumo/Inventario.\n"
	                     + "L\u00ednea N\u00b0: " + lineNo + "\n"
	                     + "Producto: " + pValue + " - " + pName + "\n\n" 
	                     + "Ubicaci\u00f3n: " + locatorName + "\n"
	                     + "Disponible: " + onHand + "\n"
	                     + "Intento de consumo: " + qtyToConsume + "\n"
	                     + "=> El movimiento dejar\u00eda el stock negativo.";
	            }
	        }
	    return null;
	}
	
	/*
	 * Obtiene el stock actual registrado en M_Storage, por ubicacion y producto
	 * (y por instancia de atributos si la linea la tiene).
	 * */
	private BigDecimal getQtyOnHandInLocator(int M_Product_ID, int M_ASI_ID, int M_Locator_ID, String trxName) {

	    // Sums all matching storage rows. COALESCE makes "no rows" read as 0.
	    StringBuilder sql = new StringBuilder()
	        .append("SELECT COALESCE(SUM(s.QtyOnHand),0) ")
	        .append("FROM M_Storage s ")
	        .append("WHERE s.M_Product_ID=? AND s.M_Locator_ID=? ");

	    // Si hay ASI: valida por ese lote
	    if (M_ASI_ID > 0) {
	        // Without an instance the sum covers every lot of the product in that locator.
	        sql.append("AND s.M_AttributeSetInstance_ID=? ");
	    }

	    try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {
	        // Parameters are bound in placeholder order: product, locator, then the instance only
	        // when it was added to the SQL.
	        int i = 1;
	        ps.setInt(i++, M_Product_ID);
	        ps.setInt(i++, M_Locator_ID);
	        if (M_ASI_ID > 0) ps.setInt(i++, M_ASI_ID);

	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs.next()) return rs.getBigDecimal(1);
	        }
	    } catch (Exception e) {
	        // A query error is logged and read as zero stock, so any positive consumption on that
	        // line then fails the check.
	        log.warning("getQtyOnHandInLocator error: " + e.getMessage());
	    }
	    return Env.ZERO;
	}

	
	
	
	
	@Override
	public int getAD_Client_ID() {
		
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		
		return null;
	}

}
