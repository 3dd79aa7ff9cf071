/*
 * Static readers for org.json objects that return null, an empty string, zero or a fallback
 * instead of failing when a key is absent or JSON null. The string and boolean readers accept a
 * null object; the numeric readers need a non-null one.
 */
package toolkit.common.core.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads gateway JSON. A missing key or a JSON null gives null (optString: ""), 0 or the default;
 * booleans may arrive as true/false or as a number, nonzero meaning true.
 */
public class JsonUtils {

    public static String optString(JSONObject json, String key) {
        // Unlike getString, a missing value gives "" here.
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key) : "";
    }

    public static boolean optBoolean(JSONObject json, String key, boolean fallback) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return fallback;
        }

        Object value = json.opt(key);
        // A number counts as true when nonzero, so 1 and 0.5 give true and 0 gives false. Anything
        // else goes to org.json's optBoolean, which also accepts "true" or "false" strings and
        // otherwise returns the fallback.
        return value instanceof Number ? ((Number) value).doubleValue() != 0 : json.optBoolean(key, fallback);
    }

    public static String getString(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    public static String getOptionalString(JSONObject json, String key) {
        String value = getString(json, key);
        // Folds an empty string into null, so callers test a single case.
        return value == null || value.isEmpty() ? null : value;
    }

    public static double getDouble(JSONObject json, String key) throws JSONException {
        // A present value that is neither a number nor a numeric string throws JSONException; an
        // absent or null one gives 0, as in getLong and getInt.
        return json.has(key) && !json.isNull(key) ? json.getDouble(key) : 0;
    }

    public static long getLong(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key) ? json.getLong(key) : 0;
    }

    public static int getInt(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key) ? json.getInt(key) : 0;
    }

    public static boolean getBoolean(JSONObject json, String key, boolean fallback) {
        return optBoolean(json, key, fallback);
    }
}
