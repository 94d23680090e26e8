/*
 * Shows a preference row that displays the patient's time-fencing range as HTML in a WebView, with
 * a switch beside it. A tap on the text runs a start-time picker and then an end-time picker. Each
 * picked time is stored as a string in the "notif" preferences, and the two are joined into an
 * "HHhMM_HHhMM" range on the patient model before the patient is sent through
 * updatePatientServeur. The switch stores the "timefencing" flag and sends the patient too;
 * turning it off first sets the range to all zeros. A successful response redraws the text from
 * the Patient singleton, and a failure shows a toast.
 */
package fr.dallavio.swap;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.UpdatePatientRequest;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

import org.json.JSONObject;

/**
 * Preference showing the time fencing range. Clicking the text opens time pickers
 * for the range and the switch enables or disables time fencing; both update the
 * patient on the server.
 */
public class TogglePreferenceTime extends Preference {

    /**
     * Static, so every constructor call overwrites it with the context of the newest instance,
     * shared by all instances.
     */
    static Context appContext;
    /**
     * Created only in getView; responseHandler writes into it, which works because requests are
     * only sent from listeners attached after it is built.
     */
    WebView txtInfo;

    public TogglePreferenceTime(Context context) {
        super(context);
        appContext = getContext();
    }

    public TogglePreferenceTime(Context context, AttributeSet attrs) {

        super(context, attrs);
        appContext = getContext();
    }

    public TogglePreferenceTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = getContext();
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The row is built only when no recycled view is given; a recycled convertView is returned
        // unchanged, so its text and switch keep whatever they last showed.
        if (convertView == null) {
            convertView = new LinearLayout(getContext());
            ((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);


            txtInfo = new WebView(getContext());
            PatientModel patient = Patient.getInstance(getContext()).getModel();
            // The stored range uses "_" between start and end, so "07h00_19h00" is displayed as
            // "07h00 - 19h00".
            String TimeF = patient.getAddress().getTimeF();
            txtInfo.loadData(
                    "<font size=\"4\" color=\"black\">"+getContext().getString(R.string.limit_hour)+"</font><font size=\"1\" <br> <br> <br> </font>  <font size=\"3\" color=\"grey\">" + TimeF.replace("_", " - ") + "</font> ",
                    "text/html; charset=utf-8",
                    "utf-8");

            // Tracks the finger through each gesture so that a plain tap opens the pickers while a
            // drag, such as scrolling the WebView, does not.
            txtInfo.setOnTouchListener(new View.OnTouchListener() {
                // Finger states.
                public static final int FINGER_RELEASED = 0;
                public static final int FINGER_TOUCHED = 1;
                public static final int FINGER_DRAGGING = 2;
                public static final int FINGER_UNDEFINED = 3;
                // Members.
                // This hold the state of the finger.
                private int fingerState = FINGER_RELEASED;
                // Switch between states based on the current state and the touch action;
                // a release without dragging counts as a click
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // getAction() keeps the pointer index bits, so multi-touch pointer actions
                    // fall to default and mark the gesture undefined.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A second DOWN before an UP sets the state to undefined, and only a
                            // drag stops the next UP from counting as a tap. A DOWN after a
                            // cancelled gesture, which leaves the state undefined, starts anew.
                            if (fingerState == FINGER_RELEASED || fingerState == FINGER_UNDEFINED)
                                fingerState = FINGER_TOUCHED;
                            else
                                fingerState = FINGER_UNDEFINED;
                            break;
                        case MotionEvent.ACTION_UP:
                            // Only a release without a drag in between counts as a tap, and the
                            // state goes back to released so the next DOWN starts a new gesture.
                            if (fingerState != FINGER_DRAGGING) {
                                fingerState = FINGER_RELEASED;
                                // notifications settings sharedpreferences
                                final SharedPreferences prefsNotifB = getContext().getSharedPreferences(
                                        "notif", Context.MODE_PRIVATE);
                                // notifications settings sharedpreferences editor
                                final SharedPreferences.Editor prefs = getContext().getSharedPreferences(
                                        "notif", Context.MODE_PRIVATE).edit();
                                // The flag is committed as soon as the text is tapped, before any
                                // time is picked, so it stays "true" even if both dialogs are
                                // dismissed.
                                prefs.putString("timefencing", "true").commit();

                                // Open a Timepickerdialog to get the start time and finish time
                                // start Time Picker
                                TimePickerDialog TimePickerStart = new TimePickerDialog(getContext(), R.style.AppTheme_TimeFencingDialogTheme, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hour, int minutes) {
                                        // The hour and minute are stored unpadded, so 7:05 becomes
                                        // "7" and "5"; zero padding is added only when the range
                                        // string is built.
                                        prefs.putString("timefencingHourStart",hour + "").commit();
                                        prefs.putString("timefencingMinuteStart", minutes + "").commit();
                                        // end Time Picker
                                        CustomTimePickerDialog TimePickerEnd = new CustomTimePickerDialog(getContext(), R.style.AppTheme_TimeFencingDialogTheme, new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker view, int hour, int minutes) {
                                                // The end picker opens only from the start picker's
                                                // callback, so the end keys are always written after
                                                // the start keys of the same gesture.
                                                prefs.putString("timefencingHourEnd", hour + "").commit();
                                                prefs.putString("timefencingMinuteEnd", minutes + "").commit();
                                                // Generate right format for the message of confirmation request to the server
                                                final PatientModel patient = Patient.getInstance(getContext()).getModel();

                                                // Reads the keys committed just above, padding
                                                // one-digit values with a leading "0"; start 7:05
                                                // and end 19:30 give "07h05_19h30". The literal
                                                // defaults apply only when a key is absent.
                                                patient.getAddress().setTimeF(
                                                        ((prefsNotifB.getString("timefencingHourStart", "7").length() < 2) ?
                                                                ("0"+prefsNotifB.getString("timefencingHourStart", "7")) :
                                                                prefsNotifB.getString("timefencingHourStart", "7")) + "h" +
                                                                ((prefsNotifB.getString("timefencingMinuteStart", "0").length() < 2) ?
                                                                        "0"+prefsNotifB.getString("timefencingMinuteStart", "0") :
                                                                        prefsNotifB.getString("timefencingMinuteStart", "0")) + "_" +
                                                                ((prefsNotifB.getString("timefencingHourEnd", "19").length() < 2) ?
                                                                        "0"+prefsNotifB.getString("timefencingHourEnd", "19") :
                                                                        prefsNotifB.getString("timefencingHourEnd", "719"))+ "h" +
                                                                ((prefsNotifB.getString("timefencingMinuteEnd", "0").length() < 2) ?
                                                                        "0"+prefsNotifB.getString("timefencingMinuteEnd", "0") :
                                                                        prefsNotifB.getString("timefencingMinuteEnd", "0")));
                                                // Loads the edited model back into the Patient
                                                // singleton, so responseHandler later reads this new
                                                // range from it.
                                                Patient.getInstance(getContext()).initFromModel(patient);

                                                //the patient's model in sharedpreference is updated

                                                final String geoFencing = prefsNotifB.getString("geofencing","false");
                                                final String batteryFencing = prefsNotifB.getString("batteriefencing","false");

                                                // A fencing type whose own flag is "false" or unset
                                                // is sent as 0, so the server sees it disabled
                                                // whatever the model held.
                                                if(geoFencing.equals("false")){
                                                    patient.getAddress().setGeoF(0);
                                                }
                                                if(batteryFencing.equals("false")){
                                                    patient.getAddress().setBatN(0);
                                                }

                                                // Sent for every account; the demo check below only
                                                // adds a toast.
                                                updatePatientServeur(getContext(), patient);

                                                final UserModel user = User.getInstance(getContext().getApplicationContext()).getModel();
                                                if (user.getEmailAddress().equals("demo@app.example")) {
                                                    Toast.makeText(getContext(), R.string.demo_txt, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, 19, 0, DateFormat.is24HourFormat(getContext()));
                                        // Passes the chosen start hour and minute to the end
                                        // picker through setMin before it is shown.
                                        TimePickerEnd.setMin(hour, minutes);
                                        // The window type is set before show() so it applies when
                                        // the dialog window is added.
                                        TimePickerEnd.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                                        TimePickerEnd.setTitle(getContext().getString(R.string.end_out));
                                        TimePickerEnd.show();
                                    }
                                }, 7, 0, DateFormat.is24HourFormat(getContext()));
                                TimePickerStart.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                                TimePickerStart.setTitle(getContext().getString(R.string.start_out));
                                // The start picker opens at 7:00 and the end picker at 19:00, each
                                // in 24-hour mode only when the device uses that format.
                                TimePickerStart.show();
                            } else
                                fingerState = FINGER_RELEASED;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING)
                                fingerState = FINGER_DRAGGING;
                            else
                                fingerState = FINGER_UNDEFINED;
                            break;
                        default:
                            fingerState = FINGER_UNDEFINED;
                    }

                    // Returning false leaves the event unconsumed, so the WebView still handles
                    // scrolling and its own touches.
                    return false;
                }
            });


            // Weight 1 with MATCH_PARENT lets the text take the width the switch does not need, so
            // the switch stays at its natural size on the right.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            layoutParams.setMargins(10, 10, 10, 10);
            ((LinearLayout) convertView).addView(txtInfo,layoutParams);

            Switch btn = new Switch(getContext());
            // Any stored value other than "false" counts as on. The state is set before the
            // listener is attached, so this setChecked call does not send a request.
            if (getContext().getSharedPreferences("notif", Context.MODE_PRIVATE).getString("timefencing", "false").equals("false")) {
                btn.setChecked(false);
            } else {
                btn.setChecked(true);
            }
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    // The editor comes from the application context and the reader from the
                    // preference's context; both open the same "notif" file of this app.
                    final SharedPreferences.Editor prefs = getContext().getApplicationContext().getSharedPreferences(
                            "notif", Context.MODE_PRIVATE).edit();
                    final SharedPreferences prefsNotifB = getContext().getSharedPreferences(
                            "notif", Context.MODE_PRIVATE);

                    final String geoFencing = prefsNotifB.getString("geofencing","false");
                    final String batteryFencing = prefsNotifB.getString("batteriefencing","false");


                    // Turning on sends the model's current range unchanged, while turning off
                    // replaces it with "00h00_00h00"; both apply the same zeroing of geofence and
                    // battery fields.
                    if (isChecked) {
                        prefs.putString("timefencing", "true").commit();
                        final PatientModel patient = Patient.getInstance(getContext()).getModel();
                        if(geoFencing.equals("false")){
                            patient.getAddress().setGeoF(0);
                        }
                        if(batteryFencing.equals("false")){
                            patient.getAddress().setBatN(0);
                        }
                        updatePatientServeur(getContext(),patient);
                    } else {
                        prefs.putString("timefencing", "false").commit();
                        final PatientModel patient = Patient.getInstance(getContext()).getModel();

                        // An all-zero range is the off value, so after a successful response the
                        // text shows "00h00 - 00h00".
                        patient.getAddress().setTimeF("00h00_00h00");
                        if(geoFencing.equals("false")){
                            patient.getAddress().setGeoF(0);
                        }
                        if(batteryFencing.equals("false")){
                            patient.getAddress().setBatN(0);
                        }
                        updatePatientServeur(getContext(), patient);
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
     * Sends the patient to the server
     *
     * @param ctxt
     *            this is the context where the user pressed the button
     * @param patient
     *            this is the patient object to update serveur fields
     */
    private void updatePatientServeur(Context ctxt, PatientModel patient) {

        // The query uses the serial number of the first device in the User singleton, so at least
        // one device must exist; an empty array throws before any request is sent.
        new UpdatePatientRequest(ctxt)
                .addHeader("Authorization", Session.getInstance(ctxt).getToken())
                .addParams(patient)
                .addQueryParams(User.getInstance(ctxt).getDevices()[0].getSerialNumber())
                .addResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object){
                        responseHandler(object);
                    }
                })
                .addErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        errorHandler(error);
                    }
                })
                .send();
    }

    /**
     * The response body is not read; the text is rebuilt from the Patient singleton's model, so it
     * shows the range held locally.
     */
    private void responseHandler(JSONObject response) {
        PatientModel patient = Patient.getInstance(getContext()).getModel();
        txtInfo.loadData(
                "<font size=\"4\" color=\"black\">"+getContext().getString(R.string.limit_hour)+"</font><font size=\"1\" <br> <br> <br> </font>  <font size=\"3\" color=\"grey\">" + patient.getAddress().getTimeF().replace("_", " - ") + "</font> ",
                "text/html; charset=utf-8",
                "utf-8");
    }

    /**
     * Only a toast is shown; the preferences and model already changed before sending are not
     * rolled back.
     */
    private void errorHandler(VolleyError error) {
        Toast.makeText(getContext(), R.string.pref_modif_failed, Toast.LENGTH_SHORT).show();
    }
}
