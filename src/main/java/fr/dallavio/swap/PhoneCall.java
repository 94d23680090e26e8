/*
 * Near-invisible activity that, on its first creation, dials the number stored under "phoneNumber"
 * in the "patientSwap" preferences, and opens WebActivity when it is recreated after that.
 * isCallMade survives recreation through the saved instance state. Dialing needs CALL_PHONE; when
 * that permission is missing it is requested, and onRequestPermissionsResult places the call.
 */
package fr.dallavio.swap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

public class PhoneCall extends AppCompatActivity {

    boolean isCallMade=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // False on a fresh start, so only the first creation dials.
        isCallMade = savedInstanceState != null && savedInstanceState.getBoolean("isCallMade");
        setContentView(R.layout.activity_phone_call);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The window is 1% of each screen dimension; for example, 1080×1920 gives 10×19 px.
        getWindow().setLayout((int)(width*0.01), (int)(height*0.01));

        SharedPreferences  settings = getApplicationContext().getSharedPreferences("patientSwap", Context.MODE_PRIVATE);
        String phoneNumber = settings.getString("phoneNumber","x");
        Log.i("/// appel_phoneNumber: ", ""+phoneNumber);
        Log.i("//// isCalled : ",""+isCallMade);
            if (!isCallMade)
            {
                isCallMade = true;
                Log.i("//// isCalled : ",""+isCallMade);
                // A value containing "x" means no number is stored, so nothing is dialled.
                if (!phoneNumber.contains("x")) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:"+phoneNumber));
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        startActivity(intent);
                    else // the call is placed once the permission is granted
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1348);
                }
            }
            else
            {
                Log.i("//// isCalled : ",""+isCallMade);
                Intent myIntent = new Intent(this, WebActivity.class);
                startActivity(myIntent);
            }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isCallMade", isCallMade);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1348 matches the request in onCreate. The number is read again from the
        // preferences, because the intent built in onCreate is not kept.
        if (requestCode == 1348 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getSharedPreferences("patientSwap", Context.MODE_PRIVATE).getString("phoneNumber", "x"))));
    }

}
