package com.braintreepayments.api.t;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: a payment request, holding the amount (a decimal string such as "12.50") and a line item.
 */
public class k0 {

    private String amount;
    private f0 item;

    public k0 c(String amount) {
        this.amount = amount;
        return this;
    }

    public k0 a(f0 item) {
        this.item = item;
        return this;
    }

    public String getAmount() {
        return amount;
    }

    public f0 getItem() {
        return item;
    }
}
