package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Plain stand-in for Google Play services' marker image handle.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
