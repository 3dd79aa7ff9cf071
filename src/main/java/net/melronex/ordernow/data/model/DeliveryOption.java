/*
 * Parses a delivery option from the gateway's JSON and encodes it back under the same keys, so an
 * option read, stored and read again keeps its values. Parsing returns null on a missing key or on
 * any JSON or date error, logging the errors; encoding returns null when writing fails.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;
import android.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

/**
 * A way of delivering an order: its price in cents, free from freeLimit on, for orders between
 * minTotal and maxTotal (0: no limit), to addresses in zoneId (a country code) and, when given,
 * in one of the zip ranges.
 */
public class DeliveryOption {
    public String key, title, zoneId, iconUrl;
    public Date iconKey;
    public int price, freeLimit, minTotal, maxTotal;
    public ArrayList<Pair<String, String>> zipRanges = new ArrayList<>();

    public static DeliveryOption fromJson(JSONObject json) {
        try {
            // The key is required; an entry without one, or with JSON null, yields null without a
            // log.
            if (!json.has("key") || json.isNull("key")) {
                return null;
            }

            DeliveryOption option = new DeliveryOption();
            option.key = JsonUtils.getString(json, "key");
            option.title = JsonUtils.getString(json, "title");
            option.zoneId = JsonUtils.getOptionalString(json, "zone_id");
            option.iconUrl = JsonUtils.getOptionalString(json, "icon_url");
            // A last_modified text the shared Connector date format cannot parse throws
            // ParseException, which drops the whole option.
            option.iconKey = json.has("last_modified") && !json.isNull("last_modified") ? Connector.dateFormat.parse(json.getString("last_modified")) : null;
            option.price = JsonUtils.getInt(json, "price");
            option.freeLimit = JsonUtils.getInt(json, "free_limit");
            option.minTotal = JsonUtils.getInt(json, "min_total");
            option.maxTotal = JsonUtils.getInt(json, "max_total");
            // optJSONArray gives null when zip_ranges is missing or not an array, and the loop
            // then adds nothing.
            JSONArray ranges = json.optJSONArray("zip_ranges");

            for (int i = 0; ranges != null && i < ranges.length(); i++) {
                // Each range is a two-element array read as a pair, e.g. ["20100","20199"] gives
                // ("20100", "20199"); a shorter array throws JSONException and the option is
                // dropped.
                option.zipRanges.add(new Pair<>(ranges.getJSONArray(i).getString(0), ranges.getJSONArray(i).getString(1)));
            }

            return option;
        } catch (JSONException | ParseException e) {
            Log.e(DeliveryOption.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            JSONArray ranges = new JSONArray();

            for (Pair<String, String> range : zipRanges) {
                // Each pair is written back as a two-element array, the shape fromJson reads.
                ranges.put(new JSONArray().put(range.first).put(range.second));
            }

            json.put("key", key);
            json.put("title", title);
            json.put("zone_id", zoneId);
            json.put("icon_url", iconUrl);
            // Putting null removes last_modified from the object, so fromJson reads iconKey back
            // as null.
            json.put("last_modified", iconKey != null ? Connector.dateFormat.format(iconKey) : null);
            json.put("price", price);
            json.put("free_limit", freeLimit);
            json.put("min_total", minTotal);
            json.put("max_total", maxTotal);
            // The array is always written, empty when there are no ranges.
            json.put("zip_ranges", ranges);
        } catch (JSONException e) {
            Log.e(DeliveryOption.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
