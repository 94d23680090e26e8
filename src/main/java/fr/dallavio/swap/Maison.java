/*
 * Shows a small window telling the user whether the patient is at home or outside, and since when.
 * The value comes from the integer "Last" in the "Maison" preferences. Its sign gives the place
 * and its absolute value a time in epoch seconds, while the values -1, 0 and 1 select fixed
 * messages. onResume and onPause drive MyApplication's transition timer, and onResume opens
 * SplashScreenActivity when the application flags a return from background.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.TextView;

import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.singletons.Patient;

import java.util.Calendar;

public class Maison extends AppCompatActivity {

    //***************************Lifecycle*************************************//

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        // When the application reports it was in background, the splash screen is started before
        // the timer is stopped.
        if (myApp.wasInBackground) {
            //Do specific came-here-action
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        // Pairs with stopActivityTransitionTimer in onResume.
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maison);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The window is 75% of the screen wide and 40% high; for example, 1080×1920 px gives
        // 810×768.
        getWindow().setLayout((int) (width * 0.75), (int) (height * 0.4));
        final SharedPreferences prefsMaison = getSharedPreferences("Maison", Context.MODE_PRIVATE);
        // 0 is the default when nothing is stored, and it selects the no-information message.
        int heure = prefsMaison.getInt("Last", 0);
        String txt = "";

        Calendar d = Calendar.getInstance();
        Calendar c = Calendar.getInstance();

        //En fonction de la valeur heure différents messages à l'utilisateur seront affichés.
        //Le signe indique dehors (< -1) ou à la maison (> 1), la valeur absolue est l'heure en secondes;
        //si on est à la même date alors c'est aujourd'hui,
        //sinon c'est depuis x jour(s).
        c.setTimeInMillis((heure < 0 ? -heure * 1000L : heure * 1000L));

        // Numéro du jour local depuis 1970, pour que la différence passe le nouvel an
        int Auj = (int) ((d.getTimeInMillis() + d.get(Calendar.ZONE_OFFSET) + d.get(Calendar.DST_OFFSET)) / 86400000L);
        // Both values are whole local days since 1970: the zone and DST offsets are added before
        // dividing by 86400000 ms. So a reading taken at 23:50 yesterday counts as one day ago,
        // even if only minutes have passed.
        int cDay = (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L);
        PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
        String prenom = patient.getFirstname();
        // -1 means never at home, 1 means never outside and 0 means no information. Any other
        // value is turned into a duration.
        switch (heure)
        {
            case -1:
            {
                txt = prenom + getString(R.string.never_home);
                break;
            }
            case 0: //aucune info
            {
                txt = getString(R.string.no_info);
                break;
            }
            case 1:
            {
                txt = prenom + getString(R.string.never_outside);
                break;
            }
            default:
                // If the reading is from an earlier local day, the text shows the day count with a
                // singular or plural label; for example, Auj 19000 and cDay 18998 give "2"
                // followed by the days string. On the same day it shows the hour and minute padded
                // to two digits; for example, 9:05 gives "09h05" followed by the today string.
                if (heure < -1) //on trouve les heures et min à afficher à l'utilisateur
                {
                    txt = prenom + getString(R.string.outside_from) +

                            ((cDay < Auj)? ((Auj - cDay) + (Auj - cDay == 1 ? getResources().getString(R.string.day) : getString(R.string.days))) :
                                    ((c.get(Calendar.HOUR_OF_DAY) < 10 ? ("0" + c.get(Calendar.HOUR_OF_DAY)) : "" + c.get(Calendar.HOUR_OF_DAY)) + "h" +
                                            (c.get(Calendar.MINUTE) < 10 ? ("0" + c.get(Calendar.MINUTE)) : "" + c.get(Calendar.MINUTE)) + getString(R.string.today)));
                    break;
                }
                else if (heure > 1) //on trouve les heures et min à afficher à l'utilisateur
                {

                    // Uses the same formatting as the outside case, with the at-home label.
                    txt = prenom + getString(R.string.is_at_home_from) +

                            ((cDay < Auj)? ((Auj - cDay) + (Auj - cDay == 1 ? getResources().getString(R.string.day) : getString(R.string.days))) :
                                    ((c.get(Calendar.HOUR_OF_DAY) < 10 ? ("0" + c.get(Calendar.HOUR_OF_DAY)) : "" + c.get(Calendar.HOUR_OF_DAY)) + "h" +
                                            (c.get(Calendar.MINUTE) < 10 ? ("0" + c.get(Calendar.MINUTE)) : "" + c.get(Calendar.MINUTE)) + getResources().getString(R.string.today)));
                    break;
                }
        }
        TextView text = (TextView) findViewById(R.id.txt);
        text.setText(txt);
    }
}
