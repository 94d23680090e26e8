package fr.dallavio.swap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

/**
 * Asks for confirmation before logging out. Yes forgets the session token and the stored
 * credentials, then opens the home screen; no only closes the dialog.
 */
public class ConfirmLogoutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_logout_title)
                .setMessage(R.string.dialog_confirm_logout_message)
                .setPositiveButton(R.string.dialog_confirm_logout_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmLogoutDialog.this.doPositiveButton();
                    }
                })
                // The dialog closes by itself; nothing else to do.
                .setNegativeButton(R.string.dialog_confirm_logout_negative, null);
        return builder.create();
    }

    private void doPositiveButton() {
        Context ctxt = getActivity().getApplicationContext();

        // Without token nor credentials the splash screen goes to the home screen on next launch.
        Session.getInstance(ctxt).setToken("");
        User.getInstance(ctxt).setEmailAddress("");
        User.getInstance(ctxt).setPassword("");

        // A new task clearing the old one, so Back cannot return to the logged-in screens.
        Intent intent = new Intent(ctxt, Login2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
