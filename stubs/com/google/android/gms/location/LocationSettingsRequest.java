package com.google.android.gms.location;

import java.util.ArrayList;

/**
 * Stand-in for Play services' LocationSettingsRequest: the requests whose settings are checked.
 */
public class LocationSettingsRequest {

    final ArrayList<LocationRequest> requests;

    LocationSettingsRequest(ArrayList<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class Builder {

        private final ArrayList<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
