/*
 * Converts a payment option between the gateway's JSON and its fields. Order stores its chosen
 * option under "payment_option", so toJson writes every key that fromJson reads and a saved order
 * brings back the same option. Order.setPaymentOption prices the payment line as fee + round(rest
 * × percentFee): with fee 50, percentFee 0.02 and 1000 cents in the other lines, the line costs 50
 * + 20 = 70 cents. Both methods log a JSON or date error and return null.
 */
package net.melronex.ordernow.data.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

/**
 * A way of paying, offered at the table, for take-away and/or for delivery. type "paypal" is paid
 * online. The fee is fee cents plus percentFee (a fraction) of the order. inputType asks the guest
 * for a value (inputValue) with prompt, or only shows prompt ("message"). new PaymentOption(),
 * without code, stands for "not chosen yet".
 */
public class PaymentOption {
    public String code, type, name, hint, prefix, inputType, prompt, inputValue, iconUrl;
    public Date iconKey;
    /**
     * These flags give the kinds of order, table, delivery or take-away, that the option is
     * offered for; each defaults to false when absent.
     */
    public boolean forTable, forDelivery, forTakeAway;
    public int fee;
    /**
     * This is a fraction, not a percentage, so 0.03 means 3 percent; Order rounds the product to
     * the nearest cent.
     */
    public double percentFee;

    public static PaymentOption fromJson(JSONObject json) {
        try {
            PaymentOption option = new PaymentOption();
            // Order treats a null code as "not chosen": it writes "" into the line's item.payment
            // and gives the line a total of 0.
            option.code = JsonUtils.getString(json, "code");
            // An absent or null type becomes "" rather than null, so type can be compared without
            // a null check.
            option.type = json.has("type") && !json.isNull("type") ? JsonUtils.getString(json, "type") : "";
            option.name = JsonUtils.getString(json, "name");
            option.hint = JsonUtils.getString(json, "hint");
            option.prefix = JsonUtils.getString(json, "prefix");
            option.inputType = JsonUtils.getOptionalString(json, "input_type");
            option.prompt = JsonUtils.getString(json, "prompt");
            option.inputValue = JsonUtils.getString(json, "input_value");
            option.iconUrl = JsonUtils.getOptionalString(json, "icon_url");
            // Order.specialLine copies this key, together with iconUrl, into the payment line's
            // item as its image version.
            option.iconKey = json.has("last_modified") && !json.isNull("last_modified") ? Connector.dateFormat.parse(json.getString("last_modified")) : null;
            option.forTable = JsonUtils.getBoolean(json, "for_table", false);
            option.forDelivery = JsonUtils.getBoolean(json, "for_delivery", false);
            option.forTakeAway = JsonUtils.getBoolean(json, "for_take_away", false);
            option.fee = JsonUtils.getInt(json, "fee");
            option.percentFee = JsonUtils.getDouble(json, "percent_fee");
            return option;
        } catch (JSONException | ParseException e) {
            Log.e(PaymentOption.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("code", code);
            json.put("type", type);
            json.put("name", name);
            json.put("hint", hint);
            json.put("prefix", prefix);
            json.put("input_type", inputType);
            json.put("prompt", prompt);
            json.put("input_value", inputValue);
            json.put("icon_url", iconUrl);
            // Uses the same Connector.dateFormat that fromJson parses with, so the written date
            // reads back as the same value.
            json.put("last_modified", iconKey != null ? Connector.dateFormat.format(iconKey) : null);
            json.put("for_table", forTable);
            json.put("for_delivery", forDelivery);
            json.put("for_take_away", forTakeAway);
            json.put("fee", fee);
            json.put("percent_fee", percentFee);
        } catch (JSONException e) {
            Log.e(PaymentOption.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
