package fr.dallavio.swap;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone of the tests has no geocoding service: the platform's Geocoder says so at once, as such a
 * phone does (on SDK 35 Robolectric's own Geocoder would wait 60 s on the main looper for an answer
 * that never comes). Registered for every test in robolectric.properties.
 */
@Implements(Geocoder.class)
public class NoGeocoderService {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }
}
