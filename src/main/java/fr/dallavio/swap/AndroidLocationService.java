package fr.dallavio.swap;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Started by the map and web screens after a fix when the fused provider is not there: keeps
 * receiving fixes from the platform's LocationManager (GPS and network) and, at each fix under
 * 50 m, registers the Wi-Fi access points seen there.
 */
public class AndroidLocationService extends Service implements LocationListener {

    private LocationManager mLocationManager;

    /**
     * Updates are asked once, when the service is created; starting it again changes nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // A provider the phone lacks would throw.
                if (mLocationManager.getAllProviders().contains(provider)) {
                    mLocationManager.requestLocationUpdates(provider, 60000, 0, this);
                }
            }
        } catch (SecurityException e) {
            // Location permission withdrawn since the screen started the service.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.getAccuracy() < 50) {
            GooglePlayService.registerWifiAccessPoints(getApplicationContext(), location.getLatitude(), location.getLongitude());
        }
    }

    // Abstract before API 30: the app runs from API 19.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
