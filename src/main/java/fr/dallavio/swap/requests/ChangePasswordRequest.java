/*
 * Builds a PUT to the change-password endpoint: the constructor fixes method and URL, and
 * addParams puts the user's credentials under the user key and the new password beside them,
 * returning this request for chaining.
 */
package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.UserModel;

/**
 * Changes the password; the user carries the email address and the current password.
 */
public class ChangePasswordRequest extends BaseRequest<ChangePasswordRequest> {

    public ChangePasswordRequest(Context context) {
        super(context, Request.Method.PUT, URLs.USER_CHANGE_PASSWORD_URL);
    }

    public ChangePasswordRequest addParams(UserModel user, String newPassword) {
        return param(JsonKey.USER, credentials(user))
                .param(JsonKey.NEW_PASSWORD, newPassword);
    }
}
