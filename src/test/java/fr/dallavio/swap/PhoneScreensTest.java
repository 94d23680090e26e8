/*
 * Drives the two call-placing screens and reads what they start from the application's shadow,
 * where each getNextStartedActivity call pops one entry from the queue of started activities. Each
 * test ends by finding the queue empty, which is how "exactly one call" is proved.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screens that place a phone call: WebActivityPhone (from a notification) and PhoneCall. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one permission both screens need: the same array is granted, compared with the request
     * and passed back as the result.
     */
    private static final String[] CALL = {Manifest.permission.CALL_PHONE};

    @Test
    public void webActivityPhoneShowsThePortalAndCallsTheNotifiedNumberOnceAllowedAndOnce() {
        // The number comes in the "message" extra, as from the notification; setup() takes the
        // screen through create, start and resume.
        ActivityController<WebActivityPhone> screen = Robolectric.buildActivity(WebActivityPhone.class,
                new Intent(app, WebActivityPhone.class).putExtra("message", "0611223344")).setup();
        Activity web = screen.get();

        WebView view = web.findViewById(R.id.web);
        assertEquals("https://app.webportal.example/", shadowOf(view).getLastLoadedUrl());
        assertEquals(MyAppWebViewClient.class, shadowOf(view).getWebViewClient().getClass());
        assertArrayEquals(CALL, shadowOf(web).getLastRequestedPermission().requestedPermissions);
        // the asking screen, and no call: a phone refuses one without the permission
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(CALL);
        // 1348 is the request code the screen asks with; the grant is set on the shadow first so
        // the phone's permission state agrees with the answer delivered.
        web.onRequestPermissionsResult(1348, CALL, new int[]{PackageManager.PERMISSION_GRANTED});
        assertCalled("tel:0611223344");

        screen.recreate(); // as on a rotation: no second call
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void phoneCallCallsTheStoredNumberOnceAndNoneWithoutOne() {
        shadowOf(app).grantPermissions(CALL);
        // No number is stored yet, so opening the screen must start nothing.
        AppRun.open(new Intent(app, PhoneCall.class));
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit() writes the number, in file "patientSwap" under key "phoneNumber", before the
        // next open reads it.
        app.getSharedPreferences("patientSwap", Context.MODE_PRIVATE).edit().putString("phoneNumber", "0622334455").commit();
        AppRun.open(new Intent(app, PhoneCall.class));
        assertCalled("tel:0622334455");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Pops the next started activity and checks that it is a direct call (ACTION_CALL) to the
     * given tel: URI.
     */
    private void assertCalled(String number) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }
}
