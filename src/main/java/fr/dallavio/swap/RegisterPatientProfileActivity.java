package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.Log;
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
import fr.dallavio.swap.models.DeviceModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.AddUserAndPatientRequest;
import fr.dallavio.swap.singletons.Device;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONObject;

/**
 * The RegisterPatientProfileActivity class: This activity displays a form that has to be filled by the
 * patient in order to register its profile into the SWAP System Server.
 */
public class RegisterPatientProfileActivity extends AppCompatActivity {

    // Class constants & statics
    private final int IMAGE_PICKER = 1;

    // Views
    private TextView title_header = null;
    private Button btn_validate = null;
    private ImageView imagePicker = null;

    private EditText txtFirstname;
    private EditText txtLastname;
    private EditText txtMobilePhone;
    private EditText txtLandlinePhone;
    private EditText txtStreetNb;
    private EditText txtStreetName;
    private EditText txtPostalCode;
    private EditText txtCityName;
    private EditText txtTreatingDocName;
    private EditText txtTreatingDocPhone;


    /**
     * onResume: this method is called when the user is coming back on RegisterPatientProfileActivity.
     * It is warning the MyApplication class that we are heading back and in behalf
     * to decided if the SplashScreen animation should be played again.
     */
    @Override
    public void onResume() {
        // The background flag is read before the transition timer started in onPause is stopped.
        // When the app returns from the background, the splash screen is launched on top of this
        // screen.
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
        setContentView(R.layout.activity_register_patient_profile);
        // Views must be looked up before setListeners attaches handlers to them. Otherwise the
        // listener calls would reach fields that are still null.
        initViews();
        setListeners();
    }

    /**
     * initViews: we are getting the views of the layout and setting up their attributes.
     */
    private void initViews() {
        // Getting and setting views
        title_header = (TextView) findViewById(R.id.title_header);
        title_header.setText(R.string.title_profil);

        btn_validate = (Button) findViewById(R.id.btn_validate);
        imagePicker = (ImageView) findViewById(R.id.imagePicker);

        txtFirstname = (EditText) findViewById(R.id.firstName);
        txtLastname = (EditText) findViewById(R.id.lastName);
        txtMobilePhone = (EditText) findViewById(R.id.mobilePhoneNumber);
        txtLandlinePhone = (EditText) findViewById(R.id.landlinePhoneNumber);
        txtStreetNb = (EditText) findViewById(R.id.addressStreetNb);
        txtStreetName = (EditText) findViewById(R.id.addressStreetName);
        txtPostalCode = (EditText) findViewById(R.id.addressPostalCode);
        txtCityName = (EditText) findViewById(R.id.addressCity);
        txtTreatingDocName = (EditText) findViewById(R.id.treatingDoctorName);
        txtTreatingDocPhone = (EditText) findViewById(R.id.treatingDoctorPhone);

        // Setting inputType
        txtFirstname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtLastname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtStreetName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtCityName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtTreatingDocName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    /**
     * setListeners: setting a listener on the various form field widgets which will check the
     * validity of the data entered by the user.
     */
    private void setListeners() {
        btn_validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnValidateHandler();
            }
        });

        imagePicker.setOnClickListener(imagePickingHandler);

        // Text modification listener
        txtMobilePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtLandlinePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtTreatingDocPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtFirstname.addTextChangedListener(StringValidator.getNameValidator(txtFirstname, true));
        txtLastname.addTextChangedListener(StringValidator.getNameValidator(txtLastname, true));
        // The second argument is false exactly for the three fields that isFieldsValid accepts
        // when empty: doctor name, landline and doctor phone.
        txtTreatingDocName.addTextChangedListener(StringValidator.getNameValidator(txtTreatingDocName, false));
        // Each phone field has two watchers, the formatter added above and a validator. The
        // formatter may insert spaces, which isFieldsValid removes before checking.
        txtMobilePhone.addTextChangedListener(StringValidator.getPhoneValidator(txtMobilePhone, true));
        txtLandlinePhone.addTextChangedListener(StringValidator.getPhoneValidator(txtLandlinePhone, false));
        txtTreatingDocPhone.addTextChangedListener(StringValidator.getPhoneValidator(txtTreatingDocPhone, false));
        txtStreetName.addTextChangedListener(StringValidator.getStreetNameValidator(txtStreetName));
        txtStreetNb.addTextChangedListener(StringValidator.getStreetNbValidator(txtStreetNb));
        // The postal code uses the street-number validator, both here while typing and in
        // isFieldsValid on submit.
        txtPostalCode.addTextChangedListener(StringValidator.getStreetNbValidator(txtPostalCode));
        txtCityName.addTextChangedListener(StringValidator.getNameValidator(txtCityName, true));

        // Keyboard done button
        txtTreatingDocPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the doctor's phone, the last field, submits the form from the keyboard Done
                // key.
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
        // Any action other than Done returns false, so the system applies its default handling,
        // for example moving focus on Next.
        if (id == EditorInfo.IME_ACTION_DONE) {
            validate = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden first; the outcome of validation is then shown as a toast or
            // as a login.
            imm.hideSoftInputFromWindow(txtTreatingDocPhone.getWindowToken(), 0 );
            btnValidateHandler();
        }
        return validate;
    }


    /**
     * btnValidateHandler: if all the data entered by the user are valid, a request creating the
     * user, the patient and its device is sent to the API.
     */
    private void btnValidateHandler() {
        // Getting context
        final Context ctxt = getApplicationContext();

        // Validate fields
        if (isFieldsValid()) {
            // Collecting user data
            final UserModel user = User.getInstance(ctxt).getModel();
            // The patient is read from the form at click time and used to build a new device
            // model. The user model comes from the User singleton, which
            // RegisterUserProfileActivity saved before opening this screen.
            final DeviceModel device = Device.getInstance(ctxt).getModel(getPatientModel()); // Create the new device

            // Starting the AddUserAndPatient request (we are both creating the patient user and its device)
            AddUserAndPatientRequest request = new AddUserAndPatientRequest(ctxt);
            // On success responseListener logs the new account in; errors go to errorListener.
            request.addParams(user, device).addResponseListener(responseListener).addErrorListener(errorListener).send();
        }
        else {
            // No request is sent while any field fails isFieldsValid.
            Toast.makeText(ctxt, R.string.incorrect_or_missing_field, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPatientModel: return the patient model instance
     * @return PatientModel return the patientModel instance
     */
    private PatientModel getPatientModel() {
        // Creates a new PatientModel instance
        PatientModel patient = new PatientModel();

        // Gets the information entered by the user on the patient profile registration page
        patient.setFirstname(txtFirstname.getText().toString());
        patient.setLastname(txtLastname.getText().toString());
        // Phone numbers are stored as displayed, including any spaces added by the formatter; only
        // validation removes them.
        patient.setMobilePhoneNumber(txtMobilePhone.getText().toString());
        patient.setLandlinePhoneNumber(txtLandlinePhone.getText().toString());

        // Sets the patient address
        patient.getAddress().setStreetNb(txtStreetNb.getText().toString());
        patient.getAddress().setStreetName(txtStreetName.getText().toString());
        patient.getAddress().setPostalCode(txtPostalCode.getText().toString());
        patient.getAddress().setCity(txtCityName.getText().toString());
        // These fields are not on the form and always get fixed values: 0, 0 and "00h00_00h00".
        patient.getAddress().setBatN(0);
        patient.getAddress().setGeoF(0);
        patient.getAddress().setTimeF("00h00_00h00");

        // Sets the treating doctor information
        patient.getDoctor().setName(txtTreatingDocName.getText().toString());
        patient.getDoctor().setPhoneNumber(txtTreatingDocPhone.getText().toString());

        // Returns patientModel instance
        return patient;
    }

    /**
     * Calls the field validation function from the StringValidator class to check if all the data
     * entered correspond to its format (name, adress, numbers...)
     * @return True if all the field are valid, false if at least one of them is invalid
     */
    private boolean isFieldsValid() {
        boolean firstNameValid;
        boolean lastNameValid;
        boolean mobilePhoneValid;
        boolean streetNbValid;
        boolean streetNameValid;
        boolean postalCodeValid;
        boolean cityNameValid;
        boolean landlinePhoneValid = false;
        boolean treatingDocNameValid = false;
        boolean treatingDocPhoneValid = false;

        firstNameValid = StringValidator.isValidName(txtFirstname.getText().toString());
        lastNameValid = StringValidator.isValidName(txtLastname.getText().toString());
        // Spaces are removed before checking, so "01 23 45" is tested as "012345".
        mobilePhoneValid = StringValidator.isValidPhone(txtMobilePhone.getText().toString().replace(" ", ""));
        streetNbValid = StringValidator.isValidStreetNb(txtStreetNb.getText().toString());
        streetNameValid = StringValidator.isValidStreetName(txtStreetName.getText().toString());
        // Same street-number rule as the street number field.
        postalCodeValid = StringValidator.isValidStreetNb(txtPostalCode.getText().toString());
        cityNameValid = StringValidator.isValidName(txtCityName.getText().toString());

        // Landline, doctor name and doctor phone are optional. Empty input counts as valid;
        // anything else must pass its check.
        String landlinePhone = txtLandlinePhone.getText().toString().replace(" ", "");
        String treatingDocName = txtTreatingDocName.getText().toString();
        String treatingDocPhone = txtTreatingDocPhone.getText().toString().replace(" ", "");

        // Checks the landline phone number
        landlinePhoneValid = true;
        if (!landlinePhone.equals("")) {
            landlinePhoneValid = StringValidator.isValidPhone(landlinePhone);
        }

        // Checks the treating doc name
        treatingDocNameValid = true;
        // A name made only of spaces counts as empty, so "   " passes without a check while " 1 "
        // is checked.
        if (!treatingDocName.replace(" ", "").equals("")) {
            treatingDocNameValid = StringValidator.isValidName(treatingDocName);
        }

        // Checks the treating doc phone number
        treatingDocPhoneValid = true;
        if (!treatingDocPhone.equals("")) {
            treatingDocPhoneValid = StringValidator.isValidPhone(treatingDocPhone);
        }

        // Required fields: first name, last name, mobile, street number, street name, postal code
        // and city.
        return (firstNameValid && lastNameValid && mobilePhoneValid && landlinePhoneValid &&
                streetNbValid && streetNameValid && cityNameValid && postalCodeValid &&
                treatingDocNameValid && treatingDocPhoneValid);
    }


    /**
     * responseListener: Will be listening the AddUserAndPatient request and will receive its results.
     */
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        // On success the new account is logged in using the application context.
        @Override
        public void onResponse(JSONObject response) {
            Log.d("#############", "YAAAY fucker");

            // Login once registered
            GlobalAction.login(getApplicationContext());
        }
    };

    /**
     * Logs the error that was retrieved during the API request to the log error and tells the user
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("####", error.toString());
            GlobalAction.processVolleyError(error, getApplicationContext());
        }
    };

    /**
     * Image picking is not available yet: tells the user so
     */
    View.OnClickListener imagePickingHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getApplicationContext(), R.string.not_develop_yet, Toast.LENGTH_SHORT).show();
        }
    };
}
