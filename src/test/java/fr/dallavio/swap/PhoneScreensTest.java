package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens that place a phone call: WebActivityPhone (from a notification) and PhoneCall. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webActivityPhoneShowsThePortalAndCallsTheNotifiedNumber() {
        Activity web = AppRun.open(new Intent(app, WebActivityPhone.class).putExtra("message", "0611223344"));

        WebView view = web.findViewById(R.id.web);
        assertEquals("https://app.webportal.example/", shadowOf(view).getLastLoadedUrl());
        assertEquals(MyAppWebViewClient.class, shadowOf(view).getWebViewClient().getClass());
        assertCalled("tel:0611223344");
    }

    @Test
    public void phoneCallCallsTheStoredNumberOnceAndNoneWithoutOne() {
        AppRun.open(new Intent(app, PhoneCall.class));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.getSharedPreferences("patientSwap", Context.MODE_PRIVATE).edit().putString("phoneNumber", "0622334455").commit();
        AppRun.open(new Intent(app, PhoneCall.class));
        assertCalled("tel:0622334455");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertCalled(String number) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }
}
