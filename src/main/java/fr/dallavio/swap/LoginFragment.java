/*
 * Shows a login form and a forgot-password dialog, and sends each one to the server through the
 * shared Volley queue of ApplicationController. The validate button and the keyboard's done action
 * on the password field both lead to doBtnValidate. That method checks the fields, stores the
 * typed credentials in the User singleton and posts them. The reply goes to onLoginResponse, which
 * saves the session token and hands over to GlobalAction.login, or to onLoginError. Volley
 * callbacks can arrive after the fragment has left its activity, so each one checks getActivity()
 * first, and onDetach drops the view references.
 */
package fr.dallavio.swap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;
import fr.dallavio.swap.utils.JsonTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDetach, so they only hold views while the fragment is
     * attached.
     */
    private EditText txtMailAddress, txtPassword;
    Button btnValidate, btnForgot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_login, container, false);
        btnValidate = (Button) v.findViewById(R.id.btnValidate);
        btnForgot = (Button) v.findViewById(R.id.btn_forgot);

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnForgotHandler();
            }
        });

        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnValidate();
            }
        });

        txtMailAddress = (EditText) v.findViewById(R.id.mailAddress);
        txtPassword = (EditText) v.findViewById(R.id.password);
        // Copies the mail field's typeface onto the password field so both fields render in the
        // same font.
        txtPassword.setTypeface(txtMailAddress.getTypeface());

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Acts only while the validate button is enabled, so the keyboard cannot submit
                // when the button could not. The keyboard is hidden before validating. Returning
                // false for other actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && btnValidate.isEnabled()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
                    doBtnValidate();
                    handled = true;
                }
                return handled;
            }
        });

        return v;
    }

    /**
     * Opens a dialog whose text field is prefilled with the typed mail address. OK sends that
     * address in a PUT to the forgot-password endpoint, and Annuler only closes the dialog.
     */
    private void btnForgotHandler()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        final EditText input = new EditText(getActivity());
        input.setText(txtMailAddress.getText().toString());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        input.setLayoutParams(lp);
        // The field is two thirds of the screen width in pixels; for example, 1080 px gives 720
        // px.
        input.setWidth(width*2/3);
        // Plain text with the no-suggestions flag, so the keyboard does not offer corrections for
        // the address.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pwd_forgot);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("emailAddress", input.getText().toString());

                    // The body is {"emailAddress": "<typed text>"}, and the outcome is reported
                    // only by a short toast.
                    final JsonObjectRequest sr = new JsonObjectRequest(Request.Method.PUT, "https://data.care-app.example/api/user/ForgotPassword",jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The reply can arrive after the fragment is detached, when
                            // getActivity() is null and no toast can be built from it.
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), R.string.pwd_changed,Toast.LENGTH_SHORT).show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), R.string.error_happen,Toast.LENGTH_SHORT).show();
                            Log.i("////// ERROR : ",""+error);
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() {
                            return new HashMap<String, String>();
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Content-Type", "application/json");
                            return params;
                        }
                    };

                    // Caching is turned off, so each press of OK reaches the server.
                    sr.setShouldCache(false);
                    ApplicationController.getInstance(getActivity().getApplicationContext()).addToRequestQueue(sr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

            }
        });
        builder.setMessage(R.string.pwd_changed_success);
        builder.setView(input);
        builder.show();
    }

    /**
     * Rejects an empty mail or password with a toast and sends nothing. Otherwise it switches the
     * button to its loading look and posts the credentials. The button is set back to normal only
     * in onLoginResponse, when the token is missing, or in onLoginError.
     */
    private void doBtnValidate() {
        Context ctxt =getActivity().getApplicationContext();
        if (txtMailAddress.getText().toString().isEmpty() || txtPassword.getText().toString().isEmpty()) {
            Toast.makeText(ctxt, R.string.incorrect_or_missing_field, Toast.LENGTH_SHORT).show();
            return;
        }

        GlobalAction.transformToLoadingBtn(btnValidate);
        final UserModel user = new UserModel();
        user.setEmailAddress(txtMailAddress.getText().toString());
        user.setPassword(txtPassword.getText().toString());
        // The User singleton is filled from the typed values before the server answers, and the
        // password is also set on it explicitly.
        User.getInstance(ctxt).initFromModel(user);
        User.getInstance(ctxt).setPassword(user.getPassword());

        try
        {
            JSONObject userJson = new JSONObject();
            userJson.put("emailAddress", user.getEmailAddress().toString());
            userJson.put("password", user.getPassword().toString());
            JSONObject jsonBody = new JSONObject();
            // The credentials are wrapped as {"user": {"emailAddress": ..., "password": ...}}.
            jsonBody.put("user", userJson);
            final JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://data.care-app.example/api/user/login",jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    onLoginResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onLoginError(error);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    return new HashMap<String, String>();
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };
            // The first attempt times out after 4000 ms, and one retry is allowed. With a backoff
            // multiplier of 1.0, Volley gives that retry 4000 + 4000 × 1.0 = 8000 ms.
            sr.setRetryPolicy(new DefaultRetryPolicy(
                    4000,
                    1,
                    1.0f));
            sr.setShouldCache(false);
            ApplicationController.getInstance(getActivity().getApplicationContext()).addToRequestQueue(sr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply without a non-empty sessionToken counts as failed authentication: the button is
     * restored and a long error toast is shown. Otherwise the token is stored in Session first,
     * and only then is GlobalAction.login called with the application context.
     */
    private void onLoginResponse(JSONObject response) {
        if (getActivity() == null) return;
        Context ctxt = getActivity().getApplicationContext();
        String token = JsonTools.getStringFrom(response, "sessionToken");
        if (token == null || token.equals("")) {
            GlobalAction.transformToNormalBtn(btnValidate);
            Toast.makeText(ctxt, R.string.error_auth, Toast.LENGTH_LONG).show();
            return;
        }
        Session.getInstance(ctxt).setToken(token);
        GlobalAction.login(ctxt);
    }

    /**
     * Restores the button and leaves the job of turning the Volley error into a message to
     * GlobalAction.processVolleyError.
     */
    private void onLoginError(VolleyError error) {
        if (getActivity() == null) return;
        GlobalAction.transformToNormalBtn(btnValidate);
        GlobalAction.processVolleyError(error, getActivity().getApplicationContext());
    }

    /**
     * After detaching, getActivity() returns null, so the callbacks return before they reach these
     * cleared fields.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        btnValidate = null;
        txtMailAddress = null;
        txtPassword = null;
    }
}
