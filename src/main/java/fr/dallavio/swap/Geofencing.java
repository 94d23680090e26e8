package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.requests.UpdatePatientRequest;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.User;
import fr.dallavio.swap.utils.GlobalAction;

import org.json.JSONObject;

/**
 * This class displays a map and a circle which represents the area in which the Alzheimer's disease patient can roam
 * without raising any alert.
 */
public class Geofencing extends FragmentActivity implements OnMapReadyCallback {
    Paint color = new Paint();
    double latH;
    double lngH;
    private GoogleMap mMap;
    MarkerOptions MarkH;
    LatLng PositionH;
    /**
     * Earth radius in meters, used only by convertMetersToPixels to turn meters into degrees.
     */
    private static final double EARTH_RADIUS = 6378100.0;
    private int offset;
    Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
    /**
     * imx and imy are the home marker bitmap size in pixels. up is the vertical label shift; -15
     * applies only until onCreate computes it from the screen height.
     */
    int imx,imy,up ;
    TextView fade_text;
    SeekBar seekBar;
    private Button valide;

    public Geofencing(){
        latH = 0;
        lngH = 0;
        MarkH = new MarkerOptions();
        up = -15;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Detect if the app was in background when returning from another activity
        MyApplication myApp = (MyApplication) this.getApplication();
        // If the app comes back from the background, the splash screen is started on top of this
        // activity. The transition timer is stopped in either case.
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            this.startActivity(intent);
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
        setContentView(R.layout.activity_geofencing);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
           .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        //We create a paint which can be white with a little size
        color .setTextSize(15);
        color.setColor(Color.WHITE);

        //First we get the offset
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float width = (float)size.x;
        int width2 = size.x;
        int height = size.y;
        //This offset represents 1/200 of the screen
        int off = height/200;
        //This offset represents the movement when we want to simulate life
        up = -height/140;
        // The shorter screen side is used, so the marker keeps the same size in both orientations.
        // For example, a 1080 px side gives imx = 1080 / 4.21875 = 256 and imy = 1080 / 7.105263 =
        // 152.
        if (width2>height){
            imx = (int) (height/4.21875);
            imy = (int) (height/7.105263157894737);
        }else {
            imx = (int) (width2/4.21875);
            imy = (int) (width2/7.105263157894737);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        //We manage the button for the map, when we switch between satellite and the normal view
        ImageButton SatButton = (ImageButton) findViewById(R.id.Sat);
        SatButton.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

            }

        });

         //First we display a home marker above the place we have defined

        //Init of the patient model from the patient singleton
        PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
        // geo is the stored radius in meters. The seek bar works in steps of 50 m.
        int geo = patient.getAddress().getGeoF();
        //We init the coordinates of the home of the Alzheimer's disease patient
        latH = patient.getAddress().getLat();
        lngH = patient.getAddress().getLng();
        //Now we'll set the view for the value of the geofencing
        fade_text =((TextView)findViewById(R.id.textView1)) ;
        // A duration of 1 ms makes the label shift take effect almost at once.
        fade_text.animate().translationY(up).setDuration(1);
        PositionH = new LatLng(latH, lngH);
        //We create a bitmap from the drawable "home3"
        Bitmap bmpH = Bitmap.createBitmap(imx, imy, conf);
        Canvas canvasH= new Canvas(bmpH);
        canvasH.drawBitmap(BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("home3", "drawable", getPackageName())), null, new RectF(0, 0, imx, imy), color);
        // mMap must be assigned before Refresh below, because Refresh clears and redraws this map.
        mMap = googleMap;

        //We add it to the marker which is the same size as the bitmap
        MarkH = new MarkerOptions().position(PositionH).icon(BitmapDescriptorFactory.fromBitmap(bmpH));
        mMap.addMarker(MarkH);
        //We take the camera to his home
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PositionH, 15));

        //Here we manage the seek bar which will create and update the circle above the map
        //We put the right values
        seekBar = (SeekBar) findViewById(R.id.seekbarvalue);
        seekBar.setProgress(0);
        seekBar.incrementProgressBy(0);
        // The range is 0 to 40 steps of 50 m, so the slider covers at most 2000 m.
        seekBar.setMax(40);
        // Integer division truncates, e.g. 725 m gives progress 14 (700 m). The listener is not
        // attached yet, so this does not trigger Refresh.
        seekBar.setProgress(geo / 50);

        //We add the circle to the home coordinates, with a light blue color, which represents the area
        mMap.addCircle(new CircleOptions()
                .center(new LatLng(latH, lngH))
                .radius(geo)
                .strokeWidth(0)
                .fillColor(0x550099E6));
        //We place the label showing the radius
        placeRadiusLabel(geo / 50);
        //And we'll change the zoom
        fade_text.setText(geo + getResources().getString(R.string.meter));
        // Larger radii zoom out. For example, 800 m gives 16 steps, sqrt 16 = 4, so zoom is 16 - 2
        // = 14.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(PositionH, (float) (16 - Math.sqrt(geo / 50) / 2)));
        //Some tricks with the refresh function
        Refresh(geo / 50);
        //This the listener for the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

                // This also fires for programmatic changes, including setProgress(3) inside
                // Refresh, which re-enters Refresh once with 3.
                Refresh(progresValue);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //Sets and interaction with the button update
        valide = (Button) this.findViewById(R.id.btn_update_user_profile);

        valide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Now when we click on the button, we'll change the singleton value of the alzheimer's disease patient
                final Context ctxt = getApplicationContext();
                PatientModel patient = Patient.getInstance(ctxt).getModel();
                // The saved radius is 50 m per step. Refresh keeps the slider at 3 or more, so at
                // least 150 m is saved.
                patient.getAddress().setGeoF(50 * (seekBar.getProgress()));
                // The singleton is updated before any request, so the local value changes even if
                // the server call fails or is skipped.
                Patient.getInstance(ctxt).initFromModel(patient);

                //We get if firstly some others option were checked because of the fact we are using
                //the same button for others interaction
                SharedPreferences prefsNotif = getApplicationContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
                // The flags are stored as the strings "true" or "false". A missing key counts as
                // "false".
                String timeFencing = prefsNotif.getString("timefencing", "false");
                String batteryFencing = prefsNotif.getString("batteriefencing", "false");

                // If they were not, we delete their value in our patient singleton
                if (timeFencing.equals("false")){
                    // Disabled time and battery fencing go into the model as "00h00_00h00" and 0.
                    patient.getAddress().setTimeF("00h00_00h00");}
                if (batteryFencing.equals("false")){
                    patient.getAddress().setBatN(0);}

                //First we check if the current user is a test user: if he is, we don't make the request
                UserModel user = User.getInstance(getApplicationContext()).getModel();

                // For the demo account no request is sent and the activity closes right away. The
                // singleton was still updated above.
                if (user.getEmailAddress().equals("demo@sample.example")){
                    Toast.makeText(getApplicationContext(), R.string.demo_txt, Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    //Other way we send the request to the server
                    GlobalAction.transformToLoadingBtn(valide);

                    UpdatePatientRequest request = new UpdatePatientRequest(ctxt);
                    // This needs at least one device. An empty devices array throws
                    // ArrayIndexOutOfBoundsException here.
                    request.addHeader("Authorization", Session.getInstance(ctxt).getToken()).addParams(patient).addQueryParams(User.getInstance(ctxt).getDevices()[0].getSerialNumber())
                            .addResponseListener(
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            responseHandler(response);
                                        }
                                    }
                            ).addErrorListener(
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    errorHandler(error);
                                }
                            }
                    ).send();

                }
            }
        });
    }


    /**
     * steps counts 50 m slider steps. Values under 3 are drawn as 3, i.e. 150 m.
     */
    public void Refresh( int steps) {
        //We feed the circle according with the value of the seek bar
        if (steps < 3) {
            // The slider is corrected before drawing. With the listener attached, this re-enters
            // Refresh with 3.
            seekBar.setProgress(3);
        }
        // clear() also removes the home marker, so it is added again before the circle.
        mMap.clear();
        mMap.addMarker(MarkH);
        //The minimum radius is 150 meters
        if (steps < 3) {
            steps = 3;
        }
        mMap.addCircle(new CircleOptions()
                .center(new LatLng(latH, lngH))
                .radius(steps * 50)
                .strokeWidth(0)
                .fillColor(0x550099E6));
        placeRadiusLabel(steps);
        int prg=steps*50;
        if(prg<150){prg=150;}
        fade_text.setText(prg + getResources().getString(R.string.meter));
        // This uses the same zoom formula as onMapReady. For example, 40 steps gives 16 - 6.32 / 2
        // ≈ 12.84.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(PositionH, (float) (16 - Math.sqrt(steps) / 2)));
    }

    private void responseHandler(JSONObject response){
        GlobalAction.transformToNormalBtn(valide); //Return the button to its initial state

        //We finish this activity in order to go back to the main activity
        finish();
    }

    private void errorHandler(VolleyError error){
        //If we have an error, process it
        GlobalAction.processVolleyError(error, getApplicationContext());
        GlobalAction.transformToNormalBtn(valide);
    }

    /**
     * The base position is proportional to the slider progress, not to how_many. For example, left
     * 100, right 1100, progress 20, max 40 gives 100 + 1000 * 20 / 40 = 600. The multiplication
     * happens before the integer division.
     */
    private void placeRadiusLabel(int how_many) {
        //Places the radius label above the seek bar thumb
        int seek_label_pos = ((seekBar.getRight() - seekBar
                .getLeft()) * seekBar.getProgress())
                / seekBar.getMax() + seekBar.getLeft(); //This is : where from to the left we want to put the managed item
        // Labels for 9 or fewer steps shift 6 px left, others 11 px. Above 30 steps the label is
        // pinned at the step-30 position.
        if (how_many <= 9)
            fade_text.setX( seek_label_pos - 6);
        else if (how_many > 30)
            fade_text.setX( (((seekBar.getRight() - seekBar
                    .getLeft()) * 30)
                    / seekBar.getMax() + seekBar.getLeft())-11);
        else if (how_many < 4)
            fade_text.setX( (((seekBar.getRight() - seekBar
                    .getLeft()) * 4)
                    / seekBar.getMax() + seekBar.getLeft()-6));
        else{
            fade_text.setX( seek_label_pos - 11);}
    }

    /**
     * This needs a laid-out map, because it projects two points to the screen and returns only
     * their horizontal pixel distance. For example, 200 m is 200 / 6378100 ≈ 3.14e-5 rad ≈
     * 0.0018°. At latitudes near ±90 the cosine approaches 0 and the longitude offset grows
     * without bound.
     */
    private int convertMetersToPixels(double lat,double lon, double radiusInMeters) {
        //Converts a distance in meters around a point into a horizontal distance in screen pixels
        double latRadius = radiusInMeters / EARTH_RADIUS;
        double lonRadius = radiusInMeters / (EARTH_RADIUS * Math.cos((Math.PI * lat / 180)));
        double latitude2 = lat + (180 * latRadius / Math.PI);
        double longitude2 = lon + (180 * lonRadius / Math.PI);
        Point p1 = mMap.getProjection().toScreenLocation(new LatLng(lat, lon));
        Point p2 = mMap.getProjection().toScreenLocation(new LatLng(latitude2, longitude2));
        return Math.abs(p1.x - p2.x);
    }

    /**
     * This sets offset to the pixel radius of 200 m. The bitmap is never narrower than the icon.
     */
    private Bitmap getBitmap() {
        //This function has been used to create some bitmap, but not now
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0x110000FF);
        fillPaint.setStyle(Paint.Style.FILL);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLUE);
        strokePaint.setStyle(Paint.Style.STROKE);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.blue);
        int radius = convertMetersToPixels(latH, lngH, 200);
        offset = radius;
        if (radius < icon.getWidth() / 2) {
            radius = icon.getWidth() / 2;
        }
        Bitmap b = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The circle is drawn only when the 200 m radius is wider than half the icon. Otherwise
        // only the icon is drawn, centered.
        if (radius != icon.getWidth() / 2) {
            c.drawCircle(radius, radius, radius, fillPaint);
            c.drawCircle(radius, radius, radius, strokePaint);

        }
        c.drawBitmap(icon, (radius - (icon.getWidth() / 2)), (radius - (icon.getHeight() / 2)), new Paint());

        return b;
    }

    /**
     * This moves the point down by offset pixels on screen. offset is 0 until getBitmap has run.
     */
    private LatLng getCoords(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        Projection proj = mMap.getProjection();
        Point p = proj.toScreenLocation(latLng);
        p.set(p.x, p.y + offset);
        return proj.fromScreenLocation(p);
    }


}
