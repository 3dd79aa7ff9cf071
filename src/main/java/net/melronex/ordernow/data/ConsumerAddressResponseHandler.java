/*
 * Turns a gateway reply into a list of Address objects for an OrderGateway.ResultCallback. The
 * Connector calls onResponse, which reads result.consumer_address, builds each entry with
 * Address.fromJson and reports either the list with a null error, or a null list with an error
 * message.
 */
package net.melronex.ordernow.data;

import android.content.Context;

import java.util.ArrayList;

import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow_capanno.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.network.Connector;

/**
 * Parses the consumer_address array into Address objects and reports them once through the
 * callback.
 */
class ConsumerAddressResponseHandler implements Connector.ResponseCallback {
    final OrderGateway.ResultCallback callback;
    final Context context;
    ConsumerAddressResponseHandler(OrderGateway gateway, OrderGateway.ResultCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onResponse(String error, JSONObject response) {
        try {
            // A missing or JSON-null result gives null here. The error itself is checked on the
            // next line, not in this one.
            final JSONObject result = (response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null);
            final ArrayList<Address> data;
            if (error == null && result != null && result.has("consumer_address") && result.get("consumer_address") instanceof JSONArray) {
                data = new ArrayList<>();
                final JSONArray jsonAddresses = result.getJSONArray("consumer_address");
                for (int i = 0; i < jsonAddresses.length(); i++) {
                    // Entries rejected by Address.fromJson come back null and are dropped, so the
                    // list can be shorter than the array, or empty.
                    final Address address = Address.fromJson(jsonAddresses.getJSONObject(i));
                    if (address != null) {
                        data.add(address);
                    }
                }
            } else {
                data = null;
            }

            // An empty array still counts as success, with an empty list and a null error. On
            // failure the given error is passed, or connector_requestError when none was given.
            this.callback.onResult(data == null ? (error != null ? error : this.context.getString(R.string.connector_requestError)) : null, data);
        } catch (JSONException e) {
            // This also covers an array element that is not an object, since getJSONObject then
            // throws.
            this.callback.onResult(e.getMessage(), null);
        }
    }
}
