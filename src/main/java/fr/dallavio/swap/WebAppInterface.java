package fr.dallavio.swap;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * JavaScript interface "Android" of the web screens (WebActivity, WebActivityPhone).
 */
public class WebAppInterface {

    private Context mContext;

    public WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Lets the page show a toast: Android.showToast("...").
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
