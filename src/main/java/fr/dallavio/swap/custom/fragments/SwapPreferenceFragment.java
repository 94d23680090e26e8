package fr.dallavio.swap.custom.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PreferenceFragment} with particular style.
 */
public abstract class SwapPreferenceFragment extends PreferenceFragment {

    /**
     * Static, so it is shared by every instance and subclass. Weak references let a dismissed
     * dialog be collected even while it is still listed.
     */
    private static List<WeakReference<Dialog>> listDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep track of opened dialogs so they can be closed in closeAllDialogs()
        if (listDialog == null) {
            listDialog = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Pre-setup display for root list
        ListView lvPrefRoot = (ListView) v.findViewById(android.R.id.list);
        if (lvPrefRoot != null) initListView(lvPrefRoot);
        return v;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof PreferenceScreen) {
            Dialog dialog = ((PreferenceScreen) preference).getDialog();
            // With no dialog, nothing is tracked and the click is reported as not handled.
            if(dialog == null){
                return false;
            }
            // Setup the dialog layout params
            listDialog.add(new WeakReference<>(dialog));
            initDialogLayout(dialog);
            initDialogListView(dialog, (PreferenceScreen)preference);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Update the PreferenceScreen dialog layout params to match the size of its container.
     * @param dialog the dialog to update.
     */
    private void initDialogLayout(Dialog dialog) {
        // Copies the fragment's on-screen position and size into the dialog window, so the
        // sub-screen overlays exactly the fragment's area. getView() is assumed non-null because
        // this runs from a click on the displayed list.
        View fragmentView = getView();
        int[] fragmentViewLocation = new int[2];
        fragmentView.getLocationOnScreen(fragmentViewLocation);
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.x = fragmentViewLocation[0];
        wlp.y = fragmentViewLocation[1];
        wlp.width = fragmentView.getWidth();
        wlp.height = fragmentView.getHeight();
        dialog.getWindow().setAttributes(wlp);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it, keeping
        // the rest of the screen usable.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    /**
     * Setup the dialog ListView display.
     * @param dialog the dialog to update.
     * @param ps the PreferenceScreen linked to that dialog.
     */
    private void initDialogListView(Dialog dialog, PreferenceScreen ps) {
        if(dialog != null && ps != null) {
            ListView lvDialog = (ListView) dialog.findViewById(android.R.id.list);
            if (lvDialog != null) initListView(lvDialog);
        }
    }

    /**
     * Init a {@link ListView} with chosen params (no padding).
     * @param lv The ListView to set params on.
     */
    private void initListView(ListView lv) {
        if (lv != null) {

            // Customization
            lv.setPadding(0, 0, 0, 0);

        }
    }

    /**
     * Change {@link EditTextPreference} default display with target value for summary and text.
     * @param p the preference to update.
     * @param s the summary/text to be displayed.
     */
    protected void initEditTextPref(EditTextPreference p, String s) {
        p.setSummary(s);
        p.setText(s);
    }

    /**
     * Close all the dialog that have been displayed during the PreferenceFragment use.
     */
    public static void closeAllDialogs() {
        if(listDialog != null) {
            for(WeakReference<Dialog> ref : listDialog) {
                // The dialog may already have been collected, so such entries are skipped. Entries
                // are never removed from the list.
                Dialog dialog = ref.get();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }
}
