/*
 * Fills a preference screen with account and version details and wires two clickable entries. In
 * onCreate it loads the preference XML and reads the first device's serial number and the email
 * address from the User singleton. It slices two version strings out of the Patient info when that
 * is long enough, reads the installed app's version name, and writes each value into its
 * preference summary. The tutorial entry opens the tutorial activity, and the other entry opens
 * one of two activities depending on the signed-in account.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;

import fr.dallavio.swap.custom.fragments.SwapPreferenceFragment;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.User;

/**
 * Fragment displaying app information
 * like tutorial preference, version etc...
 *
 */
public class SettingsInfoFragment extends SwapPreferenceFragment {

    private Preference pTutorial, pVersionSwap, pVersionHard;
    private Preference pMail, pVersion, pDevice, pBT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.info_preferences);


        Context ctxt = getActivity().getApplicationContext();

        // Serial number of the first device in the user's device array.
        String Dev = User.getInstance(ctxt).getDevices()[0].getSerialNumber();
        String mail = User.getInstance(ctxt).getEmailAddress();
        // These defaults are kept when the Patient info string is too short to slice.
        String versionswap = "3.1";
        String versionswaphard = "4.2";

        // A length of at least 15 keeps both substrings in range: for a 15-character info, the
        // second slice takes indices 10 to 14 and the first takes indices 2 to 6.
        if (Patient.getInstance(ctxt).getInfo().length()>14) {
            versionswap = Patient.getInstance(ctxt).getInfo().substring(2, 7);
            versionswaphard = Patient.getInstance(ctxt).getInfo().substring(10, 15);
        }
        PackageManager manager = ctxt.getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks only for the basic package info, which already includes versionName.
            info = manager.getPackageInfo(ctxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;

        pVersion = findPreference(getString(R.string.key_version));
        pVersionSwap = findPreference(getString(R.string.key_version_swap));
        pVersionHard = findPreference(getString(R.string.key_version_hard));
        pMail = findPreference(getString(R.string.key_mail));
        pDevice = findPreference(getString(R.string.key_device));
        pDevice.setSummary(Dev);
        pMail.setSummary(mail);
        pVersion.setSummary(version);
        pVersionSwap.setSummary(versionswap);
        pVersionHard.setSummary(versionswaphard);

        //-- PREF TUTORIAL --//
        pTutorial = findPreference(getString(R.string.key_pref_tutorial));
        pTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doPrefTutorialClick();
                return true;
            }
        });

        pBT = findPreference(getString(R.string.key_maj));
        pBT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doPrefBTClick();
                return true;
            }
        });
    }

    private void doPrefTutorialClick() {
        Intent intent = new Intent(getActivity().getApplicationContext(), TutorialActivity.class);
        startActivity(intent);
    }

    private void doPrefBTClick() {

        UserModel user = User.getInstance(getActivity().getApplicationContext()).getModel();

        // One fixed account address opens the device scan activity, and every other account gets
        // the update activity.
        if (user.getEmailAddress().equals("staff.user@company.example")) {
            Intent intent = new Intent(getActivity().getApplicationContext(), DeviceScanActivity.class);
            startActivity(intent);
        }
        else {

            Intent intent = new Intent(getActivity().getApplicationContext(), BLE_maj_dialog.class);
            startActivity(intent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the tutorial preference reference when the fragment leaves its activity.
        pTutorial = null;
    }
}
