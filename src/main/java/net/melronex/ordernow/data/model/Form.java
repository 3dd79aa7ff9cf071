/*
 * Builds a Form from JSON, made of its name, its uid and the FormFields parsed from an optional
 * fields array. Returns null when any part fails to parse.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

public class Form {
    public ArrayList<FormField> fields;
    public String name, uid;

    public static Form fromJson(JSONObject json) {
        final Form form = new Form();
        try {
            // fields starts empty, so a missing, null or non-array fields key yields a form with
            // no fields rather than null.
            form.fields = new ArrayList();
            form.name = JsonUtils.getString(json, "name");
            form.uid = JsonUtils.getString(json, "uid");

            if (
                json.has("fields") && !json.isNull("fields") &&
                json.get("fields") instanceof JSONArray
            ) {
                final JSONArray jsonFields = json.getJSONArray("fields");
                for (int i = 0; i < jsonFields.length(); i++) {
                    // Fields rejected by FormField.fromJson are dropped. An element that is not an
                    // object makes getJSONObject throw, and the whole form becomes null.
                    final FormField field = FormField.fromJson(jsonFields.getJSONObject(i));
                    if (field != null) {
                        form.fields.add(field);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(Form.class.getName(), e.toString(), e);
            return null;
        }
        return form;
    }
}
