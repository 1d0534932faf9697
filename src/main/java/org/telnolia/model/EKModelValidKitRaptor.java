/*
 * Before a sales order completes, checks whether its first line is a kit whose component cost fits
 * within the line's net amount. The kit must be linked to either a production or an inventory
 * document, read from custom columns on the order line. The cost of each component is current cost
 * price × |movement qty| × margin / 100, with the margin from system config (default 30) and the
 * cost row taken from the client's primary accounting schema through COST_WHERE. The order fails
 * if that total is zero or above the line net amount.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.MCost;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelValidKitRaptor implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelValidKitRaptor.class);
	private int m_AD_Client_ID = -1;
	/** El costo del producto en el esquema contable del cliente: su tipo de costo y el elemento de su método de costeo */
	private static final String COST_WHERE = "M_Product_ID=? AND (C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID) IN"
			+ " (SELECT a.C_AcctSchema_ID, a.M_CostType_ID, ce.M_CostElement_ID FROM AD_ClientInfo ci"
			+ " JOIN C_AcctSchema a ON a.C_AcctSchema_ID=ci.C_AcctSchema1_ID"
			+ " JOIN M_CostElement ce ON ce.AD_Client_ID=a.AD_Client_ID AND ce.CostingMethod=a.CostingMethod"
			+ " WHERE ci.AD_Client_ID=M_Cost.AD_Client_ID)";

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// Cliente
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// TABLAS A LAS QUE SE DESEE INTERCEPTAR
		engine.addDocValidate(MOrder.Table_Name, this);

	}

	@SuppressWarnings("null")
	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	@SuppressWarnings("null")
	@Override
	public String docValidate(PO po, int timing) {
		// Validate Documents
		if ((timing == TIMING_BEFORE_COMPLETE) && (po instanceof MOrder)) {

			MOrder ov = (MOrder) po;

			if (ov.isSOTrx() != true)
				return null;

			MOrderLine[] lines = ov.getLines();
			// solo se evalúa la primera línea de la orden
			for (MOrderLine line : lines) {
				// If the first line has no product or its category name does not start with KIT
				// (case-insensitive), the order passes at once; for example "Kits Premium" becomes
				// "KITS PREMIUM" and is checked.
				if (line.getM_Product_ID() <= 0 || !line.getM_Product().getM_Product_Category().getName().toUpperCase().startsWith("KIT"))
					return null;
				// The production batch is tested first, so a line with both links is validated
				// against production only.
				if (line.get_ValueAsInt("M_ProductionBatch_ID") > 0)
					return validProduction(line, line.get_ValueAsInt("M_ProductionBatch_ID"));
				else if (line.get_ValueAsInt("M_Inventory_ID") > 0)
					return validInventory(line, line.get_ValueAsInt("M_Inventory_ID"));
				else
					return "El producto " + line.getM_Product().getName()
							+ " no tiene produccion ni consumo asociado.";
			}
		}

		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	public String validProduction(MOrderLine line, int op_id) {
		// The value of M_ProductionBatch_ID is looked up as an M_Production_ID.
		MProduction pt = new Query(line.getCtx(),
				MProduction.Table_Name, "M_Production_ID=?", line.get_TrxName())
				.setParameters(op_id)
				.first();
		MProductionLine[] pLines = pt.getLines();
		BigDecimal productCost = Env.ZERO;
		BigDecimal totalCost = Env.ZERO;
		int marginCost = 0;
		for (MProductionLine pLine : pLines) {
			// The end product is left out, so only consumed components add to the cost.
			if (!pLine.isEndProduct()) {
				MCost pCost = new Query(line.getCtx(),
						MCost.Table_Name, COST_WHERE, line.get_TrxName())
						.setParameters(pLine.getM_Product_ID())
						.first();
				// A product with no matching cost row adds zero.
				productCost = pCost == null ? Env.ZERO : pCost.getCurrentCostPrice();
				productCost = productCost.multiply(pLine.getMovementQty().abs());
				marginCost = MSysConfig.getIntValue("MARGEN_VENTAS_RAPTOR", 30);
				// For example, cost 1000 and movement -3 give 3000, and with margin 30 this
				// becomes 3000 × 30 / 100 = 900. Dividing by one hundred always ends, so divide
				// needs no rounding.
				productCost = productCost.multiply(new BigDecimal(marginCost)).divide(Env.ONEHUNDRED);
				totalCost = totalCost.add(productCost);
			}
		}
		// Catches cases such as no cost rows found or no component lines at all.
		if(totalCost.compareTo(Env.ZERO)<=0)
			return "El costo de la produccion no puede ser 0";
		// For example, 900 against a line net amount of 800 fails with "(900>800)"; toBigInteger
		// drops any fraction in the message only.
		if (totalCost.compareTo(line.getLineNetAmt()) > 0) {
			return "El costo de la produccion no puede ser mayor a la del producto en venta  (" + totalCost.toBigInteger()
					+ ">" + line.getLineNetAmt() + ").";
		}
		return null;
	}

	public String validInventory(MOrderLine line, int inv_id) {
		MInventory inv = MInventory.get(line.getCtx(), inv_id);
		// Unlike production, every inventory line is costed, with no end-product filter.
		MInventoryLine[] iLines = inv.getLines(true);
		BigDecimal productCost = Env.ZERO;
		BigDecimal totalCost = Env.ZERO;
		int marginCost = 0;
		for (MInventoryLine iLine : iLines) {
			MCost pCost = new Query(line.getCtx(),
					MCost.Table_Name, COST_WHERE, line.get_TrxName())
					.setParameters(iLine.getM_Product_ID())
					.first();
			productCost = pCost == null ? Env.ZERO : pCost.getCurrentCostPrice();
			productCost = productCost.multiply(iLine.getMovementQty().abs());
			marginCost = MSysConfig.getIntValue("MARGEN_VENTAS_RAPTOR", 30);
			productCost = productCost.multiply(new BigDecimal(marginCost)).divide(Env.ONEHUNDRED);
			totalCost = totalCost.add(productCost);
		}
		// Catches cases such as an inventory with no costed lines.
		if(totalCost.compareTo(Env.ZERO)<=0)
			return "El costo del consumo no puede ser 0";
		if (totalCost.compareTo(line.getLineNetAmt()) > 0) {
			return "El costo del consumo no puede ser mayor a la del producto en venta (" + totalCost.toBigInteger()
					+ ">" + line.getLineNetAmt() + ").";
		}
		return null;
	}
}
