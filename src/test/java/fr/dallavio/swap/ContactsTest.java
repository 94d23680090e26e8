/*
 * Drives the contacts screens end to end under Robolectric against the stub server: each test
 * stores credentials in User, launches through AppRun until the map appears, and clicks its way to
 * the contacts list or its editor. The helpers contacts, editor, open and fill chain these steps,
 * and each returns the screen now shown, which the next step takes. Assertions read the rows
 * inside R.id.gris, the intents a click starts, toasts and dialogs, the stub server log, and the
 * shared contacts stored in SharedPreferences, also after a relaunch.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.dallavio.swap.models.Shared_contactsModel;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.Shared_contacts;
import fr.dallavio.swap.singletons.User;

/**
 * The contacts screens as the app reaches them: a launch with stored credentials, the map's tab
 * bar, then the contacts' add button. Accounts and devices of stubs/seed.json (issue 8): Lucie's
 * device is only read, Jean's shared contacts are changed, one contact per test.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The Robolectric application, used to grant permissions, read started intents and reach the
     * stored singletons.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsCaregiversSharedContactsAndDoctorEachWithSmsAndCall() {
        // A read-only account; the expected list fixes the row order the screen must keep.
        Activity shown = contacts("lucie.roux@example.org", "lucie2024");
        // The empty shared contact gets no row.
        assertEquals(List.of("Compte Démo", "Anne Lambert", "Michel Roux", "Dr Garnier"), rowNames(shown));

        // On a shared-contact row child 1 is the SMS button; the first intent it starts must carry
        // an sms: URI with that contact's number.
        assertEquals("sms:0699887766", click(row(shown, "Anne Lambert").getChildAt(1)).get(0).getDataString());

        // Without the phone permission, the call button asks for it and calls nobody.
        assertFalse(click(row(shown, "Dr Garnier").getChildAt(2)).toString().contains("tel:"));
        // The first press only asks for CALL_PHONE; the test checks request code 1341 and answers
        // with that same code, as the system would.
        assertEquals(1341, shadowOf(shown).getLastRequestedPermission().requestCode);
        String[] phone = {Manifest.permission.CALL_PHONE};
        // A denial must start nothing and show the permission toast.
        shown.onRequestPermissionsResult(1341, phone, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(started().isEmpty());
        assertEquals("Veuillez autoriser l'application à utiliser le téléphone", ShadowToast.getTextOfLatestToast());

        // Robolectric's permission check and the callback result must agree, so the permission is
        // granted before the granted result is delivered; the pending call then goes out.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shown.onRequestPermissionsResult(1341, phone, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = started().get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0247123456", call.getDataString());
        // On this row the call button is child 3, and with the permission held it calls at once.
        assertEquals("tel:0600000001", click(row(shown, "Compte Démo").getChildAt(3)).get(0).getDataString());
    }

    @Test
    public void theDemoAccountGetsItsDialogInsteadOfTheEditor() {
        Activity shown = contacts("demo@demo.example", "demo2024");
        // For the demo account the add button starts no screen and shows the demo alert instead.
        assertTrue(click(shown.findViewById(R.id.ajout_contact)).isEmpty());

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.demo_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theEditorShowsCaregiversReadOnlySharedContactsToDeleteAndOpensTheFourScreens() {
        // In the editor, caregiver rows have one child and cannot be deleted, shared-contact rows
        // have two, and a header row separates the sections.
        Activity shown = editor("lucie.roux@example.org", "lucie2024");
        assertEquals(List.of("Compte Démo", "Contacts partagés", "Anne Lambert", "Michel Roux"), rowNames(shown));
        assertEquals(1, row(shown, "Compte Démo").getChildCount());
        assertEquals(2, row(shown, "Michel Roux").getChildCount());
        // The last row holds the add button and must be visible.
        ViewGroup rows = shown.findViewById(R.id.gris);
        assertTrue(rows.getChildAt(rows.getChildCount() - 1).isShown());

        // Tab buttons and the screens they must open, paired by index.
        int[] buttons = {R.id.maps, R.id.contacts, R.id.soins, R.id.settings};
        Class<?>[] screens = {Localisation.class, ContactsActivity.class, ArticlesActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Intent opened = click(shown.findViewById(buttons[i])).get(0);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void deletingASharedContactRemovesItHereAndOnTheServer() {
        // A second account, whose shared contacts the remaining tests change.
        Activity shown = editor("jean.blanc@example.org", "jean2024");
        // The list opens over the closed editor, whose rows name the old positions.
        Intent list = click(row(shown, "Luc Morel").getChildAt(1)).get(0);
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // click only captured the intent, so the list is opened by hand.
        shown = AppRun.open(list);

        assertTrue(shown instanceof ContactsActivity);
        assertFalse(rowNames(shown).contains("Luc Morel"));
        assertFalse(rowNames(shown).contains("Dr Caron")); // a doctor without phone gets no row
        // Storage must drop the contact at once; the relaunch then checks that the server dropped
        // it too.
        assertTrue(stored().contains("Nadia Benali"));
        assertFalse(stored().contains("Luc Morel"));
        relaunch();
        assertTrue(stored().contains("Nadia Benali"));
        assertFalse(stored().contains("Luc Morel"));
    }

    @Test
    public void changeContactAddsFromThePlusButtonEditsFromANameAndRefusesAnEmptyField() {
        Activity shown = editor("jean.blanc@example.org", "jean2024");
        ViewGroup rows = shown.findViewById(R.id.gris);
        ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0).performClick();
        // follow polls for up to 20 seconds until the form is shown.
        shown = AppRun.follow(shown, a -> a instanceof change_contact, 20);
        assertEquals("Nouveau contact", text(shown, R.id.titre));
        shown = fill(shown, "Petit", "Emma", "0612121212", "Kiné");
        assertTrue(shown instanceof ContactsActivity);
        // A contact stored without _id shows a "?" entry; waiting until it goes means the stored
        // copy now carries an id.
        assertTrue(AppRun.until(() -> !stored().contains("Emma Petit ?"), 10));

        // Edited, then deleted before the next launch: the server follows each step
        String edited = "PUT data.service.example/api/device/sharedContact -> 200";
        String deleted = "POST data.service.example/api/device/sharedContactDelete -> 200";
        // Counts are taken once settled, so requests left in flight by earlier tests are not
        // mistaken for this test's.
        int[] answered = {AppRun.settledLogCount(edited), AppRun.settledLogCount(deleted)};
        shown = fill(open(shown, "Emma Petit"), "Petit", "Emma", "0613131313", "Kiné");
        // Each step must add a new log line within ten seconds.
        assertTrue(AppRun.until(() -> AppRun.logCount(edited) > answered[0], 10));
        shown = editor(shown);
        // Child 1 of a shared-contact row in the editor is its delete button.
        row(shown, "Emma Petit").getChildAt(1).performClick();
        shown = AppRun.follow(shown, a -> a instanceof ContactsActivity, 20);
        assertTrue(AppRun.until(() -> AppRun.logCount(deleted) > answered[1], 10));

        shown = open(shown, "Nadia Benali");
        assertEquals("Benali", text(shown, R.id.nom));
        assertEquals("Nadia", text(shown, R.id.prenom));
        shown = fill(shown, "Benali", "Nadia", "0600112233", "Aide-soignante");
        assertTrue(stored().contains("Nadia Benali 0600112233"));

        List<String> before = stored();
        // An empty first name must keep the form open, show the fill-all-fields toast and leave
        // storage as it was.
        shown = fill(open(shown, "Nadia Benali"), "Benali", "", "0699999999", "Amie");
        assertTrue(shown instanceof change_contact);
        assertEquals(app.getString(R.string.remplir_champs), ShadowToast.getTextOfLatestToast());
        assertEquals(before, stored());

        // After a relaunch the deleted contact stays gone and the edit stays, so both reached the
        // server.
        relaunch();
        assertFalse(stored().contains("Emma Petit"));
        assertTrue(stored().contains("Nadia Benali 0600112233"));
    }

    @Test
    public void anEditedContactKeepsItsIdSoItCanStillBeDeleted() {
        // Edits a seeded contact, then deletes it; the relaunch shows whether the delete, made
        // with the id the edit left, reached the server.
        Activity shown = fill(open(contacts("jean.blanc@example.org", "jean2024"), "Hugo Faure"),
                "Faure", "Hugo", "0688990022", "Neveu");
        shown = editor(shown);
        row(shown, "Hugo Faure").getChildAt(1).performClick();
        AppRun.follow(shown, a -> a instanceof ContactsActivity, 20);
        relaunch();
        assertFalse(stored().contains("Hugo Faure"));
    }

    @Test
    public void aChangeTheServerRefusesIsUndoneHereAndTold() {
        Activity shown = contacts("jean.blanc@example.org", "jean2024");
        List<String> before = stored();
        // The server no longer accepts this token, so each change below is expected to be refused
        // and rolled back.
        Session.getInstance(app).setToken("a session the server has ended");

        Activity editor = editor(shown);
        ViewGroup rows = editor.findViewById(R.id.gris);
        ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0).performClick();
        shown = fill(AppRun.follow(editor, a -> a instanceof change_contact, 20), "Petit", "Léa", "0612121213", "Voisine");
        refused(before);
        shown = fill(open(shown, "Nadia Benali"), "Benali", "Nadia", "0611111111", "Amie");
        refused(before);
        row(editor(shown), "Nadia Benali").getChildAt(1).performClick();
        refused(before);
    }

    private void refused(List<String> before) {
        // Waits until the stored list exists and equals the snapshot, then expects the
        // action_failed toast; resetting toasts keeps the next check from passing on this one.
        assertTrue(AppRun.until(() -> Shared_contacts.getInstance(app).getAll() != null && before.equals(stored()), 10));
        assertEquals(app.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** The app's contacts screen, reached from the map's tab bar after a launch. */
    private Activity contacts(String email, String password) {
        User.getInstance(app).setEmailAddress(email);
        User.getInstance(app).setPassword(password);
        // Credentials are stored before the launch because the splash screen logs in with them; 30
        // seconds allows for that round trip.
        Activity shown = AppRun.follow(AppRun.launch(), a -> a instanceof Localisation, 30);
        shown.findViewById(R.id.btnContacts).performClick();
        return AppRun.follow(shown, a -> a instanceof ContactsActivity, 20);
    }

    private Activity editor(String email, String password) {
        return editor(contacts(email, password));
    }

    private Activity editor(Activity contacts) {
        contacts.findViewById(R.id.ajout_contact).performClick();
        // The list's add button opens the editor.
        return AppRun.follow(contacts, a -> a instanceof modify_contact, 20);
    }

    /** From the contacts screen, through the editor, the change_contact of that name. */
    private Activity open(Activity contacts, String name) {
        Activity shown = editor(contacts);
        // Child 0 of a row is the name; clicking it opens that contact's form.
        row(shown, name).getChildAt(0).performClick();
        return AppRun.follow(shown, a -> a instanceof change_contact, 20);
    }

    private Activity fill(Activity form, String nom, String prenom, String tel, String lien) {
        int[] ids = {R.id.nom, R.id.prenom, R.id.tel, R.id.lien};
        String[] values = {nom, prenom, tel, lien};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(values[i]);
        }
        form.findViewById(R.id.btn_update_user_profile).performClick();
        // Peeks without consuming, so follow still finds and opens the same intent.
        Intent list = shadowOf(app).peekNextStartedActivity();
        // A saved form closes the editor under it too, whose rows name the old positions.
        assertTrue(!form.isFinishing() || (list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Only five seconds: a refused form stays open, and the caller checks which screen came
        // back.
        return AppRun.follow(form, a -> a instanceof ContactsActivity, 5);
    }

    private void relaunch() {
        assertTrue(AppRun.follow(AppRun.launch(), a -> a instanceof Localisation, 30) instanceof Localisation);
    }

    /** Each stored shared contact as "first last", "first last phone" and, without _id, "first last ?". */
    private List<String> stored() {
        List<String> list = new ArrayList<>();
        // getAll returns null while nothing is stored, which would throw here; refused checks for
        // null before calling this.
        for (Shared_contactsModel c : Shared_contacts.getInstance(app).getAll()) {
            String name = c.getFirstname() + " " + c.getLastname();
            list.add(name);
            list.add(name + " " + c.getMobilePhoneNumber());
            if (c.get_id() == null) {
                list.add(name + " ?");
            }
        }
        return list;
    }

    private static List<String> rowNames(Activity screen) {
        List<String> names = new ArrayList<>();
        ViewGroup rows = screen.findViewById(R.id.gris);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows whose first child is not a TextView are skipped.
            View first = ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
            if (first instanceof TextView) {
                names.add(((TextView) first).getText().toString());
            }
        }
        return names;
    }

    private static ViewGroup row(Activity screen, String name) {
        ViewGroup rows = screen.findViewById(R.id.gris);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (row.getChildAt(0) instanceof TextView
                    && name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        // The failure lists the names present, to show what the screen held.
        throw new AssertionError(name + " not in " + rowNames(screen));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view and gives the screens it starts (and none started before). */
    private List<Intent> click(View view) {
        // Drains earlier intents first, so the result holds only what this click started.
        started();
        view.performClick();
        return started();
    }

    private List<Intent> started() {
        // Runs posted main-thread work so the intents it starts are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> list = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            list.add(i);
        }
        return list;
    }

}
