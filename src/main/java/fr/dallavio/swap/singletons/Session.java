/*
 * Wraps one string, the API session token, in a private SharedPreferences file named after the
 * class; getInstance returns a fresh wrapper on each call, yet every wrapper shares that file.
 */
package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The API session token, stored in SharedPreferences ("" while there is none).
 */
public class Session {

    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    private Session(Context context) {
        prefs = context.getSharedPreferences(Session.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static Session getInstance(Context context) {
        return new Session(context);
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        // apply updates the in-memory value at once and writes to disk later.
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }
}
