package fr.dallavio.swap.utils;

import android.content.Context;

/**
 * Converts dimensions for the screen of the given context.
 */
public class MetricsTools {

    private Context context;

    public MetricsTools(Context context) {
        this.context = context;
    }

    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
