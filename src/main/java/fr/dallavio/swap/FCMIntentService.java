/*
 * Handles push messages sent to this device's token: it decodes the tracker position and status
 * they carry, stores the point and raises alert notifications. onMessageReceived broadcasts the
 * raw message and decodes latitude, longitude and a status word. It appends a GeoPointsModel to
 * the GeoPoint store and derives flags from the status bits and from the distance to the patient's
 * home. It checks those flags against the switches in the notif preferences and calls
 * generateNotification for each alert. An article field is saved and broadcast separately.
 */
package fr.dallavio.swap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.dallavio.swap.models.GeoPointsModel;
import fr.dallavio.swap.models.PatientModel;
import fr.dallavio.swap.singletons.GeoPoint;
import fr.dallavio.swap.singletons.Patient;

import java.util.Calendar;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

	private static final String TAG = "FCMIntentService";

	@Override
	public void onMessageReceived(RemoteMessage msgFCM) {
		Log.i("//// msg FCM : ", msgFCM.toString());
		Context context = getApplicationContext();
		String from = msgFCM.getFrom();
		Map<String, String> data = msgFCM.getData();
		String regId2 = FirebaseInstanceId.getInstance().getToken();

		String article = data.get("article");
		String regId1 = data.get("regId");

		// Messages with no data, or whose regId differs from the current token, are ignored
		// entirely; this includes the case where no token is available yet.
		if ((data.size() > 0) && ((regId2 != null) && (regId2.equals(regId1) == true))) {

			String price = data.get("price");
			String message = data.get("message");
			final Intent intent = new Intent();
			intent.putExtra("message", message);
			intent.setAction("fr.dallavio.swap.DISPLAY_MESSAGE");
			intent.setPackage(getPackageName());
			// The raw message is broadcast before any check, so receivers also get null or empty
			// messages.
			sendBroadcast(intent);

			if ((!(message == null)) && (!message.isEmpty()) && (!(message.length() == 0))) {
				PatientModel patient = Patient.getInstance(context).getModel();
				String firstname = patient.getFirstname();
				price = firstname + price;
				// Pads with '0' to 24 characters so the three substring reads below stay in range;
				// characters after 24 are ignored.
				for (; message.length() < 24; ) {
					message = message + "0";
				}
				int time = Integer.parseInt(data.get("time"));
				String dev = data.get("device");
				// Payload: three 8-hex-digit words holding latitude, longitude and status
				Long value32 = Long.parseLong(message.substring(0, 8), 16);
				// Each word is the hex form of an IEEE 754 float's bits; for example, 3F800000
				// decodes to 1.0.
				double lat = (double) Float.intBitsToFloat(value32.intValue());
				value32 = Long.parseLong(message.substring(8, 16), 16);
				double lng = (double) Float.intBitsToFloat(value32.intValue());
				String oth = message.substring(16, 24);
				value32 = Long.parseLong(message.substring(16, 24), 16);
				double autres = (double) Float.intBitsToFloat(value32.intValue());
				GeoPointsModel[] geo1 = GeoPoint.getInstance(getApplicationContext()).getAll();
				int size1;
				if (geo1 != null) {
					size1 = geo1.length;
				} else {
					size1 = 0;
				}
				GeoPointsModel[] geo ;
				// The store holds an array, so the points are copied into a new array one slot
				// longer. The new point goes in the last slot before setAll replaces the stored
				// list.
				geo = new GeoPointsModel[size1 + 1];
				for (int i = 0; i < size1; i++) {
					geo[i] = new GeoPointsModel();
					geo[i].setDevice(geo1[i].getDevice());
					geo[i].settime(geo1[i].gettime());
					geo[i].setlat(geo1[i].getlat());
					geo[i].setlng(geo1[i].getlng());
					geo[i].setautres(geo1[i].getautres());
				}
				geo[size1] = new GeoPointsModel();
				geo[size1].setlat(lat);
				geo[size1].setlng(lng);
				geo[size1].settime(time);
				geo[size1].setDevice(dev);
				// The status is stored as its raw eight hex characters, not as the decoded float.
				geo[size1].setautres(oth);
				GeoPoint.getInstance(getApplicationContext()).setAll(geo);
				int geoF = Patient.getInstance(getApplicationContext()).getModel().getAddress().getGeoF();
				double latH = Patient.getInstance(getApplicationContext()).getModel().getAddress().getLat();
				double lngH = Patient.getInstance(getApplicationContext()).getModel().getAddress().getLng();
				double distH = distance(lat, lng, latH, lngH);
				// Flags come from the last two hex digits, written as an 8-digit binary string,
				// most significant bit first. For example, 24 is 36, which gives 00100100, so
				// index 2 sets Maison and index 5 sets BtnUrgence.
				int autresB = Integer.parseInt(oth.substring(6, 8), 16);
				String autresSB = Integer.toBinaryString(autresB);
				int nLength = autresSB.length();
				for (int i = 0; i < 8 - nLength; i++) {
					autresSB = "0" + autresSB;
				}
				boolean BtnUrgence;
				boolean Maison;
				boolean EnCharge;
				boolean Chute;
				boolean SortitZone;
				boolean dehors;
				Maison = false;
				EnCharge = false;
				Chute = false;
				BtnUrgence = false;
				SortitZone = false;
				dehors=false;
				if (autresSB.substring(2, 3).equals("1")) {
					Maison = true;
				}
				if (autresSB.substring(1, 2).equals("1")) {
					EnCharge = true;
				}
				if (autresSB.substring(3, 4).equals("1")) {
					Chute = true;
				}
				if (autresSB.substring(5, 6).equals("1")) {
					BtnUrgence = true;
				}
				// distH is in kilometres, so it is scaled by 1000 to compare with geoF as metres.
				// A device at home or charging never counts as out of zone.
				if ((distH * 1000) > geoF) {
					if (!Maison && !EnCharge) {
						SortitZone = true;
					}
				}
				// Outside means more than 0.15 km, or 150 m, from home, whatever geoF is, again
				// unless the device is at home or charging.
				if ((distH ) > 0.15) {
					if (!EnCharge && !Maison) {
						dehors = true;
					}
				}
				SharedPreferences prefAct = context.getSharedPreferences("data", MODE_PRIVATE);
				SharedPreferences.Editor editAct = prefAct.edit();
				if (EnCharge) {
					editAct.putInt("LastCharge", time).commit();
				}
				// Battery level comes from the hex digit at index 5: values 0 to 11 map to 5 to 60
				// in steps of 5, and 12 to 15 map to 70, 80, 90 and 100. A single hex digit is
				// always 0 to 15, so autresB always ends as one of these levels.
				autresB = Integer.parseInt(oth.substring(5, 6), 16);
				if (autresB == 0) {
					autresB = 5;
				} else if (autresB == 1) {
					autresB = 10;
				} else if (autresB == 2) {
					autresB = 15;
				} else if (autresB == 3) {
					autresB = 20;
				} else if (autresB == 4) {
					autresB = 25;
				} else if (autresB == 5) {
					autresB = 30;
				} else if (autresB == 6) {
					autresB = 35;
				} else if (autresB == 7) {
					autresB = 40;
				} else if (autresB == 8) {
					autresB = 45;
				} else if (autresB == 9) {
					autresB = 50;
				} else if (autresB == 10) {
					autresB = 55;
				} else if (autresB == 11) {
					autresB = 60;
				} else if (autresB == 12) {
					autresB = 70;
				} else if (autresB == 13) {
					autresB = 80;
				} else if (autresB == 14) {
					autresB = 90;
				} else if (autresB == 15) {
					autresB = 100;
				}
				if (autresB == 100) {
					editAct.putInt("Last100", time).commit();
				}


				CommonUtilities.displayMessage(context, message);

				Calendar calendar = Calendar.getInstance();

				// time is in seconds; it is turned into milliseconds and read as hour and minute
				// in the default time zone.
				calendar.setTimeInMillis(time * 1000L);
				int hours = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				SharedPreferences prefAdr = getSharedPreferences("notif", MODE_PRIVATE);
				String batteriefencing = prefAdr.getString("batteriefencing", "false");
				String batteriefencingValue=prefAdr.getString("batteriefencingValue", "10");
				String geofencing = prefAdr.getString("geofencing", "false");
				String timefencingHourEnd = prefAdr.getString("timefencingHourEnd", "19");
				String timefencingMinuteEnd = prefAdr.getString("timefencingMinuteEnd", "0");
				String timefencingHourStart = prefAdr.getString("timefencingHourStart", "7");
				String timefencingMinuteStart = prefAdr.getString("timefencingMinuteStart", "0");
				String timefencing = prefAdr.getString("timefencing", "false");
				int hoursE=Integer.parseInt(timefencingHourEnd);
				int minE=Integer.parseInt(timefencingMinuteEnd);
				int hoursS=Integer.parseInt(timefencingHourStart);
				int minS=Integer.parseInt(timefencingMinuteStart);
				// Times are compared as HHMM integers. With the default window of 7:00 to 19:00, a
				// reading at 19:05 gives 1905 > 1900 and raises the outside-hours alert.
				if ((dehors==true)&&(timefencing.equals("true"))) {
					int nowHHMM=hours * 100 + min;
					int endHHMM=hoursE * 100 + minE;
					int startHHMM=hoursS * 100 + minS;
					if ((nowHHMM > endHHMM)  ||   (nowHHMM <     startHHMM)){
						generateNotification(context, firstname + getString(R.string.notif_heures), 5,time);
						}
				}
				// Only the threshold matching batteriefencingValue is checked. The 20 and 10
				// settings alert strictly below their value; the 5 setting alerts at 5 or less,
				// which only the lowest code reaches.
				if((batteriefencing.equals("true"))&&(batteriefencingValue.equals("20"))) {
					if (autresB < 20) {
						generateNotification(context, getString(R.string.notif_20_bat), 0,time);
					}
				}
				if((batteriefencing.equals("true"))&&(batteriefencingValue.equals("10"))) {
					if (autresB < 10) {
						generateNotification(context, getString(R.string.notif_10_bat), 0,time);
					}
				}
				if((batteriefencing.equals("true"))&&(batteriefencingValue.equals("5"))) {
					if (autresB <= 5) {
						generateNotification(context, getString(R.string.notif_5_bat), 1,time);
					}
				}
				if (SortitZone==true&&geofencing.equals("true")) {
					generateNotification(context, firstname + getString(R.string.notif_sorti), 2,time);
				}
				if (Chute==true) {
					generateNotification(context, getString(R.string.notif_chute), 4,time);
				}
				if (BtnUrgence==true) {
					// The emergency alert's text is price prefixed with the patient's first name.
					generateNotification(context, price, 3,time);
				}
			}


			// The article is saved under texte in the Article preferences and broadcast, whether
			// or not a position was decoded.
			if (article != null) {

				SharedPreferences prefs = getSharedPreferences("Article", MODE_PRIVATE);
				prefs.edit().putString("texte", article).commit();

				final Intent intent2 = new Intent();
				intent2.putExtra("article", article);
				intent2.setAction("fr.dallavio.swap.DISPLAY_ACTION");
				intent2.setPackage(getPackageName());
				sendBroadcast(intent2);

			}
		}
	}



	/**
	 * Great-circle distance by the spherical law of cosines. The central angle is turned into
	 * degrees, then converted at 60 nautical miles per degree, 1.1515 statute miles per nautical
	 * mile and 1.609344 km per mile.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515 * 1.609344;
		return (dist);
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}



	/**
	 * notificationId: 0 and 1 battery, 2 zone exit, 3 emergency button, 4 fall, 5
	 * outside hours. A new alert with the same id replaces the previous one.
	 */
	private static void generateNotification(Context context, String message, int notificationId, int time) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every alert uses request code 0 and the same target, so a tap on any alert reopens
		// SplashScreenActivity.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		int color=0xFFFF7C33;

		Notification.Builder mBuilder = new Notification.Builder(context);
		mBuilder.setSmallIcon(R.drawable.nuage_ic)
				.setPriority(Notification.PRIORITY_HIGH)
				.setContentText(message)
				.setWhen(time * 1000L)
				.setContentTitle("Urgence")
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		// setColor exists only from Lollipop on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(color);
		}
		mBuilder.setLights(Color.GREEN, 300, 100);
		mBuilder.setContentIntent(intent);
		manager.notify(notificationId, mBuilder.build());

	}
}
