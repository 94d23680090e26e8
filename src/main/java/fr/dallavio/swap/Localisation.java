/*
 * Shows a monitored person's recorded positions and status on a map, split into four periods
 * chosen with a seek bar: latest point, today, yesterday and the past week. onCreate loads the
 * patient, user and device from their singletons, geocodes the home address when it has no
 * coordinates, and wires the buttons and seek bar; once the map is ready, permission handling
 * leads to accessToMap, which may geocode over the web before calling update. update cleans the
 * stored geo-points into parallel arrays ordered newest first, derives alarm flags from each
 * point's hex status string, builds every period's markers through CreateMarker and shows one
 * period with UpdateMarker. After update has set InitFinished, a push broadcast or onResume runs
 * refresh, which merges a newer stored point, and then UpdateMarker. Separately, fresh and
 * accurate device locations trigger a Wi-Fi scan whose access points are sent with that position
 * to a server, and the push token is registered again whenever it changes.
 */
package fr.dallavio.swap;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.GeoPointsModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state lives in fields shared by lifecycle methods, map and Volley listeners, and the
 * fused-location callback, which runs on its own HandlerThread looper rather than the main thread;
 * the parallel point arrays and the zone string are the core of that shared state.
 */
public class Localisation extends AppCompatActivity {

    public Context ctx;
    /**
     * Set in onCreate from whether the GeoPoint store is null or empty; update reads it to take
     * the single default point path, sets it again after reloading the store, and also raises it
     * when no point has coordinates.
     */
    public static boolean NoPoints = false;


    SharedPreferences prefsNotif;
    /**
     * Filled from the patient and user models in onCreate; refresh compares the four address parts
     * numRue, rue, ville and postale with the current model to decide whether the home must be
     * geocoded again, then overwrites them.
     */
    public static String name,email,tel,numTel,numRue,rue,ville,postale,prenom,nom,mail;
    /**
     * Replaced in onCreate by the serial number of the user's first device; both push-registration
     * requests choose their endpoint by whether this string is longer than seven characters.
     */
    String Dev = "7371B";

    /**
     * Geofence radius read from the patient address; it is compared with distGeoF times 1000, and
     * distGeoF is in kilometres, so the radius is taken in metres. Example: a newest point 0.8 km
     * from home with a radius of 500 gives 800 > 500, so SortitZone is raised when the geofencing
     * preference is "true".
     */
    public static int geo=0;
    /**
     * Home coordinates. The pair 0,0 means unknown and triggers geocoding in onCreate, accessToMap
     * and refresh; when the lookups do not produce coordinates they are set to fixed default
     * values and PasMaison is raised.
     */
    public static double latH,lngH;
    GoogleMap gMap;
    PolylineOptions options,options2;
    /**
     * Upper bound on nbPt, the number of cleaned points update keeps for drawing.
     */
    final int nbPtMax = 1008;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Cleared at the start of update and set at its end; the push receiver and onResume skip
     * refresh while it is false, so they do not touch markers or arrays that update has not
     * finished building.
     */
    boolean InitFinished = false;

    int nbPt;


    int textX,textY,taille,height,width;

    double distGeoF = 0.0;
    boolean SortitZone,SortitTime,EnMouvement,EnCharge,Maison,DansMaison,Chute,BtnUrgence,NotInteg,notReceiving,PasGPS,PasMaison;
    /**
     * Status string used for the lone default point when the store is empty; update also copies
     * the newest point's status here before compaction and writes it back to index 0 afterwards,
     * so the newest status survives the shifting of the arrays.
     */
    String autre_initial="00000008";

    Display display;
    Point size;

    MarkerOptions Now = new MarkerOptions(),MarkH = new MarkerOptions();
    Marker MarkerH,NowM;

    /**
     * Marker objects placed on the map, one list per period, plus arrow markers for yesterday and
     * today in HierA and AujA; UpdateMarker only toggles their visibility and does not recreate
     * them.
     */
    List<Marker> SemM = new ArrayList<>(),HierM = new ArrayList<>(),AujM = new ArrayList<>(),HierA = new ArrayList<>(),AujA = new ArrayList<>();
    List<Polyline> polyHier = new ArrayList<>(),polyAuj = new ArrayList<>();
    /**
     * Polyline options kept in step with the drawn dashes in polyHier and polyAuj; each new dash
     * is added here first and its map polyline is created from the last element.
     */
    List<PolylineOptions> polyHier2 = new ArrayList<>(),polyAuj2 = new ArrayList<>();
    /**
     * Counts of markers created per period; CreateMarker reads the just-added options with
     * get(count) before incrementing, so each counter must equal the size of its Sem, Hier or Auj
     * list.
     */
    int nbMarkSem = 0,nbMarkHier = 0,nbMarkAuj = 0,nb2;
    /**
     * Today holds day-of-year plus year times 1000, the same encoding as jour[], so a point is
     * from today when the two are equal; for example 5 February 2024 gives 36 + 2024000 = 2024036.
     * nbJson starts as the initial array capacity and later holds the number of stored points.
     */
    int imx,imy,Today,nbJson = 1008;


    /**
     * Coordinates already visited by the rejection pass in update, used to detect a point that
     * returns to an earlier position; update reallocates both arrays to nbJson.
     */
    double old_lat[] = new double[nbJson+1],old_lng[] = new double[nbJson+1];
    boolean old_isOK = true;
    LatLng EndP;
    Calendar TodayC;

    /**
     * Screen-dependent values recomputed in onCreate: up and down are the vertical label offsets
     * for the selected and unselected periods, the three limits split the 0 to 200 seek bar into
     * bands, and batterie holds the last battery percentage shown.
     */
    int batterie=0,up=-15,down=35,limitViolet=0,limitGreen=0,limitBlue=0,txtsz=0,txtsz2=0,pad=0;
    CameraUpdate CamNow,CamAuj,CamSem,CamHier,cu2;
    boolean isLocationEnabled;
    /**
     * Radius of the home area in kilometres, since it is compared with results of distance(); 0.15
     * km is 150 m, the range within which a point counts as at home or is snapped onto the home
     * position.
     */
    static final double RayonMaison = 0.15;
    /**
     * Initial home values only; onCreate rebuilds PositionH from latH and lngH before anything is
     * drawn.
     */
    double HomeLat=43.4448144, HomeLong=5.4797359;
    LatLng PositionH = new LatLng(HomeLat, HomeLong);
    /**
     * Parallel per-point arrays: index i of Latitude, Longitude, Time (Unix seconds) and autres
     * (hex status string) describe the same point, and after update index 0 is the newest. update
     * reallocates them to the stored point count.
     */
    double [] Longitude = new double [nbJson],
            Latitude = new double [nbJson];
    String autres [] = new String [nbJson];
    int Time [] = new int [nbJson];
    String Data [] = new String [nbJson];

    LatLng [] pos = new LatLng[nbJson];
    boolean Urgence=false;
    String source;
    int padding=100;
    LatLngBounds boundsNow,boundsAuj,boundsSem,boundsHier;
    LatLngBounds.Builder builderHier,builderAuj,builderSem,builderNow;
    Bitmap bmp[] = new Bitmap[nbJson];
    Canvas canvas[] = new Canvas[nbJson];
    Bitmap.Config conf;
    Calendar calendar[] = new Calendar[nbJson];
    /**
     * Per-point time parts filled in update: hours and minutes, their zero-padded label strings,
     * and jour in the same day encoding as Today.
     */
    int [] hours = new int [nbJson];
    int [] minutes = new int [nbJson];
    String [] hour = new String [nbJson];
    String [] minute = new String [nbJson];
    int [] jour=new int[nbJson];
    int [] mois=new int[nbJson];
    Paint color = new Paint();
    String NotifGeoF="",NotifTimeF="";
    int InitHeight,InitWidht;
    /**
     * Currently shown period, one of "Now", "Auj", "Hier" or "Sem"; CreateMarker,
     * createDashedLine2, DrawArrowHead and UpdateMarker all branch on it, so update sets it
     * temporarily to build each period in turn.
     */
    String zone ="Now";
    boolean UserLocationEnabled = false;
    int nbtry;
    String TimeHourStart="",TimeHourEnd="",TimeMinStart="",TimeMinEnd="";
    /**
     * Marker options per period, ordered oldest to newest because CreateMarker walks the points
     * backwards; refresh relies on the last Auj entry being today's latest point.
     */
    List<MarkerOptions> Auj = new ArrayList<>(),Sem = new ArrayList<>(),Hier = new ArrayList<>();
    String heureLast="";
    String txtAuj ="";
    String txtHier ="";
    String txtSem ="";
    String txtNow ="";
    /**
     * Distances in kilometres for the week, yesterday and today, passed to the activity screen;
     * distSEMAINE is accumulated by both the Sem and the Auj builds.
     */
    double distSEMAINE=0.0,distHIER=0.0,distAUJ=0.0;
    double placeholderA=0.0,placeholderC=0.0;

    /**
     * Registered in onCreate for the display-message action and unregistered in onDestroy.
     */
    BroadcastReceiver FcmHandleMessageReceiver = new FcmBroadcastReceiver();

    /**
     * When the application reports it was in the background, the splash screen is started on top;
     * this method does not finish the current activity. The transition timer started in onPause is
     * stopped either way.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        MyApplication myApp = (MyApplication) this.getApplication();
        if (myApp.wasInBackground)
        {
//Faire ce qu'on veut si l'appli a été détruit
            Intent intent = new Intent(Localisation.this, SplashScreenActivity.class);
            startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before anything else so a broadcast arriving during creation cannot run refresh
        // on empty arrays.
        InitFinished = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localisation);
        MyApplication myApp = (MyApplication) this.getApplication();
        // If the app was in the background, control goes to the splash screen and this activity
        // finishes, so none of the setup below runs, including receiver registration; onDestroy
        // tolerates that.
        if (myApp.wasInBackground) {
//Faire ce qu'on veut si l'appli a été détruit

            Intent intent = new Intent(Localisation.this, SplashScreenActivity.class);
            startActivity(intent);
            Localisation.this.finish();
        } else //Sinon
        {
            ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            ImageView warning = (ImageView) findViewById(R.id.warning);
            TodayC = Calendar.getInstance();
            Today = TodayC.get(Calendar.DAY_OF_YEAR) + TodayC.get(Calendar.YEAR) * 1000;
            // Keeps the warning icon's layout size from the layout file, because UpdateMarker
            // shrinks it to 0 by 0 when there is no alarm and restores it from these values.
            InitHeight=warning.getLayoutParams().height;
            InitWidht=warning.getLayoutParams().width;

            LinearLayout content = (LinearLayout) findViewById(R.id.dist2);
            content.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_snap_rond));
            final ImageButton LocalisationButton, SatButton, batButton, actButton, PlusButton, MoinsButton;
            LocalisationButton = (ImageButton) Localisation.this.findViewById(R.id.loc);//pour la localisation
            SatButton = (ImageButton) Localisation.this.findViewById(R.id.Sat);//satellite
            batButton = (ImageButton) Localisation.this.findViewById(R.id.batterie);//batterie
            actButton = (ImageButton) Localisation.this.findViewById(R.id.act);//activité
            PlusButton = (ImageButton) Localisation.this.findViewById(R.id.plus);//zoom plus
            MoinsButton = (ImageButton) Localisation.this.findViewById(R.id.moins);//zoom moins

            Context context = getApplicationContext();
            ctx = getApplicationContext();

            prefsNotif = getSharedPreferences("notif", MODE_PRIVATE);
            NotifGeoF = prefsNotif.getString("geofencing", "false");
            TimeHourEnd = prefsNotif.getString("timefencingHourEnd", "19");
            TimeMinEnd = prefsNotif.getString("timefencingMinuteEnd", "0");
            TimeHourStart = prefsNotif.getString("timefencingHourStart", "7");
            TimeMinStart = prefsNotif.getString("timefencingMinuteStart", "0");
            NotifTimeF = prefsNotif.getString("timefencing", "false");

            PreferenceManager.setDefaultValues(this, R.xml.preference, false);

            // Requires the user to have at least one device; this serial decides which
            // push-registration endpoint is used.
            Dev = User.getInstance(getApplicationContext()).getDevices()[0].getSerialNumber();

            UserModel user = User.getInstance(context).getModel();
            PatientModel patient = Patient.getInstance(context).getModel();
            prenom = patient.getFirstname();
            nom = patient.getLastname();
            geo = patient.getAddress().getGeoF();
            mail = user.getEmailAddress();
            tel = patient.getMobilePhoneNumber();
            numRue = patient.getAddress().getStreetNb();
            ville = patient.getAddress().getCity();
            rue = patient.getAddress().getStreetName();
            postale = patient.getAddress().getPostalCode();
            latH = patient.getAddress().getLat();
            lngH = patient.getAddress().getLng();
            patient.getDoctor().getName();
            numTel = patient.getDoctor().getPhoneNumber();

            // Si je n'ai pas de coordonnées GPS quelque part dans mes souvenirs
            if ((latH == 0 && lngH == 0)) {
                // Je les cherche
                String adrs = numRue + " " + rue + " " + ville + " " + postale;

                // With no stored home coordinates, the platform Geocoder is asked for a single
                // match of the address; a hit is written into the patient model and saved through
                // initFromModel so later launches skip the lookup. An IOException shows a toast
                // and leaves 0,0, which makes accessToMap try the web geocoding service instead.
                Geocoder geocoder = new Geocoder(context);
                try {
                    List<Address> addresses = geocoder.getFromLocationName(adrs, 1);
                    if (addresses != null && addresses.size() > 0) {
                        latH = addresses.get(0).getLatitude();
                        lngH = addresses.get(0).getLongitude();
                        // Je garde en mémoire
                        patient.getAddress().setLat(latH);
                        patient.getAddress().setLng(lngH);
                        // et je sauvegarde
                        Patient.getInstance(getApplicationContext()).initFromModel(patient);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.geoloc_off, Toast.LENGTH_LONG).show();
                }
            }
            // Built only after the possible lookup, so the home marker uses the geocoded position
            // when one was found.
            PositionH = new LatLng(latH,lngH);

            // Si étrangement je n'ai aucune donnée
            GeoPointsModel[] stored = GeoPoint.getInstance(context).getAll();
            // NoPoints decides in update whether to draw the stored points or one default point at
            // home.
            if (stored == null || stored.length == 0) {
                // null n'est pas normal
                NoPoints = true;
            } else
                NoPoints = false;

            // Checks and re-registers the push token on a separate thread; it does not depend on
            // the map.
            fcm();

            // Broadcasts on this action run refresh and UpdateMarker once update has finished.
            registerReceiver(FcmHandleMessageReceiver, new IntentFilter(
                    "fr.dallavio.swap.DISPLAY_MESSAGE"));
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekbarvalue);
            seekBar.setProgress(0);
            seekBar.incrementProgressBy(0);

            // The seek bar runs from 0 to 200; pad keeps the thumb off both ends, and the limits
            // computed below split the rest into four period bands.
            seekBar.setMax(200);
            Resources r = getResources();
            // 35 dp converted to pixels for this screen; used below to derive pad as a share of
            // the screen width.
            float px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());

            final TextView textViewAuj = (TextView) findViewById(R.id.auj);
            final TextView textViewSem = (TextView) findViewById(R.id.sem);
            final TextView textViewNow = (TextView) findViewById(R.id.now);

            final TextView textViewHier = (TextView) findViewById(R.id.hier);
            display = getWindowManager().getDefaultDisplay();
            size = new Point();
            display.getSize(size);
            float widt = (float) size.x;
            width = size.x;
            height = size.y;
            // Sizes scale with screen height; for a height of 1920 px, padding is 384, up is -13,
            // down is 35, txtsz 38 and txtsz2 54 before the density conversion below.
            padding = (height / 5);
            up = -height / 140;
            down = height / 54;
            txtsz = height / 50;
            txtsz2 = height / 35;
            int w = size.x;
            int imgsz = w / 4;
            int i = (int) ((double) imgsz / 1.8d);
            DisplayMetrics metrics = r.getDisplayMetrics();
            // Divides by the density factor (dpi / 160) so setTextSize, which takes scaled units,
            // gets sizes that match the pixel targets; at 480 dpi the factor is 3, turning 38 into
            // 12 and 54 into 18.
            float dp = txtsz / (metrics.densityDpi / 160f);
            txtsz = (int) dp;
            dp = txtsz2 / (metrics.densityDpi / 160f);
            txtsz2 = (int) dp;

            textViewAuj.setTextSize(txtsz);
            textViewSem.setTextSize(txtsz);
            textViewNow.setTextSize(txtsz);
            textViewHier.setTextSize(txtsz);
            TextView view = (TextView) findViewById(R.id.dist);

            // Worked example with 35 dp = 105 px on a 1080 px wide screen: pad = (105 / 1080) *
            // 200 = 19, pas = (200 - 38) / 6 + 1 = 28, limitViolet = 47, limitGreen = 47 + 56 - 2
            // = 101, limitBlue = 157. The bands are then Sem below 47, Hier below 101, Auj below
            // 157 and Now up to 181, which is 200 - pad.
            pad = (int) ((px / widt) * 200f);
            int pas = ((200 - (2 * pad)) / 6) + 1;

            limitViolet = (pad + pas);
            limitGreen = limitViolet + (2 * pas) - (pas / 10);
            limitBlue = limitGreen + (2 * pas);

            // Set before the listener is attached, so no period change fires; the starting period
            // is "Now", matching the thumb at the right end.
            seekBar.setProgress(200 - pad);
            // A one-millisecond animation places the labels at start: Now raised by up and the
            // three others lowered by down; later switches animate the same offsets over 200 ms.
            textViewNow.animate().translationY(up).setDuration(1);
            textViewAuj.animate().translationY(down).setDuration(1);
            textViewSem.animate().translationY(down).setDuration(1);
            textViewHier.animate().translationY(down).setDuration(1);
            seekBar.setProgress(200 - pad);
            seekBar.setThumb(getResources().getDrawable(R.drawable.videorange));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Maps the thumb position to a period band. Each branch acts only when the current
                // period differs from the band's: it raises the new label, lowers the old one,
                // sets zone and calls UpdateMarker, so dragging inside one band only swaps the
                // thumb drawable.
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Positions below pad are pushed back to pad and treated as the week band.
                    if (progress < pad) {
                        seekBar.setProgress(pad);
                        seekBar.setThumb(getResources().getDrawable(R.drawable.bleuviolet));
                        if (zone.equals("Hier")) {
                            textViewSem.animate().translationY(up).setDuration(200);
                            textViewHier.animate().translationY(down).setDuration(200);
                            zone = "Sem";
                            UpdateMarker();
                        } else if (zone.equals("Auj")) {
                            textViewSem.animate().translationY(up).setDuration(200);
                            textViewAuj.animate().translationY(down).setDuration(200);
                            zone = "Sem";
                            UpdateMarker();
                        } else if (zone.equals("Now")) {
                            textViewSem.animate().translationY(up).setDuration(200);
                            textViewNow.animate().translationY(down).setDuration(200);
                            zone = "Sem";
                            UpdateMarker();
                        }
                    } else {
                        if (progress < limitViolet) {
                            seekBar.setThumb(getResources().getDrawable(R.drawable.bleuviolet));
                            if (zone.equals("Hier")) {
                                textViewSem.animate().translationY(up).setDuration(200);
                                textViewHier.animate().translationY(down).setDuration(200);
                                zone = "Sem";
                                UpdateMarker();
                            } else if (zone.equals("Auj")) {
                                textViewSem.animate().translationY(up).setDuration(200);
                                textViewAuj.animate().translationY(down).setDuration(200);
                                zone = "Sem";
                                UpdateMarker();
                            } else if (zone.equals("Now")) {
                                textViewSem.animate().translationY(up).setDuration(200);
                                textViewNow.animate().translationY(down).setDuration(200);
                                zone = "Sem";
                                UpdateMarker();
                            }
                        } else {
                            if (progress < limitGreen) {
                                seekBar.setThumb(getResources().getDrawable(R.drawable.bleuvert));
                                if (zone.equals("Sem")) {
                                    textViewHier.animate().translationY(up).setDuration(200);
                                    textViewSem.animate().translationY(down).setDuration(200);
                                    zone = "Hier";
                                    UpdateMarker();
                                } else if (zone.equals("Auj")) {
                                    textViewHier.animate().translationY(up).setDuration(200);
                                    textViewAuj.animate().translationY(down).setDuration(200);
                                    zone = "Hier";
                                    UpdateMarker();
                                } else if (zone.equals("Now")) {
                                    textViewHier.animate().translationY(up).setDuration(200);
                                    textViewNow.animate().translationY(down).setDuration(200);
                                    zone = "Hier";
                                    UpdateMarker();
                                }
                            } else {
                                if (progress < limitBlue) {
                                    seekBar.setThumb(getResources().getDrawable(R.drawable.bleubleu));
                                    if (zone.equals("Hier")) {
                                        textViewAuj.animate().translationY(up).setDuration(200);
                                        textViewHier.animate().translationY(down).setDuration(200);
                                        zone = "Auj";
                                        UpdateMarker();
                                    } else if (zone.equals("Now")) {
                                        textViewAuj.animate().translationY(up).setDuration(200);
                                        textViewNow.animate().translationY(down).setDuration(200);
                                        zone = "Auj";
                                        UpdateMarker();
                                    } else if (zone.equals("Sem")) {
                                        textViewAuj.animate().translationY(up).setDuration(200);
                                        textViewSem.animate().translationY(down).setDuration(200);
                                        zone = "Auj";
                                        UpdateMarker();
                                    }
                                } else {
                                    // From limitBlue up to 200 - pad is the latest-point band;
                                    // positions at or above 200 - pad are clamped back to it and
                                    // also select "Now".
                                    if (progress < (200 - pad)) {
                                        seekBar.setThumb(getResources().getDrawable(R.drawable.bleuorange));
                                        if (zone.equals("Auj")) {
                                            textViewNow.animate().translationY(up).setDuration(200);
                                            textViewAuj.animate().translationY(down).setDuration(200);
                                            zone = "Now";
                                            UpdateMarker();
                                        } else if (zone.equals("Sem")) {
                                            textViewNow.animate().translationY(up).setDuration(200);
                                            textViewSem.animate().translationY(down).setDuration(200);
                                            zone = "Now";
                                            UpdateMarker();
                                        } else if (zone.equals("Hier")) {
                                            textViewNow.animate().translationY(up).setDuration(200);
                                            textViewHier.animate().translationY(down).setDuration(200);
                                            zone = "Now";
                                            UpdateMarker();
                                        }
                                    } else {
                                        seekBar.setThumb(getResources().getDrawable(R.drawable.bleuorange));
                                        seekBar.setProgress(200 - pad);
                                        if (zone.equals("Auj")) {
                                            textViewNow.animate().translationY(up).setDuration(200);
                                            textViewAuj.animate().translationY(down).setDuration(200);
                                            zone = "Now";
                                            UpdateMarker();
                                        } else if (zone.equals("Sem")) {
                                            textViewNow.animate().translationY(up).setDuration(200);
                                            textViewSem.animate().translationY(down).setDuration(200);
                                            zone = "Now";
                                            UpdateMarker();
                                        } else if (zone.equals("Hier")) {
                                            textViewNow.animate().translationY(up).setDuration(200);
                                            textViewHier.animate().translationY(down).setDuration(200);
                                            zone = "Now";
                                            UpdateMarker();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Only clamps the thumb into the usable range and picks the thumb drawable for its
                // band; the period itself changes in onProgressChanged.
                public void onStartTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    if (progress < pad) {
                        seekBar.setProgress(pad);
                        seekBar.setThumb(getResources().getDrawable(R.drawable.bleuviolet));
                    } else {
                        if (progress < limitViolet) {
                            seekBar.setThumb(getResources().getDrawable(R.drawable.bleuviolet));
                        } else {
                            if (progress < limitGreen) {
                                seekBar.setThumb(getResources().getDrawable(R.drawable.bleuvert));
                            } else {
                                if (progress < limitBlue) {
                                    seekBar.setThumb(getResources().getDrawable(R.drawable.bleubleu));
                                } else {
                                    if (progress < (200 - pad)) {
                                        seekBar.setThumb(getResources().getDrawable(R.drawable.bleuorange));
                                    } else {
                                        seekBar.setThumb(getResources().getDrawable(R.drawable.bleuorange));
                                        seekBar.setProgress(200 - pad);
                                    }
                                }
                            }
                        }
                    }
                }

                // On release the thumb snaps to a fixed position per band (pad, 72, 128 or 200 -
                // pad) with the hollow drawable, and UpdateMarker always runs, which re-animates
                // the camera even when the period did not change. With the example limits above,
                // 72 and 128 fall inside the yesterday and today bands.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    if (progress < limitViolet) {
                        seekBar.setProgress(pad);
                        seekBar.setThumb(getResources().getDrawable(R.drawable.videviolet));
                    } else {
                        if (progress < limitGreen) {
                            seekBar.setProgress(72);
                            seekBar.setThumb(getResources().getDrawable(R.drawable.videvert));
                        } else {
                            if (progress < limitBlue) {
                                seekBar.setProgress(128);
                                seekBar.setThumb(getResources().getDrawable(R.drawable.videbleu));
                            } else {
                                seekBar.setProgress(200 - pad);
                                seekBar.setThumb(getResources().getDrawable(R.drawable.videorange));
                            }
                        }
                    }

                    UpdateMarker();
                }
            });
            LocalisationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Centres on EndP at zoom 15; EndP is set only once a device location has
                    // arrived through update or the location callback.
                    if (UserLocationEnabled) {
                        CameraUpdate cu2 = CameraUpdateFactory.newLatLngZoom(EndP, 15);
                        gMap.animateCamera(cu2);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.please_loc_on,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            batButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Localisation.this, Batterie.class);
                    // The sixth character of the newest status string is read as a battery digit:
                    // hex f down to a map to 100, 90, 80, 70, 60 and 55, then 9 down to 0 map to
                    // 50 down to 5 in steps of 5; any other character sends "0". Example: "b"
                    // gives "60". update uses the same table for batterie.
                    intent.putExtra("batterie",autres[0].substring(5,6).toLowerCase().equals("f") ? "100" :
                            autres[0].substring(5,6).toLowerCase().equals("e") ? "90" :
                                    autres[0].substring(5,6).toLowerCase().equals("d") ? "80" :
                                            autres[0].substring(5,6).toLowerCase().equals("c") ? "70":
                                                    autres[0].substring(5,6).toLowerCase().equals("b") ? "60":
                                                            autres[0].substring(5,6).toLowerCase().equals("a") ? "55":
                                                                    autres[0].substring(5,6).equals("9") ? "50":
                                                                            autres[0].substring(5,6).equals("8") ? "45":
                                                                                    autres[0].substring(5,6).equals("7") ? "40":
                                                                                            autres[0].substring(5,6).equals("6") ? "35":
                                                                                                    autres[0].substring(5,6).equals("5") ? "30":
                                                                                                            autres[0].substring(5,6).equals("4") ? "25":
                                                                                                                    autres[0].substring(5,6).equals("3") ? "20":
                                                                                                                            autres[0].substring(5,6).equals("2") ? "15":
                                                                                                                                    autres[0].substring(5,6).equals("1") ? "10":
                                                                                                                                            autres[0].substring(5,6).equals("0") ? "5":"0");
                    startActivity(intent);

                }
            });
            actButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    Intent intent = new Intent(Localisation.this, activite.class);
                    intent.putExtra("distSem",distSEMAINE);
                    intent.putExtra("distHier",distHIER);
                    intent.putExtra("distAuj",distAUJ);
                    intent.putExtra("zone",zone);
                    // Characters 3 and 4 of the newest status form a hex byte; values above 127
                    // lose 128, the bit update reads as PasGPS, then the result is halved and 17
                    // subtracted. Example: "5a" = 90 gives 45 - 17 = 28.0, and "9c" = 156 becomes
                    // 28, giving -3.0.
                    int temp = Integer.parseInt(autres[0].substring(3, 5), 16);

                    if (temp > 127) {
                        temp = temp - 128;
                    }
                    float temp2 = ((float) temp / 2) - 17;
                    intent.putExtra("temperature", temp2);
                    startActivity(intent);

                }
            });

            PlusButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Zoom is scaled by a factor of 1.2 rather than stepped, so from zoom 10 plus
                    // gives 12 and minus gives about 8.33; both buttons need gMap, which exists
                    // only once the map is ready.
                    float zoom = gMap.getCameraPosition().zoom;
                    gMap.animateCamera(CameraUpdateFactory.zoomTo((float) (zoom * 1.2)));
                }
            });

            MoinsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    float zoom = gMap.getCameraPosition().zoom;
                    gMap.animateCamera(CameraUpdateFactory.zoomTo((float) (zoom / 1.2)));
                }
            });
            SatButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Characters 6 and 7 of the newest status form a byte turned into an
                    // 8-character binary string, left-padded with zeros; position 1, weight 64, is
                    // the charging bit. Example: "08" gives "00001000", so not charging.
                    String oths2 = Integer.toBinaryString(Integer.parseInt(autres[0].substring(6, 8), 16));
                    int leng2 = oths2.length();
                    for (int j = 0; j < 8 - leng2; j++)
                        oths2 = "0" + oths2;

                    boolean EnCharge2 = oths2.substring(1, 2).equals("1");

                    // Switches between normal and satellite maps, using the _white battery
                    // drawables and white text on satellite, the plain ones and black text on
                    // normal. Thresholds: below 20 batterie_rouge, above 89 batterie100, above 59
                    // batterie3, above 39 batterie_moit, otherwise batterie_quart; when charging
                    // the charge drawable replaces the icon and the percentage is hidden.
                    if (gMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        SatButton.setImageResource(R.drawable.earth);
                        if (batterie < 20) {
                            batButton.setImageResource(R.drawable.batterie_rouge_white);
                        } else {
                            if (batterie > 89) {
                                batButton.setImageResource(R.drawable.batterie100_white);
                            } else {
                                if (batterie > 59) {
                                    batButton.setImageResource(R.drawable.batterie3_white);
                                } else {
                                    if (batterie > 39) {
                                        batButton.setImageResource(R.drawable.batterie_moit_white);
                                    } else {
                                        if (batterie > 19) {

                                            batButton.setImageResource(R.drawable.batterie_quart_white);
                                        }
                                    }
                                }
                            }
                        }
                        TextView bat  = (TextView) findViewById(R.id.myImageViewText);
                        bat.setTextColor(Color.WHITE);
                        if (EnCharge2) {
                            batButton.setImageResource(R.drawable.batterie_charge_blanc);
                            bat.setText("");
                        } else {
                            bat.setText(batterie + " %");
                        }

                    } else {
                        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        SatButton.setImageResource(R.drawable.earth);
                        if (batterie < 20) {
                            batButton.setImageResource(R.drawable.batterie_rouge);
                        } else {
                            if (batterie > 89) {
                                batButton.setImageResource(R.drawable.batterie100);
                            } else {
                                if (batterie > 59) {
                                    batButton.setImageResource(R.drawable.batterie3);
                                } else {
                                    if (batterie > 39) {
                                        batButton.setImageResource(R.drawable.batterie_moit);
                                    } else {
                                        if (batterie > 19) {
                                            batButton.setImageResource(R.drawable.batterie_quart);
                                        }
                                    }
                                }
                            }
                        }
                        TextView bat  = (TextView) findViewById(R.id.myImageViewText);
                        bat.setTextColor(Color.BLACK);
                        if (EnCharge2) {
                            batButton.setImageResource(R.drawable.batterie_charge);
                            bat.setText("");
                        } else {
                            bat.setText(batterie + " %");
                        }

                    }

                }
            });

            // Read once at creation; update uses this stored value, so location turned on later is
            // only seen after the activity is created again.
            isLocationEnabled = isLocationEnabled();

            source = "pic_orange";



            // Marker bitmap size, label position and text size derive from the shorter screen
            // side; for 1080 px this gives imx 256, imy 152, textX 145, textY 44 and taille 40.
            if (width > height) {
                imx = (int) (height / 4.21875);
                imy = (int) (height / 7.105263157894737);
                textX = (int) (height / 7.448275862068966);
                textY = (int) (height / 24.42105263157895);
                taille = height / 27;
            } else {
                imx = (int) (width / 4.21875);
                imy = (int) (width / 7.105263157894737);
                textX = (int) (width / 7.448275862068966);
                textY = (int) (width / 24.42105263157895);
                taille = width / 27;
            }
            conf = Bitmap.Config.ARGB_8888;

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map arrives asynchronously and everything that draws markers starts from here.
            // If neither location permission is granted a request is made and
            // onRequestPermissionsResult continues; otherwise the map's my-location layer is
            // enabled and accessToMap runs directly.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    gMap = googleMap;
                    gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Localisation.this,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},1340);
                    } else {
                        UserLocationEnabled = true;
                        gMap.setMyLocationEnabled(true);
                        accessToMap();
                    }
                }
            });
        }
    }

    /**
     * Only the first grant result is checked. accessToMap runs in both cases, so the points are
     * drawn even without permission; a denial only leaves UserLocationEnabled false, which makes
     * update skip location and Wi-Fi work.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode) {
            case 1340:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UserLocationEnabled = true;
                    gMap.setMyLocationEnabled(true);
                    accessToMap();
                } else  {
                    UserLocationEnabled = false;
                    accessToMap();
                }
                return;
            }
        }
    }
    /**
     * Ensures home coordinates exist before update, which measures every point against home. Known
     * coordinates lead straight to update; otherwise a web geocoding request is sent, and each of
     * its three outcomes calls update once.
     */
    private void accessToMap(){
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Si je n'ai pas de coordonnées
        if (latH == 0 && lngH == 0) {
            // Default coordinates are stored first, so if the request fails or its answer has no
            // usable result these defaults are saved in the patient model and PasMaison stays
            // true.
            PasMaison = true;
            // aller chercher les coordonnées GPS
            latH = 48.8534167;
            lngH = 2.3487951;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, "https://maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY&address="+android.net.Uri.encode(numRue+" " + rue + " " + ville + " " + postale), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Reads results[0].geometry.location; an empty results array makes
                                // c.get(0) throw JSONException, which lands in the catch that
                                // saves the default coordinates.
                                JSONArray c = (JSONArray) response.get("results");
                                JSONObject d = (JSONObject) c.get(0);
                                JSONObject f = (JSONObject) d.get("geometry");
                                JSONObject g = (JSONObject) f.get("location");
                                latH = g.getDouble("lat");
                                lngH = g.getDouble("lng");

                                // Réussite
                                PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
                                patient.getAddress().setLat(latH);
                                patient.getAddress().setLng(lngH);
                                Patient.getInstance(getApplicationContext()).initFromModel(patient);

                                PositionH = new LatLng(latH, lngH);

                                PasMaison = false;

                                update();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
                                patient.getAddress().setLat(latH);
                                patient.getAddress().setLng(lngH);
                                Patient.getInstance(getApplicationContext()).initFromModel(patient);
                                PasMaison = true;
                                update();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
                            patient.getAddress().setLat(latH);
                            patient.getAddress().setLng(lngH);
                            Patient.getInstance(getApplicationContext()).initFromModel(patient);
                            Toast.makeText(getApplicationContext(),R.string.please_on_internet,  Toast.LENGTH_SHORT).show();
                            PasMaison = true;

                            update();

                        }
                    });
            // 4000 ms timeout with one retry and a backoff multiplier of 1.0, so at most two
            // attempts of 4 s each.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    4000,
                    1,
                    1.0f));
            ApplicationController.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

        } else {

            PasMaison = false;
            update();
        }
    }

    /**
     * Posts the previous token as a form field so the server drops it; the response and any error
     * are ignored. The endpoint depends on the length of Dev.
     */
    private void unSuscribeFCM(String previousTokenToUnsub){
        final String RegId = previousTokenToUnsub;

        String unreg_url = "https://tracker-service.example/gcm_server_php/unregister.php";
        if (Dev.length() > 7) {
            unreg_url = "https://data.tracker-service.example/api/fcm/unregister";
        }

        StringRequest sr = new StringRequest(Request.Method.POST,unreg_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("RegId", RegId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        ApplicationController.getInstance(this).addToRequestQueue(sr);
    }

    /**
     * Posts last name, email, the new token and the device type as form fields. The token is
     * stored in the FCMregId preferences only from the success listener, so a failed call leaves
     * the old local token and the next fcm() run tries again.
     */
    private void SuscribeFCM(String token){

        UserModel user = User.getInstance(this).getModel();
        PatientModel patient = Patient.getInstance(this).getModel();

        final String name = patient.getLastname();
        final String email = user.getEmailAddress();
        final String RegId = token;


        String s = "https://tracker-service.example/gcm_server_php/register.php" + "?name=" + name + "&email=" + email + "&regId=" + RegId + "&deviceType=" + "Android";

        String reg_url = "https://tracker-service.example/gcm_server_php/register.php";

        if (Dev.length() > 7) {
            reg_url = "https://data.tracker-service.example/api/fcm/register";
        }

        StringRequest sr = new StringRequest(Request.Method.POST, reg_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Save new RegId, once registered
                getSharedPreferences("FCMregId", MODE_PRIVATE).edit().
                        putString("token",RegId).commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("email", email);
                params.put("regId", RegId);
                params.put("deviceType","Android");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        ApplicationController.getInstance(this).addToRequestQueue(sr);
    }

    /**
     * Compares the current Firebase token with the one saved after the last successful
     * registration; on a mismatch the old one is unregistered unless it is the NO_TOKEN default,
     * then the new one is registered. The comparison runs on a new thread, and the Volley requests
     * it creates are queued from there.
     */
    private void fcm() {

        // Le Thread réenregistre le token FCM s'il a changé
        new Thread(new Runnable() {
            public void run() {
                String RemoteTokenFCM = FirebaseInstanceId.getInstance().getToken();

                SharedPreferences prefFcm = ctx.getSharedPreferences("FCMregId",Context.MODE_PRIVATE );
                String LocalTokenFCM = prefFcm.getString("token","NO_TOKEN");

                if(!LocalTokenFCM.equals(RemoteTokenFCM)){

                    if(!LocalTokenFCM.equals("NO_TOKEN"))
                        unSuscribeFCM(LocalTokenFCM);

                    // Suscribe with the new RegId; it is saved once registered
                    SuscribeFCM(RemoteTokenFCM);
                }
            }
        }).start();
    }

    /**
     * Read the last Wifi scan results and register those not removed by SSIDstringFilter (smartphone tethering hotspots)
     */
    public void ScanWifi(){
        // Reads the results of the last system Wi-Fi scan, without starting a new one, on the
        // AsyncTask executor; each access point kept by SSIDstringFilter is sent with EndP as its
        // position, so callers set EndP first.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                List<ScanResult> results = wifiManager.getScanResults();

                if (results != null && results.size() != 0) {
                    int i = 1;
                    for (ScanResult result : results) {
                        if(SSIDstringFilter(result.SSID)){
                            android.util.Log.i("//// Wifi_list2 : ", (i++) + " : " + result.SSID + " : " + result.level + "  " + result.BSSID + " position : " + EndP.latitude + " / " + EndP.longitude);
                            registerWifi(result.BSSID,EndP.latitude,EndP.longitude,result.level,result.SSID);
                        }
                    }
                }
            }
        });
    }

    /**
     * Request that must insert or update a bssid in Wifi database
     */
    public void registerWifi(final String MacAddress,final double lat,final double lng,final int sig,final String name){
        // Sends one access point as a PUT with form fields: MAC address, the position it was seen
        // at, signal level and SSID; the response is only logged and errors are ignored.
        String ip = "https://data.tracker-service.example/api/wifi";
        StringRequest sr = new StringRequest(Request.Method.PUT,ip, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("/////// wifi_registered2 : ", response + "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("MacAddress", MacAddress);
                params.put("lat", lat + "");
                params.put("lng", lng + "");
                params.put("sig", sig + "");
                params.put("name", name);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        ApplicationController.getInstance(ctx).addToRequestQueue(sr);
    }

    /**
     * Remove smartphone hotspot
     */
    public boolean SSIDstringFilter(String str){
        boolean flag = true;
        // Returns true to keep a network: the SSID is lower-cased and rejected when it contains
        // any of the listed substrings, including the _nomap suffix.
        str = str.toLowerCase();
        if( str.contains("iphone") || str.contains("ipad")
                || str.contains("huawei") || str.contains("oneplus")
                || str.contains("samsung") || str.contains("androidap")
                || str.contains("_nomap"))
            flag = false;

        return flag;
    }

    /**
     * Delivery path for incoming messages: once update has run, refresh merges the newest stored
     * point and UpdateMarker redraws the current period.
     */
    public class FcmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!InitFinished) return; // update() draws the stored points once the map is ready
            refresh();
            UpdateMarker();
        }
    }

    @Override
    protected void onDestroy() {
        // Wrapped because the background branch of onCreate finishes before registering, and
        // unregistering a receiver that was never registered throws.
        try {
            unregisterReceiver(FcmHandleMessageReceiver);
        } catch (Exception e) {
            Log.e("UnReg Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Checks the device location settings with an empty request; when they are satisfied, fused
     * updates start through createLocationRequest, and when the user can change them a resolution
     * dialog is shown with request code 1.
     */
    protected void StartlocationService() {

        // Begin polling for new location updates.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        SettingsClient client = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                createLocationRequest();

            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Treats the failure as an ApiException to read its status; only
                // RESOLUTION_REQUIRED is acted on.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(Localisation.this, 1);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Asks for high-accuracy locations every 60 s, at most every 30 s. Only locations better than
     * 50 m become EndP, and each one triggers a Wi-Fi scan. Each call starts a new HandlerThread
     * and registers a new callback, which then runs on that thread.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    if (location.getAccuracy() < 50) {
                        EndP = new LatLng(location.getLatitude(), location.getLongitude());
                        ScanWifi();
                    }
                }
            }
        };

        HandlerThread t = new HandlerThread("my handlerthread");
        t.start();
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, t.getLooper());

    }

    /**
     * Returns false for any status other than SUCCESS, first showing the library's resolution
     * dialog with request code 2404 when the user can resolve the problem.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {

        boolean bool = true;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status,2404).show();
            }
            bool = false;
        }
        return bool;
    }

    /**
     * Rebuilds everything from the stored points: zeroes the arrays, optionally starts location
     * work, loads the points newest first, drops duplicates and implausible returns, snaps
     * home-area points onto home and compacts, then derives flags, battery, time labels and
     * summary text from the newest point before building all four periods' markers. It needs gMap
     * and a home position, so it runs only from accessToMap.
     */
    private void update() {

        // Keeps refresh, through the receiver or onResume, from running while the arrays are being
        // rebuilt.
        InitFinished = false;
        TextView textView21 = (TextView) findViewById(R.id.dist);
        // définir la forme du resume
        LinearLayout content = (LinearLayout) findViewById(R.id.dist2);

        Context context = getApplicationContext();

        // On commence à effacer tout
        for (int i = 0; i < nbJson; i++) {
            // Cleared with the current lengths before any reallocation; on the no-points path the
            // arrays are kept, so these zeros are what the single default point starts from.
            old_lat[i] = 0.0d;
            old_lng[i] = 0.0d;
            Latitude[i] = 0.0d;
            Longitude[i] = 0.0d;
            Data[i] = "";
            Time[i] = 0;
            autres[i] = "";
        }
        int nb0 = 0;
        // On remet les bool à false pour la liaison à l'application Android
        Urgence = false;
        Maison = false;
        EnCharge = false;
        EnMouvement = false;
        PasGPS = false;
        Chute = false;
        BtnUrgence = false;
        NotInteg = false;
        SortitZone = false;
        DansMaison = false;
        SortitTime = false;

        // Location work happens only with permission: the settings check and periodic updates
        // start, then the last fused location is used, falling back to the platform's last known
        // GPS or network location when it is null, the call fails, or Play services are
        // unavailable.
        if (UserLocationEnabled) {
            StartlocationService();
            if(isLocationEnabled){

                if(isGooglePlayServicesAvailable(Localisation.this)){
                    mFusedLocationClient.getLastLocation()
                        // Add the callback listener
                        .addOnSuccessListener(Localisation.this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    EndP = new LatLng(location.getLatitude(), location.getLongitude());

                                    /**
                                     * Remove a cached location > 1min
                                     */
                                    long diffTime = (System.currentTimeMillis() - location.getTime())/1000;

                                    // diffTime is the age in seconds; only locations younger than
                                    // 60 s and better than 50 m trigger a scan. Example: one taken
                                    // 90 s ago still sets EndP but does not scan.
                                    if(diffTime < 60 && location.getAccuracy() < 50)
                                        ScanWifi();

                                    // The background service depends on the source:
                                    // GooglePlayService after a fused location,
                                    // AndroidLocationService on the fallback paths.
                                    startService(new Intent(Localisation.this,GooglePlayService.class));
                                } else {
                                    if(getLastBestLocation() != null){
                                        EndP = new LatLng(getLastBestLocation().getLatitude(), getLastBestLocation().getLongitude());

                                        /**
                                         * Remove a cached location > 1min
                                         */
                                        long diffTime = (System.currentTimeMillis() - getLastBestLocation().getTime())/1000;
                                        if(diffTime < 60 && getLastBestLocation().getAccuracy() < 50)
                                            ScanWifi();
                                        startService(new Intent(Localisation.this,AndroidLocationService.class));
                                    }
                                }
                            }
                        }).addOnFailureListener(Localisation.this,new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if(getLastBestLocation() != null ){
                                EndP = new LatLng(getLastBestLocation().getLatitude(), getLastBestLocation().getLongitude());
                                // Scan Wifi End Point
                                ScanWifi();
                            }
                            startService(new Intent(Localisation.this,AndroidLocationService.class));
                        }
                });
            } else {
                    if(getLastBestLocation() != null){
                        EndP = new LatLng(getLastBestLocation().getLatitude(), getLastBestLocation().getLongitude());
                        // Scan Wifi End Point
                        ScanWifi();
                    }
                    startService(new Intent(Localisation.this,AndroidLocationService.class));
            }
            } else {
                Toast.makeText(getApplicationContext(), R.string.please_loc_on,
                        Toast.LENGTH_LONG).show();
            }
        }

        content.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_snap_rond));
        color.setTextSize(taille);
        color.setColor(Color.WHITE);

        // Si je n'ai toujours aucune données
        GeoPointsModel[] points = null;
        // With no stored points a single point is used: nbJson becomes 1 and its status is
        // autre_initial. Its coordinates stay 0,0 from the clearing above, so the fallback loop
        // below moves it onto home and raises PasGPS and NoPoints.
        if (NoPoints) {
            if (!isNetworkAvailable()) {
                textView21.setText(getResources().getString(R.string.please_on_internet));
                // Ce serait le seul cas qui peut excuser le manque de données
            }
            textView21.setText(getResources().getString(R.string.please_on_internet));
            // Sans point, un seul à l'état par défaut, placé au domicile plus bas
            nbJson = 1;
            autres[0] = autre_initial;
        } else {
            // Heureusement au moins je n'ai pas l'objet null, j'entre le nombre de données que je trouve
            points = GeoPoint.getInstance(context).getAll();
            // Every per-point array is reallocated to the exact point count, then filled in
            // reverse: with stored p0, p1, p2 the result is index 0 = p2, 1 = p1, 2 = p0, so the
            // last stored point, the one refresh treats as newest, lands at index 0.
            nbJson = points.length;
            old_lat = new double[nbJson];
            old_lng = new double[nbJson];
            Longitude = new double[nbJson];
            Latitude = new double[nbJson];
            autres = new String[nbJson];
            Time = new int[nbJson];
            Data = new String[nbJson];
            pos = new LatLng[nbJson];
            bmp = new Bitmap[nbJson];
            canvas = new Canvas[nbJson];
            calendar = new Calendar[nbJson];
            hours = new int[nbJson];
            minutes = new int[nbJson];
            hour = new String[nbJson];
            minute = new String[nbJson];
            jour = new int[nbJson];
            mois = new int[nbJson];

            for (int i = 0; i < nbJson; i++) {
                // Je suis obligé d'entrer le tableau à l'envers car le json est à l'envers
                // On vole mes points 1 à 1
                Latitude[nbJson - i - 1] = points[i].getlat();
                Longitude[nbJson - i - 1] = points[i].getlng();
                Time[nbJson - i - 1] = points[i].gettime();
                autres[nbJson - i - 1] = points[i].getautres();
            }
        }
        // Reloaded to recompute NoPoints from the store itself, independent of the branch taken
        // above.
        points = GeoPoint.getInstance(context).getAll();
        // Si étrangement je n'ai aucune donnée
        if (points == null || points.length == 0)
            // null n'est pas normal
            NoPoints = true;
        else
            NoPoints = false;

        // Je remets toutes mes données à la suite dans le bonne sens
        double ephemLat;
        double ephemLng;
        int ephemTime;
        String ephemAutres;

        // One pass over neighbours swaps any pair whose earlier entry has the smaller Time, moving
        // toward newest-first order; for example times 5, 9, 7 become 9, 7, 5.
        for (int y = 0; y < nbJson - 1; y++) {
            if (Time[y] < Time[y + 1]) {
                // On sauvegarde le 1er point
                ephemLat = Latitude[y];
                ephemLng = Longitude[y];
                ephemTime = Time[y];
                ephemAutres = autres[y].toString();
                // le 2e point est calé au 1er
                Latitude[y] = Latitude[y + 1];
                Longitude[y] = Longitude[y + 1];
                Time[y] = Time[y + 1];
                autres[y] = autres[y + 1].toString();
                // Le 1er point est calé au 2e grâce à la sauvegarde
                Latitude[y + 1] = ephemLat;
                Longitude[y + 1] = ephemLng;
                Time[y + 1] = ephemTime;
                autres[y + 1] = ephemAutres;
            }
        }

        nbtry = 0;

        if(Integer.parseInt(autres[0].substring(3, 5), 16) > 127 ) // Quand il n'y a pas de GPS
            PasGPS = true;

        /*
        Ici s'il manque un point d'initialisation, on prend celui le plus récent
         */
        autre_initial = autres[0];
        // If the newest point has no coordinates, later points' coordinates and time are copied
        // into index 0 one by one until a non-zero pair arrives; the first pass copies index 0
        // onto itself. When every point is 0,0, home is used and PasGPS and NoPoints are raised.
        // autres[0] is not copied, so the newest status is kept.
        while (Math.abs(Latitude[0]) == 0 && Math.abs(Longitude[0]) == 0 && nbtry < nbJson) {
            Latitude[0] = Latitude[nbtry];
            Longitude[0] = Longitude[nbtry];
            Time[0] = Time[nbtry];
            nbtry++;
            if (nbtry == nbJson) {
                Latitude[0] = latH;
                Longitude[0] = lngH;
                PasGPS = true;
                NoPoints = true;
            }
        }

        /*
        ici on cherche la dernière charge pour la batterie
         */
        int LastCharge = 0;
        // Finds the newest point whose character 6 is one of 4 to 7 or c to f, the hex digits with
        // the 4 bit set; that is the bit the flag decoding below reads as EnCharge, weight 64 of
        // the byte. Setting i to nbJson ends the loop at the first hit.
        for (int i = 0; i < nbJson; i++) {
            if ((autres[i].substring(6, 7).toLowerCase().equals("f")
                    || autres[i].substring(6, 7).toLowerCase().equals("e")
                    || autres[i].substring(6, 7).toLowerCase().equals("d")
                    || autres[i].substring(6, 7).toLowerCase().equals("c")
                    || autres[i].substring(6, 7).equals("7")
                    || autres[i].substring(6, 7).equals("6")
                    || autres[i].substring(6, 7).equals("5")
                    || autres[i].substring(6, 7).equals("4")
            ) && i < nbJson) {
                LastCharge = Time[i];
                i = nbJson;
            }
        }
        // Newest point whose battery digit is f, which the table below turns into 100; its time
        // replaces LastCharge when no charging point was found, and when neither exists both stay
        // 0.
        int Last100 = 0;
        for (int i = 0; i < nbJson; i++) {
            if ((autres[i].substring(5, 6).toLowerCase().equals("f"))) {
                Last100 = Time[i];
                i = nbJson;
            }
        }
        if (LastCharge == 0)
            LastCharge = Last100;
        // On garde toujours ces dates en mémoire
        SharedPreferences.Editor prefs = getSharedPreferences("data", MODE_PRIVATE).edit();
        // Each put is followed by its own commit; both times are kept in the "data" preferences.
        prefs.putInt("LastCharge", LastCharge).commit();
        prefs.putInt("Last100", Last100).commit();

        /*
         * On étudie la portée maximale de ces données pour déterminer si elles sont assez best pour ne pas être des doublons
         * */

        for (int i = 0; i < nbJson - 1; i++) {
            // Consecutive points with identical coordinates less than 50 s apart are merged by
            // zeroing the newer one, since Time decreases with index. Example: times 1000 and 970
            // at the same place differ by 30, so index i is zeroed and later removed by
            // compaction.
            if (Latitude[i + 1] == Latitude[i]
                    && Longitude[i + 1] == Longitude[i]
                    && Time[i] - Time[i + 1] < 50)
            {
                Latitude[i] = 0.0d;
                Longitude[i] = 0.0d;
            }
        }

        // Zeroed entries are removed by shifting the tail left and parking 0,0 in the last slot;
        // i-- re-tests the slot that just received a new entry, and the bound nbJson - nb_0 stops
        // before the parked zeros. Time and autres are shifted too, but their last slot is left as
        // it was.
        int nb_0 = 0;
        for (int i = 0; i < nbJson; i++) {
            // Je compte le nb de 0
            if (Latitude[i] == 0.0 && Longitude[i] == 0.0)
                nb_0++;
        }
        // Je déplace le tableau le long des 0 pour qu'il ne me reste que mes vraies données
        for (int i = 0; i < nbJson - nb_0; i++) {
            if (Latitude[i] == 0.0 && Longitude[i] == 0.0) {
                for (int j = i; j < nbJson - 1; j++) {
                    Latitude[j] = Latitude[j + 1];
                    Longitude[j] = Longitude[j + 1];
                    Time[j] = Time[j + 1];
                    autres[j] = autres[j + 1];
                }
                // Et je remets des choses pour éviter les bogues
                Latitude[nbJson - 1] = 0.0;
                Longitude[nbJson - 1] = 0.0;
                i--;// RAZ pour éviter d'oublier de faire disparaitre un élément
            }
        }

        // Maintenant que j'ai mes données bien en ordre je peux repartir dans le sens inverse
        // J'interdis de faire des allers-retours si je juge cela impossible
        int nbpt2 = nbJson - nb_0 - 1;
        // j'initialise le 1er point de référence
        old_lat[0] = Latitude[nbJson - 1];
        old_lng[0] = Longitude[nbJson - 1];
        int nb_old = 1;
        // nbpt2 is the index of the oldest remaining point, and the reference list starts from the
        // last array slot, which is 0,0 whenever compaction parked zeros there. The walk runs from
        // two before the oldest point toward the newest, recording each position after testing it
        // against all earlier ones, so a point counts as new only if no point visited before had
        // exactly the same coordinates.
        for (int i = nbpt2 - 2; i > -1; i--) {
            boolean newGPS = true;
            // J'interdis deux fois le même point
            for (int p = 0; p < nb_old; p++)
                if (Latitude[i] == old_lat[p] && Longitude[i] == old_lng[p])
                    newGPS = false;
            // j'ajoute un GPS différent des données précédentes
            old_lat[nb_old] = Latitude[i];
            old_lng[nb_old] = Longitude[i];
            // Si je n'ai pas d'informations complémentaires, je l'interdis
            if (newGPS ||
                    (Integer.parseInt(autres[i].substring(0, 3), 16) == 1 ||
                            Integer.parseInt(autres[i].substring(0, 3), 16) == 2 ||
                            autres[i].substring(6, 7).toLowerCase().equals("f") ||
                            autres[i].substring(6, 7).toLowerCase().equals("e") ||
                            autres[i].substring(6, 7).toLowerCase().equals("d") ||
                            autres[i].substring(6, 7).toLowerCase().equals("c") ||
                            autres[i].substring(6, 7).toLowerCase().equals("b") ||
                            autres[i].substring(6, 7).toLowerCase().equals("a") ||
                            autres[i].substring(6, 7).equals("7") ||
                            autres[i].substring(6, 7).equals("6") ||
                            autres[i].substring(6, 7).equals("5") ||
                            autres[i].substring(6, 7).equals("4") ||
                            autres[i].substring(6, 7).equals("3") ||
                            autres[i].substring(6, 7).equals("2") ||
                            (Integer.parseInt(autres[i].substring(6, 8), 16) > 127 &&
                                    (Latitude[i + 1] != 0 || Longitude[i + 1] != 0)))) // 0x84-0x86  si le point qui suit n'est pas 0
            {
                // A point is kept if its position is new, or characters 0 to 2 as hex equal 1 or
                // 2, or character 6 is 2 to 7 or a to f, or characters 6 and 7 exceed 127 while
                // the next older point has coordinates; so digits 0 and 1 never pass on character
                // 6 alone, and 8 or 9 only with such a neighbour. Otherwise it is zeroed. old_isOK
                // keeps the last decision, which belongs to the newest point, and refresh reads
                // it.
                old_isOK = true;
            } else {
                // Je l'interdis
                Latitude[i] = 0.0d;
                Longitude[i] = 0.0d;
                old_isOK = false;
            }
            nb_old++;
        }

        // patch pour les bornes TiSAM ou quand on ne sort pas du périmètre du domicile qui répètent la position du domicile
        for (int i = 0; i < nbpt2; i++) {
            // Points within 150 m of home, or whose status byte in characters 6 and 7 is 32 to 127
            // or above 159, are moved exactly onto home. This runs after the rejection step, so a
            // zeroed point whose byte falls in those ranges receives the home position and is kept
            // by the compaction below. Example: "28" is 40 and "a5" is 165, both snapped; "90" is
            // 144 and is snapped only when near home.
            if ((distance(Latitude[i], Longitude[i], PositionH.latitude, PositionH.longitude) < RayonMaison) ||
                    (Integer.parseInt(autres[i].substring(6, 8), 16) > 31 && Integer.parseInt(autres[i].substring(6, 8), 16) < 128) ||
                    (Integer.parseInt(autres[i].substring(6, 8), 16) > 159)) {
                //Maison
                Latitude[i] = PositionH.latitude;
                Longitude[i] = PositionH.longitude;
            }
        }

        //Si il n'y a même plus les borne alors je remets tout dans le bon sens

        // On refait tout l'inverse (une bonne fois pour toutes)
        // On commence pas regarder le nombre de 0 restant
        for (int i = 0; i < nbJson; i++) {
            // Je compte le nb de 0
            if (Latitude[i] == 0.0 && Longitude[i] == 0.0)
                nb0++;
        }

        // Je déplace le tableau le long des 0 pour qu'il ne me reste que mes vraies données
        for (int i = 0; i < nbJson - nb0; i++) {
            if (Latitude[i] == 0.0 && Longitude[i] == 0.0) {
                for (int j = i; j < nbJson - 1; j++) {
                    Latitude[j] = Latitude[j + 1];
                    Longitude[j] = Longitude[j + 1];
                    Time[j] = Time[j + 1];
                    autres[j] = autres[j + 1];
                }
                // Et je remets des choses pour éviter les bogues
                Latitude[nbJson - 1] = 0.0;
                Longitude[nbJson - 1] = 0.0;
                i--;// RAZ pour éviter d'oublier de faire disparaitre un élément
            }
        }

        // On sauvegarde le TAC
        nbPt = nbJson - nb0;
        if (nbPt > nbPtMax)
            nbPt = nbPtMax;
        nb2 = nbPt - 1;
        // On définit les géofencing
        distGeoF = distance(Latitude[0], Longitude[0], latH, lngH);
        // distGeoF, in kilometres from the newest point to home, feeds SortitZone, DansMaison and
        // SortitTime. Compaction may have shifted another status into index 0, so the newest
        // status saved earlier is put back before it is decoded.
        autres[0] = autre_initial;
        int oth = Integer.parseInt(autres[0].substring(6, 8), 16);//récuperation du premier seuil

        String oths = Integer.toBinaryString(oth);//convertir chaque premier point en binaire
        int leng = oths.length();// calcul de longueur
        for (int i = 0; i < 8 - leng; i++)
            oths = "0" + oths;
        // The padded binary string is read by position, most significant bit first: 0 being '0'
        // sets EnMouvement, 1 EnCharge, 2 Maison, 3 Chute, 4 being '0' sets NotInteg, 5
        // BtnUrgence; positions 6 and 7 are not read. Example: "08" gives 00001000, so EnMouvement
        // is true and every other flag false.
        EnMouvement = oths.substring(0, 1).equals("0");
        Maison = oths.substring(2, 3).equals("1");
        EnCharge = oths.substring(1, 2).equals("1");
        Chute = oths.substring(3, 4).equals("1");
        BtnUrgence = oths.substring(5, 6).equals("1");
        NotInteg = oths.substring(4, 5).equals("0");

        SharedPreferences prefsNotif2 = getSharedPreferences("notif", MODE_PRIVATE);
        String geofencing = prefsNotif2.getString("geofencing", "false");
        // Both conditions are needed: the distance in metres beyond the geofence radius and the
        // geofencing preference stored as the string "true".
        SortitZone = (((distGeoF * 1000) > geo) && geofencing.equals("true") ? true : false);
        DansMaison = ((distGeoF < RayonMaison) ? true : false);
        // On définit les heurs passées à la maison
        int heure = 1;
        // The "Maison" preference "Last" holds a signed time: negative when the newest point is
        // outside, positive when inside, with the magnitude being the time of the latest point in
        // the other state plus 600 s. Starting from 1 or -1, the loop scans older points for the
        // first one in the opposite state. Example: outside now and an older home point at
        // 1,700,000,000 gives -1,700,000,600; refresh flips the sign when the state changes.
        boolean dehors = ((!DansMaison && !EnCharge && !Maison) ? true : false);
        if (dehors)
            heure = -1;

        for (int i = 1; i < nb2; i++) {
            // - Quand il y a des informations de GPS qui sont sur le domicile
            // - Quand l'émetteur indique qu'il est à l'intérieur
            // - Quand le message est une chute
            if (((distance(Latitude[i], Longitude[i], PositionH.latitude, PositionH.longitude) < RayonMaison ||
                    (Integer.parseInt(autres[i].substring(6, 8), 16) > 31 && Integer.parseInt(autres[i].substring(6, 8), 16) < 128) ||
                    (Integer.parseInt(autres[i].substring(6, 8), 16) > 159)) && dehors)) {
                heure = -(Time[i] + 600);
                i = nb2;
            } // - Quand il n'y a pas d'informations de GPS qui ne sont sur le domicile
            // - Quand l'émetteur indique qu'il est dehors
            // - Quand le message n'est pas une chute
            if (!(distance(Latitude[i], Longitude[i], PositionH.latitude, PositionH.longitude) < RayonMaison) &&
                    (Integer.parseInt(autres[i].substring(6, 8), 16) <= 31 || Integer.parseInt(autres[i].substring(6, 8), 16) >= 128) &&
                    Integer.parseInt(autres[i].substring(6, 8), 16) <= 159 && !dehors) {
                heure = Time[i] + 600;
                i = nb2;
            }
        }
        // On objet les modifications des hours passées à la maison
        SharedPreferences.Editor prefsMaison = getSharedPreferences("Maison", MODE_PRIVATE).edit();
        prefsMaison.putInt("Last", heure).commit();

        // On donnes l'information sur la batterie
        batterie = Integer.parseInt(autres[0].substring(5, 6), 16);
        // The battery digit in character 5 is hex, 0 to 15, mapped to a percentage: 0 gives 5 and
        // each step adds 5 up to 11 giving 60, then 70, 80, 90 and 100. Example: "b" = 11 gives
        // 60.
        if (batterie == 0)
            batterie = 5;
        else if (batterie == 1)
            batterie = 10;
        else if (batterie == 2)
            batterie = 15;
        else if (batterie == 3)
            batterie = 20;
        else if (batterie == 4)
            batterie = 25;
        else if (batterie == 5)
            batterie = 30;
        else if (batterie == 6)
            batterie = 35;
        else if (batterie == 7)
            batterie = 40;
        else if (batterie == 8)
            batterie = 45;
        else if (batterie == 9)
            batterie = 50;
        else if (batterie == 10)
            batterie = 55;
        else if (batterie == 11)
            batterie = 60;
        else if (batterie == 12)
            batterie = 70;
        else if (batterie == 13)
            batterie = 80;
        else if (batterie == 14)
            batterie = 90;
        else if (batterie == 15)
            batterie = 100;

        TextView bat = (TextView) findViewById(R.id.myImageViewText);
        bat.setText(batterie + " %");// affichage de pourcentage de batterie lors de l'accès à l'application

        ImageButton batButton = (ImageButton) Localisation.this.findViewById(R.id.batterie);

        // The same charging bit as EnCharge, read again for the icon; as with the satellite
        // button, the _white drawables and white text are used on satellite maps.
        String oths2 = Integer.toBinaryString(Integer.parseInt(autres[0].substring(6, 8), 16));
        int leng2 = oths2.length();
        for (int j = 0; j < 8 - leng2; j++)
            oths2 = "0" + oths2;
        boolean EnCharge2 = oths2.substring(1, 2).equals("1");

        // Needs gMap, which is why update runs only after the map is ready.
        if (gMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {

            if (batterie < 20) {
                batButton.setImageResource(R.drawable.batterie_rouge_white);
            } else {
                if (batterie > 89) {
                    batButton.setImageResource(R.drawable.batterie100_white);
                } else {
                    if (batterie > 59) {
                        batButton.setImageResource(R.drawable.batterie3_white);
                    } else {
                        if (batterie > 39) {
                            batButton.setImageResource(R.drawable.batterie_moit_white);
                        } else {
                            if (batterie > 19) {

                                batButton.setImageResource(R.drawable.batterie_quart_white);
                            }
                        }
                    }
                }
            }
            bat.setTextColor(Color.WHITE);
            if (EnCharge2) {
                batButton.setImageResource(R.drawable.batterie_charge_blanc);
                bat.setText("");
            } else {
                bat.setText(batterie + " %");
            }

        } else {

            if (batterie < 20) {
                batButton.setImageResource(R.drawable.batterie_rouge);
            } else {
                if (batterie > 89) {
                    batButton.setImageResource(R.drawable.batterie100);
                } else {
                    if (batterie > 59) {
                        batButton.setImageResource(R.drawable.batterie3);
                    } else {
                        if (batterie > 39) {
                            batButton.setImageResource(R.drawable.batterie_moit);
                        } else {
                            if (batterie > 19) {
                                batButton.setImageResource(R.drawable.batterie_quart);
                            }
                        }
                    }
                }
            }
            bat.setTextColor(Color.BLACK);
            if (EnCharge2) {
                batButton.setImageResource(R.drawable.batterie_charge);
                bat.setText("");
            } else {
                bat.setText(batterie + " %");
            }
        }

        /*
         * Puis je calcul ma liste d'informations à partir du jeu de données que je possède
         * */

        for (int i = 0; i < nbJson; i++) {
            // J'enregistre la position trouvée
            pos[i] = new LatLng(Latitude[i], Longitude[i]);
            // Je trouve un calendrier et je le paramètre
            // Puis les différente date de référence pour la suite
            calendar[i] = Calendar.getInstance();
            // Time is in seconds; casting to long before multiplying by 1000 avoids int overflow,
            // since 1,700,000,000 × 1000 is far beyond the int range.
            calendar[i].setTimeInMillis(((long) Time[i] * 1000));
            // hours le nb d'hours et minutes le nb de minutes pour chaque point
            hours[i] = calendar[i].get(Calendar.HOUR_OF_DAY);
            minutes[i] = calendar[i].get(Calendar.MINUTE);
            hour[i] = "";
            minute[i] = "";
            jour[i] = calendar[i].get(Calendar.DAY_OF_YEAR) + calendar[i].get(Calendar.YEAR) * 1000;
            mois[i] = calendar[i].get(Calendar.MONTH);
            if (hours[i] < 10)// si les hours sont plus petites que 10 alors 1 -> 01 par exemple
                hour[i] = "0" + hours[i];
            else
                hour[i] = "" + hours[i];

            if (minutes[i] < 10) // dans cette partie je rajoute le zero pour avoir le nb en decimales 4 -> 0:4
                minute[i] = "0" + minutes[i];
            else
                minute[i] = "" + minutes[i];

            // Only the newest point's clock time matters, compared as hours*100 + minutes against
            // the configured window: with the default 7:00 to 19:00, a point at 19:30 gives 1930 >
            // 1900, so SortitTime is true when it is more than 150 m from home and timefencing is
            // "true".
            SortitTime = (distGeoF > RayonMaison && NotifTimeF.equals("true") ? (hours[0]*100+minutes[0] > Integer.parseInt(TimeHourEnd)*100+Integer.parseInt(TimeMinEnd) || hours[0]*100+minutes[0] < Integer.parseInt(TimeHourStart)*100+Integer.parseInt(TimeMinStart)) : false);
        }

        // Plus de message depuis 10 heures
        if (jour[0] != Today && (long) Time[0] * 1000 < (System.currentTimeMillis() - 36000000L))
            notReceiving = true;

        // Mise en forme du resume
        if (Maison || EnCharge || DansMaison) {
            // Summary priority: the home text is set first, PasMaison overrides it, then the alarm
            // block; inside that block later checks win, so BtnUrgence beats Chute, Chute beats
            // NotInteg, and so on back to PasGPS.
            if (EnCharge)
                textView21.setText(prenom + getString(R.string.is_at_home_charging));
            else
                textView21.setText(prenom + getString(R.string.is_at_home));
        }
        //Adresse non trouvée
        if (PasMaison)
            textView21.setText(R.string.home_not_detected);
        // notReceiving is raised just above when the newest point is from another day and more
        // than 10 hours (36,000,000 ms) old; in this class only refresh clears it, when a newer
        // point is accepted.
        if (BtnUrgence || SortitZone || Chute || notReceiving || NotInteg || PasGPS || SortitTime) {
            if (PasGPS)
                textView21.setText(R.string.init_gps);
            if(SortitTime)
                textView21.setText(prenom + getString(R.string.is_outside_hour));
            if (SortitZone)
                textView21.setText(prenom + getString(R.string.outside_sector));
            if (notReceiving)
                textView21.setText(R.string.no_more_messages);
            if (NotInteg)
                textView21.setText(R.string.technical_problem);
            if (Chute)
                textView21.setText(R.string.fall_detected);
            if (BtnUrgence)
                textView21.setText(prenom + getString(R.string.button_pushed));

            content.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_snap_rouge));
        }

        // On les dessine tous
        builderSem = new LatLngBounds.Builder();
        // Builders and counters are reset, then each period is built by setting zone before
        // CreateMarker; ending on "Now" leaves the latest-point period selected, matching the seek
        // bar's starting position, and UpdateMarker shows it.
        builderHier = new LatLngBounds.Builder();
        builderAuj = new LatLngBounds.Builder();
        builderNow = new LatLngBounds.Builder();
        nbMarkSem = 0;
        nbMarkHier = 0;
        nbMarkAuj = 0;

        Now = new MarkerOptions();

        zone = "Sem";
        CreateMarker();
        zone = "Hier";
        CreateMarker();
        zone = "Auj";
        CreateMarker();
        zone = "Now";
        CreateMarker();
        UpdateMarker();

        // Marker titles carry "HHhMM" then "lat", latitude, "lng", longitude, which this listener
        // parses: "14h05lat43.1lng5.2" yields heure "14h05", lat 43.1 and lng 5.2. The home marker
        // is titled "Maison" and opens that screen; untitled arrow markers do nothing. Returning
        // true consumes every tap, so the map's default marker handling never runs.
        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            /*
             * Event lorsque j'appuie sur le marker on lance l'activité
             * */
            @Override
            public boolean onMarkerClick(final Marker marker) {
                if (marker.getTitle() != null) {
                    if (!marker.getTitle().equals("Maison")) {
                        // Zooms to 15 over 200 ms and opens the pop-up only when the animation
                        // finishes; a cancelled animation opens nothing.
                        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15),
                                200, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        Intent intent = new Intent(Localisation.this,
                                                ShowPopUp.class);
                                        intent.putExtra("lat", Double.parseDouble(marker.getTitle().substring(marker.getTitle()
                                                .indexOf("lat") + 3, marker.getTitle().indexOf("lng"))));
                                        intent.putExtra("lng", Double.parseDouble(marker.getTitle().substring(marker.getTitle()
                                                .indexOf("lng") + 3)));
                                        intent.putExtra("heure", marker.getTitle().substring(0, marker.getTitle()
                                                .indexOf("lat")));
                                        intent.putExtra("urgence",Chute || BtnUrgence || SortitZone || NotInteg || notReceiving || PasGPS || SortitTime);
                                        intent.putExtra("couleur", zone);
                                        // pour le titre
                                        intent.putExtra("titre", marker.getTitle().toString());
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    } else {
                        Intent intent = new Intent(Localisation.this,
                                Maison.class);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });

        // From here the receiver and onResume may call refresh.
        InitFinished = true;
    }

    // RAZ les tableaux et re création des markers
    private void refresh() {

        // Actualiser les données du patient
        PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
        // Incremental update after update has run: reloads the patient, geocodes the home again if
        // its address changed, then merges the newest stored point into index 0 when it is newer
        // and meaningful, relabels today's markers and rebuilds the home and latest-point markers;
        // the other periods are left as they were.
        prenom = patient.getFirstname();
        geo = patient.getAddress().getGeoF();
        latH = patient.getAddress().getLat();
        lngH = patient.getAddress().getLng();

        // Actualiser l'adresse du domicile
        String numRue2 = patient.getAddress().getStreetNb();
        String ville2 = patient.getAddress().getCity();
        String rue2 = patient.getAddress().getStreetName();
        String postale2 = patient.getAddress().getPostalCode();

        // On regarde si l'adresse de la maison a changé
        if (!numRue2.equals(numRue) || !ville2.equals(ville) || !rue2.equals(rue) || !postale2.equals(postale)) {
            // Les nouveaux paramètres s'ils ont été changés
            String adrs = numRue2 + " " + rue2 + " " + ville2 + " " + postale2;

            // On cherche les nouvelles coordonnées
            Geocoder geocoder = new Geocoder(getApplicationContext());
            // Reached only when some address part differs from the saved one. If the platform
            // lookup throws or finds nothing, latH and lngH keep the model's previous coordinates,
            // so the web request below runs only when those were 0,0 as well.
            try {
                List<Address> addresses = geocoder.getFromLocationName(adrs, 1);
                if (addresses != null && addresses.size() > 0) {
                    latH = addresses.get(0).getLatitude();
                    lngH = addresses.get(0).getLongitude();
                    // Et on stocke les informations
                    patient.getAddress().setLat(latH);
                    patient.getAddress().setLng(lngH);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.geoloc_off), Toast.LENGTH_LONG).show();
            }

            // Si je n'ai pas réussi à trouver l'adresse
            if (latH == 0.0d && lngH == 0.0d) {
                // aller chercher les coordonnées GPS
                PasMaison = true;
                // Coordonnées par défaut
                latH = 48.8534167;
                lngH = 2.3487951;
                // The request runs asynchronously, so the home marker rebuilt below uses the
                // default coordinates set here; the success listener later stores the looked-up
                // ones in latH, lngH, PositionH and the model, while the error listener saves the
                // defaults.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, "https://maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY&address="+android.net.Uri.encode(numRue2+" " + rue2 + " " + ville2 + " " + postale2), null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    JSONArray c = (JSONArray) response.get("results");
                                    JSONObject d = (JSONObject) c.get(0);
                                    JSONObject f = (JSONObject) d.get("geometry");
                                    JSONObject g = (JSONObject) f.get("location");
                                    latH = g.getDouble("lat");
                                    lngH = g.getDouble("lng");

                                    PositionH = new LatLng(latH, lngH);

                                    // Réussite
                                    PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
                                    patient.getAddress().setLat(latH);
                                    patient.getAddress().setLng(lngH);
                                    Patient.getInstance(getApplicationContext()).initFromModel(patient);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                PatientModel patient = Patient.getInstance(getApplicationContext()).getModel();
                                patient.getAddress().setLat(latH);
                                patient.getAddress().setLng(lngH);
                                Patient.getInstance(getApplicationContext()).initFromModel(patient);
                                // Afficher pas de connexion internet
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.please_on_internet),  Toast.LENGTH_SHORT).show();
                            }
                        });
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                        4000,
                        1,
                        1.0f));
                ApplicationController.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

            } else
                PasMaison = false;

            // On actualise les nouvelles adresses
            numRue = numRue2;
            ville = ville2;
            rue = rue2;
            postale = postale2;

            PositionH = new LatLng(latH, lngH);
            // MarkerH comes from CreateMarker, so it exists once update has finished; the old home
            // marker is removed and one at the new position is added.
            MarkerH.setVisible(false);
            MarkerH.remove();

            MarkH = new MarkerOptions();
            Bitmap bmpH = Bitmap.createBitmap(imx, imy, conf);
            Canvas canvasH = new Canvas(bmpH);
            canvasH.drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    (EnCharge || Maison || DansMaison ? "home6" : "home2"), "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);
            MarkH = new MarkerOptions().position(PositionH).icon(BitmapDescriptorFactory.fromBitmap(bmpH)).title("Maison");
            MarkerH.setVisible(false);
            MarkerH = gMap.addMarker(MarkH);
            MarkerH.setVisible(true);
        }

        // S'il manque une info, on met des coordonnées par défaut
        if (latH == 0.0d && lngH == 0.0d) {
            // aller chercher les coordonnées GPS
            PasMaison = true;
            // Whatever happened above, a 0,0 home becomes the default coordinates here, so the
            // distance checks below do not measure against 0,0.
            latH = 48.8534167;
            lngH = 2.3487951;
        } else
            PasMaison = false;

        // On bouge la maison
        PositionH = new LatLng(latH, lngH);
        GeoPointsModel[] points = GeoPoint.getInstance(getApplicationContext()).getAll();

        // Requires at least one stored point; the last stored one is the newest, as the reversed
        // load in update shows.
        double NewLat = points[points.length - 1].getlat();
        double NewLng = points[points.length - 1].getlng();
        int NewTime = points[points.length - 1].gettime();
        String NewAutres = points[points.length - 1].getautres();

        String Newoths = Integer.toBinaryString(Integer.parseInt(NewAutres.substring(6, 8), 16));
        int Newleng = Newoths.length();
        for (int j = 0; j < 8 - Newleng; j++) {
            Newoths = "0" + Newoths;
        }
        boolean NewEnCharge = Newoths.substring(1, 2).equals("1");
        boolean NewMaison = Newoths.substring(2, 3).equals("1");
        boolean NewDansMaison = ((distance(NewLat, NewLng, latH, lngH) < RayonMaison ? true : false));

        // For the comparison below, a point that is charging, has the home bit, or lies within 150
        // m is treated as exactly at home, so a device resting at home does not count as having
        // moved.
        if (NewEnCharge || NewMaison || NewDansMaison) {
            NewLat = latH;
            NewLng = lngH;
        }


        // The point is accepted when it is newer than the current index 0, has coordinates, and
        // either differs in (possibly home-snapped) position, has the charging or home bit, has
        // characters 0 to 2 equal to 1 or 2, or has a status byte above 127 while old_isOK holds.
        // Example: a newer point at the same place, no bits set, characters 0 to 2 neither 1 nor 2
        // and a byte of 8 is ignored. The raw coordinates are stored; snapping happens later.
        if (NewTime > Time[0] && (NewLat != 0 || NewLng != 0) && ((NewLat != Latitude[0] || NewLng != Longitude[0]) || NewEnCharge || NewMaison || Integer.parseInt(NewAutres.substring(0, 3), 16) == 1 || Integer.parseInt(NewAutres.substring(0, 3), 16) == 2 || (Integer.parseInt(NewAutres.substring(6, 8), 16) > 127 && old_isOK))) {
            Latitude[0] = points[points.length - 1].getlat();
            Longitude[0] = points[points.length - 1].getlng();
            Time[0] = points[points.length - 1].gettime();
            autres[0] = points[points.length - 1].getautres();

            // Label of the previous newest point, captured before hour[0] and minute[0] are
            // overwritten; it goes on that point's marker redrawn with pic_bleu.
            String AncienneHeure = hour[0] + "h" + minute[0];

            // Je trouve un calendrier et je le paramètre
            // Puis les différente date de référence pour la suite
            calendar[0] = Calendar.getInstance();
            calendar[0].setTimeInMillis(((long) Time[0] * 1000));

            // hours le nb d'hours et minutes le nb de minutes pour chaque point
            hours[0] = calendar[0].get(Calendar.HOUR_OF_DAY);
            minutes[0] = calendar[0].get(Calendar.MINUTE);
            hour[0] = "";
            minute[0] = "";

            jour[0] = calendar[0].get(Calendar.DAY_OF_YEAR) + calendar[0].get(Calendar.YEAR) * 1000;
            mois[0] = calendar[0].get(Calendar.MONTH);


            if (hours[0] < 10)// si les hours sont plus petites que 10 alors 1 -> 01 par exemple
                hour[0] = "0" + hours[0];
            else
                hour[0] = "" + hours[0];

            if (minutes[0] < 10) // dans cette partie je rajoute le zero pour avoir le nb en decimales 4 -> 04 par ex
                minute[0] = "0" + minutes[0];
            else
                minute[0] = "" + minutes[0];

            // Preferences are read again so geofencing and time-window changes made elsewhere
            // apply to this point.
            prefsNotif = getSharedPreferences("notif", MODE_PRIVATE);
            NotifGeoF = prefsNotif.getString("geofencing", "false");
            TimeHourEnd = prefsNotif.getString("timefencingHourEnd", "19");
            TimeMinEnd = prefsNotif.getString("timefencingMinuteEnd", "0");
            TimeHourStart = prefsNotif.getString("timefencingHourStart", "7");
            TimeMinStart = prefsNotif.getString("timefencingMinuteStart", "0");
            NotifTimeF = prefsNotif.getString("timefencing", "false");

            // On ressort les heurs depuis la dernière fois qu'on a touché à Maison
            SharedPreferences prefsMaison = getSharedPreferences("Maison", MODE_PRIVATE);
            // A stored 0, the default, is neither positive nor negative, so neither sign change
            // below writes anything.
            int heure = prefsMaison.getInt("Last", 0);//hours à la maison

            distGeoF = distance(Latitude[0], Longitude[0], latH, lngH);
            DansMaison = ((distGeoF < RayonMaison) ? true : false);

            // On rajoute toutes les informations complémentaires
            String oths = Integer.toBinaryString(Integer.parseInt(autres[0].substring(6, 8), 16));
            int leng = oths.length();
            for (int j = 0; j < 8 - leng; j++) {
                oths = "0" + oths;
            }
            EnMouvement = oths.substring(0, 1).equals("0");
            EnCharge = oths.substring(1, 2).equals("1");
            Maison = oths.substring(2, 3).equals("1");
            Chute = oths.substring(3, 4).equals("1");
            NotInteg = oths.substring(4, 5).equals("0");
            BtnUrgence = oths.substring(5, 6).equals("1");
            PasGPS = Integer.parseInt(autres[0].substring(3, 5), 16) > 127;
            // Here leaving the zone also requires that neither the charging nor the home bit is
            // set.
            SortitZone = ((distGeoF * 1000) > geo && (NotifGeoF.equals("true") && !EnCharge && !Maison) ? true : false);

            // On donnes l'information sur la batterie
            batterie = Integer.parseInt(autres[0].substring(5, 6), 16);
            // Same digit-to-percentage table as in update.
            if (batterie == 0)
                batterie = 5;
            else if (batterie == 1)
                batterie = 10;
            else if (batterie == 2)
                batterie = 15;
            else if (batterie == 3)
                batterie = 20;
            else if (batterie == 4)
                batterie = 25;
            else if (batterie == 5)
                batterie = 30;
            else if (batterie == 6)
                batterie = 35;
            else if (batterie == 7)
                batterie = 40;
            else if (batterie == 8)
                batterie = 45;
            else if (batterie == 9)
                batterie = 50;
            else if (batterie == 10)
                batterie = 55;
            else if (batterie == 11)
                batterie = 60;
            else if (batterie == 12)
                batterie = 70;
            else if (batterie == 13)
                batterie = 80;
            else if (batterie == 14)
                batterie = 90;
            else if (batterie == 15)
                batterie = 100;

            boolean dehors = ((!DansMaison && !EnCharge && !Maison) ? true : false);

            SharedPreferences.Editor prefsMaison2 = getSharedPreferences("Maison", MODE_PRIVATE).edit();
            // The stored sign changes only when the state changes: outside with a positive value
            // stores -Time[0], inside with a negative value stores Time[0], in both cases without
            // the 600 s update adds.
            if (dehors) {
                if (heure > 0)
                    prefsMaison2.putInt("Last", -Time[0]).commit();
            } else {
                if (heure < 0)
                    prefsMaison2.putInt("Last", Time[0]).commit();
            }

            // Anything not outside is pinned to home, so a device at home does not wander on the
            // map.
            if (!dehors) {
                // quand l'objet est coincé dans la maison, il ne bouge pas sur la carte
                Latitude[0] = latH;
                Longitude[0] = lngH;
            }
            pos[0] = new LatLng(Latitude[0], Longitude[0]);
            double dist = distance(pos[0].latitude, pos[0].longitude, latH, lngH);

            // Mise en forme du résumé
            if (!dehors) {
                if (EnCharge)
                    txtNow = prenom + getResources().getString(R.string.is_at_home_charging);
                else
                    txtNow = prenom + getResources().getString(R.string.is_at_home);
            } else {

                // Below 1 km the distance is shown in metres rounded down to tens: 0.437 km gives
                // (int) 43.7 = 43, times 10, so 430. From 1 km it shows whole kilometres plus one
                // decimal digit when non-zero: 2.36 gives 2 and 23 - 20 = 3, so "2,3 km"; 3.04
                // gives 30 - 30 = 0, so "3 km".
                txtNow = prenom + getString(R.string.is_at) + (dist < 1 ? (int) (100 * dist) * 10 + getResources().getString(R.string.meter) : "" + (int) dist + ((int) (dist * 10.0) - ((int) dist * 10) == 0 ? " km" : "," + ((int) (dist * 10.0) - ((int) dist * 10)) + " km")) + getString(R.string.from_home);
                txtAuj = txtNow;
            }

            // A newer point has just been accepted, so the stale-data alarm is cleared.
            notReceiving = false;
            SortitTime = (distGeoF > RayonMaison && NotifTimeF.equals("true") ? (hours[0]*100+minutes[0] > Integer.parseInt(TimeHourEnd)*100+Integer.parseInt(TimeMinEnd) || hours[0]*100+minutes[0] < Integer.parseInt(TimeHourStart)*100+Integer.parseInt(TimeMinStart)) : false);

            // on donne la couleur en fonction des évènements (orange : rien, rouge : notification)
            String colorPic = (Chute || BtnUrgence || SortitZone || notReceiving || NotInteg || PasGPS || SortitTime ? "pic_rouge" : "pic_orange");

            // On créé l'image
            Bitmap bmp1 = Bitmap.createBitmap(imx, imy, conf);
            // bmp1 is the new latest marker, pic_rouge or pic_orange with the new time; bmp2 below
            // redraws the previous latest one with pic_bleu and its old time.
            Canvas canvas1 = new Canvas(bmp1);

            canvas1.drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    colorPic, "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);
            canvas1.drawText(hour[0] + "h" + minute[0], textX, textY, color);

            Bitmap bmp2 = Bitmap.createBitmap(imx, imy, conf);
            Canvas canvas2 = new Canvas(bmp2);

            canvas2.drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    "pic_bleu", "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);
            canvas2.drawText(AncienneHeure, textX, textY, color);

            // On réécrit ancien marker encore et Auj
            for (int i = 0; i < AujM.size(); i++)
                AujM.get(i).setVisible(false);
            // All of today's markers are hidden, then the previous latest one is replaced: its map
            // marker stays hidden on the map, is dropped from AujM, and a copy with bmp2 and the
            // same title and position is added. UpdateMarker, which always follows refresh, shows
            // them again when today is selected. The title is read at nbMarkAuj - 1, so the
            // counter must match the list size.
            if (Auj != null && Auj.size() > 0) {
                LatLng oldPos = AujM.get(AujM.size() - 1).getPosition();
                AujM.remove(AujM.size() - 1);
                Auj.set(Auj.size() - 1, new MarkerOptions().position(oldPos).icon(BitmapDescriptorFactory.fromBitmap(bmp2)).title(Auj.get(nbMarkAuj - 1).getTitle()));
                AujM.add(gMap.addMarker(Auj.get(Auj.size() - 1)));
                if (!zone.equals("Auj"))
                    AujM.get(AujM.size() - 1).setVisible(false);
            }

            // The new point becomes the last entry of both lists, keeping them ordered oldest to
            // newest, with the title format the click listener parses.
            Auj.add(new MarkerOptions().position(pos[0]).icon(BitmapDescriptorFactory.fromBitmap(bmp1)).title(hour[0] + "h" + minute[0] + "lat" + pos[0].latitude + "lng" + pos[0].longitude));
            AujM.add(gMap.addMarker(Auj.get(Auj.size() - 1)));
            if (!zone.equals("Auj"))
                AujM.get(AujM.size() - 1).setVisible(false);
            nbMarkAuj++;

            // Bounds are rebuilt from every option in today's list plus home, so the view covers
            // the whole day.
            builderAuj = new LatLngBounds.Builder();
            for (int n = 0; n < Auj.size(); n++)
                builderAuj.include(Auj.get(n).getPosition());
            builderAuj.include(new LatLng(latH, lngH));
            boundsAuj = builderAuj.build();
            // Only the pairs this loop visits are compared; if none differ the camera zooms to the
            // first marker at 15, otherwise it fits the bounds. The bounds call gets a width of
            // width + height / 5 and a height of height - height / 4; on 1080 by 1920 that is 1464
            // by 1440 with 384 px padding.
            boolean AllSame = true;
            for (int o = 0; o < nbMarkAuj - 2; o++) {
                if (AujM.get(o).getPosition().latitude != AujM.get(o + 1).getPosition().latitude || AujM.get(o).getPosition().longitude != AujM.get(o + 1).getPosition().longitude) {
                    AllSame = false;
                }
            }
            if (AllSame)
                CamAuj = CameraUpdateFactory.newLatLngZoom(AujM.get(0).getPosition(), 15);
            else
                CamAuj = CameraUpdateFactory.newLatLngBounds(boundsAuj, width + height / 5, height - height / 4, padding);

            // On ajoute la nouvelle polyline
            if (Auj.size() > 1) {
                // Draws the dashes and an arrow from the previous to the new point;
                // createDashedLine2 first moves the camera to CamAuj, computed just above, to size
                // the dashes.
                createDashedLine2(gMap, new LatLng(Auj.get(Auj.size() - 2).getPosition().latitude, Auj.get(Auj.size() - 2).getPosition().longitude), new LatLng(Auj.get(Auj.size() - 1).getPosition().latitude, Auj.get(Auj.size() - 1).getPosition().longitude), Color.parseColor("#CC6666FF"));
            }

            // Unlike the satellite button, this always uses the plain battery drawables and black
            // text, whatever the current map type.
            ImageButton batButton = (ImageButton) Localisation.this.findViewById(R.id.batterie);
            //Batterie
            if (batterie < 20) {
                batButton.setImageResource(R.drawable.batterie_rouge);
            } else if (batterie > 89) {
                batButton.setImageResource(R.drawable.batterie100);
            } else if (batterie > 59) {
                batButton.setImageResource(R.drawable.batterie3);
            } else if (batterie > 39) {
                batButton.setImageResource(R.drawable.batterie_moit);
            } else if (batterie > 19) {
                batButton.setImageResource(R.drawable.batterie_quart);
            }
            TextView bat = (TextView) findViewById(R.id.myImageViewText);
            if (EnCharge) {
                batButton.setImageResource(R.drawable.batterie_charge);
                bat.setText("");
                bat.setTextColor(Color.BLACK);
            } else {
                bat.setText(batterie + " %");
                bat.setTextColor(Color.BLACK);
            }
            // Maison
            Bitmap bmpH = Bitmap.createBitmap(imx, imy, conf);
            Canvas canvasH = new Canvas(bmpH);
            canvasH.drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    (EnCharge || Maison || DansMaison ? "home6" : "home2"), "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);
            MarkH = new MarkerOptions().position(PositionH).icon(BitmapDescriptorFactory.fromBitmap(bmpH)).title("Maison");
            MarkerH.setVisible(false);
            MarkerH = null;
            MarkerH = gMap.addMarker(MarkH);
            MarkerH.setVisible(true);

            // The old latest-point marker is removed before its replacement is added; UpdateMarker
            // shows the new one when "Now" is selected.
            if (zone.equals("Now"))
                NowM.setVisible(false);
            NowM.remove();
            NowM = null;

            bmp[0] = Bitmap.createBitmap(imx, imy, conf);
            canvas[0] = new Canvas(bmp[0]);

            source = colorPic;
            heureLast = hour[0] + "h" + minute[0];
            canvas[0].drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    source, "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);
            canvas[0].drawText(heureLast, textX, textY, color);
            // The title uses heureLast, so the click listener can parse time and position from it.
            Now = new MarkerOptions().position(pos[0]).icon(BitmapDescriptorFactory.fromBitmap(bmp[0])).title(heureLast + "lat" + pos[0].latitude + "lng" + pos[0].longitude);
            NowM = gMap.addMarker(Now);
            if (!zone.equals("Now"))
                NowM.setVisible(false);

            builderNow = new LatLngBounds.Builder();
            builderNow.include(pos[0]);
            builderNow.include(PositionH);
            boundsNow = builderNow.build();
            // When the newest point was snapped exactly onto home, the camera zooms to it at 15;
            // otherwise it fits both the point and home.
            if (NowM.getPosition().latitude == latH && NowM.getPosition().longitude == lngH)
                CamNow = CameraUpdateFactory.newLatLngZoom(NowM.getPosition(), 15);
            else
                CamNow = CameraUpdateFactory.newLatLngBounds(boundsNow, width + height / 5, height - height / 4, padding);

        } else {
            // When the newest stored point was not accepted and has no coordinates, PasGPS follows
            // its characters 3 and 4, set when above 127; a rejected point with coordinates
            // changes nothing.
            if (points[points.length - 1].getlat() == 0 && points[points.length - 1].getlng() == 0)
                PasGPS = Integer.parseInt(NewAutres.substring(3, 5), 16) > 127;
        }
    }

    // Compté en km
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance by the spherical law of cosines: acos gives the central angle,
        // turned into degrees, times 60 nautical miles per degree, times 1.1515 to statute miles,
        // times 1.609344 to kilometres. One degree of latitude along a meridian gives 60 × 1.1515
        // × 1.609344 ≈ 111.19 km. Identical points return 0 without calling acos, a frequent case
        // since snapping puts many points exactly on home.
        double theta = lon1 - lon2;
        double dist;
        if (lat1 == lat2 && lon1 == lon2) {
            return 0;
        } else {
            dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
            dist = Math.acos(dist);
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;

            return (dist);
        }
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Whole calendar days between two dates in either order, ignoring time of day. Same year:
     * difference of day-of-year. Otherwise the later date is stepped back a year at a time, adding
     * the length of each year reached with leap years counted, then the earlier date's day-of-year
     * is subtracted. Example: 2 Jan 2024 and 30 Dec 2023 give 365 - 364 + 2 = 3. Clones keep the
     * callers' calendars unchanged.
     */
    public static int daysBetween(Calendar day1, Calendar day2){
        Calendar dayOne = (Calendar) day1.clone(),
                dayTwo = (Calendar) day2.clone();

        if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
            return Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR));
        } else {
            if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
                //swap them
                Calendar temp = dayOne;
                dayOne = dayTwo;
                dayTwo = temp;
            }
            int extraDays = 0;

            int dayOneOriginalYearDays = dayOne.get(Calendar.DAY_OF_YEAR);

            while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
                dayOne.add(Calendar.YEAR, -1);
                // getActualMaximum() important for leap years
                extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            return extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneOriginalYearDays ;
        }
    }

    /**
     * Builds the markers for the period in zone: picks the index range from debut up to nbPtAff in
     * the newest-first arrays, computes the period's distance and summary text, draws one bitmap
     * marker per chosen point, hidden except the latest point, replaces the home marker, prepares
     * the period's camera update and, for yesterday and today, the dashed path with arrows. update
     * calls it once per period.
     */
    private void CreateMarker() {
        // One slot per day from 1 to 6 days ago, holding the farthest distance from home that day
        // and its point index, so the week view normally draws one marker per day.
        double[] maxdist = new double[6];
        double dist;
        int[] maxdistIndex = new int[6];
        for(int k=0;k<6;k++){ maxdist[k] = 0.0; maxdistIndex[k] = 0;}
        TextView textView21 = (TextView) findViewById(R.id.dist);
        textView21.setTextSize(txtsz2);
        int i = 0, debut = 0;
        dist = 0.0;
        int nbPtAff = 0;

        String lastDay="";

        // Maps the newest point's weekday to the following day's name: Calendar's MONDAY, 2, gives
        // the tuesday string and SUNDAY, 1, the monday string; the week summary ends with this
        // "from" day.
        if(calendar[0].get(Calendar.DAY_OF_WEEK) == 2 ) { lastDay = getResources().getString(R.string.tuesday); }
        else if(calendar[0].get(Calendar.DAY_OF_WEEK) == 3 ) { lastDay = getResources().getString(R.string.wednesday); }
        else if(calendar[0].get(Calendar.DAY_OF_WEEK) == 4 ) { lastDay = getResources().getString(R.string.thursday); }
        else if(calendar[0].get(Calendar.DAY_OF_WEEK) == 5 ) { lastDay = getResources().getString(R.string.friday); }
        else if(calendar[0].get(Calendar.DAY_OF_WEEK) == 6 ) { lastDay = getResources().getString(R.string.saturday); }
        else if(calendar[0].get(Calendar.DAY_OF_WEEK) == 7 ) { lastDay = getResources().getString(R.string.sunday); }
        else if(calendar[0].get(Calendar.DAY_OF_WEEK) == 1 ) { lastDay = getResources().getString(R.string.monday); }

        // The latest-point period covers index 0 alone; its text is either the distance from home
        // or one of the at-home messages.
        if (zone.equals("Now")) {
            dist = distance(pos[0].latitude, pos[0].longitude, PositionH.latitude, PositionH.longitude);
            // Mise en forme du résumé
            if (!DansMaison && !EnCharge && !Maison) {
                txtNow = prenom + getString(R.string.is_at) + (dist < 1 ? (int) (100 * dist) * 10 + getResources().getString(R.string.meter) : "" + (int) dist + ((int) (dist * 10) - ((int) dist * 10) == 0 ? " km" : "," + ((int) (dist * 10.0) - ((int) dist * 10)) + " km")) + getString(R.string.from_home);
            } else {
                if (EnCharge)
                    txtNow = prenom + getResources().getString(R.string.is_at_home_charging);
                else
                    txtNow = prenom + getResources().getString(R.string.is_at_home);
            }
            nbPtAff = 1;
        } else if (zone.equals("Auj")) {
            // dist starts as the newest point's distance from home; the loop adds each hop between
            // consecutive points of today, and nbPtAff ends at the first older point, or at nb2
            // when every visited point is from today. If the newest point is not from today,
            // nbPtAff becomes 0 and no marker is drawn; with a single point the loop does not run
            // and nbPtAff stays 1.
            dist = distance(pos[0].latitude, pos[0].longitude, PositionH.latitude, PositionH.longitude);
            nbPtAff = 1;
            // Mise en forme du résumé
            if (!DansMaison && !EnCharge && !Maison) {
                txtAuj = prenom + getResources().getString(R.string.is_at) + (dist < 1 ? (int) (100 * dist) * 10 + getResources().getString(R.string.meter) : "" + (int) dist + ((int) (dist * 10) - ((int) dist * 10) == 0 ? " km" : "," + ((int) (dist * 10.0) - ((int) dist * 10)) + " km")) + getResources().getString(R.string.from_home);
            } else {
                if (EnCharge)
                    txtAuj = prenom + getResources().getString(R.string.is_at_home_charging);
                else
                    txtAuj = prenom + getResources().getString(R.string.is_at_home);
            }
            for (i = 0; i < nb2; i++) {
                if (jour[i] != Today) {
                    nbPtAff = i;
                    i = nb2;
                } else {

                    if (i != 0)
                        dist += distance(pos[i].latitude, pos[i].longitude, pos[i - 1].latitude, pos[i - 1].longitude);
                    nbPtAff = i + 1;

                }
            }

            // Sem is built before Auj in update, so this adds today's distance on top of the
            // week's total and rebuilds txtSem with it.
            distSEMAINE += dist;

            txtSem = prenom + getResources().getString(R.string.walked) + (distSEMAINE < 1 ? (int) (100 * distSEMAINE) * 10 + getResources().getString(R.string.meter) : "" + (int) distSEMAINE + ((int) (distSEMAINE * 10) - ((int) distSEMAINE * 10) == 0 ? " km" : "," + ((int) (distSEMAINE * 10.0) - ((int) distSEMAINE * 10)) + getString(R.string.from) + lastDay));

            distAUJ = dist;

        } else if (zone.equals("Hier")) {
            // A point counts as yesterday when its day code is earlier and daysBetween gives
            // exactly 1; debut is the first such index and nbPtAff one past the latest match, and
            // each match adds the hop to the next older point. The first point two or more days
            // old ends the scan; if no yesterday point came before it, debut and nbPtAff are 0 and
            // nothing is drawn.
            boolean HierFound = false;
            for (i = 0; i < nb2; i++) {
                if (jour[i] < Today && (daysBetween(calendar[i], TodayC) == 1)) {
                    nbPtAff = i + 1;
                    if (!HierFound) {
                        debut = i;
                        HierFound = true;
                    }
                    if (i < nb2 - 1)
                        dist += distance(pos[i + 1].latitude, pos[i + 1].longitude, pos[i].latitude, pos[i].longitude);
                } else if (jour[i] < Today - 1 && (daysBetween(calendar[i], TodayC) > 1)) {
                    if (HierFound) {
                        nbPtAff = i;
                        i = nb2;
                    } else {
                        debut = 0;
                        nbPtAff = 0;
                        i = nb2;
                    }
                }
            }
            distHIER = dist;
            txtHier = prenom + getString(R.string.walked) + (dist < 1 ? (int) (100 * dist) * 10 + getResources().getString(R.string.meter) : "" + (int) dist + ((int) (dist * 10) - ((int) dist * 10) == 0 ? " km" : "," + ((int) (dist * 10.0) - ((int) dist * 10)) + " km"));
        } else if (zone.equals("Sem")) {
            int SemFound = 0;
            for (i = 0; i < nb2; i++) {
                // Points 1 to 6 days old form the week range, starting at the first one found;
                // each updates its day's farthest-from-home slot and adds the hop to the next
                // point. The first point more than six days old sets nbPtAff and ends the scan.
                // Using >= lets the older of two equally far points win its day.
                if (jour[i] < Today && (daysBetween(calendar[i], TodayC) > 0) && (daysBetween(calendar[i], TodayC) < 7)) {
                    if (SemFound == 0) { debut = i; SemFound++; }
                    double locDist = distance(pos[i].latitude, pos[i].longitude, PositionH.latitude, PositionH.longitude);

                    if(locDist >= maxdist[daysBetween(calendar[i], TodayC)-1]){
                        maxdist[daysBetween(calendar[i], TodayC)-1] = locDist;
                        maxdistIndex[daysBetween(calendar[i], TodayC)-1] = i;
                    }

                    if (i < nb2 - 1)
                        dist += distance(pos[i].latitude, pos[i].longitude, pos[i + 1].latitude, pos[i + 1].longitude);


                } else if (jour[i] < Today - 6 && (daysBetween(calendar[i], TodayC) > 6)) {
                    nbPtAff = i;
                    i = nb2;
                }
            }
            distSEMAINE += dist;
            txtSem = prenom + getResources().getString(R.string.walked) + (distSEMAINE < 1 ? (int) (100 * distSEMAINE) * 10 + getResources().getString(R.string.meter) : "" + (int) distSEMAINE + ((int) (distSEMAINE * 10) - ((int) distSEMAINE * 10) == 0 ? " km" : "," + ((int) (distSEMAINE * 10.0) - ((int) distSEMAINE * 10)) + getString(R.string.from) + lastDay));

            // When no point older than six days was met, the range runs up to nb2.
            if (nbPtAff == 0)
                nbPtAff = nb2;
        }

        // Prise en compte des paramètres

        for (i = nbPtAff - 1; i > debut - 1; i--) {

            // The range is walked from oldest to newest, so each period's options list ends with
            // its newest point. In the week view only the per-day farthest indices are drawn; days
            // with no point keep index 0, so the newest point is drawn whenever the range reaches
            // index 0.
            if(!zone.equals("Sem") || maxdistIndex[0] == i || maxdistIndex[1] == i || maxdistIndex[2] == i || maxdistIndex[3] == i || maxdistIndex[4] == i || maxdistIndex[5] == i) {

                bmp[i] = Bitmap.createBitmap(imx, imy, conf);
                canvas[i] = new Canvas(bmp[i]);
                // The newest point, index 0, gets pic_orange when no alarm flag is set and
                // pic_rouge when any is; every other point gets its period's drawable: pic_violet
                // for the week, pic_vert for yesterday, pic_bleu for today.
                if(!Chute && !BtnUrgence && !SortitZone && !notReceiving && !NotInteg && !PasGPS && !SortitTime || i != 0) {
                    if(!Chute && !BtnUrgence && !SortitZone && !notReceiving && !NotInteg && !PasGPS && !SortitTime && i == 0) {
                        source = "pic_orange";
                    } else {
                        if(zone.equals("Sem"))  source = "pic_violet";
                        else if(zone.equals("Hier"))  source = "pic_vert";
                        else if(zone.equals("Auj"))  source = "pic_bleu";
                    }
                } else {
                    source = "pic_rouge";
                }
                String txt;
                //Picture
                if (zone.equals("Sem")) {
                    // Here each weekday constant maps to its own day name, giving one label per
                    // day in the week view.
                    if (calendar[i].get(Calendar.DAY_OF_WEEK) == 2) txt = getResources().getString(R.string.monday);
                    else if (calendar[i].get(Calendar.DAY_OF_WEEK) == 3)
                        txt = getResources().getString(R.string.tuesday);
                    else if (calendar[i].get(Calendar.DAY_OF_WEEK) == 4) txt = getString(R.string.wed);
                    else if (calendar[i].get(Calendar.DAY_OF_WEEK) == 5)
                        txt = getString(R.string.thurs);
                    else if (calendar[i].get(Calendar.DAY_OF_WEEK) == 6) txt = getString(R.string.frid);
                    else if (calendar[i].get(Calendar.DAY_OF_WEEK) == 7) txt = getString(R.string.satu);
                    else if (calendar[i].get(Calendar.DAY_OF_WEEK) == 1) txt = getString(R.string.sund);
                    else txt = "";
                } else {
                    txt = hour[i] + "h" + minute[i];
                    if (zone.equals("Now")) {
                        // A latest point from another day gets its date around the time: on 5
                        // March at 14h05 the text is "05/3   /_/14h05", the "the" string and
                        // "05/3"; the day is zero-padded, the month is not. heureLast keeps this
                        // label for the marker title.
                        if (jour[0] != Today) {
                            txt = (calendar[0].get(Calendar.DAY_OF_MONTH)<10 ?  "0" + calendar[0].get(Calendar.DAY_OF_MONTH)  : calendar[0].get(Calendar.DAY_OF_MONTH)) + "/" + (mois[0] + 1) + "   /_/" + txt + getString(R.string.the) + (calendar[0].get(Calendar.DAY_OF_MONTH)<10 ?  "0" + calendar[0].get(Calendar.DAY_OF_MONTH)  : calendar[0].get(Calendar.DAY_OF_MONTH)) + "/" + (mois[0] + 1);
                        }
                        heureLast = txt;
                    }
                }
                canvas[i].drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(source, "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);
                canvas[i].drawText(txt, textX, textY, color);
                // On créé le marker avec l'image et le titre lat lng pour intéragir par la suite
                if (zone.equals("Sem")) {
                    // Options are added and their markers created hidden; get(nbMarkSem), like
                    // get(nbMarkHier) and get(nbMarkAuj), reads the element just added, which
                    // holds while each counter equals its list size.
                    Sem.add(new MarkerOptions().position(pos[i]).icon(BitmapDescriptorFactory.fromBitmap(bmp[i])).title(txt + "lat" + pos[i].latitude + "lng" + pos[i].longitude));
                    SemM.add(gMap.addMarker(Sem.get(nbMarkSem)));
                    SemM.get(nbMarkSem).setVisible(false);
                    nbMarkSem++;
                } else {
                    if (zone.equals("Hier")) {
                        Hier.add(new MarkerOptions().position(pos[i]).icon(BitmapDescriptorFactory.fromBitmap(bmp[i])).title(txt + "lat" + pos[i].latitude + "lng" + pos[i].longitude));
                        HierM.add(gMap.addMarker(Hier.get(nbMarkHier)));
                        HierM.get(nbMarkHier).setVisible(false);
                        nbMarkHier++;
                    }
                    if (zone.equals("Auj")) {
                        Auj.add(new MarkerOptions().position(pos[i]).icon(BitmapDescriptorFactory.fromBitmap(bmp[i])).title(txt + "lat" + pos[i].latitude + "lng" + pos[i].longitude));
                        AujM.add(gMap.addMarker(Auj.get(nbMarkAuj)));
                        AujM.get(nbMarkAuj).setVisible(false);
                        nbMarkAuj++;
                    }
                    // The latest-point marker is not hidden here; UpdateMarker decides its
                    // visibility.
                    if (zone.equals("Now")) {
                        Now = new MarkerOptions().position(pos[i]).icon(BitmapDescriptorFactory.fromBitmap(bmp[i])).title(heureLast + "lat" + pos[i].latitude + "lng" + pos[i].longitude);
                        NowM = gMap.addMarker(Now);
                    }
                }
            }
        }
        //Picture
        Bitmap bmpH = Bitmap.createBitmap(imx, imy, conf);
        Canvas canvasH = new Canvas(bmpH);
        // The home icon is home6 when charging, the home bit or DansMaison holds, home2 otherwise;
        // each call replaces the single home marker.
        canvasH.drawBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                (EnCharge || Maison || DansMaison ? "home6" : "home2"), "drawable", getPackageName())), null, new RectF(0, 0, (float) imx, (float) imy), color);

        MarkH = new MarkerOptions().position(PositionH).icon(BitmapDescriptorFactory.fromBitmap(bmpH)).title("Maison");
        // On créé le marker avec l'image et le titre lat lng pour intéragir par la suite
        if (MarkerH != null) MarkerH.remove(); // une seule maison, celle d'avant s'en va
        MarkerH = gMap.addMarker(MarkH);
        MarkerH.setVisible(true);


        // On ajuste la camera dans une vue globale
        cu2 = CameraUpdateFactory.newLatLngZoom(pos[0], 15);

        // Bounds cover every point in the range, in the week view even those not drawn, plus home
        // so the view always shows it.
        for (i = debut; i < nbPtAff; i++) {
            if (zone.equals("Hier")) builderHier.include(pos[i]);
            if (zone.equals("Auj")) {
                builderAuj.include(pos[i]);
            }
            if (zone.equals("Now")) builderNow.include(pos[i]);
            if (zone.equals("Sem")) builderSem.include(pos[i]);

        }

        if (zone.equals("Now")) builderNow.include(PositionH);
        if (zone.equals("Hier")) builderHier.include(PositionH);
        if (zone.equals("Auj")) builderAuj.include(PositionH);
        if (zone.equals("Sem")) builderSem.include(PositionH);

        // Camera choice per period: no markers zooms to home at 15, a single marker near home, or
        // a single week marker, zooms to it at 15, anything else fits the bounds with the same
        // size arguments as refresh.
        if (zone.equals("Hier")) {
            boundsHier = builderHier.build();
            if (nbMarkHier == 0) {
                CamHier = CameraUpdateFactory.newLatLngZoom(PositionH, 15);
            } else if (nbMarkHier == 1 && distance(Hier.get(0).getPosition().latitude, Hier.get(0).getPosition().longitude, PositionH.latitude, PositionH.longitude) < RayonMaison) {
                CamHier = CameraUpdateFactory.newLatLngZoom(Hier.get(0).getPosition(), 15);
            } else {
                CamHier = CameraUpdateFactory.newLatLngBounds(boundsHier, width + height / 5, height - height / 4, padding);
            }
        }
        if (zone.equals("Auj")) {
            boundsAuj = builderAuj.build();
            if (nbMarkAuj == 0) {
                CamAuj = CameraUpdateFactory.newLatLngZoom(PositionH, 15);
            } else if (nbMarkAuj == 1 && distance(Auj.get(0).getPosition().latitude, Auj.get(0).getPosition().longitude, PositionH.latitude, PositionH.longitude) < RayonMaison) {
                CamAuj = CameraUpdateFactory.newLatLngZoom(Auj.get(0).getPosition(), 15);
            } else {
                CamAuj = CameraUpdateFactory.newLatLngBounds(boundsAuj, width + height / 5, height - height / 4, padding);
            }
        }

        if (zone.equals("Now")) {
            boundsNow = builderNow.build();
            if (NowM.getPosition().latitude == latH && NowM.getPosition().longitude == lngH)
                CamNow = CameraUpdateFactory.newLatLngZoom(NowM.getPosition(), 15);
            else
                CamNow = CameraUpdateFactory.newLatLngBounds(boundsNow, width + height / 5, height - height / 4, padding);
        }
        if (zone.equals("Sem")) {
            boundsSem = builderSem.build();
            if (nbMarkSem == 0) {
                CamSem = CameraUpdateFactory.newLatLngZoom(PositionH, 15);
            } else if (nbMarkSem == 1) {
                CamSem = CameraUpdateFactory.newLatLngZoom(Sem.get(0).getPosition(), 15);
            } else {

                CamSem = CameraUpdateFactory.newLatLngBounds(boundsSem, width + height / 5, height - height / 4, padding);
            }
        }
        // Dashes join consecutive options in list order, oldest to newest, so each arrow points
        // toward the later position.
        if (zone.equals("Hier"))
            for (i = 0; i < Hier.size() - 1; i++) {
                createDashedLine2(gMap, new LatLng(Hier.get(i).getPosition().latitude, Hier.get(i).getPosition().longitude), new LatLng(Hier.get(i + 1).getPosition().latitude, Hier.get(i + 1).getPosition().longitude), Color.parseColor("#CC6666FF"));
            }
        if (zone.equals("Auj"))
            for (i = 0; i < Auj.size() - 1; i++) {
                createDashedLine2(gMap, new LatLng(Auj.get(i).getPosition().latitude, Auj.get(i).getPosition().longitude), new LatLng(Auj.get(i + 1).getPosition().latitude, Auj.get(i + 1).getPosition().longitude), Color.parseColor("#CC6666FF"));
            }
    }

    /**
     * Shows the selected period: hides every marker, dash and arrow, shows those of zone, animates
     * to its prepared camera over 250 ms and sets the summary text, then lets PasMaison and the
     * alarm flags override that text. The warning icon gets its layout-file size back when any
     * alarm is raised and collapses to 0 by 0 otherwise.
     */
    private void UpdateMarker() {
        // On a tout ajouté, on va juste l'afficher quand on veut
        if (NowM == null) return; // nothing is drawn before update() has run
        int i;

        for (i = 0; i < HierM.size(); i++)
            HierM.get(i).setVisible(false);
        for (i = 0; i < polyHier.size(); i++)
            polyHier.get(i).setVisible(false);
        for (i = 0; i < AujM.size(); i++)
            AujM.get(i).setVisible(false);
        for (i = 0; i < HierA.size(); i++)
            HierA.get(i).setVisible(false);
        for (i = 0; i < AujA.size(); i++)
            AujA.get(i).setVisible(false);
        for (i = 0; i < polyAuj.size(); i++)
            polyAuj.get(i).setVisible(false);
        NowM.setVisible(false);
        for (i = 0; i < SemM.size(); i++)
            SemM.get(i).setVisible(false);

        TextView textView21 = (TextView) findViewById(R.id.dist);
        ImageView warning = (ImageView) findViewById(R.id.warning);
        LinearLayout content = (LinearLayout) findViewById(R.id.dist2);


        if (zone.equals("Hier")) {

            for (i = 0; i < HierM.size(); i++)
                HierM.get(i).setVisible(true);
            for (i = 0; i < polyHier.size(); i++)
                polyHier.get(i).setVisible(true);

            gMap.animateCamera(CamHier, 250, null);
            textView21.setText(txtHier);


            for (i = 0; i < HierA.size(); i++)
                HierA.get(i).setVisible(true);

        }
        if (zone.equals("Auj")) {
            for (i = 0; i < AujM.size(); i++)
                AujM.get(i).setVisible(true);

            for (i = 0; i < polyAuj.size(); i++)
                polyAuj.get(i).setVisible(true);
            gMap.animateCamera(CamAuj, 250, null);
            textView21.setText(txtAuj);
            for (i = 0; i < AujA.size(); i++)
                AujA.get(i).setVisible(true);
        }
        if (zone.equals("Now")) {
            NowM.setVisible(true);

            gMap.animateCamera(CamNow, 250, null);
            textView21.setText(txtNow);
            // Mise en forme du résumé
            if (Maison || EnCharge || DansMaison) {
                // For the latest point, the at-home messages replace the stored distance text
                // whenever Maison, EnCharge or DansMaison holds.
                if (EnCharge)
                    textView21.setText(prenom + getResources().getString(R.string.is_at_home_charging));
                else
                    textView21.setText(prenom + getResources().getString(R.string.is_at_home));
            }

        }
        if (zone.equals("Sem")) {
            for (i = 0; i < SemM.size(); i++)
                SemM.get(i).setVisible(true);

            gMap.animateCamera(CamSem, 250, null);
            textView21.setText(txtSem);

        }

        // PasMaison comes after the period text and before the alarms, so an alarm message still
        // wins.
        if (PasMaison)
            textView21.setText(getResources().getString(R.string.home_not_detected));

        // Later checks win: BtnUrgence over NotInteg over notReceiving over Chute over SortitZone
        // over SortitTime over PasGPS; Chute and notReceiving are checked in the opposite order to
        // update.
        if (BtnUrgence || SortitZone || Chute || notReceiving || NotInteg || PasGPS || SortitTime) {
            if (PasGPS)

                textView21.setText(getResources().getString(R.string.init_gps));
            if (SortitTime)
                textView21.setText(prenom + getResources().getString(R.string.is_outside_hour));
            if (SortitZone)
                textView21.setText(prenom + getResources().getString(R.string.outside_sector));
            if (Chute)
                textView21.setText(getResources().getString(R.string.fall_detected));
            if (notReceiving)
                textView21.setText(getResources().getString(R.string.no_more_messages));
            if (NotInteg)
                textView21.setText(getResources().getString(R.string.technical_problem));
            if (BtnUrgence) textView21.setText(prenom + getResources().getString(R.string.button_pushed));
            content.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_snap_rouge));

            // The size captured in onCreate is restored, since the no-alarm branch sets it to
            // zero.
            warning.getLayoutParams().height = InitHeight;
            warning.getLayoutParams().width = InitWidht;
            warning.setScaleType(ImageView.ScaleType.FIT_XY);
            warning.requestLayout();

        } else {

            warning.getLayoutParams().height = 0;
            warning.getLayoutParams().width = 0;
            content.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_snap_rond));
            warning.setScaleType(ImageView.ScaleType.FIT_XY);
            warning.requestLayout();
        }
    }

    /**
     * Draws a dashed line of short polylines from origin to destination, with dash length taken
     * from the zoom level, storing each dash in the period's lists, then adds an arrow at the
     * destination.
     */
    public void createDashedLine2(GoogleMap map, LatLng latLngOrig, LatLng latLngDest, int color) {

        double difLat = latLngDest.latitude - latLngOrig.latitude;
        double difLng = latLngDest.longitude - latLngOrig.longitude;

        // definie le zoom actuel pour en déduire la longueur d'un trait
        double d = map.getCameraPosition().zoom;
        // The camera first moves to the period's prepared view so the zoom used for dash length
        // matches what will be shown; the latest-point and week periods keep the current zoom.
        if (zone.equals("Hier")) gMap.moveCamera(CamHier);
        else if (zone.equals("Auj")) gMap.moveCamera(CamAuj);
        d = gMap.getCameraPosition().zoom;
        // Step length in degrees is 12517 / zoom^6; at zoom 12 that is 12517 / 2,985,984 ≈
        // 0.004192. A 0.02-degree segment gives nbpoint ≈ 4.77, so the loop runs for i = 0 to 4:
        // four half-step dashes and a last piece to the destination.
        double diff = 12517f / (d * d * d * d * d * d);
        double nbpoint = Math.sqrt(difLat * difLat + difLng * difLng) / diff;
        double divLat = difLat / nbpoint;
        double divLng = difLng / nbpoint;
        LatLng tmpLatOri = latLngOrig;
        for (int i = 0; i < nbpoint; i++) {
            LatLng loopLatLng = new LatLng(tmpLatOri.latitude, tmpLatOri.longitude);
            // Every dash but the last covers half a step, leaving equal gaps; the last one runs
            // from its start straight to the destination, so the line always ends exactly there.
            if (i < (nbpoint - 1f))
            {
                if (zone.equals("Hier"))
                {
                    polyHier2.add(new PolylineOptions().add(loopLatLng)
                            .add(new LatLng(tmpLatOri.latitude + (0.5f * divLat),
                                    tmpLatOri.longitude + (0.5f * divLng)))
                            .color(color)
                            .width(5));
                    polyHier.add(gMap.addPolyline(polyHier2.get(polyHier2.size()-1)));
                } else if (zone.equals("Auj"))
                {
                    //pas les même listes qu'au dessus mais ça revient au même
                    polyAuj2.add(new PolylineOptions().add(loopLatLng)
                            .add(new LatLng(tmpLatOri.latitude + (0.5f * divLat),
                                    tmpLatOri.longitude + (0.5f * divLng)))
                            .color(color)
                            .width(5));
                    polyAuj.add(gMap.addPolyline(polyAuj2.get(polyAuj2.size()-1)));
                }
            } else
            {
                if (zone.equals("Hier"))
                {
                    polyHier2.add(new PolylineOptions().add(loopLatLng)
                            .add(new LatLng(latLngDest.latitude,
                                    latLngDest.longitude))
                            .color(color)
                            .width(5));
                    polyHier.add(gMap.addPolyline(polyHier2.get(polyHier2.size()-1)));
                } else if (zone.equals("Auj"))
                {
                    //pas les même listes qu'au dessus mais ça revient au même
                    polyAuj2.add(new PolylineOptions().add(loopLatLng)
                            .add(new LatLng(latLngDest.latitude,
                                    latLngDest.longitude))
                            .color(color)
                            .width(5));
                    polyAuj.add(gMap.addPolyline(polyAuj2.get(polyAuj2.size()-1)));

                }
            }
                tmpLatOri = new LatLng(tmpLatOri.latitude + divLat, tmpLatOri.longitude + divLng);

        }
        DrawArrowHead(latLngOrig, latLngDest);
    }

    /**
     * True when an active network is connected or connecting; no active network counts as
     * unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the newer of the platform's last known GPS and network locations, each treated as
     * time 0 when absent.
     */
    private Location getLastBestLocation() {
        LocationManager mLocationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[] {"fr.dallavio.swap.permission.ACCESS_COARSE_LOCATION", "fr.dallavio.swap.permission.ACCESS_FINE_LOCATION"},1340);
        }
        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }
        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // GPS is chosen only when strictly newer; equal times, including both absent, return the
        // network location, which may then be null.
        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        }
        else {
            return locationNet;
        }
    }

    /**
     * True if either the GPS or the network provider is enabled; an exception from either query
     * counts as disabled.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    /**
     * The transition timer is stopped, and refresh runs only once update has finished, so resuming
     * before the map is ready draws nothing.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
        if(InitFinished){
            refresh();
            UpdateMarker();
        }
    }

    /**
     * Starts the application's transition timer, which onRestart, onCreate and onResume stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    /**
     * Draws an arrow marker at the destination. The bearing is rounded to a multiple of 3 and
     * reduced below 120 to choose a dir_ drawable: 200.4 gives round(66.8) = 67, times 3 is 201,
     * minus 120 is 81, so "dir_81".
     */
    private void DrawArrowHead(LatLng from, LatLng to) {
        // obtain the bearing between the last two points
        double bearing = GetBearing(from, to);
        // round it to a multiple of 3 and cast out 120s
        double adjBearing = Math.round(bearing / 3) * 3;
        while (adjBearing >= 120) {
            adjBearing -= 120;
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A name with no matching drawable decodes to null, and then no arrow is drawn.
        Bitmap image = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("dir_"+String.valueOf((int) adjBearing), "drawable", getPackageName()));

        if(image == null)
            return;
        // center of image in lat/lng
        float anchorX = 0.5f, anchorY = 0.5f;

        // offset from top left of that image
        int offsetX;
        int offsetY;

        // The image is shifted inside a canvas twice its size by an offset chosen per 45-degree
        // sector of the bearing, given for a 24 px image; 200.4 falls in the 157.5 to 202.5
        // sector, giving offsetX 12 and offsetY 0. Bearings of 335.5 and above, or below 22.5,
        // take the last case.
        if (bearing >= 292.5 && bearing < 335.5) {
            offsetX = 24;
            offsetY = 24; }
        else if (bearing >= 247.5 && bearing < 292.5) {
            offsetX = 24;
            offsetY = 12; }
        else if (bearing >= 202.5 && bearing < 247.5) {
            offsetX = 24;
            offsetY = 0; }
        else if (bearing >= 157.5 && bearing < 202.5) {
            offsetX = 12;
            offsetY = 0; }
        else if (bearing >= 112.5 && bearing < 157.5) {
            offsetX = 0;
            offsetY = 0; }
        else if (bearing >= 67.5 && bearing < 112.5) {
            offsetX = 0;
            offsetY = 12; }
        else if (bearing >= 22.5 && bearing < 67.5) {
            offsetX = 0;
            offsetY = 24; }
        else {
            offsetX = 12;
            offsetY = 24; }

        // Scale the offsets (given for a 24px image) to the image size
        offsetY = (int) (offsetY * (image.getHeight() / 24f));
        offsetX = (int) (offsetX * (image.getWidth() / 24f));

        // The shifted image sits in a canvas twice its size whose centre is the marker anchor at
        // the destination; with a 48 px image the offsets above are scaled by 2, so 12 becomes 24.
        Bitmap wideBmp = Bitmap.createBitmap(image.getWidth() * 2, image.getHeight() * 2,
                image.getConfig());
        Canvas wideBmpCanvas = new Canvas(wideBmp);

        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(src);

        dest.offset(offsetX, offsetY);
        wideBmpCanvas.drawBitmap(image, src, dest, null);
        if(zone.equals("Hier")){
            HierA.add(gMap.addMarker(new MarkerOptions().
                    position(to).
                    icon(BitmapDescriptorFactory.fromBitmap(wideBmp)).
                    anchor(anchorX, anchorY)));
        }
        if(zone.equals("Auj")){
            AujA.add(gMap.addMarker(new MarkerOptions().
                    position(to).
                    icon(BitmapDescriptorFactory.fromBitmap(wideBmp)).
                    anchor(anchorX, anchorY)));
        }
    }

    /**
     * Initial bearing from one point to the other in degrees clockwise from north, in the range 0
     * to 360: the atan2 on the swapped longitude difference is negated and negative angles get a
     * full turn added. Example: from 0,0 to 0,1 on the equator gives atan2(-0.01745, 0) = -π/2,
     * negated to π/2, so 90 degrees, due east.
     */
    private double GetBearing(LatLng from, LatLng to) {
        final double degreesPerRadian = 180.0 / Math.PI;

        double lat1 = from.latitude * Math.PI / 180.0;
        double lon1 = from.longitude * Math.PI / 180.0;
        double lat2 = to.latitude * Math.PI / 180.0;
        double lon2 = to.longitude * Math.PI / 180.0;

        double angle = -Math.atan2(Math.sin(lon1 - lon2) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2));
        if (angle < 0.0) {
            angle += Math.PI * 2.0;
        }
        return angle * degreesPerRadian;
    }
}
