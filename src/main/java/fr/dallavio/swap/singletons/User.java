package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import fr.dallavio.swap.models.UserDeviceModel;
import fr.dallavio.swap.models.UserModel;

/**
 * The signed-in user, stored in SharedPreferences so that it survives a relaunch. Every instance
 * reads and writes the same stored user.
 */
public class User {

    private static final String KEY_MODEL = "model";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private User(Context context) {
        prefs = context.getSharedPreferences(User.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static User getInstance(Context context) {
        return new User(context);
    }

    /**
     * A copy of the stored user; before anything is stored, its email address and password are "".
     */
    public UserModel getModel() {
        String json = prefs.getString(KEY_MODEL, null);
        if (json == null) {
            UserModel user = new UserModel();
            user.setEmailAddress("");
            user.setPassword("");
            return user;
        }
        return gson.fromJson(json, UserModel.class);
    }

    /**
     * Stores the user. The server never sends the password, so a model without one keeps the
     * stored password (the splash screen logs in again with it).
     */
    public void initFromModel(UserModel user) {
        UserModel stored = gson.fromJson(gson.toJson(user), UserModel.class);
        if (stored.getPassword() == null) {
            stored.setPassword(getModel().getPassword());
        }
        save(stored);
    }

    public UserDeviceModel[] getDevices() {
        return getModel().getDevices();
    }

    public String getEmailAddress() {
        return getModel().getEmailAddress();
    }

    public void setEmailAddress(String emailAddress) {
        UserModel user = getModel();
        user.setEmailAddress(emailAddress);
        save(user);
    }

    public void setPassword(String password) {
        UserModel user = getModel();
        user.setPassword(password);
        save(user);
    }

    private void save(UserModel user) {
        prefs.edit().putString(KEY_MODEL, gson.toJson(user)).apply();
    }
}
