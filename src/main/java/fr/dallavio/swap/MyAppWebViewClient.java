/*
 * Keeps the portal's own pages inside the WebView and hands other links and PDFs to outside apps.
 * Once the map or application page has loaded, it reads the login cookies. An email cookie
 * triggers fcm(), which compares the FCM token with the one in the "FCMregId" preferences on a
 * worker thread. When the token has changed, fcm() unregisters the old one, registers the new one
 * with the mail address and saves it. A user_device cookie triggers phone(), which fetches the
 * device's phone number into the "patientSwap" preferences unless one is already stored; fcm() can
 * also start that fetch once the device number is known.
 */
package fr.dallavio.swap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import fr.dallavio.swap.controllers.ApplicationController;

import java.util.HashMap;
import java.util.Map;

public class MyAppWebViewClient extends WebViewClient {

    /**
     * The context is used for the preferences and for the Volley queue.
     */
    private Context ctx;
    private volatile String deviceNumber,mailAddress; // read by fcm()'s thread

    public MyAppWebViewClient(Context ctxt) {
        this.ctx = ctxt;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself. Only hosts containing "care-app"
        // stay inside, and any URL containing ".pdf" is handed out, so a PDF on the portal opens
        // in an outside app.
        if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().contains("care-app") && !url.contains(".pdf"))
        {
            return false;
        }

        // Otherwise allow the OS to handle it
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app opens this link: the page stays as it is
        }
        // Returns true in both outcomes, so the WebView does not load the URL itself even when no
        // app could open it.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url){
        String cookies;
        String [] temp;

        // Only URLs that end exactly with the map or application path are read, so one with a
        // trailing slash or a query string is skipped.
        if (url.endsWith("portal.care-app.example/map") || url.endsWith("portal.care-app.example/application")) {
            cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                temp = cookies.split(";"); //separate different cookies
                for (String cookie : temp) {
                    // Each cookie has the form "name=value", possibly with a leading space, and
                    // the value is taken as the text between the first and second "="; for
                    // example, " email=abc" gives "abc". Cookies with no value are skipped.
                    if (cookie.contains("email") && cookie.split("=").length > 1) {
                        String[] temp1 = cookie.split("=");
                        String mail = temp1[1];
                        Log.i("/////user_email", "mail:" + mail);
                        mailAddress = mail;
                        fcm();
                    } else if (cookie.contains("user_device") && cookie.split("=").length > 1) {
                        String[] temp1 = cookie.split("=");
                        String device = temp1[1];
                        Log.i("/////user_device", "device:" + device);
                        deviceNumber = device;
                        phone();
                    }
                }
            }
        }
    }


    private void phone()
    {
        // "x" is the default, so a stored value containing "x" means no number is known yet and
        // the server is asked. Otherwise nothing is sent.
        SharedPreferences  settings = ctx.getSharedPreferences("patientSwap", Context.MODE_PRIVATE);
        String phoneNumber = settings.getString("phoneNumber","x");
        Log.i("/////// phoneNumber : ",""+phoneNumber);
        if (phoneNumber.contains("x"))
            getPhoneNumber();
    }

    public void getPhoneNumber() {
        // The device number comes from the user_device cookie and is appended to the path.
        StringRequest sr = new StringRequest(Request.Method.GET,"https://data.care-app.example/api/phone/"+deviceNumber, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Keeps the text from two characters after the first colon up to the last two
                // characters; for example, {"phone":"123"} gives 123. Errors are ignored, so the
                // stored value stays "x" and the next matching page load asks again.
                Log.i("/////// phoneNumber : ",""+response.substring(response.indexOf(":")+2,response.length()-2));
                SharedPreferences.Editor userPrefsEdit = ctx.getSharedPreferences("patientSwap", Context.MODE_PRIVATE).edit();
                //Stocke le numéro de téléphone
                userPrefsEdit.putString("phoneNumber",response.substring(response.indexOf(":")+2,response.length()-2)).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });
        ApplicationController.getInstance(ctx).addToRequestQueue(sr);
    }

    private void fcm()
    {
        // Runs on a new thread, which is why deviceNumber and mailAddress are volatile.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String RemoteTokenFCM = FirebaseInstanceId.getInstance().getToken(); //get(remote) FCM token
                String LocalTokenFCM = ctx.getSharedPreferences("FCMregId", Context.MODE_PRIVATE).getString("token", "NO_TOKEN"); //get local stored token

                // Only unsubscribe / re-subscribe when the token differs from the local one
                if (RemoteTokenFCM != null && !LocalTokenFCM.equals(RemoteTokenFCM)) { // null until the token is made
                    if (!LocalTokenFCM.equals("NO_TOKEN")) //unsubscribe to local first
                        unSuscribeFCM(LocalTokenFCM);

                    SuscribeFCM(RemoteTokenFCM);

                    // commit writes synchronously on this worker thread. The token is saved right
                    // after the requests are queued, without waiting for them to succeed.
                    ctx.getSharedPreferences("FCMregId", Context.MODE_PRIVATE).edit().putString("token", RemoteTokenFCM).commit(); //save the token locally
                    if (deviceNumber != null) // not set yet when the email cookie comes first
                        getPhoneNumber();
                }
            }
        }).start();


    }

    //*** Unsubscribing from server FCM //
    private void unSuscribeFCM(String token){

        // Posts the old token as the form field RegId, and both the reply and any error are
        // ignored.
        String unreg_url = "https://data.care-app.example/api/fcm/unregister";
        final String tokenFCM = token;
        StringRequest sr = new StringRequest(Request.Method.POST, unreg_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("RegId", tokenFCM);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        ApplicationController.getInstance(ctx).addToRequestQueue(sr);
    }

    //*** Subscribing to server FCM //

    private void SuscribeFCM(String token){
        // The mail address from the email cookie is read at this moment and sent both as name and
        // as email, with the token as regId and deviceType Android.
        final String nameFCM= mailAddress;
        final String emailFCM=nameFCM;
        final String tokenFCM = token;

        String reg_url = "https://data.care-app.example/api/fcm/register";

        StringRequest sr = new StringRequest(Request.Method.POST, reg_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", nameFCM);
                params.put("email", emailFCM);
                params.put("regId", tokenFCM);
                params.put("deviceType", "Android");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        ApplicationController.getInstance(ctx).addToRequestQueue(sr);
    }

}
