/*
 * Represents a staff member and converts it to and from the gateway's JSON form. fromJson requires
 * uid, name and last_modified, parses dates with Connector.dateFormat, and leaves optional fields
 * null when their keys are absent. toJson writes the same keys back, formatting dates the same
 * way. The image bitmap is not written.
 */
package net.melronex.ordernow.data.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

public class Staff {
    public String imageUrl;
    public Bitmap image;
    public boolean isEmployed;
    public Date lastModified;
    public String name, password;
    public String shiftId;
    public String phone, shiftStaffId;
    public Date shiftStart;
    public String shiftUserAppname, shiftUserId, uid;

    public static Staff fromJson(JSONObject json) {
        try {
            // A missing required key returns null without logging. A bad date or value returns
            // null after logging.
            if (
                !json.has("uid") || json.isNull("uid") ||
                !json.has("name") || json.isNull("name") ||
                !json.has("last_modified") || json.isNull("last_modified")
            ) {
                return null;
            }
            final Staff info = new Staff();
            // Unlike the other optional keys, image_url and phone are checked with has alone, so a
            // key holding JSON null is passed on to JsonUtils.getString.
            info.imageUrl = json.has("image_url") ? JsonUtils.getString(json, "image_url") : null;
            info.lastModified = Connector.dateFormat.parse(JsonUtils.getString(json, "last_modified"));
            info.name = JsonUtils.getString(json, "name");
            info.password = json.has("password") && !json.isNull("password") ? JsonUtils.getString(json, "password") : null;
            info.phone = json.has("phone") ? JsonUtils.getString(json, "phone") : null;
            info.shiftId = json.has("shift_id") && !json.isNull("shift_id") ? JsonUtils.getString(json, "shift_id") : null;
            info.shiftStaffId = json.has("shift_staff_id") && !json.isNull("shift_staff_id") ? JsonUtils.getString(json, "shift_staff_id") : null;
            // shift_start is optional, but when it is present it must parse, or the whole Staff
            // becomes null.
            info.shiftStart = json.has("shift_start") && !json.isNull("shift_start") ? Connector.dateFormat.parse(JsonUtils.getString(json, "shift_start")) : null;
            info.shiftUserAppname = json.has("shift_user_appname") && !json.isNull("shift_user_appname") ? JsonUtils.getString(json, "shift_user_appname") : null;
            info.shiftUserId = json.has("shift_user_id") && !json.isNull("shift_user_id") ? JsonUtils.getString(json, "shift_user_id") : null;
            info.uid = JsonUtils.getString(json, "uid");

            // is_employed may be a boolean or a number. If getBoolean throws, the value is read as
            // an int, and any non-zero value means true.
            try { info.isEmployed = json.has("is_employed") && !json.isNull("is_employed") && json.getBoolean("is_employed"); }
            catch (JSONException e) { info.isEmployed = json.has("is_employed") && !json.isNull("is_employed") && json.getInt("is_employed") != 0; }
            return info;
        } catch (JSONException | ParseException e) {
            Log.e(Staff.class.getName(), "Unable to parse information: " + e.toString(), e);
        }
        return null;
    }

    /**
     * Dates are written in Connector.dateFormat so fromJson can read them back. lastModified
     * must be non-null, or formatting fails.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("image_url", this.imageUrl);
            json.put("is_employed", this.isEmployed);
            json.put("last_modified", Connector.dateFormat.format(this.lastModified));
            json.put("name", this.name);
            // In org.json, put with a null value removes the key, so null fields such as password
            // or phone are left out of the output.
            json.put("password", this.password);
            json.put("phone", this.phone);
            json.put("shift_id", this.shiftId);
            json.put("shift_staff_id", this.shiftStaffId);
            // A null shiftStart is mapped to null, so the key is left out rather than formatted.
            json.put("shift_start", this.shiftStart != null ? Connector.dateFormat.format(this.shiftStart) : null);
            json.put("shift_user_appname", this.shiftUserAppname);
            json.put("shift_user_id", this.shiftUserId);
            json.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(Staff.class.getName(), "Unable to encode information: " + e.toString(), e);
            json = null;
        }
        return json;
    }
}
