/*
 * Holds a patient's identity and phones together with an owned DoctorModel and AddressModel.
 * isFieldsValid combines its own name and phone checks with the nested models' isFieldsValid
 * results. isFieldsEqual combines string comparisons with the nested models' equals. Both methods
 * read every string field without null checks, including those of the nested models, so all of
 * them must be set first. info is neither validated nor compared.
 */
package fr.dallavio.swap.models;

import fr.dallavio.swap.config.StringValidator;

public class PatientModel {
	// Attributes
	private String firstname;
	private String lastname;
	private String mobilePhoneNumber;
	private String landlinePhoneNumber;
	private String info;
	private DoctorModel doctor;
	private AddressModel address;

	// Constructors
	public PatientModel() {
		// The nested models start empty so that the validation and comparison methods can call
		// into them. Their string fields remain null until they are set.
		address = new AddressModel();
		doctor = new DoctorModel();
	}

	// logic
	public boolean isFieldsValid() {
		// Patient
		boolean isFirstnameValid = StringValidator.isValidName(getFirstname());
		boolean isLastnameValid = StringValidator.isValidName(getLastname());
		// The mobile number is required: spaces are removed and the result must pass isValidPhone.
		boolean isMobilePhoneValid = StringValidator.isValidPhone(getMobilePhoneNumber().replace(" ", ""));
		boolean isAddressValid = getAddress().isFieldsValid();
		boolean isDoctorValid = getDoctor().isFieldsValid();
		// Optional
		String optionalPhoneNumber = getLandlinePhoneNumber().replace(" ", "");
		boolean isLandlinePhoneNumberValid = optionalPhoneNumber.equals("") || StringValidator.isValidPhone(optionalPhoneNumber);

		return isFirstnameValid && isLastnameValid && isMobilePhoneValid && isLandlinePhoneNumberValid &&
				isAddressValid && isDoctorValid;
	}

	/**
	 * Compares names, phones, address and doctor. Phones are compared unstripped, so a change in
	 * spacing alone makes two patients differ.
	 */
	public boolean isFieldsEqual(PatientModel patient) {
		// Patient
		boolean isFirstnameEqual = getFirstname().equals(patient.getFirstname());
		boolean isLastnameEqual = getLastname().equals(patient.getLastname());
		boolean isMobilePhoneNbEqual = getMobilePhoneNumber().equals(patient.getMobilePhoneNumber());
		boolean isLandlinePhoneNbEqual = getLandlinePhoneNumber().equals(patient.getLandlinePhoneNumber());
		// Entities
		boolean isAddressEqual = getAddress().equals(patient.getAddress());
		boolean isDoctorEqual = getDoctor().equals(patient.getDoctor());
		return isFirstnameEqual && isLastnameEqual && isMobilePhoneNbEqual && isLandlinePhoneNbEqual &&
				isAddressEqual && isDoctorEqual;
	}

	// Getters & setters
	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String phoneNumber) {
		this.mobilePhoneNumber = phoneNumber;
	}

	public String getLandlinePhoneNumber() {
		return landlinePhoneNumber;
	}

	public void setLandlinePhoneNumber(String landlinePhoneNumber) {
		this.landlinePhoneNumber = landlinePhoneNumber;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public AddressModel getAddress() {
		return address;
	}

	public void setAddress(AddressModel address) {
		this.address = address;
	}

	public DoctorModel getDoctor() {
		return doctor;
	}

	public void setDoctor(DoctorModel doctor) {
		this.doctor = doctor;
	}
}
