/*
 * Runs the same two-step registration inside a fragment, using a mode read from the
 * RegistrationMode singleton. Mode 0 authenticates the device by serial number and product key,
 * and mode 1 by serial number and invitation key. In mode 1 the description text changes, the
 * email field is disabled, and the guest email address from the authentication response fills it.
 * The validate button, or the keyboard's Done action on the last field of each step, runs
 * btnValidateHandler, which picks the step from the visible layout. Each Volley callback first
 * returns early if the fragment has no activity.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.config.StringValidator;
import fr.dallavio.swap.data.SwapAnimation;
import fr.dallavio.swap.models.DeviceModel;
import fr.dallavio.swap.requests.AuthDeviceRequest;
import fr.dallavio.swap.requests.CheckUnicityRequest;
import fr.dallavio.swap.singletons.Device;
import fr.dallavio.swap.singletons.RegistrationMode;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceFragment extends Fragment {

    private Button btnValidate;
    private LinearLayout layoutTitleBar;

    private LinearLayout layoutKeyValidation;
    private LinearLayout layoutUserRegistration;

    private EditText txtDeviceSerialNb;
    private EditText txtDeviceKey;
    private EditText txtEmailAddress;
    private EditText txtPassword;
    private EditText txtConfirmPassword;

    // 0: by product key, 1: by invitation key
    private int registrationMode;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Adjust-pan shifts the window so the focused field stays above the keyboard instead of
        // resizing the layout; it is set on the host activity's window, so it covers the whole
        // activity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register_device, container, false);

        // Must be read before initViews, which uses it to switch the description text and lock the
        // email field.
        registrationMode = RegistrationMode.getInstance(getActivity()).getMode();

        initViews(v);
        setListeners();

        return v;
    }

    private void initViews(View v) {
        btnValidate = (Button)v.findViewById(R.id.btn_validate);
        // The title bar is part of the host activity's layout, not this fragment's view, so it is
        // looked up through getActivity().
        layoutTitleBar = (LinearLayout) getActivity().findViewById(R.id.title_bar);

        layoutKeyValidation = (LinearLayout) v.findViewById(R.id.layoutKeyValidation);
        layoutUserRegistration = (LinearLayout)v.findViewById(R.id.layoutUserRegistration);

        txtEmailAddress = (EditText) v.findViewById(R.id.mailAddress);
        txtPassword = (EditText) v.findViewById(R.id.password);
        txtConfirmPassword = (EditText) v.findViewById(R.id.confirm_password);

        txtDeviceSerialNb = (EditText) v.findViewById(R.id.deviceSerialNb);
        txtDeviceKey = (EditText) v.findViewById(R.id.deviceKey);

        // Use the same font as the neighbouring fields
        txtDeviceKey.setTypeface(txtDeviceSerialNb.getTypeface());
        txtPassword.setTypeface(txtEmailAddress.getTypeface());
        txtConfirmPassword.setTypeface(txtEmailAddress.getTypeface());

        if (registrationMode == 1) {
            TextView descriptionDeviceAuth = ((TextView)v.findViewById(R.id.descriptionDeviceAuth));
            descriptionDeviceAuth.setText(R.string.description_invitation_key_auth);
            // In invitation mode the email is filled from the server response after device
            // authentication, so the user cannot type it.
            txtEmailAddress.setEnabled(false);
        }
    }

    private void setListeners() {
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnValidateHandler();
            }
        });
        // bind EditText to Validator
        txtEmailAddress.addTextChangedListener(StringValidator.getEmailAddressValidator(txtEmailAddress));
        txtPassword.addTextChangedListener(StringValidator.getPasswordValidator(txtPassword));
        txtPassword.addTextChangedListener(StringValidator.getPasswordConfirmValidator(txtConfirmPassword, txtPassword));
        txtConfirmPassword.addTextChangedListener(StringValidator.getPasswordConfirmValidator(txtConfirmPassword, txtPassword));

        // Done on the key field submits the device step, and Done on the confirmation field
        // submits the user step; both go through doBtnValidateClick.
        txtDeviceKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return doBtnValidateClick(actionId);
            }
        });

        txtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return doBtnValidateClick(actionId);
            }
        });
    }

    /**
     * Acts as a click on btnValidate when the keyboard's Done action is pressed
     */

    private boolean doBtnValidateClick(int actionId) {
        // Any other action, or Done while a request is pending, returns false, so the editor's
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnValidate.isEnabled()) {
            // The keyboard is hidden for both fields, since either one may have raised the action.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtDeviceKey.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(txtConfirmPassword.getWindowToken(), 0);
            // call btnValidateHandler()
            btnValidateHandler();
            // Returning true marks the editor action as consumed.
            return true;
        }
        return false;
    }

    private void btnValidateHandler() {
        // The host activity serves as the context for toasts and requests here, rather than the
        // application context.
        final Context ctxt = getActivity();

        // Handle different cases according currently displayed Layout

        if (layoutKeyValidation.getVisibility() == View.VISIBLE) {
            // verify first view fields
            if (isDeviceFieldsValid()) {
                GlobalAction.transformToLoadingBtn(btnValidate);

                // Verify device serial number and key
                if (registrationMode == 0) {
                    // Both request helpers share authDeviceListener and authDeviceErrorListener,
                    // so the response handling branches on registrationMode again.
                    sendAuthDeviceByProductKeyRequest();
                } else if (registrationMode == 1) {
                    sendAuthDeviceByInvitationKeyRequest();
                }
            } else {
                // An empty serial or key shows a short toast instead of sending anything.
                Toast.makeText(ctxt, R.string.incorrect_or_missing_field, Toast.LENGTH_SHORT).show();
            }
        } else if (layoutUserRegistration.getVisibility() == View.VISIBLE) {                                                                // layoutUserRegistration currently displayed
            // verify second view fields
            if (isValidFields()) {
                // The button enters its loading state; each listener below restores it once the
                // uniqueness check answers.
                GlobalAction.transformToLoadingBtn(btnValidate);
                // check unicity of the mail address
                CheckUnicityRequest.send(ctxt, txtEmailAddress.getText().toString(), checkUnicityListener, checkUnicityErrorListener);
            } else {
                Toast.makeText(ctxt, R.string.incorrect_or_missing_field, Toast.LENGTH_SHORT).show();
            }
        }
    }


    // ------------- Starting Requests with listeners and handlers ----------------

    /**
     * Called when the email address was found unique:
     * stores the entered credentials and opens the user profile registration.
     */
    Response.Listener<JSONObject> checkUnicityListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The fragment may be detached by the time Volley delivers the response; getActivity()
            // is then null and the callback does nothing, since there is no context for storing
            // credentials or starting an activity.
            if (getActivity() == null) return;
            final Context ctxt = getActivity();
            GlobalAction.transformToNormalBtn(btnValidate);

            // saves the email and password entered for next Activity
            User.getInstance(ctxt).setEmailAddress(txtEmailAddress.getText().toString());
            // Fields are read at response time, so edits made while the request was pending are
            // what get stored.
            User.getInstance(ctxt).setPassword(txtPassword.getText().toString());

            // create new Activity to register user profile
            Intent intent = new Intent(ctxt, RegisterUserProfileActivity.class);
            startActivity(intent);
        }
    };

    Response.ErrorListener checkUnicityErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Same detached-fragment guard as the other callbacks; otherwise the error is reported
            // and the button re-enabled so the user can retry.
            if (getActivity() == null) return;
            GlobalAction.processVolleyError(error, getActivity());
            GlobalAction.transformToNormalBtn(btnValidate);
        }
    };

    /**
     * Called when the device was authenticated:
     * Switch the view to register user form.
     */
    Response.Listener<JSONObject> authDeviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (getActivity() == null) return;
            final Context ctxt = getActivity();
            Log.d("#########", response.toString());
            GlobalAction.transformToNormalBtn(btnValidate);

            Device.getInstance(ctxt).setSerialNb(txtDeviceSerialNb.getText().toString());
            Device.getInstance(ctxt).setKey(txtDeviceKey.getText().toString());

            // In invitation mode the response is read as invitation.guestEmailAddress; if either
            // key is missing, the JSONException is printed, the email field keeps its old text,
            // and the slide to the next step still happens.
            if (registrationMode == 1) {
                try {
                    JSONObject invitationReturned = response.getJSONObject("invitation");
                    String invitEmailAddress = invitationReturned.getString("guestEmailAddress");
                    txtEmailAddress.setText(invitEmailAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // set up animation
            SwapAnimation.slideUpTransition(layoutKeyValidation, layoutUserRegistration, layoutTitleBar, btnValidate);
        }
    };

    Response.ErrorListener authDeviceErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() == null) return;
            final Context ctxt = getActivity();
            GlobalAction.processVolleyError(error, ctxt);
            GlobalAction.transformToNormalBtn(btnValidate);

            // An exact class comparison: only an AuthFailureError itself, not a subclass, adds the
            // wrong-key toast after the generic error handling.
            if (error.getClass() == AuthFailureError.class) {
                Toast.makeText(ctxt, getResources().getString(R.string.wrong_key), Toast.LENGTH_LONG).show();
            }
        }
    };


    // ----------- Utilities -------------

    private void sendAuthDeviceByProductKeyRequest() {
        // Product-key mode wraps serial and key in a DeviceModel, whereas the invitation variant
        // passes the raw strings plus a third argument to a different addParams overload.
        final Context ctxt = getActivity();

        DeviceModel device = new DeviceModel();
        device.setSerialNumber(txtDeviceSerialNb.getText().toString());
        device.setKey(txtDeviceKey.getText().toString());

        AuthDeviceRequest authDeviceRequest = new AuthDeviceRequest(ctxt);
        authDeviceRequest.addParams(device)
                .addResponseListener(authDeviceListener)
                .addErrorListener(authDeviceErrorListener)
                .send();
    }

    private void sendAuthDeviceByInvitationKeyRequest() {
        final Context ctxt = getActivity();
        // The key field holds the invitation key in this mode; both values are sent untrimmed.
        String serialNumber = txtDeviceSerialNb.getText().toString();
        String invitationKey = txtDeviceKey.getText().toString();

        AuthDeviceRequest authDeviceRequest = new AuthDeviceRequest(ctxt);
        authDeviceRequest.addParams(serialNumber, invitationKey, "")
                .addResponseListener(authDeviceListener)
                .addErrorListener(authDeviceErrorListener)
                .send();
    }

    private boolean isDeviceFieldsValid() {
        // Only a completely empty field fails; text of only spaces passes because nothing is
        // trimmed.
        return !txtDeviceSerialNb.getText().toString().equals("")
                && !txtDeviceKey.getText().toString().equals("");
    }

    /* check that entered email address and passwords are valid */
    private boolean isValidFields() {

        // All three checks run before being combined, so every validator is called even after an
        // earlier failure.
        boolean isValidEmailAddress = StringValidator.isValidEmailAddress(txtEmailAddress.getText().toString());
        boolean isValidPassword = StringValidator.isValidPassword(txtPassword.getText().toString());
        boolean isValidConfirmedPassword = StringValidator.isValidConfirmedPassword(
                txtConfirmPassword.getText().toString(),
                txtPassword.getText().toString()
        );

        return (isValidEmailAddress && isValidPassword && isValidConfirmedPassword);
    }

}
