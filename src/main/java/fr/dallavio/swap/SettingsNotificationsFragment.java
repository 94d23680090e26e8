package fr.dallavio.swap;

import android.os.Bundle;

import fr.dallavio.swap.custom.fragments.SwapPreferenceFragment;

/**
 * Notification settings: walking zone (TogglePreference), low battery (TogglePreferenceBat) and
 * hours (TogglePreferenceTime). Each row stores its own state in the "notif" preferences.
 */
public class SettingsNotificationsFragment extends SwapPreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notifications_preferences);
    }
}
