/*
 * Opens the map screen as the app does, either by launching it with stored credentials or by
 * starting it straight on seeded singletons, then checks its behaviour through its public fields
 * and the texts it shows. answer settles the screen's start: it waits for either InitFinished or a
 * location-permission request, answers the request when there is one, then waits for InitFinished.
 * The seek bar switches the zone among Now, Sem, Hier and Auj, and assertShows checks which
 * markers and paths are visible and where the camera points. Other tests cover geocoding of the
 * home, the buttons, push-token registration and redraw, and the wifi access points logged at
 * location fixes.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.GeoPointsModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.User;

/**
 * The map screen as the app opens it: Camille (stubs/seed.json) signs in; her grandmother Louise's
 * tracker 7700701 has a week of positions, the last 1.2 km north of her home, 8 cours Mirabeau in
 * Aix-en-Provence, which the server's patient record gives without coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {

    /**
     * Coarse then fine location, the order in which answer passes its results, one per permission;
     * index 1 is the fine permission the screen must ask for.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The home coordinates the screen obtains by geocoding the address; the home marker is
     * compared with them for exact equality.
     */
    static final LatLng HOME = new LatLng(43.527, 5.4474);
    /**
     * Float literals, so each coordinate is the float value widened to double rather than the
     * decimal as written, and the screen's last position must match it exactly.
     */
    static final LatLng LAST = new LatLng(43.538f, 5.4474f);
    /**
     * Where the simulated fixes put the phone, near home but not at it.
     */
    static final LatLng PHONE = new LatLng(43.5301, 5.4502);
    /**
     * The toast the screen shows when location is refused or turned off.
     */
    static final String OFF = "Veuillez activer la localisation";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the fixes made by this test instance, which gives each fix a later elapsed time.
     */
    int fixes;

    private final TimeZone zone = TimeZone.getDefault();

    /**
     * The screen counts today, yesterday and the week from midnight: the phone is put where it is
     * about noon, so that the seeded records of the last hours fall on today whenever the test runs.
     */
    @Before
    public void aboutNoon() {
        // The offset is 12 minus the current UTC hour, so the local hour is 12 whatever the UTC
        // hour is: at 09:40 UTC the zone is +3 and local time 12:40, at 20:15 UTC it is -8 and
        // 12:15. Offsets run from +12 to -11, inside what ZoneOffset allows, and the minutes stay
        // as they are, so local time lies between 12:00 and 12:59.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
    }

    @After
    public void backToTheMachinesZone() {
        // Restores the zone for whatever runs next in the same JVM.
        TimeZone.setDefault(zone);
    }

    /**
     * Walks the seek bar through the zones on one screen, after checking the opening zone, Now,
     * which shows only the last position.
     */
    @Test
    public void drawsTheWeekInFourZonesWithHomePathsBatteryAndSummary() {
        Localisation map = openMap(false);
        assertEquals("80 %", text(map, R.id.myImageViewText));
        assertEquals("Louise est à 1,2 km de son domicile", text(map, R.id.dist));
        assertEquals(LAST, map.NowM.getPosition());
        assertEquals(HOME, map.MarkerH.getPosition());
        assertShows(map, "Now", Arrays.asList(map.NowM));

        // SemM is checked within bounds rather than against an exact count.
        assertTrue(map.SemM.size() >= 3 && map.SemM.size() <= 6);
        // Progress 0 selects the week, 72 yesterday and 128 today, as the zone names asserted
        // after each call show.
        slide(map, 0);
        assertShows(map, "Sem", map.SemM);
        // In the week zone the summary gives the distance walked instead of the distance from
        // home.
        assertTrue(text(map, R.id.dist).startsWith("Louise a parcouru "));
        slide(map, 72);
        // Yesterday and today must each have paths and arrow markers, since empty lists would let
        // assertShows pass with nothing drawn.
        assertFalse(map.polyHier.isEmpty() || map.HierA.isEmpty());
        assertShows(map, "Hier", map.HierM, map.HierA);
        slide(map, 128);
        assertFalse(map.polyAuj.isEmpty() || map.AujA.isEmpty());
        assertShows(map, "Auj", map.AujM, map.AujA);
    }

    /**
     * Each case seeds three records through summary and varies only the last one's age, place and
     * status word, reading the screen's first line and whether its warning band is open.
     */
    @Test
    public void summaryLineTellsWhereThePatientIsAndEachAlertItsRecordCarries() {
        // At home, first without and then with the charging status; neither opens the warning.
        assertEquals("Louise est à son domicile", summary(2, HOME, "0004ad28", false));
        assertEquals("Louise est à son domicile, boîtier en charge", summary(2, HOME, "0004ad48", false));
        // A fall, the button, a fault and the GPS search each open the warning, each with its own
        // line.
        assertEquals("Chute détectée !", summary(2, LAST, "0004ad18", true));
        assertEquals("Louise a appuyé sur le bouton d'alerte !", summary(2, LAST, "0004ad0c", true));
        assertEquals("Problème technique détecté sur le boîtier", summary(2, LAST, "0004ad00", true));
        assertEquals("Recherche de la position GPS du boîtier…", summary(2, LAST, "00080d08", true));
        // 2880 minutes is 48 hours, well past the 10 hours the line speaks of.
        assertEquals("Aucun message du boîtier depuis plus de 10 heures", summary(2880, LAST, "0004ad08", true));
        // With the zone switch on, the last record, about 1.2 km from home, lies outside the 500 m
        // zone.
        app.getSharedPreferences("notif", 0).edit().putString("geofencing", "true").commit();
        assertEquals("Louise est sorti(e) de sa zone de promenade", summary(2, LAST, "0004ad08", true));
        // Zone switch off and hours switch on, with a start of 23:59; at about noon the record
        // falls before the start, so it is outside the allowed hours.
        app.getSharedPreferences("notif", 0).edit().putString("geofencing", "false").putString("timefencing", "true")
                .putString("timefencingHourStart", "23").putString("timefencingMinuteStart", "59").commit();
        assertEquals("Louise est sorti(e) en dehors des heures autorisées", summary(2, LAST, "0004ad08", true));

        // no record stored yet, or an empty list: the screen opens on the home all the same
        GeoPoint.getInstance(app).setAll(null);
        assertEquals("Aucun message du boîtier depuis plus de 10 heures", text(reopen(false), R.id.dist));
        GeoPoint.getInstance(app).setAll(new GeoPointsModel[0]);
        assertEquals("Aucun message du boîtier depuis plus de 10 heures", text(reopen(false), R.id.dist));
    }

    /**
     * Opens the map, as the splash screen does, on stored records (Louise's walking zone 500 m wide):
     * one at home, one on the way, then the one given; tells the summary line, and the warning shown.
     */
    String summary(int minutesAgo, LatLng at, String autres, boolean warning) {
        // Seeds the same user and patient every time, with home at HOME and a 500 m zone, so each
        // call starts from identical stored data.
        User.getInstance(app).initFromModel(new Gson().fromJson(
                "{emailAddress:'camille.leroy@example.org',devices:[{serialNumber:'7700701',admin:true}]}", UserModel.class));
        Patient.getInstance(app).initFromModel(new Gson().fromJson("{firstname:'Louise',lastname:'Leroy',doctor:{},address:{streetNb:'8',"
                + "streetName:'cours Mirabeau',postalCode:'13100',city:'Aix-en-Provence',lat:43.527,lng:5.4474,GeoF:500}}", PatientModel.class));
        // Oldest first, with the given record last: for minutesAgo 2 the records are 92, 32 and 2
        // minutes old.
        GeoPoint.getInstance(app).setAll(new GeoPointsModel[]{point(minutesAgo + 90, HOME, "0004ad28"),
                point(minutesAgo + 30, new LatLng(43.532, 5.45), "0004ad08"), point(minutesAgo, at, autres)});
        Localisation map = reopen(false);
        // The warning band is shown by giving it a non-zero height, so its height tells whether it
        // is open.
        assertEquals(warning, map.findViewById(R.id.warning).getLayoutParams().height != 0);
        return text(map, R.id.dist);
    }

    static GeoPointsModel point(int minutesAgo, LatLng at, String autres) {
        GeoPointsModel p = new GeoPointsModel();
        p.setlat(at.latitude);
        p.setlng(at.longitude);
        // Epoch seconds, minutesAgo minutes before now, so 30 gives now minus 1800. No device is
        // set.
        p.settime((int) (System.currentTimeMillis() / 1000 - minutesAgo * 60));
        p.setautres(autres);
        return p;
    }

    /**
     * The same fix at PHONE serves three openings: with location denied, with it granted, and with
     * the providers off.
     */
    @Test
    public void locationPermissionIsAskedAndTheLocateButtonFollowsTheAnswer() {
        // Both providers are on and a fix at PHONE is already simulated, so the screen finds it
        // once it may use location.
        locationOn(true).simulateLocation(fix(PHONE, 10));
        Localisation map = openMap(false);
        assertTrue(Arrays.asList(shadowOf(map).getLastRequestedPermission().requestedPermissions).contains(LOCATION[1]));
        // After the denial the my-location layer stays off, and the locate button only shows the
        // toast.
        assertFalse(map.gMap.isMyLocationEnabled());
        map.findViewById(R.id.loc).performClick();
        assertEquals(OFF, ShadowToast.getTextOfLatestToast());

        Localisation granted = reopen(true);
        assertTrue(granted.gMap.isMyLocationEnabled());
        // Waits until EndP is set before pressing the locate button.
        AppRun.follow(granted, a -> granted.EndP != null, 10);
        granted.findViewById(R.id.loc).performClick();
        // The button centres the camera on the phone at zoom 15.
        assertEquals(PHONE, granted.gMap.getCameraPosition().target);
        assertEquals(15f, granted.gMap.getCameraPosition().zoom, 0f);

        // Reset so that the latest toast can only come from the next opening.
        ShadowToast.reset();
        locationOn(false);
        map = reopen(true);
        assertEquals(OFF, ShadowToast.getTextOfLatestToast());
        // With the providers off, the screen also starts the location settings screen for a
        // result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * One patient record without coordinates is geocoded at the first opening, kept at the next,
     * then changed by two address changes, the first of them unknown.
     */
    @Test
    public void aHomeWithoutCoordinatesGetsThemFromItsAddressAndKeepsThemOrIsNotDetected() {
        Localisation map = openMap(false);
        // The server log shows the geocoding request with street number, street, city and postal
        // code, spaces escaped as %20, answered with 200.
        assertTrue(AppRun.serverLog().contains("GET maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY"
                + "&address=8%20cours%20Mirabeau%20Aix-en-Provence%2013100 -> 200"));
        PatientModel patient = Patient.getInstance(app).getModel();
        // The coordinates found are written back into the patient model and used for the home
        // marker.
        assertEquals(HOME, new LatLng(patient.getAddress().getLat(), patient.getAddress().getLng()));
        assertEquals(HOME, map.MarkerH.getPosition());

        // Geocoding requests are counted before reopening, and the unchanged count after shows
        // that the stored coordinates were used.
        int geocodings = AppRun.settledLogCount("maps.google.com");
        assertEquals(HOME, reopen(false).MarkerH.getPosition());
        assertEquals(geocodings, AppRun.logCount("maps.google.com"));

        // Zeroed coordinates and an address that gives no result: the summary line reports the
        // home as not found.
        moveHome(patient, "impasse des Oubliettes", "99999", "Nulle-Part");
        map = reopen(false);
        assertEquals("Domicile introuvable : vérifiez l'adresse du porteur", text(map, R.id.dist));

        // moved since: the screen, redrawn by a push, geocodes the new address
        moveHome(patient, "place Bellecour", "69002", "Lyon");
        // DISPLAY_MESSAGE makes the open screen redraw and geocode the new address; the test waits
        // up to 20 s for a non-zero latitude.
        app.sendBroadcast(new Intent("fr.dallavio.swap.DISPLAY_MESSAGE"));
        AppRun.follow(map, a -> Patient.getInstance(app).getModel().getAddress().getLat() != 0, 20);
        // A delta of 0: exactly the latitude the geocoder answered.
        assertEquals(45.7578, Patient.getInstance(app).getModel().getAddress().getLat(), 0);
    }

    /**
     * Zero latitude and longitude are what the tests set to make the screen geocode the address
     * again; initFromModel stores the edited model back in the singleton.
     */
    void moveHome(PatientModel patient, String street, String postalCode, String city) {
        patient.getAddress().setStreetName(street);
        patient.getAddress().setPostalCode(postalCode);
        patient.getAddress().setCity(city);
        patient.getAddress().setLat(0);
        patient.getAddress().setLng(0);
        Patient.getInstance(app).initFromModel(patient);
    }

    /**
     * Tests one screen's map buttons, then the battery and activity buttons, each of which opens
     * its own screen.
     */
    @Test
    public void satelliteZoomBatteryAndActivityButtons() {
        Localisation map = openMap(false);
        ImageButton battery = (ImageButton) map.findViewById(R.id.batterie);
        TextView level = (TextView) map.findViewById(R.id.myImageViewText);
        // Satellite view turns the battery icon and its level text white, and a second click
        // restores the normal map, the icon and black text.
        map.findViewById(R.id.Sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.gMap.getMapType());
        assertEquals(R.drawable.batterie3_white, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, level.getCurrentTextColor());
        map.findViewById(R.id.Sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.gMap.getMapType());
        assertEquals(R.drawable.batterie3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(Color.BLACK, level.getCurrentTextColor());

        // plus multiplies the zoom by 1.2 and minus divides it back, from 15 to 18 and back to 15.
        float zoom = map.gMap.getCameraPosition().zoom;
        map.findViewById(R.id.plus).performClick();
        assertEquals(zoom * 1.2f, map.gMap.getCameraPosition().zoom, 0.001f);
        map.findViewById(R.id.moins).performClick();
        assertEquals(zoom, map.gMap.getCameraPosition().zoom, 0.001f);

        battery.performClick();
        List<String> texts = AppRun.visibleTexts(AppRun.follow(map, a -> a instanceof Batterie, 10));
        // The date expected on the battery screen is now minus 1740 minutes, or 29 hours; the
        // spaces around the day of the month keep it from matching inside another number.
        Calendar charged = Calendar.getInstance();
        charged.add(Calendar.MINUTE, -1740);
        assertTrue(texts.toString(), texts.contains("Niveau de charge : 80 %") && texts.contains("Soit 16 jours d'autonomie")
                && texts.toString().contains(" " + charged.get(Calendar.DAY_OF_MONTH) + " "));

        map.findViewById(R.id.act).performClick();
        // The activity button puts a temperature of 20 in its intent before the activity screen
        // opens.
        assertEquals(20f, shadowOf(app).peekNextStartedActivity().getFloatExtra("temperature", 0), 0f);
        texts = AppRun.visibleTexts(AppRun.follow(map, a -> a instanceof activite, 10));
        assertTrue(texts.toString(), texts.contains("Activité d'aujourd'hui") && texts.contains("Objectif : 6 000 pas par jour"));
    }

    /** A phone up to Android 12 whose geocoding service is gone: the lookups give no list at all (null). */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return null;
        }

        /**
         * The reverse lookup also gives null, which leaves the place name in the shared text
         * empty.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return null;
        }
    }

    /**
     * Tests the pop-up of a yesterday marker and each of its buttons, then the home marker's
     * screen, with geocoding returning nothing.
     */
    @Test
    @Config(shadows = NoGeocoder.class)
    public void aPositionMarkerOpensItsPopUpAndTheHomeMarkerOpensMaison() {
        Localisation map = openMap(false);
        slide(map, 72);
        Marker yesterday = map.HierM.get(0);
        // The click listener is called directly, as the map would call it on a tap.
        map.gMap.getOnMarkerClickListener().onMarkerClick(yesterday);
        Activity pop = AppRun.follow(map, a -> a instanceof ShowPopUp, 10);
        assertEquals(yesterday.getPosition(), map.gMap.getCameraPosition().target);
        // The time is the part of the title before "lat", which the pop-up title repeats after
        // "Hier à ".
        String time = yesterday.getTitle().substring(0, yesterday.getTitle().indexOf("lat"));
        assertEquals("Hier à " + time, ((TextView) pop.findViewById(R.id.titre)).getText().toString());
        assertEquals("Appeler Louise", ((TextView) pop.findViewById(R.id.prenom)).getText().toString());
        // The pop-up's border is checked by the resource id its drawable was created from.
        assertEquals(R.drawable.custom_border_vert, shadowOf(pop.findViewById(R.id.gris).getBackground()).getCreatedFromResId());

        String maps = "http://maps.google.com/maps?daddr=" + yesterday.getPosition().latitude + "," + yesterday.getPosition().longitude;
        // The call button asks for the phone permission; the test grants it and delivers the
        // result with code 1341, after which the dial intent starts.
        pop.findViewById(R.id.prenomLay).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        pop.onRequestPermissionsResult(1341, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:0644556677", shadowOf(app).getNextStartedActivity().getDataString());
        pop.findViewById(R.id.urgences).performClick();
        assertEquals(ContactsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Sharing starts a chooser whose EXTRA_INTENT carries the text; with no place name the
        // text reads "près de ,".
        pop.findViewById(R.id.share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Swap Info : Louise était près de ,  hier à " + time + "\n" + maps, share.getStringExtra(Intent.EXTRA_TEXT));
        // The route button opens the same maps address that the share text ends with.
        pop.findViewById(R.id.itineraire).performClick();
        assertEquals(maps, shadowOf(app).getNextStartedActivity().getDataString());

        // The home marker opens Maison, whose line gives the time since the patient went out.
        map.gMap.getOnMarkerClickListener().onMarkerClick(map.MarkerH);
        Activity home = AppRun.follow(map, a -> a instanceof Maison, 10);
        assertTrue(((TextView) home.findViewById(R.id.txt)).getText().toString().startsWith("Louise est sorti(e) depuis "));

        // out since noon on the last day of last year: as many days as today's number in the year
        Calendar lastDec31 = Calendar.getInstance();
        int days = lastDec31.get(Calendar.DAY_OF_YEAR);
        lastDec31.set(lastDec31.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31, 12, 0);
        // Last holds the departure time as negated epoch seconds. If today is the 36th day of the
        // year, noon on last 31 December is 36 days back and the line reads 36 jours; on 1 January
        // it reads 1 jour.
        app.getSharedPreferences("Maison", 0).edit().putInt("Last", (int) -(lastDec31.getTimeInMillis() / 1000)).commit();
        assertEquals("Louise est sorti(e) depuis " + days + (days == 1 ? " jour" : " jours"),
                text(AppRun.open(new Intent(app, Maison.class)), R.id.txt));
    }

    /**
     * Registers this install's token and drops the previous one, redraws on a push both before and
     * after the location answer, and keeps the old token after a failed registration.
     */
    @Test
    public void registersThisInstallsPushTokenInPlaceOfThePreviousOneAndRedrawsOnAPush() {
        // A different token stored as registered, so the screen must unregister it and register
        // the current one.
        app.getSharedPreferences("FCMregId", 0).edit().putString("token", "previous-install-token").commit();
        String register = "POST tracker-service.example/gcm_server_php/register.php -> 200", unregister = "/unregister.php -> 200";
        // Counts of both requests before opening, to compare with the counts after.
        int[] before = {AppRun.settledLogCount(register), AppRun.settledLogCount(unregister)};
        Localisation map = openMap(false);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Waits for one more register and one more unregister request, and for the stored token to
        // become this install's.
        AppRun.follow(map, a -> AppRun.logCount(register) > before[0] && AppRun.logCount(unregister) > before[1]
                && token.equals(app.getSharedPreferences("FCMregId", 0).getString("token", null)), 20);
        // Exactly one of each, with no repeat.
        assertEquals(before[0] + 1, AppRun.logCount(register));
        assertEquals(before[1] + 1, AppRun.logCount(unregister));
        assertEquals(token, app.getSharedPreferences("FCMregId", 0).getString("token", null));

        // A push as the service would receive it, addressed to this install's token and to the
        // patient's serial.
        Map<String, String> push = new HashMap<>();
        push.put("regId", token);
        push.put("device", "7700701");
        push.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        push.put("message", "422e1ba640ae511a0004ad28");
        push.put("price", "");
        Robolectric.buildService(FCMIntentService.class).create().get().onMessageReceived(new RemoteMessage("swap", push));
        // The last marker moves to home and the line reads at home, so the open screen took in the
        // record.
        AppRun.follow(map, a -> HOME.equals(map.NowM.getPosition()), 10);
        assertEquals(HOME, map.NowM.getPosition());
        assertEquals("Louise est à son domicile", text(map, R.id.dist));

        // the bar touched and a push come before the location answer, after which the map is drawn
        Localisation early = (Localisation) AppRun.open(new Intent(app, Localisation.class));
        slide(early, 0);
        // A package-scoped broadcast, delivered once the main looper is idled.
        app.sendBroadcast(new Intent("fr.dallavio.swap.DISPLAY_MESSAGE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Denying the request completes the start, and the map then shows the pushed record at
        // home.
        assertEquals(HOME, answer(early, false).NowM.getPosition());

        // offline, a new token's registration fails: it is not saved as registered
        app.getSharedPreferences("FCMregId", 0).edit().putString("token", "previous-install-token").commit();
        // The real queue is kept so it can be put back afterwards.
        RequestQueue online = ReflectionHelpers.getField(ApplicationController.getInstance(app), "requestQueue");
        AtomicInteger tried = new AtomicInteger();
        // A queue whose network counts each request and throws NoConnectionError, so every request
        // fails at once, and NoCache keeps cached answers out.
        RequestQueue offline = new RequestQueue(new NoCache(), request -> {
            tried.incrementAndGet();
            throw new NoConnectionError();
        });
        offline.start();
        ReflectionHelpers.setField(ApplicationController.getInstance(app), "requestQueue", offline);
        try {
            AppRun.open(new Intent(app, Localisation.class));
            // Waits for two attempts; finally restores the real queue even when the wait fails.
            AppRun.until(() -> tried.get() == 2, 10);
        } finally {
            ReflectionHelpers.setField(ApplicationController.getInstance(app), "requestQueue", online);
            offline.stop();
        }
        // The previous token is still stored, because the failed registration did not save the new
        // one.
        assertEquals("previous-install-token", app.getSharedPreferences("FCMregId", 0).getString("token", null));
    }

    /**
     * The access points in view are logged at each accepted fix, from the screen and from both
     * location services.
     */
    @Test
    public void registersTheWifiAccessPointsInSightAtFreshFixesFromTheScreenAndItsServices() {
        shadowOf(app).grantPermissions(LOCATION);
        ShadowLocationManager lm = locationOn(true);
        // Three access points, one of them a phone hotspot, which the logged lists must never
        // include.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                scan("Box-Louise", "a4:3e:51:0c:22:91"), scan("iPhone de Camille", "6e:11:aa:40:03:7c"), scan("Livebox-7F21", "00:1f:9f:7f:21:00")));
        lm.simulateLocation(fix(PHONE, 10));
        Localisation map = openMap(true);
        // Opening the screen with location granted starts GooglePlayService.
        assertEquals(GooglePlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, wifiAt(map, PHONE));

        // later fixes reach the screen (StartlocationService): over 50 m nothing, then under
        LatLng later = new LatLng(43.5312, 5.4488);
        // Fix accuracy is in metres: 80 is rejected and 20 is taken.
        lm.simulateLocation(fix(later, 80));
        lm.simulateLocation(fix(later, 20));
        assertEquals(2, wifiAt(map, later));
        map.findViewById(R.id.loc).performClick();
        assertEquals(later, map.gMap.getCameraPosition().target);

        // Each registration the server answered is logged under this tag, and the counts are
        // compared with the value before the services run.
        String tag = "/////// wifi_registered : ";
        int before = ShadowLog.getLogsForTag(tag).size();
        // A fix while the fused service runs adds two registrations; after that service is
        // destroyed, a fix with AndroidLocationService adds two more.
        ServiceController<GooglePlayService> fused = Robolectric.buildService(GooglePlayService.class).create();
        lm.simulateLocation(fix(PHONE, 10));
        AppRun.follow(map, a -> ShadowLog.getLogsForTag(tag).size() >= before + 2, 20);
        fused.destroy();
        Robolectric.buildService(AndroidLocationService.class).create();
        lm.simulateLocation(fix(later, 10));
        AppRun.follow(map, a -> ShadowLog.getLogsForTag(tag).size() >= before + 4, 20);
        // Exactly four, so neither fix was logged more than twice.
        assertEquals(before + 4, ShadowLog.getLogsForTag(tag).size());
    }

    /** How many access points the screen listed at that position, once the server answered. */
    static int wifiAt(Localisation map, LatLng at) {
        // Waits up to 20 s until at least two lists are logged at that position and the answered
        // registrations are as many as all the lists logged.
        AppRun.follow(map, a -> listed(at) >= 2 && ShadowLog.getLogsForTag("/////// wifi_registered2 : ").size() >= listed(null), 20);
        assertTrue(ShadowLog.getLogsForTag("/////// wifi_registered2 : ").size() >= listed(null)); // each one answered
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("//// Wifi_list2 : ")) {
            // No logged list names the hotspot.
            assertFalse(item.msg, item.msg.contains("iPhone"));
        }
        return listed(at);
    }

    /**
     * With null, every list counts; otherwise only those ending with the position as the doubles
     * print, for example " position : 43.5301 / 5.4502".
     */
    static int listed(LatLng at) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("//// Wifi_list2 : ")) {
            n += at == null || item.msg.endsWith(" position : " + at.latitude + " / " + at.longitude) ? 1 : 0;
        }
        return n;
    }

    /**
     * Each scan result gets the same fixed signal level of -60.
     */
    static ScanResult scan(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = -60;
        return result;
    }

    /**
     * Switches the GPS and network providers both as asked, and returns the shadow so the test can
     * simulate fixes.
     */
    ShadowLocationManager locationOn(boolean on) {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        return lm;
    }

    /** A fix of now, a minute after the one before (the app asks a fix a minute at most). */
    Location fix(LatLng at, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Elapsed time grows by 61 s per fix, the first at 61 s and the second at 122 s, so each
        // fix counts as fresh.
        fix.setElapsedRealtimeNanos(++fixes * 61_000_000_000L);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Signs Camille in, opens the app on the map and answers its location request. */
    Localisation openMap(boolean grant) {
        // The launch signs in with these credentials and is followed for up to 40 s until the map
        // opens.
        User.getInstance(app).setEmailAddress("camille.leroy@example.org");
        User.getInstance(app).setPassword("camille2024");
        return answer((Localisation) AppRun.follow(AppRun.launch(), a -> a instanceof Localisation, 40), grant);
    }

    /** Opens the map again on what is stored, as the splash screen does. */
    Localisation reopen(boolean grant) {
        // Started directly, without the launch, on the singletons as they stand.
        return answer((Localisation) AppRun.open(new Intent(app, Localisation.class)), grant);
    }

    Localisation answer(Localisation map, boolean grant) {
        // Either the screen finished without asking, or it asked for location and is waiting for
        // the answer.
        AppRun.follow(map, a -> map.InitFinished || shadowOf(map).getLastRequestedPermission() != null, 20);
        if (!map.InitFinished) {
            if (grant) {
                shadowOf(app).grantPermissions(LOCATION);
            }
            int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Request code 1340 with one result per permission in LOCATION, both granted or both
            // denied; when granting, the permissions are first granted on the application so that
            // the screen's own checks agree.
            map.onRequestPermissionsResult(1340, LOCATION, new int[]{answer, answer});
            AppRun.follow(map, a -> map.InitFinished, 20);
        }
        assertTrue(map.InitFinished);
        return map;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void slide(Localisation map, int progress) {
        ((SeekBar) map.findViewById(R.id.seekbarvalue)).setProgress(progress);
    }

    /** Only the zone's markers (with arrows), its paths and home show, and the camera frames them. */
    @SafeVarargs
    static void assertShows(Localisation map, String zone, List<Marker>... shown) {
        // The screen's zone name must match the one given.
        assertEquals(zone, map.zone);
        List<Marker> markers = new ArrayList<>();
        for (List<Marker> l : shown) {
            markers.addAll(l);
        }
        // Only the Hier and Auj zones have paths, so for any other zone no polyline may be
        // visible.
        List<Polyline> paths = zone.equals("Hier") ? map.polyHier : zone.equals("Auj") ? map.polyAuj : new ArrayList<>();
        // The box of visible markers starts from home so it is never empty: minimum and maximum
        // latitude, then minimum and maximum longitude.
        double[] box = {HOME.latitude, HOME.latitude, HOME.longitude, HOME.longitude};
        for (Marker m : map.gMap.getMarkers()) {
            // A marker must be visible exactly when it is home or in one of the given lists, and
            // its title names it in a failure.
            assertEquals(m.getTitle(), "Maison".equals(m.getTitle()) || markers.contains(m), m.isVisible());
            if (m.isVisible()) {
                box = new double[]{Math.min(box[0], m.getPosition().latitude), Math.max(box[1], m.getPosition().latitude),
                        Math.min(box[2], m.getPosition().longitude), Math.max(box[3], m.getPosition().longitude)};
            }
        }
        for (Polyline p : map.gMap.getPolylines()) {
            assertEquals(paths.contains(p), p.isVisible());
        }
        // The camera must point inside the box, for example between home and the last marker when
        // only those two show.
        LatLng target = map.gMap.getCameraPosition().target;
        assertTrue(zone + " " + target, target.latitude >= box[0] && target.latitude <= box[1]
                && target.longitude >= box[2] && target.longitude <= box[3]);
    }

}
