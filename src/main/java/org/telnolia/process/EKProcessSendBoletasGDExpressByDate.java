/*
 * Sends completed sales invoices whose target document type has EK_SIICode 39 and whose invoice
 * date falls in a day range to the process with ID PROC_SEND_GD, one invoice at a time. prepare
 * reads the date range, organization and OnlyNotSent parameters and fills in defaults. doIt checks
 * that the target process exists and has a class name, then gets invoice IDs from
 * loadBoletasPendientes. It runs the process once per invoice and builds a text report with one
 * line per invoice and the final OK and error counts.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.util.ProcessUtil;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MProcess;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

public class EKProcessSendBoletasGDExpressByDate extends SvrProcess {

    private static final CLogger log = CLogger.getCLogger(EKProcessSendBoletasGDExpressByDate.class);

    // Parámetros
    private Timestamp p_DateFrom;
    private Timestamp p_DateTo;
    private int p_AD_Org_ID = 0;
    private boolean p_OnlyNotSent = true;

    // ID del proceso que envía a GD
    private static final int PROC_SEND_GD = 2000039;

    @Override
    protected void prepare() {
        // Parameter names match without regard to case, and unknown names are ignored. OnlyNotSent
        // keeps its default of true when absent; when present it is true only if the value's
        // string form is "Y", so a null value gives false.
        for (ProcessInfoParameter p : getParameter()) {
            if ("DateFrom".equalsIgnoreCase(p.getParameterName()))
                p_DateFrom = (Timestamp) p.getParameter();
            else if ("DateTo".equalsIgnoreCase(p.getParameterName()))
                p_DateTo = (Timestamp) p.getParameter();
            else if ("AD_Org_ID".equalsIgnoreCase(p.getParameterName()))
                p_AD_Org_ID = p.getParameterAsInt();
            else if ("OnlyNotSent".equalsIgnoreCase(p.getParameterName()))
                p_OnlyNotSent = "Y".equalsIgnoreCase(String.valueOf(p.getParameter()));
        }
        // A missing DateFrom becomes the start of the current day, and a missing DateTo copies
        // DateFrom, so with no parameters the range covers today only.
        if (p_DateFrom == null)
            p_DateFrom = TimeUtil.getDay(System.currentTimeMillis());
        if (p_DateTo == null)
            p_DateTo = p_DateFrom;
    }

    @Override
    protected String doIt() throws Exception {
        // The target process is checked before any invoice is read, so a missing process or empty
        // class name stops the run before anything is sent.
        MProcess proc = MProcess.get(getCtx(), PROC_SEND_GD);
        if (proc == null || proc.get_ID() <= 0)
            throw new IllegalStateException("Proceso no existe.");
        if (proc.getClassname() == null || proc.getClassname().trim().isEmpty())
            throw new IllegalStateException("Proceso " + PROC_SEND_GD + " sin ClassName.");

        List<Integer> invoiceIds = loadBoletasPendientes(getCtx(), get_TrxName(),
                p_DateFrom, p_DateTo, p_AD_Org_ID, p_OnlyNotSent);

        int ok = 0, error = 0;
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("Rango: ").append(p_DateFrom).append(" → ").append(p_DateTo).append("\n");
        logMsg.append("Boletas encontradas: ").append(invoiceIds.size()).append("\n\n");

        for (int invoiceId : invoiceIds) {
            // The SQL already filters on IsSOTrx and DocStatus; this second check runs against the
            // reloaded record, and an invoice that fails it is skipped and counted in neither
            // total.
            MInvoice inv = new MInvoice(getCtx(), invoiceId, get_TrxName());
            // Verificación adicional: venta y estado completado
            if (inv.isSOTrx() && MInvoice.DOCSTATUS_Completed.equals(inv.getDocStatus())) {

                // The document type is used only for its name in the report lines.
                MDocType dt = MDocType.get(getCtx(), inv.getC_DocTypeTarget_ID());

                // Each invoice gets its own ProcessInfo pointed at its C_Invoice record, so the
                // summary read back from pi belongs to that invoice alone.
                ProcessInfo pi = new ProcessInfo(proc.getName(), proc.getAD_Process_ID());
                pi.setClassName(proc.getClassname());
                pi.setAD_Client_ID(Env.getAD_Client_ID(getCtx()));
                pi.setAD_User_ID(Env.getAD_User_ID(getCtx()));
                pi.setTable_ID(MInvoice.Table_ID);
                pi.setRecord_ID(invoiceId);
                pi.setManagedTransaction(false);

                try {
                    // A false result counts as an error and still logs the called process's
                    // summary, so the reason appears next to the document number.
                    boolean sent = ProcessUtil.startJavaProcess(getCtx(), pi, null, false);
                    if (sent) {
                        ok++;
                        logMsg.append("OK ").append(dt.getName())
                                .append(" N°").append(inv.getDocumentNo()).append(" → ")
                                .append(pi.getSummary()).append("\n");
                    } else {
                        error++;
                        logMsg.append("NO ").append(dt.getName())
                                .append(" N°").append(inv.getDocumentNo()).append(" → ")
                                .append(pi.getSummary()).append("\n");
                    }
                } catch (Exception e) {
                    // Each send has its own catch, so an exception on one invoice is logged and
                    // counted and the loop moves on to the next.
                    error++;
                    log.warning(e.getMessage());
                    logMsg.append("💥 ").append(dt.getName())
                            .append(" N°").append(inv.getDocumentNo()).append(" → ")
                            .append(e.getMessage()).append("\n");
                }
            }
        }

        logMsg.append("\nResumen final\n");
        logMsg.append("Enviadas OK: ").append(ok).append("\n");
        logMsg.append("Con error: ").append(error).append("\n");

        return logMsg.toString();
    }

    // === Query simple de documentos a procesar ===
    private List<Integer> loadBoletasPendientes(Properties ctx, String trxName,
            Timestamp from, Timestamp to, int adOrgId, boolean onlyNotSent) throws Exception {

        // IDs come back ordered by invoice date and then document number, which sets the order of
        // sending and of the report lines.
        List<Integer> list = new ArrayList<Integer>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT i.C_Invoice_ID ")
                .append("FROM C_Invoice i ")
                .append("JOIN C_DocType dt ON dt.C_DocType_ID = i.C_DocTypeTarget_ID ")
                .append("WHERE i.IsActive='Y' ")
                .append("  AND i.IsSOTrx='Y' ")
                .append("  AND i.DocStatus='CO' ") // Completados
                .append("  AND COALESCE(dt.EK_SIICode,'')='39' ") // Boleta electrónica
                // Rango DATE (no timestamps)
                .append("  AND i.DateInvoiced >= ? ")
                .append("  AND i.DateInvoiced < (?::date + 1) ");

        // An organization ID of 0 or less adds no filter, so invoices of all organizations are
        // returned.
        if (adOrgId > 0)
            sql.append(" AND i.AD_Org_ID=? ");
        // COALESCE turns a null EK_DescriptionFEL into an empty string, so invoices never sent are
        // kept, and only the exact text shown is left out.
        if (onlyNotSent)
            sql.append(" AND COALESCE(i.EK_DescriptionFEL,'') <> 'DTE Enviado OK' ");
        sql.append(" ORDER BY i.DateInvoiced, i.DocumentNo ");

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql.toString(), trxName);
            // idx follows the placeholder order of the SQL text, so the optional organization
            // value is bound third and only when its clause was added.
            int idx = 1;
            pstmt.setTimestamp(idx++, from); // >= from
            pstmt.setTimestamp(idx++, to); // < to + 1 día
            if (adOrgId > 0)
                pstmt.setInt(idx++, adOrgId);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getInt(1));
            }
        } finally {
            // Result set and statement are closed in finally, whether the query succeeds or
            // throws.
            DB.close(rs, pstmt);
        }
        return list;
    }

}
