package fr.dallavio.swap;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells the screens whether the app went to the background: each activity starts the timer when
 * it pauses and stops it when it resumes, so the timer only fires when no screen took over.
 */
public class MyApplication extends Application {

    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    public boolean wasInBackground;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable markInBackground = new Runnable() {
        @Override
        public void run() {
            wasInBackground = true;
        }
    };

    public void startActivityTransitionTimer() {
        handler.postDelayed(markInBackground, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        handler.removeCallbacks(markInBackground);
        wasInBackground = false;
    }
}
