package fr.dallavio.swap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebActivityPhone extends AppCompatActivity {


    private WebView mWebview ;
    private Context ctx;
    boolean isCallMade = false;
    String notifPhoneNumber = "";

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        isCallMade = savedInstanceState != null && savedInstanceState.getBoolean("isCallMade");

        // get Ris paramètres
        if (getIntent().getExtras() != null) {

            notifPhoneNumber = getIntent().getStringExtra("message");
            Log.d("///// SWAP_NOTIF", notifPhoneNumber);
        }

        setContentView(R.layout.activity_web);

        ctx = this.getApplicationContext();

        mWebview = findViewById(R.id.web);


        ConnectionDetector cd = new ConnectionDetector(ctx);

        if (cd.shouldBeInOfflineMode()) {
            mWebview.setBackgroundColor(Color.parseColor("#ffffff"));
            mWebview.getSettings().setAllowContentAccess(true);
            mWebview.loadUrl("file:///android_asset/index.html");

        } else {


            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.addJavascriptInterface(new WebAppInterface(this), "Android");


            mWebview.setBackgroundColor(Color.argb(1, 255, 255, 255));
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mWebview.setWebViewClient(new MyAppWebViewClient(ctx));

            mWebview.setWebChromeClient(new WebChromeClient() {
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, true, false);
                }
            });


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Do something for lollipop and above versions
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(mWebview, true);
            } else {
                // do something for phones running an SDK before lollipop
                CookieManager.getInstance().setAcceptCookie(true);
            }

            mWebview.loadUrl("https://app.webportal.example/");

            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("patientSwap", Context.MODE_PRIVATE);

            String phoneNumber = sharedpreferences.getString("phoneNumber", "x");
            if (TextUtils.isEmpty(notifPhoneNumber)) notifPhoneNumber = phoneNumber;


            if (!isCallMade && !notifPhoneNumber.contains("x")) {
                isCallMade = true;

                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + notifPhoneNumber));

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    startActivity(i);
                else // the call is placed once the permission is granted
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1348);

            }


        }

    }




    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isCallMade", isCallMade);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1348 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + notifPhoneNumber)));
    }

    @Override
    public void onBackPressed() {
        if(mWebview.canGoBack()){
            mWebview.goBack();
        }else{
            super.onBackPressed();
        }
    }



}
