/*
 * Keeps two registration strings, serial number and key, in a private SharedPreferences file named
 * after the class, and getModel combines them with a given patient into a DeviceModel. Each
 * getInstance builds a new wrapper, but all read the same file, so a value set through one is seen
 * through any other.
 */
package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dallavio.swap.models.DeviceModel;
import fr.dallavio.swap.models.PatientModel;

/**
 * The serial number and key (product or invitation key) entered during registration, stored in
 * SharedPreferences ("" while none is stored).
 */
public class Device {

    private static final String KEY_SERIAL_NB = "serialNb";
    private static final String KEY_KEY = "key";

    private final SharedPreferences prefs;

    private Device(Context context) {
        prefs = context.getSharedPreferences(Device.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static Device getInstance(Context context) {
        return new Device(context);
    }

    public String getSerialNb() {
        return prefs.getString(KEY_SERIAL_NB, "");
    }

    public void setSerialNb(String serialNb) {
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // get already returns the new value.
        prefs.edit().putString(KEY_SERIAL_NB, serialNb).apply();
    }

    public String getKey() {
        return prefs.getString(KEY_KEY, "");
    }

    public void setKey(String key) {
        prefs.edit().putString(KEY_KEY, key).apply();
    }

    /**
     * The stored device with the given patient.
     */
    public DeviceModel getModel(PatientModel patient) {
        // Built fresh on every call from the values stored now, so a later set call does not
        // change a model already returned.
        DeviceModel device = new DeviceModel();
        device.setSerialNumber(getSerialNb());
        device.setKey(getKey());
        device.setPatient(patient);
        return device;
    }
}
