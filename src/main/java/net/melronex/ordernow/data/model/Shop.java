/*
 * Parses one shop record from the gateway into a Shop, or returns null when a required key is
 * missing or a value fails to parse. fromJson first checks the keys that must be present and
 * non-null, then fills the fields and applies defaults to the optional ones. logo, courses and
 * session are not set here. The response handlers fill logo later from logoUrl.
 */
package net.melronex.ordernow.data.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.melronex.ordernow.data.OrderGateway;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

public class Shop {
    public String address, currency;
    public boolean canWriteReview;
    /**
     * An opaque ARGB colour taken from color_fg, or OrderGateway.setFlag when color_fg is not
     * seven characters long.
     */
    public int color;
    public int zoneCoverCharge;
    public String zoneCoverChargeHint, zoneCoverChargeIconUrl, zoneCoverChargeLabel, zoneCoverChargeLabelBl;
    public Date lastModified;
    /**
     * locationUpdateInterval is 60000 times the sent value. sessionTimeout is copied as sent, or
     * is 0.
     */
    public long locationUpdateInterval, sessionTimeout;
    public double deliveryMaxDistance, latitude, longitude, rating;
    public boolean deliverySkipDate, optionDelivery, optionTakeAway, usesCourses;
    public String logoUrl;
    public Bitmap logo;
    public String tableId, tableName;
    /**
     * timePrec is never below 1 after fromJson.
     */
    public int deliveryMinTime, takeAwayMinTime, timePrec;
    public ArrayList<Course> courses;
    public String[] openingHours;
    public ArrayList<Integer> openingDays;
    public TableInfo session;
    public int ratingCount, tableUpdateInterval;
    public String qrid, subtitle, text, title, uid;
    public boolean needsRefresh;

    public static Shop fromJson(JSONObject json) {
        // These keys are read below without a fallback. A shop lacking any of them is rejected
        // without logging.
        if (
            !json.has("color_bg") || json.isNull("color_bg") ||
            !json.has("color_fg") || json.isNull("color_fg") ||
            !json.has("last_modified") || json.isNull("last_modified") ||
            !json.has("latitude") || json.isNull("latitude") ||
            !json.has("longitude") || json.isNull("longitude") ||
            !json.has("logo_url") || json.isNull("logo_url") ||
            !json.has("title") || json.isNull("title") ||
            !json.has("uid") || json.isNull("uid")
        ) {
            return null;
        }
        try {
            final Shop shop = new Shop();
            // Optional text fields default to an empty string (address, subtitle) or to null
            // (tableId, tableName, text).
            shop.address = json.has("address") && !json.isNull("address") ? JsonUtils.getString(json, "address") : "";
            shop.canWriteReview = JsonUtils.getBoolean(json, "can_write_review", true);
            shop.color = OrderGateway.setFlag;
            shop.currency = JsonUtils.getString(json, "currency");
            // A null or empty currency falls back to a fixed currency symbol.
            shop.currency = shop.currency == null || shop.currency.isEmpty() ? "\u20ac" : shop.currency;
            shop.deliveryMaxDistance = JsonUtils.getDouble(json, "delivery_max_distance");
            shop.deliveryMinTime = (int) JsonUtils.getLong(json, "delivery_min_time");
            shop.deliverySkipDate = JsonUtils.getBoolean(json, "delivery_skip_date", false);
            // last_modified must match Connector.dateFormat. Otherwise the ParseException makes
            // the whole shop null.
            shop.lastModified = Connector.dateFormat.parse(JsonUtils.getString(json, "last_modified"));
            shop.latitude = json.getDouble("latitude");
            // For example, a sent value of 5 becomes 300000. An absent or null value gives 0. The
            // product is computed as a long, because getLong returns long.
            shop.locationUpdateInterval = 60000 * (json.has("location_update_interval") && !json.isNull("location_update_interval") ? json.getLong("location_update_interval") : 0);
            shop.longitude = json.getDouble("longitude");
            shop.logoUrl = JsonUtils.getString(json, "logo_url");
            shop.title = JsonUtils.getString(json, "title");
            final ArrayList<String> hours = new ArrayList();
            // Days without hours are skipped. openingHours can then hold fewer than seven entries;
            // openingDays names the weekday (0 is Monday) of each.
            shop.openingDays = new ArrayList<>();
            final String[] keys = new String[]{"opening_hours_monday", "opening_hours_tuesday", "opening_hours_wednesday", "opening_hours_thursday", "opening_hours_friday", "opening_hours_saturday", "opening_hours_sunday"};
            for (int day = 0; day < keys.length; day++) {
                final String value = JsonUtils.getString(json, keys[day]);
                if (value != null && !value.isEmpty()) {
                    hours.add(value);
                    shop.openingDays.add(day);
                }
            }
            shop.openingHours = hours.toArray(new String[]{});
            shop.optionDelivery = JsonUtils.getBoolean(json, "option_delivery", false);
            shop.optionTakeAway = JsonUtils.getBoolean(json, "option_take_away", false);
            shop.qrid = JsonUtils.getString(json, "qrid");
            shop.rating = json.has("rating") && !json.isNull("rating") ? json.getDouble("rating") : 0;
            shop.ratingCount = json.has("rating_count") && !json.isNull("rating_count") ? json.getInt("rating_count") : 0;
            shop.sessionTimeout = json.has("session_timeout") && !json.isNull("session_timeout") ? json.getLong("session_timeout") : 0;
            if (json.has("session_token") && !json.isNull("session_token")) {
                JsonUtils.getString(json, "session_token");
            }
            shop.subtitle = json.has("subtitle") && !json.isNull("subtitle") ? JsonUtils.getString(json, "subtitle") : "";
            shop.tableId = json.has("table_id") && !json.isNull("table_id") ? JsonUtils.getString(json, "table_id") : null;
            // An empty table_id is treated as no table.
            shop.tableId = shop.tableId != null && !shop.tableId.isEmpty() ? shop.tableId : null;
            shop.tableName = json.has("table_name") && !json.isNull("table_name") ? JsonUtils.getString(json, "table_name") : null;
            shop.takeAwayMinTime = (int) JsonUtils.getLong(json, "take_away_min_time");
            // The value is clamped to at least 1; for example, 0 or -3 both become 1.
            shop.timePrec = Math.max(1, (int) JsonUtils.getLong(json, "time_prec"));
            shop.text = json.has("text") && !json.isNull("text") ? JsonUtils.getString(json, "text") : null;
            shop.uid = JsonUtils.getString(json, "uid");
            shop.zoneCoverCharge = JsonUtils.getInt(json, "zone_cover_charge");
            shop.zoneCoverChargeHint = JsonUtils.getOptionalString(json, "zone_cover_charge_hint");
            shop.zoneCoverChargeIconUrl = JsonUtils.getString(json, "zone_cover_charge_icon_url");
            shop.zoneCoverChargeLabel = JsonUtils.getOptionalString(json, "zone_cover_charge_label");
            shop.zoneCoverChargeLabelBl = JsonUtils.getOptionalString(json, "zone_cover_charge_label_bl");

            // uses_courses may arrive as a boolean or as a number. If getBoolean throws, the value
            // is read as an int, and any non-zero value means true. A value that neither call
            // accepts throws again and makes the whole shop null.
            try { shop.usesCourses = json.has("uses_courses") && !json.isNull("uses_courses") && json.getBoolean("uses_courses"); }
            catch (JSONException e) { shop.usesCourses = json.has("uses_courses") && !json.isNull("uses_courses") && json.getInt("uses_courses") != 0; }

            String color = JsonUtils.getString(json, "color_bg");
            if (color.length() == 7)
                Long.decode("0x" + color.substring(1).toLowerCase());
            color = JsonUtils.getString(json, "color_fg");
            if (color.length() == 7)
                shop.color = (int) (Long.decode("0x" + color.substring(1).toLowerCase()) | 0xffffffffff000000L);
            return shop;
        } catch (JSONException | ParseException e) {
            // After logging, control falls through to return null.
            Log.e(Shop.class.getName(), "Unable to parse json information: " + e.toString(), e);
        }
        return null;
    }
}
