/*
 * Builds, in code, a preference row for the walking-zone alert. The row holds a WebView that shows
 * a label and the patient's geofence radius in meters, and a Switch bound to the string "true" or
 * "false" stored under "geofencing" in the "notif" shared preferences. A tap on the text, but not
 * a drag, opens the Geofencing activity. Toggling the switch stores the flag, blanks the fields of
 * other alerts that are switched off, and uploads the whole patient model through
 * updatePatientServeur.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.requests.UpdatePatientRequest;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

import org.json.JSONObject;

public class TogglePreference extends Preference {

    /**
     * Static, so it holds the context of whichever instance was constructed last; every
     * constructor overwrites it.
     */
    static Context ct;

    public TogglePreference(Context context) {
        super(context);
        ct = context;
    }
    public TogglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        ct = context;
    }
    public TogglePreference(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        ct = context;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The row is built only when no view is passed in. A recycled convertView is returned
        // untouched, so its radius text and switch state are those from when it was first built.
        if (convertView == null) {
            convertView = new LinearLayout(getContext());


            ((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);
            // A WebView renders the label as HTML, so the label and the value can have different
            // sizes and colours in one block.
            WebView txtInfo = new  WebView(getContext());


            // The radius is read from the patient singleton's model when the row is built. For
            // example, getGeoF() returning 200 shows "200" followed by the meters string.
            PatientModel patient = Patient.getInstance(getContext()).getModel();
            int geoF = patient.getAddress().getGeoF();
            txtInfo.loadData("<font size=\"4\" color=\"black\">"+getContext().getString(R.string.walking_zone)+"</font>" +
                    "<font size=\"1\" <br> <br> <br> </font>  " +
                    "<font size=\"3\" color=\"grey\">"+geoF+getContext().getString(R.string.meters)+"</font> " , "text/html; charset=utf-8", "utf-8");

            // Tells a tap from a drag. fingerState lives in this anonymous listener, so each built
            // row tracks its own gesture.
            txtInfo.setOnTouchListener(new View.OnTouchListener() {
                private int fingerState = FINGER_RELEASED;
                public static final int FINGER_RELEASED = 0, FINGER_TOUCHED = 1,
                        FINGER_DRAGGING = 2, FINGER_UNDEFINED = 3;

                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A DOWN counts as the start of a tap only from the released state, or
                            // the undefined one that a cancelled gesture leaves. Any other state
                            // marks the sequence as undefined.
                            if (fingerState == FINGER_RELEASED || fingerState == FINGER_UNDEFINED) {
                                fingerState = FINGER_TOUCHED;
                            }
                            else {
                                fingerState = FINGER_UNDEFINED;
                            }
                            break;

                        // An UP that follows a DOWN with no MOVE, or an UP from the undefined
                        // state, is treated as a tap and opens the Geofencing screen. An UP after
                        // any MOVE only resets the state.
                        case MotionEvent.ACTION_UP:
                            if (fingerState != FINGER_DRAGGING) {
                                fingerState = FINGER_RELEASED;

                                Intent start = new Intent(getContext(), Geofencing.class);
                                getContext().startActivity(start);

                            } else if (fingerState == FINGER_DRAGGING) {
                                fingerState = FINGER_RELEASED;
                        } else {
                            fingerState = FINGER_UNDEFINED;
                        }
                        break;

                        // Any MOVE received after a DOWN switches to dragging, so the following UP
                        // opens nothing.
                        case MotionEvent.ACTION_MOVE:
                            if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING) {
                                fingerState = FINGER_DRAGGING;
                            }
                            else {
                                fingerState = FINGER_UNDEFINED;
                            }
                            break;

                        // Cancel and every other action leave the state undefined; the next DOWN
                        // restarts from touched.
                        default:
                            fingerState = FINGER_UNDEFINED;
                    }
                    // Returning false leaves the event unconsumed, so the WebView still receives
                    // it for its own handling.
                    return false;
                }
            });

            // Weight 1 lets the text take all the width the switch does not use.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.setMargins(10, 10, 10, 10); // Set margins
            ((LinearLayout) convertView).addView(txtInfo, layoutParams);

            Switch btn = new Switch(getContext());
            SharedPreferences prefsNotif = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
            // A missing key reads as "false" and leaves the switch off. Any stored string other
            // than "false", not only "true", turns it on.
            String str = prefsNotif.getString("geofencing", "false");
            if (str.equals("false") ) {
                btn.setChecked(false);
            }
            else {
                btn.setChecked(true);
            }
            // The listener is attached after the initial setChecked, so restoring the saved state
            // does not trigger an upload.
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences mPrefs = getContext().getApplicationContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefs = mPrefs.edit();

                    SharedPreferences prefsNotifB2 = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
                    // The other two alert flags are read from the same "notif" file. They decide
                    // which fields are sent as their off values.
                    String timeFencing = prefsNotifB2.getString("timefencing", "false");
                    String batteryFencing = prefsNotifB2.getString("batteriefencing", "false");

                    // In both branches, an alert that is switched off is sent as its off value: a
                    // time window of "00h00_00h00" and a battery level of 0. Turning the zone on
                    // sends the model's current radius unchanged.
                    if (isChecked == true) {
                        prefs.putString("geofencing", "true").commit();
                        PatientModel patient = Patient.getInstance(getContext()).getModel();
                        if (timeFencing.equals("false")) {
                            patient.getAddress().setTimeF("00h00_00h00");

                        }

                        if (batteryFencing.equals("false")) {
                            patient.getAddress().setBatN(0);

                        }

                        updatePatientServeur(getContext(),patient);
                    }
                    else {
                        prefs.putString("geofencing", "false").commit();
                        PatientModel patient = Patient.getInstance(getContext()).getModel();
                        // Turning the zone off sends a radius of 0. The log line confirms the
                        // model now holds 0.
                        patient.getAddress().setGeoF(0);
                        Log.i("////// GEOFF CHANGEE ",""+patient.getAddress().getGeoF());

                        if (timeFencing.equals("false")) {
                            patient.getAddress().setTimeF("00h00_00h00");
                        }

                        if (batteryFencing.equals("false")) {
                            patient.getAddress().setBatN(0);
                        }

                        updatePatientServeur(getContext(),patient);

                    }
                }

            });
            ((LinearLayout) convertView).addView(btn);
            ((LinearLayout) convertView).setPadding(15, 20, 20, 20);
            ((LinearLayout) convertView).setGravity(Gravity.CENTER_VERTICAL);
        }
        return convertView;
    }

    /**
     * Sends the whole patient model with the session token, keyed by the serial number of the
     * user's first device. getDevices() must hold at least one entry, or the array access throws.
     * The response handler does nothing; a failure is told in a toast.
     */
    private void updatePatientServeur(Context ctxt,PatientModel patientModel) {
        new UpdatePatientRequest(ctxt)
                .addHeader("Authorization", Session.getInstance(ctxt).getToken())
                .addParams(patientModel)
                .addQueryParams(User.getInstance(ctxt).getDevices()[0].getSerialNumber())
                .addResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        responseHandler(response);
                    }
                })
                .addErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorHandler(error);
                    }
                })
                .send();
    }

    /**
     * A success needs no change to the row; the displayed text is only set when the view is built.
     */
    private void responseHandler(JSONObject response) { }

    /**
     * Only a toast is shown. The stored flag and the model changes already made stay as they are.
     */
    private void errorHandler(VolleyError error) {
        Toast.makeText(getContext(), R.string.pref_modif_failed, Toast.LENGTH_SHORT).show();
    }

}
