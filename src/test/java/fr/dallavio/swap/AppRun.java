package fr.dallavio.swap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone's part for the tests and the start: opens the screens the app starts and runs the
 * main looper while the servers answer on Volley's threads.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Opens the app as a person would: its launcher screen. */
    public static Activity launch() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper in steps of 100 ms, opening each screen the app starts, until the screen
     * shown meets the condition or the time is up; returns the screen shown then.
     */
    public static Activity follow(Activity shown, Predicate<Activity> until, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!until.test(shown) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = open(next);
            } else {
                sleep(20);
            }
        }
        return shown;
    }

    /**
     * Runs the main looper until the condition holds or the time is up (Volley answers on its own
     * threads, then posts to the paused main looper); tells whether it holds.
     */
    public static boolean until(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** The texts a person sees on the screen. */
    public static List<String> visibleTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    /** What the stub server has answered so far in this run: a line a request (target/stubserver.log). */
    public static String serverLog() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.log", "target/stubserver.log"))),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** How many times the stub server's log holds this text so far. */
    public static int logCount(String line) {
        return serverLog().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    /** The count once the requests that earlier tests left in flight have been answered. */
    public static int settledLogCount(String line) {
        int n = -1;
        for (int i = 0; i < 20 && n != logCount(line); i++) {
            n = logCount(line);
            sleep(500);
        }
        return n;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
