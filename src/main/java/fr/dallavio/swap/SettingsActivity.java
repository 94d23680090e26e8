package fr.dallavio.swap;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings tab. The pages (SettingsMenuFragment and the pages it opens) replace each other in
 * settings_fragment_container; the tab bar is the TabMenuFragment of the layout.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        // Coming back from the background restarts the splash screen, as in the other activities.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Not on the back stack: the menu is the first page, Back from it leaves the activity.
            ft.add(R.id.settings_fragment_container, new SettingsMenuFragment(), SettingsMenuFragment.class.getSimpleName());
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getFragmentManager();
        // Back first returns from a settings page to the menu (these pages are android.app
        // fragments, which the support library's Back does not pop). Only from the menu does the
        // default behaviour leave the activity.
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the settings menu again: every page opened from it was added to the back stack, so
     * popping the whole stack brings the menu back.
     */
    public void displaySettingsMenuFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
