/*
 * Reads and writes a price unit as an object with "uid" and "symbol".
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A quantity unit such as kg, which items sold by weight refer to by id.
 */
public class PriceUnit implements Serializable {
    public String id, symbol;

    public static PriceUnit fromJson(JSONObject json) {
        PriceUnit unit = new PriceUnit();
        // The "uid" key fills the field id, and toJson writes it back under "uid".
        unit.id = JsonUtils.getString(json, "uid");
        unit.symbol = JsonUtils.getString(json, "symbol");
        // A unit without an id comes back as null, so every unit returned here has one.
        return unit.id != null ? unit : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("uid", id);
            json.put("symbol", symbol);
        } catch (JSONException e) {
            Log.e(PriceUnit.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
