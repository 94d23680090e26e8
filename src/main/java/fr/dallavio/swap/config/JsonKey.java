/*
 * Holds the fixed string keys that name fields in JSON request bodies, so every request builder
 * spells each field the same way; the class has only public static final String constants and no
 * behaviour.
 */
package fr.dallavio.swap.config;

/**
 * Constant JSON keys for requests building.
 */
public class JsonKey {
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String NEW_PASSWORD = "newPassword";
    public static final String UPDATED_USER = "updatedUser";
    public static final String USER = "user";
    public static final String DEVICE = "device";
    /**
     * The constant name and its key differ: DEVICE_SERIAL_NB maps to "serialNumber".
     */
    public static final String DEVICE_SERIAL_NB = "serialNumber";
    public static final String PATIENT = "patient";
    public static final String CAREGIVER = "caregiver";
    public static final String CONTACTS = "contacts";
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String INVITATION_KEY = "invitationKey";
    public static final String UPDATED_PATIENT = "updatedPatient";
}
