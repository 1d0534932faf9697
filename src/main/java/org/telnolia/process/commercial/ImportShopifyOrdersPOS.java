/*
 * Imports paid Shopify orders created in a date range into sales orders. doIt fetches the orders,
 * 50 per request, from the shop's Admin GraphQL endpoint and follows the page cursor. Each order
 * is first checked for duplicates and for unknown SKUs or missing prices. It then gets a business
 * partner looked up or created by email, an order header, one line per item, and optional shipping
 * and discount lines, and it can be completed. prepare must run first: it fills the parameter and
 * configuration fields that doIt and the helpers read, and it rejects incomplete setups. The run
 * returns an HTML summary of created, skipped and failed orders.
 */
package org.telnolia.process.commercial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCountry;
import org.compiere.model.MLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.compiere.util.Util;

/**
 *	Importación de pedidos desde Shopify (GraphQL) a C_Order (Ventas).
 */

public class ImportShopifyOrdersPOS extends SvrProcess
{
	
	/** Fechas y parámetros */
	private Timestamp 	p_DateFrom;
	/**
	 * Both ends of the range come from the single "Date" range parameter; doIt adds one day to
	 * this upper end before querying.
	 */
	private Timestamp 	p_DateTo;
	/**
	 * The target document type, price list and warehouse are required; prepare throws when any of
	 * them is zero or less.
	 */
	private int 		p_C_DocTypeTarget_ID;
	private int 		p_M_PriceList_ID;
	private int 		p_M_Warehouse_ID;
	/**
	 * Applied to the order header only when greater than zero.
	 */
	private int 		p_SalesRep_ID;
	/**
	 * Used only when a new partner is created: a positive value sets its country, otherwise the
	 * client's default country is used.
	 */
	private int 		p_DefaultCountry_ID;
	/**
	 * Region and city are written to new locations as given, including when they are zero.
	 */
	private int			p_DefaultRegion_ID;
	private int			p_DefaultCity_ID;
	
	/** Auto-agregar producto a la lista si no está */
	private boolean 	p_AutoAddToPL = false;   		// False por defecto
	/**
	 * When true, each created order is completed, and an order that does not reach Completed is
	 * deleted and reported as failed.
	 */
	private boolean 	p_AutoComplete = false;   	  	// False por defecto
	
	/**
	 * Segment, sales group and partner sales rep are applied only to newly created partners, and
	 * only when greater than zero.
	 */
	private int p_C_BP_Segment_ID = 0;
	private int p_C_BP_SalesGroup_ID = 0;
	private int p_BP_SalesRep_ID = 0;
	
	/** Config Shopify (GraphQL) */
	private String shopDomain;
	/**
	 * Part of the endpoint path built in doIt; it defaults when SysConfig has no value.
	 */
	private String apiVersion;
	/**
	 * Sent as the X-Shopify-Access-Token header on every GraphQL request.
	 */
	private String accessToken;
	
	/**
	 * The shipping product must be positive (prepare checks it); the discount product is not
	 * checked here and only fails at run time when a discount line needs it.
	 */
	private int p_Shipping_Product_ID = 0;
	private int p_Discount_Product_ID = 0;

	/** Formateador ISO con 'Z' */
	private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ISO_INSTANT;

	/**
	 * Reads the process parameters, then loads SysConfig values for the current client and org,
	 * and throws on any missing required setting so that doIt never starts half-configured.
	 */
	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter p : para)
		{
			String name = p.getParameterName();
			// A range parameter, so one entry fills both the lower bound and the upper bound.
			if ("Date".equals(name)) {
				p_DateFrom = p.getParameterAsTimestamp();
				p_DateTo   = p.getParameterToAsTimestamp();
			} else if ("C_DocTypeTarget_ID".equals(name)) {
				p_C_DocTypeTarget_ID = p.getParameterAsInt();
			} else if ("M_PriceList_ID".equals(name)) {
				p_M_PriceList_ID = p.getParameterAsInt();
			} else if ("M_Warehouse_ID".equals(name)) {
				p_M_Warehouse_ID = p.getParameterAsInt();
			} else if ("SalesRep_ID".equals(name)) {
				p_SalesRep_ID = p.getParameterAsInt();
			} else if ("C_Country_ID".equals(name)) {
				p_DefaultCountry_ID = p.getParameterAsInt();
			}  else if ("C_Region_ID".equals(name)) {
				p_DefaultRegion_ID = p.getParameterAsInt();
			}  else if ("C_City_ID".equals(name)) {
				p_DefaultCity_ID = p.getParameterAsInt();
			} else if ("AutoAddToPriceList".equals(name)) {
				// Read as a raw value so that both the "Y" string and a Boolean true turn the
				// option on; any other value leaves it false.
				Object v = p.getParameter();
				if (v != null) p_AutoAddToPL = "Y".equalsIgnoreCase(v.toString()) || Boolean.TRUE.equals(v);
			} else if ("IsComplete".equals(name)) {
				p_AutoComplete = p.getParameterAsBoolean();
			} else if ("C_BP_Segment_ID".equals(name)) {
				p_C_BP_Segment_ID = p.getParameterAsInt();
			} else if ("C_BP_SalesGroup_ID".equals(name)) {
				p_C_BP_SalesGroup_ID = p.getParameterAsInt();
			} else if ("BP_SalesRep_ID".equals(name)) {
				p_BP_SalesRep_ID = p.getParameterAsInt();
			} else {
				// An unknown parameter is only logged and does not stop the process.
				log.warning("Parámetro " + name + " inválido.");
			}
		}
		
		// SysConfig por defecto si no vino por proceso
		if (!p_AutoAddToPL) {
			String sys = MSysConfig.getValue("SHOPIFY_AUTO_ADD_TO_PL", "N", getAD_Client_ID(), getAD_Org_ID());
			p_AutoAddToPL = "Y".equalsIgnoreCase(sys) || "true".equalsIgnoreCase(sys);
		}
		
		// GraphQL config
		shopDomain  = MSysConfig.getValue("SHOPIFY_SHOP_DOMAIN", null, getAD_Client_ID(), getAD_Org_ID());
		apiVersion  = MSysConfig.getValue("SHOPIFY_API_VERSION", "2025-07", getAD_Client_ID(), getAD_Org_ID());
		accessToken = MSysConfig.getValue("SHOPIFY_ACCESS_TOKEN", null, getAD_Client_ID(), getAD_Org_ID());
		p_Shipping_Product_ID = MSysConfig.getIntValue("SHOPIFY_SHIPPING_PRODUCT_ID", 0, getAD_Client_ID(), getAD_Org_ID());
		p_Discount_Product_ID = MSysConfig.getIntValue("SHOPIFY_DISCOUNT_PRODUCT_ID", 0, getAD_Client_ID(), getAD_Org_ID());
		
		// The checks run in a fixed order: shipping product, then shop domain and token, then
		// dates, then the required IDs; the first failure is the one reported.
		if (p_Shipping_Product_ID <= 0) {
		    throw new AdempiereException("No se ha Parametrizado ID de producto Flete (SHOPIFY_SHIPPING_PRODUCT_ID).");
		}
		
		if (Util.isEmpty(shopDomain, true) || Util.isEmpty(accessToken, true))
			throw new AdempiereException("Config Shopify incompleta. Definir SHOPIFY_SHOP_DOMAIN y SHOPIFY_ACCESS_TOKEN");
		
		if (p_DateFrom == null || p_DateTo == null)
			throw new AdempiereException("Debe indicar DateFrom y DateTo");
		
		// Validación de parámetros obligatorios
		if (p_C_DocTypeTarget_ID <= 0 || p_M_PriceList_ID <= 0 || p_M_Warehouse_ID <= 0)
			throw new AdempiereException("Debe indicar C_DocTypeTarget_ID, M_PriceList_ID y M_Warehouse_ID");
	}

	/**
	 * Takes the org from the session context; new orders, new partners and SysConfig lookups all
	 * use it.
	 */
	private int getAD_Org_ID() {
		return Env.getAD_Org_ID(getCtx());
	}

	/**
	 * Walks the result pages until hasNextPage is false and handles each order in turn. Per-order
	 * problems are counted and listed, but an AdempiereException thrown outside the completion
	 * block (HTTP error, GraphQL errors, no price list version, no partner location, missing
	 * shipping or discount product) ends the whole run.
	 */
	@Override
	protected String doIt() throws Exception
	{
		// skipped counts duplicates and orders without id or createdAt; failed counts unknown
		// SKUs, missing prices and failed completions.
		int created = 0;
		int skipped = 0;
		int failed  = 0;
		List<String> failedDetails = new ArrayList<>();
		// One client is reused for every page request.
		HttpClient http = HttpClient.newHttpClient();
		String url = "https://" + shopDomain + "/admin/api/" + apiVersion + "/graphql.json";
		
		// Query GraphQL
		String graphQLQuery = buildGraphQLQuery();
		String cursor = null;
		boolean hasNext = true;
		// Convertimos los timestamps a String con formato ISO con 'Z'
		String qDateFrom = ISO_Z.format(p_DateFrom.toInstant());
		// The upper bound is exclusive: with DateTo at midnight of day D, the bound becomes
		// midnight of D+1, so every order created on D still matches created_at:<.
		String qDateTo = ISO_Z.format(TimeUtil.addDays(p_DateTo, 1).toInstant());	// hasta el fin del día DateTo
		
		// El filtro de fecha va en la variable 'query' con sintaxis de búsqueda de Shopify
		String search = "created_at:>=" + qDateFrom +
				" created_at:<" + qDateTo + " NOT financial_status:pending NOT financial_status:voided";
		
		// Collects the rows for the summary table in the order they were created.
		List<ImportedOrderRow> importedOrders = new ArrayList<>();
		// Each pass sends one request; the cursor from the previous page's endCursor becomes the
		// query's after argument.
		while (hasNext) {
			// Variables GraphQL
			JsonObject variables = new JsonObject();
			// Page size: at most 50 orders per request.
			variables.addProperty("first", 50);
			variables.addProperty("query", search);
			if (cursor != null) {
				variables.addProperty("cursor", cursor);
			}
			
			// Body GraphQL (esto SÍ es JSON)
			JsonObject body = new JsonObject();
			body.addProperty("query", graphQLQuery);
			body.add("variables", variables);
			
			HttpRequest req = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("Content-Type", "application/json")
					.header("X-Shopify-Access-Token", accessToken)
					.POST(HttpRequest.BodyPublishers.ofString(
							body.toString(), StandardCharsets.UTF_8))
					.build();
			
			// Blocking call; I/O and interrupt exceptions propagate out of doIt.
			HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
			// Any non-200 status aborts the run, with the status and the response body in the
			// message.
			if (res.statusCode() != 200) {
				throw new AdempiereException("Shopify GraphQL HTTP=" + res.statusCode() + " " + res.body());
			}
			
			JsonObject json = parseJson(res.body());
			
			// Manejo de errores GraphQL
			if (json.has("errors")) {
				throw new AdempiereException("GraphQL errors: " + json.get("errors").toString());
			}
			
			JsonObject data = optObject(json, "data");
			if (data == null || !data.has("orders")) {
				throw new AdempiereException("Respuesta inválida de Shopify: falta 'data.orders'");
			}
			
			JsonObject orders = optObject(data, "orders");
			JsonArray edges = orders.getAsJsonArray("edges");
			
			for (JsonElement edgeElem : edges) {
				JsonObject edge  = edgeElem.getAsJsonObject();
				JsonObject node  = optObject(edge, "node");
				JsonArray transactions  = node.getAsJsonArray("transactions");
				if (node == null) continue;
				
				final String orderId       = optString(node, "id");
				final String orderName      = optString(node, "name");
				final String createdAt      = optString(node, "createdAt");
				final String financialStatus= optString(node, "displayFinancialStatus");
				// The order name is preferred over the global id; this reference becomes the
				// DocumentNo and is the key for duplicate detection.
				final String orderRef = (orderName != null ? orderName : orderId);
				
				// Keeps the first non-null paymentId found among the order's transactions; it
				// stays null when none has one.
				String paymentId = null;
				for(JsonElement trx : transactions) {
					if(trx == null) continue;
					JsonObject trxObject = trx.getAsJsonObject();
					paymentId = optString(trxObject,"paymentId");
					if(paymentId != null) break;
				}
				
				// Evitar duplicados por ref en DocumentNo
				if (!Util.isEmpty(orderRef, true) && existsOrderByExternalRef(orderRef)) {
					skipped++;
					continue;
				}
				
				// ---- BPartner (Customer) ----
				JsonObject customer = optObject(node, "customer");
				// optString accepts a null customer, so both values can be null; a missing email
				// then makes a new partner with a generated key.
				final String email       = optString(customer, "email");
				final String displayName = optString(customer, "displayName");
				
				// ---- Fecha orden ----
				if (Util.isEmpty(orderId, true) || Util.isEmpty(createdAt, true)) {
					skipped++;
					continue;
				}
				// createdAt must be an ISO-8601 instant; Instant.parse throws on anything else.
				Timestamp tsCreated = Timestamp.from(Instant.parse(createdAt));
				
				// Validation comes before any write: an order with an unresolvable SKU is listed
				// in failedDetails and creates no partner, header or line.
				Set<String> missingSkus = collectMissingSkus(node);
				if (!missingSkus.isEmpty()) {
					failed++;
					StringJoiner sj = new StringJoiner(", ");
					missingSkus.forEach(sj::add);
					failedDetails.add((orderRef != null ? orderRef : "(sin nombre)")
							+ " | SKU faltantes: " + sj.toString());
					continue;
				}
				// The price list version is chosen by the order's creation date; when none exists
				// the whole run stops, not only this order.
				int plvId = getPriceListVersionId(p_M_PriceList_ID, tsCreated);
				if (plvId <= 0)
					throw new AdempiereException("No existe versión de lista de precios válida para la fecha: " + tsCreated);
				// With auto-add off, every resolved product must already be priced in the version;
				// with it on, this check is skipped and prices are created while lines are added.
				if (!p_AutoAddToPL) {
					Set<String> missingPrices = collectProductsWithoutPrice(node, plvId);
					if (!missingPrices.isEmpty()) {
						failed++;
						StringJoiner sj = new StringJoiner(", ");
						missingPrices.forEach(sj::add);
						failedDetails.add((orderRef != null ? orderRef : "(sin nombre)")
								+ " | Productos que no están en lista de precio: " + sj.toString());
						continue;
					}
				}
				
				// ---- Solo si TODO ok, recién ahora crear BP (y su location) y la Orden ----
				MBPartner bp = getOrCreateBPartnerByEmail(email, displayName);
				MOrder order = new MOrder(getCtx(), 0, get_TrxName());
				order.setAD_Org_ID(getAD_Org_ID());
				order.setIsSOTrx(true);
				order.setC_DocTypeTarget_ID(p_C_DocTypeTarget_ID);
				order.setM_Warehouse_ID(p_M_Warehouse_ID);
				order.setM_PriceList_ID(p_M_PriceList_ID);
				if (p_SalesRep_ID > 0)
					order.setSalesRep_ID(p_SalesRep_ID);
				
				order.setC_BPartner_ID(bp.getC_BPartner_ID());
				// BPartner Location
				int locId = getDefaultLocationId(bp);
				if (locId <= 0) throw new AdempiereException("BPartner sin ubicación: " + bp.getValue());
				order.setC_BPartner_Location_ID(locId);
				
				// Ordered, promised and accounting dates all take the Shopify creation time.
				order.setDateOrdered(tsCreated);
				order.setDatePromised(tsCreated);
				order.setDateAcct(tsCreated);
				// Storing the Shopify reference as DocumentNo is what lets
				// existsOrderByExternalRef recognise the order on later runs.
				order.setDocumentNo(orderRef);
				order.setPOReference(".");
				order.setDescription("Shopify: " + orderId);
				// Custom columns hold the payment id and the display financial status; either may
				// be null.
				order.set_CustomColumn("AJC_ShopifyPayment", paymentId);
				order.set_CustomColumn("AJC_ShopifyFinancialStatus", financialStatus);
				// The header must be saved first because MOrderLine(order) takes its ID from it.
				order.saveEx();
				
				// Guardar datos para resumen al finalizar
				String docNo = order.getDocumentNo();
				// Falls back to the record ID when the saved order has a blank document number.
				if (Util.isEmpty(docNo, true)) docNo = "ID:" + order.getC_Order_ID();
				String bpName = (bp != null ? bp.getName() : "(sin BP)");
				importedOrders.add(new ImportedOrderRow(docNo, orderRef, tsCreated, bpName));
				
				// Líneas
				JsonObject lineItems = optObject(node, "lineItems");
				JsonArray liEdges = (lineItems != null ? lineItems.getAsJsonArray("edges") : null);
				int lineNo = 10;
				if (liEdges != null) {
					for (JsonElement liEdgeElem : liEdges) {
						JsonObject liNode = liEdgeElem.getAsJsonObject().getAsJsonObject("node");
						if (liNode == null) continue;
						
						Integer qty = null;
						if (liNode.has("quantity") && !liNode.get("quantity").isJsonNull()) {
							qty = liNode.get("quantity").getAsInt();
						}
						// Line items with a missing, zero or negative quantity produce no order
						// line.
						if (qty == null || qty <= 0) continue;
						
						// SKU: priorizar liNode.sku; fallback variant.sku
						String sku = optString(liNode, "sku");
						if (sku == null) {
							JsonObject variant = optObject(liNode, "variant");
							sku = optString(variant, "sku");
						}
						
						// Precio unitario esperado: originalUnitPriceSet.shopMoney.amount
						JsonObject priceSet = optObject(liNode, "originalUnitPriceSet");
						JsonObject shopMoney = optObject(priceSet, "shopMoney");
						// Unit price in shop currency before discounts; a missing or unparsable
						// amount becomes zero.
						BigDecimal price = optDecimal(shopMoney, "amount");
						if (price == null) price = BigDecimal.ZERO;
						
						MProduct product = getProductBySKU(sku);
						// Lines whose SKU does not resolve are skipped here; collectMissingSkus
						// has already rejected orders with any such line.
						if (product == null) {
							continue;
						}
						
						// Asegurar que el producto exista en la lista (o bloquear si no se autoagrega)
						if (!ensureProductInPriceList(plvId, product, price)) {
							throw new AdempiereException("Producto sin precio en lista y AutoAddToPriceList=N: "
									+ (sku != null ? sku : ("ID:" + product.getM_Product_ID())) + " en PLV " + plvId);
						}
						
						MOrderLine ol = new MOrderLine(order);
						ol.setM_Product_ID(product.getM_Product_ID(), true);
						ol.setQty(new BigDecimal(qty));
						// List, entered, actual and limit prices all take the Shopify unit price,
						// so the line keeps exactly that price.
						ol.setPrice(price);
						ol.setPriceEntered(price);
						ol.setPriceList(price);
						ol.setPriceLimit(price);
						ol.setLine(lineNo);
						ol.saveEx();
						lineNo += 10;
					}
				}
				
				// The amount is the sum of all shipping lines; a zero total adds no shipping line.
				ShippingInfo ship = extractShippingInfo(node);
				if (ship.amount != null && ship.amount.signum() != 0) {
					// Cargar producto envío
					MProduct shipProd = new MProduct(getCtx(), p_Shipping_Product_ID, get_TrxName());
					if (shipProd == null || shipProd.getM_Product_ID() <= 0) {
						throw new AdempiereException("Producto de envío inexistente: ID=" + p_Shipping_Product_ID);
					}

					if (!ensureProductInPriceList(plvId, shipProd, ship.amount)) {
						throw new AdempiereException(
								"Producto de envío sin precio y AutoAddToPriceList=N en PLV " + plvId);
					}

					// Guards line numbering so the extra line never gets a non-positive number.
					if (lineNo <= 0) lineNo = 10;

					MOrderLine olShip = new MOrderLine(order);
					olShip.setM_Product_ID(p_Shipping_Product_ID, true);
					// A single line of quantity 1 carries the summed amount, so shipping lines of
					// 5.00 and 3.50 become one line priced 8.50.
					olShip.setQty(BigDecimal.ONE); // cantidad = 1
					olShip.setPrice(ship.amount);
					olShip.setPriceEntered(ship.amount);
					olShip.setPriceList(ship.amount);
					olShip.setPriceLimit(ship.amount);
					olShip.setLine(lineNo);

					String shipDesc = "Shipping (Shopify)";
					// The shipping titles, already joined with " + ", are appended to the
					// description.
					if (!Util.isEmpty(ship.title, true)) shipDesc += " - " + ship.title;
					olShip.setDescription(shipDesc);
					olShip.saveEx();

					lineNo += 10;
				}

				DiscountInfo discount = extractDiscountInfo(node);
				// The amount is already negated, so a total discount of 12.00 becomes a line of
				// quantity 1 priced -12.00 that lowers the order total by 12.00.
				if (discount.amount != null && discount.amount.signum() != 0) {
					// Looks the product up by ID and gets null when there is no record, which
					// includes an unset discount product ID of zero; the run then stops.
					MProduct discountProduct = new Query(getCtx(), MProduct.Table_Name, "M_Product_ID=?",
							get_TrxName()).setParameters(p_Discount_Product_ID).first();
					if (discountProduct == null || discountProduct.getM_Product_ID() <= 0) {
						throw new AdempiereException("Producto de Descuento inexistente: ID=" + p_Discount_Product_ID);
					}

					// With auto-add on, the negative discount amount is written as the product's
					// price in the version.
					if (!ensureProductInPriceList(plvId, discountProduct, discount.amount)) {
						throw new AdempiereException("Producto " + discountProduct.getName()
								+ " sin precio y AutoAddToPriceList=N en PLV " + plvId);
					}

					if (lineNo <= 0) lineNo = 10;

					MOrderLine olDisc = new MOrderLine(order);
					olDisc.setM_Product_ID(p_Discount_Product_ID, true);
					olDisc.setQty(BigDecimal.ONE); // cantidad = 1
					olDisc.setPrice(discount.amount);
					olDisc.setPriceEntered(discount.amount);
					olDisc.setPriceList(discount.amount);
					olDisc.setPriceLimit(discount.amount);
					olDisc.setLine(lineNo);

					String discountDesc = "Descuento";
					if (!Util.isEmpty(discount.discountCode, true)) discountDesc += " - " + discount.discountCode;
					olDisc.setDescription(discountDesc);
					olDisc.saveEx();

					lineNo += 10;
				}
				
				// Completion runs only after every line has been saved.
				if(p_AutoComplete) {
					order.setDocAction(MOrder.ACTION_Complete);
					boolean ok = false;
					String msg = null;
					try {
						// Model validators report problems by throwing AdempiereException; the
						// message is kept for the failure report.
						ok = order.processIt(MOrder.ACTION_Complete);
					} catch (AdempiereException e) {	// ADempiere lanza el error de un validador
						msg = e.getMessage();
					}
					// Success needs both a true return from processIt and a resulting Completed
					// status.
					boolean isCompleted = ok && MOrder.STATUS_Completed.equals(order.getDocStatus());
					if (!isCompleted) {
						if (msg == null) msg = order.getProcessMsg();
						try {
							// An incomplete order is deleted with force; if deletion fails the
							// error is only logged and the order is still counted as failed.
							order.delete(true, get_TrxName());
						} catch (Exception ex) {
							log.warning("No se pudo borrar la orden no completada " + order.getDocumentNo() + " - " + ex.getMessage());
						}
						failed++;
						failedDetails.add((orderRef != null ? orderRef : "(sin nombre)")
								+ " | Falló completar: " + (msg != null ? msg : "sin detalle"));
						continue;
					}
					// Saved again so that the completed state is stored.
					order.saveEx();
				}
				
				created++;
			}
			
			// Paginación
			JsonObject pageInfo = optObject(orders, "pageInfo");
			// A missing pageInfo ends the loop; otherwise hasNextPage is read directly.
			hasNext = pageInfo != null && pageInfo.get("hasNextPage").getAsBoolean();
			// The cursor is set only when there is a next page and endCursor is present and not
			// null.
			cursor  = (hasNext && pageInfo.has("endCursor") && !pageInfo.get("endCursor").isJsonNull())
					? pageInfo.get("endCursor").getAsString() : null;
		}
		
		// The HTML text becomes the process result message.
		return buildHtmlSummary(created, skipped, failed, failedDetails, p_AutoAddToPL, importedOrders);
	}
	
	/** Fila del resumen de órdenes importadas */
	private static final class ImportedOrderRow {
		final String docNo;
		final String shopifyRef;
		final Timestamp createdAt;
		final String bpartner;
		ImportedOrderRow(String docNo, String shopifyRef, Timestamp createdAt, String bpartner) {
			this.docNo = docNo;
			this.shopifyRef = shopifyRef;
			this.createdAt = createdAt;
			this.bpartner = bpartner;
		}
	}
	
	// ------------------------------------------------------------
	// HELPERS
	// ------------------------------------------------------------
	
	/** Extrae String de un JsonObject por propiedad; null si no existe */
	private static String optString(JsonObject obj, String prop) {
		if (obj == null || !obj.has(prop) || obj.get(prop).isJsonNull()) return null;
		return obj.get(prop).getAsString();
	}
	
	/** Extrae JsonObject por propiedad; null si no existe */
	private static JsonObject optObject(JsonObject obj, String prop) {
		if (obj == null || !obj.has(prop) || obj.get(prop).isJsonNull()) return null;
		return obj.getAsJsonObject(prop);
	}
	
	/** Extrae BigDecimal de un String en JsonObject; null si no existe o no parsea */
	private static BigDecimal optDecimal(JsonObject obj, String prop) {
		String s = optString(obj, prop);
		if (s == null) return null;
		try { return new BigDecimal(s); } catch (Exception e) { return null; }
	}
	
	// ---------------------------------------------
	// GraphQL Query Builder
	// ---------------------------------------------
	private String buildGraphQLQuery() {
		// Query principal para obtener todos los datos anidados de la orden
		return
				"query ListOrders($first:Int!,$cursor:String,$query:String){" +
						"  orders(first: $first, after: $cursor, query: $query, sortKey: CREATED_AT, reverse: false){" +
						"    edges{" +
						"      cursor" +
						"      node{" +
						"        id name createdAt displayFinancialStatus currencyCode " +
						// Totales
						"        totalPriceSet{ shopMoney{ amount currencyCode } } " +
						// Cliente (BPartner)
						"        customer{ id displayName email } " +
						// Shipping lines (Envío)
						"        shippingLines(first: 100){" +
						"          edges{" +
						"            node{" +
						"              title " +
						"              originalPriceSet{ shopMoney{ amount currencyCode } } " +
						"              discountedPriceSet{ shopMoney{ amount currencyCode } } " +
						"            }" +
						"          }" +
						"        }" +
						// Line items (Productos)
						"        lineItems(first: 100){" +
						"          edges{" +
						"            node{" +
						"              quantity " +
						"              originalUnitPriceSet{ shopMoney{ amount currencyCode } } " +
						"              sku variant{ sku } product{ id title } name " +
						"            }" +
						"          }" +
						"        }" +
						// Discount codes (Descuentos)
						"        discountCode " +
						"        totalDiscountsSet{shopMoney{amount currencyCode}}" +
						// Transactions
						"        transactions{paymentId}" +
						"      }" +
						"    }" +
						"    pageInfo{ hasNextPage endCursor }" +
						"  }" +
						"}";
	}
	
	
	/** Verifica si ya existe una orden con referencia Shopify */
	private boolean existsOrderByExternalRef(String shopifyOrderName) {
		// Matches DocumentNo exactly, among active sales orders of the current client; inactive
		// orders do not block a re-import.
		String where = "IsSOTrx='Y' AND DocumentNo=?";
		return new Query(getCtx(), MOrder.Table_Name, where, get_TrxName())
				.setClient_ID()
				.setOnlyActiveRecords(true)
				.setParameters(shopifyOrderName)
				.match();
	}
	
	/** Obtiene o crea BPartner basado en email */
	private MBPartner getOrCreateBPartnerByEmail(String email, String displayName) {
		
		// A trimmed, lowercased email is the partner's search key, so case or spacing differences
		// map to the same partner; with no email, a time-based key makes a new partner for every
		// such order.
		String key = (Util.isEmpty(email, true) ? ("sin-correo-" + System.currentTimeMillis()) : email.trim().toLowerCase());
		
		// The lookup is limited to the client and does not filter on active records.
		MBPartner bp = new Query(getCtx(), MBPartner.Table_Name, "Value=?", get_TrxName())
				.setClient_ID()
				.setParameters(key)
				.first();
		if (bp != null) return bp;
		
		bp = new MBPartner(getCtx(), 0, get_TrxName());
		bp.setAD_Org_ID(getAD_Org_ID());
		bp.setValue(key);
		
		// Takes the highest group ID whose Value contains "Prospecto" in any case (ILIKE); when
		// none matches, a warning is logged and the group is left unset.
		int group_id = DB.getSQLValue(get_TrxName(),
				"SELECT MAX(C_BP_Group_ID) FROM C_BP_Group "
						+ "WHERE Value ILIKE '%Prospecto%' "
						+ "AND AD_Client_ID=" + getAD_Client_ID());
		
		// Normalises the Shopify display name, for example "ANA  maría" becomes "Ana María".
		displayName = toTitleCase(displayName);
		
		// Without a display name the search key doubles as the name.
		bp.setName(Util.isEmpty(displayName, true) ? (key) : (displayName));
		bp.setIsCustomer(true);

		if(group_id > 0)
			bp.setC_BP_Group_ID(group_id);
		else
			log.warning("No se encuentra Grupo de Socio Prospecto para crear Socio");
		
		// The partner is saved first because the location constructor needs its ID.
		bp.saveEx();
		
		int countryId = p_DefaultCountry_ID > 0
				? p_DefaultCountry_ID
				: MCountry.getDefault(Env.getCtx()).getC_Country_ID();
		
		// Crear location mínima
		MBPartnerLocation bpl = new MBPartnerLocation(bp);
		// Country, region and city are set by column name on the partner location as well as on
		// the address record below.
		bpl.set_ValueOfColumn("C_Country_ID", countryId);
		bpl.set_ValueOfColumn("C_Region_ID", p_DefaultRegion_ID);
		bpl.set_ValueOfColumn("C_City_ID", p_DefaultCity_ID);
		
		bpl.set_ValueOfColumn("Address1", "Shopify (sin dirección)");
		// A placeholder address is built from the default country, region and city, since the
		// import has no address data.
		MLocation location = new MLocation(getCtx(), countryId, p_DefaultRegion_ID, null, get_TrxName());
		location.setC_City_ID(p_DefaultCity_ID);
		location.setAddress1("Shopify (sin dirección)");
		location.saveEx();
		bpl.setC_Location_ID(location.getC_Location_ID());
		
		// The optional segment, sales group and sales rep are set after the first save, so the
		// partner is saved a second time.
		if(p_C_BP_Segment_ID > 0) bp.set_CustomColumn("C_BP_Segment_ID", p_C_BP_Segment_ID);
		if(p_C_BP_SalesGroup_ID > 0) bp.set_CustomColumn("C_BP_SalesGroup_ID", p_C_BP_SalesGroup_ID);
		if(p_BP_SalesRep_ID > 0) bp.setSalesRep_ID(p_BP_SalesRep_ID);
		
		bp.saveEx();
		// The partner location is saved last, after the address it points to has been saved.
		bpl.saveEx();
		
		return bp;
	}
	
	/** Obtiene primera ubicación del BPartner */
	private int getDefaultLocationId(MBPartner bp) {
		// Returns 0 when the partner has no locations; doIt treats that as fatal.
		MBPartnerLocation[] locs = bp.getLocations(false);
		return (locs != null && locs.length > 0) ? locs[0].getC_BPartner_Location_ID() : 0;
	}
	
	/** Obtiene versión de lista vigente por fecha en la lista indicada */
	private int getPriceListVersionId(int priceListId, Timestamp when) {
		// Picks the version with the latest ValidFrom on or before the order date: for versions
		// valid from A and B with A < B <= order date, B wins. DB.getSQLValue reads only the first
		// row and returns -1 when there are no rows.
		String sql = "SELECT plv.M_PriceList_Version_ID " +
				"FROM M_PriceList_Version plv " +
				"WHERE plv.M_PriceList_ID=? AND plv.ValidFrom <= ? " +
				"ORDER BY plv.ValidFrom DESC";
		return DB.getSQLValue(get_TrxName(), sql, priceListId, when);
	}
	
	/** ¿Existe ese producto en la versión indicada? */
	private boolean hasProductPrice(int plvId, int productId) {
		// Only active price records count as present.
		String where = "M_PriceList_Version_ID=? AND M_Product_ID=?";
		return new Query(getCtx(), MProductPrice.Table_Name, where, get_TrxName())
				.setOnlyActiveRecords(true)
				.setParameters(plvId, productId)
				.match();
	}
	
	/** Agrega el producto a la versión de precios con el precio indicado */
	private void createProductPrice(int plvId, int productId, BigDecimal price) {
		// A null price is stored as zero; list, standard and limit prices all get the same value.
		if (price == null) price = BigDecimal.ZERO;
		MProductPrice pp = new MProductPrice(getCtx(), 0, get_TrxName());
		pp.setM_PriceList_Version_ID(plvId);
		pp.setM_Product_ID(productId);
		pp.setPriceList(price);
		pp.setPriceStd(price);
		pp.setPriceLimit(price);
		pp.saveEx();
	}
	
	/** Si ya está, retorna true; si no, agrega (si autoadd) y retorna resultado; si no autoadd y no está → false */
	private boolean ensureProductInPriceList(int plvId, MProduct product, BigDecimal price) {
		// Returns true when a price exists or one was just created; false only when no price
		// exists and auto-add is off.
		if (hasProductPrice(plvId, product.getM_Product_ID())) return true;
		if (p_AutoAddToPL) {
			createProductPrice(plvId, product.getM_Product_ID(), price);
			return true;
		}
		return false;
	}
	
	/** Revisa todos los lineItems; si no se encuentra producto por SKU para ALGUNO → lista de SKU faltantes */
	private Set<String> collectMissingSkus(JsonObject orderNode) {
		// Checks every line item, including those doIt later skips for quantity; results are
		// uppercased and deduplicated, and blank SKUs are reported as "(SKU vacío)".
		Set<String> missing = new HashSet<>();
		if (orderNode == null) return missing;
		
		JsonObject lineItems = optObject(orderNode, "lineItems");
		JsonArray liEdges = (lineItems != null ? lineItems.getAsJsonArray("edges") : null);
		if (liEdges == null) return missing;
		
		for (JsonElement liEdgeElem : liEdges) {
			JsonObject liNode = liEdgeElem.getAsJsonObject().getAsJsonObject("node");
			if (liNode == null) continue;
			
			String sku = optString(liNode, "sku");
			if (sku == null) {
				// Fallback variant.sku
				JsonObject variant = optObject(liNode, "variant");
				sku = optString(variant, "sku");
			}
			
			// Verificamos por SKU
			if (!Util.isEmpty(sku, true) && getProductBySKU(sku) != null) { continue; }
			
			// Uppercasing makes SKUs that differ only in case appear once in the report.
			String key = Util.isEmpty(sku, true) ? "(SKU vacío)" : sku.trim().toUpperCase();
			missing.add(key);
		}
		return missing;
	}
	
	/** Productos que existen pero no están en la versión de precios indicada */
	private Set<String> collectProductsWithoutPrice(JsonObject orderNode, int plvId) {
		// Unresolved SKUs are ignored here because collectMissingSkus has already failed those
		// orders; only resolved products without an active price in the version are reported.
		Set<String> missing = new HashSet<>();
		if (orderNode == null) return missing;
		
		JsonObject lineItems = optObject(orderNode, "lineItems");
		JsonArray liEdges = (lineItems != null ? lineItems.getAsJsonArray("edges") : null);
		if (liEdges == null) return missing;
		
		for (JsonElement liEdgeElem : liEdges) {
			JsonObject liNode = liEdgeElem.getAsJsonObject().getAsJsonObject("node");
			if (liNode == null) continue;
			
			String sku = optString(liNode, "sku");
			if (sku == null) {
				JsonObject variant = optObject(liNode, "variant");
				sku = optString(variant, "sku");
			}
			
			MProduct p = getProductBySKU(sku);
			if (p != null) {
				if (!hasProductPrice(plvId, p.getM_Product_ID())) {
					// The report uses the uppercased SKU, or the product ID when the SKU is blank.
					missing.add((!Util.isEmpty(sku, true)) ? sku.trim().toUpperCase() : ("ID:" + p.getM_Product_ID()));
				}
			}
		}
		return missing;
	}
	
	/** Busca MProduct por Description, Value o SKU (sin distinguir mayúsculas). */
	private MProduct getProductBySKU(String sku) {
		// Tries three exact, case-insensitive matches within the client: Description, then Value,
		// then SKU, returning the first hit; a product whose Description equals the code wins over
		// another whose Value does.
		if(Util.isEmpty(sku, true)) return null;
		String key = sku.trim().toUpperCase();
		// 1) Description
		MProduct p = new Query(getCtx(), MProduct.Table_Name, "UPPER(Description)=?", get_TrxName()).setClient_ID().setParameters(key).first();
		if (p != null) return p;
		
		// 2) Value
		p = new Query(getCtx(), MProduct.Table_Name, "UPPER(Value)=?", get_TrxName()).setClient_ID().setParameters(key).first();
		if (p != null) return p;
		
		// 3) SKU
		p = new Query(getCtx(), MProduct.Table_Name, "UPPER(SKU)=?", get_TrxName()).setClient_ID().setParameters(key).first();
		return p;
	}
	
	// ------------------------------
	// JSON Parse (Usando Gson)
	// ------------------------------
	
	/**
	 * Parsea una cadena JSON a un JsonObject usando Gson.
	 * @param jsonString La cadena JSON a parsear.
	 * @return El objeto JsonObject resultante.
	 * @throws JsonParseException si la cadena JSON es inválida.
	 */
	protected JsonObject parseJson(String jsonString) throws JsonParseException {
		// Throws when the text is not valid JSON or when its top-level value is not an object.
		return new JsonParser().parse(jsonString).getAsJsonObject();
	}
	
	/** Construye un resumen HTML para el Summary del proceso con CSS y tabla detalle con números. */
	private String buildHtmlSummary(int created, int skipped, int failed,
			List<String> failedDetails, boolean autoAddToPL,
			List<ImportedOrderRow> importedOrders) {
		
		// Caps only the imported-orders table; the failures table is always shown in full.
		final int MAX_LIST = 500;
		
		StringBuilder html = new StringBuilder();
		
		// Styles are inlined so the summary renders inside the process result view.
		html.append("<meta charset=\"UTF-8\"/>")
				.append("<style>")
				.append(".card{border:1px solid #e5e7eb;border-radius:10px;padding:16px;background:#fff;}")
				.append("h1{font-size:16px;margin:0 0 12px 0;color:#111827;}")
				.append(".kpi{display:flex;gap:12px;margin:12px 0;flex-wrap:wrap;}")
				.append(".chip{display:inline-flex;align-items:center;gap:6px;border-radius:999px;padding:6px 10px;font-weight:600;}")
				.append(".ok{background:#ecfdf5;color:#065f46;border:1px solid #a7f3d0;}")
				.append(".skip{background:#fff7ed;color:#9a3412;border:1px solid #fed7aa;}")
				.append(".err{background:#fef2f2;color:#991b1b;border:1px solid #fecaca;}")
				.append("details{margin-top:10px;}")
				.append("summary{cursor:pointer;font-weight:600;color:#374151;}")
				.append("ol{margin:8px 0 0 20px;}")
				.append(".note{margin-top:14px;padding:10px 12px;border-radius:8px;background:#f3f4f6;color:#374151;}")
				.append(".mono{font-family:ui-monospace,SFMono-Regular,Menlo,Monaco,Consolas,'Liberation Mono','Courier New',monospace;}")
				.append(".tbl{width:100%;border-collapse:collapse;margin-top:10px;}")
				.append(".tbl th,.tbl td{border:1px solid #e5e7eb;padding:6px 8px;text-align:left;}")
				.append(".tbl thead th{background:#f9fafb;font-weight:700;}")
				.append(".muted{color:#6b7280;}")
				.append("</style>")
				.append("</head>")
				.append("<body>")
				.append("<div class=\"card\">")
				.append("<h1>Resumen ImportShopifyOrdersPOS</h1>")
				.append("<div class=\"kpi\">")
				.append("<span class=\"chip ok\">✔ Órdenes creadas: ").append(created).append("</span>")
				.append("<span class=\"chip skip\">⚠ Omitidas (duplicadas): ").append(skipped).append("</span>")
				.append("<span class=\"chip err\">❌ No importadas: ").append(failed).append("</span>")
				.append("</div>");
		
		// Fallidas con detalle (SKU faltante, producto sin precio, fallo al completar)
		if (failedDetails != null && !failedDetails.isEmpty()) {
			// Failures are listed in the order they happened, with their reasons escaped.
			html.append("<details>")
					.append("<summary>Detalle de órdenes NO importadas</summary>")
					.append("<table class=\"tbl\">")
					.append("<thead><tr>")
					.append("<th>#</th><th>Error</th>")
					.append("</tr></thead><tbody>");
			
			int i = 1;
			for (String d : failedDetails) {
				html.append("<tr>")
						.append("<td>").append(i++).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(d)).append("</td>")
						.append("</tr>");
			}
			html.append("</tbody></table>")
					.append("</details>");
		}
		
		// Detalle de órdenes importadas
		if (importedOrders != null && !importedOrders.isEmpty()) {
			html.append("<details>")
					.append("<summary>Órdenes importadas (").append(importedOrders.size()).append(")</summary>")
					.append("<table class=\"tbl\">")
					.append("<thead><tr>")
					.append("<th>#</th><th>Documento</th><th>Ref. Shopify</th><th>Fecha</th><th>Socio de Negocio</th>")
					.append("</tr></thead><tbody>");
			
			// With 620 imported orders, 500 rows are shown and the note below reports 500 of 620.
			int limit = Math.min(importedOrders.size(), MAX_LIST);
			for (int i = 0; i < limit; i++) {
				ImportedOrderRow r = importedOrders.get(i);
				html.append("<tr>")
						.append("<td>").append(i + 1).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.docNo)).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.shopifyRef != null ? r.shopifyRef : "(sin ref)")).append("</td>")
						.append("<td>").append(r.createdAt != null ? escapeHtml(r.createdAt.toString()) : "&mdash;").append("</td>")
						.append("<td>").append(escapeHtml(r.bpartner != null ? r.bpartner : "(sin BP)")).append("</td>")
						.append("</tr>");
			}
			html.append("</tbody></table>");
			if (importedOrders.size() > MAX_LIST) {
				html.append("<div class=\"muted\">Se muestran los primeros ")
						.append(MAX_LIST).append(" registros de ")
						.append(importedOrders.size()).append(".</div>");
			}
			html.append("</details>");
		}
		
		// Nota de precios
		html.append("<div class=\"note\">")
				.append("<strong>Agregar producto a lista de precio:</strong> ")
				.append(autoAddToPL ? "Activado (se agregan precios automáticamente)." :
						"Desactivado (se bloquean órdenes con productos sin precio).")
				.append("</div>")
				.append("</div>");
		
		
		return html.toString();
	}
	
	/** Escape muy simple para evitar romper HTML si algún string trae caracteres especiales. */
	private static String escapeHtml(String s) {
		// Ampersands are replaced first so the entities produced by the later replacements are not
		// escaped twice; "a<b & c" becomes "a&lt;b &amp; c".
		if (s == null) return "";
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}
	
	/**
	 * Sum of the shipping lines; a null amount is stored as zero so that callers can call signum
	 * safely.
	 */
	private static final class ShippingInfo {
		final BigDecimal amount; // suma en moneda shop
		final String title;      // títulos concatenados
		ShippingInfo(BigDecimal amount, String title) {
			this.amount = (amount == null ? BigDecimal.ZERO : amount);
			this.title = title;
		}
	}
	
	/** Descuento */
	private static final class DiscountInfo {
		/**
		 * A null amount becomes zero, which doIt treats as having no discount line.
		 */
		final BigDecimal amount; // total de descuentos (negativo)
		final String discountCode;      // código de descuento
		DiscountInfo(BigDecimal amount, String discountCode) {
			this.amount = (amount == null ? BigDecimal.ZERO : amount);
			this.discountCode = discountCode;
		}
	}
	
	/** Extrae el envío total (usando discountedPriceSet si hay descuentos; si no, originalPriceSet) */
	private ShippingInfo extractShippingInfo(JsonObject orderNode) {
		// For each shipping line the discounted amount is used when present, otherwise the
		// original. For example, 10.00 discounted to 8.00 plus 2.00 with no discounted price gives
		// 10.00, titled "Express + Gift".
		BigDecimal total = BigDecimal.ZERO;
		StringJoiner titles = new StringJoiner(" + ");
		
		JsonObject shippingLines = optObject(orderNode, "shippingLines");
		JsonArray slEdges = (shippingLines != null ? shippingLines.getAsJsonArray("edges") : null);
		if (slEdges == null) return new ShippingInfo(BigDecimal.ZERO, null);
		
		for (JsonElement slEdgeElem : slEdges) {
			JsonObject slNode = slEdgeElem.getAsJsonObject().getAsJsonObject("node");
			if (slNode == null) continue;
			
			// Título de la línea de envío
			String title = optString(slNode, "title");
			if (!Util.isEmpty(title, true)) titles.add(title);
			
			// Se prefiere el precio con descuento si existe, si no, el original
			BigDecimal ship = null;
			JsonObject dps = optObject(slNode, "discountedPriceSet");
			if (dps != null) {
				JsonObject sMoney = optObject(dps, "shopMoney");
				ship = optDecimal(sMoney, "amount");
			}
			if (ship == null) {
				JsonObject ops = optObject(slNode, "originalPriceSet");
				JsonObject sMoney = optObject(ops, "shopMoney");
				ship = optDecimal(sMoney, "amount");
			}
			
			if (ship != null) total = total.add(ship);
		}
		
		// Returns a null title when no shipping line had a non-blank title.
		return new ShippingInfo(total, titles.length() > 0 ? titles.toString() : null);
	}
	
	/** Extrae el descuento total*/
	private DiscountInfo extractDiscountInfo(JsonObject orderNode) {
		// The order-level discount code; a missing code is replaced with "Descuento".
		String code = optString(orderNode, "discountCode");
		
		JsonObject priceSet = optObject(orderNode, "totalDiscountsSet");
		JsonObject shopMoney = optObject(priceSet, "shopMoney");
		BigDecimal priceDiscount = optDecimal(shopMoney, "amount");
		// Shopify reports the discount total as a positive amount, so 12.00 becomes -12.00 and the
		// discount line subtracts it.
		if (priceDiscount != null) priceDiscount = priceDiscount.negate(); // Si es descuento siempre debe restar.
		return new DiscountInfo(priceDiscount, code != null ? code : "Descuento");
	}
	
	/**
	 * Convierte una cadena a formato Title Case.
	 * Ejemplo: "hola mundo CONTABLE" -> "Hola Mundo Contable"
	 *
	 * @param text La cadena de entrada.
	 * @return La cadena en formato Title Case.
	 */
	public static String toTitleCase(String text) {
		// Null or empty input is returned unchanged. Other input is lowercased, split on runs of
		// whitespace, each word is capitalised, and the words are joined with single spaces, so
		// leading blanks and repeated blanks are dropped.
		if (text == null || text.isEmpty()) {
			return text;
		}
		
		// 1. Convertir todo a minúsculas para empezar desde un punto uniforme
		String[] words = text.toLowerCase().split("\\s+");
		StringBuilder result = new StringBuilder();
		
		for (String word : words) {
			if (!word.isEmpty()) {
				// 2. Capitalizar la primera letra de la palabra
				result.append(Character.toUpperCase(word.charAt(0)))
						.append(word.substring(1))
						.append(" ");
			}
		}
		
		// 3. Eliminar el espacio final y devolver el resultado
		return result.toString().trim();
	}
	
}
