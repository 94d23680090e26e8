// Stand-in for Play services' LocationSettingsRequest: what SettingsClient is asked to check (nothing more is used).
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
