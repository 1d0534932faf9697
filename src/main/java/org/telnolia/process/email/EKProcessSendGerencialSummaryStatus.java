/*
 * Emails an HTML summary table to each user who has an email address and whose job category name
 * matches 'gerencia' case-insensitively; in test mode it sends to a single user and address given
 * as parameters instead. prepare reads the template, test flag, user and address parameters. doIt
 * then runs the recipient query and handles each row in turn: it builds the table with
 * generarTablaHtml, composes the body from built-in text or the chosen mail template, wraps it in
 * an HTML document and sends it through the client's request mailbox. The result reports how many
 * messages the mail layer accepted as sent.
 */
package org.telnolia.process.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MClient;
import org.compiere.model.MMailText;
import org.compiere.model.MUser;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.EMail;

public class EKProcessSendGerencialSummaryStatus extends SvrProcess {
	private int adClientId;
	
	/** Plantilla de correo seleccionada (R_MailText_ID) */
	private int		p_mailtext_id = 0;
	/** Tipo de ejecucion normal o test */
	private boolean		isTest = false;
	/** Usuario asignado para prueba */
	private int		p_AD_User_ID = 0;
	/** Correo electronico para prueba */
	private String	p_EMail = "";
	
	@Override
	protected void prepare() {
		adClientId = getAD_Client_ID();
		
		ProcessInfoParameter[] para = getParameter();
		// Parameters are matched by exact name and unrecognized names are ignored, so any
		// parameter not supplied keeps its field default (0, false or an empty string).
		for (ProcessInfoParameter p : para) {			
			String name = p.getParameterName();
			if (name.equals("R_MailText_ID")) {
				p_mailtext_id = p.getParameterAsInt();
			}
			else if (name.equals("IsTest")) {
				isTest = p.getParameterAsBoolean();
			}
			else if (name.equals("AD_User_ID")) {
				p_AD_User_ID = p.getParameterAsInt();
			}
			else if (name.equals("EMail")) {
				p_EMail = p.getParameterAsString();
			}
		}
	}
	
	@Override
	protected String doIt() throws Exception {
		// ilike is a PostgreSQL case-insensitive match, so 'Gerencia' also qualifies. The inner
		// joins drop users with no job, or whose job has no category.
		String sqlUsuarios = "SELECT u.ad_user_id, u.email, u.name "
			    + "FROM ad_user u "
			    + "JOIN c_job j ON u.c_job_id = j.c_job_id "
			    + "JOIN c_jobcategory jc ON jc.c_jobcategory_id=j.c_jobcategory_id "
			    + "WHERE jc.name ilike 'gerencia' AND u.email IS NOT NULL";
		
		if(isTest) {
			// In test mode the recipient query becomes a constant one-row SELECT, so at most one
			// email goes to p_EMail with the name fixed to 'Test'. The joins and the gerencia
			// filter do not apply. DB.TO_STRING renders the address as a quoted SQL literal.
			sqlUsuarios = "SELECT "+p_AD_User_ID+" as ad_user_id,"+DB.TO_STRING(p_EMail)+" as email,'Test' as name";
		}
		
		
		PreparedStatement ps = DB.prepareStatement(sqlUsuarios, get_TrxName());
		ResultSet rs = ps.executeQuery();

		int enviados = 0;

		while (rs.next()) {
		    int userId = rs.getInt("ad_user_id");
		    String emailTo = rs.getString("email");
		    String nombreUsuario = rs.getString("name");
	
		    // A null table means generarTablaHtml caught an exception, so this recipient is
		    // skipped uncounted and the loop moves to the next row.
		    String tablaHtml = generarTablaHtml(userId);
		    if (tablaHtml == null) continue;
		    // Cuerpo por defecto; se reemplaza por la plantilla si se indicó una
		    String header="Resumen semanal de actividad de usuarios";
		    String cuerpo="Estimados,<br><br>Adjunto encontrarán el resumen semanal de actividad por usuario correspondiente a la última semana.<br><br>Este informe considera:<br>1.- Cantidad de sesiones iniciadas en el sistema.<br>2.- Número de documentos creados (órdenes de venta o compra).<br>3.- Cantidad de inventarios físicos registrados.<br><br>La información está agrupada por semana y por usuario, e incluye el RUT y nombre del socio de negocio asociado a cada usuario.<br><br>A continuación, se detalla la información correspondiente:<br><br>"+
		    				tablaHtml+
		    				"<br><br>Saludos cordiales,<br>Equipo AJAH";
		    
		    // When a template is selected, its header becomes the subject and its body is
		    // MailText, then the table, then MailText2, replacing the built-in text entirely.
		    if(p_mailtext_id>0) {
		    	MMailText mailText = new MMailText(getCtx(), p_mailtext_id, get_TrxName());
		    	header=mailText.getMailHeader();
		    	cuerpo=mailText.getMailText().concat(tablaHtml).concat(mailText.getMailText2());
		    }
		    
		    MClient client = MClient.get(getCtx(), adClientId);
		    String remitente = client.getRequestEMail(); // correo saliente configurado

		    EMail mail = new EMail(client, remitente, emailTo,header,cuerpo);
		    mail.createAuthenticator(client.getRequestUser(), client.getRequestUserPW());
		    // Both bodies set through the constructor are cleared, and the body is then set again
		    // as a full HTML document with a UTF-8 meta tag and table styling.
		    mail.setMessageText(null);
		    mail.setMessageHTML(null);
		    String finalHtml = ""
		    	    + "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
		    	    + "<style>table { border-collapse: collapse; } td, th { padding: 4px 8px; }</style>"
		    	    + "</head><body>"
		    	    + cuerpo
		    	    + "</body></html>";

		    mail.setMessageHTML(finalHtml);

		    String result = mail.send();
		    // Only SENT_OK increments the counter, so the returned count can be lower than the
		    // number of recipient rows.
		    if (EMail.SENT_OK.equals(result)) {
		        enviados++;
		    }
		}

		rs.close();
		ps.close();

		return "Correos enviados correctamente: " + enviados;
	}
	

	   /**
	    * Builds an HTML table from every RJG_MailAP1 row whose client matches the user's client or
	    * is null. The user id only selects that client, so users of one client get the same table.
	    * If any step throws, it logs the message and returns null.
	    */
	   private String generarTablaHtml(int userId) {
	    	
	    	MUser user = MUser.get(getCtx(), userId);
	    	
	        String sql = "SELECT * FROM RJG_MailAP1 WHERE ad_client_id = ? or ad_client_id is null";
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        StringBuilder sb = new StringBuilder();

	        try {
	            ps = DB.prepareStatement(sql, get_TrxName());
	            ps.setInt(1, user.getAD_Client_ID());
	            rs = ps.executeQuery();

	            sb.append("<table border='1' cellpadding='5' cellspacing='0' style='border-collapse: collapse; width: 100%; font-family: Arial, sans-serif; font-size: 13px;'>");
	            
	            // La primera fila de la vista contiene los títulos de las columnas
	            boolean primerRegistro = true;
	            boolean tieneDatos = false;
	            boolean esPar = false;

	            while (rs.next()) {
	                tieneDatos = true;
	                
	                // esPar also toggles on the header row, so the first data row is grey
	                // (#F0F0F0), the second white, and so on.
	                String bgColor = esPar ? "#F0F0F0" : "#FFFFFF";
	                esPar = !esPar;

	                // The view's first row holds the column titles and is rendered as header
	                // cells; every later row becomes a data row.
	                if (primerRegistro) {
	                    sb.append("<tr>")
	                            .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna1")).append("</th>")
	                            .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna2")).append("</th>")
	                            .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna3")).append("</th>")
	                            .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna4")).append("</th>")
	                            .append("<th style='background-color: #A9C3A9; color: black; border: 1px solid #ccc;'>").append(rs.getString("columna5")).append("</th>")
	                            .append("</tr>");
	                    primerRegistro = false;
	                } else {
	                    sb.append("<tr>")
	                            .append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna1")).append("</td>")
	                            .append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna2")).append("</td>")
	                            .append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna3")).append("</td>")
	                            .append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna4")).append("</td>")
	                            .append("<td style='background-color: ").append(bgColor).append(";text-align: center; border: 1px solid #ccc;'>").append(rs.getString("columna5")).append("</td>")
	                            .append("</tr>");
	                }
	            }

	            // An empty view still yields a table with one 'Sin registros' cell spanning the
	            // five columns, so doIt sends the email rather than skipping it.
	            if (!tieneDatos) {
	                sb.append("<tr>")
	                  .append("<td colspan='5' style='text-align:center; font-style: italic; background-color: #FFFFFF; border: 1px solid #ccc;'>Sin registros</td>")
	                  .append("</tr>");
	            }

	            sb.append("</table>");

	            return sb.toString();

	        } catch (Exception e) {
	            log.severe("Error generando tabla: " + e.getMessage());
	            return null;
	        } finally {
	            DB.close(rs, ps);
	        }
	    }
}
