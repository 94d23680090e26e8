package fr.dallavio.swap.models;

/**
 * A position of the tracker: coordinates, Unix time in seconds, the raw status word (autres) and
 * the serial number of the device that sent it.
 */
public class PointModel {

	private double lat;
	private double lng;
	private int time;
	private String autres;
	private String device;

	// Getters and setters
	public double getlat() {
		return lat;
	}

	public void setlat(double lat) {
		this.lat = lat;
	}

	public double getlng() {
		return lng;
	}

	public void setlng(double lng) {
		this.lng = lng;
	}

	public int gettime() {
		return time;
	}

	public void settime(int time) {
		this.time = time;
	}

	public String getautres() {
		return autres;
	}

	public void setautres(String autres) {
		this.autres = autres;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}
}
