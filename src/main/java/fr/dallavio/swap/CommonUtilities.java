package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {



    static final String SERVER_URL = "http://push-service.example/gcm_server_php/register.php";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "Swap GCM";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION ="fr.dallavio.swap.DISPLAY_MESSAGE";

    /**
     * Intent used to display an article
     */
    static final String DISPLAY_ARTICLE_ACTION ="fr.dallavio.swap.DISPLAY_ACTION";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_ARTICLE = "article";

    /**
     * Position extras are stored as double and time as int, so receivers must read them with
     * matching types.
     */
    static final String EXTRA_LONG = "lng";
    static final String EXTRA_LAT = "lat";
    static final String EXTRA_TIME = "time";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Both display methods use the same action, so one receiver handles both. Plain messages
        // carry no position or time extras.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Notifies UI to display a message along with a position and a time.
     */
    static void displayMessageBrod(Context context, String message,double lat,double lng, int time ) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_LAT, lat);
        intent.putExtra(EXTRA_LONG, lng);
        intent.putExtra(EXTRA_TIME, time);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
