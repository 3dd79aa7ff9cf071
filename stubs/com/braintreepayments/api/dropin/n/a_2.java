package com.braintreepayments.api.dropin.n;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: the payment method type, with l() its canonical name.
 */
public enum a_2 {
    PAYPAL("PayPal"),
    UNKNOWN("Unknown");

    private final String canonicalName;

    a_2(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public String l() {
        return canonicalName;
    }
}
