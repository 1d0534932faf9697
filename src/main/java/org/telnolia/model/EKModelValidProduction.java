/*
 * Enforces stock, lot, date and attribute rules on production documents and their lines, and links
 * a completed production to its sales order line and order. initialize registers this validator
 * for document events on MProduction and for record changes on MProductionLine. modelChange runs
 * the line checks: lot reuse on new or changed lines, and stock in the line's locator on changed
 * lines only. docValidate runs checks at three points. Before completion it copies attributes to
 * the order line, checks the date window and checks stock; after completion it requires
 * end-product attributes and completes the sales order; before voiding a completed production it
 * checks a date window. Each check is run only when isValidationEnabled passes for its name,
 * returns a message or null, and the callbacks join the messages, returning null when nothing
 * failed.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Every check method reports failure as a user-facing message string and success as null, so the
 * two callbacks can append results into one error text.
 */
public class EKModelValidProduction extends AbstractValidatingEKModel implements ModelValidator
{

	
	private static CLogger		log				= CLogger.getCLogger(EKModelValidProduction.class);
	/**
	 * Stays -1 when initialize gets no client, which is the value getAD_Client_ID then reports for
	 * a global registration.
	 */
	private int					m_AD_Client_ID	= -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		if (client != null)
		{
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		}
		else
		{
			log.info("Initializing global validator: " + this.toString());
		}
		// Registration limits document events to the production table and record changes to the
		// production line table, which the casts and instanceof tests below rely on.
		engine.addDocValidate(MProduction.Table_Name, this);
		engine.addModelChange(MProductionLine.Table_Name, this);
		
	}
	
	@Override
	public String modelChange(PO po, int type) throws Exception 
	{
		String error = "";
		// Only production line changes reach this method, per the registration in initialize.
		MProductionLine line = (MProductionLine) po;
		
		// Validar que el lote no se haya usado antes para el mismo producto (storage o producción)
		if(po instanceof MProductionLine && (type == ModelValidator.TYPE_BEFORE_NEW || type == ModelValidator.TYPE_BEFORE_CHANGE)) 
			if (isValidationEnabled("ValidASILote", po) && ValidASILote(line, po) != null)
				error += ValidASILote(line, po);	
		
		// The locator stock check runs only on change, so a line being inserted is not checked
		// against storage.
		if(po instanceof MProductionLine && type == ModelValidator.TYPE_BEFORE_CHANGE) 
			if (isValidationEnabled("ProductionLineASIInLocator", po) && ProductionLineASIInLocator(line, po) != null)
				error += ProductionLineASIInLocator(line, po);	
			
		// An empty text means no enabled check failed, and null lets the save go ahead.
		return error == "" ? null : error;
	}
	/**
	 * Rejects a lot already carried by a different attribute set instance of the same client that
	 * has storage or production line rows for the same product. For example, with line ASI 100 and
	 * lot "ab1", another ASI 200 with lot "AB1" and a storage row for the product gives the
	 * message.
	 */
	public String ValidASILote(MProductionLine line, PO po) 
	{
	    int asiId = line.getM_AttributeSetInstance_ID();
	    // Lines without an attribute set instance, or instances with a blank lot, are not checked.
	    if (asiId <= 0) return null; // si no hay ASI, no validamos

	    MAttributeSetInstance asi = new MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());
	    String lot = asi.getLot();
	    if (lot == null || lot.trim().isEmpty()) return null; // si no hay lote, no validar

	    // CASE around EXISTS makes the query return exactly 0 or 1. The comparison uses UPPER on
	    // both sides, and the line's own instance is excluded so saving the same line again does
	    // not match itself.
	    String sql = 
	        "SELECT CASE WHEN EXISTS (" +
	        "    SELECT 1" +
	        "    FROM M_AttributeSetInstance asi" +
	        "    WHERE asi.AD_Client_ID = ?" +
	        "      AND UPPER(asi.Lot) = UPPER(?)" +
	        "      AND asi.M_AttributeSetInstance_ID <> ?" +
	        "      AND (" +
	        "           EXISTS (" +
	        "               SELECT 1" +
	        "               FROM M_Storage s" +
	        "               WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID" +
	        "                 AND s.M_Product_ID = ?" +   
	        "           )" +
	        "        OR EXISTS (" +
	        "               SELECT 1" +
	        "               FROM M_ProductionLine pl" +
	        "               JOIN M_Production p ON p.M_Production_ID = pl.M_Production_ID" +
	        "               WHERE pl.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID" +
	        "                 AND pl.M_Product_ID = ?" +   
	        "        )" +
	        "      )" +
	        " ) THEN 1 ELSE 0 END"; 

	    // Parameter order follows the placeholders: client, trimmed lot, own ASI id, then the
	    // product id once for each inner EXISTS.
	    int exists = DB.getSQLValue(
	        po.get_TrxName(),
	        sql,
	        line.getAD_Client_ID(), lot.trim(), asiId,
	        line.getM_Product_ID(),         // para el EXISTS en M_Storage
	        line.getM_Product_ID()          // para el EXISTS en M_ProductionLine
	    );

	    if (exists == 1) 	{
	        return "No se puede usar el lote '" + lot + "' porque ya fue utilizado en producción para este producto.";
	    }
	    return null; // OK
	}

	/**
	 * Applies only to component lines: it needs a positive summed QtyOnHand for the line's
	 * product, locator and instance, and skips lines without an instance, product or locator.
	 */
	public String ProductionLineASIInLocator(MProductionLine line, PO po) {
		boolean isEndLine = (line != null && line.get_ValueAsBoolean("IsEndProduct"))
		                 || (po   != null && po.get_ValueAsBoolean("IsEndProduct"));
		if (isEndLine) return null; // solo insumos

		int productId = po.get_ValueAsInt("M_Product_ID");
		int locatorId = po.get_ValueAsInt("M_Locator_ID");
		int asiId     = po.get_ValueAsInt("M_AttributeSetInstance_ID");

		if (asiId <= 0) return null; // sin ASI no validamos en esta fase
		if (productId <= 0 || locatorId <= 0) return null;

		MProduct p = MProduct.get(Env.getCtx(), productId);
		if (p == null) return null;

		// Non-stocked products and products of type "S" have nothing to find in storage, so they
		// pass.
		if (!p.isStocked() || "S".equals(p.getProductType())) return null;

		BigDecimal qtyOnHand = getQtyOnHand(productId, locatorId, asiId, po.getAD_Client_ID());

		// A null sum (no storage rows) is treated the same as zero or negative stock.
		if (qtyOnHand == null || qtyOnHand.signum() <= 0) {
			return "Este lote no esta en la ubicacion seleccionada, por favor refresque el campo de atributos y seleccione uno valido para dicha ubicacion";
		}
		return null;
	}

	/**
	 * Sums QtyOnHand over M_Storage rows matching all four ids exactly, using the environment
	 * context and no transaction name.
	 */
	private BigDecimal getQtyOnHand(int productId, int locatorId, int asiId, int clientId) {
		final String where =
			"M_Product_ID=? AND M_Locator_ID=? AND M_AttributeSetInstance_ID=? AND AD_Client_ID=?";
		return new Query(Env.getCtx(), "M_Storage", where, null)
			.setParameters(productId, locatorId, asiId, clientId)
			.aggregate("QtyOnHand", Query.AGGREGATE_SUM);
	}

	
	@Override
	public String docValidate(PO po, int timing) 
	{
		
		 String error = "";
		 
		   if (po instanceof MProduction) {
			   MProduction prod = (MProduction) po;
			   
			   if(timing == ModelValidator.TIMING_AFTER_COMPLETE) 
			   {
				   if (isValidationEnabled("validAttributeSetInProduction", po) && validAttributeSetInProduction(prod) != null)
					   error += validAttributeSetInProduction(prod);
				   String orderError;
				   // The result is kept in orderError so the method, which saves the production
				   // and processes the order, runs once.
				   if (isValidationEnabled("processSalesOrderCompletion", po) && (orderError = processSalesOrderCompletion(prod)) != null)
					   error += orderError;
			   } 
			   
			   // Before completion the order is fixed: attributes are copied to the order line
			   // first, then the date window and stock are checked.
			   if (timing == ModelValidator.TIMING_BEFORE_COMPLETE) {
				   if (isValidationEnabled("copyAttributesToOrderLine", po) && copyAttributesToOrderLine(prod) != null)
					   error += copyAttributesToOrderLine(prod);
				   if (isValidationEnabled("dateNotValid", po) && dateNotValid(prod) != null)
					   error += dateNotValid(prod);
				   if (isValidationEnabled("ValidProductionStock", po) && ValidProductionStock(prod, po) != null)
					   error += ValidProductionStock(prod, po);
			   }
			   
			   // Voiding is checked only for productions already in Completed status.
			   if (timing == ModelValidator.TIMING_BEFORE_VOID && MProduction.DOCSTATUS_Completed.equals(prod.getDocStatus())) {
				   if (isValidationEnabled("dateNotValidVoid", po) && dateNotValidVoid(prod) != null)
					   error += dateNotValidVoid(prod);
			   }
			   
		   }
		return error == "" ? null : error;
	}

	/**
	 * Allows movement dates from the start of the day maxDays ago up to the current instant.
	 * maxDays comes from PROD_COMPLETE_MAX_DAYS for the client and org, default 7. With 7, a
	 * production on day D at 15:00 accepts any date from D-7 00:00 through now, and rejects later
	 * dates.
	 */
	private String dateNotValid(MProduction prod) {
		// 1) Chequear configuración para determinar el tiempo máximo entre la fecha de movimiento y el día actual
		int maxDays = MSysConfig.getIntValue("PROD_COMPLETE_MAX_DAYS", 7, prod.getAD_Client_ID(), prod.getAD_Org_ID());

		// 2) Definir límite inferior y fecha actual
		LocalDateTime ahora = LocalDateTime.now();
		// atStartOfDay makes the whole earliest day valid rather than only its later hours.
		LocalDateTime limiteInferior = ahora.toLocalDate().minusDays(maxDays).atStartOfDay();

		// 3) Convertir a Timestamp para comparar
		Timestamp tsHoy = Timestamp.valueOf(ahora);
		Timestamp tsDesde = Timestamp.valueOf(limiteInferior);

		// 4) Validar que la fecha de movimiento esté entre tsDesde y tsHoy
		if (prod.getMovementDate().compareTo(tsDesde) < 0
				|| prod.getMovementDate().compareTo(tsHoy) > 0) {
			return "Solo se pueden completar Producciones de hace " + maxDays + " días hasta hoy.";
		}
		return null;
	}
	
	/**
	 * The lower bound is exactly eight days before the current instant, not a day start. compareTo
	 * < 1 rejects dates equal to or earlier than that instant, and dates after now are rejected
	 * too.
	 */
	private String dateNotValidVoid(MProduction prod) {
		// 1) Definir límite inferior y fecha actual
		LocalDateTime ahora = LocalDateTime.now();

		LocalDateTime hace8dias = ahora.minusDays(8L);

		// 2) Convertir a Timestamp para comparar
		Timestamp ts = Timestamp.valueOf(ahora);
		Timestamp tsHace8dias = Timestamp.valueOf(hace8dias);
		if (prod.getMovementDate().compareTo(tsHace8dias) < 1 || prod.getMovementDate().compareTo(ts) > 0) {
			return "No se pueden anular Producciones completadas con más de " + 7 + " días.";
		}
		return null;
	}
	
	/**
	 * Only the first end-product line found is checked, because of the break. The message asks for
	 * attribute data when that product has an attribute set but the line has no instance.
	 */
	private Object validAttributeSetInProduction(MProduction prod) {
		MProductionLine[] lines = prod.getLines();
		for (MProductionLine prodLine : lines) {
			if (prodLine.isEndProduct()) {
				if (prodLine.getM_Product().getM_AttributeSet_ID() > 0 && prodLine.getM_AttributeSetInstance_ID() <= 0) {
					return "Producto final con conjunto de atributo favor llenar datos.";
				}
				break;
			}
		}
		return null;
	}

	 /**
	  * Lowercases and strips carriage returns, line feeds, spaces and pipes, so "Lote:X1 | " and
	  * "lote:x1" compare as equal.
	  */
	 private String norm(String s) {
	        if (s == null) return "";
	        return s.toLowerCase()
	                .replace("\r", "")
	                .replace("\n", "")   // elimina saltos de línea
	                .replace(" ", "")
	                .replace("|", "");
	    }
/**
 * Copia los atributos desde la linea de produccion final a la linea de pedido  
 * * */
    public String copyAttributesToOrderLine(MProduction prod){
        // Takes the first end-product line with an instance and writes that instance, plus its
        // description if not already present, straight to the linked order line with SQL in the
        // production's transaction.
        int ol_id = prod.getC_OrderLine_ID();

        if (ol_id <= 0)
            return null;

        // Buscar la línea final (IsEndProduct=Y) con ASI
        for (MProductionLine prodLine : prod.getLines_OrderedByIsEndProduct()) {
          if (prodLine.isEndProduct()) {
              int asiId = prodLine.getM_AttributeSetInstance_ID();
              if (asiId > 0) {
                  // 1) Generar descripción desde el ASI (N° Serie, Lote y cualquier otro atributo configurado)
                  String asiDesc = getAttributeDescription(asiId);
                  if (asiDesc == null) asiDesc = "";
                  asiDesc = asiDesc.trim();

                  // 2) Leer descripción actual de la línea de pedido
                  String currentDesc = DB.getSQLValueString(
                          prod.get_TrxName(),
                          "SELECT COALESCE(Description,'') FROM C_OrderLine WHERE C_OrderLine_ID=?",
                          ol_id);
                  if (currentDesc == null) currentDesc = "";
                  currentDesc = currentDesc.trim();

                  // 3) Si ya está contenida, no anexar la descripción
                  if (!asiDesc.isEmpty() && norm(currentDesc).contains(norm(asiDesc))) {
                      // Ya está; solo asegurar ASI por si cambió
                      DB.executeUpdate(
                              "UPDATE C_OrderLine SET M_AttributeSetInstance_ID=? WHERE C_OrderLine_ID=?",
                              new Object[]{ asiId, ol_id },
                              true, prod.get_TrxName());
                      return null;
                  }

                  // 4) Anexar descripción en una línea nueva
                  String newDesc = currentDesc.isEmpty() ? asiDesc : (currentDesc + "\n" + asiDesc);

                  // 5) Actualizar orderline con ASI + Description (sin PO)
                  DB.executeUpdate(
                          "UPDATE C_OrderLine SET M_AttributeSetInstance_ID=?, Description=? WHERE C_OrderLine_ID=?",
                          new Object[]{ asiId, newDesc, ol_id },
                          true, prod.get_TrxName());

                  return null;
              }
          }
        }
    			// Also reached when no end-product line has an instance; the order line is left
    			// unchanged.
    			return null;
	}

	
	/**
	 * Runs after completion for productions tied to an order line. It loads the order in the
	 * production's transaction and leaves already completed orders alone. Otherwise it saves the
	 * production as Completed before asking the order to complete. A failed processIt returns the
	 * order's process message. On success the order's status and processed flag are set and saved.
	 */
	private String processSalesOrderCompletion(MProduction production) {

		int orderLineId = production.getC_OrderLine_ID();

		if (orderLineId <= 0) {
			return null;
		}
		MOrderLine orderLine  = new MOrderLine(production.getCtx(), orderLineId , production.get_TrxName());
		MOrder order = orderLine.getParent();		
		
		if (MOrder.DOCSTATUS_Completed.equals(order.getDocStatus())) {
			return null;
		}
					
		production.setDocStatus(MProduction.DOCSTATUS_Completed);	// la orden revisa que su producción esté completa
		production.saveEx();
		boolean ok = order.processIt(MOrder.DOCACTION_Complete);
		String msg = order.getProcessMsg();
		log.warning("Intentando completar orden ID=" + order.get_ID() + ", resultado: " + ok + ", mensaje: " + msg);

		if (!ok){
			return "Error al completar la orden: "+msg;
		}
		order.setDocStatus(MOrder.DOCSTATUS_Completed);
		order.setProcessed(ok);
		order.saveEx();

		return null;
		
	}
	/**
	 * Builds text such as "N°Serie:S9 | Lote:L1 | Color:Red|". Serial and lot come first, then
	 * each non-null attribute value of the instance that belongs to its attribute set, in the
	 * set's seqno order. Query errors are only logged, so the prefix built so far is still
	 * returned.
	 */
	public String getAttributeDescription(int M_AttributeSetInstance_ID)
	{
		MAttributeSetInstance masi = new MAttributeSetInstance(Env.getCtx(),M_AttributeSetInstance_ID,null);
		String sql = "select ma.name||':'||mai.value as attribute from m_attributeinstance mai "+
					"join m_attribute ma on ma.m_attribute_id=mai.m_attribute_id "+
					"join m_attributeuse mau on (mau.m_attribute_id=ma.m_attribute_id and mau.m_attributeset_id=?) "+
					"where m_attributesetinstance_id=? and mai.value is not null order by mau.seqno";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// A null serial or lot adds nothing; for serial "S9" the piece is "N°Serie:S9 | ".
		String serno = masi.getSerNo()==null?"":"N°Serie:".concat(masi.getSerNo().concat(" | "));
		String lot = masi.getLot()==null?"":"Lote:".concat(masi.getLot().concat(" | "));
		String desc = serno.concat(lot);
		
		try {
			ps = DB.prepareStatement(sql, null);
			ps.setInt(1, masi.getM_AttributeSet_ID());
			ps.setInt(2, masi.getM_AttributeSetInstance_ID());
			rs = ps.executeQuery();
			while(rs.next())
			{
				desc = desc.concat(rs.getString("attribute").concat("|"));
			}
			
		}catch (Exception e)
		{
			log.warning("Error:"+e.getMessage());
		}
		finally
		{
			DB.close(rs, ps);
		}
		return desc;
	}
	
	/**
	 * Valida stock antes de completar la producción.
	 * - Insumos: deben tener stock suficiente en el locator (opcionalmente por ASI).
	 * - Producto final: se valida solo si la cantidad es negativa (desarmado),
	 *   y también contra el locator configurado en la línea.
	 * Devuelve el mensaje de error si no hay stock suficiente.
	 */
	public String ValidProductionStock(MProduction prod, PO po) {
	    // Runs only when the production's MustBeStocked column is true. Only stocked lines with
	    // negative quantity are checked. In normal production those are components; when an
	    // end-product line has a negative quantity (unpacking), only end-product lines are
	    // checked.
	    try {
	    String trxName = prod.get_TrxName();
	    if (!prod.get_ValueAsBoolean("MustBeStocked") ) {
	        return null;
	    }
		// 0) Detectar si es DESARMADO (producto final con cantidad negativa)
        MProductionLine[] lines = prod.getLines();
        boolean isUnpack = false;
        // One negative end-product line is enough to switch the whole production to unpacking
        // mode.
        for (MProductionLine l : lines) {
            if (l.getMovementQty() != null && l.getMovementQty().signum() < 0 && l.get_ValueAsBoolean("IsEndProduct")) {
                isUnpack = true;
                break;
            }
        }
	    Timestamp movementDate = prod.getMovementDate();
	    if (movementDate == null) movementDate = new Timestamp(System.currentTimeMillis());
	    for (MProductionLine line : lines) {
	        if (line.getM_Product().isStocked()) 
        	{
                BigDecimal movementQty = line.getMovementQty();
                // Cantidad NEGATIVA = salida / consumo / desarmado
                if (movementQty != null && movementQty.signum() < 0) {
                    int M_Product_ID = line.getM_Product_ID();
                    if (M_Product_ID <= 0) continue;
                    // 2) ¿Aplicar validación según el rol de la línea?
                    boolean isEnd = line.get_ValueAsBoolean("IsEndProduct");
                    if (isUnpack && !isEnd) continue;   // en DESARMADO, insumos NA
                    if (!isUnpack && isEnd) continue;   // en consumo normal, final NA
                    int M_Locator_ID = line.getM_Locator_ID();
                    int M_ASI_ID       = line.getM_AttributeSetInstance_ID();
                    // A quantity of -5 needs 5; with 3 on hand the message reads "Necesita 5 y
                    // solo hay 3", plus "(mismo ASI)" when the line has an instance.
                    BigDecimal needed = movementQty.abs(); 
                    
                    BigDecimal onHand = getQtyOnHandInLocator(M_Product_ID, M_ASI_ID, M_Locator_ID, movementDate);
                    if (onHand == null) onHand = Env.ZERO;
                    if (onHand.compareTo(needed) < 0) {
                    	String prodValue = DB.getSQLValueString(trxName, "SELECT Value FROM M_Product WHERE M_Product_ID=?", M_Product_ID);
                    	String prodName  = DB.getSQLValueString(trxName, "SELECT Name FROM M_Product WHERE M_Product_ID=?", M_Product_ID);
                    	// 3) Tag del rol para el mensaje
                    	String rol = isUnpack ? "producto final" : "componente";
                    	String msg =
                    	    "Stock insuficiente para el " + rol + " "
                    	    + ( Util.isEmpty(prodValue,true) ? "" : prodValue + " - " )
                    	    + ( Util.isEmpty(prodName,true)  ? "ID:" + M_Product_ID : prodName )
                    	    + " en la ubicación de la Linea. Necesita " + needed
                    	    + " y solo hay " + onHand
                    	    + ( M_ASI_ID > 0 ? " (mismo ASI)." : "." );
                		// Throwing ends both loops at the first shortfall; the catch below turns
                		// it back into the returned message.
                		throw new org.compiere.util.AdempiereUserError(msg);
                    }
                }
            }
        }
	    return null; // OK todas las líneas A SALIR tienen stock suficiente en SU locator
	    
    } catch (AdempiereUserError e) {
        // Mostrable tal cual al usuario
        return e.getMessage();
	} catch (Exception ex) {
		log.severe("Error validando stock : " + ex.getMessage());
		// Any other failure is logged and returned as a message, so completion reports an error
		// instead of propagating the exception.
		return "Error al validar stock : " + ex.getMessage();
	}
	    }

	/**
	 * Devuelve la cantidad on hand en un locator específico.
	 * Si M_ASI_ID > 0, filtra por ese ASI; si es 0/NULL, ignora ASI.
	 */
	private BigDecimal getQtyOnHandInLocator(int M_Product_ID, int M_ASI_ID, int M_Locator_ID, Timestamp movementDate)
	{
		// Consulta directo en M_Storage, solo con QtyOnHand.
		StringBuilder sql = new StringBuilder()
		    .append("SELECT COALESCE(SUM(s.QtyOnHand),0) ")
		    .append("FROM M_Storage s ")
		    .append("LEFT JOIN M_AttributeSetInstance asi ")
		    .append("  ON (s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID) ")
		    .append("WHERE s.M_Product_ID=? ")
		    .append("  AND s.M_Locator_ID=? ");

	    // The instance filter is added only for positive ids; otherwise stock of every instance in
	    // the locator is summed, so an instance-less line needing 5 passes with 2 and 3 on hand
	    // under different instances.
	    if (M_ASI_ID > 0)
	        sql.append("  AND s.M_AttributeSetInstance_ID=? ");


	    try (PreparedStatement ps = DB.prepareStatement(sql.toString(), null))
	    {
	        // The running index keeps placeholder positions right whether or not the instance
	        // clause was added.
	        int i = 1;
	        ps.setInt(i++, M_Product_ID);
	        ps.setInt(i++, M_Locator_ID);
	        if (M_ASI_ID > 0)
	            ps.setInt(i++, M_ASI_ID);
	        
	        try (ResultSet rs = ps.executeQuery())
	        {
	            if (rs.next())
	                return rs.getBigDecimal(1);
	        }
	    }
	    catch (Exception e)
	    {
	        // Query failures and an empty result both yield zero, which the caller treats as no
	        // stock.
	        log.warning("getQtyOnHandInLocator error: " + e.getMessage());
	    }
	    
	    return Env.ZERO;
	}

	/**
	 * Reports the client given to initialize, or -1 for a global registration.
	 */
	@Override
	public int getAD_Client_ID() {
	    return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
	    return null;
	}
}
