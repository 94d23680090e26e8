package fr.dallavio.swap.config;

/**
 * Constant API URLs for HTTP request.
 */
public class URLs {

    // Server info
    private static final int PORT = 443;

    /**
     * Every endpoint is built from this base when the class is initialised. Changing the host or
     * PORT moves all of them. 443 is the default HTTPS port, stated explicitly.
     */
    public static final String API_URL = "https://data.service.example:" + PORT + "/api";


    // Device path
    private static final String DEVICE_PATH = "/device";

    // Device authentication path
    private static final String DEVICE_AUTH_PATH = "/device/check";
    /**
     * Device endpoints spell out "/device" literally instead of using DEVICE_PATH. Changing
     * DEVICE_PATH alone moves none of them.
     */
    public static final String DEVICE_AUTH_URL = API_URL + DEVICE_AUTH_PATH;

    // Update patient info path
    private static final String UPDATE_PATIENT_PATH = "/device/patient";
    public static final String UPDATE_PATIENT_URL = API_URL + UPDATE_PATIENT_PATH;

    // Delete caregiver path
    private static final String DEL_CAREGIVER_PATH = "/device/caregiver";
    public static final String DEL_CAREGIVER_URL = API_URL + DEL_CAREGIVER_PATH;

    // Send invitation path
    private static final String SEND_INVITATION_PATH = "/device/invitation";
    public static final String SEND_INVITATION_URL = API_URL + SEND_INVITATION_PATH;



    // User path
    private static final String USER_PATH = "/user";

    // User registration path
    private static final String USER_ADD_PATH = USER_PATH;
    /**
     * USER_ADD_URL, USER_AUTH_URL and USER_UPDATE_URL resolve to the same URL. Whatever
     * distinguishes these requests is up to the caller, not the URL.
     */
    public static final String USER_ADD_URL = API_URL + USER_ADD_PATH;

    // User authentication path
    private static final String USER_AUTH_PATH = USER_PATH;
    public static final String USER_AUTH_URL = API_URL + USER_AUTH_PATH;

    // User login path
    private static final String USER_LOGIN_PATH = USER_PATH + "/login";
    public static final String USER_LOGIN_URL = API_URL + USER_LOGIN_PATH;

    // User change password path
    private static final String USER_CHANGE_PASSWORD_PATH = USER_PATH + "/password";
    public static final String USER_CHANGE_PASSWORD_URL = API_URL + USER_CHANGE_PASSWORD_PATH;

    // User check unicity path
    private static final  String USER_CHECK_UNI_PATH = USER_PATH + "/checkUnicity";
    public static final String USER_CHECK_UNI_URL = API_URL + USER_CHECK_UNI_PATH;

    // User update path
    private static final String USER_UPDATE_PATH = USER_PATH;
    public static final String USER_UPDATE_URL = API_URL + USER_UPDATE_PATH;
}
