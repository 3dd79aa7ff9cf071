package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Plain stand-in for Google Play services' marker image factory.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
