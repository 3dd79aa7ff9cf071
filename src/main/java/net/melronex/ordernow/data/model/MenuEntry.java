/*
 * Holds the fields shared by categories and items: subclasses call readJson from their own
 * fromJson and MenuItem calls writeJson from toJson, then each adds its own keys. readJson throws
 * rather than catching, leaving logging and the null result to the subclass.
 */
package net.melronex.ordernow.data.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

/**
 * An entry of the menu, a category or an item. Entries sort by sortOrder, then by name. The image
 * is decoded from the cache and never serialized.
 */
public abstract class MenuEntry implements Comparable<MenuEntry>, Serializable {
    public String uid, name, info, imageUrl;
    public Date imageVersion;
    public int sortOrder;
    public transient Bitmap image;

    void readJson(JSONObject json) throws JSONException, ParseException {
        uid = JsonUtils.getString(json, "uid");
        name = JsonUtils.getString(json, "name");
        info = JsonUtils.getString(json, "info");
        imageUrl = JsonUtils.getOptionalString(json, "image_url");
        // A last_modified text the shared date format cannot parse throws ParseException to the
        // caller.
        String version = JsonUtils.getString(json, "last_modified");
        imageVersion = version != null ? Connector.dateFormat.parse(version) : null;
        sortOrder = JsonUtils.getInt(json, "sort_order");
    }

    void writeJson(JSONObject json) throws JSONException {
        json.put("uid", uid);
        json.put("name", name);
        json.put("info", info);
        json.put("image_url", imageUrl);
        // Putting null for a missing version removes the key.
        json.put("last_modified", imageVersion != null ? Connector.dateFormat.format(imageVersion) : null);
        json.put("sort_order", sortOrder);
    }

    @Override
    public int compareTo(MenuEntry other) {
        if (sortOrder != other.sortOrder) {
            // Comparing with < instead of subtracting cannot overflow for extreme sort orders.
            return sortOrder < other.sortOrder ? -1 : 1;
        }

        // String.valueOf turns a null name into "null", so unnamed entries still sort: with equal
        // sortOrder, "Pasta" precedes a null name because 'P' sorts before 'n'.
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
