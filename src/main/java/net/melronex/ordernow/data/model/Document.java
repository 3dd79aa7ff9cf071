package net.melronex.ordernow.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A document of the venue, such as its allergen list, opened by URL.
 */
public class Document {
    public String title, url;

    public static Document fromJson(JSONObject json) {
        try {
            Document document = new Document();
            document.title = JsonUtils.getString(json, "title");
            document.url = JsonUtils.getString(json, "url");
            return document.url != null ? document : null;
        } catch (JSONException e) {
            Log.e(Document.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }
}
