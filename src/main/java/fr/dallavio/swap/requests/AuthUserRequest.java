package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.URLs;

/**
 * Fetches the user of the session token given in the Authorization header, with the patient and
 * contacts of the device.
 */
public class AuthUserRequest extends BaseRequest<AuthUserRequest> {

    public AuthUserRequest(Context context) {
        super(context, Request.Method.GET, URLs.USER_AUTH_URL);
    }
}
