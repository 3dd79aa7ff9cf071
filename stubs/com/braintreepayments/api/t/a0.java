package com.braintreepayments.api.t;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: a payment method nonce, with e() the nonce string, c() its description and g() its type
 * label.
 */
public class a0 {

    private final String nonce;
    private final String description;
    private final String typeLabel;

    public a0(String nonce, String description, String typeLabel) {
        this.nonce = nonce;
        this.description = description;
        this.typeLabel = typeLabel;
    }

    public String e() {
        return nonce;
    }

    public String c() {
        return description;
    }

    public String g() {
        return typeLabel;
    }
}
