package fr.dallavio.swap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import fr.dallavio.swap.controllers.ApplicationController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Started by the map and web screens after a fix: keeps receiving fixes from the fused location
 * provider and, at each fix under 50 m, registers the Wi-Fi access points seen there.
 */
public class GooglePlayService extends Service {

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * Updates are asked once, when the service is created; starting it again changes nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Same request as the map screen's (Localisation.createLocationRequest).
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(30000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    if (location.getAccuracy() < 50) {
                        registerWifiAccessPoints(getApplicationContext(), location.getLatitude(), location.getLongitude());
                    }
                }
            }
        };

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Location permission withdrawn since the screen started the service.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the access points of the last Wi-Fi scan at the given position, leaving out the
     * phone hotspots. The same as Localisation.ScanWifi / registerWifi / SSIDstringFilter, which
     * are methods of that activity and cannot be called from a service. Also used by
     * AndroidLocationService.
     */
    static void registerWifiAccessPoints(Context ctx, double lat, double lng) {
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();

        if (results != null) {
            for (ScanResult result : results) {
                if (SSIDstringFilter(result.SSID)) {
                    registerWifi(ctx, result.BSSID, lat, lng, result.level, result.SSID);
                }
            }
        }
    }

    private static void registerWifi(Context ctx, final String MacAddress, final double lat, final double lng, final int sig, final String name) {
        StringRequest sr = new StringRequest(Request.Method.PUT, "https://data.tracker-service.example/api/wifi", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("/////// wifi_registered : ", response + "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("MacAddress", MacAddress);
                params.put("lat", lat + "");
                params.put("lng", lng + "");
                params.put("sig", sig + "");
                params.put("name", name);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        ApplicationController.getInstance(ctx).addToRequestQueue(sr);
    }

    /**
     * False for the phone hotspots (they move with their phone).
     */
    private static boolean SSIDstringFilter(String str) {
        str = str.toLowerCase();
        return !(str.contains("iphone") || str.contains("ipad")
                || str.contains("huawei") || str.contains("oneplus")
                || str.contains("samsung") || str.contains("androidap")
                || str.contains("_nomap"));
    }
}
