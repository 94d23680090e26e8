/*
 * Keeps the device's other caregivers as one JSON array in a private SharedPreferences file named
 * after the class; getAll parses it back with Gson and setAll replaces it in full.
 */
package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import fr.dallavio.swap.models.ContactModel;

/**
 * The other caregivers of the user's device, stored in SharedPreferences (null while none is
 * stored).
 */
public class Contact {

    private static final String KEY_ALL = "all";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private Contact(Context context) {
        prefs = context.getSharedPreferences(Contact.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static Contact getInstance(Context context) {
        return new Contact(context);
    }

    public ContactModel[] getAll() {
        // With nothing stored, getString yields null and Gson's fromJson returns null for it, so
        // callers must check before iterating.
        return gson.fromJson(prefs.getString(KEY_ALL, null), ContactModel[].class);
    }

    public void setAll(ContactModel[] contacts) {
        prefs.edit().putString(KEY_ALL, gson.toJson(contacts)).apply();
    }
}
