/*
 * Voids the invoice the process is run on and undoes its effects, all within the process
 * transaction. Vendor invoices whose target base type is APINVOICE first have their
 * AJC_VendorInvoiceImport tracking rows cleared, and an invoice already voided stops there. A free
 * document number of the form number-VOID-n is picked next. An invoice that is not completed is
 * voided through the document engine. A completed invoice is voided by hand: its lines are zeroed,
 * receipt and order links are undone, matching, landed cost and cost detail rows are deleted, and
 * the header is set to voided. After that, taxes are zeroed, postings deleted, the partner's
 * balances adjusted and allocations voided.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MBPartner;
import org.compiere.model.MConversionRate;
import org.compiere.model.MDocType;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.process.DocumentEngine;
import org.compiere.process.InOutCreateInvoiceAbstract;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;

/**
 * Void/Annul vendor & customer invoices. Delete not allocated
 * matching invoice/PO records. Reset qtyInvoiced of the Order line and not
 * Invoiced
 */
public class EKProcessVoidInvoice extends InOutCreateInvoiceAbstract {

    /** Invoice to void */
    private int p_Invoice_ID = 0;

    /**
     * Prepare - e.g., get Parameters.
     */
    protected void prepare() {
        // The invoice is the record the process runs on; with no record this is 0 and doIt returns
        // null without doing anything.
        p_Invoice_ID = getRecord_ID();
    } // prepare

    /**
     * Process
     * 
     * @return info
     * @throws Exception
     */
    protected String doIt() throws Exception {
        if (p_Invoice_ID == 0) {
            return null;
        }

        MInvoice inv = new MInvoice(getCtx(), p_Invoice_ID, get_TrxName());

        String voidDocNoPrefix = "";
        String sql = "";
        int flag = 0;
        int counter = 0;
        int i = 0;

        if (inv != null) {
            /**
             * If the document is a vendor invoice (APINVOICE/API), clear matching/import
             * tracking BEFORE doing reversal-based actions. We treat it as a real void
             * (matching audit trail is expected to be cleared).
             */
            if (isAPVendorInvoice(inv)) {
                // This runs before the voided-status check, so an APINVOICE that is already voided
                // still has its import tracking rows cleared.
                clearVendorInvoiceImportMatching(inv);
            }

            if (inv.getDocStatus().compareTo(DocAction.STATUS_Voided) == 0) {
                return "Documento ya nulo";
            }
            voidDocNoPrefix = inv.getDocumentNo().concat("-VOID-");
            if (voidDocNoPrefix == null) {
                return null;
            }
            // Buscar el primer sufijo -VOID-n libre
            while (flag == 0) {
                sql = "SELECT count(1) from c_invoice where documentno like ?";
                // The LIKE pattern starts with %, so any document number ending in the candidate
                // counts as taken; for "F100", -VOID-0 is tried first, then -VOID-1 and so on, and
                // i stops at the first value with no match.
                counter = DB.getSQLValue(get_TrxName(), sql, "%" + voidDocNoPrefix.concat(String.valueOf(i)));
                log.config("counter " + counter);
                if (counter == 0) {
                    flag = 1;
                    break;
                }
                i++;
            }
            // Any status other than Completed, such as Drafted, goes through the engine's Void
            // action; Voided has already returned above.
            if (inv.getDocStatus().compareTo(DocAction.STATUS_Completed) != 0) {
                // Both checks are needed: processIt may return true while the status is still
                // something else, and either case aborts the process with the engine's message
                // when one is set.
                if (!inv.processIt(DocumentEngine.ACTION_Void) || !DocAction.STATUS_Voided.equals(inv.getDocStatus())) {
                    throw new AdempiereException("No se pudo anular el documento en estado " + inv.getDocStatus()
                            + (inv.getProcessMsg() == null ? "" : ": " + inv.getProcessMsg()));
                }

                // The new number is set after the engine void succeeds, and it is saved together
                // with the Voided note.
                inv.setDocumentNo(voidDocNoPrefix.concat(String.valueOf(i)));
                inv.addDescription(Msg.getMsg(getCtx(), "Voided"));
                inv.saveEx(get_TrxName());
                /**
                 * Poner en cero los impuestos
                 */
                deleteTax(inv);
            } else if (inv.getDocStatus().compareTo(DocAction.STATUS_Completed) == 0) {
                // Set 0 to all lines and delete on hand matching records
                MInvoiceLine[] lines = inv.getLines(false);
                for (MInvoiceLine line : lines) {
                    // The original quantity is kept because the line is zeroed next, and it is
                    // still needed for the description and for the quantity returned to the order
                    // line.
                    BigDecimal old = line.getQtyInvoiced();
                    // Lines whose quantity and price are already zero are not changed, but their
                    // landed cost and cost detail rows are still deleted below.
                    if (old.compareTo(Env.ZERO) != 0 || line.getPriceActual().compareTo(Env.ZERO) != 0) {
                        line.setQty(Env.ZERO);
                        line.setPriceEntered(Env.ZERO);
                        line.setPriceActual(Env.ZERO);
                        line.setTaxAmt(Env.ZERO);
                        line.setLineNetAmt(Env.ZERO);
                        line.setLineTotalAmt(Env.ZERO);
                        line.addDescription(Msg.getMsg(getCtx(), "Voided") + " (" + old + ")");
                        // Al anular factura, si tiene marcado el check de facturado en la recepcion de
                        // material, se destilda
                        if (line.getM_InOutLine_ID() != 0) {
                            // The receipt line loses its invoiced flag and the invoice line drops
                            // its link to it, so the receipt can be invoiced again.
                            MInOutLine ioLine = new MInOutLine(getCtx(), line.getM_InOutLine_ID(), get_TrxName());
                            ioLine.setIsInvoiced(false);
                            ioLine.saveEx(get_TrxName());
                            line.setM_InOutLine_ID(0);
                        }
                        if (line.save(get_TrxName())) {
                            int orderLineID = line.getC_OrderLine_ID();
                            // On an AR credit memo, the order line is only changed when AJ_CodRef
                            // is "1"; any other value sets orderLineID to 0 and skips the
                            // order-related steps, while "1" with no order line only logs a
                            // warning.
                            if (inv.getC_DocType().getDocBaseType().equals(MDocType.DOCBASETYPE_ARCreditMemo)) {
                                if (!inv.get_ValueAsString("AJ_CodRef").equals("1")) {
                                    orderLineID = 0; // no desfacturar la linea de la orden asociada si es una NC
                                                     // que no corresponde a una devolucion
                                } else if (orderLineID <= 0) {
                                    log.warning("Linea " + line.getLine()
                                            + " de la nota de credito no tiene linea de orden asociada.");
                                }
                            }

                            // return Qty to order
                            if (orderLineID > 0) {
                                returnQtyInvoiced(line, old, orderLineID);
                                deleteMatchInv(line);
                                deleteMatchPO(line);
                            }
                        } else
                            throw new AdempiereException(CLogger.retrieveErrorString("No se pudo guardar la linea " + line.getLine()));
                    }

                    // Eliminar Cost/Landed Cost line
                    deleteLandedCost(line);
                    deleteCostDetail(line);
                }
                inv.addDescription(Msg.getMsg(getCtx(), "Voided"));
                // A completed document is not passed to the engine; its header fields are set here
                // to a voided, processed state with zero totals and no further action.
                inv.setIsPaid(true);
                inv.setC_Payment_ID(0);
                inv.setTotalLines(Env.ZERO);
                // The grand total is read before it is zeroed because updateCreditBP needs the
                // original amount.
                BigDecimal oldGrandTotal = inv.getGrandTotal();
                inv.setGrandTotal(Env.ZERO);
                inv.setProcessed(true);
                inv.setDocAction(DocAction.ACTION_None);
                inv.setDocStatus(DocAction.STATUS_Voided);

                inv.setDocumentNo(voidDocNoPrefix.concat(String.valueOf(i)));
                // Tax, posting, partner and allocation steps run only after the header is saved,
                // and a failed save throws instead.
                if (inv.save()) {
                    deleteTax(inv);
                    // Delete posting
                    deleteAcct(inv);
                    // BP Credit Usage and Total Balance
                    updateCreditBP(inv, oldGrandTotal);
                    // Remove allocations
                    voidAllocations(inv);
                } else
                    throw new AdempiereException(CLogger.retrieveErrorString("No se pudo guardar el documento"));
            }
        }
        return "Documento anulado";
    }

    /**
     * C_InvoiceTax rows are kept with TaxAmt set to 0, in the invoice's own transaction.
     */
    private void deleteTax(MInvoice inv) {
        String sql = "update c_invoicetax set taxamt=0 where c_invoice_id=" + inv.getC_Invoice_ID();
        DB.executeUpdate(sql, inv.get_TrxName());
    }

    /**
     * Removes every Fact_Acct row of this invoice, then sets Posted to Y and saves; the number of
     * deleted rows is returned.
     */
    private int deleteAcct(MInvoice inv) {
        // Delete Posting
        String sql = "DELETE Fact_Acct WHERE AD_Table_ID=" + inv.get_Table_ID() + " AND Record_ID=" + inv.get_ID();
        int no = DB.executeUpdate(sql, get_TrxName());
        if (no != 0) {
            log.info("deleted=" + no);
        }
        // Mark Invoice as posted
        inv.setPosted(true);
        inv.saveEx();
        return no;
    }

    public void returnQtyInvoiced(MInvoiceLine il, BigDecimal qtyInvoiced, int orderLineID) {
        // Credit memos store positive quantities, so their quantity is negated before the
        // subtraction.
        if (il.getC_Invoice().getC_DocType().getDocBaseType().contains(MDocType.DOCBASETYPE_ARCreditMemo)
                || il.getC_Invoice().getC_DocType().getDocBaseType().contains(MDocType.DOCBASETYPE_APCreditMemo)) {
            qtyInvoiced = qtyInvoiced.negate();
        }
        // Example: an invoice line of 5 takes an order line's QtyInvoiced from 12 to 7, while a
        // credit memo line of 5 takes it from 12 to 17.
        String sql = "update c_orderline set qtyinvoiced=qtyinvoiced-(?) where c_orderline_id=?";
        DB.executeUpdateEx(sql, new Object[] { qtyInvoiced, orderLineID }, il.get_TrxName());
    }

    public void deleteMatchInv(MInvoiceLine il) {
        // Eliminar contabilización de M_MatchInv
        String sqlAcct = "DELETE FROM Fact_Acct " +
                "WHERE AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName='M_MatchInv') " +
                "AND Record_ID IN (SELECT M_MatchInv_ID FROM M_MatchInv WHERE C_InvoiceLine_ID=?)";
        // The Fact_Acct rows are found through the M_MatchInv IDs, so this delete must run before
        // the match rows are removed or the subquery would find nothing.
        DB.executeUpdateEx(sqlAcct, new Object[] { il.getC_InvoiceLine_ID() }, il.get_TrxName());

        // Delete invoice matching records
        String sql = "DELETE FROM M_MatchInv WHERE C_InvoiceLine_ID=?";
        DB.executeUpdateEx(sql, new Object[] { il.getC_InvoiceLine_ID() }, il.get_TrxName());
    }

    private void deleteMatchPO(MInvoiceLine il) {
        String sql = "DELETE FROM m_matchpo WHERE c_invoiceline_id=?";
        DB.executeUpdateEx(sql, new Object[] { il.getC_InvoiceLine_ID() }, il.get_TrxName());
    }

    private void deleteCostDetail(MInvoiceLine line) {
        String sql = "DELETE FROM M_CostDetail WHERE c_invoiceline_id=?";
        DB.executeUpdateEx(sql, new Object[] { line.getC_InvoiceLine_ID() }, line.get_TrxName());
    }

    private void deleteLandedCost(MInvoiceLine line) {
        // 1. Desasigna primero el InvoiceLine en las asignaciones
        DB.executeUpdateEx(
                "DELETE FROM C_LandedCostAllocation WHERE C_InvoiceLine_ID = ?",
                new Object[] { line.getC_InvoiceLine_ID() },
                line.get_TrxName());

        // 2. Luego elimina el wrapper (C_LandedCost) si YA NO tiene allocations
        String sqlDeleteLC = "DELETE FROM C_LandedCost lc " +
                "WHERE lc.C_InvoiceLine_ID = ? " +
                "AND NOT EXISTS ( " +
                "   SELECT 1 FROM C_LandedCostAllocation lca " +
                "   WHERE lca.C_InvoiceLine_ID = lc.C_InvoiceLine_ID)";
        int rows = DB.executeUpdateEx(
                sqlDeleteLC,
                new Object[] { line.getC_InvoiceLine_ID() },
                line.get_TrxName());

        if (rows > 0) {
            log.info("Cabeceras C_LandedCost eliminadas: " + rows +
                    "  (InvoiceLine=" + line.getC_InvoiceLine_ID() + ")");
        }
    }

    /**
     * BP Credit Usage and Total Balance
     * 
     * @param inv
     * @param oldGrandTotal
     */
    private void updateCreditBP(MInvoice inv, BigDecimal oldGrandTotal) {
        // The partner is loaded in the process transaction, so its changes commit or roll back
        // with the void.
        MBPartner partner = new MBPartner(getCtx(), inv.getC_BPartner_ID(), get_TrxName());

        // Invoice amount in base currency
        BigDecimal invAmt = MConversionRate.convertBase(getCtx(), oldGrandTotal,
                inv.getC_Currency_ID(),
                inv.getDateAcct(), inv.getC_ConversionType_ID(), inv.getAD_Client_ID(), inv.getAD_Org_ID());

        // The stored open balance is the starting point, and null counts as zero; invAmt is the
        // old grand total converted to the base currency at the invoice's accounting date.
        BigDecimal newBalance = partner.getTotalOpenBalance(false);
        log.config("total Open Balance:" + newBalance);
        if (newBalance == null) {
            newBalance = Env.ZERO;
        }
        if (inv.isSOTrx())
        {
            // Voiding an AR credit memo adds its amount back to balance, lifetime value and credit
            // used; any other sales document has it subtracted. For example, a balance of 1000
            // with a voided invoice of 200 becomes 800.
            boolean isCreditMemo = MDocType.DOCBASETYPE_ARCreditMemo.equals(inv.getC_DocType().getDocBaseType());
            if (isCreditMemo) {
                newBalance = newBalance.add(invAmt); // Adding positive amount
                BigDecimal newLifeAmt = partner.getActualLifeTimeValue();
                if (newLifeAmt == null) {
                    newLifeAmt = Env.ZERO;
                }
                newLifeAmt = newLifeAmt.add(invAmt);
                BigDecimal newCreditAmt = partner.getSO_CreditUsed();
                if (newCreditAmt == null) {
                    newCreditAmt = Env.ZERO;
                }
                newCreditAmt = newCreditAmt.add(invAmt);
                partner.setActualLifeTimeValue(newLifeAmt);
                partner.setSO_CreditUsed(newCreditAmt);
            } else {
                newBalance = newBalance.subtract(invAmt); // Subtracting positive amount
                BigDecimal newLifeAmt = partner.getActualLifeTimeValue();
                if (newLifeAmt == null) {
                    newLifeAmt = invAmt;
                } else {
                    newLifeAmt = newLifeAmt.subtract(invAmt);
                }
                BigDecimal newCreditAmt = partner.getSO_CreditUsed();
                if (newCreditAmt == null) {
                    newCreditAmt = invAmt;
                } else {
                    newCreditAmt = newCreditAmt.subtract(invAmt);
                }
                partner.setActualLifeTimeValue(newLifeAmt);
                partner.setSO_CreditUsed(newCreditAmt);
            }
        } else {
            // On the purchase side, only the open balance changes, and it grows by the voided
            // amount.
            newBalance = newBalance.add(invAmt); // Adding positive amount
        }
        partner.setTotalOpenBalance(newBalance);
        // Credit status is recomputed from the updated amounts before the partner is saved.
        partner.setSOCreditStatus();
        partner.saveEx();
    }

    /**
     * Void allocations
     * 
     * @param inv
     */
    private void voidAllocations(MInvoice inv) {
        // Finds every allocation header that has at least one line for this invoice.
        List<MAllocationHdr> allocations = new Query(inv.getCtx(), MAllocationHdr.Table_Name,
                "C_AllocationHdr_ID IN (SELECT C_AllocationHdr_ID FROM C_AllocationLine WHERE C_Invoice_ID = ?)",
                inv.get_TrxName())
                .setParameters(inv.getC_Invoice_ID()).list();
        for (MAllocationHdr alloc : allocations) {
            // Headers already voided are skipped; the others go through the engine's Void action,
            // then get DocAction None and are saved.
            if (!alloc.getDocStatus().equals(DocumentEngine.STATUS_Voided)) {
                alloc.processIt(DocumentEngine.ACTION_Void);
                alloc.setDocAction(DocAction.ACTION_None);
                alloc.saveEx();
            }
        }
    }

    /**
     * Detecta si el documento es Factura de Proveedor exactamente APINVOICE en
     * C_DocTypeTarget_ID
     * 
     * @param inv
     * @return
     */
    private boolean isAPVendorInvoice(MInvoice inv) {
        // Obtiene el tipo destino (s\u00f3lo API)
        MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocTypeTarget_ID());
        // A missing document type gives a null base type, and the method then returns false.
        String baseType = (dt != null) ? dt.getDocBaseType() : null;
        return MDocType.DOCBASETYPE_APInvoice.equals(baseType);
    }

    /**
     * Limpia el tracking de importación (AJC_VendorInvoiceImport) para la factura
     * anulada. - AJ_IsMatched: 'Y' -> 'N' - AJ_MatchType: pasa a NULL -
     * C_Invoice_ID: pasa a NULL - IsReconciled: pasa a 'N'
     */
    private void clearVendorInvoiceImportMatching(MInvoice inv) {
        String trxName = inv.get_TrxName();

        // Ajuste del registro de control de importación (staging)
        String sql = "UPDATE AJC_VendorInvoiceImport " +
                "SET AJ_IsMatched='N', AJ_MatchType=NULL, C_Invoice_ID=NULL, " +
                "    IsReconciled='N' " +
                "WHERE C_Invoice_ID=?";

        // The rows are matched by invoice ID in the invoice's own transaction; zero matching rows
        // is allowed and is only logged.
        int updated = DB.executeUpdateEx(sql, new Object[] { inv.getC_Invoice_ID() }, trxName);
        log.info("AJC_VendorInvoiceImport limpiado. Filas afectadas=" +
                updated + " para C_Invoice_ID=" + inv.getC_Invoice_ID());
    }
}
