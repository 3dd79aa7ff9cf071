package gateway;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: its venues as the seed gives them (shop, tables, zones, menu,
 * delivery and payment options, documents, contact form, reviews, staff), the shop list, reviews,
 * contact form submissions and the staff's shifts. A venue is seed.venues[i]: "shop" is the Shop
 * JSON, the other keys are the stand-in's own.
 */
class Venues {

    static class Shift {
        String id, staffId, consumerUid, venueUid;
        Date start = new Date();
    }

    private final GatewayServer server;
    final JSONObject modes;
    private final LinkedHashMap<String, JSONObject> venues = new LinkedHashMap<>();
    private final ArrayList<Shift> shifts = new ArrayList<>();
    private final JSONArray submissions = new JSONArray();

    Venues(GatewayServer server, JSONObject seed) throws JSONException {
        this.server = server;
        modes = seed.getJSONObject("user_modes");
        JSONArray list = seed.getJSONArray("venues");

        for (int i = 0; i < list.length(); i++) {
            JSONObject venue = list.getJSONObject(i);
            venues.put(venue.getJSONObject("shop").getString("uid"), venue);
        }
    }

    JSONObject need(String uid) {
        JSONObject venue = uid != null ? venues.get(uid) : null;

        if (venue == null) {
            throw new Fail("Unknown venue.");
        }

        return venue;
    }

    static String uid(JSONObject venue) throws JSONException {
        return venue.getJSONObject("shop").getString("uid");
    }

    static JSONArray list(JSONObject venue, String key) {
        JSONArray list = venue.optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    static JSONObject find(JSONObject venue, String key, String field, String value) throws JSONException {
        JSONArray list = list(venue, key);

        for (int i = 0; value != null && i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(field))) {
                return list.getJSONObject(i);
            }
        }

        return null;
    }

    /**
     * The venue of a QR code's table id, or of a venue's own qrid (a visit without table).
     */
    JSONObject byTid(String tid) throws JSONException {
        for (JSONObject venue : venues.values()) {
            if (find(venue, "tables", "uid", tid) != null || tid != null && tid.equals(venue.getJSONObject("shop").optString("qrid"))) {
                return venue;
            }
        }

        return null;
    }

    /**
     * The venue as a Shop, at a table (with the table's zone's cover charge) or without, rated by
     * its reviews; can_write_review when the consumer (if any) has not reviewed it yet.
     */
    JSONObject shop(JSONObject venue, String tableId, String consumerUid) throws JSONException {
        JSONObject shop = GatewayServer.copy(venue.getJSONObject("shop"));
        JSONArray reviews = list(venue, "reviews");
        int sum = 0;

        for (int i = 0; i < reviews.length(); i++) {
            sum += reviews.getJSONObject(i).getInt("rating");
        }

        shop.put("rating", reviews.length() > 0 ? Math.round((float) sum / reviews.length()) : 0);
        shop.put("rating_count", reviews.length());
        shop.put("can_write_review", consumerUid == null || find(venue, "reviews", "consumer_id", consumerUid) == null);
        JSONObject table = find(venue, "tables", "uid", tableId);

        if (table != null) {
            shop.put("table_id", table.getString("uid"));
            shop.put("table_name", table.getString("name"));
            JSONObject zone = find(venue, "zones", "uid", table.optString("zone_id"));

            if (zone != null) {
                shop.put("zone_cover_charge", zone.optInt("cover_charge")).put("zone_cover_charge_label", zone.opt("cover_charge_label"));
                shop.put("zone_cover_charge_label_bl", zone.opt("cover_charge_label_bl")).put("zone_cover_charge_hint", zone.opt("cover_charge_hint"));
                shop.put("zone_cover_charge_icon_url", zone.opt("cover_charge_icon_url"));
            }
        }

        return shop;
    }

    /**
     * The menu and what goes with it, as order_menu and consumer_shift_checkin answer it.
     */
    JSONObject menuJson(JSONObject venue) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("category", list(venue, "categories"));
        json.put("item", list(venue, "items"));
        json.put("ingredient", list(venue, "ingredients"));
        json.put("quantity_unit", list(venue, "quantity_units"));
        json.put("delivery_option", list(venue, "delivery_options"));
        json.put("document", list(venue, "documents"));
        json.put("payment_method", list(venue, "payment_methods"));
        json.put("contact_form", venue.opt("contact_form"));
        return json;
    }

    boolean isEmployed(String consumerUid) {
        for (JSONObject venue : venues.values()) {
            if (staffId(venue, consumerUid) != null) {
                return true;
            }
        }

        return false;
    }

    Shift openShift(String consumerUid) {
        for (Shift shift : shifts) {
            if (shift.consumerUid.equals(consumerUid)) {
                return shift;
            }
        }

        return null;
    }

    /**
     * Puts the consumer's open shift, if any, on a consumer or shift_start JSON.
     */
    void putShift(JSONObject json, String consumerUid) throws JSONException {
        Shift shift = openShift(consumerUid);

        if (shift != null) {
            json.put("shift_id", shift.id).put("shift_staff_id", shift.staffId).put("shift_start", GatewayServer.format(shift.start));
            json.put("shift_user_appname", need(shift.venueUid).getJSONObject("shop").getString("title")).put("shift_user_id", shift.venueUid);
        }
    }

    Object menu(Request request) throws JSONException {
        // a visit without a table names its venue by uuid only
        JSONObject venue = request.get("tid") != null ? byTid(request.get("tid")) : venues.get(request.get("uuid"));

        if (venue == null) {
            throw new Fail("Unknown table.");
        }

        return menuJson(venue);
    }

    /**
     * With a filter, the venues whose title holds it; without, the consumer's venues (those of
     * their rounds).
     */
    Object shops(Request request) throws JSONException {
        String filter = request.fields.get("filter");
        Accounts.Consumer consumer = filter == null ? server.accounts.auth(request, "uid", "password") : null;
        ArrayList<JSONObject> found = new ArrayList<>();

        for (JSONObject venue : venues.values()) {
            String title = venue.getJSONObject("shop").getString("title");

            if (filter != null ? title.toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT)) : server.orders.hasRounds(consumer.uid, uid(venue))) {
                found.add(venue);
            }
        }

        JSONArray shops = new JSONArray();

        for (JSONObject venue : GatewayServer.page(found, (int) request.number("offset", 0))) {
            shops.put(shop(venue, null, null));
        }

        return new JSONObject().put("user", shops);
    }

    Object modes() throws JSONException {
        return new JSONObject().put("user", modes);
    }

    /**
     * Newest first, 20 a page: after the review uid (the cursor), or before it with newer=1.
     */
    Object reviews(Request request) throws JSONException {
        JSONArray reviews = list(need(request.need("uuid")), "reviews");
        ArrayList<JSONObject> all = new ArrayList<>();
        int cursor = -1;

        for (int i = 0; i < reviews.length(); i++) {
            all.add(reviewJson(reviews.getJSONObject(i)));
            cursor = reviews.getJSONObject(i).getString("uid").equals(request.get("uid")) ? i : cursor;
        }

        boolean newer = "1".equals(request.get("newer"));
        ArrayList<JSONObject> page = cursor < 0 ? GatewayServer.page(all, 0) : newer ? new ArrayList<>(all.subList(Math.max(0, cursor - 20), cursor)) : GatewayServer.page(all, cursor + 1);
        return new JSONObject().put("review", new JSONArray(page));
    }

    Object review(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.auth(request, "uid", "password");
        JSONObject venue = need(request.need("uuid"));
        int rating = (int) Math.round(request.number("rating", 0));

        if (rating < 10 || rating > 50) {
            throw new Fail("Please give one to five stars.");
        }

        if (find(venue, "reviews", "consumer_id", consumer.uid) != null) {
            throw new Fail("You have already reviewed this venue.");
        }

        JSONObject review = new JSONObject().put("uid", server.nextId("R")).put("consumer_id", consumer.uid).put("author", consumer.name);
        review.put("title", request.need("title")).put("text", request.get("text")).put("date", GatewayServer.format(new Date())).put("rating", rating);
        JSONArray reviews = list(venue, "reviews");
        JSONArray newest = new JSONArray().put(review);

        for (int i = 0; i < reviews.length(); i++) {
            newest.put(reviews.get(i));
        }

        venue.put("reviews", newest);
        JSONObject shop = shop(venue, null, consumer.uid);
        JSONObject user = new JSONObject().put("rating", shop.getInt("rating")).put("rating_count", shop.getInt("rating_count"));
        return new JSONObject().put("user", user).put("review", reviewJson(review));
    }

    /**
     * Checks the fields the form asks for and keeps the submission; the result is the message the
     * app shows.
     */
    Object contactForm(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.optionalAuth(request, "consumer_id", "consumer_password");
        JSONObject venue = need(request.need("uuid"));
        JSONObject form = venue.optJSONObject("contact_form");

        if (form == null || !form.getString("uid").equals(request.need("uid"))) {
            throw new Fail("Unknown form.");
        }

        JSONObject data = request.json("data");
        JSONArray fields = form.getJSONArray("fields");

        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String value = data.optString(field.getString("name")).trim();

            if (field.getString("type").startsWith("text")) {
                continue;
            }

            if (field.optBoolean("mandatory") && value.isEmpty()) {
                throw new Fail("Please fill in " + field.optString("label", field.getString("name")) + ".");
            }

            if (field.getString("type").equals("email") && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Fail("Please enter a valid e-mail address.");
            }
        }

        submissions.put(new JSONObject().put("venue", uid(venue)).put("consumer_id", consumer != null ? consumer.uid : null).put("date", GatewayServer.format(new Date())).put("data", data));
        return "Thank you, we will get back to you.";
    }

    Object employers(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.auth(request, "uid", "password");
        JSONArray employers = new JSONArray();

        for (JSONObject venue : venues.values()) {
            if (staffId(venue, consumer.uid) != null) {
                employers.put(shop(venue, null, null));
            }
        }

        return new JSONObject().put("employer", employers);
    }

    Object startShift(Request request) throws JSONException {
        Accounts.Consumer consumer = server.accounts.auth(request, "uid", "password");
        JSONObject venue = need(request.need("eid"));
        String staffId = staffId(venue, consumer.uid);

        if (staffId == null) {
            throw new Fail("You are not on the staff of this venue.");
        }

        Shift shift = openShift(consumer.uid);

        if (shift == null || !shift.venueUid.equals(uid(venue))) {
            // a shift at another venue ends here
            shifts.remove(shift);
            shift = new Shift();
            shift.id = server.nextId("SH");
            shift.staffId = staffId;
            shift.consumerUid = consumer.uid;
            shift.venueUid = uid(venue);
            shifts.add(shift);
        }

        JSONObject json = new JSONObject();
        putShift(json, consumer.uid);
        return json;
    }

    Object shiftCheckin(Request request) throws JSONException {
        JSONObject venue = shiftVenue(request);
        JSONObject json = menuJson(venue).put("user", shop(venue, null, null)).put("zone", list(venue, "zones"));
        return json.put("table", tables(venue, null)).put("table_update_interval", 20);
    }

    Object tableUpdate(Request request) throws JSONException {
        JSONObject venue = shiftVenue(request);

        if (find(venue, "zones", "uid", request.need("zid")) == null) {
            throw new Fail("Unknown zone.");
        }

        return new JSONObject().put("table", tables(venue, request.need("zid")));
    }

    Object endShift(Request request) {
        Accounts.Consumer consumer = server.accounts.auth(request, "uid", "password");
        Shift shift = openShift(consumer.uid);

        if (shift == null || request.get("eid") != null && !shift.venueUid.equals(request.get("eid"))) {
            throw new Fail("There is no shift to end.");
        }

        shifts.remove(shift);
        return true;
    }

    /**
     * The venue of the staff member's open shift (consumer_id, consumer_password, user_id).
     */
    JSONObject shiftVenue(Request request) {
        Accounts.Consumer consumer = server.accounts.auth(request, "consumer_id", "consumer_password");
        Shift shift = openShift(consumer.uid);

        if (shift == null || request.get("user_id") != null && !shift.venueUid.equals(request.get("user_id"))) {
            throw new Fail("Please start your shift first.");
        }

        return need(shift.venueUid);
    }

    private JSONArray tables(JSONObject venue, String zoneId) throws JSONException {
        JSONArray tables = list(venue, "tables");
        JSONArray json = new JSONArray();

        for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.getJSONObject(i);

            if (zoneId == null || zoneId.equals(table.optString("zone_id"))) {
                json.put(server.orders.tableState(uid(venue), GatewayServer.copy(table)));
            }
        }

        return json;
    }

    private static String staffId(JSONObject venue, String consumerUid) {
        try {
            JSONObject staff = find(venue, "staff", "consumer_id", consumerUid);
            return staff != null ? staff.getString("uid") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject reviewJson(JSONObject review) throws JSONException {
        JSONObject json = GatewayServer.copy(review);
        json.remove("consumer_id");
        return json;
    }
}
