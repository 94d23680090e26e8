/*
 * Builds the device settings screen from a preference XML: editable fields for the patient and the
 * patient's doctor, the list of caregivers, and an entry that opens the invitation dialog.
 * Confirming any patient field rebuilds a whole PatientModel from all ten fields plus the
 * notification switches kept in the "notif" shared preferences. That model is compared with the
 * stored patient and sent to the server only if it differs and passes validation. A server reply,
 * success or failure, re-fills the fields from the stored patient. onDetach drops the preference
 * references, and the reply handlers check getActivity before touching them.
 */
package fr.dallavio.swap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.config.StringValidator;
import fr.dallavio.swap.custom.fragments.SwapPreferenceFragment;
import fr.dallavio.swap.custom.preferences.CaregiverPreference;
import fr.dallavio.swap.custom.preferences.UpdateItemPreference;
import fr.dallavio.swap.models.ContactModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.UpdatePatientRequest;
import fr.dallavio.swap.singletons.Contact;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;
import fr.dallavio.swap.utils.JsonTools;

import org.json.JSONObject;

/**
 * Classe qui gere le menu de modification des parametres avec les differents Preferences et PreferenceCategory.
 * Permet la mise a jour du patient et de son medecin.
 * Permet egalement de gerer les aidants et d'ouvrir :
 * - SettingsProfileFragment
 * - SendInvitationDialog
 */

public class SettingsDeviceFragment extends SwapPreferenceFragment {
    private UpdateItemPreference prefPpcFirstname;
    private UpdateItemPreference prefPpcLastname;
    private UpdateItemPreference prefPpcMobilePhoneNb;
    private UpdateItemPreference prefPpcLandlinePhoneNb;
    private UpdateItemPreference prefPpcStreetNb;
    private UpdateItemPreference prefPpcStreetName;
    private UpdateItemPreference prefPpcPostalCode;
    private UpdateItemPreference prefPpcCity;
    private UpdateItemPreference prefPpcDocName;
    private UpdateItemPreference prefPpcDocPhoneNb;
    private Preference pSendInvitation;
    private PreferenceCategory pcatListCaregivers;
    /**
     * Admin flag of the user's first device, read once in onCreate and used only by the access
     * entry's click check.
     */
    private boolean isUserAdmin;
    /**
     * Entries whose clicks are intercepted: both block the demo account, and access also blocks
     * non-admin users.
     */
    private Preference access,modify;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires at least one device on the user; the flag is not refreshed while the screen
        // stays open.
        isUserAdmin = User.getInstance(getActivity()).getDevices()[0].isAdmin();
        addPreferencesFromResource(R.xml.device_preferences);

        // Order matters: the init methods look up the preferences that the listener methods then
        // read, so swapping a pair would use null fields.
        initUpdatePpcPrefs();
        setUpdatePpcListeners();
        initModifyAccessPrefs();
        setModifyAccessListeners();
        access = findPreference("key_ps_mod_access");
        // For the demo account or a non-admin user, leaves the page with onBackPressed and
        // explains why in an alert; other users get no extra action. Returning false lets the
        // preference's default click handling go on.
        access.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context ctxt = getActivity().getApplicationContext();
                UserModel currentUser = User.getInstance(ctxt).getModel();
                // The demo check comes first, so a demo user who is also not admin sees only the
                // demo alert.
                if (currentUser.getEmailAddress().equals("trial@sample-app.example")) {
                    getActivity().onBackPressed();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.demo)
                            .setMessage(R.string.demo_txt)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    if (!isUserAdmin) {
                        getActivity().onBackPressed();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.notAdmin)
                                .setMessage(R.string.notAdmin_txt)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    }
                }
                return false;
            }
        });
        modify = findPreference("key_ps_update_ppc_profile");
        // Only the demo account is blocked here; admin status is not checked for this entry.
        modify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context ctxt = getActivity().getApplicationContext();
                UserModel currentUser = User.getInstance(ctxt).getModel();
                if (currentUser.getEmailAddress().equals("trial@sample-app.example")) {
                    getActivity().onBackPressed();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.demo)
                            .setMessage(R.string.demo_txt)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return false;
            }
        });
    }

    /**
     * Ouvre la page de parametres du profil
     */
    public void displaySettingsProfileFragment() {
        // The class's simple name is the tag, so an existing SettingsProfileFragment is reused
        // instead of a second one being created.
        String tag = SettingsProfileFragment.class.getSimpleName();
        Fragment f = getFragmentManager().findFragmentByTag(tag);

        if (f == null) {
            f = new SettingsProfileFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The same pair of animators is given for entering and for popping back.
        ft.setCustomAnimations(R.animator.activity_open_enter, R.animator.activity_open_exit, R.animator.activity_open_enter, R.animator.activity_open_exit);

        ft.replace(R.id.settings_fragment_container, f, tag);
        // Putting the transaction on the back stack lets the back button return to this screen.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Looks up all ten patient fields by key and fills each with the stored patient's value. It
     * runs again after every server reply, so the fields always end up showing the stored patient.
     */
    private void initUpdatePpcPrefs() {
        prefPpcFirstname = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_firstname));
        prefPpcLastname = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_lastname));
        prefPpcMobilePhoneNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_mobile_phone_nb));
        prefPpcLandlinePhoneNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_landline_phone_nb));
        prefPpcStreetNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_street_nb));
        prefPpcStreetName = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_street_name));
        prefPpcPostalCode = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_postal_code));
        prefPpcCity = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_city));
        prefPpcDocName = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_doc_name));
        prefPpcDocPhoneNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_ppc_doc_phone_nb));

        // Read from the patient store, not from the server; address and doctor are read through
        // their getters and must not be null.
        PatientModel ppc = Patient.getInstance(getActivity().getApplicationContext()).getModel();
        initUpdatePpcPref(prefPpcFirstname, ppc.getFirstname());
        initUpdatePpcPref(prefPpcLastname, ppc.getLastname());
        initUpdatePpcPref(prefPpcMobilePhoneNb, ppc.getMobilePhoneNumber());
        initUpdatePpcPref(prefPpcLandlinePhoneNb, ppc.getLandlinePhoneNumber());
        initUpdatePpcPref(prefPpcStreetNb, ppc.getAddress().getStreetNb());
        initUpdatePpcPref(prefPpcStreetName, ppc.getAddress().getStreetName());
        initUpdatePpcPref(prefPpcPostalCode, ppc.getAddress().getPostalCode());
        initUpdatePpcPref(prefPpcCity, ppc.getAddress().getCity());
        initUpdatePpcPref(prefPpcDocName, ppc.getDoctor().getName());
        initUpdatePpcPref(prefPpcDocPhoneNb, ppc.getDoctor().getPhoneNumber());
    }

    /**
     * Every field gets the same confirm action, so confirming one field sends the full patient
     * built from all ten.
     */
    private void initUpdatePpcPref(UpdateItemPreference pref, String value) {
        initEditTextPref(pref, value);
        pref.setOnUpdateListener(new UpdateItemPreference.OnUpdateListener() {
            @Override
            public void onConfirmed() {
                doUpdatePpc();
            }
        });
    }

    private void setUpdatePpcListeners() {
        EditText txtPpcFirstname = prefPpcFirstname.getEditText();
        EditText txtPpcLastname = prefPpcLastname.getEditText();
        EditText txtPpcMobilePhoneNb = prefPpcMobilePhoneNb.getEditText();
        EditText txtPpcLandlinePhoneNb = prefPpcLandlinePhoneNb.getEditText();
        EditText txtPpcStreetNb = prefPpcStreetNb.getEditText();
        EditText txtPpcStreetName = prefPpcStreetName.getEditText();
        EditText txtPpcPostalCode = prefPpcPostalCode.getEditText();
        EditText txtPpcCity = prefPpcCity.getEditText();
        EditText txtPpcDocName = prefPpcDocName.getEditText();
        EditText txtPpcDocPhoneNb = prefPpcDocPhoneNb.getEditText();

        // Capitalize the first letter for the name, street and city fields; the phone, street
        // number and postal code fields keep the input type set by the XML.
        txtPpcFirstname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtPpcLastname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtPpcStreetName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtPpcCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtPpcDocName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Validators react on each text change of their field; the boolean arguments differ by
        // field and are passed to StringValidator as shown.
        txtPpcFirstname.addTextChangedListener(StringValidator.getNameValidator(txtPpcFirstname, true));
        txtPpcLastname.addTextChangedListener(StringValidator.getNameValidator(txtPpcLastname, true));
        txtPpcMobilePhoneNb.addTextChangedListener(StringValidator.getPhoneValidator(txtPpcMobilePhoneNb, true));
        txtPpcLandlinePhoneNb.addTextChangedListener(StringValidator.getPhoneValidator(txtPpcLandlinePhoneNb, false));
        txtPpcStreetNb.addTextChangedListener(StringValidator.getStreetNbValidator(txtPpcStreetNb));
        txtPpcStreetName.addTextChangedListener(StringValidator.getStreetNameValidator(txtPpcStreetName));
        txtPpcPostalCode.addTextChangedListener(StringValidator.getStreetNbValidator(txtPpcPostalCode));
        txtPpcCity.addTextChangedListener(StringValidator.getNameValidator(txtPpcCity, true));
        txtPpcDocName.addTextChangedListener(StringValidator.getNameValidator(txtPpcDocName, false));
        txtPpcDocPhoneNb.addTextChangedListener(StringValidator.getPhoneValidator(txtPpcDocPhoneNb, false));

        //Ajout des formatter sur les editTexts
        txtPpcMobilePhoneNb.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtPpcLandlinePhoneNb.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtPpcDocPhoneNb.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    /**
     * Three outcomes: if nothing changed, pref_modif_none; if changed but invalid,
     * incorrect_or_missing_field; otherwise an update request carrying the whole model. The
     * context is captured here so the listeners can still use it if the user leaves the page.
     */
    private void doUpdatePpc() {
        Context ctxt = getActivity().getApplicationContext();
        PatientModel currentPpc = Patient.getInstance(ctxt).getModel();
        PatientModel updatedPpc = getPatientModelFromFields();

        Log.i("/////updated_patient : ", "bat : " + updatedPpc.getAddress().getBatN() + "time : " + updatedPpc.getAddress().getTimeF() + "geo : " + updatedPpc.getAddress().getGeoF());
        // Equality is checked before validity, so a patient that is unchanged but invalid reports
        // "no change" and is not validated.
        if (!updatedPpc.isFieldsEqual(currentPpc)) {
            if (updatedPpc.isFieldsValid()) {
                UpdatePatientRequest updatePatientRequest = new UpdatePatientRequest(ctxt);
                // The first device's serial number goes as the query parameter, and the session
                // token goes in the Authorization header.
                updatePatientRequest.addHeader("Authorization", Session.getInstance(ctxt).getToken())
                        .addQueryParams(User.getInstance(ctxt).getDevices()[0].getSerialNumber())
                        .addParams(updatedPpc)
                        .addResponseListener(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                updatePpcResponseHandler(ctxt, response);
                            }
                        })
                        .addErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updatePpcErrorHandler(ctxt, error);
                            }
                        })
                        .send();
            } else {
                Toast.makeText(ctxt, R.string.incorrect_or_missing_field, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ctxt, R.string.pref_modif_none, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fresh model from the current text of the ten fields; getAddress and getDoctor are
     * written through, so a new PatientModel must already hold both.
     */
    private PatientModel getPatientModelFromFields() {
        PatientModel updatedPpc = new PatientModel();

        updatedPpc.setFirstname(prefPpcFirstname.getText());
        updatedPpc.setLastname(prefPpcLastname.getText());
        updatedPpc.setMobilePhoneNumber(prefPpcMobilePhoneNb.getText());
        updatedPpc.setLandlinePhoneNumber(prefPpcLandlinePhoneNb.getText());
        updatedPpc.getAddress().setStreetNb(prefPpcStreetNb.getText());
        updatedPpc.getAddress().setStreetName(prefPpcStreetName.getText());
        updatedPpc.getAddress().setPostalCode(prefPpcPostalCode.getText());
        updatedPpc.getAddress().setCity(prefPpcCity.getText());
        updatedPpc.getDoctor().setName(prefPpcDocName.getText());
        updatedPpc.getDoctor().setPhoneNumber(prefPpcDocPhoneNb.getText());

        //Recupere les parametres de notification enregistres dans les SharedPreferences "notif"
        PatientModel patient = Patient.getInstance(getActivity()).getModel();
        // The geofence value comes from the stored patient, because the "notif" preferences keep
        // only the on or off switch for it.
        int geo = patient.getAddress().getGeoF();
        // The switches are stored as the strings "true" or
        // "false", and any other value counts as off.
        SharedPreferences prefsNotif = getActivity().getSharedPreferences("notif", Context.MODE_PRIVATE);
        String batteryFencing = prefsNotif.getString("batteriefencing", "false");
        // The battery threshold is stored as a string with a default of "10"; Integer.parseInt
        // throws if the stored text is not a whole number.
        String batteryFencingValue = prefsNotif.getString("batteriefencingValue", "10");
        String geoFencing = prefsNotif.getString("geofencing", "false");
        String timeFencing = prefsNotif.getString("timefencing", "false");

        // Example: switch "true" and value "15" give batN 15; any other switch value gives 0.
        if (batteryFencing.equals("true")) {
            updatedPpc.getAddress().setBatN(Integer.parseInt(batteryFencingValue));
        } else {
            updatedPpc.getAddress().setBatN(0);
        }

        // Geofencing on keeps the stored value, and off sends 0, so turning it off clears the
        // value the server holds.
        if (geoFencing.equals("true")) {
            updatedPpc.getAddress().setGeoF(geo);
        } else {
            updatedPpc.getAddress().setGeoF(0);
        }

        if (timeFencing.equals("true")) {
            // Each of the four parts is padded to two characters when shorter. Example: start "7"
            // and "0", end "19" and "30" give "07h00_19h30"; all defaults give "07h00_19h00".
            updatedPpc.getAddress().setTimeF((prefsNotif.getString("timefencingHourStart", "7").length() < 2 ? "0" +prefsNotif.getString("timefencingHourStart", "7") : "" + prefsNotif.getString("timefencingHourStart", "7")) +
                            "h" + (prefsNotif.getString("timefencingMinuteStart", "0").length() < 2 ? "0" +prefsNotif.getString("timefencingMinuteStart", "0") : ""+ prefsNotif.getString("timefencingMinuteStart", "0") )+ "_" +
                            (prefsNotif.getString("timefencingHourEnd", "19").length() < 2 ?"0"+prefsNotif.getString("timefencingHourEnd", "19")  : ""+prefsNotif.getString("timefencingHourEnd", "19") )+ "h" +
                            (prefsNotif.getString("timefencingMinuteEnd", "0").length() < 2 ? "0" +prefsNotif.getString("timefencingMinuteEnd", "0") : ""+prefsNotif.getString("timefencingMinuteEnd", "0")));
        } else {
            // A disabled time window is sent as the fixed string "00h00_00h00".
            updatedPpc.getAddress().setTimeF("00h00_00h00");
        }
        return updatedPpc;
    }

    /**
     * Replaces the stored patient with the copy returned by the server. If the "updatedPatient"
     * key is absent, the store is left unchanged, but the fields are still reset and the success
     * toast still shows. The context is the application's, taken when the request was sent: the
     * user may have left the page since, and then there are no fields to reset.
     */
    private void updatePpcResponseHandler(Context ctxt, JSONObject response) {
        // Read before initFromModel replaces it, so the comparison below uses the old address.
        PatientModel currentPatient = Patient.getInstance(ctxt).getModel();
        // Mettre a jour les informations du patient, et celles de la maison si l'adresse a change
        PatientModel updatedPatient = JsonTools.fromKeyInJson(response, "updatedPatient", PatientModel.class);
        if (updatedPatient != null) {
            Patient.getInstance(ctxt).initFromModel(updatedPatient);
            // The house is refreshed only when the address returned by the server differs from the
            // one stored before.
            if (!updatedPatient.getAddress().equals(currentPatient.getAddress())) {
                GlobalAction.updateHouse(ctxt);
            }
        }

        if (getActivity() != null) {
            initUpdatePpcPrefs();
        }

        Toast.makeText(ctxt, R.string.pref_modif_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * On failure the fields are reset to the stored patient, discarding the user's edits, but only
     * while the fragment is still attached.
     */
    private void updatePpcErrorHandler(Context ctxt, VolleyError error) {
        error.printStackTrace();
        Log.i("/// error uptdate req: ","" + error.toString());
        if (getActivity() != null) {
            initUpdatePpcPrefs();
        }

        Toast.makeText(ctxt, R.string.pref_modif_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the invitation entry and the caregiver category, then fills the category; must run
     * before setModifyAccessListeners.
     */
    private void initModifyAccessPrefs() {
        pSendInvitation = findPreference(getString(R.string.key_pref_send_invitation));
        pcatListCaregivers = (PreferenceCategory) findPreference(getString(R.string.key_pcat_list_caregivers));
        fillListCaregivers();
    }

    private void setModifyAccessListeners() {
        pSendInvitation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return showPopUpSendInvitation(preference);
            }
        });
    }

    /**
     * Returning true marks the click as handled; the dialog's tag is its class's simple name.
     */
    private boolean showPopUpSendInvitation(Preference preference) {
        SendInvitationDialog sendInvitationDialog = new SendInvitationDialog();
        sendInvitationDialog.show(getFragmentManager(), SendInvitationDialog.class.getSimpleName());
        return true;
    }

    /**
     * removeAll first, so calling this again does not duplicate rows; an empty contact array
     * leaves the category empty.
     */
    private void fillListCaregivers() {
        Context ctxt = getActivity();
        ContactModel[] contacts = Contact.getInstance(ctxt).getAll();

        pcatListCaregivers.removeAll();
        for (ContactModel contact : contacts) {
            // Permet de generer une CaregiverPreference pour chaque contact
            final CaregiverPreference p = new CaregiverPreference(ctxt);
            p.setCaregiver(contact);
            // The listener captures this exact row, so a deletion removes the right preference
            // even after later rows are added.
            p.setOnCaregiverDeletedListener(new ConfirmDeleteCaregiverDialog.OnCaregiverDeletedListener() {
                @Override
                public void onDeleted() {
                    deleteCaregiver(p);
                }
            });
            pcatListCaregivers.addPreference(p);
        }
    }

    private void deleteCaregiver(CaregiverPreference p) {
        // Removes only the row from the category; nothing in this method changes the Contact
        // store.
        pcatListCaregivers.removePreference(p);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        prefPpcFirstname = null;
        prefPpcLastname = null;
        prefPpcMobilePhoneNb = null;
        prefPpcLandlinePhoneNb = null;
        prefPpcStreetNb = null;
        prefPpcStreetName = null;
        prefPpcPostalCode = null;
        prefPpcCity = null;
        prefPpcDocName = null;
        prefPpcDocPhoneNb = null;

        pSendInvitation = null;
        pcatListCaregivers = null;
    }
}
