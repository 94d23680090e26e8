package fr.dallavio.swap.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import fr.dallavio.swap.config.JsonKey;
import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.UserModel;

/**
 * Fluent part of the API requests: each call returns the request, and send() queues it as a
 * JsonObjectRequest on the ApplicationController. The body is the JSON object of the params
 * given by the subclass, and none when there is none.
 */
public abstract class BaseRequest<T extends BaseRequest<T>> {

    private static final String PASSWORD = "password";

    private final Context context;
    private final int method;
    private final Uri.Builder url;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private Response.Listener<JSONObject> responseListener;
    private Response.ErrorListener errorListener;

    protected BaseRequest(Context context, int method, String url) {
        this.context = context;
        this.method = method;
        this.url = Uri.parse(url).buildUpon();
    }

    public T addHeader(String name, String value) {
        headers.put(name, value);
        return self();
    }

    public T addResponseListener(Response.Listener<JSONObject> responseListener) {
        this.responseListener = responseListener;
        return self();
    }

    public T addErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return self();
    }

    public void send() {
        JSONObject body = params.isEmpty() ? null : new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(method, url.build().toString(), body, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        ApplicationController.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Adds a key to the body. Maps are sent as JSON objects.
     */
    protected T param(String key, Object value) {
        params.put(key, value);
        return self();
    }

    /**
     * Adds a URL-encoded query parameter.
     */
    protected T queryParam(String key, String value) {
        url.appendQueryParameter(key, value);
        return self();
    }

    /**
     * The user's email address and password, as the API checks credentials.
     */
    protected static Map<String, Object> credentials(UserModel user) {
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put(JsonKey.EMAIL_ADDRESS, user.getEmailAddress());
        credentials.put(PASSWORD, user.getPassword());
        return credentials;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
