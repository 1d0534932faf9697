/*
 * Copies the print format the process runs on to the other clients, using Description to find the
 * matching format in each target client. Client 0, client 11 and the source's own client are
 * skipped. If a client has no format with that Description, a new copy is created there. If one
 * exists with isekcopy set to Y, its items and item translations are deleted and copied again from
 * the source. Copied names lose any leading "... ->" prefix. The transaction is committed at the
 * end, and the result is a summary of each format copied or updated.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.print.MPrintFormat;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcess_CopyPrintFormat extends SvrProcess {

    private int p_PrintFormat_ID;

    @Override
    protected void prepare() {

        // The source format is the record the process runs on.
        p_PrintFormat_ID = getRecord_ID();

    }

    @Override
    protected String doIt() throws Exception {
        StringBuilder summary = new StringBuilder();

        // contenedor base
        MPrintFormat pf = new MPrintFormat(getCtx(), p_PrintFormat_ID, get_TrxName());
        // An ID that matches no row gives an object with ID 0, which ends the process with a
        // message.
        if (pf.get_ID() <= 0) {
            return "No se encontró el PrintFormat con ID: " + p_PrintFormat_ID;
        }

        List<Integer> client_ids = new ArrayList<>();
        // The ? is bound to the source format's own client, so it is left out together with the
        // fixed IDs.
        String sqlClientIds = "SELECT ad_client_id FROM ad_client WHERE ad_client_id NOT IN (11, 0, ?)";
        try (PreparedStatement pstmt = DB.prepareStatement(sqlClientIds, get_TrxName())) {
            pstmt.setInt(1, pf.getAD_Client_ID());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                client_ids.add(rs.getInt("ad_client_id"));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error al obtener ad_client_id", e);
            return "Error al obtener ad_client_id: " + e.getMessage();
        }

        if (client_ids.isEmpty()) {
            return "No se encontraron ad_client_id para copiar.";
        }

        int totalCopied = 0;
        for (Integer Client_ID : client_ids) {
            log.info("Copying from AD_Client_ID=" + Client_ID);

            // 1) Verificar si ya existe destino
            String isekcopy = DB.getSQLValueString(get_TrxName(),
                    "select isekcopy from AD_PrintFormat where description= ? and ad_client_id= ?",
                    pf.getDescription(),
                    Client_ID);

            int to_AD_PrintFormat_ID = DB.getSQLValue(get_TrxName(),
                    "select AD_PrintFormat_ID from AD_PrintFormat where description= ? and ad_client_id= ?",
                    pf.getDescription(),
                    Client_ID);

            // 2) Si NO existe destino lo copio
            if (to_AD_PrintFormat_ID <= 0) {
                log.info("Copying PrintFormat '" + pf.getDescription() + "' to AD_Client_ID=" + Client_ID);
                try {
                    // copyToClient creates a new format in the target client, and its name is
                    // cleaned before the save.
                    MPrintFormat to_pf = MPrintFormat.copyToClient(getCtx(), p_PrintFormat_ID, Client_ID);
                    to_pf.setName(stripClientArrowPrefix(to_pf.getName()));
                    to_pf.saveEx();
                    summary.append("Copiado: ").append(to_pf.getName()).append(" #").append(to_pf.getItemCount()).append("\n");
                    totalCopied++;
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error al copiar AD_PrintFormat", e);
                    // The first failed copy stops the loop and returns the error, so later clients
                    // are not handled.
                    return "Error al copiar AD_PrintFormat: " + e.getMessage();
                }

            }
            // 3) Si ya existe destino lo actualizo leyendo el Origen si y solo si el campo isekcopy esta marcado
            if (to_AD_PrintFormat_ID > 0 && "Y".equals(isekcopy)) {
                log.info("Updating PrintFormat '" + pf.getDescription() + "' for AD_Client_ID=" + Client_ID);
                try {
                    // Borrar items del formato destino
                    DB.executeUpdate("DELETE FROM AD_PrintFormatItem_Trl WHERE AD_PrintFormatItem_ID in(select AD_PrintFormatItem_ID from AD_PrintFormatItem where AD_PrintFormat_ID=?)", to_AD_PrintFormat_ID, false, get_TrxName());
                    DB.executeUpdate("DELETE FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID= ?", to_AD_PrintFormat_ID, false, get_TrxName());
                    // Here the copy goes into the existing target format, replacing its item list
                    // with the source's items.
                    MPrintFormat to_pf = MPrintFormat.copy(getCtx(), p_PrintFormat_ID, to_AD_PrintFormat_ID);
                    to_pf.setName(stripClientArrowPrefix(to_pf.getName()));
                    to_pf.saveEx();
                    summary.append("actualizado: ").append(to_pf.getName()).append(" #").append(to_pf.getItemCount()).append("\n");
                    totalCopied++;
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error al actualizado AD_PrintFormat", e);
                    // The rollback undoes the item deletes done in this transaction for the failed
                    // client and for earlier clients.
                    DB.rollback(true, get_TrxName());
                    return "Error al copiar AD_PrintFormat: " + e.getMessage();
                }

            }

        }
        // Nothing is committed until every client has been handled.
        DB.commit(true, get_TrxName());
        summary.append("Total de AD_PrintFormat copiados/actualizados: ").append(totalCopied).append("\n");
        return summary.toString();
    }
    // Helper que borra prefijos tipo "Cualquier Cliente --> "

    private static String stripClientArrowPrefix(String name) {
        // The prefix is removed only if no '>' comes before "->": "Client A -> Invoice" and
        // "Client A --> Invoice" both become "Invoice", while a name without "->" stays the same.
        return name.replaceFirst("^[^>]+->\\s*", "");
    }
}
