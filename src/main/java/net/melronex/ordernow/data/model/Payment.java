package net.melronex.ordernow.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * An online payment the gateway opened for an order: amount in cents, the payment provider's
 * client token, and the nonce data the provider's checkout returns, which submitPayment sends.
 * retryCode, with an error, names the payment method to retry with.
 */
public class Payment {
    public String uid, method, reference, number, details, clientToken, retryCode;
    public int amountCents;
    public JSONObject data;

    public static Payment fromJson(JSONObject json) {
        try {
            Payment payment = new Payment();
            payment.uid = JsonUtils.getString(json, "uid");
            payment.method = JsonUtils.getString(json, "method");
            payment.reference = JsonUtils.getString(json, "reference");
            payment.number = JsonUtils.getString(json, "number");
            payment.details = JsonUtils.getString(json, "details");
            payment.clientToken = JsonUtils.getString(json, "client_token");
            payment.retryCode = JsonUtils.getOptionalString(json, "retry_code");
            payment.amountCents = JsonUtils.getInt(json, "amount");
            return payment;
        } catch (JSONException e) {
            Log.e(Payment.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }
}
