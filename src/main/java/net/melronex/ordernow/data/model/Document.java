package net.melronex.ordernow.data.model;

import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A document of the venue, such as its allergen list, opened by URL.
 */
public class Document {
    public String title, url;

    public static Document fromJson(JSONObject json) {
        Document document = new Document();
        document.title = JsonUtils.getString(json, "title");
        document.url = JsonUtils.getString(json, "url");
        return document.url != null ? document : null;
    }
}
