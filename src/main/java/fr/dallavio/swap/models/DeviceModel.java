package fr.dallavio.swap.models;

/**
 * A tracker with its product key and, when it is registered, its patient.
 */
public class DeviceModel {

	private String serialNumber;
	private String key;
	private PatientModel patient;

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPatient(PatientModel patient) {
		this.patient = patient;
	}
}
