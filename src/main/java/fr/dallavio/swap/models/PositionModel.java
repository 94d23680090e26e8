/*
 * A plain mutable holder for a position or timed data sample, with separate fields for display and
 * time parts. The first constructor sets longitude, latitude, the autres text and time. The second
 * sets only time and Data and leaves the coordinates at 0.0. Every other field keeps its default
 * (0 or null) until its setter is called. No method derives one field from another. pos is not
 * kept in step with Latitude and Longitude, and hour and minute are not kept in step with hours
 * and minutes. Callers that change one must update the other themselves.
 */
package fr.dallavio.swap.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

public class PositionModel {

	/**
	 * old_lng and old_lat are written and read only through their accessors. No constructor sets
	 * them.
	 */
	private double old_lng;
	private double old_lat;
	private double Longitude;
	private double Latitude;
	private String autres;
	private int Time;
	private String Data;
	/**
	 * Separate from Latitude and Longitude; setPos does not change them, and setLatitude or
	 * setLongitude does not change pos.
	 */
	private LatLng pos;
	private Bitmap bmp;
	private Canvas canvas;
	private Calendar calendar;
	private int hours;
	private int minutes;
	private String hour;
	private String minute;
	private int jour, mois;


	/**
	 * Takes longitude before latitude, the reverse of LatLng's order, so check the argument order
	 * when converting.
	 */
	public PositionModel(double longitude, double latitude, String autres,
						 int time) {
		this.Longitude = longitude;
		this.Latitude = latitude;
		this.autres = autres;
		this.Time = time;
	}

	/**
	 * Coordinates stay 0.0 here, so a position built this way cannot be told apart from one at 0,0
	 * by its coordinates alone.
	 */
	public PositionModel(int time, String data) {
		this.Time = time;
		this.Data = data;
	}

	//Getter
	public double getOld_lat() {
		return old_lat;
	}
	public double getOld_lng() {
		return old_lng;
	}

	public double getLongitude() {
		return Longitude;
	}

	public double getLatitude() {
		return Latitude;
	}

	public String getAutres() {

		return autres;
	}

	public int getTime() {
		return Time;
	}

	public String getData() {
		return Data;
	}

	public LatLng getPos() {
		return pos;
	}



	public Bitmap getBmp() {
		return bmp;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public String getHour() {
		return hour;
	}

	public String getMinute() {
		return minute;
	}
	public int getJour() {
		return jour;
	}

	public int getMois() {
		return mois;
	}

	//Setter
	public void setOld_lat(double old_lat) {
		this.old_lat = old_lat;
	}
	public void setOld_lng(double old_lng) {
		this.old_lng = old_lng;
	}

	public void setLongitude(double longitude) {
		Longitude = longitude;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}

	public void setAutres(String autres) {
		this.autres = autres;
	}

	public void setTime(int time) {
		Time = time;
	}

	public void setData(String data) {
		Data = data;
	}

	public void setPos(LatLng pos) {
		this.pos = pos;
	}


	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}
	public void setJour(int jour) {
		this.jour = jour;
	}

	public void setMois(int mois) {
		this.mois = mois;
	}
}
