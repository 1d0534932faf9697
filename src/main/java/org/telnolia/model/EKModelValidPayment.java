/*
 * Keeps payments consistent with their allocation rows and related records. When an invoice
 * allocation row (C_PaymentAllocate) or a payment-to-payment allocation row
 * (AJF_PaymentAllocation) is created, changed or deleted, the payment is reloaded and its amounts
 * are recomputed as sums over the rows, then saved. Before a payment is saved, empty AJ_IFRSParent
 * and AJ_IFRS values are taken from its charge, or from its business partner when it has no
 * charge. On completion, each referenced payment's OpenAmt is reduced by its allocated amount. On
 * reverse-correct, linked invoices are marked unpaid, the latest allocation is deleted and OpenAmt
 * is restored. Before completion, a Java process may run for the linked invoice, with its outcome
 * appended to the payment description.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.util.ProcessUtil;
import org.compiere.model.MBPartner;
import org.compiere.model.MCharge;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MPayment;
import org.compiere.model.MPaymentAllocate;
import org.compiere.model.MProcess;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidPayment  extends AbstractValidatingEKModel implements ModelValidator {
    public EKModelValidPayment() {
        super();
    }

    /** Logger */
    private static CLogger log = CLogger.getCLogger(EKModelValidPayment.class);
    /** Client Info */
    private int m_AD_Client_ID = -1;

    /**
     *  Inicialización.
     *  @see org.compiere.model.ModelValidator#initialize(org.compiere.model.ModelValidationEngine, org.compiere.model.MClient)
     */
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        }
        else {
            log.info("Initializing global validator: " + this.toString());
        }

        engine.addDocValidate("C_Payment", this);
        engine.addModelChange("C_PaymentAllocate", this);
        engine.addModelChange("AJF_PaymentAllocation", this);
        engine.addModelChange("C_Payment", this);
    }
    public String modelChange(PO po, int type) throws Exception {
        String error = "";

        // Deletes are included so the totals shrink when a row is removed. The sums are read after
        // the change within the same transaction.
        if(
                po instanceof MPaymentAllocate &&
                        (type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE || type == TYPE_AFTER_DELETE )
        ){
            MPaymentAllocate pAll =(MPaymentAllocate)po;
            // The payment is loaded fresh by id in the row's transaction, so the totals are saved
            // on a current copy.
            MPayment pay = new MPayment(pAll.getCtx(), pAll.getC_Payment_ID(), pAll.get_TrxName());
            if(isValidationEnabled("fillPaymentsFieldsInvAll", po)) {
                if(this.fillPaymentsFieldsInvAll(pay) != null) {
                    error += this.fillPaymentsFieldsInvAll(pay);
                }
            }
        }
        // This table is matched by name and read through generic accessors. The cast at the next
        // step expects C_Payment_ID to hold an Integer.
        if(
                po.get_TableName().equals("AJF_PaymentAllocation") &&
                        (type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE || type == TYPE_AFTER_DELETE)
        ){
            MPayment pay = new MPayment(po.getCtx(), ((Integer)po.get_Value("C_Payment_ID")).intValue(), po.get_TrxName());
            if(isValidationEnabled("fillPaymentsFieldsPayAll", po)) {
                if(this.fillPaymentsFieldsPayAll(pay,po) != null) {
                    error += this.fillPaymentsFieldsPayAll(pay,po);
                }
            }
        }

        // IFRS Parent / AJ_IFRS from Charge or BPartner
        if(po instanceof MPayment && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
            MPayment pay = (MPayment) po;
            if(isValidationEnabled("fillCashFlowFromChargeOrBP", po)) {
                if(this.fillCashFlowFromChargeOrBP(pay, po) != null) {
                    error += this.fillCashFlowFromChargeOrBP(pay, po);
                }
            }
        }
        
        return error==""?null:error.toString();
    }

    /**
     * Al guardar un pago, los campos AJ_IFRSParent y AJ_IFRS que esten vacios se llenan desde el cargo asociado.
     * Si no tiene cargo asociado, se llenan desde el tercero.
     * @param pay
     * @param po
     * @return
     */
    private String fillCashFlowFromChargeOrBP(MPayment pay, PO po) {
        int payParent = pay.get_ValueAsInt("AJ_IFRSParent");
        int payIfrs = pay.get_ValueAsInt("AJ_IFRS");

        // only fill when not already set
        boolean parentIsNull = (pay.get_Value("AJ_IFRSParent") == null || payParent == 0);
        // A zero id counts as empty, just like null.
        boolean ifrsIsNull = (pay.get_Value("AJ_IFRS") == null || payIfrs == 0);

        // Both already set: nothing is looked up.
        if (!parentIsNull && !ifrsIsNull) return null;

        Properties ctx = pay.getCtx();
        String trxName = pay.get_TrxName();

        // The charge takes precedence. When a charge is set, the business partner is never
        // consulted, even for a field the charge leaves empty. For example, a charge with AJ_IFRS
        // 0 and a partner with AJ_IFRS 7 leaves the payment's AJ_IFRS empty.
        if (pay.getC_Charge_ID() > 0) {
            MCharge ch = new MCharge(ctx, pay.getC_Charge_ID(), trxName);
            if (parentIsNull) {
                int chParent = ch.get_ValueAsInt("AJ_IFRSParent");
                if (ch.get_Value("AJ_IFRSParent") != null && chParent > 0) {
                    // Only positive source values are copied, and each field is filled on its own.
                    pay.set_ValueOfColumn("AJ_IFRSParent", chParent);
                }
            }
            if (ifrsIsNull) {
                int chIfrs = ch.get_ValueAsInt("AJ_IFRS");
                if (ch.get_Value("AJ_IFRS") != null && chIfrs > 0) {
                    pay.set_ValueOfColumn("AJ_IFRS", chIfrs);
                }
            }
            return null;
        }

        if (pay.getC_BPartner_ID() > 0) {
            // bring both fields from BPartner
            MBPartner bp = new MBPartner(ctx, pay.getC_BPartner_ID(), trxName);
            if (parentIsNull) {
                int bpParent = bp.get_ValueAsInt("AJ_IFRSParent");
                if (bp.get_Value("AJ_IFRSParent") != null && bpParent > 0) {
                    pay.set_ValueOfColumn("AJ_IFRSParent", bpParent);
                }
            }
            if (ifrsIsNull) {
                int bpIfrs = bp.get_ValueAsInt("AJ_IFRS");
                if (bp.get_Value("AJ_IFRS") != null && bpIfrs > 0) {
                    pay.set_ValueOfColumn("AJ_IFRS", bpIfrs);
                }
            }
        }

        return null;
    }

    private String fillPaymentsFieldsInvAll(MPayment pay) {
        //se suman los valores de C_PaymentAllocate para actualizar el campo payAmt
        try {
            BigDecimal payAmt = Env.ZERO;
            BigDecimal discountAmt = Env.ZERO;
            BigDecimal overUnderAmt = Env.ZERO;
            String sql = "";
            //PayAmt
            sql = "SELECT COALESCE(SUM(Amount),0) FROM C_PaymentAllocate WHERE C_Payment_ID=?";
            // COALESCE yields zero when no rows remain. For example, allocate rows of 100 and 50
            // give PayAmt 150.
            payAmt = DB.getSQLValueBD(pay.get_TrxName(),sql,pay.getC_Payment_ID());
            //DiscountAmt
            sql = "SELECT COALESCE(SUM(DiscountAmt),0) FROM C_PaymentAllocate WHERE C_Payment_ID=?";
            discountAmt = DB.getSQLValueBD(pay.get_TrxName(),sql,pay.getC_Payment_ID());
            //OverUnderAmt
            sql = "SELECT COALESCE(SUM(OverUnderAmt),0) FROM C_PaymentAllocate WHERE C_Payment_ID=?";
            overUnderAmt = DB.getSQLValueBD(pay.get_TrxName(),sql,pay.getC_Payment_ID());
            //Se actualizan los campos
            pay.setPayAmt(payAmt);
            pay.setDiscountAmt(discountAmt);
            pay.setOverUnderAmt(overUnderAmt);
            // This payment save also passes through this validator's own C_Payment before-save
            // step.
            pay.saveEx();
        }catch(Exception e) {
            // Any failure, including a failed save, becomes the error text returned for the
            // allocation row event.
            return "Error al asociar pago:"+e;
        }
        return null;
    }
    /**
     * Returns either a String message or null.
     */
    private Object fillPaymentsFieldsPayAll(MPayment pay,PO po) {
        MPayment pRef = null;
        if(po.get_ValueAsInt("Ref_Payment_ID")>0) {
            pRef = new MPayment(po.getCtx(),po.get_ValueAsInt("Ref_Payment_ID"),po.get_TrxName());
            // The check runs before any update. For example, OpenAmt 80 with Amt 100 is rejected
            // and nothing is recalculated.
            if(((BigDecimal)pRef.get_Value("OpenAmt")).compareTo((BigDecimal)po.get_Value("Amt")) < 0) {
                return "El monto no puede ser mayor al saldo abierto del pago.(Monto abierto:"+pRef.get_Value("OpenAmt")+")";
            }
        }
        try {
            BigDecimal payAmt = Env.ZERO;
            String sql = "";
            //PayAmt
            sql = "SELECT COALESCE(SUM(Amt),0) FROM AJF_PaymentAllocation WHERE C_Payment_ID=?";
            // PayAmt becomes the sum of every payment-to-payment allocation row for this payment.
            payAmt = DB.getSQLValueBD(pay.get_TrxName(), sql, pay.getC_Payment_ID());
            pay.setPayAmt(payAmt);
	    	pay.saveEx();
	    	if(pRef != null) {
	    		// The referenced payment is pointed back at this payment and saved.
	    		pRef.setRef_Payment_ID(pay.getC_Payment_ID());
	    		pRef.saveEx();
	    	}
        }catch(Exception e) {
            return "Error al asociar pago:"+e;
        }
        return null;
    }
    /**
     *  Validate Document.
     *  @see org.compiere.model.ModelValidator#docValidate(org.compiere.model.PO, int)
     */
    public String docValidate(PO po, int timing) {
        String error = "";

        if(po instanceof MPayment) {
            MPayment pay = (MPayment) po;
	        //Al anular el pago, las facturas quedan como no pagadas y se eliminan las asignaciones
	        if(timing == ModelValidator.TIMING_AFTER_REVERSECORRECT){
                if(isValidationEnabled("updateInvoicePayCheck", po)) {
                    // Invoices must be found before deleteAllocations runs, because the invoice
                    // lookup reads the allocation lines that step removes.
                    if(this.updateInvoicePayCheck(pay) != null) {
                        error += this.updateInvoicePayCheck(pay);
                    }
                }
                if(isValidationEnabled("deleteAllocations", po)) {
                    if(this.deleteAllocations(pay) != null) {
                        error += this.deleteAllocations(pay);
                    }
                }
		        //Pago de pagos
                if(isValidationEnabled("updatePaymentOpenAmt", po)) {
                    // On reverse-correct the allocated amounts are added back to the referenced
                    // payments' OpenAmt.
                    Object openAmtError = this.updatePaymentOpenAmt(pay,timing);
                    if(openAmtError !=null) {
                    	error += openAmtError;
                    }
                }
            }
	        if(timing == ModelValidator.TIMING_AFTER_COMPLETE){
                //Pago de pagos
                if(isValidationEnabled("updatePaymentOpenAmt", po)) {
                    // On completion the allocated amounts are taken off the referenced payments'
                    // OpenAmt.
                    Object openAmtError = this.updatePaymentOpenAmt(pay,timing);
                    if(openAmtError !=null) {
                        error += openAmtError;
                    }
                }
            }

            // Send BOLETA GD EXPRESS
            if(timing == ModelValidator.TIMING_BEFORE_COMPLETE){
                if(isValidationEnabled("sendBoletaGDExpress", po)) {
                    if(this.sendBoletaGDExpress(pay) !=null) {
                        error += this.sendBoletaGDExpress(pay);
                    }
                }
            }
        }
        return error==""?null:error.toString();
    }

    /**
     * Every outcome returns null. Problems are only appended to the payment description, so this
     * step never blocks completion.
     */
    private String sendBoletaGDExpress(MPayment pay) {
        int invoiceId = pay.getC_Invoice_ID();
        if(invoiceId <=0 ){
            return null;
        }
        // Only sales invoices are processed.
        if(!pay.getC_Invoice().isSOTrx()){
            return null;
        }
        // The code is read from the invoice's target document type.
        MDocType dt = MDocType.get(pay.getCtx(), pay.getC_Invoice().getC_DocTypeTarget_ID());
        String sii = DB.getSQLValueString(pay.get_TrxName(),"SELECT EK_SIICode FROM C_DocType WHERE C_DocType_ID=?",dt.getC_DocType_ID());
        if(sii == null || sii.isEmpty()) {
            pay.addDescription("|ERROR: " + dt.getName() + " N°" + pay.getC_Invoice().getDocumentNo() + " sin codigo tributario de documento");
            return null;
        }
        // The code must equal "39" exactly. Any other code skips the process without a note.
        if (!"39".equals(sii)) {
            return null;
        }

        // The invoice must already have status CO.
        if (!"CO".equals(pay.getC_Invoice().getDocStatus())) {
            pay.addDescription("|ERROR: " + dt.getName() + " N°" + pay.getC_Invoice().getDocumentNo() + " no está completo.");
            return null;
        }

        // The process is looked up by a fixed id.
        MProcess proc = MProcess.get(pay.getCtx(), 2000039);
        if (proc == null) {
            pay.addDescription("|ERROR: Proceso 2000039 no existe.");
            return null;
        }

        String cls = proc.getClassname();
        if (cls == null || cls.trim().isEmpty()) {
            pay.addDescription("|ERROR: Proceso sin ClassName.");
            return null;
        }

        // The process is aimed at the payment's invoice record and runs with the client and user
        // taken from the payment's context.
        ProcessInfo pi = new ProcessInfo(proc.getName(), proc.getAD_Process_ID());
        pi.setClassName(cls);
        pi.setAD_Client_ID(Env.getAD_Client_ID(pay.getCtx()));
        pi.setAD_User_ID(Env.getAD_User_ID(pay.getCtx()));
        pi.setTable_ID(MInvoice.Table_ID);
        pi.setRecord_ID(invoiceId);
        pi.setManagedTransaction(false);

        try {
            // Runs in-process, with null passed as the transaction name rather than the payment's
            // transaction.
            boolean ok = ProcessUtil.startJavaProcess(pay.getCtx(), pi, null, false);
            if(ok){
                // Each outcome is appended after a "|" separator, so repeated runs accumulate in
                // the description.
                pay.addDescription("|" + pi.getSummary());
            }else{
                pay.addDescription("|ERROR: " + pi.getSummary());
            }
            return null;
        } catch (Exception e) {
            pay.addDescription("|ERROR: " + pi.getSummary());
            return null;
        }
    }

    private String updateInvoicePayCheck(MPayment payment) {
        if (payment == null) {
            return "El pago no puede ser nulo.";
        }

        // DISTINCT ensures an invoice allocated through several lines is listed once. The join
        // keeps only lines that have an allocation header.
        String sql = "SELECT DISTINCT al.C_Invoice_ID " +
                "FROM C_AllocationLine al " +
                "INNER JOIN C_AllocationHdr ah ON al.C_AllocationHdr_ID = ah.C_AllocationHdr_ID " +
                "WHERE al.C_Payment_ID = ?";

        List<Integer> invoiceIds = new ArrayList<>();

        try (PreparedStatement pstmt = DB.prepareStatement(sql, payment.get_TrxName())) {
            pstmt.setInt(1, payment.getC_Payment_ID());

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int invoiceId = rs.getInt("C_Invoice_ID");
                // Allocation lines without an invoice (id 0) are skipped.
                if (invoiceId > 0) {
                    invoiceIds.add(invoiceId);
                }
            }
        } catch (Exception e) {
            return "Error al obtener las facturas asociadas al pago ==>" + e;
        }

        for (Integer invoiceId : invoiceIds) {
            // Direct SQL flags each invoice as unpaid without loading or saving the invoice
            // record.
            DB.executeUpdate("UPDATE C_Invoice SET IsPaid='N' where C_Invoice_ID=?", invoiceId,
                    payment.get_TrxName());
        }

        return null;
    }

    private String deleteAllocations(MPayment pay) {
        // MAX picks the highest header id, so only that one allocation header and its lines are
        // deleted.
        String sql = "SELECT MAX(al.C_AllocationHdr_ID) " +
                "FROM C_AllocationLine al " +
                "WHERE al.C_Payment_ID = ?";
        int allocationHdr = DB.getSQLValue(pay.get_TrxName(),sql,pay.getC_Payment_ID());
        try {
            //Se eliminan las líneas de asignación.
            DB.executeUpdate("DELETE FROM C_AllocationLine WHERE C_AllocationHDR_ID=?;",allocationHdr,pay.get_TrxName());
            //Se elimina cabecera de Asignación
            DB.executeUpdate("DELETE FROM C_AllocationHDR WHERE C_AllocationHDR_ID=?;",allocationHdr,pay.get_TrxName());
        }catch(Exception e) {
            return "Error al eliminar asignacion ==>"+e;
        }
        return null;
    }
    private Object updatePaymentOpenAmt(MPayment pay,int timing) {
    	//Buscar todos loa pagos de referencia con su montos erigidos
    	String sql = "SELECT Ref_Payment_ID,Amt FROM AJF_PaymentAllocation WHERE C_Payment_ID = ? AND Ref_Payment_ID > 0";
    	PreparedStatement ps = DB.prepareStatement(sql, pay.get_TrxName());
    	ResultSet rs = null;
    	try {
		ps.setInt(1, pay.getC_Payment_ID());
		rs= ps.executeQuery();
		BigDecimal openAmt=null;
		while(rs.next()) {
			MPayment rPay = new MPayment(pay.getCtx(),rs.getInt("Ref_Payment_ID"),pay.get_TrxName());
	        openAmt = (BigDecimal) rPay.get_Value("OpenAmt");
			if(timing == ModelValidator.TIMING_AFTER_COMPLETE) {
				// For example, OpenAmt 200 with Amt 80 becomes 120 on completion. Reverse-correct
				// adds the 80 back and returns it to 200.
				openAmt = openAmt.subtract(rs.getBigDecimal("Amt"));
			}
			else if(timing == ModelValidator.TIMING_AFTER_REVERSECORRECT) {
				openAmt = openAmt.add(rs.getBigDecimal("Amt"));
			}
	        rPay.set_CustomColumn("OpenAmt", openAmt);
	        // Each referenced payment is saved separately. Only SQLException is turned into a
	        // message, so a failing save throws out of docValidate.
	        rPay.saveEx();
		}
    	}catch(SQLException e) {
    		return "Error al tratar de actualizar el OpenAmt:"+e.getMessage();
    	}finally {
    		DB.close(rs, ps);
    	}
		return null;
    }

    /**
     *  Get Client to be monitored
     *  @see org.compiere.model.ModelValidator#getAD_Client_ID()
     */
    public int getAD_Client_ID() {
        // -1 unless initialize received a client.
        return m_AD_Client_ID;
    }
    /**
     *  User Validation
     *  @see org.compiere.model.ModelValidator#login(int, int, int)
     */
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }
}
