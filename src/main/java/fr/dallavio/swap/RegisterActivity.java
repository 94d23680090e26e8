/*
 * Runs a two-step sign-up screen. First the user enters a device serial number and key, which are
 * sent for authentication; on success they are stored in the Device singleton and the form slides
 * to an email and password step. One validate button drives both steps, picking its action from
 * whichever layout is visible, and shows a loading state while a Volley request is pending. When
 * the server reports the email address unique, the credentials go to the User singleton and
 * RegisterUserProfileActivity opens. The resume and pause hooks share a timer in MyApplication,
 * and the resume hook reads its background flag.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private TextView title_header;
    private Button btn_validate;
    private LinearLayout layoutTitleBar;

    /**
     * The click handler reads the visibility of these two layouts to tell which step is shown;
     * SwapAnimation.slideUpTransition moves from the first to the second.
     */
    private LinearLayout layoutKeyValidation;
    private LinearLayout layoutUserRegistration;
    private EditText txtDeviceSerialNb;
    private EditText txtDeviceKey;
    private EditText txtMailAddress;
    private EditText txtPassword;
    private EditText txtConfirmPassword;

    @Override
    public void onResume() {
        super.onResume();

        // check if the application was in background to redirect to splashscreenactivity
        MyApplication myApp = ((MyApplication) this.getApplication());
        // The flag is checked before the transition timer is stopped below; when set, the splash
        // screen is started on top, and this activity is not finished here.
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        }

        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        // The timer is started on every pause and stopped on the next resume, so moving between
        // this app's activities starts it in one and stops it in the next.
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // initViews must run before setListeners, because the listeners are attached to the fields
        // it looks up, and both need setContentView first for findViewById to find anything.
        initViews();
        setListeners();
    }

    private void initViews() {
        title_header = (TextView)findViewById(R.id.title_header);
        title_header.setText(R.string.title_register);

        btn_validate = (Button)findViewById(R.id.btn_validate);
        layoutTitleBar = (LinearLayout)findViewById(R.id.title_bar);

        layoutKeyValidation = (LinearLayout)findViewById(R.id.layoutKeyValidation);
        layoutUserRegistration = (LinearLayout)findViewById(R.id.layoutUserRegistration);

        txtMailAddress = (EditText) findViewById(R.id.mailAddress);
        txtPassword = (EditText) findViewById(R.id.password);
        txtConfirmPassword = (EditText) findViewById(R.id.confirm_password);

        txtDeviceSerialNb = (EditText) findViewById(R.id.deviceSerialNb);
        txtDeviceKey = (EditText) findViewById(R.id.deviceKey);


        // Use the same font as the neighbouring fields
        txtDeviceKey.setTypeface(txtDeviceSerialNb.getTypeface());
        txtPassword.setTypeface(txtMailAddress.getTypeface());
        txtConfirmPassword.setTypeface(txtMailAddress.getTypeface());
    }

    private void setListeners() {
        btn_validate.setOnClickListener(validationHandler);
        // bind EditText to Validator
        txtMailAddress.addTextChangedListener(StringValidator.getEmailAddressValidator(txtMailAddress));
        // The password field carries two watchers, one checking it alone and one re-checking the
        // confirmation, so editing either field refreshes the match check.
        txtPassword.addTextChangedListener(StringValidator.getPasswordValidator(txtPassword));
        txtPassword.addTextChangedListener(StringValidator.getPasswordConfirmValidator(txtConfirmPassword, txtPassword));
        txtConfirmPassword.addTextChangedListener(StringValidator.getPasswordConfirmValidator(txtConfirmPassword, txtPassword));
    }

    /**
     * One listener instance serves every tap and branches on the visible layout; if neither layout
     * is visible the tap does nothing.
     */
    View.OnClickListener validationHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context ctxt = getApplicationContext();

            // Handle different cases according currently displayed Layout

            if (layoutKeyValidation.getVisibility() == View.VISIBLE) {
                // verify first view fields
                if (isDeviceFieldsValid()) {
                    // The button enters its loading state before sending; every response and error
                    // listener below restores it with transformToNormalBtn.
                    GlobalAction.transformToLoadingBtn(btn_validate);

                    // Both values are taken as typed, untrimmed; the request is built by setting
                    // params, then both listeners, then calling send.
                    DeviceModel device = new DeviceModel();
                    device.setSerialNumber(txtDeviceSerialNb.getText().toString());
                    device.setKey(txtDeviceKey.getText().toString());

                    AuthDeviceRequest authDeviceRequest = new AuthDeviceRequest(ctxt);
                    authDeviceRequest.addParams(device)
                            .addResponseListener(authDeviceListener)
                            .addErrorListener(authDeviceErrorListener)
                            .send();
                }
            } else if (layoutUserRegistration.getVisibility() == View.VISIBLE) {  // layoutUserRegistration currently displayed
                // verify second view fields
                if (isValidFields()) {
                    Log.i(getLocalClassName(), "Fields verified and valid.");
                    // The email is checked for uniqueness only after local validation passes; the
                    // listeners below decide what happens next.
                    GlobalAction.transformToLoadingBtn(btn_validate);
                    // check unicity of the mail address
                    CheckUnicityRequest.send(ctxt, txtMailAddress.getText().toString(), checkUnicityListener, checkUnicityErrorListener);
                } else {
                    Log.e(getLocalClassName(), "Fields invalid.");
                    Toast.makeText(ctxt, R.string.invalid_field, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    // ------------- Starting Requests with listeners and handlers ----------------

    /**
     * Called when the email address was found unique:
     * stores the entered credentials and opens the user profile registration.
     */
    Response.Listener<JSONObject> checkUnicityListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i(getLocalClassName(), "EmailAddress is unique.");

            // The button is restored before the next activity starts, so it is usable again if the
            // user comes back.
            GlobalAction.transformToNormalBtn(btn_validate);

            Context ctxt = getApplicationContext();
            // save the email and password entered for next Activity
            User.getInstance(ctxt).setEmailAddress(txtMailAddress.getText().toString());
            // Fields are read again when the response arrives, so edits made while the request was
            // pending are what get stored, not the values that were checked.
            User.getInstance(ctxt).setPassword(txtPassword.getText().toString());

            // create new Activity to register user profile
            Intent intent = new Intent(getApplicationContext(), RegisterUserProfileActivity.class);
            startActivity(intent);
        }
    };

    /**
     * On failure the error goes to the shared Volley handler and the button is re-enabled, leaving
     * the user on the registration step to retry.
     */
    Response.ErrorListener checkUnicityErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            GlobalAction.processVolleyError(error, getApplicationContext());
            GlobalAction.transformToNormalBtn(btn_validate);
        }
    };

    /**
     * Called when the device was authenticated:
     * Switch the view to register user form.
     */
    Response.Listener<JSONObject> authDeviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i(getLocalClassName(), "Device authentifié.");
            GlobalAction.transformToNormalBtn(btn_validate);

            Context ctxt = getApplicationContext();
            // As in the uniqueness listener, serial and key are read from the fields at response
            // time rather than from the DeviceModel that was sent.
            Device.getInstance(ctxt).setSerialNb(txtDeviceSerialNb.getText().toString());
            Device.getInstance(ctxt).setKey(txtDeviceKey.getText().toString());

            // set up animation
            SwapAnimation.slideUpTransition(layoutKeyValidation, layoutUserRegistration, layoutTitleBar, btn_validate);
        }
    };

    Response.ErrorListener authDeviceErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            final Context ctxt = getApplicationContext();
            GlobalAction.processVolleyError(error, ctxt);

            GlobalAction.transformToNormalBtn(btn_validate);

            // An exact class comparison: only an AuthFailureError itself, not a subclass, adds the
            // wrong-key toast on top of the generic error handling.
            if (error.getClass() == AuthFailureError.class) {
                Toast.makeText(ctxt, R.string.wrong_key, Toast.LENGTH_LONG).show();
            }
        }
    };

    // ----------- Utilities -------------

    private boolean isDeviceFieldsValid() {
        // Only a completely empty field fails; a value of only spaces passes because the text is
        // not trimmed. On failure the tap does nothing and shows no message.
        return !txtDeviceSerialNb.getText().toString().equals("")
                && !txtDeviceKey.getText().toString().equals("");
    }

    /* check that entered email address and passwords are valid */
    private boolean isValidFields() {

        // All three checks are computed before being combined, so every validator runs even when
        // an earlier one has already failed.
        boolean isValidEmailAddress = StringValidator.isValidEmailAddress(txtMailAddress.getText().toString());
        boolean isValidPassword = StringValidator.isValidPassword(txtPassword.getText().toString());
        // The confirmation is passed first and the original password second, the same order used
        // for getPasswordConfirmValidator.
        boolean isValidConfirmedPassword = StringValidator.isValidConfirmedPassword(
                txtConfirmPassword.getText().toString(),
                txtPassword.getText().toString()
        );

        return (isValidEmailAddress && isValidPassword && isValidConfirmedPassword);
    }

}
