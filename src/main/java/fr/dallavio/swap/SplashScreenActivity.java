/*
 * Decides at startup, after a short delay, whether the app runs offline or must authenticate, then
 * opens the map screen or the login screen. Online, sendAuthUserRequest sends the stored session
 * token, and authRequestListener fills the User, Contact, Shared_contacts and Patient singletons
 * and writes the "notif" preferences. It then downloads position history into the GeoPoint
 * singleton before opening Localisation. When the auth request fails, stored credentials drive a
 * login request whose new token triggers a fresh auth request, so the two listener pairs form a
 * chain that ends at Localisation or Login2Activity. The static arrays hold the last decoded
 * positions and are replaced on each download response.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.ContactModel;
import fr.dallavio.swap.models.GeoPointsModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.Shared_contactsModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.AuthUserRequest;
import fr.dallavio.swap.requests.LoginRequest;
import fr.dallavio.swap.singletons.Contact;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.Shared_contacts;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;
import fr.dallavio.swap.utils.JsonTools;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Application context captured when the auth response arrives; the nested download listener
     * reaches the GeoPoint singleton through it.
     */
    static Context contx;
    /**
     * Initial size of the position arrays; each download response overwrites it with the number of
     * records received, or with 1 when none came back.
     */
    static int nbJson = 60;
    /**
     * Number of positions requested, sent as the num query parameter in whichever download URL is
     * chosen.
     */
    static int nbDL = 4000;
    /**
     * Serial number of the user's first device, set before the download and stamped on every
     * stored point.
     */
    static String Dev = "";
    /**
     * Per-point values, index-aligned with the download response: entry i of Longitude, Latitude,
     * autres, Time and Data all come from response element i.
     */
    static double[] Longitude = new double[nbJson];
    static double[] Latitude = new double[nbJson];
    static String[] autres = new String[nbJson];
    static int[] Time = new int[nbJson];
    static String[] Data = new String[nbJson];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public void onResume() {
        // Stops the application-wide transition timer on resume; onPause starts it again, so the
        // two calls bracket the time this screen is in the foreground.
        super.onResume();
        ((MyApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Context context = getApplicationContext();
        Handler handler = new Handler();
        // The check runs 800 ms after onStart, so the splash layout stays visible at least that
        // long; onStart runs each time the activity becomes visible, and each run posts another
        // check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Obtains the controller once so it exists before the offline flag is set or a
                // request is queued below.
                ApplicationController.getInstance(context);
                ConnectionDetector connectionDetector = new ConnectionDetector(context);
                if (connectionDetector.shouldBeInOfflineMode()) {
                    Toast.makeText(context, R.string.toast_connection_unavailable, Toast.LENGTH_SHORT).show();
                    // Offline mode needs activateOfflineMode to succeed; only then is the flag set
                    // and the map screen opened, otherwise a dialog is shown and this screen
                    // stays.
                    if (connectionDetector.activateOfflineMode()) {
                        ApplicationController.getInstance(context).setInOfflineMode(true);
                        Toast.makeText(context, R.string.toast_offline_mode_activated, Toast.LENGTH_LONG).show();
                        goToNextActivity();
                    }
                    else {
                        OfflineModeUnavailableDialog dialog = new OfflineModeUnavailableDialog();
                        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
                    }
                }
                else {
                    // Online path: the auth response decides between the map and login screens.
                    sendAuthUserRequest();
                }
            }
        }, 800);
    }

    /**
     * Reached whenever neither the stored token nor the stored credentials yield a usable session,
     * or the auth response lacks a patient or device.
     */
    private void goToLoginActivity () {
        Intent intent = new Intent(getApplicationContext(), Login2Activity.class);
        startActivity(intent);
    }

    /**
     * Opens the map screen, reached from offline mode or after the position download returns.
     */
    private void goToNextActivity() {
        Intent intent = new Intent (getApplicationContext(), Localisation.class);
        startActivity(intent);
    }

    /**
     * Sends the session token as the Authorization header; results go to authRequestListener or
     * authRequestErrorListener. loginRequestListener calls this again after storing a new token.
     */
    private void sendAuthUserRequest() {
        Context ctxt = getApplicationContext();
        AuthUserRequest authUserRequest = new AuthUserRequest(ctxt);
        authUserRequest
                .addHeader("Authorization", Session.getInstance(ctxt).getToken())
                .addResponseListener(authRequestListener)
                .addErrorListener(authRequestErrorListener)
                .send();
    }

    /**
     * Fills the singletons from the auth response, writes the notification preferences derived
     * from the patient, then downloads position history. If the response holds no patient, or no
     * user with a device, this listener opens the login screen.
     */
    Response.Listener<JSONObject> authRequestListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            final Context ctxt = SplashScreenActivity.this.getApplicationContext();
            // Set here so the download listener created below can read the context through the
            // static field.
            contx = getApplicationContext();
            UserModel user = JsonTools.fromKeyInJson(response, "user", UserModel.class);
            PatientModel patient = JsonTools.fromKeyInJson(response, "patient", PatientModel.class);
            ContactModel[] contacts = JsonTools.arrayFromKeyInJson(response, "contacts", ContactModel[].class);
            // sharedContacts is optional: when the key is missing the exception is only logged and
            // the Shared_contacts singleton keeps its previous content.
            JSONArray sharedContacts = null;
            try { sharedContacts = response.getJSONArray("sharedContacts"); }
            catch (JSONException e) { e.printStackTrace(); }

            if (sharedContacts != null) {
                Shared_contactsModel[] scontacts = new Shared_contactsModel[sharedContacts.length()];
                for (int i = 0; i < sharedContacts.length(); i++) {
                    scontacts[i] = new Shared_contactsModel();

                    // A missing field in one entry skips the remaining setters for that entry but
                    // not the loop; for example, without lastname, _id and firstname are set and
                    // the phone numbers and relationship are not.
                    try {
                        scontacts[i].set_id(sharedContacts.getJSONObject(i).get("_id").toString());
                        scontacts[i].setFirstname(sharedContacts.getJSONObject(i).get("firstname").toString());
                        scontacts[i].setLastname(sharedContacts.getJSONObject(i).get("lastname").toString());
                        scontacts[i].setMobilePhoneNumber(sharedContacts.getJSONObject(i).get("mobilePhoneNumber").toString());
                        scontacts[i].setLandlinePhoneNumber(sharedContacts.getJSONObject(i).get("landlinePhoneNumber").toString());
                        scontacts[i].setRelationship(sharedContacts.getJSONObject(i).get("relationship").toString());
                    } catch (JSONException e) { e.printStackTrace(); }

                }
                Shared_contacts.getInstance(getApplicationContext()).setAll(scontacts);
            }

            // User and contacts are stored even when the check below fails and the login screen
            // opens.
            if (user != null) {
                User.getInstance(ctxt).initFromModel(user);
            }
            if (contacts != null) {
                Contact.getInstance(ctxt).setAll(contacts);
            }

            // Continuing needs a patient and a user with at least one device, because the download
            // URL is built from the first device's serial number.
            if (patient != null && user != null && user.getDevices() != null && user.getDevices().length > 0) {

                PatientModel oldPatient = Patient.getInstance(ctxt).getModel();

                // When postal code, street name, street number and city all match the stored
                // patient, the stored coordinates are copied onto the new address, so an unchanged
                // address keeps its earlier lat/lng; any difference keeps the response's values.
                if(oldPatient.getAddress().getPostalCode().equals(patient.getAddress().getPostalCode())&&oldPatient.getAddress().getStreetName().equals(patient.getAddress().getStreetName())&&oldPatient.getAddress().getStreetNb().equals(patient.getAddress().getStreetNb())&&oldPatient.getAddress().getCity().equals(patient.getAddress().getCity())){
                    patient.getAddress().setLat(oldPatient.getAddress().getLat());
                    patient.getAddress().setLng(oldPatient.getAddress().getLng());
                }
                Patient.getInstance(ctxt).initFromModel(patient);
                // Reads back the stored model so the preference values below reflect what the
                // Patient singleton now holds.
                PatientModel model = Patient.getInstance(ctxt).getModel();

                // Fencing flags are written as the strings "true" or "false" in the private
                // "notif" preferences; each put is committed at once.
                SharedPreferences prefs = ctxt.getSharedPreferences("notif",MODE_PRIVATE);
                SharedPreferences.Editor spe = prefs.edit();


                // A null, empty or "00h00_00h00" window means time fencing is off; the window is
                // set to "00h00_00h00" and stored back into the singleton, so parsing below sees a
                // well-formed string. The null test comes first so the later calls never run on
                // null.
                if(model.getAddress().getTimeF()==null||model.getAddress().getTimeF().equals("00h00_00h00")||model.getAddress().getTimeF().isEmpty()||model.getAddress().getTimeF().equals("")) {
                    spe.putString("timefencing","false").commit();
                    model.getAddress().setTimeF("00h00_00h00");
                    Patient.getInstance(ctxt).initFromModel(model);
                }else {
                    spe.putString("timefencing","true").commit();
                }

                // Only a battery value of exactly 0 turns battery fencing off; any other value,
                // negative included, turns it on.
                if(model.getAddress().getBatN()==0) {
                    spe.putString("batteriefencing","false").commit();
                }else {
                    spe.putString("batteriefencing","true").commit();
                }

                // Same rule for geofencing: only 0 means off.
                if(model.getAddress().getGeoF()==0) {
                    spe.putString("geofencing","false").commit();
                }else {
                    spe.putString("geofencing","true").commit();
                }

                String timefencingHourStart;
                String timefencingMinuteStart;
                String timefencingHourEnd;
                // Only the end minute has a preset because both fallback branches assign the other
                // three; if parsing fails at the last field, the end minute stays "0".
                String timefencingMinuteEnd = "0";


                try {

                    // time window is stored as "HHhMM_HHhMM"
                    timefencingHourStart = String.valueOf(Integer.parseInt(model.getAddress().getTimeF().substring(0,2)));
                    // For "07h30_19h45", substrings (0,2), (3,5), (6,8) and (9,11) give "07",
                    // "30", "19", "45"; parsing drops leading zeros, so "7", "30", "19", "45" are
                    // stored. The "00h00_00h00" set above yields "0" for all four.
                    timefencingMinuteStart = String.valueOf(Integer.parseInt(model.getAddress().getTimeF().substring(3,5)));
                    timefencingHourEnd = String.valueOf(Integer.parseInt(model.getAddress().getTimeF().substring(6,8)));
                    timefencingMinuteEnd = String.valueOf(Integer.parseInt(model.getAddress().getTimeF().substring(9,11)));

                } catch (IndexOutOfBoundsException | NumberFormatException i) {
                    timefencingHourStart = String.valueOf(7);
                    timefencingMinuteStart = String.valueOf(0);
                    timefencingHourEnd = String.valueOf(19);
                }catch (Exception e){
                    timefencingHourStart = String.valueOf(7);
                    timefencingMinuteStart = String.valueOf(0);
                    timefencingHourEnd = String.valueOf(19);
                }

                spe.putString("timefencingHourStart",timefencingHourStart).commit();
                spe.putString("timefencingMinuteStart",timefencingMinuteStart).commit();
                spe.putString("timefencingHourEnd",timefencingHourEnd).commit();
                spe.putString("timefencingMinuteEnd",timefencingMinuteEnd).commit();


                // The battery threshold is stored as its decimal string, read from the response's
                // patient object rather than the stored model.
                spe.putString("batteriefencingValue",String.valueOf(patient.getAddress().getBatN())).commit();

                GlobalAction.updateHouse(ctxt);

                // Only the first device is used, even when the user has several.
                Dev = user.getDevices()[0].getSerialNumber();

                // Serial numbers of up to 7 characters keep this endpoint; longer ones switch to
                // the second, which takes the same count and device as query parameters. A
                // 6-character serial uses this URL, an 8-character one the second.
                String URL = "https://tracker.example/data/getjson.php?device="+Dev+"&num="+nbDL;
                if(Dev.length()>7) {
                    URL = "https://data.tracker.example/api/position/number?num=" + nbDL + "&device=" + Dev;
                }

                GeoPoint.getInstance(getApplicationContext()).getAll();

                JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET,URL,null,
                        new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                // A non-empty response replaces every static array with arrays
                                // sized to the response, so earlier results are dropped.
                                if(response.length() >0) {
                                    nbJson = response.length();
                                    Longitude = new double[nbJson];
                                    Latitude = new double[nbJson];
                                    autres = new String[nbJson];
                                    Time = new int[nbJson];
                                    Data = new String[nbJson];
                                    GeoPointsModel[] localisationtablef = new GeoPointsModel[nbJson];
                                    for (int i = 0; i < nbJson; i++) {
                                        try {

                                            JSONObject c = (JSONObject) response.get(i);

                                            Data[i] = c.getString("Data");
                                            Time[i] = c.getInt("UnixStamp");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Records shorter than 24 characters are right-padded with
                                        // '0' so the three 8-character substrings below exist; a
                                        // 20-character record gains four zeros, which end up in
                                        // autres.
                                        while (Data[i].length() < 24) {
                                            Data[i] = Data[i] + "0";
                                        }
                                        // latitude and longitude are hex-encoded float bits
                                        Long latBits = Long.parseLong(Data[i].substring(0, 8), 16);
                                        Latitude[i] = Float.intBitsToFloat(latBits.intValue());

                                        Long lngBits = Long.parseLong(Data[i].substring(8, 16), 16);
                                        Longitude[i] = Float.intBitsToFloat(lngBits.intValue());

                                        // The last 8 hex characters are kept undecoded.
                                        autres[i] = Data[i].substring(16, 24);

                                        // Points are stored in reverse response order: with 3
                                        // records, record 0 goes to slot 2 and record 2 to slot 0.
                                        localisationtablef[nbJson - 1 - i] = new GeoPointsModel();
                                        localisationtablef[nbJson - 1 - i].setlat(Latitude[i]);
                                        localisationtablef[nbJson - 1 - i].setlng(Longitude[i]);
                                        localisationtablef[nbJson - 1 - i].settime(Time[i]);
                                        localisationtablef[nbJson - 1 - i].setDevice(Dev);
                                        localisationtablef[nbJson - 1 - i].setautres(autres[i]);
                                    }

                                    // The singleton receives the whole array at once, then the map
                                    // screen opens.
                                    GeoPoint.getInstance(contx).setAll(localisationtablef);

                                    goToNextActivity();
                                }
                                else {
                                    // An empty response still yields one point at the patient's
                                    // home coordinates, stamped with the current time, so the map
                                    // screen has a point to show.
                                    PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();

                                    double Hlat = patient.getAddress().getLat();
                                    double Hlng = patient.getAddress().getLng();

                                    // Both coordinates at exactly 0 mean no home position is
                                    // stored; fixed fallback coordinates replace them.
                                    if(Hlat==0&&Hlng==0){
                                        Hlat = 48.8534167 ;
                                        Hlng = 2.3487951;
                                    }

                                    nbJson = 1;
                                    Longitude = new double[nbJson];
                                    Latitude = new double[nbJson];
                                    autres = new String[nbJson];
                                    Time = new int[nbJson];
                                    Data = new String[nbJson];

                                    GeoPointsModel[] localisationtablef = new GeoPointsModel[nbJson];
                                    for (int i = 0; i < nbJson; i++) {
                                        Calendar time = Calendar.getInstance();
                                        // Only the last 8 characters of this fixed record are
                                        // used, as autres; latitude and longitude come from the
                                        // home coordinates instead.
                                        Data[i] = "424369e6401652a9032caf08";
                                        // Current Unix time in seconds, cast to int to match the
                                        // type read from UnixStamp.
                                        Time[i] = (int) (time.getTimeInMillis() / 1000l);
                                        Latitude[i] = Hlat;
                                        Longitude[i] = Hlng;
                                        autres[i] = Data[i].substring(16, 24);

                                        // The index is not reversed here; with a single point both
                                        // orders give the same array.
                                        localisationtablef[i] = new GeoPointsModel();
                                        localisationtablef[i].setlat(Latitude[i]);
                                        localisationtablef[i].setlng(Longitude[i]);
                                        localisationtablef[i].settime(Time[i]);
                                        localisationtablef[i].setDevice(Dev);
                                        localisationtablef[i].setautres(autres[i]);
                                    }


                                    GeoPoint.getInstance(contx).setAll(localisationtablef);
                                    goToNextActivity();
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed download only shows a toast; no screen is opened, so the splash
                        // screen stays.
                        Toast.makeText(getApplicationContext(), getString(R.string.please_on_internet),Toast.LENGTH_SHORT).show();
                    }
                });

                // 4000 ms timeout, one retry and the default backoff multiplier; caching is off,
                // so each start fetches positions from the server.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(4000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                jsObjRequest.setShouldCache(false);
                ApplicationController.getInstance(ctxt).addToRequestQueue(jsObjRequest);

            }
            else {
                // Without a patient, a user or a device, the login screen opens.
                goToLoginActivity();
            }

        }
    };

    Response.ErrorListener authRequestErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Context ctxt = SplashScreenActivity.this.getApplicationContext();
            // Falls back to the credentials kept in the User singleton; both email and password
            // must be non-empty to try a login.
            UserModel user = User.getInstance(ctxt).getModel();

            if (!user.getEmailAddress().equals("") && !user.getPassword().equals("")) {
                sendLoginRequest(user);
            }
            else {
                goToLoginActivity();
            }
        }
    };

    /**
     * Sends the stored user's credentials through addParams; results go to loginRequestListener or
     * loginRequestErrorListener.
     */
    private void sendLoginRequest(UserModel user) {
        Context ctxt = getApplicationContext();
        LoginRequest loginRequest = new LoginRequest(ctxt);
        loginRequest
                .addParams(user)
                .addResponseListener(loginRequestListener)
                .addErrorListener(loginRequestErrorListener)
                .send();
    }

    Response.Listener<JSONObject> loginRequestListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Context ctxt = SplashScreenActivity.this.getApplicationContext();
            // récupération du token de session
            String token = JsonTools.getStringFrom(response, "sessionToken");

            // A returned token replaces the session token and authentication is retried with it; a
            // response without sessionToken opens the login screen.
            if (token != null) {
                Session.getInstance(ctxt).setToken(token);
                sendAuthUserRequest();
            }
            else {
                goToLoginActivity();
            }
        }
    };

    Response.ErrorListener loginRequestErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Any login error ends the chain at the login screen.
            goToLoginActivity();
        }
    };

}
