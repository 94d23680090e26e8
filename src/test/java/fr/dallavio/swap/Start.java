package fr.dallavio.swap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app as a person would, follows the screens it opens for a few seconds and
 * prints each one's class and visible texts. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void openTheApp() {
        Activity shown = AppRun.launch();
        print(shown);
        long end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 8) * 1000L;
        while (System.currentTimeMillis() < end) {
            final Activity before = shown;
            shown = AppRun.follow(shown, a -> a != before, (int) Math.max(1, (end - System.currentTimeMillis()) / 1000));
            if (shown != before) {
                print(shown);
            }
        }
        AppRun.follow(shown, a -> false, 1);
        System.out.println("Shown at the end: " + shown.getClass().getSimpleName() + " " + AppRun.visibleTexts(shown));
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + AppRun.visibleTexts(screen));
    }
}
