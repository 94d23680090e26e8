package fr.dallavio.swap;

import android.location.Geocoder;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The test phone's geocoding service, which finds nothing, and says so at once: Robolectric's own leaves
 * the platform Geocoder's lookups unanswered on SDK 35, so that they wait 60 s on the main looper.
 * Registered for every test in robolectric.properties.
 */
@Implements(Geocoder.class)
public class NoGeocoderService {

    @Implementation
    protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
            Geocoder.GeocodeListener listener) {
        listener.onGeocode(new ArrayList<>());
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(new ArrayList<>());
    }
}
