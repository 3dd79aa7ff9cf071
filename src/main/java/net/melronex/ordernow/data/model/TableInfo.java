package net.melronex.ordernow.data.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A table of a zone with its state for staff: the state of its latest round, whether all is paid,
 * and its rounds, the last of which may be one staff are still composing.
 */
public class TableInfo {
    public String uid, name, zoneId;
    public Order.OrderStatus status = Order.OrderStatus.Unknown;
    public boolean paid;
    public ArrayList<Order> orders = new ArrayList<>();

    public static TableInfo fromJson(JSONObject json) {
        if (!json.has("uid") || json.isNull("uid")) {
            return null;
        }

        TableInfo table = new TableInfo();
        table.updateFromJson(json);
        return table.name != null ? table : null;
    }

    /**
     * Takes the gateway's state of the table, keeping a round not yet submitted.
     */
    public void updateFromJson(JSONObject json) {
        try {
            uid = JsonUtils.getString(json, "uid");
            name = json.has("name") && !json.isNull("name") ? JsonUtils.getString(json, "name") : name;
            zoneId = json.has("zone_id") && !json.isNull("zone_id") ? JsonUtils.getString(json, "zone_id") : zoneId;
            status = json.has("status") && !json.isNull("status") ? Order.OrderStatus.fromValue(json.getInt("status")) : Order.OrderStatus.Unknown;
            paid = JsonUtils.getBoolean(json, "paid", false);
            JSONArray jsonOrders = json.optJSONArray("order");

            if (jsonOrders != null) {
                ArrayList<Order> rounds = new ArrayList<>();

                for (int i = 0; i < jsonOrders.length(); i++) {
                    Order order = Order.fromJson(jsonOrders.getJSONObject(i));

                    if (order != null) {
                        rounds.add(order);
                    }
                }

                if (orders.size() > 0 && orders.get(orders.size() - 1).uid == null) {
                    rounds.add(orders.get(orders.size() - 1));
                }

                orders = rounds;
            }
        } catch (JSONException e) {
            Log.e(TableInfo.class.getName(), "Unable to parse json information: " + e, e);
        }
    }
}
