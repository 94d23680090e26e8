/*
 * Holds a doctor's name and phone number. isFieldsValid lets either field be blank but validates
 * it when filled. equals compares both strings exactly.
 */
package fr.dallavio.swap.models;

import fr.dallavio.swap.config.StringValidator;

public class DoctorModel {

	private String name;
	private String phoneNumber;

	public boolean isFieldsValid() {
		// Doctor (both fields optional)
		String doctorName = getName();
		// Requires a non-null phone number. Spaces are stripped, so "01 23 45" is checked as
		// "012345".
		String doctorPhone = getPhoneNumber().replace(" ", "");
		// A name made only of spaces counts as blank and passes. A null name throws
		// NullPointerException here.
		boolean isDoctorNameValid = doctorName.replace(" ", "").equals("") || StringValidator.isValidName(doctorName);
		boolean isDoctorPhoneValid = doctorPhone.equals("") || StringValidator.isValidPhone(doctorPhone);
		return isDoctorNameValid && isDoctorPhoneValid;
	}

	/**
	 * Compares the raw strings, spaces included, so "01 23" and "0123" are unequal.
	 */
	public boolean equals(DoctorModel doctor) {
		boolean isNameEqual = getName().equals(doctor.getName());
		boolean isPhoneNbEqual = getPhoneNumber().equals(doctor.getPhoneNumber());
		return isNameEqual && isPhoneNbEqual;
	}

	// Getters and setters
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
