package gateway;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: prices a submitted round (an Order JSON) from the venue's menu.
 * An item line costs (item price + prices of the ingredients selected and not included) x
 * quantity x (the quantity factor for an item sold by unit, else 1); the cover charge line costs
 * the table's zone's cover charge per person; the delivery line (item.course = option key) the
 * option's price, nothing from its free limit on; the payment line (item.payment = code) the
 * option's fee plus its percent_fee of the rest. A price that is not the menu's, or an item or
 * option that is gone, answers sync so the app reloads the menu.
 */
class Pricing {

    static JSONObject price(JSONObject venue, String tableId, JSONObject data) throws JSONException {
        JSONObject order = GatewayServer.copy(data);
        JSONArray lines = order.optJSONArray("lines");
        String mode = tableId != null ? "for_table" : order.has("address") ? "for_delivery" : "for_take_away";
        JSONObject deliveryLine = null;
        JSONObject paymentLine = null;
        int itemLines = 0;
        int items = 0;
        int rest = 0;

        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = line.getJSONObject("item");
            int quantity = line.optInt("quantity");
            line.put("status", 0);

            if (item.has("course")) {
                deliveryLine = line;
            } else if (item.has("payment")) {
                paymentLine = line;
            } else if (quantity <= 0) {
                throw new Fail("Malformed order: a line without quantity.");
            } else if (item.optBoolean("is_cover_charge")) {
                JSONObject table = Venues.find(venue, "tables", "uid", tableId);
                JSONObject zone = table != null ? Venues.find(venue, "zones", "uid", table.optString("zone_id")) : null;
                int cover = zone != null ? zone.optInt("cover_charge") : 0;

                if (item.optInt("cover_charge") != cover) {
                    throw new Fail("The cover charge has changed.", "sync");
                }

                line.put("total", cover * quantity);
                rest += cover * quantity;
            } else {
                int total = itemTotal(venue, tableId == null ? mode : null, line, item, quantity);
                line.put("total", total);
                items += total;
                itemLines++;
            }
        }

        if (itemLines == 0) {
            throw new Fail("The order is empty.");
        }

        if (mode.equals("for_delivery")) {
            JSONObject option = deliveryLine != null ? Venues.find(venue, "delivery_options", "key", deliveryLine.getJSONObject("item").getString("course")) : null;

            if (option == null) {
                throw new Fail("Please choose a delivery option.", deliveryLine != null ? "sync" : null);
            }

            checkAddress(option, order.getJSONObject("address"), items);
            int price = option.optInt("free_limit") > 0 && items >= option.optInt("free_limit") ? 0 : option.optInt("price");
            deliveryLine.put("total", price);
            rest += price;
        } else if (deliveryLine != null) {
            throw new Fail("Delivery needs an address.");
        }

        int fee = 0;

        if (paymentLine != null && !paymentLine.getJSONObject("item").getString("payment").isEmpty()) {
            JSONObject option = Venues.find(venue, "payment_methods", "code", paymentCode(order));

            if (option == null) {
                throw new Fail("This payment method is no longer offered.", "sync");
            }

            if (!option.optBoolean(mode)) {
                throw new Fail(option.optString("name") + " cannot be used for this order.");
            }

            fee = option.optInt("fee") + (int) Math.round((items + rest) * option.optDouble("percent_fee", 0));
            paymentLine.put("total", fee);
        } else if (paymentLine != null) {
            paymentLine.put("total", 0);
        }

        order.put("total", items + rest + fee);
        return order;
    }

    /**
     * The code of the round's payment line, or null.
     */
    static String paymentCode(JSONObject order) throws JSONException {
        JSONArray lines = order.optJSONArray("lines");

        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject item = lines.getJSONObject(i).getJSONObject("item");

            if (item.has("payment")) {
                return item.getString("payment");
            }
        }

        return null;
    }

    private static int itemTotal(JSONObject venue, String mode, JSONObject line, JSONObject item, int quantity) throws JSONException {
        JSONObject known = Venues.find(venue, "items", "uid", item.optString("uid"));
        String name = item.optString("name", "An item");

        if (known == null) {
            throw new Fail(name + " is no longer on the menu.", "sync");
        }

        if (known.getInt("price") != item.optInt("price")) {
            throw new Fail("The price of " + name + " has changed.", "sync");
        }

        if (mode != null && !known.optBoolean(mode.equals("for_delivery") ? "delivery_allowed" : "take_away_allowed", true)) {
            throw new Fail(name + " can only be ordered at the table.");
        }

        // course 1 is the only one of a venue without courses
        if (line.optInt("course") < 0 || line.optInt("course") > Math.max(1, venue.optInt("courses"))) {
            throw new Fail("Malformed order: no such course.");
        }

        double factor = known.optBoolean("uses_quantity_unit") ? item.optDouble("quantity", known.optDouble("quantity", 1)) : 1;

        if (!(factor > 0)) {
            throw new Fail("Malformed order: no such quantity.");
        }

        JSONArray ingredients = line.optJSONArray("ingredients");
        HashMap<String, Integer> groups = new HashMap<>();
        int price = known.getInt("price");

        for (int i = 0; ingredients != null && i < ingredients.length(); i++) {
            JSONObject ingredient = ingredients.getJSONObject(i);

            if (!ingredient.optBoolean("selected") || ingredient.optBoolean("included")) {
                continue;
            }

            JSONObject offered = ingredient(venue, known.optString("category_id"), ingredient.optString("name"));

            if (offered == null || !offered.optBoolean("addable")) {
                throw new Fail(ingredient.optString("title", "An ingredient") + " is no longer offered.", "sync");
            }

            if (offered.optInt("price") != ingredient.optInt("price")) {
                throw new Fail("The price of " + offered.optString("title") + " has changed.", "sync");
            }

            String group = offered.optString("group");
            groups.put(group, groups.containsKey(group) ? groups.get(group) + 1 : 1);

            if (!group.isEmpty() && offered.optInt("group_limit") > 0 && groups.get(group) > offered.optInt("group_limit")) {
                throw new Fail("Please choose at most " + offered.optInt("group_limit") + " of " + offered.optString("group_title", group) + ".");
            }

            price += offered.optInt("price");
        }

        return (int) (price * (quantity * factor));
    }

    private static JSONObject ingredient(JSONObject venue, String categoryId, String name) throws JSONException {
        JSONArray ingredients = Venues.list(venue, "ingredients");

        for (int i = 0; i < ingredients.length(); i++) {
            JSONObject ingredient = ingredients.getJSONObject(i);

            if (ingredient.getString("name").equals(name) && (!ingredient.has("category_id") || ingredient.getString("category_id").equals(categoryId))) {
                return ingredient;
            }
        }

        return null;
    }

    /**
     * Checks a delivery address against the option: the zone's country, a zip range (if any) and
     * the order's minimum and maximum.
     */
    private static void checkAddress(JSONObject option, JSONObject address, int items) throws JSONException {
        String zip = address.optString("zip_code").trim();
        boolean inRange = Venues.list(option, "zip_ranges").length() == 0;
        JSONArray ranges = Venues.list(option, "zip_ranges");

        for (int i = 0; i < ranges.length(); i++) {
            String from = ranges.getJSONArray(i).getString(0);
            String to = ranges.getJSONArray(i).getString(1);
            inRange = inRange || zip.length() == from.length() && zip.compareTo(from) >= 0 && zip.compareTo(to) <= 0;
        }

        if (!address.optString("country").equalsIgnoreCase(option.optString("zone_id", address.optString("country"))) || !inRange) {
            throw new Fail("We do not deliver to this address.");
        }

        if (items < option.optInt("min_total") || option.optInt("max_total") > 0 && items > option.optInt("max_total")) {
            throw new Fail("This order's total is outside the limits for delivery.");
        }
    }
}
