package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.utils.JsonTools;

/**
 * Registers a user invited as a caregiver of a device.
 */
public class AddInvitedUserRequest extends BaseRequest<AddInvitedUserRequest> {

    public AddInvitedUserRequest(Context context) {
        super(context, Request.Method.POST, URLs.USER_ADD_URL);
    }

    public AddInvitedUserRequest addParams(UserModel user, String serialNumber, String invitationKey) {
        return param(JsonKey.USER, JsonTools.toJson(user))
                .param(JsonKey.DEVICE_SERIAL_NB, serialNumber)
                .param(JsonKey.INVITATION_KEY, invitationKey);
    }
}
