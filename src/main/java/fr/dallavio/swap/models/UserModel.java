/*
 * Holds a user or contact: identity, credentials, phones, relationship, an owned AddressModel and
 * a device array. isFieldsValid checks the names, mobile number, relationship and address, and it
 * lets the landline be null or blank. isFieldsEqual compares the editable fields and the address.
 * Neither method looks at _id, emailAddress, password or devices. ContactModel and
 * Shared_contactsModel inherit all of this.
 */
package fr.dallavio.swap.models;

import fr.dallavio.swap.config.StringValidator;

public class UserModel {

	private String _id;
	private String emailAddress;
	private String password;
	private String firstname;
	private String lastname;
	private String	mobilePhoneNumber;
	private String landlinePhoneNumber;
	private String relationship;
	private AddressModel address;
	/**
	 * Stays null until setDevices runs. Both the getter and the setter pass the array reference
	 * through as it is.
	 */
	private UserDeviceModel[] devices;

	public UserModel() {
		// Only the address gets a default object, so getAddress() in the two methods below is
		// non-null unless setAddress(null) was called.
		address = new AddressModel();
	}

	public boolean isFieldsValid() {

		boolean isFirstnameValid = StringValidator.isValidName(getFirstname());
		boolean isLastnameValid = StringValidator.isValidName(getLastname());
		// Requires a non-null mobile number. Spaces are removed before isValidPhone, so "06 12" is
		// checked as "0612".
		boolean isMobilePhoneValid = StringValidator.isValidPhone(getMobilePhoneNumber().replace(" ", ""));
		// The relationship is checked with the name rule and is required.
		boolean isRelationshipValid = StringValidator.isValidName(getRelationship());
		boolean isAddressValid = getAddress().isFieldsValid();

		// Optional
		String optionalPhoneNumber = getLandlinePhoneNumber() == null ? "" : getLandlinePhoneNumber().replace(" ", "");
		// A null landline is treated as "", so a missing or blank landline passes and only a
		// filled one is validated.
		boolean isLandlinePhoneNumberValid =
				optionalPhoneNumber.equals("") || StringValidator.isValidPhone(optionalPhoneNumber);

		return
				isFirstnameValid
				&& isLastnameValid
				&& isMobilePhoneValid
				&& isLandlinePhoneNumberValid
				&& isAddressValid
				&& isRelationshipValid;
	}

	/**
	 * Unlike isFieldsValid, this dereferences the landline without a null check, so a user whose
	 * landline is null throws NullPointerException here. Names, phones and relationship must be
	 * non-null on this object.
	 */
	public boolean isFieldsEqual(UserModel user) {
		boolean isFirstnameEqual = getFirstname().equals(user.getFirstname());
		boolean isLastnameEqual = getLastname().equals(user.getLastname());
		boolean isMobilePhoneNbEqual = getMobilePhoneNumber().equals(user.getMobilePhoneNumber());
		boolean isLandlinePhoneNbEqual = getLandlinePhoneNumber().equals(user.getLandlinePhoneNumber());
		boolean isRelationshipEqual = getRelationship().equals(user.getRelationship());
		// Relies on the AddressModel.equals(AddressModel) overload, which compares street number,
		// street name, postal code and city.
		boolean isAddressEqual = getAddress().equals(user.getAddress());
		return
				isFirstnameEqual
				&& isLastnameEqual
				&& isMobilePhoneNbEqual
				&& isLandlinePhoneNbEqual
				&& isRelationshipEqual
				&& isAddressEqual;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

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

	public void setMobilePhoneNumber(String mobilePhoneNb) {
		this.mobilePhoneNumber = mobilePhoneNb;
	}

	public String getLandlinePhoneNumber() {
		return landlinePhoneNumber;
	}

	public void setLandlinePhoneNumber(String landlinePhoneNumber) {
		this.landlinePhoneNumber = landlinePhoneNumber;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public AddressModel getAddress() {
		return address;
	}

	public void setAddress(AddressModel address) {
		this.address = address;
	}

	public UserDeviceModel[] getDevices() {
		return devices;
	}

	public void setDevices(UserDeviceModel[] devices) {
		this.devices = devices;
	}
}
