/*
 * Keeps visits (sessions), their rounds, pending online payments and notifications in memory, and
 * reaches Venues and Accounts through the server. A check-in with a table's uid reuses that
 * table's open session, or opens one. Any other tid opens a session without a table. Each check-in
 * gives the device a new did, and later guest commands find the session by sid and did, failing
 * once checkout has closed it. Each submitted round is priced by Pricing and starts at status 0,
 * unpaid. Status values index TYPES, and 6 and 7 count as cancelled. Submitting, cancelling,
 * setStatus, a payment and a dropped payment each append a notification for the round's session.
 * Its payload holds a copy of the round or a list with its uid, and devices read those
 * notifications they have not yet marked seen. Staff on shift can submit rounds to a table of
 * their venue and act on that venue's rounds.
 */
package gateway;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: visits (sessions: sid, with one did per device that checked in),
 * their rounds (an Order JSON as the app reads it, priced here from the menu), online payments,
 * the consumers' history and the notifications each change to a round makes.
 */
class Orders {

    static class Session {
        String uid, sid, venueUid, tableId;
        final LinkedHashSet<String> dids = new LinkedHashSet<>();
        final ArrayList<Round> rounds = new ArrayList<>();
        boolean open = true;
        Date date = new Date();
    }

    static class Round {
        String uid, consumerUid, did;
        Session session;
        JSONObject order;
    }

    private static class Payment {
        String uid;
        Round round;
    }

    private static class Notification {
        String nid;
        Session session;
        JSONObject payload;
        final HashSet<String> seenBy = new HashSet<>();
    }

    static final String[] TYPES = {"order_new", "order_cashier", "order_prepare", "order_done", "order_done", "order_reject", "order_cancel", "order_cancel"};
    private static final int CANCELED = 6;

    private final GatewayServer server;
    private final ArrayList<Session> sessions = new ArrayList<>();
    private final HashMap<String, Round> rounds = new HashMap<>();
    private final HashMap<String, Payment> payments = new HashMap<>();
    private final ArrayList<Notification> notifications = new ArrayList<>();

    Orders(GatewayServer server) {
        this.server = server;
    }

    /**
     * Opens a visit by a QR code's table id (joining the table's open session) or by a venue's
     * qrid (a visit without table). A venue with login_required wants a consumer's credentials.
     */
    Object checkin(Request request) throws JSONException {
        String tid = request.need("tid");
        JSONObject venue = server.venues.byTid(tid);

        if (venue == null) {
            throw new Fail("Unknown table. Please scan the code on your table again.");
        }

        Accounts.Consumer consumer = loginIfRequired(request, venue);
        String tableId = Venues.find(venue, "tables", "uid", tid) != null ? tid : null;
        Session session = tableId != null ? tableSession(Venues.uid(venue), tableId) : null;

        session = session != null ? session : newSession(Venues.uid(venue), tableId);
        String did = server.nextId("D") + "-" + UUID.randomUUID().toString().substring(0, 8);
        session.dids.add(did);
        return sessionJson(venue, session, did, consumer);
    }

    Object recover(Request request) throws JSONException {
        Session session = session(request.need("sid"), request.need("did"));
        return sessionJson(server.venues.need(session.venueUid), session, request.need("did"), null);
    }

    Object checkout(Request request) {
        Session session = session(request.need("sid"), request.need("did"));
        session.open = false;
        return true;
    }

    /**
     * Stores a round of the guest's session (sid, did), or of a table (tid) for staff on shift at
     * its venue. Every line is priced from the menu (see Pricing).
     */
    Object submit(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.optionalAuth(request, "consumer_id", "consumer_password");
        Session session;

        if (request.get("sid") != null || consumer == null) {
            session = session(request.need("sid"), request.need("did"));
        } else {
            JSONObject venue = server.venues.shiftVenue(request);

            if (Venues.find(venue, "tables", "uid", request.need("tid")) == null) {
                throw new Fail("Unknown table.");
            }

            session = tableSession(Venues.uid(venue), request.get("tid"));
            session = session != null ? session : newSession(Venues.uid(venue), request.get("tid"));
        }

        JSONObject venue = server.venues.need(session.venueUid);
        loginIfRequired(request, venue);
        Round round = new Round();
        round.uid = server.nextId("O");
        round.session = session;
        round.did = request.get("did");
        round.consumerUid = consumer != null ? consumer.uid : null;
        round.order = Pricing.price(venue, session.tableId, request.json("data"));
        round.order.put("uid", round.uid).put("status", 0).put("paid", false).put("date", GatewayServer.format(new Date()));
        session.rounds.add(round);
        rounds.put(round.uid, round);
        return new JSONObject().put("order", round.order).put("notification", notify(round, TYPES[0], round.order));
    }

    /**
     * Cancels a round that the kitchen has not taken yet.
     */
    Object cancel(Request request) throws JSONException {
        Round round = round(request);
        int status = round.order.getInt("status");

        if (status == CANCELED || status == CANCELED + 1) {
            throw new Fail("This order is already cancelled.");
        }

        if (status > 1 || round.order.getBoolean("paid")) {
            throw new Fail("This order is already being prepared and can no longer be cancelled.");
        }

        setStatus(round, CANCELED);
        round.order.put("total", 0);
        return new JSONObject().put("order", round.order).put("notification", notify(round, TYPES[CANCELED], round.order));
    }

    /**
     * Opens an online payment for a round that is due and whose payment option (or the retry
     * option payment_method_id) is of type paypal; a paid round answers the round.
     */
    Object createPayment(Request request) throws JSONException {
        Round round = round(request);

        if (round.order.getBoolean("paid")) {
            return new JSONObject().put("order", round.order);
        }

        if (round.order.getInt("status") >= CANCELED) {
            throw new Fail("This order was cancelled.");
        }

        JSONObject venue = server.venues.need(round.session.venueUid);
        String code = request.get("payment_method_id") != null ? request.get("payment_method_id") : Pricing.paymentCode(round.order);
        JSONObject option = Venues.find(venue, "payment_methods", "code", code);

        if (option == null || !"paypal".equals(option.optString("type"))) {
            throw new Fail("This order is not paid in the app.");
        }

        Payment payment = new Payment();
        payment.uid = server.nextId("P");
        payment.round = round;
        payments.put(payment.uid, payment);
        JSONObject json = new JSONObject().put("uid", payment.uid).put("method", option.getString("type")).put("reference", round.uid);
        json.put("number", String.format("PAY-%06d", Integer.parseInt(payment.uid.substring(1))));
        json.put("details", "Order " + round.uid + " at " + venue.getJSONObject("shop").getString("title"));
        json.put("amount", round.order.getInt("total")).put("client_token", "sandbox-" + UUID.randomUUID());
        return new JSONObject().put("order_payment", json).put("payment_method", option);
    }

    /**
     * Pays the round when data holds the provider's nonce.
     */
    Object submitPayment(Request request) throws JSONException {
        Payment payment = payment(request);
        String nonce = request.get("data") != null ? request.json("data").optString("nonce") : "";

        if (nonce.isEmpty()) {
            throw new Fail("The payment was not accepted.");
        }

        payments.remove(payment.uid);
        payment.round.order.put("paid", true);
        notify(payment.round, "order_paid", new JSONArray().put(payment.round.uid));
        return new JSONObject().put("order", payment.round.order);
    }

    Object cancelPayment(Request request) throws JSONException {
        Payment payment = payment(request);
        payments.remove(payment.uid);
        notify(payment.round, "order_payment_cancel", new JSONArray().put(payment.round.uid));
        return true;
    }

    /**
     * The consumer's visits, newest first, 20 a page from offset.
     */
    Object sessions(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.auth(request, "uid", "password");
        ArrayList<Session> visited = new ArrayList<>();

        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (!own(sessions.get(i), consumer.uid).isEmpty()) {
                visited.add(sessions.get(i));
            }
        }

        JSONArray list = new JSONArray();

        for (Session session : GatewayServer.page(visited, (int) request.number("offset", 0))) {
            list.put(historyJson(session, consumer.uid));
        }

        return new JSONObject().put("session", list);
    }

    Object sessionOrders(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.auth(request, "uid", "password");

        for (Session session : sessions) {
            if (session.uid.equals(request.need("session_id")) && !own(session, consumer.uid).isEmpty()) {
                JSONArray list = new JSONArray();
                ArrayList<Round> mine = own(session, consumer.uid);

                // newest first, as the app numbers them
                for (int i = mine.size() - 1; i >= 0; i--) {
                    list.put(mine.get(i).order);
                }

                JSONObject info = new JSONObject().put("in_app_payments", inAppPayments(session));
                return new JSONObject().put("order", list).put("session", info);
            }
        }

        throw new Fail("Unknown visit.");
    }

    /**
     * The notifications of the device's (did's) sessions that it has not marked seen, of the
     * venue uuid if given.
     */
    Object notifications(Request request) throws JSONException {
        server.accounts.optionalAuth(request, "uid", "password");
        String did = request.need("did");
        JSONArray list = new JSONArray();

        for (Notification notification : notifications) {
            if (notification.session.dids.contains(did) && !notification.seenBy.contains(did) && (request.get("uuid") == null || request.get("uuid").equals(notification.session.venueUid))) {
                list.put(GatewayServer.copy(notification.payload).put("nid", notification.nid));
            }
        }

        return new JSONObject().put("notification", list);
    }

    Object seen(Request request) {
        String did = request.need("did");

        for (String nid : request.need("nids").split(",")) {
            for (Notification notification : notifications) {
                if (notification.nid.equals(nid.trim())) {
                    notification.seenBy.add(did);
                }
            }
        }

        return true;
    }

    boolean setStatus(String orderUid, int status) {
        Round round = rounds.get(orderUid);

        if (round == null || status < 0 || status >= TYPES.length) {
            return false;
        }

        try {
            setStatus(round, status);
            notify(round, TYPES[status], round.order);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        return true;
    }

    boolean setLineStatus(String orderUid, int line, int status) {
        Round round = rounds.get(orderUid);

        if (round == null) {
            return false;
        }

        try {
            round.order.getJSONArray("lines").getJSONObject(line).put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        return true;
    }

    boolean hasRounds(String consumerUid, String venueUid) {
        for (Round round : rounds.values()) {
            if (consumerUid.equals(round.consumerUid) && round.session.venueUid.equals(venueUid)) {
                return true;
            }
        }

        return false;
    }

    boolean canWriteReview(String sid, String did, String consumerUid) throws JSONException {
        for (Session session : sessions) {
            if (session.sid.equals(sid) && session.dids.contains(did)) {
                return server.venues.shop(server.venues.need(session.venueUid), null, consumerUid).getBoolean("can_write_review");
            }
        }

        return false;
    }

    /**
     * A table's state for staff: the status of its latest round, whether all is paid, and the
     * rounds of its open session.
     */
    JSONObject tableState(String venueUid, JSONObject table) throws JSONException {
        Session session = tableSession(venueUid, table.getString("uid"));
        JSONArray list = new JSONArray();
        boolean paid = session != null && session.rounds.size() > 0;

        for (Round round : session != null ? session.rounds : new ArrayList<Round>()) {
            list.put(round.order);
            paid = paid && (round.order.getBoolean("paid") || round.order.getInt("status") >= CANCELED);
            table.put("status", round.order.getInt("status"));
        }

        return table.put("paid", paid).put("order", list);
    }

    private Session newSession(String venueUid, String tableId) {
        Session session = new Session();
        session.uid = server.nextId("S");
        session.sid = UUID.randomUUID().toString().replace("-", "");
        session.venueUid = venueUid;
        session.tableId = tableId;
        sessions.add(session);
        return session;
    }

    private Session tableSession(String venueUid, String tableId) {
        for (Session session : sessions) {
            if (session.open && session.venueUid.equals(venueUid) && tableId.equals(session.tableId)) {
                return session;
            }
        }

        return null;
    }

    private Session session(String sid, String did) {
        for (Session session : sessions) {
            if (session.open && session.sid.equals(sid) && session.dids.contains(did)) {
                return session;
            }
        }

        throw new Fail("Your visit has ended. Please scan the code on your table again.");
    }

    private Accounts.Consumer loginIfRequired(Request request, JSONObject venue) {
        Accounts.Consumer consumer = server.accounts.optionalAuth(request, "consumer_id", "consumer_password");

        if (venue.optBoolean("login_required") && (consumer == null || !consumer.verified)) {
            throw new Fail("Please log in to order here.", "login_required");
        }

        return consumer;
    }

    /**
     * The round named by uid, if the request may act on it: from a device of its session, as
     * the consumer who ordered it, or as staff on shift at its venue.
     */
    private Round round(Request request) {
        Round round = rounds.get(request.need("uid"));
        Accounts.Consumer consumer = server.accounts.optionalAuth(request, "consumer_id", "consumer_password");

        if (round == null) {
            throw new Fail("Unknown order.");
        }

        boolean device = round.session.sid.equals(request.get("sid")) && round.session.dids.contains(request.get("did"));
        boolean owner = consumer != null && consumer.uid.equals(round.consumerUid);
        Venues.Shift shift = consumer != null ? server.venues.openShift(consumer.uid) : null;

        if (!device && !owner && (shift == null || !shift.venueUid.equals(round.session.venueUid))) {
            throw new Fail("This order is not yours.");
        }

        return round;
    }

    private Payment payment(Request request) {
        server.accounts.optionalAuth(request, "consumer_id", "consumer_password");
        Payment payment = payments.get(request.need("uid"));

        if (payment == null) {
            throw new Fail("Unknown payment.");
        }

        return payment;
    }

    private static void setStatus(Round round, int status) throws JSONException {
        round.order.put("status", status);
        JSONArray lines = round.order.getJSONArray("lines");

        for (int i = 0; i < lines.length(); i++) {
            lines.getJSONObject(i).put("status", status);
        }
    }

    private JSONObject notify(Round round, String type, Object data) throws JSONException {
        Notification notification = new Notification();
        notification.nid = server.nextId("N");
        notification.session = round.session;
        notification.payload = new JSONObject().put("type", type).put("user_uid", round.session.venueUid).put("session_id", round.session.sid);
        notification.payload.put("date", GatewayServer.format(new Date())).put("data", data instanceof JSONObject ? GatewayServer.copy((JSONObject) data) : data);

        if (round.session.tableId == null) {
            notification.payload.put(round.order.has("address") ? "is_delivery" : "is_take_away", true);
        }

        notifications.add(notification);
        return notification.payload;
    }

    private JSONObject sessionJson(JSONObject venue, Session session, String did, Accounts.Consumer consumer) throws JSONException {
        JSONArray list = new JSONArray();

        for (Round round : session.rounds) {
            list.put(round.order);
        }

        JSONObject json = new JSONObject().put("user", server.venues.shop(venue, session.tableId, consumer != null ? consumer.uid : null));
        return json.put("sid", session.sid).put("did", did).put("order", list);
    }

    private JSONObject historyJson(Session session, String consumerUid) throws JSONException {
        JSONObject shop = server.venues.shop(server.venues.need(session.venueUid), session.tableId, null);
        ArrayList<Round> mine = own(session, consumerUid);
        Round last = mine.get(mine.size() - 1);
        int total = 0;
        boolean paid = true;

        for (Round round : mine) {
            total += round.order.getInt("total");
            paid = paid && (round.order.getBoolean("paid") || round.order.getInt("status") >= CANCELED);
        }

        JSONObject json = new JSONObject();
        json.put("uid", session.uid);
        json.put("sid", session.sid);
        json.put("did", last.did);
        json.put("uuid", session.venueUid);
        json.put("bar_name", shop.getString("title"));
        json.put("table_id", shop.opt("table_id"));
        json.put("table_name", shop.opt("table_name"));
        json.put("logo_url", shop.getString("logo_url"));
        json.put("last_modified", shop.getString("last_modified"));
        json.put("currency", shop.optString("currency", "\u20ac"));
        json.put("color", shop.getString("color_fg"));
        json.put("date", GatewayServer.format(session.date));
        json.put("order_count", mine.size());
        json.put("total", total);
        json.put("in_app_payments", inAppPayments(session));
        json.put("paid", paid);
        json.put("status", last.order.getInt("status"));
        json.put("address", last.order.opt("address"));
        return json;
    }

    private ArrayList<Round> own(Session session, String consumerUid) {
        ArrayList<Round> mine = new ArrayList<>();

        for (Round round : session.rounds) {
            if (consumerUid.equals(round.consumerUid)) {
                mine.add(round);
            }
        }

        return mine;
    }

    private boolean inAppPayments(Session session) throws JSONException {
        JSONArray options = Venues.list(server.venues.need(session.venueUid), "payment_methods");

        for (int i = 0; i < options.length(); i++) {
            if ("paypal".equals(options.getJSONObject(i).optString("type"))) {
                return true;
            }
        }

        return false;
    }
}
