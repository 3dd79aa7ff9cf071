package com.braintreepayments.api.t;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: the line item of a payment request, holding its description.
 */
public class f0 {

    private String description;

    public f0 a(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }
}
