package fr.dallavio.swap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import fr.dallavio.swap.controllers.ApplicationController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebActivity extends AppCompatActivity {


    private WebView mWebview ;
    private Context ctx;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    boolean UserLocationEnabled;
    boolean isLocationEnabled;

    LatLng EndP;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);



        ctx = this.getApplicationContext();

        mWebview = findViewById(R.id.web);
        ConnectionDetector cd = new ConnectionDetector(ctx);

        if (cd.shouldBeInOfflineMode()) {
            mWebview.setBackgroundColor(Color.parseColor("#ffffff"));
            mWebview.getSettings().setAllowContentAccess(true);
            mWebview.loadUrl("file:///android_asset/index.html");
        } else {

            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.addJavascriptInterface(new WebAppInterface(this), "Android");

            mWebview.setBackgroundColor(Color.argb(1, 255, 255, 255));
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mWebview.setWebViewClient(new MyAppWebViewClient(ctx));

            mWebview.setWebChromeClient(new WebChromeClient() {
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, true, false);
                }
            });


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(mWebview, true);
            } else {

                CookieManager.getInstance().setAcceptCookie(true);
            }



            mWebview.loadUrl("https://app.webportal.example/");

            UserLocationEnabled = false;
            isLocationEnabled = isLocationEnabled();

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            permission();

        }

    }



    @Override
    public void onBackPressed() {
        if(mWebview.canGoBack()){
            mWebview.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1340: { // permission

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UserLocationEnabled = true;


                      permissionPhone();


                } else {

                    UserLocationEnabled = false;
                    permissionPhone();
                }
            }
        }
    }

    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    private void permission() {

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1340);
        } else {

            UserLocationEnabled = true;


                permissionPhone();

        }
    }

    private void permissionPhone() {
        wifi(); // each path that learns the location permission ends here; wifi() checks UserLocationEnabled
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1348);
        }
    }


    private void wifi() {
        if (UserLocationEnabled) {

            if (isLocationEnabled) {
                if (isGooglePlayServicesAvailable(this)) {
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location != null) {

                                            EndP = new LatLng(location.getLatitude(), location.getLongitude());


                                            long locGPSAge = (System.currentTimeMillis() - location.getTime()) / 1000;



                                            if (locGPSAge < 60 && location.getAccuracy() < 50) {

                                                ScanWifi();
                                            }

                                            startService(new Intent(WebActivity.this, GooglePlayService.class));
                                        } else
                                        {

                                            if(getLastBestLocation()!=null) {


                                                EndP = new LatLng(getLastBestLocation().getLatitude(), getLastBestLocation().getLongitude());


                                                long locGPSAge = (System.currentTimeMillis() - getLastBestLocation().getTime()) / 1000;


                                                if (locGPSAge < 60 && getLastBestLocation().getAccuracy() < 50) {

                                                    ScanWifi();
                                                }

                                                startService(new Intent(WebActivity.this, AndroidLocationService.class));
                                            }
                                        }
                                    }
                                }).addOnFailureListener(this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {


                                if(getLastBestLocation()!=null) {

                                    EndP = new LatLng(getLastBestLocation().getLatitude(), getLastBestLocation().getLongitude());

                                    long locGPSAge = (System.currentTimeMillis() - getLastBestLocation().getTime()) / 1000;


                                    if (locGPSAge < 60 && getLastBestLocation().getAccuracy() < 50) {

                                        ScanWifi();
                                    }
                                }

                                startService(new Intent(WebActivity.this, AndroidLocationService.class));
                            }
                        });

                }else
                {

                        if(getLastBestLocation()!=null) {

                            EndP = new LatLng(getLastBestLocation().getLatitude(), getLastBestLocation().getLongitude());


                            long locGPSAge = (System.currentTimeMillis() - getLastBestLocation().getTime()) / 1000;



                            if (locGPSAge < 60 && getLastBestLocation().getAccuracy() < 50) {

                                ScanWifi();
                            }
                        }

                        startService(new Intent(this, AndroidLocationService.class));

                }
            }
            else
            {

                Toast.makeText(getApplicationContext(), R.string.please_loc_on, Toast.LENGTH_LONG).show();
            }

        }
    }



    public void ScanWifi() {


        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                List<ScanResult> wifiList2 = wifiManager.getScanResults();



                if (wifiList2!=null && !wifiList2.isEmpty()) {
                    int i1 = 1;
                    for (ScanResult wifi : wifiList2) {

                        if(SSIDstringFilter(wifi.SSID))
                        {
                            Log.i("//// Wifi_list2 : ", i1++ + " : " + wifi.SSID + " : " + wifi.level + "  " + wifi.BSSID + " position : " + EndP.latitude + " / " + EndP.longitude);

                            registerWifi(wifi.BSSID, (EndP.latitude), (EndP.longitude), wifi.level, wifi.SSID);
                        }

                    }
                }



            }
        });

    }

    public void registerWifi(final String MacAddress, final double lat, final double lng, final int sig, final String name) {

        StringRequest sr = new StringRequest(Request.Method.POST, "https://data.webportal.example/api/wifi", new Response.Listener<String>(){

            @Override

            public void onResponse(String response) {

                Log.i("/////// wifi_registered2 : ", "" + response);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }

        }){

            @Override

            protected Map<String, String> getParams(){

                Map<String, String> params = new HashMap<>();

                params.put("MacAddress", MacAddress);
                params.put("lat", ""+ lat);
                params.put("lng", ""+ lng);
                params.put("sig", ""+ sig);
                params.put("name", name);
                return params;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError

            {
                Map<String, String> params = new HashMap<>();

                params.put("Content-Type","application/x-www-form-urlencoded");

                return params;
            }
        };
        ApplicationController.getInstance(ctx).addToRequestQueue(sr);

    }

    private Location getLastBestLocation() {


        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(WebActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(WebActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(WebActivity.this, new String[]{"fr.dallavio.swap.permission.ACCESS_COARSE_LOCATION", "fr.dallavio.swap.permission.ACCESS_FINE_LOCATION"}, 1340);
        }

        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;

        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;

        if (null != locationNet) {

            NetLocationTime = locationNet.getTime();
        }

        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }

    }


    public boolean SSIDstringFilter(String SSID)
    {
        boolean keep = true;

        SSID = SSID.toLowerCase();


        if( SSID.contains("iphone")
                || SSID.contains("ipad")
                || SSID.contains("huawei")
                || SSID.contains("oneplus")
                || SSID.contains("samsung")
                || SSID.contains("honor")
                || SSID.contains("androidap")
                || SSID.contains("_nomap")
                )
        {

            keep = false;
        }

    return keep;
    }

}
