/*
 * Reads an ingredient from the gateway's JSON and writes it back under the same keys, so it
 * survives being stored with an order line. Only name is required; title falls back to name and
 * selected to included. Both directions log a JSON error and return null.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * An ingredient of a category's items, or of all items when categoryId is null. An included one is
 * part of the item and may be removed; an addable one may be added for its price. In an order
 * line, selected tells whether the guest keeps or adds it. The name identifies it.
 */
public class Ingredient implements Serializable {
    public String name, title, description, categoryId, group, groupTitle;
    public int price, groupLimit;
    public boolean included, addable, selected, showLimit;

    public static Ingredient fromJson(JSONObject json) {
        try {
            // An entry with no name, or a JSON null name, yields null without a log.
            if (!json.has("name") || json.isNull("name")) {
                return null;
            }

            Ingredient ingredient = new Ingredient();
            ingredient.name = JsonUtils.getString(json, "name");
            // Without a title the name is shown, e.g. {"name":"basil"} gets the title "basil".
            ingredient.title = json.has("title") && !json.isNull("title") ? JsonUtils.getString(json, "title") : ingredient.name;
            ingredient.description = JsonUtils.getString(json, "description");
            ingredient.categoryId = JsonUtils.getOptionalString(json, "category_id");
            ingredient.group = JsonUtils.getOptionalString(json, "group");
            ingredient.groupTitle = JsonUtils.getString(json, "group_title");
            ingredient.groupLimit = JsonUtils.getInt(json, "group_limit");
            ingredient.showLimit = JsonUtils.getBoolean(json, "show_limit", false);
            ingredient.price = JsonUtils.getInt(json, "price");
            ingredient.included = JsonUtils.getBoolean(json, "included", false);
            ingredient.addable = JsonUtils.getBoolean(json, "addable", false);
            // When selected is absent it equals included: included ingredients start kept, all
            // others start not added.
            ingredient.selected = JsonUtils.getBoolean(json, "selected", ingredient.included);
            return ingredient;
        } catch (JSONException e) {
            Log.e(Ingredient.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("title", title);
            json.put("description", description);
            json.put("category_id", categoryId);
            json.put("group", group);
            json.put("group_title", groupTitle);
            json.put("group_limit", groupLimit);
            json.put("show_limit", showLimit);
            json.put("price", price);
            json.put("included", included);
            json.put("addable", addable);
            // selected is saved too, so an order line read back keeps the guest's choice instead
            // of reverting to included.
            json.put("selected", selected);
        } catch (JSONException e) {
            Log.e(Ingredient.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
