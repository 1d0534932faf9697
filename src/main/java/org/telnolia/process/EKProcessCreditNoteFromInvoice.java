package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;

public class EKProcessCreditNoteFromInvoice extends SvrProcess {

	private int p_C_Invoice_ID = 0;

	private String		refCod;
	private String		reasonRef;

	/** Si verdadero, se requiere Tipo Doc "Nota Crédito Devolución" */
	private boolean		p_ReturnMaterial = false;

	@Override
	protected void prepare() {

		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) {
			String pname = para[i].getParameterName();

			if ("AJ_CodRef".equals(pname))
				refCod = (String) para[i].getParameter();
			else if ("AJ_ReasonRef".equals(pname))
				reasonRef = (String) para[i].getParameter();
			else if ("EK_ReturnMaterial".equals(pname)) {
				Object v = para[i].getParameter();
				// String.valueOf makes a null parameter "null", which reads as false. The match is
				// case-insensitive.
				p_ReturnMaterial = "Y".equalsIgnoreCase(String.valueOf(v));
			} else
				log.log(Level.SEVERE, "Unknown Parameter: " + pname);
		}

		p_C_Invoice_ID=getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {

		MInvoice inv = new MInvoice(getCtx(), p_C_Invoice_ID, get_TrxName());
		// An incomplete invoice returns a message instead of failing, and nothing is created.
		if (!inv.getDocStatus().equals(DocAction.STATUS_Completed))
			return "Documento debe estar completo para crear NC";

		// Obtiene tipo Doc para nota de crédito (Nota de Credito / Nota de Crédito Devolución)
		int docTypeId = findDocTypeForNC(p_ReturnMaterial, inv.getAD_Client_ID(), inv.getAD_Org_ID());
		if (docTypeId <= 0) {
			if (p_ReturnMaterial)
				throw new AdempiereException("No existe Tipo de Documento 'Nota de Crédito Devolución'");
			else
				throw new AdempiereException("No existe Tipo de Documento 'Nota de Credito'");
		}

		Date date = new Date();
		// The note is dated now, not on the invoice date.
		Timestamp hoy = new Timestamp(date.getTime());

		// Si es "Ajuste" no copiar lineas
		boolean copyLines = !"2".equals(refCod);

		MInvoice nc = MInvoice.copyFrom(
				inv,
				hoy,          // DateInvoiced
				hoy,          // DateAcct
				docTypeId,    // nuevo C_DocTypeTarget_ID
				inv.isSOTrx(),
				copyLines,    // copiar líneas si NO es ajuste
				false,        // counterDocument
				get_TrxName(),
				true          // totalLines
				);

		//Rellena ASIs en NC si se copiaron líneas (caso normal)
		if (!"2".equals(refCod)) {
			fixCopiedLinesASI(inv, nc);
			nc.saveEx();
		}

        // Si proviene de una orden quitarlo, no tiene sentido (sin esto lo deja blanco)
        nc.setPOReference(null);
        nc.setC_Order_ID(0);

        // Marcamos referencia de la fac
		nc.set_CustomColumn("AJ_RefDoc_ID", inv.getC_Invoice_ID());		
		nc.set_CustomColumn("AJ_CodRef", refCod);
		nc.set_CustomColumn("AJ_ReasonRef", reasonRef);

		// Limpiamos W_PDF
		nc.set_CustomColumn("AJ_PDFGDE", null);
		nc.set_CustomColumn("EK_DescriptionFEL", null);

		nc.saveEx();

		// The invoice and its credit note point at each other through AJ_RefDoc_ID.
		inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
		inv.saveEx();

		// Si caso ajuste, agregar línea genérica tras copiar
		if ("2".equals(refCod)) {
			// Any line on the note is removed, so the correction charge ends up as its only line.
			for (MInvoiceLine line : nc.getLines())
				line.deleteEx(true);

			// The config value is a charge ID; with no value the default 0 aborts the process. The
			// credit note is already saved in this transaction by then.
			int chargeID = MSysConfig.getIntValue("EK_CORRECTION_TEXT", 0, getAD_Client_ID());
			if (chargeID <= 0)
				throw new IllegalStateException("No está configurado el parámetro EK_CORRECTION_TEXT");
			MInvoiceLine newLine = new MInvoiceLine(nc);
			newLine.setC_Charge_ID(chargeID); // Cargo de corrección
			// The adjustment line is fixed at quantity 1 and price 1, giving a net amount of 1.
			BigDecimal precio = BigDecimal.ONE;
			newLine.setPriceActual(precio);	 // forzar el precio
			newLine.setPriceEntered(precio);
			newLine.setQty(BigDecimal.ONE);
			newLine.setLineNetAmt(precio);	// total
			newLine.saveEx();
		}

		//Marcamos referencia de la NC
		inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
		inv.saveEx();

		return "Se genera Nota de Crédito N°" + nc.getDocumentNo();
	}

	private int findDocTypeForNC(boolean isReturnMaterial, int adClientId, int adOrgId) {
		// Ambos tipos se reconocen por este prefijo
		String baseName = "NOTA DE CREDITO";
		String where =
				"AD_Client_ID=? AND IsActive='Y' "
						+ "AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE ? "
						+ "AND (AD_Org_ID=? OR AD_Org_ID=0)";

		if (isReturnMaterial) {
			// contiene la palabra DEVOLUCION
			where += " AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE '%DEVOLUCION%'";
		} else {
			// excluye devolución
			where += " AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') NOT LIKE '%DEVOLUCION%'";
		}

		String likeParam = baseName + "%";
		Integer id = new Query(getCtx(), MDocType.Table_Name, where, get_TrxName())
				.setParameters(adClientId, likeParam, adOrgId)
				.setOrderBy("AD_Org_ID DESC")
				.firstId();

		return (id == null ? 0 : id.intValue());
	}

	/**
	 * Rellena en la NC (nc) el campo M_AttributeSetInstance_ID en todas las líneas
	 * que tienen producto pero no asi-lote, copiándolo de la factura origen (invSrc)
	 */
	private static void fixCopiedLinesASI(MInvoice invSrc, MInvoice invNC) {
		// Lines are paired by line number, which assumes the copy kept the numbers. With duplicate
		// numbers the last source line wins.
		Map<Integer, MInvoiceLine> srcByLine = new HashMap<>();
		for (MInvoiceLine l : invSrc.getLines(false))
			srcByLine.put(l.getLine(), l);

		for (MInvoiceLine ncLine : invNC.getLines(false)) {
			if (ncLine.getM_Product_ID() <= 0)
				continue;
			if (ncLine.getM_AttributeSetInstance_ID() > 0)
				continue;

			MInvoiceLine srcLine = srcByLine.get(ncLine.getLine());
			if (srcLine == null)
				continue;

			int asiId = srcLine.getM_AttributeSetInstance_ID();
			// When the invoice line has no ASI, the ASI of its linked shipment or receipt line is
			// used instead.
			if (asiId <= 0 && srcLine.getM_InOutLine_ID() > 0) {
				// intenta por Recepción de materiales (M_InOutLine)
				MInOutLine iol = new MInOutLine(invSrc.getCtx(), srcLine.getM_InOutLine_ID(), invSrc.get_TrxName());
				asiId = iol.getM_AttributeSetInstance_ID();
			}

			if (asiId > 0) {
				ncLine.setM_AttributeSetInstance_ID(asiId);
				ncLine.saveEx();
			}
		}
	}
}
