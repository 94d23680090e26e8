package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;

/**
 * Invites someone, by email address, to become a caregiver of a device; the server mails the
 * invitation key.
 */
public class SendInvitationRequest extends BaseRequest<SendInvitationRequest> {

    public SendInvitationRequest(Context context) {
        super(context, Request.Method.POST, URLs.SEND_INVITATION_URL);
    }

    public SendInvitationRequest addQueryParams(String serialNumber, String emailAddress) {
        return queryParam(JsonKey.DEVICE_SERIAL_NB, serialNumber)
                .queryParam(JsonKey.EMAIL_ADDRESS, emailAddress);
    }
}
