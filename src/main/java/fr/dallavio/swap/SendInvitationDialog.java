/*
 * Shows a dialog that asks for an email address and sends an invitation to it on behalf of the
 * signed-in user's first device. onCreateDialog builds the alert with an empty positive listener.
 * onStart then finds the text field, attaches a live email validator and replaces the positive
 * button's click handler, so a click no longer closes the dialog by itself. doPositiveButton
 * checks the address, queues the request through sendSendInvitationRequest and closes the dialog
 * only when the address is valid and differs from the user's own. The request's two listeners
 * report the server's answer later, through the stored application context.
 */
package fr.dallavio.swap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.dallavio.swap.config.StringValidator;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.SendInvitationRequest;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

import org.json.JSONObject;

/**
 * Classe qui permet d'envoyer une invitation a un nouvel utilisateur
 */

public class SendInvitationDialog extends DialogFragment{
    /**
     * Application context, set in onCreateDialog and again on each positive click; the request
     * listeners use it because they may run after the dialog has closed.
     */
    private Context ctxt;
    private EditText txtEmailAddress;

    /**
     * Called when the server answers. By then the dialog is already dismissed and the "mail sent"
     * toast has already shown, so this is a second toast.
     */
    Response.Listener<JSONObject> sendInvitationRequestListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Toast.makeText(ctxt, R.string.pref_invit_send_done, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Called on a network or server error; the dialog is already gone, so only a toast reports the
     * failure.
     */
    Response.ErrorListener sendInvitationErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(ctxt, R.string.pref_invit_send_failed, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ctxt = getActivity().getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog attaches the view itself through
        // setView.
        View v = inflater.inflate(R.layout.dialog_send_invitation, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_send_invitation)
                .setMessage(R.string.dialog_send_invitation_message)
                .setView(v)
                .setPositiveButton(R.string.dialog_send_invitation_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener vide : le onClick() de ce bouton est redefini dans onStart()
                        // afin d'eviter que le popup ne se ferme
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_logout_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SendInvitationDialog.this.doNegativeButton();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, and an AlertDialog's buttons and inflated views can only
        // be looked up once it is shown, which is why this runs here and not in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        txtEmailAddress = (EditText)dialog.findViewById(R.id.email_address);
        txtEmailAddress.addTextChangedListener(StringValidator.getEmailAddressValidator(txtEmailAddress));

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the View listener directly bypasses the AlertDialog handler that dismisses on
        // every click, so a rejected address leaves the dialog open for correction.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendInvitationDialog.this.doPositiveButton();
            }
        });
    }

    /**
     * Three outcomes: a badly formed address shows error_email_format; the user's own address
     * shows error_email_identic; only in these two cases does the dialog stay open.
     */
    private void doPositiveButton() {
        ctxt = getActivity().getApplicationContext();
        String emailAddress = txtEmailAddress.getText().toString();
        UserModel user = User.getInstance(ctxt).getModel();

        if (StringValidator.isValidEmailAddress(emailAddress)) {
            if (!emailAddress.equals(user.getEmailAddress())) {
                sendSendInvitationRequest(emailAddress, user);
                // Dismissed right after queuing, without waiting for the reply, which arrives
                // through the two listeners.
                getDialog().dismiss();
                Toast.makeText(ctxt, R.string.mail_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ctxt, R.string.error_email_identic, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ctxt, R.string.error_email_format, Toast.LENGTH_SHORT).show();
        }
    }

    private void doNegativeButton() { }

    private void sendSendInvitationRequest(String emailAdrress, UserModel currentUser) {
        // Requires the user to have at least one device, otherwise indexing fails; the first
        // device's serial number and the session token go with the request.
        String serialNb = currentUser.getDevices()[0].getSerialNumber();
        SendInvitationRequest req = new SendInvitationRequest(ctxt);
        req.addHeader("Authorization", Session.getInstance(ctxt).getToken())
                .addQueryParams(serialNb, emailAdrress)
                .addResponseListener(sendInvitationRequestListener)
                .addErrorListener(sendInvitationErrorListener)
                .send();
    }
}
