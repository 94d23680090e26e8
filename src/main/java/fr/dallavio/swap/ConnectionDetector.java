package fr.dallavio.swap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.dallavio.swap.models.UserDeviceModel;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.User;

/**
 * Decides between online and offline mode.
 */
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    /**
     * True when the phone has no network.
     */
    public boolean shouldBeInOfflineMode() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();
    }

    /**
     * True when what the map needs is stored: a user with a device, and positions.
     */
    public boolean activateOfflineMode() {
        UserDeviceModel[] devices = User.getInstance(context).getDevices();
        return devices != null && devices.length > 0 && GeoPoint.getInstance(context).getAll() != null;
    }
}
