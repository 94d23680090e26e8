package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.config.StringValidator;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.AddInvitedUserRequest;
import fr.dallavio.swap.singletons.Device;
import fr.dallavio.swap.singletons.RegistrationMode;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONObject;

/**
 * The RegisterUserProfileActivity class: This activity displays a form that has to be filled by the
 * user (patient's caregiver) in order to register its profile into the SWAP System Server.
 */
public class RegisterUserProfileActivity extends AppCompatActivity {

    // Views
    private TextView titleHeader;
    private Button btnValidate;
    private ImageView imagePicker;

    private EditText txtFirstname;
    private EditText txtLastname;
    private EditText txtMobilePhone;
    private EditText txtLandlinePhone;
    private EditText txtStreetNb;
    private EditText txtStreetName;
    private EditText txtPostalCode;
    private EditText txtCityName;
    private EditText txtRelationship;

    // Registration mode type
    private int registrationMode;


    /**
     * onResume: this method is called when the user is coming back on RegisterUserProfileActivity.
     * It is warning the MyApplication class that we are heading back and in behalf
     * to decided if the SplashScreen animation should be played again.
     */
    @Override
    public void onResume() {
        // Same splash-screen check as the other registration screens: the background flag is read
        // before the timer is stopped.
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    /**
     * onPause: this method is called when something happen that is taking away the focus to this
     * activity. It is warning the MyApplication class about the situation and the latter is deciding
     * if the SplashScreen animation should be played again.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }


    /**
     * onCreate: called during the creation of the activity. This should only occur once at the
     * first creation of the activity. In this method we will be initializing the various
     * widgets and variables essential to the activity.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_profile);
        // The mode is read only once, here. RegistrationModeFragment stores it as 0 (product key)
        // or 1 (invitation key).
        registrationMode = RegistrationMode.getInstance(this).getMode();
        initViews();
        setListeners();
    }

    /**
     * initViews: we are getting the views of the layout and setting up their attributes.
     */
    private void initViews() {
        // Getting and setting views
        titleHeader = (TextView) findViewById(R.id.title_header);
        titleHeader.setText(R.string.title_profil);

        btnValidate = (Button) findViewById(R.id.btn_validate);
        imagePicker = (ImageView) findViewById(R.id.imagePicker);

        txtFirstname = (EditText) findViewById(R.id.firstName);
        txtLastname = (EditText) findViewById(R.id.lastName);
        txtMobilePhone = (EditText) findViewById(R.id.mobilePhoneNumber);
        txtLandlinePhone = (EditText) findViewById(R.id.landlinePhoneNumber);
        txtStreetNb = (EditText) findViewById(R.id.addressStreetNb);
        txtStreetName = (EditText) findViewById(R.id.addressStreetName);
        txtPostalCode = (EditText) findViewById(R.id.addressPostalCode);
        txtCityName = (EditText) findViewById(R.id.addressCity);
        txtRelationship = (EditText) findViewById(R.id.relationship);

        // Setting inputType
        txtFirstname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtLastname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtStreetName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtCityName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtRelationship.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    /**
     * setListeners: setting a listener on the various form field widgets which will check the
     * validity of the data entered by the user.
     */
    private void setListeners() {
        btnValidate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnValidateHandler();
            }
        });

        imagePicker.setOnClickListener(imagePickingHandler);

        // Text modification listener
        txtMobilePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtLandlinePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtFirstname.addTextChangedListener(StringValidator.getNameValidator(txtFirstname, true));
        txtLastname.addTextChangedListener(StringValidator.getNameValidator(txtLastname, true));
        // Mobile is the only phone whose validator gets true; the landline validator gets false.
        txtMobilePhone.addTextChangedListener(StringValidator.getPhoneValidator(txtMobilePhone, true));
        txtLandlinePhone.addTextChangedListener(StringValidator.getPhoneValidator(txtLandlinePhone, false));
        txtStreetName.addTextChangedListener(StringValidator.getStreetNameValidator(txtStreetName));
        txtStreetNb.addTextChangedListener(StringValidator.getStreetNbValidator(txtStreetNb));
        // The postal code uses the street-number validator.
        txtPostalCode.addTextChangedListener(StringValidator.getStreetNbValidator(txtPostalCode));
        txtCityName.addTextChangedListener(StringValidator.getNameValidator(txtCityName, true));
        txtRelationship.addTextChangedListener(StringValidator.getNameValidator(txtRelationship, true));

        // Keyboard done button
        txtRelationship.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Relationship is the last field, so its Done key submits the form.
                return doBtnValidateClick(i);
            }
        });
    }

    /**
     * Called when the user clicks on the "Done" key of the keyboard
     * @param id Id of the keyboard action
     * @return  If false, the keyboard stay displayed, otherwise it is hidden
     */
    private boolean doBtnValidateClick(int id) {
        boolean validate = false;
        // Any action other than Done, or Done while a request is pending, returns false, leaving
        // default handling to the system.
        if (id == EditorInfo.IME_ACTION_DONE && btnValidate.isEnabled()) {
            validate = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtRelationship.getWindowToken(), 0 );
            btnValidateHandler();
        }
        return validate;
    }


    /**
     * btnValidateHandler: if all the data entered by the user are valid, the user is saved and
     * the registration goes on according to the registration mode.
     */
    private void btnValidateHandler() {
        Context ctxt = getApplicationContext();

        // Getting user instance
        UserModel user = User.getInstance(ctxt).getModel();
        user.setFirstname(txtFirstname.getText().toString());
        user.setLastname(txtLastname.getText().toString());
        user.setMobilePhoneNumber(txtMobilePhone.getText().toString());
        user.setLandlinePhoneNumber(txtLandlinePhone.getText().toString());

        // Sets the user address
        user.getAddress().setStreetNb(txtStreetNb.getText().toString());
        user.getAddress().setStreetName(txtStreetName.getText().toString());
        user.getAddress().setPostalCode(txtPostalCode.getText().toString());
        user.getAddress().setCity(txtCityName.getText().toString());
        user.setRelationship(txtRelationship.getText().toString());

        // A mode other than 0 or 1 saves the user and then does nothing further.
        if (user.isFieldsValid()) {
            // Save user model instance
            User.getInstance(ctxt).initFromModel(user);

            // Go to the appropriate next activity depending on the registration mode
            // (1: invitation key mode, 0: product key mode)
            if (registrationMode == 1) {
                // Register the invited user
                addInvitedUser();
            }
            else if (registrationMode == 0) {
                // Register patient's profile
                Intent intent = new Intent(ctxt, RegisterPatientProfileActivity.class);
                // RegisterPatientProfileActivity reads the saved user back from the User singleton
                // and sends it with the patient.
                startActivity(intent);
            }
        }
        else {
            // Nothing is saved while any field is invalid.
            Toast.makeText(ctxt, R.string.incorrect_or_missing_field, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to register the invited user to the system
     */
    private void addInvitedUser() {
        // Displays the loading register btn
        GlobalAction.transformToLoadingBtn(btnValidate);

        // Collecting user data
        UserModel user = User.getInstance(this).getModel();
        // The serial number and invitation key are taken from the Device singleton and passed to
        // the request as they are.
        String deviceSerialNb = Device.getInstance(this).getSerialNb();
        String invitationKey = Device.getInstance(this).getKey();

        // Starting the AddInvitedUser request
        AddInvitedUserRequest req = new AddInvitedUserRequest(this);
        // The loading state set above is undone in both the response and the error handler, so the
        // button comes back on every outcome.
        req.addParams(user, deviceSerialNb, invitationKey).addResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                doResponseHandler(response);
            }
        }).addErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                doErrorHandler(error);
            }
        }).send();
    }

    /**
     * Response handler for the invited user registration demand, restores the button and logs
     * the user in
     * @param response The response of the server
     */
    private void doResponseHandler(JSONObject response) {
        // Transform to normal register btn
        GlobalAction.transformToNormalBtn(btnValidate);

        // Login when inscription finished
        GlobalAction.login(this);
    }

    /**
     * Error handler for the invited user registration demand, processes the volley error
     * @param error The volley error object
     */
    private void doErrorHandler(VolleyError error) {
        // The error is processed before the button is restored.
        GlobalAction.processVolleyError(error, this);

        // Transform to normal register btn
        GlobalAction.transformToNormalBtn(btnValidate);
    }

    /**
     * Image picking is not available yet: tells the user so
     */
    View.OnClickListener imagePickingHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_develop_yet),
                    Toast.LENGTH_SHORT).show();
        }
    };
}
