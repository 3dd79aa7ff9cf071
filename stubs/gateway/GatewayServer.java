package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (its gateway.php), which cannot be had here: a small working
 * replacement written from the app's callers (OrderGateway and the tasks of its data package), on
 * the JDK's HTTP server and org.json. State lives in memory, seeded from ROOT/seed.json.
 *
 * POST /gateway.php takes the app's form fields and answers {"result": ...} on success and
 * {"error": "..."} on failure, with "login_required": true or "sync": true where the app reads
 * them. GET /gateway.php?cmd=terms&amp;lang=xx gives ROOT/terms.pdf (one document for every
 * language); GET /images/NAME gives ROOT/images/NAME and /uploads/NAME a consumer's uploaded
 * picture. URLs are kept as paths ("/images/logo.png") and made absolute from the request's Host
 * header in each answer (every value of a key ending in "url" that starts with "/").
 *
 * The commands are handled by Accounts (consumers, codes, addresses, pictures), Venues (venues,
 * menu, shops, reviews, contact form, staff shifts) and Orders (sessions, rounds, payments,
 * history, notifications). No SMS can be sent here: verification codes and reset passwords are
 * printed to the console and kept for lastCode. Shapes the app leaves open:
 * - notification_info answers result.notification[]: the notifications of the sessions the
 *   device (did) checked in to that it has not marked seen, each the payload as
 *   OrderGateway.handleNotification reads it (type, user_uid = venue uid, session_id = sid,
 *   data, and is_take_away or is_delivery for a round without table) plus "nid" and "date";
 *   notification_seen (nids, did) marks them. order_submit and order_cancel also answer their
 *   payload as result.notification.
 * - Types by round status (0 to 7): order_new, order_cashier, order_prepare, order_done,
 *   order_done, order_reject, order_cancel, order_cancel; a paid round makes order_paid (data =
 *   [round uid]), a dropped online payment order_payment_cancel.
 *
 * Manual run, from the project folder (port 8765 unless given):
 * mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt &amp;&amp;
 * java -cp target/classes:$(cat target/cp.txt) gateway.GatewayServer 8765
 */
public class GatewayServer {

    /**
     * The stand-in's files (seed.json, terms.pdf, images/), relative to the working directory.
     */
    public static final String ROOT = "stubs/gateway";

    final Accounts accounts;
    final Venues venues;
    final Orders orders;
    final File uploads;
    private final HttpServer http;
    // above every id of the seed
    private int lastId = 1000;
    private final HashMap<String, Integer> asked = new HashMap<>();

    private GatewayServer(int port) throws IOException {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "seed.json").toPath()), StandardCharsets.UTF_8));
            accounts = new Accounts(this, seed);
            venues = new Venues(this, seed);
        } catch (JSONException e) {
            throw new IOException("Unreadable seed: " + e, e);
        }

        orders = new Orders(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        uploads = Files.createTempDirectory("gateway-uploads").toFile();
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public static GatewayServer start(int port) throws IOException {
        GatewayServer server = new GatewayServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);

        for (File file : uploads.listFiles()) {
            file.delete();
        }

        uploads.delete();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("gateway stand-in listening on http://127.0.0.1:" + port + "/gateway.php");
        Thread.currentThread().join();
    }

    /**
     * The last verification code or reset password "sent" to this phone, or null.
     */
    public synchronized String lastCode(String phone) {
        return accounts.lastCode(phone);
    }

    /**
     * Changes a round's status (Order.OrderStatus values 0 to 7) as the venue's staff would, with
     * its notification. False when there is no such round.
     */
    public synchronized boolean setRoundStatus(String orderUid, int status) {
        return orders.setStatus(orderUid, status);
    }

    /**
     * Changes the status of one line (by its place) of a round, as staff that reject one item do.
     * False when there is no such round.
     */
    public synchronized boolean setLineStatus(String orderUid, int line, int status) {
        return orders.setLineStatus(orderUid, line, status);
    }

    /**
     * Offers take-away and delivery in the app, as seeded, or (false) only orders at a scanned
     * table.
     */
    public synchronized void offerRemoteOrders(boolean offered) throws JSONException {
        venues.modes.put("option_take_away", offered).put("option_delivery", offered);
    }

    /**
     * How many times the app has sent the command cmd.
     */
    public synchronized int asked(String cmd) {
        return asked.getOrDefault(cmd, 0);
    }

    synchronized String nextId(String prefix) {
        return prefix + (++lastId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host != null ? host : "127.0.0.1:" + http.getAddress().getPort();
        Request request;

        if (path.equals("/gateway.php") && exchange.getRequestMethod().equals("POST")) {
            request = new Request(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), "http://" + host);
        } else if (path.equals("/gateway.php")) {
            request = new Request(parseForm(exchange.getRequestURI().getRawQuery()), "http://" + host);

            if ("terms".equals(request.get("cmd"))) {
                send(exchange, 200, "application/pdf", Files.readAllBytes(new File(ROOT, "terms.pdf").toPath()));
                return;
            }
        } else {
            String name = path.substring(path.lastIndexOf('/') + 1);
            File file = path.equals("/images/" + name) ? new File(ROOT + "/images", name) : path.equals("/uploads/" + name) ? new File(uploads, name) : null;

            if (file == null || !name.matches("[\\w-]+\\.(png|jpg|jpeg)") || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
            }

            return;
        }

        send(exchange, 200, "application/json; charset=UTF-8", answer(request).toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(Request request) {
        JSONObject reply = new JSONObject();

        try {
            try {
                Object result;

                synchronized (this) {
                    result = dispatch(request);
                }

                reply.put("result", result);
            } catch (Fail e) {
                reply.put("error", e.getMessage());

                if (e.flag != null) {
                    reply.put(e.flag, true);
                }
            } catch (JSONException | RuntimeException e) {
                System.err.println("gateway: " + request.fields.get("cmd") + ": " + e);
                reply = new JSONObject().put("error", "Malformed request: " + e.getMessage());
            }

            reply = new JSONObject(reply.toString());
            absolutize(reply, request.base);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        return reply;
    }

    private Object dispatch(Request request) throws JSONException {
        String cmd = request.need("cmd");
        asked.merge(cmd, 1, Integer::sum);

        switch (cmd) {
            case "consumer_register": return accounts.register(request);
            case "consumer_verification_code_request": return accounts.requestCode(request);
            case "consumer_verification_code_submission": return accounts.submitCode(request);
            case "consumer_login": return accounts.login(request);
            case "consumer_reset_password": return accounts.resetPassword(request);
            case "consumer_name": return accounts.changeName(request);
            case "consumer_phone": return accounts.changePhone(request);
            case "consumer_password": return accounts.changePassword(request);
            case "consumer_image": return accounts.image(request);
            case "consumer_image_upload": return accounts.imageUpload(request);
            case "consumer_logout": return accounts.logout(request);
            case "consumer_address": return accounts.saveAddress(request);
            case "consumer_addresses": return accounts.addresses(request);
            case "consumer_address_delete": return accounts.deleteAddress(request);
            case "order_menu": return venues.menu(request);
            case "consumer_shops": return venues.shops(request);
            case "user_modes": return venues.modes();
            case "user_reviews": return venues.reviews(request);
            case "user_review": return venues.review(request);
            case "user_contact_form": return venues.contactForm(request);
            case "consumer_employers": return venues.employers(request);
            case "consumer_shift_start": return venues.startShift(request);
            case "consumer_shift_checkin": return venues.shiftCheckin(request);
            case "consumer_shift_table_update": return venues.tableUpdate(request);
            case "consumer_shift_end": return venues.endShift(request);
            case "order_checkin": return orders.checkin(request);
            case "order_recover_session": return orders.recover(request);
            case "order_checkout": return orders.checkout(request);
            case "order_submit": return orders.submit(request);
            case "order_cancel": return orders.cancel(request);
            case "order_payment_create": return orders.createPayment(request);
            case "order_payment_submit": return orders.submitPayment(request);
            case "order_payment_cancel": return orders.cancelPayment(request);
            case "consumer_sessions": return orders.sessions(request);
            case "consumer_session_orders": return orders.sessionOrders(request);
            case "notification_info": return orders.notifications(request);
            case "notification_seen": return orders.seen(request);
            default: throw new Fail("Unknown command " + cmd + ".");
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * A copy of a list's page: at most 20 entries from offset on.
     */
    static <T> ArrayList<T> page(ArrayList<T> list, int offset) {
        return new ArrayList<>(list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + 20, list.size())));
    }

    static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    private static Map<String, String> parseForm(String body) {
        HashMap<String, String> fields = new HashMap<>();

        for (String pair : body == null ? new String[0] : body.split("&")) {
            int equals = pair.indexOf('=');

            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        return fields;
    }

    private static void absolutize(Object value, String base) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            json.keys().forEachRemaining(keys::add);

            for (String key : keys) {
                Object child = json.get(key);

                if (child instanceof String && key.endsWith("url") && ((String) child).startsWith("/")) {
                    json.put(key, base + child);
                } else {
                    absolutize(child, base);
                }
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                absolutize(((JSONArray) value).get(i), base);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
