package net.melronex.ordernow.data;

import android.location.Location;
import android.os.Handler;

import c.c.a.b.k.e_2;
import c.c.a.b.k.h_2;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.d_2;
import com.google.android.gms.location.f_2;

import java.util.Date;

import net.melronex.ordernow.ui.scenes.BaseActivity;

/**
 * Receives a last known location and forwards it, or starts a fresh location request when the
 * location is missing or too old.
 */
class LastLocationListener implements e_2<Location> {
    final BaseActivity activity;
    final OrderGateway gateway;
    final long maxAgeMs;

    LastLocationListener(OrderGateway gateway, long maxAgeMs, BaseActivity activity) {
        this.gateway = gateway;
        this.maxAgeMs = maxAgeMs;
        this.activity = activity;
    }

    @Override
    public void d(Location location) {
        // A negative maxAgeMs always forces a fresh request, and zero accepts any non-null
        // location. A positive value rejects a location at least that old: 30000 rejects one taken
        // 30 s or more ago.
        if (location == null ||
                maxAgeMs < 0 || (maxAgeMs > 0 && location.getTime() + maxAgeMs <= new Date().getTime())) {
            final LocationRequest mLocationRequest = LocationRequest.p();
            mLocationRequest.s(1000).r(1000);
            mLocationRequest.t(100);

            final com.google.android.gms.location.e_2.a_2 aBuilder = new com.google.android.gms.location.e_2.a_2().a(mLocationRequest);
            h_2<f_2> mTask = d_2.b(activity).q(aBuilder.b());
            mTask.g(activity, new LocationRequestListener(this, mLocationRequest));
            mTask.d(activity, new LocationFailureHandler(this));
            // report the gateway's last known location after five seconds
            new Handler().postDelayed(() -> { gateway.notifyLocation(activity, gateway.lastLocation); }, 5000);
        } else {
            gateway.notifyLocation(activity, location);
        }
    }
}
