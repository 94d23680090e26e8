package fr.dallavio.swap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shown by the splash screen when there is no network and nothing stored to show offline.
 */
public class OfflineModeUnavailableDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_offline_mode_unavailable_title)
                .setMessage(R.string.dialog_offline_mode_unavailable_message)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
