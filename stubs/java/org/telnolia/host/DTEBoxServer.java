// Stand-in for the DTEBox (GDExpress) web service, which cannot be had: the server side of the protocol the dteboxcliente
// stand-in speaks (see dteboxcliente.Servicio). The account's documents are files <store>/<ambiente>/<group>/T<TipoDTE>F<Folio>E<RUTEmisor>.xml:
// group "emitidos" keeps each document the account sends (answered with a TED and its PDF417 text built from the document's
// own fields, or an error state for a document it cannot read); group "recibidos" holds what other issuers sent to the
// account (placed there as files). A search answers the documents of a group that match the query (Lucene-like:
// Field:value, Field:[from TO to], AND, OR, NOT, parentheses), paged.
package org.telnolia.host;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

import org.compiere.db.CConnection;
import org.compiere.model.MSysConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class DTEBoxServer {

	/** Fields of a document's summary, as a search answers them and a query names them */
	static final String[] FIELDS = {"TipoDTE", "Folio", "FchEmis", "FchVenc", "RUTEmisor", "RznSoc", "CmnaOrigen", "RUTRecep",
			"RznSocRecep", "MntNeto", "MntExe", "IVA", "MntTotal"};
	static final String[] REQUIRED = {"TipoDTE", "Folio", "FchEmis", "RUTEmisor", "RUTRecep", "MntTotal"};

	/** Serves the port of setting DTEBoxServer on 127.0.0.1 with key DTEBoxPass, keeping documents in work/dtebox/<database> */
	static void start() throws IOException {
		URI uri = URI.create(MSysConfig.getValue("DTEBoxServer"));
		String apiKey = MSysConfig.getValue("DTEBoxPass");
		File store = new File(Database.WORK, "dtebox/" + CConnection.get().getDbName().replaceAll("\\?.*", ""));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		String base = uri.getPath().replaceAll("/+$", "");
		server.createContext(base + "/documento", ex -> answer(ex, apiKey, q -> receive(store, q, ex.getRequestBody().readAllBytes())));
		server.createContext(base + "/documentos", ex -> answer(ex, apiKey, q -> search(store, q)));
		server.start();
	}

	interface Handler { String handle(Map<String, String> query) throws Exception; }

	static void answer(HttpExchange ex, String apiKey, Handler handler) throws IOException {
		int status = 200;
		String body;
		try {
			if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
				status = 401;
				body = "Clave de API no válida";
			} else
				body = "<Resultado>" + handler.handle(query(ex.getRequestURI().getRawQuery())) + "</Resultado>";
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0)
				m.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	// ---------------------------------------------------------------- send

	static String receive(File store, Map<String, String> q, byte[] xml) throws Exception {
		String ambiente = q.getOrDefault("ambiente", "");
		if (!ambiente.matches("[PT]"))
			return estado(1, "Ambiente no válido: '" + ambiente + "' (P producción, T certificación)");
		Map<String, String> doc;
		try {
			doc = summary(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			return estado(1, "Documento no legible: " + e.getMessage());
		}
		for (String f : REQUIRED)
			if (doc.get(f).isEmpty())
				return estado(1, "Documento no válido: falta " + f);
		if (!doc.get("Folio").matches("[1-9]\\d{0,9}") || !doc.get("FchEmis").matches("\\d{4}-\\d\\d-\\d\\d"))
			return estado(1, "Documento no válido: Folio " + doc.get("Folio") + ", FchEmis " + doc.get("FchEmis"));
		File dir = new File(store, ambiente + "/emitidos");
		dir.mkdirs();
		Files.write(new File(dir, "T" + doc.get("TipoDTE") + "F" + doc.get("Folio") + "E" + doc.get("RUTEmisor") + ".xml").toPath(), xml);
		String dd = "<DD><RE>" + doc.get("RUTEmisor") + "</RE><TD>" + doc.get("TipoDTE") + "</TD><F>" + doc.get("Folio") + "</F><FE>"
				+ doc.get("FchEmis") + "</FE><RR>" + doc.get("RUTRecep") + "</RR><RSR>" + cut(doc.get("RznSocRecep")) + "</RSR><MNT>"
				+ doc.get("MntTotal") + "</MNT><IT1>" + cut(doc.get("NmbItem")) + "</IT1></DD>";
		// The FRMT value is a Base64 SHA-1 digest of the DD text alone, though it is labelled
		// SHA1withRSA. In a TED as the SII defines it, FRMT holds an RSA signature of DD made with
		// the key of the folio authorization (CAF), and DD also carries that CAF and a TSTED
		// timestamp; this DD has neither.
		String ted = "<TED version=\"1.0\">" + dd + "<FRMT algoritmo=\"SHA1withRSA\">"
				+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(dd.getBytes(StandardCharsets.ISO_8859_1)))
				+ "</FRMT></TED>";
		return estado(0, "Documento recibido") + "<TED>" + esc(ted) + "</TED><PDF417>"
				+ Base64.getEncoder().encodeToString(ted.getBytes(StandardCharsets.ISO_8859_1)) + "</PDF417>";
	}

	/** Summary fields (and the first item's name) of a DTE: the first element of each name; "" when absent */
	static Map<String, String> summary(InputStream xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document d = factory.newDocumentBuilder().parse(xml);
		Map<String, String> m = new LinkedHashMap<>();
		for (String f : FIELDS)
			m.put(f, first(d, f));
		if (m.get("RznSoc").isEmpty())
			m.put("RznSoc", first(d, "RznSocEmisor"));	// boleta
		m.put("NmbItem", first(d, "NmbItem"));
		return m;
	}

	static String first(Document d, String name) {
		NodeList l = d.getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	static String cut(String s) { return esc(s.length() > 40 ? s.substring(0, 40) : s); }

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	static String estado(int estado, String descripcion) {
		return "<Estado>" + estado + "</Estado><Descripcion>" + esc(descripcion) + "</Descripcion>";
	}

	// ---------------------------------------------------------------- search

	static String search(File store, Map<String, String> q) throws Exception {
		int page = Integer.parseInt(q.getOrDefault("page", "1")), size = Integer.parseInt(q.getOrDefault("pageSize", "10"));
		if (page < 1 || size < 1)
			return estado(1, "Página no válida: " + page + " de " + size);
		String grupo = q.getOrDefault("grupo", "");
		if (!grupo.matches("Emitidos|Recibidos"))
			return estado(1, "Grupo no válido: " + grupo);
		Predicate<Map<String, String>> match;
		try {
			match = new Query(q.getOrDefault("consulta", "")).parse();
		} catch (IllegalArgumentException e) {
			return estado(1, "Consulta no válida: " + e.getMessage());
		}
		List<Map<String, String>> found = new ArrayList<>();
		File[] files = new File(store, q.getOrDefault("ambiente", "") + "/" + grupo.toLowerCase()).listFiles((dir, name) -> name.endsWith(".xml"));
		for (File f : files == null ? new File[0] : files) {
			Map<String, String> doc;
			try (InputStream in = new FileInputStream(f)) {
				doc = summary(in);
			}
			doc.put("FchRecepSII", LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()).withNano(0).toString());
			if (match.test(doc))
				found.add(doc);
		}
		found.sort(Comparator.comparing((Map<String, String> d) -> d.get("FchEmis")).thenComparing(d -> Long.parseLong(d.get("Folio"))));
		StringBuilder sb = new StringBuilder(estado(0, "OK")).append("<TotalDocumentos>").append(found.size())
				.append("</TotalDocumentos><TotalPages>").append((found.size() + size - 1) / size).append("</TotalPages>");
		for (Map<String, String> d : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
			sb.append("<Documento>");
			d.forEach((k, v) -> sb.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'));
			sb.append("</Documento>");
		}
		return sb.toString();
	}

	/** or := and ("OR" and)*; and := not ("AND" not)*; not := "NOT" not | "(" or ")" | Field:value | Field:[from TO to] */
	static class Query {
		final List<String> tokens = new ArrayList<>();
		int at;

		Query(String text) {
			Matcher m = Pattern.compile("[()\\[\\]]|[^\\s()\\[\\]]+").matcher(text);
			while (m.find())
				tokens.add(m.group());
		}

		Predicate<Map<String, String>> parse() {
			Predicate<Map<String, String>> p = tokens.isEmpty() ? d -> true : or();
			if (at < tokens.size())
				throw new IllegalArgumentException("sobra '" + tokens.get(at) + "'");
			return p;
		}

		Predicate<Map<String, String>> or() {
			Predicate<Map<String, String>> p = and();
			while (take("OR"))
				p = p.or(and());
			return p;
		}

		Predicate<Map<String, String>> and() {
			Predicate<Map<String, String>> p = not();
			while (take("AND"))
				p = p.and(not());
			return p;
		}

		Predicate<Map<String, String>> not() {
			if (take("NOT"))
				return not().negate();
			if (take("(")) {
				Predicate<Map<String, String>> p = or();
				expect(")");
				return p;
			}
			String term = next();
			int colon = term.indexOf(':');
			String field = colon > 0 ? term.substring(0, colon) : "";
			if (!Arrays.asList(FIELDS).contains(field))
				throw new IllegalArgumentException("campo desconocido en '" + term + "'");
			if (colon < term.length() - 1) {
				String value = term.substring(colon + 1);
				return d -> compare(d.get(field), value) == 0;
			}
			expect("[");
			String from = next();
			expect("TO");
			String to = next();
			expect("]");
			return d -> !d.get(field).isEmpty() && compare(d.get(field), from) >= 0 && compare(d.get(field), to) <= 0;
		}

		/** numbers as numbers, else text (dates yyyy-MM-dd compare as text) */
		static int compare(String a, String b) {
			try {
				return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
			} catch (NumberFormatException e) {
				return a.compareTo(b);
			}
		}

		boolean take(String token) {
			if (at < tokens.size() && tokens.get(at).equals(token)) {
				at++;
				return true;
			}
			return false;
		}

		void expect(String token) {
			if (!take(token))
				throw new IllegalArgumentException("se esperaba '" + token + "'" + (at < tokens.size() ? " en '" + tokens.get(at) + "'" : " al final"));
		}

		String next() {
			if (at >= tokens.size())
				throw new IllegalArgumentException("consulta incompleta");
			return tokens.get(at++);
		}
	}
}
