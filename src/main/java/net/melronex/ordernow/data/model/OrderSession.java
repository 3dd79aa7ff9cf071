/*
 * Builds one entry of the consumer's history from the gateway's JSON; this class only reads and
 * has no writer. fromJson returns null, logging the cause, when "uid" is missing, when a value has
 * the wrong JSON type, or when any of the four dates fails to parse. All of the dates go through
 * parseDate, which uses the shared Connector.dateFormat. The colour string is turned into an
 * opaque ARGB int, and labels is always a non-null object.
 */
package net.melronex.ordernow.data.model;

import android.graphics.Color;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

/**
 * One visit of the consumer's history: the venue, the table or the delivery address, the rounds'
 * count, total in cents and state. sessionUid names it to the gateway; sessionId, deviceId and
 * uuid are the session keys that cancelling or paying one of its rounds sends. labels holds the
 * venue's words for position, takeAway, delivery, order, order_oc, orders_oc and destination.
 */
public class OrderSession {
    public String sessionUid, sessionId, deviceId, uuid, barName, tableId, tableName, logoUrl, currency;
    public Date date, logoKey, confirmDate, requestDate;
    public int color, orderCount, totalCents;
    public boolean inAppPayments, paid;
    public JSONObject labels;
    public Address address;
    public Order.OrderStatus status = Order.OrderStatus.Unknown;

    public static OrderSession fromJson(JSONObject json) {
        try {
            // The uid is checked before anything else is read, so an entry the gateway cannot name
            // is dropped at once.
            if (!json.has("uid") || json.isNull("uid")) {
                return null;
            }

            OrderSession session = new OrderSession();
            session.sessionUid = JsonUtils.getString(json, "uid");
            session.sessionId = JsonUtils.getString(json, "sid");
            session.deviceId = JsonUtils.getString(json, "did");
            session.uuid = JsonUtils.getString(json, "uuid");
            session.barName = JsonUtils.getString(json, "bar_name");
            session.tableId = JsonUtils.getOptionalString(json, "table_id");
            session.tableName = JsonUtils.getOptionalString(json, "table_name");
            session.logoUrl = JsonUtils.getOptionalString(json, "logo_url");
            // An absent or null currency falls back to the euro sign.
            session.currency = json.has("currency") && !json.isNull("currency") ? JsonUtils.getString(json, "currency") : "\u20ac";
            session.date = parseDate(json, "date");
            session.logoKey = parseDate(json, "last_modified");
            session.confirmDate = parseDate(json, "confirm_date");
            session.requestDate = parseDate(json, "request_date");
            String color = JsonUtils.getString(json, "color");
            // Takes a seven-character string such as "#1a2b3c": substring(1) drops the first
            // character, and Long.decode("0x1a2b3c") gives 0x1a2b3c. OR-ing in the high bits and
            // casting to int leaves 0xff1a2b3c, a fully opaque colour. Any other length, or a null
            // string, gives Color.BLACK.
            session.color = color != null && color.length() == 7 ? (int) (Long.decode("0x" + color.substring(1)) | 0xffffffffff000000L) : Color.BLACK;
            session.orderCount = JsonUtils.getInt(json, "order_count");
            session.totalCents = JsonUtils.getInt(json, "total");
            session.inAppPayments = JsonUtils.getBoolean(json, "in_app_payments", false);
            session.paid = JsonUtils.getBoolean(json, "paid", false);
            // An empty object stands in for absent labels, so readers can look up a label without
            // a null check.
            session.labels = json.optJSONObject("labels") != null ? json.getJSONObject("labels") : new JSONObject();
            session.address = json.optJSONObject("address") != null ? Address.fromJson(json.getJSONObject("address")) : null;
            // Unknown, not New, is the default here when the session has no status.
            session.status = json.has("status") && !json.isNull("status") ? Order.OrderStatus.fromValue(json.getInt("status")) : Order.OrderStatus.Unknown;
            return session;
        } catch (JSONException | ParseException e) {
            Log.e(OrderSession.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    /**
     * An absent or null key gives a null date. A present but unparseable string throws
     * ParseException, and fromJson then returns no session at all.
     */
    private static Date parseDate(JSONObject json, String key) throws JSONException, ParseException {
        String value = JsonUtils.getOptionalString(json, key);
        return value != null ? Connector.dateFormat.parse(value) : null;
    }
}
