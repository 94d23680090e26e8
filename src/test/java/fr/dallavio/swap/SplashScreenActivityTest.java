/*
 * Launches the app with nothing stored and checks that it ends on the home screen, with the
 * connection, register and tutorial buttons visible.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void withNothingStoredTheAppOpensOnTheHomeScreen() {
        // The launch passes through the splash screen; follow waits, limit 20, for the home
        // screen.
        Activity shown = AppRun.follow(AppRun.launch(), a -> a instanceof Login2Activity, 20);

        assertTrue(shown instanceof Login2Activity);
        assertTrue(shown.findViewById(R.id.btn_connection).isShown());
        assertTrue(shown.findViewById(R.id.btn_register).isShown());
        assertTrue(shown.findViewById(R.id.btnTutorial).isShown());
    }
}
