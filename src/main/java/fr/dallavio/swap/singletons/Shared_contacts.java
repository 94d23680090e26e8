/*
 * Keeps the contacts shared on the device as one Gson-encoded array in a private SharedPreferences
 * file named after the class; setAll replaces the whole list and getAll decodes a new array on
 * each call, so editing an element changes nothing stored until setAll runs again.
 */
package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import fr.dallavio.swap.models.Shared_contactsModel;

/**
 * The contacts shared on the user's device, stored in SharedPreferences (null while none is
 * stored, or after setAll(null)).
 */
public class Shared_contacts {

    private static final String KEY_ALL = "all";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private Shared_contacts(Context context) {
        prefs = context.getSharedPreferences(Shared_contacts.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static Shared_contacts getInstance(Context context) {
        return new Shared_contacts(context);
    }

    public Shared_contactsModel[] getAll() {
        return gson.fromJson(prefs.getString(KEY_ALL, null), Shared_contactsModel[].class);
    }

    public void setAll(Shared_contactsModel[] contacts) {
        prefs.edit().putString(KEY_ALL, gson.toJson(contacts)).apply();
    }
}
