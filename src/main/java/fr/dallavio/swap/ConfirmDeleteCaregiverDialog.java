package fr.dallavio.swap;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import fr.dallavio.swap.models.ContactModel;
import fr.dallavio.swap.requests.DeleteCaregiverFromDeviceRequest;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONObject;

/**
 * Confirms and removes a caregiver from the user's first device. The caller passes the caregiver
 * as JSON under the key ContactModel.class.getSimpleName().
 */
public class ConfirmDeleteCaregiverDialog extends DialogFragment {

    private ContactModel caregiver;
    private OnCaregiverDeletedListener onCaregiverDeletedListener;

    private Button btnPositive;
    private Button btnNegative;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Gson gson = new Gson();
        // The argument is required; without it the caregiver is null and building the message
        // fails.
        this.caregiver = gson.fromJson(getArguments().getString(ContactModel.class.getSimpleName()), ContactModel.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set confirmation message contents
        builder.setTitle(R.string.dialog_delete_caregiver_title)
                .setMessage(Html.fromHtml(String.format(getString(R.string.dialog_delete_caregiver_message), caregiver.getFirstname(), caregiver.getLastname(), caregiver.getEmailAddress())))
                .setPositiveButton(R.string.dialog_delete_caregiver_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Positive btn action is overridden in onStart() so this listener will never be triggered
                    }
                })
                .setNegativeButton(R.string.dialog_delete_caregiver_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmDeleteCaregiverDialog.this.doNegativeButton();
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();

        // We retrieve the buttons
        btnNegative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        // Fetched in onStart because the buttons exist only after showing. The view listener keeps
        // the dialog open while the request runs.
        btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteCaregiverDialog.this.doPositiveButton();
            }
        });
    }

    private void doPositiveButton() {
        GlobalAction.transformToLoadingBtn(btnPositive, getString(R.string.deleting));
        btnNegative.setVisibility(View.INVISIBLE);

        // We fetch the serial number
        String serialNumber = User.getInstance(getActivity()).getDevices()[0].getSerialNumber();

        DeleteCaregiverFromDeviceRequest req = new DeleteCaregiverFromDeviceRequest(getActivity());
        // The session token goes in the Authorization header.
        req.addHeader("Authorization", Session.getInstance(getActivity()).getToken())
                .addParams(caregiver, serialNumber)
                .addResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ConfirmDeleteCaregiverDialog.this.onResponseHandler(response);
                    }
                })
                .addErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ConfirmDeleteCaregiverDialog.this.onErrorHandler(error);
                    }
                })
                .send();
    }

    private void onResponseHandler(JSONObject response) {
        Toast.makeText(getActivity(), R.string.caregiver_deleted, Toast.LENGTH_SHORT).show();

        // If we have a listener we notify him the deletion succeeded
        if (this.onCaregiverDeletedListener != null) {
            // The listener is optional and is notified before the dialog closes.
            this.onCaregiverDeletedListener.onDeleted();
        }
        this.dismiss();
    }

    /**
     * Unlike success, failure also closes the dialog, so retrying means opening it again.
     */
    private void onErrorHandler(VolleyError error) {
        // We restore the last state of the button
        GlobalAction.transformToNormalBtn(btnPositive);
        btnNegative.setVisibility(View.VISIBLE);

        // Lets the shared handler process the error
        GlobalAction.processVolleyError(error, getActivity());

        Toast.makeText(getActivity(), R.string.action_failed, Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    private void doNegativeButton() {
        // Nothing to cancel anyway
    }

    /**
     * A plain field, so a recreated fragment has no listener until one is set again.
     */
    public void setOnCaregiverDeletedListener(OnCaregiverDeletedListener onCaregiverDeletedListener) {
        this.onCaregiverDeletedListener = onCaregiverDeletedListener;
    }

    /**
     * Callback sent to the caller once caregiver removal has succeeded
     */
    public interface OnCaregiverDeletedListener {
        void onDeleted();
    }
}
