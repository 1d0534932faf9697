/*
 * Loads the mail template given by the R_MailText_ID parameter and collects the address of the
 * user on each AD_UserMail row that references it. It returns the template's first text followed
 * by the comma-joined address list as the process result. It also scans that text for bracketed
 * keys and prints each key to standard output. generarTablaHtml renders the RJG_MailAP1 rows for a
 * user's client as a seven-column HTML table.
 */
package org.telnolia.process.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.compiere.model.MMailText;
import org.compiere.model.MUser;
import org.compiere.model.MUserMail;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class ProcessSendMail extends SvrProcess {
	/**
	 * Template id taken from the process parameter; it stays 0 when the parameter is absent.
	 */
	private int		p_mailtext_id;
	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter p : para) {			
			String name = p.getParameterName();
			if (name.equals("R_MailText_ID")) {
				p_mailtext_id = p.getParameterAsInt();
			}
		}
		
	}

	@Override
	protected String doIt() throws Exception {
		MMailText mailText = new MMailText(getCtx(),p_mailtext_id,get_TrxName());
		
		// Each AD_UserMail row linked to the template contributes one address, in the order the
		// query returns them.
		List<MUserMail> usersMail = new Query(getCtx(), "AD_UserMail", "R_MailText_ID=?", get_TrxName())
				.setParameters(mailText.getR_MailText_ID())
				.list();
		String email_to="";
		int toQty=0;
		for(MUserMail userMail:usersMail) {
			MUser user = MUser.get(getCtx(), userMail.getAD_User_ID());
			// toQty counts the addresses already appended, so a comma goes only between entries:
			// two users give 'A,B' with no leading or trailing comma.
			if(toQty>0) {
				email_to+=",";
			}
			email_to+=user.getEMail();
			toQty=toQty+1;
		}
		
		
		String cuerpo=mailText.getMailText();
		
		// Busca las claves con formato [clave] en el cuerpo
		Pattern patron = Pattern.compile("\\[(\\w+)]");
	    Matcher matcher = patron.matcher(cuerpo);
	    while (matcher.find()) {
	    	String clave = matcher.group(1);
	    	System.out.println("clave===>"+clave);
	    }
		
		// The result text is the raw template text plus the recipient list, with no key replaced.
		return cuerpo+"<br> To==>"+email_to;
	}
	
	/**
	 * Renders every RJG_MailAP1 row for the user's client as a table under seven fixed headers,
	 * with the user id used only to find that client. Rows alternate white and grey, starting with
	 * white. If any step throws, it logs the message and returns null.
	 */
	private String generarTablaHtml(int userId) {
    	
    	MUser user = MUser.get(getCtx(), userId);
    	
        String sql = "SELECT * FROM RJG_MailAP1 WHERE ad_client_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();

        try {
            ps = DB.prepareStatement(sql, get_TrxName());
            ps.setInt(1, user.getAD_Client_ID());
            rs = ps.executeQuery();

            sb.append("<table border='1' cellpadding='5' cellspacing='0' style='border-collapse: collapse; width: 100%; font-family: Arial, sans-serif; font-size: 13px;'>");
            sb.append("<tr>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>Semana</th>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>Usuario</th>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>RUT</th>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>Socio</th>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>Sesiones</th>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>Documentos</th>")
              .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>Inventarios</th>")
              .append("</tr>");

            boolean tieneDatos = false;
            boolean esPar = false;

            while (rs.next()) {
                tieneDatos = true;
                String bgColor = esPar ? "#F0F0F0" : "#FFFFFF";
                esPar = !esPar;

                sb.append("<tr>")
                  .append("<td style='background-color: ").append(bgColor).append("; border: 1px solid #ccc;'>").append(rs.getString("semana")).append("</td>")
                  .append("<td style='background-color: ").append(bgColor).append("; border: 1px solid #ccc;'>").append(rs.getString("nombre_usuario")).append("</td>")
                  .append("<td style='background-color: ").append(bgColor).append("; border: 1px solid #ccc;'>").append(rs.getString("rut")).append("</td>")
                  .append("<td style='background-color: ").append(bgColor).append("; border: 1px solid #ccc;'>").append(rs.getString("nombre_socio_negocio")).append("</td>")
                  .append("<td style='background-color: ").append(bgColor).append("; text-align: center; border: 1px solid #ccc;'>").append(rs.getInt("cantidad_sesiones")).append("</td>")
                  .append("<td style='background-color: ").append(bgColor).append("; text-align: center; border: 1px solid #ccc;'>").append(rs.getInt("documentos_creados")).append("</td>")
                  .append("<td style='background-color: ").append(bgColor).append("; text-align: center; border: 1px solid #ccc;'>").append(rs.getInt("inventarios_fisicos_creados")).append("</td>")
                  .append("</tr>");
            }

            // The empty-case row keeps the seven-column layout: a 'Sin registros' cell spanning
            // four columns plus three cells showing 0 under the count headers.
            if (!tieneDatos) {
                sb.append("<tr>")
                  .append("<td colspan='4' style='text-align:center; font-style: italic; background-color: #FFFFFF; border: 1px solid #ccc;'>Sin registros</td>")
                  .append("<td style='text-align:center; background-color: #FFFFFF; border: 1px solid #ccc;'>0</td>")
                  .append("<td style='text-align:center; background-color: #FFFFFF; border: 1px solid #ccc;'>0</td>")
                  .append("<td style='text-align:center; background-color: #FFFFFF; border: 1px solid #ccc;'>0</td>")
                  .append("</tr>");
            }

            sb.append("</table>");

            return sb.toString();

        } catch (Exception e) {
            log.severe("Error generando tabla: " + e.getMessage());
            return null;
        } finally {
            // Runs on both the success and the exception path, releasing this query's result set
            // and statement.
            DB.close(rs, ps);
        }
    }


}
