/*
 * Drives the home screen, its login form and LoginActivity under Robolectric, checking visible
 * views, toasts, started screens and the Session and User singletons. Each step clicks a view by
 * id and then idles the main looper so the work it posted runs before the checks. Steps that wait
 * on a server answer (login, forgot password) instead hand AppRun.follow or AppRun.until a
 * condition and a bound, because the answer arrives after the click. The tests share app-wide
 * state: the singletons, the application shadow's queue of started intents and the outbox folder,
 * which persists, so mails are counted before and after.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

/** The home screen (Login2Activity), its login form and the other login screen, LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Shared by the tests and helpers; its shadow queues every intent started, which nextStarted
     * and the null checks read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeButtonsOpenTheLoginFormRegistrationAndTutorial() {
        Activity home = AppRun.open(new Intent(app, Login2Activity.class));
        click(home, R.id.btn_connection);
        assertTrue(home.findViewById(R.id.btnValidate).isShown());
        // The idle lets the back press finish, so the lookups below see the form gone and the home
        // buttons back.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.findViewById(R.id.btnValidate));
        assertTrue(home.findViewById(R.id.btn_connection).isShown());

        click(home, R.id.btn_register);
        // nextStarted takes one intent off the queue, so each click is matched to the screen it
        // started, in order.
        assertEquals(RegistrationActivity.class.getName(), nextStarted());
        click(home, R.id.btnTutorial);
        assertEquals(TutorialActivity.class.getName(), nextStarted());
    }

    @Test
    public void aSeededAccountLogsInAndReachesTheMap() {
        Activity home = loginForm("henri.dupont@example.org", "henri2024");
        click(home, R.id.btnValidate);

        // The result is tested again so the assertion fails if follow gives back some other screen
        // once its bound runs out.
        assertTrue(AppRun.follow(home, a -> a instanceof Localisation, 45) instanceof Localisation);
        assertFalse(Session.getInstance(app).getToken().isEmpty());
        assertEquals("henri.dupont@example.org", User.getInstance(app).getEmailAddress());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsReportedAndTheButtonComesBack() {
        // An empty password is rejected without waiting: the toast is checked right after the
        // click, the button stays enabled and User's address stays empty.
        Activity home = loginForm("henri.dupont@example.org", "");
        Button validate = home.findViewById(R.id.btnValidate);
        click(home, R.id.btnValidate);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.incorrect_or_missing_field)));
        assertTrue(validate.isEnabled());
        assertEquals("", User.getInstance(app).getEmailAddress());

        ((EditText) home.findViewById(R.id.password)).setText("wrong2024");
        ((EditText) home.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done action on the password field submits like the button, which is disabled while
        // the request runs.
        assertFalse(validate.isEnabled());
        // Waiting for the button to be enabled again marks the end of the failed request; the
        // return value is not needed.
        AppRun.follow(home, a -> validate.isEnabled(), 30);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_auth)));
        assertEquals(app.getString(R.string.lbl_login), validate.getText().toString());
        // A failed login starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aForgottenPasswordIsMailedToAKnownAddressOnly() throws Exception {
        // The outbox persists across runs, so the count before the request gives the index of the
        // new mail: with 2 earlier mails, the new one is expected at index 2 once the names are
        // sorted.
        int mailed = mailsTo("andre.roux@example.org").length;
        Activity home = loginForm("andre.roux@example.org", "");
        forgotPassword(home);
        AppRun.follow(home, a -> ShadowToast.showedToast(app.getString(R.string.pwd_changed)), 30);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pwd_changed)));
        File[] mails = mailsTo("andre.roux@example.org");
        assertEquals(mailed + 1, mails.length);
        Arrays.sort(mails);
        assertTrue(new String(Files.readAllBytes(mails[mailed].toPath()), "UTF-8").contains("new password"));

        ((EditText) home.findViewById(R.id.mailAddress)).setText("nobody@example.org");
        // An unknown address gets error_happen instead of a mail.
        forgotPassword(home);
        AppRun.follow(home, a -> ShadowToast.showedToast(app.getString(R.string.error_happen)), 30);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_happen)));
    }

    @Test
    public void loginActivityShowsThePasswordFirstThenLogsInAndOpensRegistration() {
        Activity login = AppRun.open(new Intent(app, LoginActivity.class));
        assertFalse(login.findViewById(R.id.password).isShown());
        click(login, R.id.btn_connection);
        assertTrue(login.findViewById(R.id.password).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(login, R.id.btn_register);
        assertEquals(RegistrationActivity.class.getName(), nextStarted());

        ((EditText) login.findViewById(R.id.mailAddress)).setText("paul.martin@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("paul2024");
        click(login, R.id.btn_connection);
        assertTrue(AppRun.follow(login, a -> a instanceof Localisation, 45) instanceof Localisation);
        assertFalse(Session.getInstance(app).getToken().isEmpty());
    }

    @Test
    public void aLoginFormRecreatedBeforeItsAnswersShowsOnceAndDropsThem() {
        // Prefixes of the server log lines for the login and forgot-password requests.
        String login = "care-app.example/api/user/login -> ", forgot = "ForgotPassword -> ";
        // Counts taken before the requests, so the wait below only sees this test's own requests.
        int[] before = {AppRun.settledLogCount(login), AppRun.settledLogCount(forgot)};
        // Built through an ActivityController rather than AppRun.open because the test needs
        // recreate.
        ActivityController<Login2Activity> home = Robolectric.buildActivity(Login2Activity.class).setup();
        click(home.get(), R.id.btn_connection);
        ((EditText) home.get().findViewById(R.id.mailAddress)).setText("nobody@example.org");
        ((EditText) home.get().findViewById(R.id.password)).setText("nobody2024");
        forgotPassword(home.get());
        // No idle after this click, so both requests are still pending when the screen is
        // recreated.
        home.get().findViewById(R.id.btnValidate).performClick();
        home.recreate();
        assertTrue(AppRun.until(() -> AppRun.logCount(login) > before[0] && AppRun.logCount(forgot) > before[1], 20));
        AppRun.until(() -> false, 1); // the answers reach the main looper
        // Exactly one child means the recreated screen's form was not added a second time when the
        // answers came in.
        assertEquals(1, ((ViewGroup) home.get().findViewById(R.id.login_fragment_container)).getChildCount());
        assertTrue(home.get().findViewById(R.id.btnValidate).isShown());
    }

    /** The home screen's login form, filled in. */
    private Activity loginForm(String email, String password) {
        Activity home = AppRun.open(new Intent(app, Login2Activity.class));
        click(home, R.id.btn_connection);
        ((EditText) home.findViewById(R.id.mailAddress)).setText(email);
        ((EditText) home.findViewById(R.id.password)).setText(password);
        return home;
    }

    /** The stub server's mails to the address (target/outbox, kept across runs). */
    private static File[] mailsTo(String email) {
        // Only names ending in the address plus ".txt" match; listFiles returns null when the
        // folder does not exist yet, and an empty array then makes the count 0.
        File[] mails = new File("target/outbox").listFiles((d, name) -> name.endsWith(email + ".txt"));
        return mails == null ? new File[0] : mails;
    }

    private void forgotPassword(Activity home) {
        // The button opens a dialog, and only its positive button sends the request.
        click(home, R.id.btn_forgot);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity screen, int id) {
        // Idling after each click runs what it posted, so callers can check the result right away.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // The intent is removed from the queue; if nothing was started the call fails with a null
        // pointer.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
