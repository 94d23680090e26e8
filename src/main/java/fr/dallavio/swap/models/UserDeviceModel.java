package fr.dallavio.swap.models;

/**
 * A device of the user, as the API lists it: its serial number and whether the user is its admin.
 */
public class UserDeviceModel {

	private String serialNumber;
	private boolean admin;

	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isAdmin() {
		return admin;
	}
}
