package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import fr.dallavio.swap.models.PatientModel;

/**
 * The patient of the user's device, stored in SharedPreferences so that it survives a relaunch.
 * Every instance reads and writes the same stored patient.
 */
public class Patient {

    private static final String KEY_MODEL = "model";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private Patient(Context context) {
        prefs = context.getSharedPreferences(Patient.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static Patient getInstance(Context context) {
        return new Patient(context);
    }

    /**
     * A copy of the stored patient; before anything is stored, its strings are "".
     */
    public PatientModel getModel() {
        String json = prefs.getString(KEY_MODEL, null);
        if (json == null) {
            PatientModel patient = new PatientModel();
            patient.setFirstname("");
            patient.setLastname("");
            patient.setMobilePhoneNumber("");
            patient.setLandlinePhoneNumber("");
            patient.setInfo("");
            patient.getDoctor().setName("");
            patient.getDoctor().setPhoneNumber("");
            patient.getAddress().setStreetNb("");
            patient.getAddress().setStreetName("");
            patient.getAddress().setPostalCode("");
            patient.getAddress().setCity("");
            patient.getAddress().setTimeF("");
            patient.getAddress().setOther("");
            return patient;
        }
        return gson.fromJson(json, PatientModel.class);
    }

    public void initFromModel(PatientModel patient) {
        prefs.edit().putString(KEY_MODEL, gson.toJson(patient)).apply();
    }

    public String getInfo() {
        return getModel().getInfo();
    }
}
