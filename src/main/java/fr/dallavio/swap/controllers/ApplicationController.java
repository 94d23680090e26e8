package fr.dallavio.swap.controllers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley queue.
 */
public class ApplicationController {

    private static ApplicationController instance;

    private RequestQueue requestQueue;
    private boolean inOfflineMode;

    private ApplicationController(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized ApplicationController getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationController(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void setInOfflineMode(boolean inOfflineMode) {
        this.inOfflineMode = inOfflineMode;
    }
}
