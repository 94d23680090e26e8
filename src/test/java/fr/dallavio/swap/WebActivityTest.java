/*
 * Opens WebActivity under three device states and reads the results from Robolectric shadows: the
 * WebView's loaded URL and settings, permission requests, started services and log lines. Online,
 * the screen loads the portal with a JavaScript interface, a custom WebViewClient and third-party
 * cookies, then asks for location with code 1340 and, after that answer, for the phone with code
 * 1348. Offline it loads the bundled page and asks for nothing. With location granted, a current
 * GPS fix and Wi-Fi scan results, it starts a service and logs the access points with the fix's
 * position.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The web portal screen, WebActivity (Robolectric's WebView loads nothing: read from ShadowWebView). */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Coarse then fine, the order the screen asks in; the result arrays below follow the same
     * order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /** Records what RoboCookieManager drops. */
    static final class Cookies extends RoboCookieManager {
        /**
         * Set by the screen's call; it stays false if the screen never makes that call.
         */
        boolean thirdParty;

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            thirdParty = accept;
        }
    }

    @Test
    public void onlineShowsThePortalAndAsksLocationThenPhone() {
        Cookies cookies = new Cookies();
        // Replaces the manager the shadow hands out, so the screen's cookie calls reach this
        // recording subclass; it must be in place before the screen opens.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        Activity web = open();
        ShadowWebView view = shadowOf((WebView) web.findViewById(R.id.web));

        assertEquals("https://app.webportal.example/", view.getLastLoadedUrl());
        assertTrue(((WebView) web.findViewById(R.id.web)).getSettings().getJavaScriptEnabled());
        assertTrue(view.getJavascriptInterface("Android") instanceof WebAppInterface);
        assertTrue(view.getWebViewClient() instanceof MyAppWebViewClient);
        assertTrue(cookies.thirdParty);

        PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        assertEquals(1340, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // Both are denied: the screen still goes on to ask for the phone, and starts no service.
        web.onRequestPermissionsResult(1340, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        asked = shadowOf(web).getLastRequestedPermission();
        assertEquals(1348, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void offlineShowsTheBundledPageAndBackGoesThroughThePageHistoryFirst() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline case is set up.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity web = open();
        ShadowWebView view = shadowOf((WebView) web.findViewById(R.id.web));
        assertEquals("file:///android_asset/index.html", view.getLastLoadedUrl());
        assertNull(shadowOf(web).getLastRequestedPermission());

        // With history, back goes back one page and the screen stays open; without history, back
        // closes the screen and goBack is not called again.
        view.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, view.getGoBackInvocations());
        assertFalse(web.isFinishing());
        view.setCanGoBack(false);
        web.onBackPressed();
        assertEquals(1, view.getGoBackInvocations());
        assertTrue(web.isFinishing());
    }

    @Test
    public void onceLocationIsAllowedTheAccessPointsSeenAtAFreshFixAreRegistered() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Box-Jeanne", "a4:3e:51:0c:22:91"), scan("iPhone de Paul", "6e:11:aa:40:03:7c")));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8556);
        fix.setLongitude(2.359);
        fix.setAccuracy(12);
        // Stamped with the current time, matching the fresh fix in the test's name.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity web = open();

        // The permissions are granted on the shadow before the answer is delivered, so the
        // screen's later permission checks agree with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        web.onRequestPermissionsResult(1340, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Registration happens later, so the test waits, limit 30, until the registered log tag
        // appears.
        AppRun.follow(web, a -> !ShadowLog.getLogsForTag("/////// wifi_registered2 : ").isEmpty(), 30);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GooglePlayService.class.getName(), service.getComponent().getClassName());
        List<ShadowLog.LogItem> listed = ShadowLog.getLogsForTag("//// Wifi_list2 : ");
        assertEquals(1, listed.size());
        // The logged list pairs the scanned BSSID with the fix's latitude and longitude set above,
        // 48.8556 / 2.359.
        assertTrue(listed.get(0).msg, listed.get(0).msg.contains("a4:3e:51:0c:22:91 position : 48.8556 / 2.359"));
        // The access points are registered exactly once for this fix.
        assertEquals(1, ShadowLog.getLogsForTag("/////// wifi_registered2 : ").size());
    }

    private static Activity open() {
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class));
    }

    private static ScanResult scan(String ssid, String bssid) {
        // Builds a scan result with a name, a hardware address and a signal level of -60 dBm.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = -60;
        return result;
    }
}
