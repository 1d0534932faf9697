/*
 * Guards sales and purchase orders through two hooks registered for the order table: modelChange
 * runs on saves and docValidate runs on document actions. Each hook runs a series of named checks,
 * and each check runs only when isValidationEnabled from the parent class allows its name. Any
 * messages the checks return are joined, and a non-null result makes the framework refuse the save
 * or the action. Most checks only read the order and its lines, but the sales-flag repair, the
 * approval stamp, the promised-date adjustment and the reservation release change data as a side
 * effect. The two stock checks share one availability formula and the sales-return exemption in
 * shouldSkipForSalesReturn.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MIssue;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MRefList;
import org.compiere.model.MStorage;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;

public class EKModelValidOrder extends AbstractValidatingEKModel implements ModelValidator {

	/** Logger de la clase */
	private static CLogger log = CLogger.getCLogger(EKModelValidOrder.class);

	/** Client en el cual esta registrado el validador */
	private int m_AD_Client_ID = -1;
	
	/**
	 * Registers this instance for both document actions and record changes on the order table, so
	 * docValidate and modelChange below receive every order event.
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
						
		// Validar documentos y cambios de las Ordenes de Venta/Compra
		
		engine.addDocValidate(MOrder.Table_Name, this);
		engine.addModelChange(MOrder.Table_Name, this);
	}
	
	/**
	 * Splits by event type. After a new record, or after a change that touched IsSOTrx, the
	 * sales-flag repair runs. Before any insert or update, the date and approval checks run, and
	 * their messages are joined in the order they run.
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {
		
		String error ="";
		
		// The third condition limits after-change events to those where IsSOTrx itself changed, so
		// the repair is not attempted on every edit.
		if (   (type == ModelValidator.TYPE_AFTER_CHANGE || type == ModelValidator.TYPE_AFTER_NEW)
			 && (po instanceof MOrder)
			 && (type == ModelValidator.TYPE_AFTER_NEW || po.is_ValueChanged("IsSOTrx"))) {
			MOrder ord = (MOrder) po;
			 
			if (isValidationEnabled("fixInvalidIsSOTrx", po)) {
				if (fixInvalidIsSOTrx(ord) != null) {
					error += fixInvalidIsSOTrx(ord);
				}
			}
		}
		
		// Running before the save lets OrderReadyForApproval set a column without calling save
		// itself, because the pending save writes the value.
		if (   (type == ModelValidator.TYPE_BEFORE_NEW || type == ModelValidator.TYPE_BEFORE_CHANGE)
				&& (po instanceof MOrder)) {
				
			MOrder ord = (MOrder)po;					
			if (isValidationEnabled("DateValidator", po)) {
				if (DateValidator(ord) != null) {
					error += DateValidator(ord);
				}
			}
			if (isValidationEnabled("OrderReadyForApproval", po)) {
				if(OrderReadyForApproval(ord) != null) {
					error += OrderReadyForApproval(ord);
				}
			}
		}	
			
		// error keeps the initial empty literal unless some check appended text, so null is
		// returned, and the save allowed, when no check objected.
		return error == ""? null : error;
	}
		
	/**
	 * Handles a sales order saved as a purchase. When the target document type has base type SOO
	 * but IsSOTrx is false or the price list is not a sales list, it logs, records an issue and
	 * switches the order to the default sales price list. It returns null on every path, so it
	 * never blocks the save.
	 */
	private String fixInvalidIsSOTrx(MOrder order) {
		if (order.getC_DocTypeTarget().getDocBaseType().equals("SOO") && (!order.isSOTrx() || (!order.getM_PriceList().isSOPriceList()))) {
			String error = "ERROR: Se intenta crear nota de venta como compra (Order:" + order.getDocumentNo() + ").";
			log.severe(error);
			// The issue record is created in the order's transaction, so it is committed or rolled
			// back together with the order.
			MIssue issue = new MIssue(order.getCtx(), 0, order.get_TrxName());
			issue.setIssueSummary(error);
			issue.setVersion("1");
			issue.setReleaseNo("3.9.4");
			issue.setReleaseTag("ERROR_NV");
			issue.setIsVanillaSystem("N");
			issue.setComments("AJAH");
			issue.setSystemStatus("P");
			issue.saveEx();
			
			
			// The saveEx below fires this validator again with IsSOTrx changed. The list returned
			// for true is a sales list, so the repair condition no longer holds and the repair
			// does not repeat.
			int priceListID = MPriceList.getDefault(order.getCtx(), true).getM_PriceList_ID();
			order.setIsSOTrx(true);
			order.setM_PriceList_ID(priceListID);
			order.saveEx();
		}
		return null;
	
	}
	
	/**
	 * Stamps the moment a sales quote first became ready for approval. When IsReadyforApproval is
	 * true and Dateprocessed is still empty, it is set to now; once set, later saves leave it
	 * alone.
	 */
	private String OrderReadyForApproval(MOrder order) {
		if(!order.isSOTrx())
			return null;
		
		String COL_READY = "IsReadyforApproval"; //Es si la cotización esta lista para la aprobación.
		String COL_DATEP = "Dateprocessed";      //Fecha en la que se completó la gestión de venta.

		// An empty flag column yields null, which Boolean.TRUE.equals treats as not ready.
		Boolean ready = (Boolean) order.get_Value(COL_READY);
		Object datepObj = order.get_Value(COL_DATEP);

		if (Boolean.TRUE.equals(ready) && datepObj == null) {
			order.set_ValueOfColumn(COL_DATEP, new Timestamp(System.currentTimeMillis()));
		}
		return null;
	}
	
	/**
	 * Blocks saving a sales order promised before it was ordered; for example, ordered on the 10th
	 * and promised on the 8th returns the message. Equal dates pass, and so does any order with
	 * either date missing.
	 */
	private String DateValidator(MOrder order) {
		
		if(!order.isSOTrx())
			return null;
		Timestamp dateOrdered = order.getDateOrdered();
		Timestamp datePromised = order.getDatePromised();
		if (datePromised != null && dateOrdered != null) {
			if (datePromised.before(dateOrdered)) {
				log.log(Level.WARNING, "Fecha Prometida menor que Fecha de Orden");
				return "La Fecha Prometida no puede ser menor que la Fecha de la Orden.";
			}
		} 
		return null;
	}
	
	/**
	 * Reads the document type from C_DocType_ID, not the target type, and passes it to the checks.
	 * Before complete, sales orders run the tax, warehouse, production, stock and promised-date
	 * checks, and before prepare only the stock check runs. Before reactivate, the reservation
	 * release runs for sales and purchase orders alike.
	 */
	@Override
	public String docValidate(PO po, int timing) {
		String error = "";		
		if (po instanceof MOrder) {
			MOrder order = (MOrder)po;
			// The type is loaded once per call in the order's transaction, and the same instance
			// is handed to every check below.
			MDocType dt = new MDocType(po.getCtx(), order.getC_DocType_ID(), po.get_TrxName());
			if (timing == ModelValidator.TIMING_BEFORE_COMPLETE && order.isSOTrx()) {
				
				if (isValidationEnabled("wrongAffectsLines", po)) {
					if (wrongAffectsLines(order, dt) != null) {
						error += wrongAffectsLines(order, dt);
					}
				}
					
				if (isValidationEnabled("wrongExemptLines", po)) { 	
					if (wrongExemptLines(order, dt) != null) {
						error += wrongExemptLines(order, dt);
					}
				}
				
				if (isValidationEnabled("wrongWarehouseOrg", po)) {
					if (wrongWarehouseOrg(order, dt) != null) {
						error += wrongWarehouseOrg(order, dt);
					}
				}

					
				if (isValidationEnabled("productionNotComplete", po)) {
					if (productionNotComplete(order, dt) != null) {
						error += productionNotComplete(order, dt);
					}
				}

				if (isValidationEnabled("OrderProductionValidator", po)) {
					if (OrderProductionValidator(order,dt) != null) {
						error += OrderProductionValidator(order,dt);
					}
				}
				
				// Stock disponible
				if (isValidationEnabled("stockNotAvailable", po)) {								
					if(stockNotAvailable(order,dt) != null) {
						error += stockNotAvailable(order,dt);
					}
				}
				
				//Verificación de Fecha Prometida
				if(isValidationEnabled("DatePromisedValidator", po)) {	
					if (DatePromisedValidator(order) != null) {
						error += DatePromisedValidator(order);
					}
				}
				
			}
			
				
			if (timing == ModelValidator.TIMING_BEFORE_PREPARE && order.isSOTrx()) {
				if (isValidationEnabled("stockNotAvailableinIP", po)) {			
					if(stockNotAvailableinIP(order,dt) != null) {
						error += stockNotAvailableinIP(order,dt);	
					}
				}
			}

			// Reactivation releases the reservations held by the completed order. That step
			// returns null on every path, so it never blocks the reactivation.
			if (timing == ModelValidator.TIMING_BEFORE_REACTIVATE) {
				if (isValidationEnabled("updateQtyReserved", po)) {
					if (updateQtyReserved(order,dt) != null) {
						error += updateQtyReserved(order,dt);
					}
				}
			}
		}	
		return error == ""? null : error;
	}
	
	/**
	 * At completion, moves the promised date forward to the processing date when it is earlier;
	 * for example, promised on the 5th and processed on the 7th makes DatePromised the 7th. It
	 * saves the order itself and never blocks completion.
	 */
	private String DatePromisedValidator(MOrder order) {
		
		if(!order.isSOTrx()){
			return null;
		}
		
		Timestamp datePromised = order.getDatePromised();
		Timestamp dateProcessed = (Timestamp) order.get_Value("DateProcessed");
		
		// With either date missing there is nothing to compare, so the order is left unchanged.
		if ((datePromised == null) || dateProcessed == null) {
			return null;
		}
		
		if (datePromised.before(dateProcessed)) {
			order.setDatePromised(dateProcessed);
			order.saveEx();
		}
		
		return null;
	}

	
	/**
	 * No permite una orden de venta exenta con lineas afectas a impuestos.
	 * 
	 * @param order
	 * @param dt
	 * @return
	 */
	public String wrongAffectsLines(MOrder order, MDocType dt) {
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (taxExempt) {
			MOrderLine[] lines = order.getLines();
			for (MOrderLine line : lines) {
				if (!line.getC_Tax().isTaxExempt()) {
					return "Línea " + line.getLine() + " no puede ser afecta en documento exento. \n";
				}
			}
		}
		return null;
	}


	/**
	 * No permite una orden de venta afecta con lineas exentas a impuestos.
	 * 
	 * @param order
	 * @param dt
	 * @return
	 */
	public String wrongExemptLines(MOrder order, MDocType dt) {
		// Mirror of the check above: on a taxable document type, the first exempt line ends the
		// scan with its message.
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (!taxExempt) {

			MOrderLine[] lines = order.getLines();
			for (MOrderLine line : lines) {
					
				if (line.getC_Tax().isTaxExempt()) {
					return "Línea " + line.getLine() + " no puede ser exenta en documento afecto. \n";
				}
			}
		}
		return null;
	}

	
	/**
	 * 	Valida la conjuncion entre la bodega y la Org del documento 
	 */
	private Object wrongWarehouseOrg(MOrder order, MDocType dt) {
		// Compares the organization owning the order's warehouse with the order's own
		// organization. Any mismatch returns the translated WarehouseOrgConflict text, with a
		// newline so it joins the other messages.
		int whOrg = order.getM_Warehouse().getAD_Org_ID();
		int ordOrg = order.getAD_Org_ID();
		if (ordOrg != whOrg) {
			return Msg.getMsg(order.getCtx(), "WarehouseOrgConflict").concat("\n");
		}
		return null;
	}
		

	/**
	 * 	Valida que la Producción asociada a cada linea del pedido este COMPLETA 
	 */
	private String productionNotComplete(MOrder order, MDocType dt) {
			
		
		MOrderLine[] lines = order.getLines();
		for (MOrderLine line : lines) {
			
			// Looks for a production on this line that is not VO or RE. When none exists, no
			// positive id comes back and the line passes. A production in any status other than CO
			// stops the scan with a message naming it.
			int p_id = DB.getSQLValue(order.get_TrxName(), 
					"select coalesce(M_Production_ID,0) from M_Production where docstatus not in ('VO','RE') and C_OrderLine_ID=" + line.getC_OrderLine_ID());
			if (p_id > 0) {
				MProduction prod = new MProduction(order.getCtx(), p_id, order.get_TrxName());
				if (!prod.getDocStatus().equals("CO")) {
					return "Se debe completar produccion " + prod.getDocumentNo() + " asociada a la linea" + line.getLine() 
					+ " producto " + line.getM_Product().getName()
					+ ". \n";
				}
				
			}
		}
		return null;
	
	}
		

	/**
	 * For each stocked, non-service product line, checks that the order's warehouse can cover the
	 * quantity still to deliver. It collects one message per short line rather than stopping at
	 * the first. Sales returns are exempt.
	 */
	private String stockNotAvailable(MOrder order, MDocType dt) {
		if (shouldSkipForSalesReturn(order, dt)) {
			return null;
		}
		// Requerying reads lines from the database instead of the cached array, so quantities
		// saved earlier in this transaction are seen.
		MOrderLine[] lines = order.getLines(true, null);
		StringBuilder error = new StringBuilder();
        for (MOrderLine line : lines) {
            if (line.getM_Product_ID() <= 0) {
                continue;
            }

            MProduct prodCheck = MProduct.get(order.getCtx(), line.getM_Product_ID());
            if (prodCheck == null || !prodCheck.isStocked()) {
                continue;
            }
            // Saltar productos tipo servicio
            if (MProduct.PRODUCTTYPE_Service.equals(prodCheck.getProductType())) {
                continue;
            }

            // Cantidad pendiente por entregar de la línea
            BigDecimal qtyOrdered = (line.getQtyOrdered() != null ? line.getQtyOrdered() : Env.ZERO);
            BigDecimal qtyDelivered = (line.getQtyDelivered() != null ? line.getQtyDelivered() : Env.ZERO);
            // For example, 9 ordered and 1 delivered leaves 8 pending, while a fully delivered or
            // over-delivered line is skipped.
            BigDecimal qtyPending = qtyOrdered.subtract(qtyDelivered);
            if (qtyPending.compareTo(Env.ZERO) <= 0) {
                continue; // Nada por entregar
            }

            // Validar ASI si existe
            int asiID = line.getM_AttributeSetInstance_ID();

            // Consultar disponibilidad directa en storage
            String sql = "SELECT COALESCE(SUM(s.QtyOnHand - s.QtyReserved),0) " +
                    "FROM M_Storage s " +
                    "JOIN M_Locator l ON s.M_Locator_ID = l.M_Locator_ID " +
                    "WHERE s.M_Product_ID = ? AND l.M_Warehouse_ID = ? ";
            java.math.BigDecimal qtyOnHand;
            if (asiID > 0) {
                sql += "AND s.M_AttributeSetInstance_ID = ? ";
                qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
                    line.getM_Product_ID(), order.getM_Warehouse_ID(), asiID);
            } else {
                qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
                    line.getM_Product_ID(), order.getM_Warehouse_ID());
            }
            if (qtyOnHand == null)
                qtyOnHand = Env.ZERO;

            // Sumar lo que ya está reservado por esta misma línea
            BigDecimal myReserved = DB.getSQLValueBD(order.get_TrxName(),
                    "SELECT COALESCE(QtyReserved,0) FROM C_OrderLine WHERE C_OrderLine_ID=?",
                    line.getC_OrderLine_ID());
            if (myReserved == null)
                myReserved = Env.ZERO;
            // Adding the line's own QtyReserved back offsets its share of the reserve subtracted
            // above. For example, 10 on hand with 8 reserved, 5 of them by this line, gives 2 + 5
            // = 7 available, and 8 pending produces the shortage message.
            BigDecimal availableForThisLine = qtyOnHand.add(myReserved);

            if (availableForThisLine.compareTo(qtyPending) < 0) {
                error.append("No hay stock suficiente para el producto ")
                     .append(prodCheck.getName());
                if (asiID > 0)
                    error.append(" (atributo ").append(asiID).append(")");
                error.append(" en la línea ").append(line.getLine())
                     .append(" bodega ")
                     .append(order.getM_Warehouse() != null ? order.getM_Warehouse().getName() : order.getM_Warehouse_ID())
                     .append(". Disponible: ").append(availableForThisLine)
                     .append(", Requerido: ").append(qtyPending).append("\n");
            }
        }

		return error.length() > 0 ? error.toString() : null;
	}
        

        /**
         * Applies the same per-line test, formula and message as stockNotAvailable, but before
         * prepare, so a shortage stops the document before completion is attempted.
         */
        private String stockNotAvailableinIP(MOrder order, MDocType dt) {
                if (shouldSkipForSalesReturn(order, dt)) {
                        return null;
                }

                MOrderLine[] lines = order.getLines(true, null);
                StringBuilder error = new StringBuilder();

                for (MOrderLine line : lines) {

                        if (line.getM_Product_ID() <= 0) {
                                continue;
                        }

                        MProduct prodCheck = MProduct.get(order.getCtx(), line.getM_Product_ID());
                        if (prodCheck == null || !prodCheck.isStocked()) {
                                continue;
                        }

                        // Saltar productos tipo servicio
                        if (MProduct.PRODUCTTYPE_Service.equals(prodCheck.getProductType())) {
                                continue;
                        }

                        BigDecimal qtyOrdered = line.getQtyOrdered() != null ? line.getQtyOrdered() : Env.ZERO;
                        BigDecimal qtyDelivered = line.getQtyDelivered() != null ? line.getQtyDelivered() : Env.ZERO;
                        BigDecimal qtyPending = qtyOrdered.subtract(qtyDelivered);
                        if (qtyPending.compareTo(Env.ZERO) <= 0) {
                                continue; // Nada por entregar
                        }
                        int asiID = line.getM_AttributeSetInstance_ID();

                        String sql = "SELECT COALESCE(SUM(s.QtyOnHand - s.QtyReserved),0) " +
                                        "FROM M_Storage s " +
                                        "JOIN M_Locator l ON s.M_Locator_ID = l.M_Locator_ID " +
                                        "WHERE s.M_Product_ID = ? AND l.M_Warehouse_ID = ? ";
                        BigDecimal qtyOnHand;
                        if (asiID > 0) {
                                sql += "AND s.M_AttributeSetInstance_ID = ? ";
                                qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
                                        line.getM_Product_ID(), order.getM_Warehouse_ID(), asiID);
                        } else {
                                qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
                                        line.getM_Product_ID(), order.getM_Warehouse_ID());
                        }
                        if (qtyOnHand == null)
                                qtyOnHand = Env.ZERO;
                        BigDecimal myReserved = DB.getSQLValueBD(order.get_TrxName(),
                                        "SELECT COALESCE(QtyReserved,0) FROM C_OrderLine WHERE C_OrderLine_ID=?",
                                        line.getC_OrderLine_ID());
                        if (myReserved == null)
                                myReserved = Env.ZERO;
                        // For example, with an attribute instance holding 3 free units and nothing
                        // reserved by the line, 4 pending reports Disponible: 3, Requerido: 4.
                        BigDecimal availableForThisLine = qtyOnHand.add(myReserved);

                        if (availableForThisLine.compareTo(qtyPending) < 0) {
                                error.append("No hay stock suficiente para el producto ")
                                         .append(prodCheck.getName());
                                if (asiID > 0)
                                        error.append(" (atributo ").append(asiID).append(")");
                                error.append(" en la línea ").append(line.getLine())
                                         .append(" bodega ")
                                         .append(order.getM_Warehouse() != null ? order.getM_Warehouse().getName() : order.getM_Warehouse_ID())
                                         .append(". Disponible: ").append(availableForThisLine)
                                         .append(", Requerido: ").append(qtyPending).append("\n");
				}
                }

                return error.length() > 0 ? error.toString() : null;
        }

        /** Determina si la orden corresponde a una Devolución de Venta (omitir validación de stock). */
        private boolean shouldSkipForSalesReturn(MOrder order, MDocType dt) {
                MDocType target = dt;
                if (target == null) {
                    int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID() : order.getC_DocType_ID();
                    if (docTypeId > 0) {
                        target = new MDocType(order.getCtx(), docTypeId, order.get_TrxName());
                    }
                }
                if (target == null || target.getName() == null)
                    return false;
                // For example, "Devolución  de Venta" becomes "devolucion de venta", which
                // contains both words. Matching is by substring, so word order and extra words do
                // not matter.
                String name = normalize(target.getName());
                return name.contains("devolucion") && name.contains("venta");
        }
        
        /** Normaliza texto minúsculas sin tildes y espacios simples */
        private String normalize(String s) {
                // NFD splits each accented letter into its base letter plus a combining mark, and
                // the regex drops the marks. Locale.ROOT keeps lowercasing independent of the
                // server locale.
                return Normalizer.normalize(s, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .toLowerCase(Locale.ROOT)
                        .trim()
                        .replaceAll("\\s+", " ");
        }
	

	/**
	 * Libera la cantidad reservada (QtyReserved) de las lineas
	 * y de los almacenes.
	 * 
	 * @return siempre null
	 */
	private String updateQtyReserved(MOrder order, MDocType dt) {
		
		// Orders whose document type description contains Devolucion keep their reservations; the
		// match is case-sensitive and does not handle accents. A null description counts as empty.
		if ((dt.getDescription() == null ? "" 
				: dt.getDescription()).contains("Devolucion"))
			return null;

		MOrderLine[] lines = order.getLines();
		for (MOrderLine line : lines) {
			// Only stocked product lines with a nonzero reservation are touched, so negative
			// reservations are released too, by adding their positive negation.
			if (line.getM_Product_ID() > 0 
					&& line.getM_Product().isStocked()
					&& line.getQtyReserved().signum() != 0) {
				
				
				// The locator is chosen in this order: the line's own, then the product's default,
				// then whatever MStorage.getM_Locator_ID finds in the order's warehouse for this
				// product and attribute instance.
				int locatorId = line.getM_Locator_ID() <= 0 ? 
						line.getM_Product().getM_Locator_ID() : line.getM_Locator_ID();
						
				if (locatorId <= 0) {
					locatorId = MStorage.getM_Locator_ID(order.getM_Warehouse_ID(),
							line.getM_Product_ID(), 
							line.getM_AttributeSetInstance_ID(), Env.ZERO, line.get_TrxName());
				} 
					
				
				// Adds the negated line reservation to storage, with on-hand and ordered changes
				// of zero. For example, a line reserving 4 lowers the storage reserve by 4, and
				// the line is then saved with a reservation of 0.
				MStorage.add(line.getCtx(), line.getM_Warehouse_ID(), 
						locatorId, 
						line.getM_Product_ID(), 
						line.getM_AttributeSetInstance_ID(), line.getM_AttributeSetInstance_ID(), 
						Env.ZERO,
						line.getQtyReserved().negate(), 
						Env.ZERO, 
						line.get_TrxName());
				// Deja la reserva de la linea en 0
				line.setQtyReserved(Env.ZERO);
				line.saveEx();
					
			}
		}
		return null;
	} //updateQtyReserved
	
	/**
	 * 	Valida para cada ítem con lista de materiales que exista una orden
	 *	de producción completada
	 */
	private String OrderProductionValidator(MOrder order, MDocType dt) {
		if (!order.isSOTrx()) {
			return null;
		}
		
		// Excepción: si el documento es de subtipo WR no validar producción
        if (dt == null) {
            // Without a document type, it loads the target type, or the actual type when no target
            // is set, through the cached MDocType.get.
            int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID()
					: order.getC_DocType_ID();
			if (docTypeId > 0) {
				dt = MDocType.get(order.getCtx(), docTypeId);
			}
		}
		if (dt != null && "WR".equals(dt.getDocSubTypeSO())) {
			return null;
		}
		for (MOrderLine line : order.getLines()) {
			MProduct product = line.getProduct();
			if (product == null || !product.isBOM()) {
				continue;
			}
			
			int orderLineId = line.getC_OrderLine_ID();
			// (a) No tiene ninguna producción asociada
			int prodCount = DB.getSQLValue(order.get_TrxName(), "SELECT COUNT(*) FROM M_Production WHERE C_OrderLine_ID=?", orderLineId);
			if (prodCount <= 0) {
				return "El producto " + product.getName() + " no tiene una producción creada, revise si todo está correcto.";
			}
			
			// (b) Hay producciones, pero ninguna está en estado CO (Completed)
			int hasCO = DB.getSQLValue(order.get_TrxName(), "SELECT 1 FROM M_Production WHERE C_OrderLine_ID=? AND DocStatus='CO' FETCH FIRST 1 ROWS ONLY", orderLineId);
			// The query yields 1 when a completed production exists. When no row matches,
			// getSQLValue returns a negative value, which also fails this test.
			if (hasCO != 1) {
				// Recolectar los DocStatus existentes para informar
				List<MProduction> productions = new Query(Env.getCtx(), "M_Production", "C_OrderLine_ID=?", null)
						.setParameters(orderLineId)
						.setOnlyActiveRecords(true)
						.setClient_ID()
						.list();
				// The set drops repeated statuses, and each code is then shown by its list name
				// and sorted. So two productions sharing one status and a third in another read as
				// two names joined by a comma.
				Set<String> codes = new HashSet<>();
				for (MProduction prod : productions) {
					codes.add(prod.getDocStatus());
				}
				String statuses = codes.stream()
					.map(code -> MRefList.getListName(Env.getCtx(), MProduction.DOCSTATUS_AD_Reference_ID, code))
					.sorted()
					.collect(Collectors.joining(", "));
				
				return "El producto " + product.getName() + " tiene producciones asociadas pero ninguna está completada. Estados encontrados: " + statuses;
			}
		}
		return null;
	}
	
	
	/**
	 * 	Get Client to be monitored
	 *	@return AD_Client_ID client
	 */
	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}   //  getAD_Client_ID

		
	/**
	 *	User Login (ALWAYS RETURNS NULL)
	 *	@param AD_Org_ID organization
	 *	@param AD_Role_ID role
	 *	@param AD_User_ID user
	 *	@return error message or null if ok
	 */
	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}   //  login
		
}
