/*
 * Walks the registration screens as a user would, typing into fields by id and pressing
 * btn_validate, and waits on the stub server through AppRun's helpers. RegistrationActivity shows
 * the mode and device steps as fragments in registration_fragment_container. Passing the address
 * and password step opens RegisterUserProfileActivity, then, for a product key,
 * RegisterPatientProfileActivity, and at last Localisation. The helpers chain in that order:
 * chooseMode, deviceStep, passwordStep, fillProfile, then a validate press. State is shared
 * through the app's singletons (RegistrationMode, User, Session, Patient) and the server's seeded
 * accounts, so each passing test registers its own address, and one failure reuses the seeded
 * owner's address.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.LoginRequest;
import fr.dallavio.swap.requests.SendInvitationRequest;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.RegistrationMode;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

/**
 * Registration by product key and by invitation key, against the stub server (stubs/seed.json:
 * free tracker SWAP000456, tracker 4031527 of marie.martin@example.org).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachModeButtonStoresItsModeAndShowsTheDeviceStep() {
        // The index in this array is the mode value expected: 0 for product key, 1 for invitation
        // key.
        int[] buttons = {R.id.btn_registration_product_key_mode, R.id.btn_registration_invit_key_mode};
        for (int mode = 0; mode < 2; mode++) {
            Activity screen = open(RegistrationActivity.class);
            screen.findViewById(buttons[mode]).performClick();
            // The click's fragment transaction runs on the main looper, so the looper is drained
            // before the shown fragment is read.
            idle();
            assertEquals(mode, RegistrationMode.getInstance(screen).getMode());
            assertTrue(shownFragment(screen) instanceof RegisterDeviceFragment);

            // Back must pop the device step and show the mode chooser again.
            screen.onBackPressed();
            idle();
            assertTrue(shownFragment(screen) instanceof RegistrationModeFragment);
        }
    }

    @Test
    public void productKeyRegistersTheUserWithTheDeviceAndOpensItsPatientsMap() {
        // The serial and key match the free tracker in the seed, so the device check passes.
        Activity screen = deviceStep(chooseMode(R.id.btn_registration_product_key_mode), "SWAP000456", "R7N2-K5VD");
        // An address cut off after the @ marks the field as it is typed, with no validate press.
        EditText email = type(screen, R.id.mailAddress, "alice.moreau@");
        assertNotNull(email.getError());
        type(screen, R.id.mailAddress, "alice.moreau@example.org");
        assertNull(email.getError());
        screen = passwordStep(screen, "alice2024");

        fillProfile(screen, "Alice");
        type(screen, R.id.relationship, "Fille");
        screen.findViewById(R.id.btn_validate).performClick();
        // The user profile is saved through the server, so the test waits, limit 5, for the
        // patient profile screen.
        screen = AppRun.follow(screen, a -> a instanceof RegisterPatientProfileActivity, 5);

        fillProfile(screen, "Lucien");
        screen.findViewById(R.id.btn_validate).performClick();
        // Registering the patient ends on the map, and the Patient singleton then holds the
        // patient just typed.
        screen = AppRun.follow(screen, a -> a instanceof Localisation, 30);
        assertTrue(String.valueOf(screen), screen instanceof Localisation);
        assertEquals("Lucien", Patient.getInstance(app).getModel().getFirstname());

        // The new account must also sign in with the address and password it chose.
        logsInAgainFromTheHomeScreen("alice.moreau@example.org", "alice2024");
    }

    @Test
    public void invitationKeyFromTheOutboxRegistersACaregiverOfTheSharedPatient() throws Exception {
        // The key comes from an invitation sent on the server by the tracker's owner and is read
        // back from the outbox.
        String key = invitationFromMarie("nina.roux@example.org");
        Activity screen = deviceStep(chooseMode(R.id.btn_registration_invit_key_mode), "4031527", key);
        // In invitation mode the address is taken from the invitation, and the field is locked.
        EditText email = screen.findViewById(R.id.mailAddress);
        assertEquals("nina.roux@example.org", email.getText().toString());
        assertFalse(email.isEnabled());
        screen = passwordStep(screen, "nina2024");

        fillProfile(screen, "Nina");
        type(screen, R.id.relationship, "Voisine");
        screen.findViewById(R.id.btn_validate).performClick();
        // There is no patient profile step here: after the user profile, the map opens on the
        // already shared patient.
        screen = AppRun.follow(screen, a -> a instanceof Localisation, 30);
        assertTrue(String.valueOf(screen), screen instanceof Localisation);
        assertEquals("Jeanne", Patient.getInstance(app).getModel().getFirstname());

        logsInAgainFromTheHomeScreen("nina.roux@example.org", "nina2024");
    }

    @Test
    public void wrongKeyEmptyOrInvalidFieldsAndTakenAddressStopWithTheirMessage() {
        Activity screen = chooseMode(R.id.btn_registration_product_key_mode);
        type(screen, R.id.deviceSerialNb, "SWAP000456");
        // Only the serial is filled, so the missing key gives the missing-field message.
        validateForToast(screen, R.string.incorrect_or_missing_field);
        type(screen, R.id.deviceKey, "R7N2-XXXX");
        // A well-formed but wrong key gives the wrong-key message, and the device step stays
        // shown.
        validateForToast(screen, R.string.wrong_key);
        assertTrue(screen.findViewById(R.id.layoutKeyValidation).isShown());

        screen = deviceStep(screen, "SWAP000456", "R7N2-K5VD");
        type(screen, R.id.mailAddress, "marie.martin@example.org");
        type(screen, R.id.password, "marie2024");
        // A mismatched confirmation marks the confirm field as it is typed, and validate then
        // refuses.
        assertNotNull(type(screen, R.id.confirm_password, "marie2025").getError());
        validateForToast(screen, R.string.incorrect_or_missing_field);
        type(screen, R.id.confirm_password, "marie2024");
        // The passwords now match, but the address is the seeded owner's, so the server's
        // uniqueness check fails and the generic error shows.
        validateForToast(screen, R.string.error_happen);

        // Both profile screens refuse to validate while all their fields are empty.
        validateForToast(open(RegisterUserProfileActivity.class), R.string.incorrect_or_missing_field);
        validateForToast(open(RegisterPatientProfileActivity.class), R.string.incorrect_or_missing_field);
    }

    @Test
    public void olderRegisterScreenChecksTheDeviceThenOpensTheUserProfile() {
        Activity screen = deviceStep(open(RegisterActivity.class), "SWAP000456", "R7N2-K5VD");
        type(screen, R.id.mailAddress, "bruno.petit@example.org");
        // Its result is unused here: the check is that the User singleton holds the address typed.
        passwordStep(screen, "bruno2024");
        assertEquals("bruno.petit@example.org", User.getInstance(app).getEmailAddress());
    }

    @Test
    public void profilePictureButtonsAreNotDevelopedYet() {
        for (Class<? extends Activity> profile : List.of(RegisterUserProfileActivity.class, RegisterPatientProfileActivity.class)) {
            // The count is taken for each screen, so each picker click must add exactly one toast.
            int before = ShadowToast.shownToastCount();
            open(profile).findViewById(R.id.imagePicker).performClick();
            assertEquals(before + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.not_develop_yet), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRecreatedRegistrationKeepsTheStepShown() {
        ActivityController<RegistrationActivity> screen = Robolectric.buildActivity(RegistrationActivity.class).setup();
        screen.get().findViewById(R.id.btn_registration_invit_key_mode).performClick();
        idle();
        // Recreation must restore the device step rather than fall back to the mode chooser.
        screen.recreate();
        assertTrue(shownFragment(screen.get()) instanceof RegisterDeviceFragment);
    }

    @Test
    public void profileNameAndAddressFieldsTakeText() {
        Activity screen = open(RegisterUserProfileActivity.class);
        for (int id : new int[] {R.id.firstName, R.id.lastName, R.id.addressStreetName, R.id.addressCity, R.id.relationship}) {
            EditText field = screen.findViewById(id);
            // The mask keeps only the class bits, so flags may be set: TYPE_CLASS_TEXT |
            // TYPE_TEXT_FLAG_CAP_WORDS masks to TYPE_CLASS_TEXT, while a number or phone class
            // would fail.
            assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        }
    }

    @Test
    public void answersComingAfterTheDeviceStepIsLeftAreDropped() {
        Activity screen = chooseMode(R.id.btn_registration_product_key_mode);
        type(screen, R.id.deviceSerialNb, "SWAP000456");
        type(screen, R.id.deviceKey, "R7N2-XXXX");
        // With a wrong key, the device check's refusal arrives after the screen has already gone
        // back.
        leaveBeforeTheAnswer(screen, "api/device/check -> ");

        screen = deviceStep(chooseMode(R.id.btn_registration_product_key_mode), "SWAP000456", "R7N2-K5VD");
        type(screen, R.id.mailAddress, "gaston.leroux@example.org");
        type(screen, R.id.password, "gaston2024");
        type(screen, R.id.confirm_password, "gaston2024");
        // This answer would allow the next step, yet no profile screen may open after leaving.
        leaveBeforeTheAnswer(screen, "checkUnicity -> ");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Validates the step shown and leaves it at once; the server's answer then reaches the looper. */
    private static void leaveBeforeTheAnswer(Activity screen, String answer) {
        // The count is taken before the click, so only the answer line logged for this click ends
        // the wait below.
        int before = AppRun.settledLogCount(answer);
        screen.findViewById(R.id.btn_validate).performClick();
        screen.onBackPressed();
        // Waits, limit 20, for the answer's log line; that line being logged does not yet mean the
        // app has handled the answer.
        assertTrue(AppRun.until(() -> AppRun.logCount(answer) > before, 20));
        AppRun.until(() -> false, 1); // the answer reaches the main looper
        // Still on the mode chooser: the late answer neither moved the steps nor showed another
        // one.
        assertTrue(shownFragment(screen) instanceof RegistrationModeFragment);
    }

    private Activity chooseMode(int modeButton) {
        Activity screen = open(RegistrationActivity.class);
        screen.findViewById(modeButton).performClick();
        idle();
        return screen;
    }

    /** Passes the device check: the address and password step slides in. */
    private static Activity deviceStep(Activity screen, String serialNumber, String key) {
        type(screen, R.id.deviceSerialNb, serialNumber);
        type(screen, R.id.deviceKey, key);
        screen.findViewById(R.id.btn_validate).performClick();
        // The key block hiding marks the end of the device step; follow returns whichever screen
        // is then shown.
        screen = AppRun.follow(screen, a -> !a.findViewById(R.id.layoutKeyValidation).isShown(), 20);
        assertTrue(screen.findViewById(R.id.layoutUserRegistration).isShown());
        return screen;
    }

    /** Types the password twice and passes the address check: the user profile opens. */
    private static Activity passwordStep(Activity screen, String password) {
        type(screen, R.id.password, password);
        type(screen, R.id.confirm_password, password);
        screen.findViewById(R.id.btn_validate).performClick();
        // The address check runs on the server, so this waits, limit 20, for the user profile
        // screen.
        screen = AppRun.follow(screen, a -> a instanceof RegisterUserProfileActivity, 20);
        assertTrue(String.valueOf(screen), screen instanceof RegisterUserProfileActivity);
        return screen;
    }

    /** Logs out as ConfirmLogoutDialog does, then logs in on the home screen's login form. */
    private void logsInAgainFromTheHomeScreen(String email, String password) {
        // Clearing the token and the credentials makes the launch below end on the home screen, as
        // with nothing stored.
        Session.getInstance(app).setToken("");
        User.getInstance(app).setEmailAddress("");
        User.getInstance(app).setPassword("");
        Activity screen = AppRun.follow(AppRun.launch(), a -> a instanceof Login2Activity, 20);
        // btn_connection brings up the login form, whose fields share their ids with registration;
        // idle applies that change.
        screen.findViewById(R.id.btn_connection).performClick();
        idle();
        type(screen, R.id.mailAddress, email);
        type(screen, R.id.password, password);
        screen.findViewById(R.id.btnValidate).performClick();
        screen = AppRun.follow(screen, a -> a instanceof Localisation, 30);
        assertTrue(String.valueOf(screen), screen instanceof Localisation);
    }

    /** Marie invites the guest to her tracker 4031527; the key is read from the mail in the outbox. */
    private String invitationFromMarie(String guest) throws Exception {
        UserModel marie = new UserModel();
        marie.setEmailAddress("marie.martin@example.org");
        marie.setPassword("marie2024");
        // A one-element array lets the listener lambdas hand back the response, which a local
        // variable could not; answer[0] is cleared between requests so each await waits for its
        // own answer.
        JSONObject[] answer = new JSONObject[1];
        new LoginRequest(app).addParams(marie).addResponseListener(r -> answer[0] = r).send();
        await(() -> answer[0] != null);
        // The login answer's sessionToken goes unchanged into the invitation's Authorization
        // header.
        String token = answer[0].getString("sessionToken");
        answer[0] = null;
        new SendInvitationRequest(app).addHeader("Authorization", token)
                .addQueryParams("4031527", guest).addResponseListener(r -> answer[0] = r).send();
        await(() -> answer[0] != null);

        Path mail;
        try (Stream<Path> mails = Files.list(Paths.get("target/outbox"))) {
            // Several mails to one guest may exist; max keeps the file with the greatest name, and
            // get() throws if none matches.
            mail = mails.filter(p -> p.getFileName().toString().endsWith("-" + guest + ".txt"))
                    .max(Path::compareTo).get();
        }
        // \S+ takes the key up to the first whitespace after the label.
        Matcher key = Pattern.compile("Invitation key: (\\S+)").matcher(Files.readString(mail));
        assertTrue(key.find());
        return key.group(1);
    }

    /** Validates the step shown: the message comes and nothing further opens. */
    private static void validateForToast(Activity screen, int message) {
        String text = screen.getString(message);
        int before = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btn_validate).performClick();
        // Waits until a new toast with exactly this text is the latest one; a toast with other
        // text does not end the wait.
        Activity shown = AppRun.follow(screen,
                a -> ShadowToast.shownToastCount() > before && text.equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // The same activity is still shown: validation did not navigate.
        assertSame(screen, shown);
    }

    /**
     * Every profile gets the same last name, phone and address; only the first name varies, and
     * the Patient check reads it back.
     */
    private static void fillProfile(Activity screen, String firstname) {
        type(screen, R.id.firstName, firstname);
        type(screen, R.id.lastName, "Moreau");
        type(screen, R.id.mobilePhoneNumber, "0611111111");
        type(screen, R.id.addressStreetNb, "8");
        type(screen, R.id.addressStreetName, "rue de la Paix");
        type(screen, R.id.addressPostalCode, "75002");
        type(screen, R.id.addressCity, "Paris");
    }

    private Activity open(Class<? extends Activity> screen) {
        return AppRun.open(new Intent(app, screen));
    }

    private static EditText type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        return field;
    }

    private static Fragment shownFragment(Activity screen) {
        // The registration steps are fragments swapped in this container; the one found is the
        // step now shown.
        return ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.registration_fragment_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails the test if the condition is not met within limit 20.
     */
    private static void await(BooleanSupplier done) {
        assertTrue(AppRun.until(done, 20));
    }

}
