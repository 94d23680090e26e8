/*
 * Lets the user edit profile fields stored in the User singleton, send them to the server, and
 * open the change-password dialog. onCreate loads the preference XML, and initUpdateUserPrefs
 * binds nine editable preferences to the stored values and to one confirm callback. Only after
 * that can setUpdateUserListeners read their EditTexts to set input types and validators.
 * Confirming any field runs doUpdateUser, which rebuilds a model from all nine fields, skips
 * unchanged or invalid input with a toast, and otherwise sends an authorized update request. Both
 * reply handlers reload the fields from the stored user while the page is attached, and one fixed
 * demo account is diverted to an information dialog.
 */
package fr.dallavio.swap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.config.StringValidator;
import fr.dallavio.swap.custom.fragments.SwapPreferenceFragment;
import fr.dallavio.swap.custom.preferences.UpdateItemPreference;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.UpdateUserRequest;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.JsonTools;

import org.json.JSONObject;

/**
 * Fragment managing profile settings
 *
 */
public class SettingsProfileFragment extends SwapPreferenceFragment {

    private Preference prefChangePassword;
    private Preference mdp, modify;

    private UpdateItemPreference prefUserFirstname, prefUserLastname, prefUserMobilePhoneNb,
            prefUserLandlinePhoneNb, prefUserRelationship, prefUserStreetNb, prefUserStreetName,
            prefUserPostalCode, prefUserCity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.profile_preferences);

        initUpdateUserPrefs();
        setUpdateUserListeners();

        // The password entry branches on the account: a fixed demo address gets the demo dialog
        // and every other account gets the change-password dialog. Both helpers return true, which
        // marks the click as handled.
        mdp = findPreference("key_ps_mod_pass");
        mdp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserModel user = User.getInstance(getActivity().getApplicationContext()).getModel();

                if (user.getEmailAddress().equals("sample.user@company.example")) {
                    return showDemoDialog();
                } else {
                    return showChangePasswordDialog();
                }
            }
        });

        modify = findPreference("key_ps_update_user_profile");
        modify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                UserModel user = User.getInstance(getActivity().getApplicationContext()).getModel();

                // For the demo account the page is left first by pressing back, and the alert is
                // then shown on the activity over whatever Back leaves on screen.
                if (user.getEmailAddress().equals("sample.user@company.example")) {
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

                // Returning false leaves the click unconsumed, so the preference's normal click
                // handling still runs after this check.
                return false;
            }
        });

    }

    // -- User profile -- //

    private void initUpdateUserPrefs() {

        // Each cast expects the preference under this key to be an UpdateItemPreference in
        // profile_preferences.
        prefUserFirstname = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_firstname));
        prefUserLastname = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_lastname));
        prefUserMobilePhoneNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_mobile_phone_nb));
        prefUserLandlinePhoneNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_landline_phone_nb));
        prefUserStreetNb = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_street_nb));
        prefUserStreetName = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_street_name));
        prefUserPostalCode = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_postal_code));
        prefUserCity = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_city));
        prefUserRelationship = (UpdateItemPreference) findPreference(getString(R.string.key_txt_pref_user_relationship));

        // This method runs again after each server reply, so the fields are refilled from whatever
        // the User singleton holds at that moment.
        UserModel user = User.getInstance(getActivity().getApplicationContext()).getModel();

        initUpdateUserPref(prefUserFirstname, user.getFirstname());
        initUpdateUserPref(prefUserLastname, user.getLastname());
        initUpdateUserPref(prefUserMobilePhoneNb, user.getMobilePhoneNumber());
        initUpdateUserPref(prefUserLandlinePhoneNb, user.getLandlinePhoneNumber());
        initUpdateUserPref(prefUserStreetNb, user.getAddress().getStreetNb());
        initUpdateUserPref(prefUserStreetName, user.getAddress().getStreetName());
        initUpdateUserPref(prefUserPostalCode, user.getAddress().getPostalCode());
        initUpdateUserPref(prefUserCity, user.getAddress().getCity());
        initUpdateUserPref(prefUserRelationship, user.getRelationship());
    }

    /**
     * Fills the preference with the stored value through the base class. Every confirmation,
     * whichever field it came from, goes to doUpdateUser, which sends all nine fields together.
     */
    private void initUpdateUserPref(UpdateItemPreference pref, String value) {

        initEditTextPref(pref, value);

        pref.setOnUpdateListener(new UpdateItemPreference.OnUpdateListener() {
            @Override
            public void onConfirmed() {
                doUpdateUser();
            }
        });
    }

    private void setUpdateUserListeners() {

        final EditText txtUserFirstname, txtUserLastname, txtUserMobilePhoneNb, txtUserLandlinePhoneNb,
                txtUserStreetNb, txtUserStreetName, txtUserPostalCode, txtUserCity, txtUserRelationship;

        // This reads the preference fields, so it must run after initUpdateUserPrefs has assigned
        // them; before that, every field is still null.
        txtUserFirstname = prefUserFirstname.getEditText();
        txtUserLastname = prefUserLastname.getEditText();
        txtUserMobilePhoneNb = prefUserMobilePhoneNb.getEditText();
        txtUserLandlinePhoneNb = prefUserLandlinePhoneNb.getEditText();
        txtUserStreetNb = prefUserStreetNb.getEditText();
        txtUserStreetName = prefUserStreetName.getEditText();
        txtUserPostalCode = prefUserPostalCode.getEditText();
        txtUserCity = prefUserCity.getEditText();
        txtUserRelationship = prefUserRelationship.getEditText();

        // Text with the capitalization flag replaces any input type the preference set before.
        txtUserFirstname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtUserLastname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtUserStreetName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtUserCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtUserRelationship.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Each validator is attached as a text watcher on its own field, and the postal code
        // reuses the street-number validator.
        txtUserFirstname.addTextChangedListener(StringValidator.getNameValidator(txtUserFirstname, true));
        txtUserLastname.addTextChangedListener(StringValidator.getNameValidator(txtUserLastname, true));
        // The mobile number passes true and the landline passes false to the same phone validator.
        txtUserMobilePhoneNb.addTextChangedListener(StringValidator.getPhoneValidator(txtUserMobilePhoneNb, true));
        txtUserLandlinePhoneNb.addTextChangedListener(StringValidator.getPhoneValidator(txtUserLandlinePhoneNb, false));
        txtUserStreetNb.addTextChangedListener(StringValidator.getStreetNbValidator(txtUserStreetNb));
        txtUserStreetName.addTextChangedListener(StringValidator.getStreetNameValidator(txtUserStreetName));
        txtUserPostalCode.addTextChangedListener(StringValidator.getStreetNbValidator(txtUserPostalCode));
        txtUserCity.addTextChangedListener(StringValidator.getNameValidator(txtUserCity, true));
        txtUserRelationship.addTextChangedListener(StringValidator.getNameValidator(txtUserRelationship, true));

        // A second watcher on each phone field formats the number as it is typed, alongside its
        // validator.
        txtUserMobilePhoneNb.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtUserLandlinePhoneNb.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    /**
     * The checks run in order: an unchanged model shows pref_modif_none, a changed but invalid one
     * shows incorrect_or_missing_field, and only a changed, valid one is sent.
     */
    private void doUpdateUser() {

        Context ctxt = getActivity().getApplicationContext();

        UserModel currentUser = User.getInstance(ctxt).getModel();
        UserModel updatedUser = getUpdatedUserModelFromFields();

        if (!updatedUser.isFieldsEqual(currentUser)) {

            if (updatedUser.isFieldsValid()) {

                UpdateUserRequest updateUserRequest = new UpdateUserRequest(ctxt);

                // The session token goes unchanged into the Authorization header and the whole
                // updated model becomes the request parameters. The reply arrives later through
                // the two listeners.
                updateUserRequest
                        .addHeader("Authorization", Session.getInstance(ctxt).getToken())
                        .addParams(updatedUser)
                        .addResponseListener(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                updateUserResponseHandler(ctxt, response);
                            }
                        })
                        .addErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateUserErrorHandler(ctxt, error);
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

    private UserModel getUpdatedUserModelFromFields() {

        // A fresh model is filled with only the nine edited values, taken from the preference
        // texts rather than from the stored user. The address fields are filled through the object
        // that getAddress returns.
        UserModel updatedUser = new UserModel();

        updatedUser.setFirstname(prefUserFirstname.getText());
        updatedUser.setLastname(prefUserLastname.getText());
        updatedUser.setMobilePhoneNumber(prefUserMobilePhoneNb.getText());
        updatedUser.setLandlinePhoneNumber(prefUserLandlinePhoneNb.getText());
        updatedUser.setRelationship(prefUserRelationship.getText());
        updatedUser.getAddress().setStreetNb(prefUserStreetNb.getText());
        updatedUser.getAddress().setStreetName(prefUserStreetName.getText());
        updatedUser.getAddress().setPostalCode(prefUserPostalCode.getText());
        updatedUser.getAddress().setCity(prefUserCity.getText());

        return updatedUser;
    }

    /**
     * The context is the application's, taken when the request was sent: the user may have left
     * the page since.
     */
    private void updateUserResponseHandler(Context ctxt, JSONObject response) {

        Log.i("//// ON RESPONSE ", "" + response.toString());

        // When fromKeyInJson yields null, the stored user stays as it was, yet the fields are
        // still reloaded and the success toast still shows.
        UserModel updatedUser = JsonTools.fromKeyInJson(response, "updatedUser", UserModel.class);

        if (updatedUser != null) {
            User.getInstance(ctxt).initFromModel(updatedUser);
        }

        // Reloads the fields from the stored user so they match what the server accepted, while
        // the page is shown.
        if (getActivity() != null) {
            initUpdateUserPrefs();
        }
        Toast.makeText(ctxt, R.string.pref_modif_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fields are reset to the stored user's values, so the rejected edits are discarded, while
     * the page is shown.
     */
    private void updateUserErrorHandler(Context ctxt, VolleyError error) {

        // Prints the Volley error to the log, and nothing from it reaches the user beyond the
        // failure toast.
        error.printStackTrace();

        // initUpdateUserPrefs needs getActivity and findPreference, so it is skipped once the
        // fragment has detached.
        if (getActivity() != null) {
            initUpdateUserPrefs();
        }
        Toast.makeText(ctxt, R.string.pref_modif_failed, Toast.LENGTH_SHORT).show();
    }

    // -- Change password -- //

    private void initChangePasswordPref() {

        // Binds the password preference straight to the change-password dialog, without the
        // demo-account check done in onCreate.
        prefChangePassword = findPreference(getString(R.string.key_ps_mod_pass));
        prefChangePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                return showChangePasswordDialog();
            }
        });
    }

    private boolean showChangePasswordDialog() {

        // The dialog is added to the fragment manager under its class's simple name, and returning
        // true marks the click as handled.
        ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
        changePasswordDialog.show(getFragmentManager(), ChangePasswordDialog.class.getSimpleName());

        return true;
    }

    private boolean showDemoDialog() {

        // This is the same demo alert as the profile-update entry, but it does not leave the page
        // first, and OK only dismisses it.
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

        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the references to the nine profile preferences, which onCreate finds again when it
        // next runs.
        prefUserFirstname = null;
        prefUserLastname = null;
        prefUserMobilePhoneNb = null;
        prefUserLandlinePhoneNb = null;
        prefUserRelationship = null;
        prefUserStreetNb = null;
        prefUserStreetName = null;
        prefUserPostalCode = null;
        prefUserCity = null;
    }
}
