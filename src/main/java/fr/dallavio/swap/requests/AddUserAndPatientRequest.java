package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.DeviceModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.utils.JsonTools;

/**
 * Registers a user together with the device (product key) and its patient; the user becomes the
 * device's admin.
 */
public class AddUserAndPatientRequest extends BaseRequest<AddUserAndPatientRequest> {

    public AddUserAndPatientRequest(Context context) {
        super(context, Request.Method.POST, URLs.USER_ADD_URL);
    }

    public AddUserAndPatientRequest addParams(UserModel user, DeviceModel device) {
        return param(JsonKey.USER, JsonTools.toJson(user))
                .param(JsonKey.DEVICE, JsonTools.toJson(device));
    }
}
