/*
 * Checks that coming back to a screen after a long absence starts the splash screen, and a short
 * one does not. Each onPause arms MyApplication's timer; time passes through the main looper
 * clock. Time spent on another of the app's screens does not count: after 3000 ms on the tutorial
 * and 500 ms away, nothing starts, while 2500 ms away brings up the splash screen.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Back from the background: MyApplication's timer, armed by every screen's onPause. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLongAbsenceReopensTheSplashScreenAQuickSwitchDoesNot() {
        ActivityController<Login2Activity> home = Robolectric.buildActivity(Login2Activity.class).setup();
        home.pause();
        // another of the app's screens takes over at once and stays
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        idleFor(3000);
        tutorial.pause();
        idleFor(500);
        home.resume();
        // A 500 ms absence starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        home.pause();
        idleFor(2500);
        home.resume();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void idleFor(long millis) {
        // Advances the looper's clock and runs whatever tasks fall due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
