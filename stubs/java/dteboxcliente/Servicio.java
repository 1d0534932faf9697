// Stand-in for the DTEBox client (dteboxcliente), not served by any registry: only the members org.telnolia calls.
package dteboxcliente;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

import DocumentoBoleta.SiiDte.BOLETADefType;
import DocumentoDTE.SiiDte.DTEDefType;

/**
 * DTEBox over HTTP, API key in header X-Api-Key. Send: POST {url}/documento?ambiente&fechaResolucion&numeroResolucion&tipoPdf417,
 * body the DTE XML (ISO-8859-1). Search: GET {url}/documentos?ambiente&grupo&consulta&page&pageSize. Answer: XML
 * {@code <Resultado><Estado/><Descripcion/>} + {@code <TED/><PDF417/>} or {@code <TotalDocumentos/><TotalPages/><Documento/>*}
 * (Documento children named as the ResumenDTE fields). A call that fails gives estado -1 and the exception.
 */
public class Servicio {
	private final String url, apiKey;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	public Servicio(String url, String apiKey) { this.url = url.replaceAll("/+$", ""); this.apiKey = apiKey; }

	public ResultadoEnvioDocumento EnviarDocumento(DTEDefType documento, String ambiente, String fechaResolucion, int numeroResolucion, int tipoPdf417) {
		return enviar(documento.toXml(), ambiente, fechaResolucion, numeroResolucion, tipoPdf417);
	}

	public ResultadoEnvioDocumento EnviarDocumento(BOLETADefType documento, String ambiente, String fechaResolucion, int numeroResolucion, int tipoPdf417) {
		return enviar(documento.toXml(), ambiente, fechaResolucion, numeroResolucion, tipoPdf417);
	}

	public ResultadoDocumentos BuscarDocumentos(String ambiente, GrupoBusqueda grupo, String consulta, int page, int pageSize) {
		try {
			Element r = call(HttpRequest.newBuilder(URI.create(url + "/documentos?ambiente=" + enc(ambiente) + "&grupo=" + grupo
					+ "&consulta=" + enc(consulta) + "&page=" + page + "&pageSize=" + pageSize)).GET());
			List<ResumenDTE> documentos = new ArrayList<>();
			for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!"Documento".equals(n.getNodeName()))
					continue;
				Element e = (Element) n;
				ResumenDTE d = new ResumenDTE();
				d.TipoDTE = Integer.parseInt(text(e, "TipoDTE"));
				d.Folio = Long.parseLong(text(e, "Folio"));
				d.RUTEmisor = text(e, "RUTEmisor"); d.RznSoc = text(e, "RznSoc"); d.CmnaOrigen = text(e, "CmnaOrigen"); d.RUTRecep = text(e, "RUTRecep");
				d.MntNeto = text(e, "MntNeto"); d.MntExe = text(e, "MntExe"); d.IVA = text(e, "IVA"); d.MntTotal = text(e, "MntTotal");
				d.FchEmis = date(text(e, "FchEmis")); d.FchVenc = date(text(e, "FchVenc"));
				d.FchRecepSII = text(e, "FchRecepSII").isEmpty() ? d.FchEmis : date(text(e, "FchRecepSII"));
				documentos.add(d);
			}
			return new ResultadoDocumentos(estado(r), Integer.parseInt(text(r, "TotalDocumentos")), Integer.parseInt(text(r, "TotalPages")), documentos);
		} catch (Exception e) {
			return new ResultadoDocumentos(failed(e), 0, 0, new ArrayList<>());
		}
	}

	private ResultadoEnvioDocumento enviar(String xml, String ambiente, String fechaResolucion, int numeroResolucion, int tipoPdf417) {
		try {
			Element r = call(HttpRequest.newBuilder(URI.create(url + "/documento?ambiente=" + enc(ambiente) + "&fechaResolucion=" + enc(fechaResolucion)
					+ "&numeroResolucion=" + numeroResolucion + "&tipoPdf417=" + tipoPdf417)).header("Content-Type", "application/xml; charset=ISO-8859-1")
					.POST(HttpRequest.BodyPublishers.ofByteArray(xml.getBytes(StandardCharsets.ISO_8859_1))));
			return new ResultadoEnvioDocumento(estado(r), text(r, "TED"), text(r, "PDF417"));
		} catch (Exception e) {
			return new ResultadoEnvioDocumento(failed(e), null, null);
		}
	}

	/** Sends the request; returns the root element of the XML answer. */
	private Element call(HttpRequest.Builder request) throws Exception {
		HttpResponse<byte[]> response = http.send(request.header("X-Api-Key", apiKey).timeout(Duration.ofMinutes(2)).build(), HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() / 100 != 2)
			throw new IOException("DTEBox HTTP " + response.statusCode() + ": " + new String(response.body(), StandardCharsets.UTF_8));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body())).getDocumentElement();
	}

	private static ResultadoServicio estado(Element r) { return new ResultadoServicio(Integer.parseInt(text(r, "Estado")), text(r, "Descripcion"), null); }

	private static ResultadoServicio failed(Exception e) {
		if (e instanceof InterruptedException)
			Thread.currentThread().interrupt();
		return new ResultadoServicio(-1, "Error al llamar a DTEBox: " + e, e);
	}

	/** Trimmed text of the direct child element with this name, "" when there is none. */
	private static String text(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				return n.getTextContent().trim();
		return "";
	}

	/** "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm:ss..." as a Date; null when empty. */
	private static Date date(String s) {
		if (s.isEmpty())
			return null;
		LocalDateTime t = s.length() > 10 ? LocalDateTime.parse(s.substring(0, 19)) : LocalDate.parse(s).atStartOfDay();
		return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
	}

	private static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }
}
