package fr.dallavio.swap;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.config.StringValidator;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.ChangePasswordRequest;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONObject;

/**
 * Asks for the current password, a new one and its confirmation, then sends the change to the
 * server. The dialog stays open until the request succeeds.
 */
public class ChangePasswordDialog extends DialogFragment {

    private Button btnPositive;
    private Button btnNegative;

    private EditText txtCurrentPassword;
    private EditText txtNewPassword;
    private EditText txtConfirmNewPassword;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_change_password, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle(R.string.dialog_change_password).setView(v)
                .setPositiveButton(R.string.dialog_change_password_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Positive btn action is overridden in onStart() so this listener will never be triggered
                    }
                })
                .setNegativeButton(R.string.dialog_change_password_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChangePasswordDialog.this.doNegativeButton();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();

        // We retrieve the buttons
        btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        btnNegative = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        // We retrieve the inputs
        txtCurrentPassword = (EditText) dialog.findViewById(R.id.currentPassword);
        txtNewPassword = (EditText) dialog.findViewById(R.id.newPassword);
        txtConfirmNewPassword = (EditText) dialog.findViewById(R.id.confirmNewPassword);

        // Reset font used by EditText
        txtCurrentPassword.setTypeface(Typeface.DEFAULT);
        txtCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
        txtNewPassword.setTypeface(Typeface.DEFAULT);
        txtNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        txtConfirmNewPassword.setTypeface(Typeface.DEFAULT);
        txtConfirmNewPassword.setTransformationMethod(new PasswordTransformationMethod());

        // A view listener replaces the dialog's own one, so a click no longer closes the dialog
        // automatically. This lets it stay open during validation and the request.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog.this.doPositiveButton();
            }
        });

        // Only the new and confirmation fields get a validator; the current password is checked by
        // the server.
        txtNewPassword.addTextChangedListener(StringValidator.getPasswordValidator(txtNewPassword));
        txtConfirmNewPassword.addTextChangedListener(StringValidator.getPasswordValidator(txtConfirmNewPassword));
    }

    private void doNegativeButton() {
        // Nothing to cancel anyway
    }

    private void doPositiveButton() {
        final Context ctxt = getActivity().getApplicationContext();

        // Disables inputs while the change is processed
        txtCurrentPassword.setEnabled(false);
        txtNewPassword.setEnabled(false);
        txtConfirmNewPassword.setEnabled(false);

        // We set up the user to check credentials
        UserModel user = new UserModel();
        user.setEmailAddress(User.getInstance(ctxt).getEmailAddress());
        user.setPassword(txtCurrentPassword.getText().toString());

        // Format is checked before the match, so a badly formatted password reports a format error
        // even when the two fields differ.
        if (StringValidator.isValidPassword(txtNewPassword.getText().toString())) {
            if (txtNewPassword.getText().toString().equals(txtConfirmNewPassword.getText().toString())) {

                GlobalAction.transformToLoadingBtn(btnPositive);
                // Hidden, and back and outside taps ignored, so the dialog cannot be cancelled
                // while the request is pending.
                btnNegative.setVisibility(View.INVISIBLE);
                setCancelable(false);

                ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(ctxt);
                changePasswordRequest.addParams(user, txtNewPassword.getText().toString())
                        .addResponseListener(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                changePasswordResponseHandler(response);
                            }
                        })
                        .addErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                changePasswordErrorHandler(error);
                            }
                        }).send();
            } else {
                txtCurrentPassword.setEnabled(true);
                txtNewPassword.setEnabled(true);
                txtConfirmNewPassword.setEnabled(true);
                Toast.makeText(ctxt, R.string.password_confirmation_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            txtCurrentPassword.setEnabled(true);
            txtNewPassword.setEnabled(true);
            txtConfirmNewPassword.setEnabled(true);
            Toast.makeText(ctxt, R.string.error_password_format, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The response body is not read; any success response counts as a completed change.
     */
    private void changePasswordResponseHandler(JSONObject response) {
        Context ctxt = getActivity().getApplicationContext();

        // We restore buttons and inputs to their default state
        GlobalAction.transformToNormalBtn(btnPositive);
        btnNegative.setVisibility(View.VISIBLE);
        txtCurrentPassword.setEnabled(true);
        txtNewPassword.setEnabled(true);
        txtConfirmNewPassword.setEnabled(true);

        // Saves just changed password and notify user
        User.getInstance(ctxt).setPassword(txtNewPassword.getText().toString());
        Toast.makeText(ctxt, R.string.pref_modif_done, Toast.LENGTH_SHORT).show();

        // The answer may come once the screen is in the background (its state saved)
        dismissAllowingStateLoss();
    }

    /**
     * AuthFailureError means the current password was rejected. Any other error is shown as
     * service unavailable. The dialog stays open so the user can retry.
     */
    private void changePasswordErrorHandler(VolleyError error) {
        Context ctxt = getActivity().getApplicationContext();
        error.printStackTrace();

        // We restore buttons and inputs so user can try again
        txtCurrentPassword.setEnabled(true);
        txtNewPassword.setEnabled(true);
        txtConfirmNewPassword.setEnabled(true);
        GlobalAction.transformToNormalBtn(btnPositive);
        btnNegative.setVisibility(View.VISIBLE);
        setCancelable(true);

        if (error instanceof AuthFailureError) {
            Toast.makeText(ctxt, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctxt, R.string.service_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases view references when dismissing
        btnPositive = null;
        btnNegative = null;
        txtCurrentPassword = null;
        txtNewPassword = null;
        txtConfirmNewPassword = null;
    }
}
