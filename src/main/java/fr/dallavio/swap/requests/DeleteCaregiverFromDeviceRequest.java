package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.ContactModel;

/**
 * Removes a caregiver from a device. Volley sends no body with DELETE, so both go in the query.
 */
public class DeleteCaregiverFromDeviceRequest extends BaseRequest<DeleteCaregiverFromDeviceRequest> {

    public DeleteCaregiverFromDeviceRequest(Context context) {
        super(context, Request.Method.DELETE, URLs.DEL_CAREGIVER_URL);
    }

    public DeleteCaregiverFromDeviceRequest addParams(ContactModel caregiver, String serialNumber) {
        return queryParam(JsonKey.DEVICE_SERIAL_NB, serialNumber)
                .queryParam(JsonKey.EMAIL_ADDRESS, caregiver.getEmailAddress());
    }
}
