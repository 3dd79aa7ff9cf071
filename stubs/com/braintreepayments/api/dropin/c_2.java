package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.dropin.n.a_2;
import com.braintreepayments.api.t.a0;

/**
 * Plain stand-in for the payment provider's drop-in checkout, under the names the app's code
 * calls: the checkout result, put in the result Intent as EXTRA_DROP_IN_RESULT. c() is the device
 * data, d() the nonce and e() the payment method type.
 */
public class c_2 implements Parcelable {

    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    public static final Creator<c_2> CREATOR = new Creator<c_2>() {
        @Override
        public c_2 createFromParcel(Parcel in) {
            String deviceData = in.readString();
            a0 nonce = in.readInt() != 0 ? new a0(in.readString(), in.readString(), in.readString()) : null;
            String type = in.readString();

            return new c_2(deviceData, nonce, type != null ? a_2.valueOf(type) : null);
        }

        @Override
        public c_2[] newArray(int size) {
            return new c_2[size];
        }
    };

    private final String deviceData;
    private final a0 nonce;
    private final a_2 type;

    c_2(String deviceData, a0 nonce, a_2 type) {
        this.deviceData = deviceData;
        this.nonce = nonce;
        this.type = type;
    }

    public String c() {
        return deviceData;
    }

    public a0 d() {
        return nonce;
    }

    public a_2 e() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceData);
        out.writeInt(nonce != null ? 1 : 0);

        if (nonce != null) {
            out.writeString(nonce.e());
            out.writeString(nonce.c());
            out.writeString(nonce.g());
        }

        out.writeString(type != null ? type.name() : null);
    }
}
