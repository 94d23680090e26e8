/*
 * Shared steps that move a person through the app for the settings tests. signIn and relaunch
 * start the app from stored credentials, while tab, settings and page open screens and settings
 * pages. tap, open and edit work preference lists and their dialogs, and until, toast, server and
 * home wait on results or read them back. Most steps end with idle, so pending main-looper work
 * has run before the caller checks anything. PhoneGeocoder answers Geocoder lookups for the test
 * classes configured with it.
 */
package fr.dallavio.swap.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.location.*;
import android.os.Looper;
import android.preference.*;
import android.view.MotionEvent;
import android.widget.*;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import fr.dallavio.swap.*;
import fr.dallavio.swap.requests.AuthUserRequest;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

/** A person's steps through the app, for the settings tests. */
final class Steps {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the credentials as the login does; the launch logs in with them. */
    static Activity signIn(String email, String password) {
        // With an empty token, the launch logs in with the email and password stored next, rather
        // than reusing a session.
        Session.getInstance(app()).setToken("");
        User.getInstance(app()).setEmailAddress(email);
        User.getInstance(app()).setPassword(password);
        return relaunch();
    }

    static Activity relaunch() {
        // The launch is followed until it reaches either the map or the login screen, whichever
        // comes.
        return AppRun.follow(AppRun.launch(), a -> a instanceof Localisation || a instanceof Login2Activity, 30);
    }

    static <T> T next(Activity shown, Class<T> screen) {
        // cast throws if the screen that was reached is not the expected class.
        return screen.cast(AppRun.follow(shown, screen::isInstance, 20));
    }

    static Activity tab(Activity shown, int button, Class<? extends Activity> screen) {
        shown.findViewById(button).performClick();
        return next(shown, screen);
    }

    static SettingsActivity settings(String email, String password) {
        return (SettingsActivity) tab(signIn(email, password), R.id.btnSettings, SettingsActivity.class);
    }

    static <T extends Fragment> T page(Activity settings, int button, Class<T> page) {
        settings.findViewById(button).performClick();
        idle();
        // cast throws when the container holds another page, which lets callers assert the page
        // with the type they ask for.
        return page.cast(shownPage(settings));
    }

    static Fragment shownPage(Activity settings) {
        return settings.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
    }

    static ListView list(PreferenceFragment page) {
        return page.getView().findViewById(android.R.id.list);
    }

    static void tap(PreferenceFragment page, String key) {
        tap(list(page), page.findPreference(key));
    }

    static ListView open(PreferenceFragment page, String key) {
        tap(page, key);
        // A preference screen opens as its own dialog, and that dialog's list holds the nested
        // fields.
        return ((PreferenceScreen) page.findPreference(key)).getDialog().findViewById(android.R.id.list);
    }

    static void tap(ListView list, Preference p) {
        // The click passes the found position and id 0; idle lets the preference's click handling
        // and any dialog it opens run.
        list.performItemClick(null, position(list, p), 0);
        idle();
    }

    static int position(ListView list, Object item) {
        int i = 0;
        // Matches by identity, so the item must be the very object the adapter holds.
        while (list.getAdapter().getItem(i) != item) {
            i++;
        }
        return i;
    }

    static void edit(ListView list, Preference p, String value) {
        // Reset before the tap, so toasts checked afterwards come only from this edit.
        ShadowToast.reset();
        tap(list, p);
        ((EditTextPreference) p).getEditText().setText(value);
        press(((DialogPreference) p).getDialog(), Dialog.BUTTON_POSITIVE);
    }

    /** One of the three rows of the notifications page, which draw themselves. */
    static LinearLayout row(Activity settings, int index) {
        ListView list = list(page(settings, R.id.btnNotif, SettingsNotificationsFragment.class));
        // The three rows are the list's last children. With 5 children, for example, index 0 is
        // child 5 − 3 + 0 = 2.
        return (LinearLayout) list.getChildAt(list.getChildCount() - 3 + index);
    }

    static void tapText(LinearLayout row) {
        // A down and then an up at the same point, 50 ms apart, make one tap on the row's text.
        row.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    static String title(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    /** Runs the app until the condition holds. */
    static boolean until(BooleanSupplier condition) {
        // follow is given no activity and a test that ignores it, so it only runs the app until
        // the condition holds or it stops. The condition is read once more because follow's result
        // is dropped.
        AppRun.follow(null, a -> condition.getAsBoolean(), 20);
        return condition.getAsBoolean();
    }

    static void toast(int text) {
        // The expected text is the assertion message, so a failure names the missing toast.
        org.junit.Assert.assertTrue(app().getString(text), until(() -> ShadowToast.showedToast(app().getString(text))));
    }

    /** What the server holds: its answer to the app's AuthUserRequest. */
    static JSONObject server() {
        JSONObject[] answer = new JSONObject[1];
        // The session token goes in the Authorization header. With no error listener, a failed
        // request leaves answer[0] null and until gives up.
        new AuthUserRequest(app()).addHeader("Authorization", Session.getInstance(app()).getToken())
                .addResponseListener(r -> answer[0] = r).send();
        until(() -> answer[0] != null);
        return answer[0];
    }

    static JSONObject home() {
        // optJSONObject gives null for a missing key, so reading address throws when the answer
        // has no patient.
        return server().optJSONObject("patient").optJSONObject("address");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's geocoder (Robolectric's waits 15 s for a service that never comes): knows Toulouse. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address a = new Address(Locale.FRANCE);
            a.setLatitude(43.6045);
            a.setLongitude(1.444);
            return name.contains("Toulouse") ? List.of(a) : List.of();
        }
    }
}
