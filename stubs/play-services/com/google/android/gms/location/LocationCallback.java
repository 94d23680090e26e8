// Stand-in for Play services' LocationCallback: told each location from FusedLocationProviderClient.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
