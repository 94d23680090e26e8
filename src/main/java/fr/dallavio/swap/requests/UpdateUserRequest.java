/*
 * Builds a PUT that saves the user: addParams serialises the whole user model with JsonTools and
 * places it under the user key, returning this request so the caller can chain further calls
 * before sending.
 */
package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.utils.JsonTools;

/**
 * Saves the edited user; the answer carries the user as saved.
 */
public class UpdateUserRequest extends BaseRequest<UpdateUserRequest> {

    public UpdateUserRequest(Context context) {
        super(context, Request.Method.PUT, URLs.USER_UPDATE_URL);
    }

    public UpdateUserRequest addParams(UserModel user) {
        return param(JsonKey.USER, JsonTools.toJson(user));
    }
}
