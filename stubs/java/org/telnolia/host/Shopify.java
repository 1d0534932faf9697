// Stand-in for the shop's Shopify store (Admin GraphQL API), which commercial/ImportShopifyOrdersPOS calls at
// https://{SHOPIFY_SHOP_DOMAIN}/admin/api/{version}/graphql.json: HTTPS on 127.0.0.1 with a self-signed certificate
// that this JVM trusts; it checks the store's access token and answers the orders query from the
// shop's orders (shopify-orders.json): filtered by the search query (field:value, field:>=value..., NOT),
// sorted by creation, paged by first/after with pageInfo.
package org.telnolia.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.compiere.util.DB;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * start serves on the port after the last colon of the shop-domain setting and makes its SSL
 * context the JVM default; handle passes each query to orders, which filters with matches.
 */
public class Shopify {

	/** The shop's orders, as Shopify's Order objects; tests add their own */
	public static JsonArray orders;
	/** The store's Admin API access token, which the shop's SHOPIFY_ACCESS_TOKEN holds */
	static final String TOKEN = "shpat_telnolia";

	static void start() throws Exception {
		String domain = DB.getSQLValueString(null, "SELECT MAX(Value) FROM AD_SysConfig WHERE Name='SHOPIFY_SHOP_DOMAIN'");
		orders = JsonParser.parseReader(new InputStreamReader(Shopify.class.getResourceAsStream("shopify-orders.json"),
				StandardCharsets.UTF_8)).getAsJsonArray();
		// the store's key pair, made once per work tree; the JVM's default SSL context trusts it
		File store = new File(Database.WORK, "shopify.p12");
		char[] pw = "telnolia".toCharArray();
		if (!store.exists())
			Database.run(true, new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "shopify",
					"-keyalg", "RSA", "-dname", "CN=" + Database.HOST, "-ext", "SAN=IP:" + Database.HOST, "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "telnolia");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext.setDefault(ssl);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(Database.HOST, Integer.parseInt(domain.replaceAll(".*:", ""))), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/admin/api/", Shopify::handle);
		server.start();
	}

	static void handle(HttpExchange x) throws java.io.IOException {
		int status = 200;
		JsonObject answer = new JsonObject();
		try {
			if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().matches("/admin/api/[^/]+/graphql\\.json"))
				status = 404;
			else if (!TOKEN.equals(x.getRequestHeaders().getFirst("X-Shopify-Access-Token"))) {
				status = 401;
				answer.addProperty("errors", "Invalid API key or access token");
			} else {
				JsonObject body = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject data = new JsonObject();
				data.add("orders", orders(body.get("query").getAsString(), body.getAsJsonObject("variables")));
				answer.add("data", data);
			}
		} catch (RuntimeException e) {
			JsonArray errors = new JsonArray();
			JsonObject error = new JsonObject();
			error.addProperty("message", String.valueOf(e.getMessage()));
			errors.add(error);
			answer.add("errors", errors);
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** The orders connection: the arguments of orders(...) from literals or variables, then filter, sort and page */
	static JsonObject orders(String query, JsonObject variables) {
		Matcher call = Pattern.compile("\\borders\\s*\\(([^)]*)\\)").matcher(query);
		if (!call.find())
			throw new IllegalArgumentException("Only the orders query is served");
		Map<String, String> args = new HashMap<>();
		Matcher arg = Pattern.compile("(\\w+)\\s*:\\s*(\\$\\w+|\"[^\"]*\"|[\\w.-]+)").matcher(call.group(1));
		while (arg.find()) {
			String v = arg.group(2);
			JsonElement var = v.startsWith("$") && variables != null ? variables.get(v.substring(1)) : null;
			args.put(arg.group(1), v.startsWith("$") ? (var == null || var.isJsonNull() ? null : var.getAsString()) : v.replace("\"", ""));
		}
		// Only first and after page forward here; last and before, which Shopify accepts, are
		// ignored.
		if (args.get("first") == null)
			throw new IllegalArgumentException("orders needs 'first'");
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement o : orders)
			if (args.get("query") == null || matches(o.getAsJsonObject(), args.get("query")))
				found.add(o.getAsJsonObject());
		Comparator<JsonObject> byCreated = Comparator.comparing(o -> Instant.parse(o.get("createdAt").getAsString()));
		// The order is always by creation; Shopify honours a sortKey argument, which this stub
		// ignores.
		found.sort("true".equals(args.get("reverse")) ? byCreated.reversed() : byCreated);
		int from = 0;
		if (args.get("after") != null) {
			while (from < found.size() && !found.get(from).get("id").getAsString().equals(args.get("after")))
				from++;
			if (from++ == found.size())
				throw new IllegalArgumentException("Invalid cursor " + args.get("after"));
		}
		int to = Math.min(found.size(), from + Integer.parseInt(args.get("first")));
		JsonArray edges = new JsonArray();
		for (JsonObject o : found.subList(from, to)) {
			JsonObject edge = new JsonObject();
			// The cursor is the order's id, so after must name an id; Shopify gives opaque cursors
			// instead.
			edge.add("cursor", o.get("id"));
			// The node is the whole stored order whatever the query selects, unlike Shopify, which
			// returns only the selected fields.
			edge.add("node", o);
			edges.add(edge);
		}
		JsonObject page = new JsonObject();
		page.addProperty("hasNextPage", to < found.size());
		page.add("endCursor", to > from ? found.get(to - 1).get("id") : null);
		JsonObject connection = new JsonObject();
		connection.add("edges", edges);
		connection.add("pageInfo", page);
		return connection;
	}

	/** Shopify's search syntax, for the fields the shop searches on: created_at (instants) and financial_status */
	static boolean matches(JsonObject order, String search) {
		boolean not = false;
		for (String term : search.trim().split("\\s+")) {
			if (term.equals("NOT")) {
				not = true;
				continue;
			}
			Matcher m = Pattern.compile("(\\w+):([<>]=?)?(.+)").matcher(term);
			// Only these two fields are searched and any other raises an error; Shopify searches
			// many more.
			if (!m.matches() || !m.group(1).matches("created_at|financial_status"))
				throw new IllegalArgumentException("Unsupported search term " + term);
			int cmp = m.group(1).equals("created_at")
					? Instant.parse(order.get("createdAt").getAsString()).compareTo(Instant.parse(m.group(3)))
					: order.get("displayFinancialStatus").getAsString().compareToIgnoreCase(m.group(3));
			String op = m.group(2) == null ? "" : m.group(2);
			boolean ok = op.equals(">=") ? cmp >= 0 : op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : op.equals("<") ? cmp < 0 : cmp == 0;
			if (ok == not)
				return false;
			not = false;
		}
		return true;
	}
}
