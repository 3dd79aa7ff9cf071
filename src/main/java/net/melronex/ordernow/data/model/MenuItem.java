/*
 * Extends the shared entry fields with price, quantity unit, ordering permissions and order-line
 * extras; fromJson reads them after readJson and toJson writes the same keys after writeJson, so
 * an item survives a round trip. Missing values default so that delivery and take-away are
 * allowed, nothing is a cover charge and the quantity factor is 1. Any JSON or date error is
 * logged and yields null.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A menu item, with its price in cents. An item sold by quantity unit (priceUnitId) is ordered in
 * steps of quantityFactor units; with usesQuantityUnit its price is per unit. An order's special
 * lines carry an item too: course names the delivery option, payment the payment option, and
 * isCoverCharge marks the cover charge.
 */
public class MenuItem extends MenuEntry {
    public String categoryId, priceUnitId, code, optionGroup, extraGroup;
    public int price;
    public PriceUnit priceUnit;
    public double quantityFactor = 1.0;
    public boolean usesQuantityUnit, deliveryAllowed = true, takeAwayAllowed = true;
    /**
     * Neither fromJson nor toJson touches lineIndex or flagged, so after a round trip they are
     * back to -1 and false.
     */
    public int lineIndex = -1;
    public boolean flagged, isCoverCharge;
    public String altLabel, course, payment;
    public int coverCharge;

    /**
     * Reads a menu item, or the item of an order line. Returns null when it cannot be read.
     */
    public static MenuItem fromJson(JSONObject json) {
        try {
            // Unlike the category and option parsers, no key is checked up front here.
            MenuItem item = new MenuItem();
            item.readJson(json);
            item.categoryId = JsonUtils.getString(json, "category_id");
            item.price = JsonUtils.getInt(json, "price");
            item.priceUnitId = JsonUtils.getOptionalString(json, "quantity_unit_id");
            // optJSONObject gives null when quantity_unit is missing or not an object, and the
            // unit then stays null.
            item.priceUnit = json.optJSONObject("quantity_unit") != null ? PriceUnit.fromJson(json.getJSONObject("quantity_unit")) : null;
            // A missing or null quantity means a factor of 1.0; "quantity":0.5 would order in
            // steps of half a unit.
            item.quantityFactor = json.has("quantity") && !json.isNull("quantity") ? json.getDouble("quantity") : 1.0;
            item.usesQuantityUnit = JsonUtils.getBoolean(json, "uses_quantity_unit", false);
            item.code = JsonUtils.getString(json, "code");
            item.optionGroup = JsonUtils.getOptionalString(json, "option_group");
            item.extraGroup = JsonUtils.getOptionalString(json, "extra_group");
            // Both permissions default to true, so an entry that omits them can be delivered and
            // taken away.
            item.deliveryAllowed = JsonUtils.getBoolean(json, "delivery_allowed", true);
            item.takeAwayAllowed = JsonUtils.getBoolean(json, "take_away_allowed", true);
            item.isCoverCharge = JsonUtils.getBoolean(json, "is_cover_charge", false);
            item.altLabel = JsonUtils.getString(json, "alt_label");
            item.coverCharge = JsonUtils.getInt(json, "cover_charge");
            item.course = JsonUtils.getString(json, "course");
            item.payment = JsonUtils.getString(json, "payment");
            return item;
        } catch (JSONException | ParseException e) {
            Log.e(MenuItem.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            writeJson(json);
            json.put("category_id", categoryId);
            json.put("price", price);
            json.put("quantity_unit_id", priceUnitId);
            // A null unit puts null, which removes the key, and fromJson reads priceUnit back as
            // null.
            json.put("quantity_unit", priceUnit != null ? priceUnit.toJson() : null);
            // quantity is always written, so the factor read back equals the one saved instead of
            // the 1.0 default.
            json.put("quantity", quantityFactor);
            json.put("uses_quantity_unit", usesQuantityUnit);
            json.put("code", code);
            json.put("option_group", optionGroup);
            json.put("extra_group", extraGroup);
            json.put("delivery_allowed", deliveryAllowed);
            json.put("take_away_allowed", takeAwayAllowed);
            json.put("is_cover_charge", isCoverCharge);
            json.put("alt_label", altLabel);
            json.put("cover_charge", coverCharge);
            json.put("course", course);
            json.put("payment", payment);
        } catch (JSONException e) {
            Log.e(MenuItem.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
