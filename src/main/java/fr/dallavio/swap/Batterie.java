package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Pop-up showing the battery level passed in the "batterie" extra, the date of the last charge and
 * an estimate of the remaining days of use.
 */
public class Batterie extends AppCompatActivity {


    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) getApplication();

        // Coming back from the background restarts the flow at the splash screen instead of
        // resuming this pop-up.
        if (myApp.wasInBackground) {

            Intent intent = new Intent(this, SplashScreenActivity.class);

            startActivity(intent);

        }

        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batterie);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sized as a share of the screen, e.g. 1080x1920 pixels gives 864x652 (1920 * 0.34 =
        // 652.8, truncated).
        getWindow().setLayout((int) (width * 0.8), (int) (height * 0.34));

        Bundle ex = getIntent().getExtras();
        // Stays at 0 when there are no extras. If the key is missing, getString returns null and
        // PILE keeps 0. A non-numeric value makes parseInt throw.
        String bat = "0";
        int PILE = 0;

        if (ex != null) {
            bat = ex.getString("batterie");
        }
        if (bat != null) {
            PILE = Integer.parseInt(bat);
        }

        SharedPreferences prefsData = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Stored in seconds; 0 when never saved, which shows the epoch date.
        int heureCharge = prefsData.getInt("LastCharge", 0); //0 is the default value.
        int heure100 = prefsData.getInt("Last100", 0); //0 is the default value.

        Calendar d = Calendar.getInstance();
        // Widened to long before multiplying, because a seconds value times 1000 overflows int.
        d.setTimeInMillis((long) heureCharge * 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) heure100 * 1000);

        TextView text = (TextView) findViewById(R.id.txt2);
        TextView text1 = (TextView) findViewById(R.id.txt4);
        TextView text3 = (TextView) findViewById(R.id.txt8);

        text.setText(getString(R.string.battery_level) + PILE + " %"); //change dynamic text

        text.setText(Html.fromHtml(getString(R.string.charging_level) + " : " + "<b>" + PILE + " %</b>")); //change dynamic text

        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), while MONTH is zero-based, with 0 for
        // January.
        text1.setText(" " + " " + (d.get(Calendar.DAY_OF_WEEK) == 2 ? getString(R.string.monday) : d.get(Calendar.DAY_OF_WEEK) == 3 ? getString(R.string.tuesday) : d.get(Calendar.DAY_OF_WEEK) == 4 ? getString(R.string.wednesday) :
                d.get(Calendar.DAY_OF_WEEK) == 5 ? getString(R.string.thursday) : d.get(Calendar.DAY_OF_WEEK) == 6 ? getString(R.string.friday) : d.get(Calendar.DAY_OF_WEEK) == 7 ? getString(R.string.saturday) : d.get(Calendar.DAY_OF_WEEK) == 1 ? getString(R.string.sunday) : "") + " " +
                d.get(Calendar.DAY_OF_MONTH) + " " +
                (d.get(Calendar.MONTH) == 0 ? getString(R.string.january) : d.get(Calendar.MONTH) == 1 ? getString(R.string.february) : d.get(Calendar.MONTH) == 2 ? getString(R.string.march) :
                        d.get(Calendar.MONTH) == 3 ? getString(R.string.april) : d.get(Calendar.MONTH) == 4 ? getString(R.string.may) : d.get(Calendar.MONTH) == 5 ? getString(R.string.june) : d.get(Calendar.MONTH) == 6 ? getString(R.string.july) : d.get(Calendar.MONTH) == 7 ? getString(R.string.august) : d.get(Calendar.MONTH) == 8 ? getString(R.string.september) :
                                d.get(Calendar.MONTH) == 9 ? getString(R.string.october) : d.get(Calendar.MONTH) == 10 ? getString(R.string.november) : d.get(Calendar.MONTH) == 11 ? getString(R.string.december) : ""));


        text3.setText(getString(R.string.soit) + (PILE / 5) + getString(R.string.jour_autonomie));

        // One day per 5 %, using integer division, e.g. 47 % gives 9 days. The "s" is added only
        // from 2, so 0 and 1 stay singular.
        text3.setText(Html.fromHtml(getString(R.string.soit) + "<b>" + (PILE / 5) + getString(R.string.day) + (PILE / 5 < 2 ? "" : "s") + "</b> " + getString(R.string.autonomie)));


    }


}
