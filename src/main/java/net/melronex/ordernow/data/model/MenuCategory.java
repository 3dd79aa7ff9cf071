package net.melronex.ordernow.data.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A menu category. The gateway fills items, ingredients and children after parsing; a category
 * with a parentId is shown inside that parent.
 */
public class MenuCategory extends MenuEntry {
    public ArrayList<MenuItem> items = new ArrayList<>();
    public ArrayList<Ingredient> ingredients = new ArrayList<>();
    public ArrayList<MenuCategory> children = new ArrayList<>();
    public ArrayList<String> excludedSessions = new ArrayList<>();
    public String parentId, station;

    /**
     * Returns null when the entry has no uid or cannot be read.
     */
    public static MenuCategory fromJson(JSONObject json) {
        try {
            if (!json.has("uid") || json.isNull("uid")) {
                return null;
            }

            MenuCategory category = new MenuCategory();
            category.readJson(json);
            category.parentId = JsonUtils.getOptionalString(json, "parent_id");
            category.station = JsonUtils.getString(json, "station");
            JSONArray excluded = json.optJSONArray("excluded_sessions");

            for (int i = 0; excluded != null && i < excluded.length(); i++) {
                category.excludedSessions.add(excluded.getString(i));
            }

            return category;
        } catch (JSONException | ParseException e) {
            Log.e(MenuCategory.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }
}
