/*
 * Hosts the start-up fragments in one container: it adds the home screen once, swaps in the login
 * form on request, and starts the registration or tutorial activities. It starts the application's
 * transition timer on pause and stops it on resume. If the application reports it was in the
 * background, it opens the splash screen.
 */
package fr.dallavio.swap;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Login2Activity extends AppCompatActivity {

    @Override
    public void onResume() {
        super.onResume();
        //Detect if the app was in background when returning from another activity
        MyApplication myApp = (MyApplication) this.getApplication();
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
        setContentView(R.layout.activity_login2);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already there, so adding again would stack a second home screen.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.login_fragment_container, new HomeFragment(), HomeFragment.class.getSimpleName());
            ft.commit();
        }
    }

    public void changeFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.login_fragment_enter, R.animator.home_fragment_exit, R.animator.home_fragment_pop_enter, R.animator.login_fragment_pop_exit);
        ft.replace(R.id.login_fragment_container, new LoginFragment(), LoginFragment.class.getSimpleName());
        // The back-stack entry lets Back reverse the replace, which plays the two pop animations.
        ft.addToBackStack(LoginFragment.class.getSimpleName());
        ft.commit();
    }

    public void goToRegisterActivity() {
        Intent intent=new Intent(getApplicationContext(), RegistrationActivity.class);
        startActivity(intent);
    }
    public void goToTutorialActivity() {
        Intent intent=new Intent(getApplicationContext(), TutorialActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getFragmentManager();
        // With the login form on the stack, Back returns to the home screen; with an empty stack
        // it falls through to the default behaviour.
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
