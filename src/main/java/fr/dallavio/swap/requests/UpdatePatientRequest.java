/*
 * Builds a PUT that saves a patient: addQueryParams sends the device's serial number through
 * queryParam, while addParams converts the whole patient model to JSON with JsonTools and places
 * it under the patient key through param.
 */
package fr.dallavio.swap.requests;

import android.content.Context;

import com.android.volley.Request;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.config.URLs;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.utils.JsonTools;

/**
 * Saves the edited patient of a device; the answer carries the patient as saved.
 */
public class UpdatePatientRequest extends BaseRequest<UpdatePatientRequest> {

    public UpdatePatientRequest(Context context) {
        super(context, Request.Method.PUT, URLs.UPDATE_PATIENT_URL);
    }

    public UpdatePatientRequest addQueryParams(String serialNumber) {
        return queryParam(JsonKey.DEVICE_SERIAL_NB, serialNumber);
    }

    public UpdatePatientRequest addParams(PatientModel patient) {
        return param(JsonKey.PATIENT, JsonTools.toJson(patient));
    }
}
