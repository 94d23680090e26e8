package fr.dallavio.swap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The RegistrationActivity class: displays a fragment allowing the user to choose between
 * two different "registration mode", the Device Registration and the User Invitation Registration
 */
public class RegistrationActivity extends AppCompatActivity {

    /**
     * onResume: this method is called when the user is coming back on RegistrationActivity. It is warning the MyApplication class that we are
     * heading back and in behalf to decided if the SplashScreen animation should be played again.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    /**
     * onPause: this method is called when something happen that is taking away the focus to this activity. It is warning the MyApplication class
     * about the situation and the latter is deciding if the SplashScreen animation should be played again.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    /**
     * onCreate: method called during the creation of the activity. This should only occur once at the first creation of the activity.
     * In this method we will initialize the various widgets and variables essential to the activity.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Views
        TextView title_header = (TextView) findViewById(R.id.title_header);
        title_header.setText(R.string.title_register);

        // GUI
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The mode choice is the first fragment shown. It later calls
            // closeRegistrationModeFragment to move on to the next step.
            ft.add(R.id.registration_fragment_container, new RegistrationModeFragment());
            ft.commit();
        }
    }

    /**
     * closeRegistrationModeFragment: replace the RegistrationModeFragment with the RegisterDeviceFragment
     */
    public void closeRegistrationModeFragment() {
        // The tag is RegistrationModeFragment's name even though the fragment added is
        // RegisterDeviceFragment. The same string also names the back-stack entry.
        String tag = RegistrationModeFragment.class.getSimpleName();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.registration_fragment_container, new RegisterDeviceFragment(), tag);
        // Recorded on the back stack so that Back brings the mode choice back.
        ft.addToBackStack(tag);
        ft.commit();
    }
}
