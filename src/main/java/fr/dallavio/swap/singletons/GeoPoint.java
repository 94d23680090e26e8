/*
 * Keeps the tracker positions as one JSON array in a private SharedPreferences file named after
 * the class; setAll overwrites the whole array and getAll parses it back with Gson into a new
 * array.
 */
package fr.dallavio.swap.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import fr.dallavio.swap.models.GeoPointsModel;

/**
 * The tracker's positions, stored in SharedPreferences (null while none is stored).
 */
public class GeoPoint {

    private static final String KEY_ALL = "all";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private GeoPoint(Context context) {
        prefs = context.getSharedPreferences(GeoPoint.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static GeoPoint getInstance(Context context) {
        return new GeoPoint(context);
    }

    public GeoPointsModel[] getAll() {
        return gson.fromJson(prefs.getString(KEY_ALL, null), GeoPointsModel[].class);
    }

    public void setAll(GeoPointsModel[] points) {
        // Passing null stores Gson's text for null, which getAll then reads back as null.
        prefs.edit().putString(KEY_ALL, gson.toJson(points)).apply();
    }
}
