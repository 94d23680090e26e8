/*
 * Asks Firebase for the refreshed FCM token and discards it; MyAppWebViewClient's fcm() registers
 * a changed token on a later portal page.
 */
package fr.dallavio.swap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh()
    {
        // Fetch the refreshed FCM token.
        FirebaseInstanceId.getInstance().getToken();
    }
}
