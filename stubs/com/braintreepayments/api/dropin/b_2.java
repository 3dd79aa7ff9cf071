package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

import com.braintreepayments.api.t.k0;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: the checkout request. i(Context) gives the Intent for the stand-in DropInActivity,
 * carrying the client token, the amount and the description; the two flags are accepted and
 * ignored.
 */
public class b_2 {

    private String clientToken;
    private k0 request;

    public b_2 a(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public b_2 u(boolean enabled) {
        return this;
    }

    public b_2 A(boolean enabled) {
        return this;
    }

    public b_2 z(k0 request) {
        this.request = request;
        return this;
    }

    public Intent i(Context context) {
        Intent intent = new Intent(context, DropInActivity.class);

        intent.putExtra(DropInActivity.EXTRA_CLIENT_TOKEN, clientToken);

        if (request != null) {
            intent.putExtra(DropInActivity.EXTRA_AMOUNT, request.getAmount());

            if (request.getItem() != null) {
                intent.putExtra(DropInActivity.EXTRA_DESCRIPTION, request.getItem().getDescription());
            }
        }

        return intent;
    }
}
