package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.data.SwapAnimation;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.LoginRequest;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;
import fr.dallavio.swap.utils.JsonTools;

import org.json.JSONObject;

/*
* This activity is displayed at the start of the application when the user is not logged in
*/
public class LoginActivity extends AppCompatActivity {
    //Views
    private Button btnRegister;
    private Button btnLogin;
    private Button btnForgot;
    private EditText txtMailAddress;
    private EditText txtPassword;
    private LinearLayout layoutConnection, layoutBtnConnectionRegister, mainLayout;

    //Response listeners for login request
    Response.Listener loginResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Context ctxt = getApplicationContext();
            String token = JsonTools.getStringFrom(response, "sessionToken");
            // A null or empty token is handled like a failed login. The UI is restored the same
            // way as in loginErrorListener.
            if (token != null && !token.equals("")) {
                // The token is stored in the session before GlobalAction.login runs.
                Session.getInstance(ctxt).setToken(token);
                GlobalAction.login(ctxt);
            } else {
                //False login due to an empty sessionToken field
                GlobalAction.transformToNormalBtn(btnLogin);
                // btnLoginHandler hid and disabled this button, so it is restored here.
                btnRegister.setEnabled(true);
                btnRegister.setVisibility(View.VISIBLE);
                Toast.makeText(ctxt, "Erreur d'authentification", Toast.LENGTH_LONG).show();
            }
        }
    };

    //Request error listener for login request
    Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            //Process the error
            GlobalAction.processVolleyError(error, getApplicationContext());
            GlobalAction.transformToNormalBtn(btnLogin);
            // This restores the same state as an empty token, after the error is processed.
            btnRegister.setEnabled(true);
            btnRegister.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Detect if the app was in background when returning from another activity
        MyApplication myApp = (MyApplication) this.getApplication();
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            this.startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }
    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }


    //Bind java variables with the views of the activity_login.xml file and initialize the Typeface attribut
    private void initViews() {
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        layoutBtnConnectionRegister = (LinearLayout)findViewById(R.id.layoutBtnConnectionRegister);
        layoutConnection = (LinearLayout)findViewById(R.id.layoutConnection);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnLogin = (Button) findViewById(R.id.btn_connection);
        btnForgot = (Button) findViewById(R.id.btn_forgot);

        txtMailAddress = (EditText)findViewById(R.id.mailAddress);
        txtPassword = (EditText)findViewById(R.id.password);

        // The password field takes the mail field's typeface so both fields show the same font.
        txtPassword.setTypeface(txtMailAddress.getTypeface());
    }

    //Set the click listeners for buttons and keyboard
    private void setListeners() {
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRegisterHandler();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLoginHandler();
            }
        });

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action logs in. Other actions return false so default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);

                    // This goes through the same handler as the button, so the first Done only
                    // reveals the fields.
                    btnLoginHandler();
                    handled = true;
                }
                return handled;
            }
        });
    }

    //When registration button clicked, start registration activity
    private void btnRegisterHandler() {
        Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
        startActivity(intent);
    }

    //When login button clicked, send loginRequest or show the login fields first
    private void btnLoginHandler(){
        Context ctxt = getApplicationContext();

        // The first press only reveals the password field and login button. Once layoutConnection
        // is visible, a press sends the request.
        if(isAnimationFinished()) {

            //Disable registration button and start loading button animation
            GlobalAction.transformToLoadingBtn(btnLogin);
            // The register button is hidden and disabled until one of the login listeners restores
            // it.
            btnRegister.setVisibility(View.INVISIBLE);
            btnRegister.setEnabled(false);

            //Store params in UserModel and send login user request
            UserModel user = new UserModel();
            // Fields are sent as typed, including empty strings.
            user.setEmailAddress(txtMailAddress.getText().toString());
            user.setPassword(txtPassword.getText().toString());
            //Store email address
            User.getInstance(ctxt).initFromModel(user);
            //Store password
            User.getInstance(ctxt).setPassword(user.getPassword());

            LoginRequest loginRequest = new LoginRequest(ctxt);
            loginRequest.addParams(user).addResponseListener(loginResponseListener).addErrorListener(loginErrorListener).send();
        } else{
            slideDownAnimation();
        }


    }

    private void slideDownAnimation() {
        //Appear password EditText and login button
        SwapAnimation.appear(layoutConnection);
        //Bring down registration and forgotten password button
        SwapAnimation.slideVerticallyToPosition(layoutBtnConnectionRegister,mainLayout.getBottom()-layoutBtnConnectionRegister.getHeight());
        //Set the texts of the login and registration buttons
        btnLogin.setText(R.string.btn_connection);
        btnRegister.setText(R.string.btn_register);
    }

    /**
     * This is true once layoutConnection is VISIBLE, which is what separates the first press from
     * later ones.
     */
    private boolean isAnimationFinished() {
        if(layoutConnection.getVisibility()==View.VISIBLE)
            return true;
        return false;
    }

}
