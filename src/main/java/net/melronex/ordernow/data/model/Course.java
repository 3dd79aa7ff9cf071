package net.melronex.ordernow.data.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * A zone of the venue's tables, as staff see it. coverCharge is the zone's cover charge in cents;
 * name, coverChargeLabelBl, coverChargeHint and coverChargeIconUrl are its cover charge's label,
 * alternative label, prompt and icon URL, which selecting a table of the zone puts on the venue.
 */
public class Course {
    public String uid, name, coverChargeLabelBl, coverChargeHint, coverChargeIconUrl;
    public int coverCharge;
    public ArrayList<TableInfo> tables = new ArrayList<>();

    public static Course fromJson(JSONObject json) {
        try {
            if (!json.has("uid") || json.isNull("uid")) {
                return null;
            }

            Course zone = new Course();
            zone.uid = JsonUtils.getString(json, "uid");
            zone.name = JsonUtils.getString(json, "name");
            zone.coverCharge = JsonUtils.getInt(json, "cover_charge");
            zone.coverChargeLabelBl = JsonUtils.getOptionalString(json, "cover_charge_label_bl");
            zone.coverChargeHint = JsonUtils.getOptionalString(json, "cover_charge_hint");
            zone.coverChargeIconUrl = JsonUtils.getOptionalString(json, "cover_charge_icon_url");
            return zone;
        } catch (JSONException e) {
            Log.e(Course.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }
}
