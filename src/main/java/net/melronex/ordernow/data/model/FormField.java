package net.melronex.ordernow.data.model;

import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A field of a form. type is one of text, text_small (shown text, not sent), string,
 * string_multiline, email, numeric, phone, select (content holds the choices, one a line), date
 * and date_time. value is what the guest entered; invalid marks it after a failed check.
 */
public class FormField {
    public String type, name, value, label, hint, content;
    public boolean mandatory, invalid;

    public static FormField fromJson(JSONObject json) {
        if (!json.has("type") || json.isNull("type")) {
            return null;
        }

        FormField field = new FormField();
        field.type = JsonUtils.getString(json, "type");
        field.name = JsonUtils.getString(json, "name");
        field.value = json.has("value") && !json.isNull("value") ? JsonUtils.getString(json, "value") : "";
        field.label = JsonUtils.getString(json, "label");
        field.hint = JsonUtils.getString(json, "hint");
        field.content = JsonUtils.getString(json, "content");
        field.mandatory = JsonUtils.getBoolean(json, "mandatory", false);
        return field;
    }
}
