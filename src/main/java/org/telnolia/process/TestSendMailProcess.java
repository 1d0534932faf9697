/*
 * Sends one test email from the client's configured request mailbox to a fixed recipient list. It
 * authenticates with the client's request user and password, and the outcome becomes the process
 * result text.
 */
package org.telnolia.process;

import org.compiere.model.MClient;
import org.compiere.process.SvrProcess;
import org.compiere.util.EMail;

public class TestSendMailProcess extends SvrProcess {

    @Override
    protected void prepare() {
        // No se requieren parámetros adicionales
    }

    @Override
    protected String doIt() throws Exception {
        MClient client = MClient.get(getCtx(), getAD_Client_ID());

        String from = client.getRequestEMail(); // Correo saliente desde la compañía
        // A null or empty sender stops the process before any email object is built, returning a
        // message instead of throwing.
        if (from == null || from.isEmpty()) {
            return "No se ha configurado un correo remitente en la compañía.";
        }

        // Lista de destinatarios
        String[] destinatarios = {
            "destinatario@mail.example",
        };

        String subject = "Correo de prueba a múltiples destinatarios";
        String message = "Este es un correo de prueba enviado desde ADempiere a múltiples destinatarios.";

        // Crear el objeto EMail
        EMail email = new EMail(client, from, null, subject, message);

        // Agregar destinatarios
        for (String to : destinatarios) {
            email.addTo(to);
        }

        // Autenticación si es necesaria
        email.createAuthenticator(client.getRequestUser(), client.getRequestUserPW());

        // Enviar
        String result = email.send();

        // Only the SENT_OK constant counts as success; any other string returned by send is
        // appended to the error message as the reason.
        if (EMail.SENT_OK.equals(result)) {
            return "Correo enviado correctamente a todos los destinatarios.";
        } else {
            return "Error al enviar correo: " + result;
        }
    }
}
