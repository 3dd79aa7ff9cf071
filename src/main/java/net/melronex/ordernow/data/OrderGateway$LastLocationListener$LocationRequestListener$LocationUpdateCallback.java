package net.melronex.ordernow.data;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

class OrderGateway$LastLocationListener$LocationRequestListener$LocationUpdateCallback extends LocationCallback {
    final OrderGateway$LastLocationListener$LocationRequestListener listener;

    OrderGateway$LastLocationListener$LocationRequestListener$LocationUpdateCallback(OrderGateway$LastLocationListener$LocationRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // stop updates after the first result
        listener.parent.gateway.locationClient.removeLocationUpdates(this);

        // report the first location received, or null if there is none
        listener.parent.gateway.notifyLocation(listener.parent.context,
                locationResult.getLocations().size() > 0 ?
                        locationResult.getLocations().get(0) : null);
    }
}
