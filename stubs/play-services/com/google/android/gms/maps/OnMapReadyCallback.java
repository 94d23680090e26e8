// Stand-in for Google Maps' OnMapReadyCallback: told when SupportMapFragment has a map to hand.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
