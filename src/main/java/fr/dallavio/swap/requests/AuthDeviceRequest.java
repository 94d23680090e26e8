package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import java.util.Collections;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.DeviceModel;
import fr.dallavio.swap.utils.JsonTools;

/**
 * Checks a device's serial number with its product key, or with an invitation key.
 */
public class AuthDeviceRequest extends BaseRequest<AuthDeviceRequest> {

    public AuthDeviceRequest(Context context) {
        super(context, Request.Method.POST, URLs.DEVICE_AUTH_URL);
    }

    public AuthDeviceRequest addParams(DeviceModel device) {
        return param(JsonKey.DEVICE, JsonTools.toJson(device));
    }

    /**
     * The answer names the invited email address.
     */
    public AuthDeviceRequest addParams(String serialNumber, String invitationKey, String emailAddress) {
        return param(JsonKey.DEVICE, Collections.singletonMap(JsonKey.DEVICE_SERIAL_NB, serialNumber))
                .param(JsonKey.INVITATION_KEY, invitationKey)
                .param(JsonKey.EMAIL_ADDRESS, emailAddress);
    }
}
