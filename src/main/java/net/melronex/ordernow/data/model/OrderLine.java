/*
 * Converts one order line between the gateway's JSON and its fields, and back again. fromJson
 * reads the nested item, the counts, note, station, printed flag, status and ingredients. toJson
 * writes the same keys, except courseStart, which neither method touches. Order.readJson calls
 * fromJson for each element of an order's "lines" array, skips any null result, and then stamps
 * item.lineIndex. Both methods log a JSON error and return null rather than throw, so every caller
 * has to check the result.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * One line of an order: an item, its quantity and course, and the line's total in cents.
 * courseStart is only the list's "first line of its course" mark.
 */
public class OrderLine {
    public MenuItem item;
    public int quantity, courseIndex, total, paidQuantity;
    public String note, station;
    public boolean printed, courseStart;
    /**
     * Defaults to New, which fromJson keeps when "status" is absent or null; OrderSession and
     * TableInfo default to Unknown instead.
     */
    public Order.OrderStatus status = Order.OrderStatus.New;
    public ArrayList<Ingredient> ingredients = new ArrayList<>();

    public static OrderLine fromJson(JSONObject json) {
        try {
            OrderLine line = new OrderLine();
            line.item = json.optJSONObject("item") != null ? MenuItem.fromJson(json.getJSONObject("item")) : null;

            // A line without an item object comes back as null, because Order's findLine and
            // itemsTotal and this class's toJson all read item without a check.
            if (line.item == null) {
                return null;
            }

            line.quantity = JsonUtils.getInt(json, "quantity");
            // The "course" key is the numeric courseIndex, not item.course, the string Order uses
            // to mark its delivery line.
            line.courseIndex = JsonUtils.getInt(json, "course");
            line.total = JsonUtils.getInt(json, "total");
            line.paidQuantity = JsonUtils.getInt(json, "paid_quantity");
            line.note = JsonUtils.getOptionalString(json, "note");
            line.station = JsonUtils.getString(json, "station");
            line.printed = JsonUtils.getBoolean(json, "printed", false);
            // A status code not in OrderStatus becomes Unknown, which toJson then writes back as
            // -1.
            line.status = json.has("status") && !json.isNull("status") ? Order.OrderStatus.fromValue(json.getInt("status")) : Order.OrderStatus.New;
            JSONArray ingredients = json.optJSONArray("ingredients");

            // A missing array leaves the list empty, and an ingredient that parses to null is
            // skipped, so the list can be shorter than the JSON array.
            for (int i = 0; ingredients != null && i < ingredients.length(); i++) {
                Ingredient ingredient = Ingredient.fromJson(ingredients.getJSONObject(i));

                if (ingredient != null) {
                    line.ingredients.add(ingredient);
                }
            }

            return line;
        } catch (JSONException e) {
            Log.e(OrderLine.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            JSONArray ingredients = new JSONArray();

            for (Ingredient ingredient : this.ingredients) {
                ingredients.put(ingredient.toJson());
            }

            // item must be set before this call: a null item raises a NullPointerException, which
            // the JSONException handler below does not catch.
            json.put("item", item.toJson());
            json.put("quantity", quantity);
            json.put("course", courseIndex);
            json.put("total", total);
            json.put("paid_quantity", paidQuantity);
            json.put("note", note);
            json.put("station", station);
            json.put("printed", printed);
            json.put("status", status.getValue());
            json.put("ingredients", ingredients);
        } catch (JSONException e) {
            Log.e(OrderLine.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
