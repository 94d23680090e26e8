package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How the user registers, stored in SharedPreferences: 0 with a product key, 1 with an
 * invitation key, -1 while none was chosen.
 */
public class RegistrationMode {

    private static final String KEY_MODE = "mode";

    private final SharedPreferences prefs;

    private RegistrationMode(Context context) {
        prefs = context.getSharedPreferences(RegistrationMode.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static RegistrationMode getInstance(Context context) {
        return new RegistrationMode(context);
    }

    public int getMode() {
        return prefs.getInt(KEY_MODE, -1);
    }

    public void setMode(int mode) {
        prefs.edit().putInt(KEY_MODE, mode).apply();
    }
}
