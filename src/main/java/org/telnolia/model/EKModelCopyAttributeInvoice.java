package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

/**
 * On sales invoice lines, fills the attribute set instance and the description from the shipment
 * line first and then from the order line.
 */
public class EKModelCopyAttributeInvoice implements ModelValidator {
	private static CLogger	log = CLogger.getCLogger(EKModelCopyAttributeInvoice.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize (ModelValidationEngine engine, MClient client) {
		if (client != null) {	
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		}
		else  {
			log.info("Initializing global validator: "+this.toString());
		}
		engine.addModelChange("C_InvoiceLine", this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		if (!(po instanceof MInvoiceLine)) return null;

		MInvoiceLine il = (MInvoiceLine) po;
		// Purchase invoice lines and lines with no header invoice are left untouched.
		if (il.getC_Invoice() == null || !il.getC_Invoice().isSOTrx()) return null;

		// aplicar en BEFORE_NEW y BEFORE_CHANGE
		if (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) {
			applyCopies(il);
			return null;
		}

		// tras crear la línea, guardar si hubo cambios
		if (type == TYPE_AFTER_NEW) {
			boolean changed = applyCopies(il);
			if (changed) il.saveEx();
			return null;
		}
		return null;
	}

	/**
	 * Aplica copias:
	 *  - copia ASI y Description desde M_InOutLine (si existe)
	 *  - si IL no tiene ASI y tiene OrderLine, copia OL ASI; si IL.Description vacío, copia OL.Description
	 * No guarda el objeto, solo setea si procede.
	 * @return true si se modificó la línea
	 */
	private boolean applyCopies(MInvoiceLine il) {
		boolean changed = false;

		// 1) Si existe M_InOutLine_ID -> copiar ASI y Description (si aplica)
		if (il.getM_InOutLine_ID() > 0) {
			MInOutLine iol = new MInOutLine(il.getCtx(), il.getM_InOutLine_ID(), il.get_TrxName());
			if (iol.get_ID() > 0) {
				int masi = iol.getM_AttributeSetInstance_ID();
				// The shipment line's instance replaces whatever the invoice line holds. The order
				// line's instance below is used only when none is set, so the shipment value wins.
				if (masi > 0 && il.getM_AttributeSetInstance_ID() != masi) {
					il.setM_AttributeSetInstance_ID(masi);
					changed = true;
				}
				String iolDesc = iol.getDescription();
				// A description counts as missing when it is null or blank. Because the shipment
				// step runs first, the order step then sees a non-blank value and keeps it.
				if ((il.getDescription() == null || il.getDescription().trim().isEmpty())
					&& iolDesc != null && !iolDesc.trim().isEmpty()) {
					il.setDescription(iolDesc);
					changed = true;
				}
			}
		}

		// 2) Si existe OrderLine -> copiar ASI y Description desde OrderLine si faltan
		if (il.getC_OrderLine_ID() > 0) {
			MOrderLine ol = new MOrderLine(il.getCtx(), il.getC_OrderLine_ID(), il.get_TrxName());
			if (ol.get_ID() > 0) {
				// copiar ASI solo si IL no tiene ASI y OL sí tiene
				if (il.getM_AttributeSetInstance_ID() <= 0 && ol.getM_AttributeSetInstance_ID() > 0) {
					il.setM_AttributeSetInstance_ID(ol.getM_AttributeSetInstance_ID());
					changed = true;
				}
				// copiar Description si IL no tiene
				String olDesc = ol.getDescription();
				if ((il.getDescription() == null || il.getDescription().trim().isEmpty())
					&& olDesc != null && !olDesc.trim().isEmpty()) {
					il.setDescription(olDesc);
					changed = true;
				}
			}
		}

		return changed;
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
