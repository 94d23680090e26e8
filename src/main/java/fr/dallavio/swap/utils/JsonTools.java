package fr.dallavio.swap.utils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between the API's JSON and the models, through Gson.
 */
public class JsonTools {

    /**
     * The object under key as a model, or null when the key holds no object.
     */
    public static <T> T fromKeyInJson(JSONObject json, String key, Class<T> type) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : new Gson().fromJson(value.toString(), type);
    }

    /**
     * The array under key as an array of models, or null when the key holds no array.
     */
    public static <T> T[] arrayFromKeyInJson(JSONObject json, String key, Class<T[]> type) {
        JSONArray value = json.optJSONArray(key);
        return value == null ? null : new Gson().fromJson(value.toString(), type);
    }

    /**
     * The value under key as a string, or null when the key is missing.
     */
    public static String getStringFrom(JSONObject json, String key) {
        return json.optString(key, null);
    }

    public static JSONObject toJson(Object object) {
        try {
            return new JSONObject(new Gson().toJson(object));
        } catch (JSONException e) {
            // Gson writes valid JSON; this only happens when object is not serialised as an object
            throw new IllegalArgumentException(e);
        }
    }
}
