package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.dropin.n.a_2;
import com.braintreepayments.api.t.a0;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: the checkout screen. It shows nothing, answers at once and finishes: unpaid
 * (RESULT_CANCELED), unless a test has called setNextPayment beforehand; then it answers RESULT_OK
 * with a PayPal result carrying that nonce, and clears it. The app itself never calls
 * setNextPayment.
 */
public class DropInActivity extends Activity {

    public static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";
    public static final String EXTRA_AMOUNT = "com.braintreepayments.api.dropin.EXTRA_AMOUNT";
    public static final String EXTRA_DESCRIPTION = "com.braintreepayments.api.dropin.EXTRA_DESCRIPTION";
    public static final String EXTRA_ERROR = "com.braintreepayments.api.dropin.EXTRA_ERROR";

    private static String nextPayment;

    /**
     * For tests: the next DropInActivity pays with this nonce.
     */
    public static synchronized void setNextPayment(String nonce) {
        nextPayment = nonce;
    }

    private static synchronized String takeNextPayment() {
        String nonce = nextPayment;

        nextPayment = null;

        return nonce;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String nonce = takeNextPayment();

        if (nonce == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();

            data.putExtra(c_2.EXTRA_DROP_IN_RESULT, new c_2("stand-in-device-data", new a0(nonce, "PayPal", "PayPal"), a_2.PAYPAL));
            setResult(RESULT_OK, data);
        }

        finish();
    }
}
