/*
 * Launches the app from its launcher activity and follows it to the map, the login screen or the
 * offline dialog, depending on what was stored first. That is either a session token fresh from
 * the server, credentials only, or a user and positions with no network at all. Once the map is
 * reached, the tests check what the launch loaded into the singletons and the notif preferences.
 * token signs in through a real LoginRequest and blocks until the server answers.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.dallavio.swap.models.GeoPointsModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.LoginRequest;
import fr.dallavio.swap.singletons.Contact;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.Shared_contacts;
import fr.dallavio.swap.singletons.User;

/** The launcher screen's paths: stored token, stored credentials, no network. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Read per test instance, since each test runs on a new instance with its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A valid token lets the launch skip the sign-in and go straight to loading the account's
     * data.
     */
    @Test
    public void aStoredTokenFillsTheSingletonsAndPositionsThenOpensTheMap() {
        Session.getInstance(app).setToken(token("marie.martin@example.org", "marie2024"));

        assertTrue(launchUntilMap() instanceof Localisation);
        assertEquals("marie.martin@example.org", User.getInstance(app).getEmailAddress());
        assertEquals("4031527", User.getInstance(app).getDevices()[0].getSerialNumber());
        assertEquals("Jeanne", Patient.getInstance(app).getModel().getFirstname());
        assertEquals("paul.martin@example.org", Contact.getInstance(app).getAll()[0].getEmailAddress());
        assertEquals("Sophie", Shared_contacts.getInstance(app).getAll()[0].getFirstname());
        // The switches for hours, battery and zone, then the start hour, end hour and battery
        // threshold, all compared as stored strings.
        assertNotif("true", "true", "true", "7", "21", "20");
        GeoPointsModel[] points = GeoPoint.getInstance(app).getAll();
        // The device's history holds 112 points, all for its serial, with the last at index 111.
        assertEquals(112, points.length);
        assertEquals("4031527", points[0].getDevice());
        // newest last: the server answers newest first and the app reverses
        assertTrue(points[0].gettime() < points[111].gettime());
        // Within 0.05 degrees of latitude, about 5.5 km.
        assertEquals(48.85, points[111].getlat(), 0.05);
    }

    /**
     * Three accounts are launched in turn within one test, and each launch overwrites the
     * singletons the previous one filled.
     */
    @Test
    public void aLongSerialUsesTheOtherEndpointAndAnEmptyHistoryStoresHome() {
        Session.getInstance(app).setToken(token("henri.dupont@example.org", "henri2024"));
        launchUntilMap();
        GeoPointsModel[] points = GeoPoint.getInstance(app).getAll();
        assertEquals(112, points.length);
        // The points carry the ten-character serial, so the history was fetched for that device.
        assertEquals("SWAP000123", points[0].getDevice());

        Session.getInstance(app).setToken(token("louise.girard@example.org", "louise2024"));
        assertTrue(launchUntilMap() instanceof Localisation);
        points = GeoPoint.getInstance(app).getAll();
        // With no history on the server, the store holds one point: the home coordinates stamped
        // with the launch time.
        assertEquals(1, points.length);
        assertArrayEquals(new double[] {43.527, 5.4474}, new double[] {points[0].getlat(), points[0].getlng()}, 1e-6);
        // Compared in epoch seconds, within 60 s of the test's clock.
        assertEquals(System.currentTimeMillis() / 1000, points[0].gettime(), 60);
        // This account's alert settings: all switches off, and the start hour, end hour and
        // threshold all zero.
        assertNotif("false", "false", "false", "0", "0", "0");
        // A missing time window is stored as 00h00_00h00, and the next account checks the same
        // default.
        assertEquals("00h00_00h00", Patient.getInstance(app).getModel().getAddress().getTimeF());

        // a patient sent with no time window at all
        Session.getInstance(app).setToken(token("gilles.faure@example.org", "gilles2024"));
        assertTrue(launchUntilMap() instanceof Localisation);
        assertEquals("00h00_00h00", Patient.getInstance(app).getModel().getAddress().getTimeF());
    }

    /**
     * The server does not know this token, so the launch falls back to the stored email and
     * password.
     */
    @Test
    public void anUnknownTokenWithStoredCredentialsLogsInAgain() {
        Session.getInstance(app).setToken("0ld-t0ken");
        User.getInstance(app).setEmailAddress("paul.martin@example.org");
        User.getInstance(app).setPassword("paul2024");

        assertTrue(launchUntilMap() instanceof Localisation);
        String token = Session.getInstance(app).getToken();
        // The session now holds a token the server issued, which is neither empty nor the stale
        // one.
        assertFalse(token.isEmpty() || token.equals("0ld-t0ken"));
        assertEquals("4031527", User.getInstance(app).getDevices()[0].getSerialNumber());
    }

    @Test
    public void anUnknownTokenWithWrongStoredCredentialsOpensTheHomeScreen() {
        Session.getInstance(app).setToken("0ld-t0ken");
        User.getInstance(app).setEmailAddress("paul.martin@example.org");
        User.getInstance(app).setPassword("wrong");

        // The stale token and the wrong password both fail, and the launch ends on the login
        // screen within 30 s.
        assertTrue(AppRun.follow(AppRun.launch(), a -> a instanceof Login2Activity, 30) instanceof Login2Activity);
    }

    @Test
    public void withoutNetworkStoredDataOpensTheMapOffline() {
        // No active network before the launch, so the splash cannot reach the server.
        noNetwork();
        User.getInstance(app).initFromModel(new Gson().fromJson(
                "{emailAddress:'marie.martin@example.org',devices:[{serialNumber:'4031527',admin:true}]}", UserModel.class));
        // A point built with setters only, so its time stays at the model's default.
        GeoPointsModel point = new GeoPointsModel();
        point.setlat(48.8556);
        point.setlng(2.359);
        point.setDevice("4031527");
        GeoPoint.getInstance(app).setAll(new GeoPointsModel[] {point});

        assertTrue(launchUntilMap() instanceof Localisation);
        // The launch reports the missing connection, then that it runs offline on what was stored.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_connection_unavailable)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_offline_mode_activated)));
    }

    @Test
    public void withoutNetworkAndNothingStoredTheDialogShows() {
        noNetwork();
        Activity splash = AppRun.launch();
        // The predicate ignores the screen it is given and checks the splash's fragment manager
        // for the dialog's tag, for up to 10 s.
        AppRun.follow(splash, a -> splash.getFragmentManager().findFragmentByTag("OfflineModeUnavailableDialog") != null, 10);

        assertNotNull(splash.getFragmentManager().findFragmentByTag("OfflineModeUnavailableDialog"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_connection_unavailable)));
        // No activity was started, so the launch stays on the splash under the dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** 45 s: on the way the splash screen's geocoding waits out Robolectric's 15 s Geocoder timeout. */
    private Activity launchUntilMap() {
        // Returns whatever activity follow ends on, which the callers check with instanceof.
        return AppRun.follow(AppRun.launch(), a -> a instanceof Localisation, 45);
    }

    private void noNetwork() {
        // With no active network info, the app reads the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Each value is compared as the string stored under its key, and a null would mean the key is
     * absent.
     */
    private void assertNotif(String time, String battery, String geo, String hourStart, String hourEnd, String batteryValue) {
        SharedPreferences notif = app.getSharedPreferences("notif", Context.MODE_PRIVATE);
        assertEquals(time, notif.getString("timefencing", null));
        assertEquals(battery, notif.getString("batteriefencing", null));
        assertEquals(geo, notif.getString("geofencing", null));
        assertEquals(hourStart, notif.getString("timefencingHourStart", null));
        assertEquals(hourEnd, notif.getString("timefencingHourEnd", null));
        assertEquals(batteryValue, notif.getString("batteriefencingValue", null));
    }

    /** A fresh session token of a seeded account, from the server. */
    private String token(String email, String password) {
        // The listeners may run after this method would otherwise have returned, so the
        // AtomicReference carries their value to the wait. The error listener stores a text
        // starting with "error ", so a failed login also ends the 30 s wait, and the caller gets
        // that text in place of a token.
        UserModel user = new UserModel();
        user.setEmailAddress(email);
        user.setPassword(password);
        AtomicReference<String> token = new AtomicReference<>();
        new LoginRequest(app).addParams(user)
                .addResponseListener(r -> token.set(r.optString("sessionToken")))
                .addErrorListener(e -> token.set("error " + e))
                .send();
        AppRun.until(() -> token.get() != null, 30);
        return token.get();
    }
}
