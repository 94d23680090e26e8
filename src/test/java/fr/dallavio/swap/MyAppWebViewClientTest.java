/*
 * Calls the callbacks of the WebViewClient that WebActivity sets on its WebView directly, with
 * portal URLs, instead of loading pages. For links, a false return from shouldOverrideUrlLoading
 * keeps the page in the view, and a true one goes with an ACTION_VIEW intent carrying the URL. For
 * the map page, cookies set beforehand decide what onPageFinished does: filled-in email and device
 * cookies lead to the patient's phone being stored and the push token being registered and saved,
 * and empty ones leave no token.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web portal's client, as WebActivity sets it on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MyAppWebViewClientTest {

    @Test
    public void careAppLinksStayInTheViewOthersAndPdfsOpenOutside() {
        Activity web = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class));
        WebView view = web.findViewById(R.id.web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Clears intents from opening the screen, so the null check below sees only what the
        // client started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // False lets the WebView load the portal page itself, with no intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://portal.care-app.example/map"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // A foreign host and a PDF on the portal host are both handed to an outside app.
        for (String url : new String[]{"https://www.example.org/aide", "https://portal.care-app.example/docs/notice.pdf"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent outside = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
    }

    @Test
    public void mapPageCookiesRegisterThePushTokenAndStoreThePatientsPhone() throws Exception {
        Activity web = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class));
        WebView view = web.findViewById(R.id.web);
        String map = "https://portal.care-app.example/map";
        // Cookies on the map URL, which onPageFinished reads back.
        CookieManager.getInstance().setCookie(map, "email=henri.dupont@example.org");
        CookieManager.getInstance().setCookie(map, "user_device=SWAP000123");
        SharedPreferences patient = web.getSharedPreferences("patientSwap", Context.MODE_PRIVATE);

        shadowOf(view).getWebViewClient().onPageFinished(view, map);
        // Both effects come after server answers, so the wait covers the stored phone and the
        // logged registration.
        AppRun.follow(web, a -> patient.contains("phoneNumber") && AppRun.serverLog().contains("POST data.care-app.example/api/fcm/register -> 200"), 30);

        assertEquals("0622334455", patient.getString("phoneNumber", null));
        // The saved token is the one Firebase currently reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                web.getSharedPreferences("FCMregId", Context.MODE_PRIVATE).getString("token", null));
        assertTrue(AppRun.serverLog().contains("POST data.care-app.example/api/fcm/register -> 200"));
    }

    @Test
    public void emptyCookiesOfTheMapPageAreSkipped() {
        Activity web = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class));
        WebView view = web.findViewById(R.id.web);
        String map = "https://portal.care-app.example/map";
        CookieManager.getInstance().setCookie(map, "email=");
        CookieManager.getInstance().setCookie(map, "user_device=");

        shadowOf(view).getWebViewClient().onPageFinished(view, map);
        // Checked right after the call: with empty values nothing is registered, so no token is
        // saved.
        assertNull(web.getSharedPreferences("FCMregId", Context.MODE_PRIVATE).getString("token", null));
    }

}
