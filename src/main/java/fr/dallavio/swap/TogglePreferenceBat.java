/*
 * Builds, in code, the preference row for the low-battery alert. A WebView shows a label and the
 * threshold percentage stored under "batteriefencingValue" in the "notif" preferences, and a
 * Switch is bound to the "batteriefencing" flag. A tap on the text opens a single-choice dialog
 * offering 5, 10 or 20 percent. The choice is stored, and dismissing the dialog uploads the
 * patient model with that threshold, or 0 when the alert is off. Toggling the switch also uploads
 * the model. After each successful upload, responseHandler redraws the text from the stored value,
 * so the displayed percentage follows the saved one.
 */
package fr.dallavio.swap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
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
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.UpdatePatientRequest;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

import org.json.JSONObject;

public class TogglePreferenceBat extends Preference {
    /**
     * Static, so it holds the context of whichever instance was constructed last; each constructor
     * overwrites it.
     */
    static Context ct;
    /**
     * Kept as a field so responseHandler can redraw the text after an upload. It points to the
     * WebView of the last row this preference built.
     */
    WebView txtInfo;

    public TogglePreferenceBat(Context context) {
        super(context);
        ct = context;
    }
    public TogglePreferenceBat(Context context, AttributeSet attrs) {
        super(context, attrs);
        ct = context;
    }
    public TogglePreferenceBat(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        ct = context;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // Built only when no view is passed in; a recycled view is returned as is. Later text
        // updates come only from responseHandler.
        if (convertView == null) {
            convertView = new LinearLayout(getContext());
            ((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);
            txtInfo = new WebView(getContext());

            SharedPreferences prefsNotif = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
            // The threshold is stored as a string and defaults to "10" when it was never set.
            String pourcents = prefsNotif.getString("batteriefencingValue", "10");
            txtInfo.loadData("<font size=\"4\" color=\"black\">"+getContext().getString(R.string.low_bat_alert)+"</font>" +
                    "<font size=\"1\" <br> <br> <br> </font>  " +
                    "<font size=\"3\" color=\"grey\">"+pourcents+" %</font> " , "text/html; charset=utf-8", "utf-8");

            // Tap-versus-drag tracker: DOWN moves to touched, any MOVE moves to dragging, and an
            // UP that does not follow a drag opens the threshold dialog.
            txtInfo.setOnTouchListener(new View.OnTouchListener() {
                private int fingerState = FINGER_RELEASED;
                public static final int FINGER_RELEASED = 0, FINGER_TOUCHED = 1,
                        FINGER_DRAGGING = 2, FINGER_UNDEFINED = 3;

                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (fingerState == FINGER_RELEASED || fingerState == FINGER_UNDEFINED) {
                                fingerState = FINGER_TOUCHED;
                            }
                            else {
                                fingerState = FINGER_UNDEFINED;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (fingerState != FINGER_DRAGGING) {

                                fingerState = FINGER_RELEASED;
                                // The editor is final so the item click listener can commit the
                                // chosen value through it.
                                final SharedPreferences mPrefs = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
                                final SharedPreferences.Editor prefs = mPrefs.edit();

                                SharedPreferences prefsNotif = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);

                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                String pourcent = prefsNotif.getString("batteriefencingValue", "10");

                                builder.setTitle(getContext().getString(R.string.low_bat_alert));

                                // Maps the stored value to the preselected row: "5" gives 0, "10"
                                // gives 1, and anything else, such as "20", gives 2. This mirrors
                                // the reverse mapping in onClick.
                                int i = 1; // default
                                if (pourcent.equals("5")) {
                                    i = 0;
                                } else if (pourcent.equals("10")) {
                                    i = 1;
                                } else {
                                    i = 2;
                                }

                                // Choosing an item stores the matching percentage and dismisses
                                // the dialog, which runs the dismiss listener below and starts the
                                // upload.
                                builder.setSingleChoiceItems(R.array.battery_limit_alert_e, i, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        String in = "10";
                                        // Index 0 maps to "5" and index 1 to "10". Any other index
                                        // maps to "20", so a list longer than three entries would
                                        // still store "20".
                                        switch (which) {
                                            case 0:
                                                in = "5";
                                                break;
                                            case 1:
                                                in = "10";
                                                break;
                                            default:
                                                in = "20";
                                                break;
                                        }

                                        // commit writes synchronously, so the dismiss listener
                                        // triggered by dismiss() reads the new value. For example,
                                        // picking index 2 stores "20" and then uploads 20.
                                        prefs.putString("batteriefencingValue", in).commit();
                                        dialog.dismiss();
                                    }
                                });


                                // Runs on every dismissal, including back or an outside tap with
                                // no choice made. In that case the current stored value is
                                // uploaded unchanged. With the alert off, the value is only
                                // stored, and 0 is uploaded.
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {


                                        // The stored string is parsed as an int, so "20" becomes
                                        // setBatN(20). initFromModel is called with the threshold
                                        // set and before the off-value fields below are applied.
                                        PatientModel patient = Patient.getInstance(getContext()).getModel();
                                        patient.getAddress().setBatN(Integer.parseInt(prefsNotif.getString("batteriefencingValue", "10")));
                                        Patient.getInstance(getContext()).initFromModel(patient);

                                        // The other alerts' flags decide whether their fields are
                                        // sent as off values: 0 for the radius and "00h00_00h00"
                                        // for the time window.
                                        String geoFencing = prefsNotif.getString("geofencing", "false");
                                        String timeFencing = prefsNotif.getString("timefencing", "false");
                                        // A disabled alert is sent as its off value, as in the
                                        // switch handler.
                                        if (prefsNotif.getString("batteriefencing", "false").equals("false")) {
                                            patient.getAddress().setBatN(0);
                                        }
                                        if (geoFencing.equals("false")) {
                                            patient.getAddress().setGeoF(0);
                                        }

                                        if (timeFencing.equals("false")) {
                                            patient.getAddress().setTimeF("00h00_00h00");
                                        }

                                        // The upload is sent before the account check below, so
                                        // the demo account still sends its request.
                                        updatePatientServeur(getContext(), patient);
                                        UserModel user = User.getInstance(getContext().getApplicationContext()).getModel();

                                        // A fixed demo account, matched by its e-mail address,
                                        // gets an informational toast after the request is queued.
                                        if (user.getEmailAddress().equals("demo@account.example")) {
                                            Toast toast = Toast.makeText(getContext(), R.string.demo_txt, Toast.LENGTH_SHORT);
                                            toast.show();
                                            return;
                                        }

                                    }
                                });
                                // Shown from the touch handler, so the dialog opens on each
                                // completed tap.
                                builder.show();

                            } else if (fingerState == FINGER_DRAGGING) {
                                fingerState = FINGER_RELEASED;
                        } else {
                            fingerState = FINGER_UNDEFINED;
                        }
                        break;

                        case MotionEvent.ACTION_MOVE:
                            if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING) {
                                fingerState = FINGER_DRAGGING;
                            }
                            else {
                                fingerState = FINGER_UNDEFINED;
                            }
                            break;

                        default:
                            fingerState = FINGER_UNDEFINED;
                    }
                    // Returning false leaves the event unconsumed, so the WebView keeps its own
                    // touch handling.
                    return false;
                }
            });

            // Weight 1 gives the text all the width the switch does not use.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.setMargins(10, 10, 10, 10); // Set margins
            ((LinearLayout) convertView).addView(txtInfo, layoutParams);

            Switch btn = new Switch(getContext());
            SharedPreferences prefsNotif2 = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
            // A missing key reads as "false" and leaves the switch off. Any other stored string
            // turns it on.
            String str = prefsNotif2.getString("batteriefencing", "false");
            if (str.equals("false") ) {
                btn.setChecked(false);
            }
            else {
                btn.setChecked(true);
            }
            // The listener is attached after the initial setChecked, so restoring the saved state
            // sends no request.
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences mPrefs = getContext().getApplicationContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefs = mPrefs.edit();

                    SharedPreferences prefsNotifB2 = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);

                    // Turning the alert on sends the model's current battery value as it stands.
                    // The stored percentage is written into the model only on the dialog's dismiss
                    // path.
                    if (isChecked == true) {
                        prefs.putString("batteriefencing", "true").commit();
                        PatientModel patient = Patient.getInstance(getContext()).getModel();

                        // Other alerts that are switched off are sent as their off values,
                        // matching the dismiss handler.
                        String geoFencing = prefsNotifB2.getString("geofencing", "false");
                        String timeFencing = prefsNotifB2.getString("timefencing", "false");
                        if (geoFencing.equals("false")) {
                            patient.getAddress().setGeoF(0);
                        }

                        if (timeFencing.equals("false")) {
                            patient.getAddress().setTimeF("00h00_00h00");
                        }

                        updatePatientServeur(getContext(), patient);
                    }
                    else {
                        prefs.putString("batteriefencing", "false").commit();
                        PatientModel patient = Patient.getInstance(getContext()).getModel();
                        // Turning the alert off sends a battery threshold of 0. The stored
                        // percentage itself is kept for the next time the alert is turned on.
                        patient.getAddress().setBatN(0);

                        String geoFencing = prefsNotifB2.getString("geofencing", "false");
                        String timeFencing = prefsNotifB2.getString("timefencing", "false");
                        if (geoFencing.equals("false")) {
                            patient.getAddress().setGeoF(0);
                        }

                        if (timeFencing.equals("false")) {
                            patient.getAddress().setTimeF("00h00_00h00");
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
     * Uploads the patient model with the session token in the Authorization header and the serial
     * number of the user's first device as the query parameter. The device array must not be
     * empty. A success redraws the text and a failure shows a toast.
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
     * Redraws from the stored preference, not from the response body. After picking 20 and a
     * successful upload, the row shows "20 %". txtInfo is set at this point, because the switch
     * and the dialog exist only once getView has built it.
     */
    private void responseHandler(JSONObject response) {
        SharedPreferences prefsNotifB2 = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
        String numB = prefsNotifB2.getString("batteriefencingValue", "10");

        txtInfo.loadData("<font size=\"4\" color=\"black\">"+getContext().getString(R.string.low_bat_alert)+"</font>" +
                "<font size=\"1\" <br> <br> <br> </font>  " +
                "<font size=\"3\" color=\"grey\">"+numB+" %</font> " , "text/html; charset=utf-8", "utf-8");
    }

    /**
     * Only a toast is shown. The stored flag, the threshold and the model changes are not
     * reverted.
     */
    private void errorHandler(VolleyError error) {
        Toast.makeText(getContext(), R.string.pref_modif_failed, Toast.LENGTH_SHORT).show();
    }
}
