/*
 * Checks and settles customer credit notes, meaning invoices whose target document type has base
 * type ARC. Before completion it requires a reference to an invoice (AJ_RefDoc_ID) or an order
 * (C_Order_ID), plus a non-blank reference type and reason, and returns an error message
 * otherwise. After completion, when an invoice is referenced and shares the currency, it creates
 * and completes an allocation that offsets the smaller of the two open amounts. It does not do
 * this if an allocation already links the two documents. Credit notes whose order has SO subtype
 * WR skip all of this.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

public class EKModelCreditNoteAutoAllocator extends AbstractValidatingEKModel implements ModelValidator
{
    private static final CLogger log = CLogger.getCLogger(EKModelCreditNoteAutoAllocator.class);

    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client)
    {
        if (client != null)
        {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        }
        else
            log.info("Initializing global validator: " + this.toString());

        engine.addDocValidate(MInvoice.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) {
        return null;
    }

    @Override
    public String docValidate(PO po, int timing)
    {
        if (!(po instanceof MInvoice))
            return null;

        MInvoice creditNote = (MInvoice) po;

    	int srcOrderID = creditNote.getC_Order_ID();
        
        // This check runs before any timing test, so a credit note from a WR order skips both the
        // reference checks and the allocation.
        if (srcOrderID > 0)
        {
        	//La nota de crédito tiene una órden de referencia, verificar si es devolución
        	MOrder srcOrder = new MOrder(creditNote.getCtx(), srcOrderID,  creditNote.get_TrxName());
        	// Reads the order's actual document type, not its target type.
        	MDocType orderDT = MDocType.get(srcOrder.getCtx(), srcOrder.getC_DocType_ID());
        	
        	if("WR".equals(orderDT.getDocSubTypeSO()))  //Es una devolución, se salta la auto asignación.
        	{
        		log.fine("NC derivada de devolución WR, se salta auto-asignación.");
                return null;
        	}
        	
        }

        MDocType docType = MDocType.get(creditNote.getCtx(), creditNote.getC_DocTypeTarget_ID());

        if (!"ARC".equals(docType.getDocBaseType()))
            return null;

        // =======================================================
        // CompleteIt: Validacion de referencias requeridas
        // Exige Factura (AJ_RefDoc_ID) o Nota de Venta/Orden (C_Order_ID)
        // Ademas, valida AJ_CodRef y AJ_ReasonRef
        // =======================================================
		if (timing == TIMING_BEFORE_COMPLETE) {
			int refInvoiceID = creditNote.get_ValueAsInt("AJ_RefDoc_ID");
			int orderID = creditNote.getC_Order_ID();

			// Either reference alone is enough; an order without an invoice passes here but gets
			// no allocation later.
			boolean hasRef = (refInvoiceID > 0) || (orderID > 0);
			if (!hasRef) {
				return "Debe indicar una referencia: Factura (AJ_RefDoc_ID) o Nota de Venta/Pedido (C_Order_ID).";
			}

			String codRef   = creditNote.get_ValueAsString("AJ_CodRef");
			String reasonRef= creditNote.get_ValueAsString("AJ_ReasonRef");
			// Util.isEmpty with true trims first, so values made only of spaces are rejected too.
			if (Util.isEmpty(codRef, true) || Util.isEmpty(reasonRef, true)) {
				return "Debe indicar el Tipo de referencia (AJ_CodRef) y el Motivo (AJ_ReasonRef).";
			}

			return null;
		}
		
		if (timing == TIMING_AFTER_COMPLETE){
       if (!"ARC".equals(docType.getDocBaseType()))
            return null;

        int     refInvoiceID    = creditNote.get_ValueAsInt("AJ_RefDoc_ID");

        if (refInvoiceID <= 0){
            return null; // solo con Nota de Venta/Pedido: no hay factura contra la cual asignar
        }

        MInvoice invoice = new MInvoice(creditNote.getCtx(), refInvoiceID, creditNote.get_TrxName());

        // Validación de monedas
        if (invoice.getC_Currency_ID() != creditNote.getC_Currency_ID()){
            // The allocation header takes the credit note's currency, so an invoice in another
            // currency is refused with a message.
            return "Monedas distintas. No se puede asignar automáticamente.";
        }

        // Validación para evitar doble asignación
        if (alreadyAllocated(creditNote.getC_Invoice_ID(), invoice.getC_Invoice_ID(), creditNote.get_TrxName())){
            return "Ya existe una asignación entre esta NC y la factura original.";
        }

        // A referenced invoice or credit note with nothing open skips allocation without an error.
        BigDecimal invoiceOpen = invoice.getOpenAmt(true, null);
        BigDecimal creditOpen = creditNote.getOpenAmt(true, null).abs(); // en NC positivo o negativo

        if (invoiceOpen.signum() <= 0){
            log.fine("Factura sin saldo abierto, se omite auto-asignación.");
            return null;
        }

        if (creditOpen.signum() <= 0){
            log.fine("Nota de crédito sin saldo abierto, se omite auto-asignación.");
            return null;
        }

        createAllocation(creditNote, invoice);
        }
        return null;
    }

    /**
     * Groups the allocation lines of either invoice by header and keeps headers that hold both
     * IDs. The first such header's line count is returned, so any result above zero means a shared
     * allocation, while no matching header gives no positive value.
     */
    private boolean alreadyAllocated(int invoiceID1, int invoiceID2, String trxName)
    {
        String sql =
            "SELECT COUNT(*) FROM C_AllocationLine " +
            "WHERE C_Invoice_ID IN (?, ?) " +
            "GROUP BY C_AllocationHdr_ID " +
            "HAVING COUNT(DISTINCT C_Invoice_ID) = 2";

        int count = DB.getSQLValue(trxName, sql, invoiceID1, invoiceID2);
        return count > 0;
    }

    /**
     * Recomputes both open amounts and allocates the smaller, so neither document is
     * over-allocated. Example: invoice open 100.00 and credit note open -30.00 give 30.00. That is
     * entered as +30.00 on the invoice line and -30.00 on the credit note line, which together sum
     * to zero.
     */
    private void createAllocation(MInvoice creditNote, MInvoice invoice)
    {
        BigDecimal invoiceOpen = invoice.getOpenAmt(true, null);
        BigDecimal creditOpen = creditNote.getOpenAmt(true, null).abs();
        BigDecimal amountToAllocate = creditOpen.min(invoiceOpen);

        if (amountToAllocate.signum() <= 0)
            throw new AdempiereException("No hay monto válido para asignar entre NC y factura.");

        // The header takes the credit note's date, currency, organization and transaction, and is
        // saved first so the lines can refer to it.
        MAllocationHdr alloc = new MAllocationHdr(
            creditNote.getCtx(),
            false,                              // IsManual
            creditNote.getDateInvoiced(),       // Fecha
            creditNote.getC_Currency_ID(),      // Moneda
            "AutoAsignación NC al completar",   // Descripción
            creditNote.get_TrxName()
        );

        alloc.setAD_Org_ID(creditNote.getAD_Org_ID());
        alloc.saveEx();

        // Línea de la factura (como venta)
        MAllocationLine line1 = new MAllocationLine(
            alloc,
            amountToAllocate, // AmtSource
            Env.ZERO,         // AmtDiscount
            Env.ZERO,         // AmtWriteOff
            Env.ZERO          // AmtOverUnderPayment
        );
        line1.setC_Invoice_ID(invoice.getC_Invoice_ID());
        // Each line carries the organization of its own document.
        line1.setAD_Org_ID(invoice.getAD_Org_ID());
        line1.saveEx();

        // Linea de la nota de crédito (negativo)
        MAllocationLine line2 = new MAllocationLine(
            alloc,
            amountToAllocate.negate(),
            Env.ZERO,
            Env.ZERO,
            Env.ZERO
        );
        line2.setC_Invoice_ID(creditNote.getC_Invoice_ID());
        line2.setAD_Org_ID(creditNote.getAD_Org_ID());
        line2.saveEx();

        // Completar la asignación
        if (!alloc.processIt("CO"))
            throw new AdempiereException("Error al completar asignación: " + alloc.getProcessMsg());

        // Saved again to store the state set by processIt; a failed completion has already thrown
        // AdempiereException.
        alloc.saveEx();

        // Recargar la NC y marcarla pagada si no queda saldo
        creditNote = new MInvoice(creditNote.getCtx(), creditNote.getC_Invoice_ID(), creditNote.get_TrxName());
        // The credit note is reloaded first so its open amount includes the new allocation; only a
        // zero balance marks it paid.
        if (creditNote.getOpenAmt(true, null).signum() == 0) {
            creditNote.set_CustomColumn("IsPaid", true);
            creditNote.saveEx();
        }
    }

    @Override
    public int getAD_Client_ID()
    {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
    {
        return null;
    }
}
