/*
 * Checks the tab bar, the settings menu, the info page and what it opens, the logout and the
 * articles tab. Each test signs in through Steps and follows the activities the app starts, so it
 * keeps no state of its own between tests. Signing in empties the session token, so every launch
 * logs in with the account the test names.
 */
package fr.dallavio.swap.settings;

import static fr.dallavio.swap.settings.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.widget.*;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import fr.dallavio.swap.*;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;

/** The tab bar, the settings menu, the info page, the logout and the articles tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Steps.PhoneGeocoder.class)
public class SettingsTest {

    @Test
    public void theTabBarMarksTheCurrentTabAndOpensTheOthers() {
        Activity shown = signIn("bruno.roux@example.org", "bruno2024");
        int[] tabs = {R.id.btnMap, R.id.btnContacts, R.id.btnArticles, R.id.btnSettings};
        int[] on = {R.drawable.icon_menu_map_on, R.drawable.icon_menu_contacts_on,
                R.drawable.icon_menu_articles_on, R.drawable.icon_menu_settings_on};
        Class<?>[] screens = {Localisation.class, ContactsActivity.class, ArticlesActivity.class, SettingsActivity.class};
        // Each opened screen must draw its own tab in the "on" drawable, checked by the resource
        // id the drawable was created from.
        for (int i = 0; i < tabs.length; i++) {
            shown = tab(shown, tabs[i], screens[i].asSubclass(Activity.class));
            ImageButton current = shown.findViewById(tabs[i]);
            assertEquals(on[i], shadowOf(current.getDrawable()).getCreatedFromResId());
        }
        // in settings, the tab brings the menu back
        page(shown, R.id.btnInfo, SettingsInfoFragment.class);
        shown.findViewById(R.id.btnSettings).performClick();
        idle();
        assertTrue(shownPage(shown) instanceof SettingsMenuFragment);
    }

    @Test
    public void theMenuOpensEachPageAndBackReturnsToIt() {
        SettingsActivity settings = settings("bruno.roux@example.org", "bruno2024");
        int[] buttons = {R.id.btnProfile, R.id.btnDevice, R.id.btnNotif, R.id.btnInfo};
        Class<?>[] pages = {SettingsProfileFragment.class, SettingsDeviceFragment.class,
                SettingsNotificationsFragment.class, SettingsInfoFragment.class};
        // Each menu button must show its page, visible, and back must return to the menu; one more
        // back from the menu finishes the activity.
        for (int i = 0; i < buttons.length; i++) {
            Fragment page = page(settings, buttons[i], Fragment.class);
            assertTrue(pages[i].isInstance(page) && page.isVisible());
            settings.onBackPressed();
            idle();
            assertTrue(shownPage(settings) instanceof SettingsMenuFragment);
        }
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void infoShowsTheTrackerAndVersionsAndOpensTheTutorialTheUpdateAndTheStaffsScan() {
        SettingsActivity settings = settings("bruno.roux@example.org", "bruno2024");
        SettingsInfoFragment info = page(settings, R.id.btnInfo, SettingsInfoFragment.class);
        // Each key, prefixed with "key_", names an info preference whose summary must equal the
        // text at the same index.
        String[] keys = {"mail", "device", "version", "version_swap", "version_hard"};
        String[] shown = {"bruno.roux@example.org", "SWAP009001", "1.0", "3.2.1", "4.3.2"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(shown[i], info.findPreference("key_" + keys[i]).getSummary());
        }
        tap(info, "key_pref_tutorial");
        next(settings, TutorialActivity.class);
        tap(info, "key_maj");
        // For this account the update entry opens the update dialog activity; for the staff
        // account below it opens the device scan instead.
        Activity update = next(settings, BLE_maj_dialog.class);
        update.findViewById(R.id.ble_maj_ok).performClick();
        assertTrue(update.isFinishing());

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned on before the staff account reaches the update entry.
        shadowOf(bluetooth).setEnabled(true);
        settings = settings("staff.user@company.example", "staff2024");
        tap(page(settings, R.id.btnInfo, SettingsInfoFragment.class), "key_maj");
        Activity scan = next(settings, DeviceScanActivity.class);
        BluetoothDevice tracker = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:01");
        shadowOf(tracker).setName("SWAP");
        BluetoothAdapter.LeScanCallback scanner = shadowOf(bluetooth).getSingleLeScanCallback();
        // Two results from the same tracker must make one row, and the device without a name is
        // listed as well, giving two rows; the named one reads as name, newline, address.
        scanner.onLeScan(tracker, -60, new byte[0]);
        scanner.onLeScan(tracker, -58, new byte[0]);
        scanner.onLeScan(ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:02"), -80, new byte[0]);
        ListAdapter found = ((ListView) scan.findViewById(R.id.device_list)).getAdapter();
        assertEquals(2, found.getCount());
        assertEquals("SWAP\nC0:FF:EE:00:00:01", found.getItem(0));
    }

    @Test
    public void logoutAsksForConfirmationThenForgetsTheSession() {
        SettingsActivity settings = settings("bruno.roux@example.org", "bruno2024");
        String token = Session.getInstance(app()).getToken();
        settings.findViewById(R.id.btnLogout).performClick();
        idle();
        // Cancelling must keep the token and start no screen.
        press(dialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals(token, Session.getInstance(app()).getToken());
        assertFalse(screenOpened());

        settings.findViewById(R.id.btnLogout).performClick();
        idle();
        press(dialog(), Dialog.BUTTON_POSITIVE);
        next(settings, Login2Activity.class);
        // Confirming empties the token, email and password, so the next launch stops at the login
        // screen.
        assertEquals("", Session.getInstance(app()).getToken());
        assertEquals("", User.getInstance(app()).getEmailAddress());
        assertEquals("", User.getInstance(app()).getModel().getPassword());
        assertTrue(relaunch() instanceof Login2Activity);
    }

    @Test
    public void theArticlesTabShowsTheLastArticleThenANewOneAsItArrives() {
        // location allowed: the map behind draws, and takes the push messages too
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity map = signIn("bruno.roux@example.org", "bruno2024");
        push("La marche du matin");
        TextView text = tab(map, R.id.btnArticles, ArticlesActivity.class).findViewById(R.id.article_text);
        // The tab shows the article pushed before it opened, and a later push updates the screen
        // already open.
        assertEquals("La marche du matin", text.getText().toString());
        push("Bien dormir l'été");
        assertEquals("Bien dormir l'été", text.getText().toString());
    }

    /** A push message for this install, carrying an article. */
    private static void push(String article) {
        // The data carries this install's Firebase token under regId and the article text under
        // article.
        Map<String, String> data = Map.of("regId", FirebaseInstanceId.getInstance().getToken(), "article", article);
        // Robolectric creates the service and the message goes straight to onMessageReceived; idle
        // then runs whatever it posted to the main thread.
        Robolectric.setupService(FCMIntentService.class).onMessageReceived(new RemoteMessage("push", data));
        idle();
    }

    private static boolean screenOpened() {
        // Drains every start recorded since the last call, so earlier starts count too; only
        // intents with a component count as an opened screen.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return true;
            }
        }
        return false;
    }
}
