package fr.dallavio.swap;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class activite extends AppCompatActivity {

    @Override
    public void onResume() {
        super.onResume();

        MyApplication myApp = (MyApplication) this.getApplication();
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
        setContentView(R.layout.activity_activite);

        //On récupère les dimensions de l'écran
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        getWindow().setLayout((int) (width * 0.75), (int) (height * 0.4)); //On donne ses dimensions à la fenêtre

        // get Ris paramètres
        double distSem = 0;
        double distHier = 0;
        double distAuj = 0;
        double distChoix = 0;
        float temp = 0;
        String ZoneJour = "Now";
        Bundle Param = getIntent().getExtras();
        if(Param != null)
        {
            distSem = Param.getDouble("distSem");
            distHier = Param.getDouble("distHier");
            distAuj = Param.getDouble("distAuj");
            ZoneJour = Param.getString("zone");
            temp = Param.getFloat("temperature");
        }

        //////////////
        TextView titre = (TextView)findViewById(R.id.dist);
        titre.setTypeface(null, Typeface.BOLD); // for Bold only
        if (ZoneJour.equals("Auj")||ZoneJour.equals("Now")) { distChoix = distAuj; titre.setText(getResources().getString(R.string.today_activity)); }
        else if (ZoneJour.equals("Hier")) { distChoix = distHier; titre.setText(getResources().getString(R.string.yesterday_activity)); }
        else if (ZoneJour.equals("Sem")) { distChoix = distSem; titre.setText(R.string.activity_week); }

        /////////////////
        TextView text = (TextView)findViewById(R.id.txt4);
        double nbrKCal = 1300*distChoix;
        int KCal = Integer.parseInt(String.valueOf ( (int) nbrKCal ));
        String KCalText = String.format("%,d", KCal);
        text.setText( KCalText ); //"1 235"

        TextView text1 = (TextView)findViewById(R.id.txt5);
        String nbrKmText = ""; //"250 Mètres"
        if (distChoix<1) {
            int metres = (int)(distChoix*100)*10;
            nbrKmText +=metres +  getString(R.string.meter);
        } else {
            double unitK = distChoix*10.0;
            int unitK1 = (int)(unitK);
            int unitK2 = (int)(distChoix);
            int unitK3 = unitK2*10;
            int DifKm = unitK1-unitK3;
            String KmPoint;
            nbrKmText +=unitK2;
            if (DifKm==0) {KmPoint = " km";} else { KmPoint = "," + DifKm + " km"; }
            nbrKmText +=KmPoint;
        }

        text1.setText("" + nbrKmText);

        TextView text2 = (TextView)findViewById(R.id.txt8);
        if (!ZoneJour.equals("Sem")) {text2.setText(R.string.step_6000);} else {text2.setText(R.string.step_42000);}

        TextView text3 = (TextView)findViewById(R.id.txt9);
        if (!ZoneJour.equals("Sem")) {text3.setText(((int)(1300*distChoix)/60) + " %");} else {text3.setText(((int)(1300*distChoix)/420) + " %");}
    }

}
