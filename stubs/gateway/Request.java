package gateway;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: the form fields of one gateway.php request, and the base URL
 * (from the Host header) that absolute URLs in the answer are built from.
 */
class Request {
    final Map<String, String> fields;
    final String base;

    Request(Map<String, String> fields, String base) {
        this.fields = fields;
        this.base = base;
    }

    /**
     * The field's value, or null when it is missing or empty.
     */
    String get(String key) {
        String value = fields.get(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    String need(String key) {
        String value = get(key);

        if (value == null) {
            throw new Fail("Missing " + key + ".");
        }

        return value;
    }

    double number(String key, double fallback) {
        String value = get(key);

        try {
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new Fail("Malformed " + key + ".");
        }
    }

    JSONObject json(String key) {
        try {
            return new JSONObject(need(key));
        } catch (JSONException e) {
            throw new Fail("Malformed " + key + ".");
        }
    }
}
