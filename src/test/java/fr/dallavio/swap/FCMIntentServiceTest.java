/*
 * Drives the push-message service as the phone would, then checks what the app makes of each
 * message: the points it stores, the alert notifications it posts, the open screens it updates and
 * the token it registers. The @Before method seeds the user, the patient's home with its walking
 * zone, one stored point and the alert switches in the notif preferences, and tests change those
 * switches between deliveries. Every deliver builds a new service instance, so state carries over
 * only through the singletons and preferences. Notifications are read back by id from the shadow
 * manager, and cancelAll empties it so that each count starts at zero.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import fr.dallavio.swap.models.GeoPointsModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.User;

/**
 * Push messages delivered as the phone would: a RemoteMessage handed to the service Robolectric
 * creates from the manifest. Records: 8 hex digits each of latitude and longitude (float bits),
 * then the status word (6th digit battery level, last two the status bits).
 */
@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {

    /**
     * A field initializer, so each test runs on a new instance of this class and reads the
     * application Robolectric set up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow keeps every notification posted through manager, by id; text and
     * notifications.size both read from it, and manager.cancelAll clears it.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** Jeanne lives at 48.8556, 2.359 (42436c22 4016f9db), with a 500 m zone; one point stored. */
    @Before
    public void patientAndAlertsOn() {
        // The serial here equals the device field that deliver puts in every message, and the new
        // point is expected to carry it.
        User.getInstance(app).initFromModel(new Gson().fromJson(
                "{emailAddress:'marie.martin@example.org',devices:[{serialNumber:'4031527',admin:true}]}", UserModel.class));
        // GeoF is the zone radius of 500 m; the record the first test describes as 1.1 km north of
        // home lies outside it, hence the out-of-zone alert expected there.
        Patient.getInstance(app).initFromModel(new Gson().fromJson("{firstname:'Jeanne',address:{streetNb:'12',"
                + "streetName:'rue de Rivoli',postalCode:'75004',city:'Paris',lat:48.8556,lng:2.359,GeoF:500}}",
                PatientModel.class));
        // One point at 22:00, so after the first delivery the store holds two and the new record
        // sits at index 1.
        GeoPoint.getInstance(app).setAll(new Gson().fromJson("[{lat:48.8556,lng:2.359,time:" + at(22, 0)
                + ",autres:'0004aca8',device:'4031527'}]", GeoPointsModel[].class));
        // The settings are stored as strings: allowed hours 7:00 to 21:00, battery threshold 20,
        // all three switches on. commit writes synchronously, so they are in place before any
        // service is built.
        app.getSharedPreferences("notif", Context.MODE_PRIVATE).edit()
                .putString("timefencing", "true").putString("timefencingHourStart", "7")
                .putString("timefencingMinuteStart", "0").putString("timefencingHourEnd", "21")
                .putString("timefencingMinuteEnd", "0").putString("batteriefencing", "true")
                .putString("batteriefencingValue", "20").putString("geofencing", "true").commit();
    }

    /**
     * One run covers three deliveries against the same stored state: an alarming record, a calm
     * one, then a message addressed to another install.
     */
    @Test
    public void recordIsStoredShownOnTheMapAndRaisesTheAlertsTurnedOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The map is opened first and followed, for up to 30 s, until it shows the patient at
        // home, so that the button alert can later be seen redrawn on the live screen.
        Activity map = AppRun.follow(AppRun.open(new Intent(app, Localisation.class)),
                a -> AppRun.visibleTexts(a).contains("Jeanne" + app.getString(R.string.is_at_home)), 30);
        // 22:30 is past the 21:00 end of the allowed hours, which is why the out-of-hours alert
        // follows.
        int late = at(22, 30);

        // 1.1 km north of home, at 22:30, battery 10 %, a fall and the emergency button
        deliver(token(), "42437660" + "4016f9db" + "0000011c", late, null);

        // The new point takes the record's coordinates to within 1e-4, and takes its time, device
        // and status word exactly as the message sent them.
        GeoPointsModel[] points = GeoPoint.getInstance(app).getAll();
        assertEquals(2, points.length);
        assertEquals(48.8656, points[1].getlat(), 1e-4);
        assertEquals(2.359, points[1].getlng(), 1e-4);
        assertEquals(late, points[1].gettime());
        assertEquals("4031527", points[1].getDevice());
        assertEquals("0000011c", points[1].getautres());
        String pushed = "Jeanne" + app.getString(R.string.button_pushed);
        // follow polls the open map for up to 10 s, since the redraw reaches it only after the
        // service returns.
        assertTrue(AppRun.visibleTexts(AppRun.follow(map, a -> AppRun.visibleTexts(a).contains(pushed), 10))
                .contains(pushed));
        // The action serves as the failure message, naming the broadcast that was sent without
        // this package.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(sent.getAction(), app.getPackageName(), sent.getPackage()); // to this app's receivers only
        }
        // Each alert kind has its own id: 0 is the battery alert at the 20 and 10 % thresholds, 1
        // the 5 % one, 2 out of zone, 3 the button, 4 a fall and 5 out of hours. The button text
        // is the patient's first name followed by the price field that deliver sends.
        assertEquals("Jeanne" + app.getString(R.string.notif_heures), text(5));
        assertEquals(app.getString(R.string.notif_20_bat), text(0));
        assertEquals("Jeanne" + app.getString(R.string.notif_sorti), text(2));
        assertEquals(app.getString(R.string.notif_chute), text(4));
        assertEquals("Jeanne a appuyé sur le bouton d'urgence", text(3));
        // Exactly five, so no further notification was posted.
        assertEquals(5, notifications.size());

        // Charging at home, full: the times are kept, no alert
        manager.cancelAll();
        // 23:00 is also outside the allowed hours, yet no alert is expected because this record is
        // at the home coordinates.
        int charging = at(23, 0);
        deliver(token(), "42436c22" + "4016f9db" + "00000f48", charging, null);
        SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Both times come from the record's time field rather than from the clock, so they equal
        // charging exactly.
        assertEquals(charging, data.getInt("LastCharge", 0));
        assertEquals(charging, data.getInt("Last100", 0));
        // The calm record is still stored, as a third point.
        assertEquals(3, GeoPoint.getInstance(app).getAll().length);
        assertEquals(0, notifications.size());

        // Another install's message
        deliver("another-install", "42437660" + "4016f9db" + "0000011c", late, "Un article");
        // A regId other than this install's token makes the service ignore the whole message: no
        // point, no notification, and the article is not kept under texte in the Article
        // preferences.
        assertEquals(3, GeoPoint.getInstance(app).getAll().length);
        assertEquals(0, notifications.size());
        assertNull(app.getSharedPreferences("Article", Context.MODE_PRIVATE).getString("texte", null));
    }

    /**
     * Each delivery below is judged against the switches and threshold set just before it, with
     * the notifications cleared in between.
     */
    @Test
    public void onlyTheAlertsTurnedOnAreRaised() {
        SharedPreferences notif = app.getSharedPreferences("notif", Context.MODE_PRIVATE);
        // All three switches off, while the hours and the threshold keep their @Before values.
        notif.edit().putString("timefencing", "false").putString("batteriefencing", "false")
                .putString("geofencing", "false").commit();
        // Away at 22:30 with battery 5 % and a fall: only the fall, which has no switch
        deliver(token(), "42437660" + "4016f9db" + "00000018", at(22, 30), null);
        assertEquals(app.getString(R.string.notif_chute), text(4));
        assertEquals(1, notifications.size());

        manager.cancelAll();
        // The threshold drops to 10, which the record's battery level is below.
        notif.edit().putString("timefencing", "true").putString("batteriefencing", "true")
                .putString("batteriefencingValue", "10").putString("geofencing", "true").commit();
        // Away at noon, within the hours, battery 5 %
        deliver(token(), "42437660" + "4016f9db" + "00000008", at(12, 0), null);
        // The battery text is the 10 % one under id 0; noon lies within 7:00 to 21:00, so there is
        // no hours alert, which leaves two.
        assertEquals(app.getString(R.string.notif_10_bat), text(0));
        assertEquals("Jeanne" + app.getString(R.string.notif_sorti), text(2));
        assertEquals(2, notifications.size());

        // The 5 % threshold: raised by a record at 5 %, the lowest level a record gives; not at 10 %
        manager.cancelAll();
        // At a threshold of 5 the alert moves to id 1 and takes its own text.
        notif.edit().putString("batteriefencingValue", "5").commit();
        deliver(token(), "42437660" + "4016f9db" + "00000008", at(12, 0), null);
        assertEquals(app.getString(R.string.notif_5_bat), text(1));
        manager.cancelAll();
        deliver(token(), "42437660" + "4016f9db" + "00000108", at(12, 0), null);
        // The record that differs only in its status word gives no alert at id 1 and leaves a
        // single notification.
        assertNull(text(1));
        assertEquals(1, notifications.size());
    }

    /**
     * Opens the tab before the push so the test sees the live screen refresh, then reopens it to
     * show that the article was kept.
     */
    @Test
    public void articleIsStoredAndShownInTheArticlesTab() {
        Activity tab = AppRun.open(new Intent(app, ArticlesActivity.class));
        assertTrue(AppRun.visibleTexts(tab).contains(app.getString(R.string.articles_none)));

        // With a null record, deliver leaves out the message key, so this push carries only the
        // article, with time 0.
        deliver(token(), null, 0, "Marcher 30 minutes par jour");

        // Runs the tasks queued on the main looper, so whatever the service posted to the main
        // thread has run before the tab is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRun.visibleTexts(tab).contains("Marcher 30 minutes par jour"));
        // A newly created tab also lists the article, so it was stored and not only drawn.
        assertTrue(AppRun.visibleTexts(AppRun.open(new Intent(app, ArticlesActivity.class)))
                .contains("Marcher 30 minutes par jour"));
    }

    /**
     * Checks that the manifest routes both Firebase actions to the app's services, and that a
     * refresh stores the same token the push tests send as regId.
     */
    @Test
    public void tokenRefreshFetchesThisInstallsToken() {
        assertEquals(FCMIntentService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
        assertEquals(MyInstanceIDListenerService.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));
        SharedPreferences iid = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        // No token is in the Firebase preferences before the refresh.
        assertNull(iid.getString("token", null));

        // The service is built and created by Robolectric, and onTokenRefresh is called on it
        // directly, as the platform would call it.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();

        assertNotNull(iid.getString("token", null));
        assertEquals(iid.getString("token", null), token());
    }

    /** The service the phone hands this push action to, from the manifest. */
    private String serviceFor(String action) {
        // resolveService returns null when no service matches, so a missing manifest entry ends in
        // a NullPointerException here rather than in a failed assertion.
        return app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0)
                .serviceInfo.name;
    }

    /**
     * The token every deliver in these tests passes as regId, except the one meant for another
     * install.
     */
    static String token() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /** Today at this local time, in seconds since the epoch. */
    static int at(int hour, int minute) {
        // Only hour and minute are set; seconds and milliseconds stay as the clock has them. So
        // at(22, 30) is today at 22:30 plus the current seconds, in the default time zone, divided
        // down to epoch seconds and narrowed to int.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Fills the data map the service reads: regId, message when a record is given, time as a
     * decimal string, the fixed serial under device, the button text under price, and article when
     * given. Absent keys are left out rather than mapped to null. Each call builds and creates a
     * new service and calls onMessageReceived on it directly.
     */
    static void deliver(String regId, String record, int time, String article) {
        Map<String, String> data = new HashMap<>();
        data.put("regId", regId);
        if (record != null) {
            data.put("message", record);
        }
        data.put("time", String.valueOf(time));
        data.put("device", "4031527");
        data.put("price", " a appuyé sur le bouton d'urgence");
        if (article != null) {
            data.put("article", article);
        }
        Robolectric.buildService(FCMIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data));
    }

    /**
     * getNotification gives null when nothing was posted under that id, and text passes that on
     * for assertNull. A posted notification without EXTRA_TEXT gives the string "null".
     */
    private String text(int id) {
        Notification n = notifications.getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
