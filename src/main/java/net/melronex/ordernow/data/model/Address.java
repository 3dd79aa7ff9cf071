/*
 * Holds one address as read from and written to JSON, and formats it for display through localized
 * format strings. readJson and toJson use the same key names, including zip_code for zipCode. The
 * country is stored as a code, and its display name is looked up in OrderGateway's countries
 * table.
 */
package net.melronex.ordernow.data.model;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

public class Address {
    public String address, city, country;
    public double latitude, longitude;
    public String name, notes, province, uid, zipCode;

    /**
     * Returns null instead of throwing when any field fails to read, and logs the exception.
     */
    public static Address fromJson(JSONObject json) {
        Address info = new Address();
        try {
            info.readJson(json);
        } catch (JSONException e) {
            info = null;
            Log.e(Address.class.getName(), e.toString(), e);
        }
        return info;
    }

    /**
     * Fields are assigned in order, so when a read throws, the earlier fields are already set.
     * fromJson then discards the object.
     */
    public void readJson(JSONObject json) throws JSONException {
        address = JsonUtils.getString(json, "address");
        city = JsonUtils.getString(json, "city");
        country = JsonUtils.getString(json, "country");
        latitude = JsonUtils.getDouble(json, "latitude");
        longitude = JsonUtils.getDouble(json, "longitude");
        name = JsonUtils.getString(json, "name");
        notes = JsonUtils.getString(json, "notes");
        province = JsonUtils.getString(json, "province");
        uid = JsonUtils.getString(json, "uid");
        zipCode = JsonUtils.getString(json, "zip_code");
    }

    public String formatFullAddress(Context context) {
        // Same as formatAddress with the street included.
        return formatAddress(context, true);
    }

    /**
     * Picks one of four format strings: with or without the street, each with or without the
     * province when it is null or empty. Both strings of a pair receive the same argument list, so
     * the no-province variants still get province in its slot.
     */
    public String formatAddress(Context context, boolean includeStreet) {
        return (
            includeStreet ? String.format(
                    Locale.getDefault(),
                    context.getString(province == null || province.isEmpty() ?
                            R.string.profile_address_noProvince :
                            R.string.profile_address
                    ),
                    address, city, zipCode, province, getCountryName()
            ) : String.format(
                    Locale.getDefault(),
                    context.getString(province == null || province.isEmpty() ?
                            R.string.profile_address_noStreetNoProvince :
                            R.string.profile_address_noStreet
                    ),
                    city, zipCode, province, getCountryName()
            )
        );
    }

    /**
     * Compares the country code case-insensitively with the first element of each gateway country
     * entry. Returns null for a null or empty country, or when nothing matches.
     */
    public String[] findCountryData() {
        if (this.country != null && !this.country.isEmpty()) {
            final OrderGateway gateway = OrderGateway.getInstance();
            // gateway.countries is scanned on every call, and the first matching entry is
            // returned.
            for (String[] item : gateway.countries) {
                if (
                    item.length >= 2 &&
                    item[0] != null &&
                    item[0].toLowerCase().compareTo(this.country.toLowerCase()) == 0
                )
                    return item;
            }
        }
        return null;
    }
    public String getCountryName() {
        // Returns null when findCountryData finds no entry.
        final String[] country = findCountryData();
        // The name is the third element of the matched entry.
        return country != null ? country[2] : null;
    }

    /**
     * Writes the same keys that readJson reads. In org.json, put with a null value removes the
     * key, so null fields are left out. A NaN or infinite latitude or longitude makes put throw,
     * and the method then returns null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("address", this.address);
            json.put("city", this.city);
            json.put("country", this.country);
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
            json.put("name", this.name);
            json.put("notes", this.notes);
            json.put("province", this.province);
            json.put("uid", this.uid);
            json.put("zip_code", this.zipCode);
        } catch (JSONException e) {
            Log.e(Address.class.getName(), e.toString(), e);
            json = null;
        }
        return json;
    }
}
