/*
 * Drives the profile, device and notifications settings pages through the Steps helpers, the way a
 * user would. It checks what the app shows (toasts, summaries, dialogs), what it keeps in its
 * singletons and the "notif" shared preferences, and what the server ends up holding. Several
 * tests wrap edits in late(), which stops the app's request queue so the page can be left or saved
 * before any answer; when the queue restarts, the answer must still be stored and toasted. Server
 * state is read back with a fresh AuthUserRequest through server() and home(), so those checks see
 * only what the app actually sent.
 */
package fr.dallavio.swap.settings;

import static fr.dallavio.swap.settings.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.preference.*;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fr.dallavio.swap.*;
import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.custom.preferences.UpdateItemPreference;
import fr.dallavio.swap.models.*;
import fr.dallavio.swap.singletons.*;

/** The profile, device and notifications pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Steps.PhoneGeocoder.class)
public class SettingsPagesTest {

    @Test
    public void aConfirmedValidChangeIsSavedOnTheServerAndStored() {
        SettingsProfileFragment profile = page(settings("alice.roux@example.org", "alice2024"),
                R.id.btnProfile, SettingsProfileFragment.class);
        ListView fields = open(profile, "key_ps_update_user_profile");
        UpdateItemPreference firstname = (UpdateItemPreference) profile.findPreference("key_txt_pref_user_firstname");
        assertEquals("Alice", firstname.getText());

        // Saving the unchanged name must give the no-change toast, and a name with a digit must be
        // refused with the format toast.
        edit(fields, firstname, "Alice");
        toast(R.string.pref_modif_none);
        edit(fields, firstname, "4lice");
        toast(R.string.wrong_format);
        assertEquals("Alice", firstname.getSummary());
        // the wrong first name was not kept
        edit(fields, profile.findPreference("key_txt_pref_user_city"), "Bordeaux");
        toast(R.string.pref_modif_none);

        // the page is left before the answer, which is still stored and told
        late(() -> {
            edit(fields, firstname, "Alicia");
            leave(profile);
        });
        // This toast only comes once late() has restarted the queue and the answer is handled,
        // with the page already closed.
        toast(R.string.pref_modif_done);
        assertEquals("Alicia", User.getInstance(app()).getModel().getFirstname());
        // The relaunch logs in again from the stored credentials, so the new name must have been
        // stored and not merely displayed.
        assertTrue(relaunch() instanceof Localisation);
        assertEquals("Alicia", User.getInstance(app()).getModel().getFirstname());
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightPasswordAndAValidConfirmedOne() {
        SettingsProfileFragment profile = page(settings("denis.roux@example.org", "denis2024"),
                R.id.btnProfile, SettingsProfileFragment.class);
        tap(profile, "key_ps_mod_pass");
        Dialog dialog = dialog();

        // Each fill first resets the toasts, so each check sees only the answer to its own
        // attempt: wrong current password, mismatched confirmation, then a new password too short.
        fill(dialog, "wrong2024", "nouveau2025", "nouveau2025");
        toast(R.string.incorrect_password);
        fill(dialog, "denis2024", "nouveau2025", "nouveau2026");
        toast(R.string.password_confirmation_failed);
        fill(dialog, "denis2024", "court", "court");
        toast(R.string.error_password_format);

        late(() -> {
            fill(dialog, "denis2024", "nouveau2025", "nouveau2025");
            // back, then home, while the change is pending
            dialog.onBackPressed();
            // Saves the activity's state as when the app goes home, while the queue is still
            // stopped and the change is unanswered.
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(profile.getActivity(), new Bundle());
        });
        toast(R.string.pref_modif_done);
        // The dialog must be gone once the change has gone through, even though back was pressed
        // while it waited.
        assertFalse(dialog.isShowing());
        assertEquals("nouveau2025", User.getInstance(app()).getModel().getPassword());
        // the launch logs in with the new password
        Session.getInstance(app()).setToken("");
        assertTrue(relaunch() instanceof Localisation);
    }

    @Test
    public void thePatientIsSavedAndTheHomeFollowsANewAddress() throws Exception {
        SettingsDeviceFragment device = page(settings("alice.roux@example.org", "alice2024"),
                R.id.btnDevice, SettingsDeviceFragment.class);
        ListView fields = open(device, "key_ps_update_ppc_profile");
        UpdateItemPreference city = (UpdateItemPreference) device.findPreference("key_txt_pref_ppc_city");
        assertEquals("Bordeaux", city.getText());

        // The doctor's name is saved straight away and confirmed with the done toast.
        edit(fields, device.findPreference("key_txt_pref_ppc_doc_name"), "Dr Faure");
        toast(R.string.pref_modif_done);
        // the page is left before the answer
        late(() -> {
            // The new city goes through the geocoder; PhoneGeocoder answers for Toulouse, and its
            // coordinates must become the patient's home.
            edit(fields, city, "Toulouse");
            leave(device);
        });
        toast(R.string.pref_modif_done);
        AddressModel home = Patient.getInstance(app()).getModel().getAddress();
        // These are the exact values PhoneGeocoder returns, compared within 1e-9.
        assertEquals(43.6045, home.getLat(), 1e-9);
        assertEquals(1.444, home.getLng(), 1e-9);

        // Reads the server's copy rather than the app's cached model, so the doctor and the city
        // must really have been sent.
        JSONObject patient = server().getJSONObject("patient");
        assertEquals("Dr Faure", patient.getJSONObject("doctor").getString("name"));
        JSONObject address = patient.getJSONObject("address");
        assertEquals("Toulouse", address.getString("city"));
        // the alert settings are sent back as they were
        assertEquals(300, address.getInt("GeoF"));
        assertEquals("08h00_20h00", address.getString("TimeF"));
    }

    @Test
    public void theAdminDeletesACaregiverAndInvitesSomeoneElse() throws Exception {
        SettingsDeviceFragment device = page(settings("alice.roux@example.org", "alice2024"),
                R.id.btnDevice, SettingsDeviceFragment.class);
        ListView access = open(device, "key_ps_mod_access");
        PreferenceCategory caregivers = (PreferenceCategory) device.findPreference("key_pcat_list_caregivers");
        // The caregivers category starts with five entries, and the one at index 1 is the
        // caregiver deleted below.
        assertEquals(5, caregivers.getPreferenceCount());
        assertEquals("Chloé Roux", caregivers.getPreference(1).getTitle());

        // The delete button sits inside the row view, so the row is built from the adapter at the
        // preference's list position and its button is clicked.
        access.getAdapter().getView(position(access, caregivers.getPreference(1)), null, access)
                .findViewById(R.id.btn_del_caregiver).performClick();
        idle();
        // Resetting after the tap makes the deletion toast below come from the confirmation
        // dialog.
        ShadowToast.reset();
        press(dialog(), Dialog.BUTTON_POSITIVE);
        toast(R.string.caregiver_deleted);
        assertEquals(4, caregivers.getPreferenceCount());

        // Each sent mail is a file in target/outbox whose name ends with the recipient's address;
        // counting them first makes the check relative to mails from earlier runs.
        File outbox = new File("target/outbox");
        FilenameFilter toGilles = (folder, name) -> name.endsWith("gilles.roux@example.org.txt");
        int mailed = outbox.list(toGilles).length;
        tap(access, device.findPreference("key_pref_send_invitation"));
        Dialog invitation = dialog();
        // Inviting one's own address and a malformed address must each be refused with its own
        // toast before a valid address is accepted.
        fill(invitation, "alice.roux@example.org");
        toast(R.string.error_email_identic);
        fill(invitation, "gilles.roux@example");
        toast(R.string.error_email_format);
        fill(invitation, "gilles.roux@example.org");
        assertFalse(invitation.isShowing());
        toast(R.string.pref_invit_send_done);
        File[] mails = outbox.listFiles(toGilles);
        // After sorting by name, the entry at the old count is taken as the mail just sent, and
        // its text must hold an invitation key.
        Arrays.sort(mails);
        assertEquals(mailed + 1, mails.length);
        assertTrue(new String(Files.readAllBytes(mails[mailed].toPath()), "UTF-8").contains("Invitation key: INV-"));

        // The contacts reloaded at the next launch must no longer include the deleted caregiver.
        relaunch();
        for (ContactModel c : Contact.getInstance(app()).getAll()) {
            assertNotEquals("chloe.roux@example.org", c.getEmailAddress());
        }
    }

    @Test
    public void aCaregiverWhoIsNotAdminAndTheDemoAccountGetTheirDialogs() {
        SettingsActivity settings = settings("bruno.roux@example.org", "bruno2024");
        tap(page(settings, R.id.btnDevice, SettingsDeviceFragment.class), "key_ps_mod_access");
        // A caregiver who is not admin gets the not-admin dialog on the access screen and is left
        // on the menu.
        assertEquals(app().getString(R.string.notAdmin), title(dialog()));
        assertTrue(shownPage(settings) instanceof SettingsMenuFragment);

        // the demo accounts may look but not change
        String demo = app().getString(R.string.demo);
        // Each demo account gets the demo-titled dialog on every guarded entry of the device and
        // profile pages, and stays on the menu.
        settings = settings("trial@sample-app.example", "trial2024");
        tap(page(settings, R.id.btnDevice, SettingsDeviceFragment.class), "key_ps_update_ppc_profile");
        assertEquals(demo, title(dialog()));
        tap(page(settings, R.id.btnDevice, SettingsDeviceFragment.class), "key_ps_mod_access");
        assertEquals(demo, title(dialog()));
        settings = settings("sample.user@company.example", "sample2024");
        SettingsProfileFragment profile = page(settings, R.id.btnProfile, SettingsProfileFragment.class);
        tap(profile, "key_ps_mod_pass");
        assertEquals(demo, title(dialog()));
        tap(profile, "key_ps_update_user_profile");
        assertEquals(demo, title(dialog()));
        assertTrue(shownPage(settings) instanceof SettingsMenuFragment);
        settings = settings("demo@sample.example", "demosample2024");
        tapText(row(settings, 0));
        Geofencing zone = next(settings, Geofencing.class);
        // For a demo account, saving the walking zone must close the screen and show the demo
        // toast.
        zone.findViewById(R.id.btn_update_user_profile).performClick();
        assertTrue(zone.isFinishing()); // at once: nothing is sent
        toast(R.string.demo_txt);
    }

    @Test
    public void aRefusedChangeIsToldOnEachRowAndOnceThePageIsLeft() {
        SettingsActivity settings = settings("emma.roux@example.org", "emma2024");
        // a session the server no longer knows: each change is refused
        Session.getInstance(app()).setToken("expired");
        // Child 1 of each of the three notification rows is its switch. With the stale token each
        // click is refused and toasted, and leaving lets row() reopen the page from the menu for
        // the next row.
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            row(settings, i).getChildAt(1).performClick();
            toast(R.string.pref_modif_failed);
            leave(shownPage(settings));
        }
        // Each pair is the screen key and city field of the page at the same index in pages:
        // profile first, then device.
        String[][] keys = {{"key_ps_update_user_profile", "key_txt_pref_user_city"}, {"key_ps_update_ppc_profile", "key_txt_pref_ppc_city"}};
        int[] pages = {R.id.btnProfile, R.id.btnDevice};
        for (int i = 0; i < 2; i++) {
            PreferenceFragment page = page(settings, pages[i], PreferenceFragment.class);
            ListView fields = open(page, keys[i][0]);
            Preference city = page.findPreference(keys[i][1]);
            // The refusal must still be toasted after the page is closed before the answer comes.
            late(() -> {
                edit(fields, city, "Pau");
                leave(page);
            });
            toast(R.string.pref_modif_failed);
        }
    }

    /** Back to the menu, once the page's animation is over. */
    private static void leave(Fragment page) {
        page.getActivity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Does the steps while the app's requests wait, then lets them go: the server answers late. */
    private static void late(Runnable steps) {
        // The queue is a private field of ApplicationController, so it is read by reflection; once
        // stopped, requests made by the steps stay queued and unsent.
        RequestQueue queue = ReflectionHelpers.getField(ApplicationController.getInstance(app()), "requestQueue");
        queue.stop();
        try {
            steps.run();
        } finally {
            // Restarting in finally keeps a failing step from leaving the queue stopped for the
            // rest of the test.
            queue.start();
        }
    }

    /** Fills the dialog's fields (password or email) and confirms. */
    private static void fill(Dialog dialog, String... texts) {
        // The reset makes the caller's toast check match only a toast from this attempt.
        ShadowToast.reset();
        int[] fields = {R.id.currentPassword, R.id.newPassword, R.id.confirmNewPassword};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) dialog.findViewById(texts.length == 1 ? R.id.email_address : fields[i])).setText(texts[i]);
        }
        press(dialog, Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void theWalkingZoneRadiusAndSwitchAreSent() throws Exception {
        SettingsActivity settings = settings("emma.roux@example.org", "emma2024");
        tapText(row(settings, 0));
        Geofencing zone = next(settings, Geofencing.class);
        SeekBar slider = zone.findViewById(R.id.seekbarvalue);
        TextView radius = zone.findViewById(R.id.textView1);
        // A position below 3 is raised to 3, and both shown labels match 50 m per step: 3 × 50 =
        // 150 and 8 × 50 = 400.
        slider.setProgress(1);
        assertEquals(3, slider.getProgress());
        assertEquals("150 m", radius.getText().toString());
        slider.setProgress(8);
        assertEquals("400 m", radius.getText().toString());
        zone.findViewById(R.id.btn_update_user_profile).performClick();
        // The screen finishes once the radius is saved; until keeps the app running so the
        // server's copy can be checked next.
        assertTrue(until(zone::isFinishing));
        assertEquals(400, home().getInt("GeoF"));

        // shown on at the next launch; switched off: stored, sent as 0
        Switch on = (Switch) row(settings("emma.roux@example.org", "emma2024"), 0).getChildAt(1);
        assertTrue(on.isChecked());
        on.performClick();
        // The switch state is kept in the "notif" preferences as a string, not a boolean.
        assertEquals("false", notif("geofencing"));
        assertTrue(until(() -> home().optInt("GeoF") == 0));
    }

    @Test
    public void theLowBatterySwitchAndThresholdAreSent() throws Exception {
        LinearLayout battery = row(settings("emma.roux@example.org", "emma2024"), 1);
        // alert off: a threshold picked is kept for later but not sent
        answered(battery, () -> choose(battery, 1));
        assertEquals(0, home().getInt("BatN"));
        // Turning the alert on sends the threshold picked while it was off (item 1, 10); items 0
        // and 2 then send 5 and 20.
        answered(battery, () -> battery.getChildAt(1).performClick());
        assertEquals("true", notif("batteriefencing"));
        assertEquals(10, home().getInt("BatN"));
        answered(battery, () -> choose(battery, 0));
        assertEquals(5, home().getInt("BatN"));
        answered(battery, () -> choose(battery, 2));
        assertEquals(20, home().getInt("BatN"));
        // The last threshold is also kept locally as a string.
        assertEquals("20", notif("batteriefencingValue"));
    }

    @Test
    public void theHoursPickersRefuseAnEndBeforeTheStart() throws Exception {
        LinearLayout hours = row(settings("emma.roux@example.org", "emma2024"), 2);
        // a drag after a scroll that cancelled the touch opens nothing
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            hours.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        // The cancelled gesture must leave the time alert off.
        assertEquals("false", notif("timefencing"));
        answered(hours, () -> {
            tapText(hours);
            TimePickerDialog start = (TimePickerDialog) dialog();
            // The start is set to 08:30 and confirmed, which opens the end picker next.
            start.updateTime(8, 30);
            press(start, Dialog.BUTTON_POSITIVE);
            TimePickerDialog end = (TimePickerDialog) dialog();
            TimePicker picker = end.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
            // An end of 7, before the 8:30 start, is refused with a toast and moved to a later
            // hour.
            picker.setHour(7);
            toast(R.string.inconsistent_time_fencing);
            assertTrue(picker.getHour() > 8);
            picker.setHour(18);
            picker.setMinute(0);
            press(end, Dialog.BUTTON_POSITIVE);
        });
        // The hours are sent as start then end, each written HHhMM, joined by an underscore.
        assertEquals("08h30_18h00", home().getString("TimeF"));

        Switch on = (Switch) hours.getChildAt(1);
        answered(hours, on::performClick);
        assertEquals("true", notif("timefencing"));
        answered(hours, on::performClick);
        assertEquals("false", notif("timefencing"));
        // Switching the alert off sends the all-zero range.
        assertEquals("00h00_00h00", home().getString("TimeF"));
    }

    /**
     * Tapping the row's text opens the threshold list; the item is clicked with the same value as
     * its position and its id.
     */
    private static void choose(LinearLayout battery, int item) {
        tapText(battery);
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Does the step and waits for the answer, which redraws the row's text. */
    private static void answered(LinearLayout row, Runnable step) {
        // The row's text is a WebView. Its last loaded data is compared by reference, so any
        // reload counts as a redraw, even with equal content.
        WebView text = (WebView) row.getChildAt(0);
        Object shown = shadowOf(text).getLastLoadData();
        step.run();
        // The reload comes with the answer; if it never comes, the assertion fails.
        assertTrue(until(() -> shadowOf(text).getLastLoadData() != shown));
    }

    private static String notif(String key) {
        // Mode 0 is MODE_PRIVATE; the result is null when the key was never written.
        return app().getSharedPreferences("notif", 0).getString(key, null);
    }
}
