package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;

/**
 * Checks that no account uses an email address yet; the server answers with an error when one
 * does.
 */
public class CheckUnicityRequest extends BaseRequest<CheckUnicityRequest> {

    private CheckUnicityRequest(Context context) {
        super(context, Request.Method.POST, URLs.USER_CHECK_UNI_URL);
    }

    public static void send(Context context, String emailAddress, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        new CheckUnicityRequest(context)
                .param(JsonKey.EMAIL_ADDRESS, emailAddress)
                .addResponseListener(responseListener)
                .addErrorListener(errorListener)
                .send();
    }
}
