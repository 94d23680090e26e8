/*
 * Shows one recorded location of the patient in a small popup anchored to the bottom of the
 * screen, styled by how recent the point is, with four actions: call the patient, open the
 * emergency contacts screen, share a text description of the place, and open directions to it.
 * onCreate reads the patient's first name and phone number from the Patient singleton and the
 * point's time, coordinates, urgency flag and zone from the intent extras, then sizes the window,
 * picks colours and title text, and wires the click listeners. The listeners read the fields
 * onCreate filled in. Calling needs the CALL_PHONE permission; when it is missing the call is
 * finished in onRequestPermissionsResult under request code 1341. onResume and onPause pair the
 * MyApplication transition timer calls so the app can detect a return from the background.
 */
package fr.dallavio.swap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.singletons.Patient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ShowPopUp extends Activity {

    Context ctx;
    LinearLayout layout;
    /**
     * Lower bound, in characters, for the width formula; raised to the call label's length when
     * that label is longer than 25.
     */
    int max = 25;
    /**
     * Final window width in pixels, computed in onCreate from the screen width and max.
     */
    int larg;
    String tel;
    String heure;
    String prenom;
    String title;
    double lat;
    double lng;
    String zone;
    /**
     * Only counts together with the "Now" zone, where it switches the popup and the shared message
     * to the red alert form.
     */
    boolean urg = false;

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        // After a return from the background the splash screen is started on top; the timer armed
        // in onPause is then stopped.
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity .class);
            this.startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        // Arms the timer that onResume stops, so only a pause not followed soon by a resume leaves
        // the app marked as backgrounded.
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this.getApplicationContext();
        setContentView(R.layout.activity_show_pop_up);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Provisional size; the width is replaced below once the call label's length is known.
        getWindow().setLayout((int) (width * .65), (int) (height * .5));
        getWindow().setGravity(Gravity.BOTTOM);


        PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
        prenom = patient.getFirstname();
        tel = patient.getMobilePhoneNumber();

        String appPrenom = getString(R.string.call) + prenom;

        if (appPrenom.length() > 25) {
            max = appPrenom.length();
        }
        // Width grows with label length; e.g. on a 1080 px screen with max 25: 162 + 125 + 25 ×
        // 18.0036 ≈ 737 px, and with a 30-character label about 852 px.
        larg = (int) (width * .15 + max * 5 + (max * 0.01667 * width));

        getWindow().setLayout(larg, (int) (height * .5));

        // Without extras the time, coordinates, zone and title fields keep their defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            heure = extras.getString("heure");
            lat = extras.getDouble("lat");
            lng = extras.getDouble("lng");

            urg = extras.getBoolean("urgence");
            zone = extras.getString("couleur");
            title = extras.getString("titre");

            // Each abbreviated day name from the extras is swapped for its full form, compared
            // against the app's string resources.
            if (heure.equals(getResources().getString(R.string.wed))) {
                heure = getResources().getString(R.string.wednesday);
            }
            if (heure.equals(getResources().getString(R.string.frid))) {
                heure = getResources().getString(R.string.friday);
            }
            if (heure.equals(getResources().getString(R.string.satu))) {
                heure = getResources().getString(R.string.saturday);
            }
            if (heure.equals(getResources().getString(R.string.sund))) {
                heure = getResources().getString(R.string.sunday);
            }
            // Times carrying the "/_/" marker keep only the text from index 10 onward.
            if(heure.contains("/_/")){
                heure = heure.substring(10);
            }


        }
        LinearLayout grisLay = (LinearLayout) findViewById(R.id.gris);
        ImageView triangle = (ImageView) findViewById(R.id.triangle);
        View barView = (View) findViewById(R.id.barre);
        TextView titleView = (TextView) findViewById(R.id.titre);

        // The zone key picks the style: "Now" with urgency gives red, "Hier" green, "Auj" blue,
        // "Sem" purple; "Now" without urgency only changes the title, and any other key leaves the
        // layout's own styling and title.
        if (urg && zone.equals("Now")) {
            grisLay.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_rouge));
            triangle.setImageDrawable(getResources().getDrawable(R.drawable.triangle_rouge));
            barView.setBackgroundColor(Color.parseColor("#B32000"));
            titleView.setText(getString(R.string.last_geoloc) + heure);
        } else {
            if (zone.equals("Hier")) {
                grisLay.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_vert));
                triangle.setImageDrawable(getResources().getDrawable(R.drawable.triangle_vert));
                barView.setBackgroundColor(Color.parseColor("#85b827"));
                titleView.setText(getString(R.string.yesterday_at) + heure);
            }

            if (zone.equals("Auj")) {
                grisLay.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_bleu));
                triangle.setImageDrawable(getResources().getDrawable(R.drawable.triangle_bleu));
                barView.setBackgroundColor(Color.parseColor("#009bdc"));
                titleView.setText(getString(R.string.today_at) + heure);
            }

            if (zone.equals("Sem")) {
                grisLay.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_violet));
                triangle.setImageDrawable(getResources().getDrawable(R.drawable.triangle_violet));
                barView.setBackgroundColor(Color.parseColor("#944ad1"));
                titleView.setText("" + heure);
            }

            if (zone.equals("Now")) {
                titleView.setText(getString(R.string.last_geoloc_at) + heure);
            }
        }

        TextView prenomView = (TextView) findViewById(R.id.prenom);
        prenomView.setText(appPrenom);
        LinearLayout prenomLay = (LinearLayout) findViewById(R.id.prenomLay);
        LinearLayout urgencesLay = (LinearLayout) findViewById(R.id.urgences);
        LinearLayout shareLay = (LinearLayout) findViewById(R.id.share);
        LinearLayout itineraireLay = (LinearLayout) findViewById(R.id.itineraire);

        prenomLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without CALL_PHONE the call is not placed here; the permission request is made
                // and the call is placed in onRequestPermissionsResult once granted.
                if (ActivityCompat.checkSelfPermission(ShowPopUp.this.ctx,
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ShowPopUp.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1341);
                } else {
                    // ACTION_CALL places the call directly rather than opening the dialer.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + tel));
                    ShowPopUp.this.startActivity(callIntent);
                }
            }
        });
        urgencesLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the emergency contacts screen on top of the popup.
                Intent i = new Intent(ShowPopUp.this, ContactsActivity.class);
                startActivity(i);
            }
        });
        shareLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ville = "";
                String rue = "";
                // On IOException or a null or empty result, city and street stay empty, and the shared
                // text still carries the coordinates.
                try {
                    final Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                    // Asks for at most one address for the point and uses only its locality and
                    // thoroughfare.
                    List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
                    if (addresses != null && addresses.size() > 0) {
                        ville = addresses.get(0).getLocality();
                        rue = addresses.get(0).getThoroughfare();
                    }
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.geoloc_off), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // The message follows the same zone rules as the title; a zone key outside the
                // four known ones leaves it empty.
                String message = "";
                if (urg && zone.equals("Now")) {
                    // Every form ends with a maps link built from the raw coordinates, e.g. lat
                    // 48.85 and lng 2.35 give "...daddr=48.85,2.35".
                    message = getString(R.string.alert_swap)
                            + prenom + getString(R.string.localized) + rue + ", " + ville + getString(R.string.at)
                            + heure + "\nhttp://maps.google.com/maps?daddr=" + lat + "," + lng;
                } else {
                    if (zone.equals("Now")) {
                        message = "Swap Info : " + prenom + getString(R.string.localized_at) + rue + ", " + ville + getString(R.string.at)
                                + heure
                                + "\nhttp://maps.google.com/maps?daddr=" + lat + "," + lng;
                    }
                    if (zone.equals("Hier")) {
                        message = "Swap Info : " + prenom + getString(R.string.was_at) + rue + ", " + ville + getString(R.string.yester_at)
                                + heure + "\nhttp://maps.google.com/maps?daddr=" + lat + "," + lng;
                    }
                    if (zone.equals("Auj")) {
                        message = "Swap Info : " + prenom + getString(R.string.was_at) + rue + ", " + ville + getString(R.string.today_at_)
                                + heure + "\nhttp://maps.google.com/maps?daddr=" + lat + "," + lng;
                    }
                    if (zone.equals("Sem")) {
                        message = "Swap Info : " + prenom + getString(R.string.was_at) + rue + ", " + ville + " "
                                + heure + "\nhttp://maps.google.com/maps?daddr=" + lat + "," + lng;
                    }
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                // The chooser, titled "Swap", lets the user pick which app receives the text.
                startActivity(Intent.createChooser(share, "Swap"));
            }
        });
        itineraireLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same maps URL as in the shared message, opened directly for directions to the
                // point.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
                ShowPopUp.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1341, used by the call listener, is handled; results for any other
        // code are ignored.
        switch (requestCode) {
            case 1341: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the call the click listener would have placed had the permission
                    // already been granted.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + tel));
                    ShowPopUp.this.startActivity(callIntent);
                } else {
                    // On refusal the user gets a short French message asking to allow the app to
                    // use the phone.
                    Toast.makeText(ShowPopUp.this, "Veuillez autoriser l'application à utiliser le téléphone", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }
}
