/*
 * Stand-in for the shop server (orders.example, payments.example and shop-api.example), so that
 * the app can be run and tested here. It serves the API and pages of ../shared/SERVER.md over
 * HTTPS on 127.0.0.1:443 from its own data in stubs/shop.json, keeps orders and their carts in
 * memory and computes every answer from them. The test JVM points the host names at this machine
 * (stubs/hosts) and trusts the certificate made at build time. While set down, it answers every
 * request with 503 and no JSON, as a shop that is out of service does.
 */
package uk.co.norsanor.ranchos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry points and page all synchronize on the class, so requests and test calls take turns
 * on the shared static data and orders. The handler sends POSTs under /admin/api/ to call and
 * everything else to page, and answers 503 while down, or 404 when page returns null. Each API
 * call first checks client_id, then dispatches by path. Cart actions: 0 shows the cart, 1 adds one
 * or raises the quantity, 2 lowers it and drops the line at one, 3 drops the line, and 7 sets the
 * order type. placeOrder then closes the order, and make-payment marks it paid.
 */
public class ShopServer {
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    private static HttpsServer server;
    private static JSONObject data;
    private static Map<String, JSONObject> products;
    private static final Map<String, Order> orders = new HashMap<>();
    private static int next_order_id = 1001, next_cart_item_id = 1;
    private static volatile boolean down;

    private static class Order {
        String type = "0", status = "open", payment = "unpaid";
        final Map<String, String[]> items = new LinkedHashMap<>(); // cart item id -> {product id, qty}
        final Map<String, String> details = new HashMap<>();
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("shop.keystore", "target/shop.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ShopServer::handle);
        server.start();
    }

    /** Reloads the shop's data from its file and forgets every order. */
    public static synchronized void reset() throws IOException, JSONException {
        String path = System.getProperty("shop.data", "stubs/shop.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        products = new LinkedHashMap<>();
        JSONArray list = data.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            products.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        orders.clear();
        down = false;
    }

    /** Takes the shop out of service, or puts it back, until the next reset. */
    public static synchronized void down(boolean value) {
        down = value;
    }

    /** What the server holds for an order, as JSON: type, status, payment, details and cart. */
    public static synchronized String order(String order_id) throws JSONException {
        Order order = orders.get(order_id);
        if (order == null) return null;
        return new JSONObject().put("type", order.type).put("status", order.status)
                .put("payment", order.payment).put("details", new JSONObject(order.details))
                .put("cart", cart(order, order.type)).toString();
    }

    /** Answers one API call, as the HTTP handler does for a POST to that path. */
    public static synchronized String call(String path, Map<String, String> form) throws JSONException {
        JSONObject failure = new JSONObject().put("success", false);
        if (!data.getString("client_id").equals(form.get("client_id"))) return failure.toString();
        switch (path) {
            case "/admin/api/settings.php":
                return settings().toString();
            case "/admin/api/new_order.php": {
                String order_id = String.valueOf(next_order_id++);
                orders.put(order_id, new Order());
                return new JSONObject().put("success", true).put("order_id", Integer.parseInt(order_id)).toString();
            }
            case "/admin/api/postcodes.php": {
                JSONObject postcodes = data.getJSONObject("postcodes");
                String first_part = form.get("first_part");
                JSONArray codes = new JSONArray();
                if (first_part == null) {
                    for (Iterator<String> keys = postcodes.keys(); keys.hasNext(); ) codes.put(keys.next());
                } else if (postcodes.has(first_part)) {
                    codes = postcodes.getJSONArray(first_part);
                }
                return new JSONObject().put("codes", codes).toString();
            }
            case "/admin/api/options.php": {
                String parent = form.get("parent");
                if (parent == null || !products.containsKey(parent)) return failure.toString();
                JSONArray children = new JSONArray();
                for (JSONObject product : products.values()) {
                    if (parent.equals(product.optString("parent"))) {
                        children.put(new JSONObject().put("id", product.getString("id"))
                                .put("name", product.getString("name"))
                                .put("description", product.getString("description"))
                                .put("price", product.getString("price"))
                                .put("has_child_items", String.valueOf(hasChildren(product.getString("id")))));
                    }
                }
                return new JSONObject().put("children", children).toString();
            }
            case "/admin/api/cart.php":
                return cartCall(form, failure).toString();
            case "/admin/api/order.php":
                return new JSONObject().put("success", placeOrder(form)).toString();
            default:
                return failure.toString();
        }
    }

    private static JSONObject settings() throws JSONException {
        JSONObject answer = new JSONObject(data.getJSONObject("settings").toString());
        answer.put("schedule", data.getJSONObject("schedule"));
        // Open when the shop's clock falls inside an open shift of today.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(data.getString("timezone")));
        LocalTime time = now.toLocalTime();
        String day = DAYS[now.getDayOfWeek().getValue() % 7];
        boolean is_open = false;
        for (String shift : new String[]{"shift1", "shift2"}) {
            JSONObject hours = data.getJSONObject("schedule").getJSONObject(shift);
            JSONObject today = hours.getJSONObject(day);
            if (hours.getString("enabled").equals("1") && today.getString("open").equals("1")
                    && !time.isBefore(LocalTime.parse(today.getString("start")))
                    && time.isBefore(LocalTime.parse(today.getString("end")))) {
                is_open = true;
            }
        }
        return answer.put("is_open", is_open);
    }

    private static boolean hasChildren(String product_id) {
        for (JSONObject product : products.values()) {
            if (product_id.equals(product.optString("parent"))) return true;
        }
        return false;
    }

    private static JSONObject cartCall(Map<String, String> form, JSONObject failure) throws JSONException {
        Order order = orders.get(String.valueOf(form.get("order_id")));
        if (order == null || !order.status.equals("open")) return failure;
        String action = String.valueOf(form.get("action"));
        String product_id = form.get("product_id");
        String cart_item_id = form.get("cart_item_id");
        String[] item = cart_item_id == null ? null : order.items.get(cart_item_id);
        switch (action) {
            case "0": {
                String type = form.get("type");
                return new JSONObject().put("cart", cart(order, "1".equals(type) || "2".equals(type) ? type : order.type));
            }
            case "1":
                if (product_id == null || !products.containsKey(product_id)) return failure;
                if (cart_item_id != null) {
                    if (item == null || !item[0].equals(product_id)) return failure;
                } else {
                    for (String[] line : order.items.values()) {
                        if (line[0].equals(product_id)) item = line;
                    }
                }
                if (item == null) {
                    order.items.put(String.valueOf(next_cart_item_id++), new String[]{product_id, "1"});
                } else {
                    item[1] = String.valueOf(Integer.parseInt(item[1]) + 1);
                }
                return new JSONObject().put("success", true).put("cart", cart(order, order.type));
            case "2":
            case "3":
                if (item == null || !item[0].equals(product_id)) return failure;
                if (action.equals("2") && Integer.parseInt(item[1]) > 1) {
                    item[1] = String.valueOf(Integer.parseInt(item[1]) - 1);
                } else {
                    order.items.remove(cart_item_id);
                }
                return new JSONObject().put("success", true).put("cart", cart(order, order.type));
            case "7": {
                String type = form.get("type");
                if (!"1".equals(type) && !"2".equals(type)) return failure;
                order.type = type;
                return new JSONObject().put("success", true).put("cart", cart(order, type));
            }
            default:
                return failure;
        }
    }

    /** The cart with its amounts; collection ("1") takes the shop's collection discount. */
    private static JSONObject cart(Order order, String type) throws JSONException {
        JSONArray items = new JSONArray();
        BigDecimal subtotal = BigDecimal.ZERO;
        for (Map.Entry<String, String[]> entry : order.items.entrySet()) {
            JSONObject product = products.get(entry.getValue()[0]);
            String qty = entry.getValue()[1];
            BigDecimal total = new BigDecimal(product.getString("price")).multiply(new BigDecimal(qty));
            subtotal = subtotal.add(total);
            // An option is listed under the name of the product it belongs to.
            JSONObject parent = products.get(product.optString("parent"));
            items.put(new JSONObject().put("id", product.getString("id")).put("cid", entry.getKey())
                    .put("qty", qty).put("total", money(total))
                    .put("name", parent == null ? product.getString("name") : parent.getString("name"))
                    .put("options", parent == null ? "" : "<b>" + product.getString("name") + "</b>"));
        }
        BigDecimal discount = BigDecimal.ZERO;
        if (type.equals("1")) {
            discount = subtotal.multiply(new BigDecimal(data.getString("collection_discount_percent")))
                    .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        }
        return new JSONObject().put("items", items).put("subtotal", money(subtotal))
                .put("discount", money(discount)).put("total", money(subtotal.subtract(discount)));
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Places an open order that has items and what its type needs; marks it placed. */
    private static boolean placeOrder(Map<String, String> form) {
        Order order = orders.get(String.valueOf(form.get("order_id")));
        String type = form.get("type");
        String payment_method = form.get("payment_method");
        if (order == null || !order.status.equals("open") || order.items.isEmpty()
                || !"7".equals(form.get("action"))
                || !("1".equals(type) || "2".equals(type))
                || !("1".equals(payment_method) || "2".equals(payment_method))
                || blank(form.get("mobile"))) {
            return false;
        }
        if (type.equals("2") && (blank(form.get("full_name")) || blank(form.get("address")) || blank(form.get("postcode")))) {
            return false;
        }
        order.type = type;
        order.status = "placed";
        order.details.putAll(form);
        return true;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "text/html", answer;
        try {
            if (down) {
                answer = "Service Unavailable";
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/admin/api/")) {
                type = "application/json";
                answer = call(path, parse(body));
            } else {
                answer = page(path, query, parse(body));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int status = down ? 503 : answer == null ? 404 : 200;
        byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The pages that the app opens in its WebViews. */
    private static synchronized String page(String path, Map<String, String> query, Map<String, String> form) throws JSONException {
        String head = "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width'></head><body>";
        switch (path) {
            case "/admin/api/special_message.php":
                return head + "<p>" + data.getString("special_message") + "</p></body></html>";
            case "/admin/app/order.php": {
                // The app sets order_id and, when the shop is open, is_open after each load.
                StringBuilder menu = new StringBuilder(head).append("<script>var order_id = null; var is_open = false;\n"
                        + "function add(id) {\n"
                        + "  if (!is_open) { location.href = '/admin/app/closed'; return; }\n"
                        + "  fetch('/admin/api/cart.php', {method: 'POST',"
                        + " headers: {'Content-Type': 'application/x-www-form-urlencoded'},"
                        + " body: 'action=1&client_id=" + data.getString("client_id") + "&order_id=' + order_id + '&product_id=' + id})\n"
                        + "    .then(function (r) { return r.json(); })\n"
                        + "    .then(function (j) { location.href = j.success ? '/admin/app/added-to-cart' : '/admin/app/failed'; })\n"
                        + "    .catch(function () { location.href = '/admin/app/failed'; });\n"
                        + "}</script>");
                for (JSONObject product : products.values()) {
                    menu.append(product.has("parent") ? "<p style='margin-left:2em'>" : "<p>")
                            .append(product.getString("name")).append(" &pound;").append(product.getString("price"));
                    if (!hasChildren(product.getString("id"))) {
                        menu.append(" <button onclick=\"add('").append(product.getString("id")).append("')\">Add</button>");
                    }
                    menu.append("</p>");
                }
                return menu.append("</body></html>").toString();
            }
            case "/online-payment/make-payment.php": {
                String order_id = String.valueOf(query.get("order_id"));
                Order order = orders.get(order_id);
                if (order == null || !order.status.equals("placed")) {
                    return head + "<p>No placed order " + order_id + " to pay for.</p></body></html>";
                }
                if (form.containsKey("pay")) {
                    order.payment = "paid";
                    return head + "<script>location.href = '/online-payment/payment-successful.php?order_id=" + order_id
                            + "';</script></body></html>";
                }
                return head + "<p>Order # " + order_id + ": &pound;" + cart(order, order.type).getString("total")
                        + "</p><form method='post'><input type='hidden' name='pay' value='1'>"
                        + "<button>Pay</button></form></body></html>";
            }
            case "/online-payment/payment-successful.php":
                return head + "<p>Payment received.</p></body></html>";
            default:
                return null;
        }
    }
}
