package fr.dallavio.swap.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.List;

import fr.dallavio.swap.R;
import fr.dallavio.swap.SplashScreenActivity;
import fr.dallavio.swap.models.AddressModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.singletons.Patient;

/**
 * Actions shared by several screens.
 */
public class GlobalAction {

    private static final String LOADING_TEXT = "…";

    /**
     * Restarts the app on the splash screen, which authenticates with the stored session token
     * or logs in with the stored credentials.
     */
    public static void login(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void transformToLoadingBtn(Button button) {
        transformToLoadingBtn(button, LOADING_TEXT);
    }

    /**
     * Disables the button and shows text on it; transformToNormalBtn puts its own text back.
     */
    public static void transformToLoadingBtn(Button button, String text) {
        button.setTag(button.getText());
        button.setText(text);
        button.setEnabled(false);
    }

    public static void transformToNormalBtn(Button button) {
        button.setText((CharSequence) button.getTag());
        button.setEnabled(true);
    }

    /**
     * Tells the user what failed, by kind of error.
     */
    public static void processVolleyError(VolleyError error, Context context) {
        int message;
        if (error instanceof NetworkError) {
            message = R.string.toast_connection_unavailable;
        } else if (error instanceof AuthFailureError) {
            message = R.string.error_auth;
        } else if (error instanceof TimeoutError || (error instanceof ServerError && !(error instanceof ClientError))) {
            message = R.string.service_unavailable;
        } else {
            message = R.string.error_happen;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the home to the patient's address: geocodes it and stores the coordinates in the
     * patient. Without a result the coordinates stay as they are.
     */
    public static void updateHouse(Context context) {
        PatientModel patient = Patient.getInstance(context).getModel();
        AddressModel address = patient.getAddress();
        String location = address.getStreetNb() + " " + address.getStreetName() + " " + address.getCity() + " " + address.getPostalCode();

        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocationName(location, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address.setLat(addresses.get(0).getLatitude());
                address.setLng(addresses.get(0).getLongitude());
                Patient.getInstance(context).initFromModel(patient);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
