package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.UserModel;

/**
 * Logs in with an email address and password; the answer carries the session token.
 */
public class LoginRequest extends BaseRequest<LoginRequest> {

    public LoginRequest(Context context) {
        super(context, Request.Method.POST, URLs.USER_LOGIN_URL);
    }

    public LoginRequest addParams(UserModel user) {
        return param(JsonKey.USER, credentials(user));
    }
}
