package net.melronex.ordernow.data;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

class OrderGateway$LastLocationListener$LocationRequestListener implements OnSuccessListener<LocationSettingsResponse> {
    final OrderGateway$LastLocationListener parent;
    final LocationRequest request;

    OrderGateway$LastLocationListener$LocationRequestListener(OrderGateway$LastLocationListener parent, LocationRequest request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        // settings are satisfied: request location updates
        parent.gateway.locationClient.requestLocationUpdates(request,
                new OrderGateway$LastLocationListener$LocationRequestListener$LocationUpdateCallback(this), null);
    }
}
