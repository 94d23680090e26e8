/*
 * Holds a postal address, coordinates and several extra values, and checks and compares the
 * address part. isFieldsValid runs the four text fields (street number, street name, postal code,
 * city) through StringValidator and requires all four to pass. equals compares the same four
 * strings. Latitude, longitude, BatN, GeoF, TimeF and Other take part in neither check, so they
 * are carried along without validation. PatientModel and UserModel create an AddressModel in their
 * constructors and call both methods on it.
 */
package fr.dallavio.swap.models;

import fr.dallavio.swap.config.StringValidator;

public class AddressModel {

	private String streetNb;
	private String streetName;
	private double lat;
	private String postalCode;
	private String city;
	/**
	 * BatN, GeoF, TimeF and Other are stored only; no method here reads them except their getters.
	 */
	private int BatN;
	private int GeoF;
	private String TimeF;
	private double lng;
	private String Other;

	public boolean isFieldsValid() {
		// Address
		boolean isStreetNumberValid = StringValidator.isValidStreetNb(getStreetNb());
		boolean isStreetNameValid = StringValidator.isValidStreetName(getStreetName());
		boolean isPostalCodeValid = StringValidator.isValidStreetNb(getPostalCode());
		boolean isCityValid = StringValidator.isValidName(getCity());

		// Every check runs before the result is combined, so a null field makes its validator
		// receive null. All four must be true for the address to count as valid.
		return isStreetNumberValid && isStreetNameValid && isPostalCodeValid && isCityValid;
	}

	/**
	 * Takes an AddressModel parameter, so it overloads rather than overrides Object.equals.
	 * Collections and equals(Object) calls do not use it.
	 */
	public boolean equals(AddressModel address) {
		// Each of this object's four strings must be non-null, or this throws
		// NullPointerException. A null field on the other address simply compares unequal.
		boolean isStreetNbEqual = getStreetNb().equals(address.getStreetNb());
		boolean isStreetNameEqual = getStreetName().equals(address.getStreetName());
		boolean isPostalCodeEqual = getPostalCode().equals(address.getPostalCode());
		boolean isCityEqual = getCity().equals(address.getCity());
		return isStreetNbEqual && isStreetNameEqual && isPostalCodeEqual && isCityEqual;
	}

	// Getters and setters
	public String getStreetNb() {
		return streetNb;
	}

	public void setStreetNb(String streetNb) {
		this.streetNb = streetNb;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public int getBatN() {
		return BatN;
	}

	public void setBatN(int batN) {
		BatN = batN;
	}

	public int getGeoF() {
		return GeoF;
	}

	public void setGeoF(int geoF) {
		GeoF = geoF;
	}

	public String getTimeF() {
		return TimeF;
	}

	public void setTimeF(String timeF) {
		TimeF = timeF;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getOther() {
		return Other;
	}

	public void setOther(String other) {
		Other = other;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
