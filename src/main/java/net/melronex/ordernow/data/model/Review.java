/*
 * Converts a review between JSON and its fields. fromJson logs and returns null when a value has
 * the wrong JSON type or the date fails to parse with Connector.dateFormat.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

/**
 * A guest's review of a venue; rating is in tenths of a star (45: 4.5 stars). serialize writes
 * what fromJson reads.
 */
public class Review {
    public String author, title, text;
    public Date date;
    public int rating;

    public static Review fromJson(JSONObject json) {
        try {
            Review review = new Review();
            review.author = JsonUtils.getString(json, "author");
            review.title = JsonUtils.getString(json, "title");
            review.text = JsonUtils.getString(json, "text");
            // An absent or null date leaves the field null instead of raising a parse error.
            review.date = json.has("date") && !json.isNull("date") ? Connector.dateFormat.parse(json.getString("date")) : null;
            review.rating = JsonUtils.getInt(json, "rating");
            return review;
        } catch (JSONException | ParseException e) {
            Log.e(Review.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();

        try {
            json.put("author", author);
            json.put("title", title);
            json.put("text", text);
            // Putting a null value removes the key from an org.json object, so a review without a
            // date is written without one and fromJson reads it back as null.
            json.put("date", date != null ? Connector.dateFormat.format(date) : null);
            json.put("rating", rating);
        } catch (JSONException e) {
            Log.e(Review.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
