/*
 * Adds a custom adjustment amount, AJ_AdjustmentAmt, to price times quantity when purchase order
 * lines and invoice lines are about to be inserted or updated, and stores the sum as the line net
 * amount. An invoice line with no adjustment of its own takes its order line's value when it is
 * created. Its tax or line total is then brought in line with the new net amount.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.compiere.model.MClient;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelAdjustmentAmt implements ModelValidator {
	
	private static CLogger	log = CLogger.getCLogger(EKModelAdjustmentAmt.class);
	private int m_AD_Client_ID = -1;
	
	@Override
	public void initialize (ModelValidationEngine engine, MClient client)
	{
		if (client != null) {	
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		}
		else  {
			log.info("Initializing global validator: "+this.toString());
		}
		engine.addModelChange("C_OrderLine", this);
		engine.addModelChange("C_InvoiceLine", this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		
		log.info(po.get_TableName()+" Type: " + type);
		
		if (((type == TYPE_BEFORE_CHANGE) || (type == TYPE_BEFORE_NEW )) && po instanceof MOrderLine)
		{
			MOrderLine ol = (MOrderLine)po;
			/**
			 * Siempre modificar los cambios de prveedores.
			 * 
			 */
			//Venta
			if (ol.getC_Order().isSOTrx()) {
				// Sales orders keep their normal net amount; only purchase lines get the
				// adjustment.
				return null;
			}
			//compras
			BigDecimal qtyOrdered =  ol.getQtyOrdered();
			BigDecimal actualPrice = ol.getPriceActual();					
			BigDecimal lineNetAmt = actualPrice.multiply(qtyOrdered);
			BigDecimal adjAmt 		= (BigDecimal) ol.get_Value("AJ_AdjustmentAmt");
			if(adjAmt == null)
				adjAmt = Env.ZERO;
			
			BigDecimal finalTotal = lineNetAmt.add(adjAmt);
			// Example: price 10.00, quantity 3 and adjustment -2.50 give 30.00 - 2.50 = 27.50,
			// rounded half-up to the line's precision.
			ol.setLineNetAmt(finalTotal.setScale(ol.getPrecision(), RoundingMode.HALF_UP));
		}

		if(((type == TYPE_BEFORE_CHANGE) ||
				(type == TYPE_BEFORE_NEW)) && (po instanceof MInvoiceLine))
		{
			MInvoiceLine il = (MInvoiceLine)po;

			BigDecimal qtyInvoiced =  il.getQtyInvoiced();
			BigDecimal actualPrice = il.getPriceActual();					
			BigDecimal lineNetAmt = actualPrice.multiply(qtyInvoiced);
			
			//Transferir los datos de la línea de pedido a la de Factura.
			//1 - beforeNew
			//2 - beforeChange
			BigDecimal adjAmt 		= (BigDecimal) il.get_Value("AJ_AdjustmentAmt");
			// A zero adjustment counts as unset, so it is replaced from the order line on creation
			// and otherwise stays zero.
			if(adjAmt == null || adjAmt.compareTo(Env.ZERO) == 0)
			{
				if(il.getC_OrderLine_ID() > 0 && type == TYPE_BEFORE_NEW)
				{
					MOrderLine ol = new MOrderLine(po.getCtx(), il.getC_OrderLine_ID(), po.get_TrxName());
					// The order line's value is copied, null included, onto the invoice line
					// without saving; the save that fired this event writes it.
					adjAmt 		= (BigDecimal) ol.get_Value("AJ_AdjustmentAmt");
					//ningún commit.
					il.set_CustomColumn("AJ_AdjustmentAmt", adjAmt);
					if(adjAmt == null)
						adjAmt = Env.ZERO;
					
				} else
					adjAmt = Env.ZERO;
			}
			BigDecimal finalTotal = lineNetAmt.add(adjAmt).setScale(il.getPrecision(), RoundingMode.HALF_UP);
			il.setLineNetAmt(finalTotal);
			// Tax is recalculated when TaxAmt was not edited in this save or an adjustment
			// applies. Otherwise the edited tax stays, and the line total is net plus tax, or just
			// net when prices include tax.
			if (!il.is_ValueChanged(MInvoiceLine.COLUMNNAME_TaxAmt) || adjAmt.signum() != 0)
				il.setTaxAmt();
			else if (!il.isTaxIncluded())
				il.setLineTotalAmt(finalTotal.add(il.getTaxAmt()));
			else
				il.setLineTotalAmt(finalTotal);
		}
		
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		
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

}
