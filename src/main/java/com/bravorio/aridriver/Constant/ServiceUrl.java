/*
 * Builds its public addresses by joining private path segments onto ENVIRONMENT_BASE;
 * DRIVER_SECONDARY_LOGIN_SUCCESS, a relative page path, and PRODUCTION_CHECK, a separate host, do
 * not start with that base. Three families appear. The first is arimobileapi calls under /auth,
 * /signup and /driver. The second is React deep links that carry a route in the q query parameter.
 * The third is pages under /ARIInsights. Every field is a compile-time constant, so each
 * concatenation is folded into one literal. Java also copies such constants into the classes that
 * read them, so a changed base reaches those classes only after they are recompiled.
 */
package com.bravorio.aridriver.Constant;

public class ServiceUrl {

    /**
     * Every URL built on this text adds its own leading slash, so the base must not end in one.
     */
    public static final String ENVIRONMENT_BASE = "https://portal.example";
    private static final String APP = "/ARIInsights/MobileDriver";
    private static final String SERVICE = "/MobileDriverService";
    private static final String TRIP_LOG = "/MobileDriverTripLog";
    /**
     * FRINGE is built from APP, so APP must stay declared above it: Java rejects a simple-name
     * reference to a static field declared further down. FRINGE is used only by COMMUTER_MENU,
     * which resolves to ENVIRONMENT_BASE + /ARIInsights/MobileDriver/Fringe/Menu.
     */
    private static final String FRINGE = APP + "/Fringe";
    private static final String AUTHENTICATION = "/auth";
    private static final String SIGN_UP = "/signup";
    private static final String DRIVER = "/driver";
    // Query prefix for the react deep links
    private static final String Q_PARAM = "m=app&q=";
    // React
    public static final String DRIVER_LOGIN_URL = ENVIRONMENT_BASE + "/arimobileapi" + AUTHENTICATION + "/authorizeuser";
    /**
     * Resolves to ENVIRONMENT_BASE + /arimobileapi/auth/authorizeholmanuser; the /arimobileapi
     * literal is repeated in each service URL rather than held in a segment.
     */
    public static final String HOLMAN_USER_LOGIN_URL = ENVIRONMENT_BASE + "/arimobileapi" + AUTHENTICATION + "/authorizeholmanuser";
    /**
     * Unlike its neighbours it carries no host and no leading slash, only a page name and its
     * query string.
     */
    public final static String DRIVER_SECONDARY_LOGIN_SUCCESS = "LoadPage.aspx?PageType=MOBILE&AppName=InsightsMVC&AppPath=MobileDriverPath";
    /**
     * The sign-up URLs join /arimobileapi and SIGN_UP and differ only in the last segment, e.g.
     * ENVIRONMENT_BASE + /arimobileapi/signup/registerholmanuser.
     */
    public final static String REGISTER_HOLMAN_USER = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/registerholmanuser";
    public final static String FORGOT_CLIENT_ID = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/sendclientcode";
    public final static String FORGOT_PASSWORD_LEGACY = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/forgotpasswordlegacy";
    public final static String SET_PASSWORD = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/setpassword";
    public final static String VALIDATE_PASSWORD_STRENGTH = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/validatepasswordstrength";
    public final static String RESEND_MFA_CODE = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/sendmfacode";
    public final static String GET_MFA_CHANNELS = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/getmfachannels";
    public final static String VALIDATE_MFA_CODE = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/validatemfacode";
    public final static String GET_DRIVER_AUTH_STATUS = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/getdriverauthstatus";
    public final static String GET_CLIENT_STATUS = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/getclientstatus";
    public final static String GET_PILOT_DRIVER_STATUS = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/getpilotdriverstatus";
    public final static String GET_SIGNUP_TOKEN = ENVIRONMENT_BASE + "/arimobileapi" + SIGN_UP + "/token";
    public final static String VALIDATE_ACCESS_TOKEN = ENVIRONMENT_BASE + "/arimobileapi" + AUTHENTICATION + "/ValidateAccessToken";
    /**
     * APP already ends in /MobileDriver, so this resolves to ENVIRONMENT_BASE +
     * /ARIInsights/MobileDriver/MobileDriver/PersistDriverLanguage, with the segment twice;
     * ECOUPON_URL is built the same way.
     */
    public static final String DRIVER_DASHBOARD_REFRESH = ENVIRONMENT_BASE + APP + "/MobileDriver/PersistDriverLanguage";
    public final static String DRIVER_LOGOUT_URL = ENVIRONMENT_BASE + "/arimobileapi" + DRIVER + "/logout";
    public final static String REGISTER_FOR_PUSH_URL = ENVIRONMENT_BASE + "/arimobileapi" + DRIVER + "/registerforpushandroid";
    public final static String GET_LATEST_UNREAD_RSS_ID = ENVIRONMENT_BASE + "/arimobileapi" + DRIVER + "/getlatestunread";
    public final static String GET_TERMS_STATUS = ENVIRONMENT_BASE + "/arimobileapi" + DRIVER + "/GetTermsAgreement";
    public final static String GET_TERMS_TEXT = ENVIRONMENT_BASE + "/arimobileapi" + DRIVER + "/GetTermsText";
    public final static String SAVE_TERMS_AGREEMENT = ENVIRONMENT_BASE + "/arimobileapi" + DRIVER + "/SaveTermsAgreement";


    // React: deeplinks into different sections
    public static final String REACT_APP = "/reactmobile/";
    /**
     * The trailing question mark means each deep link continues straight into its query string,
     * e.g. DASHBOARD is ENVIRONMENT_BASE + /reactmobile/?m=app&q=dashboard.
     */
    public static final String REACT_DEEP_LINK_URL_BASE = ENVIRONMENT_BASE + REACT_APP + "?";
    public static final String DASHBOARD = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "dashboard";
    /**
     * A route in q may contain a slash, as in q=fringe/menu; a slash is allowed unescaped in a URL
     * query.
     */
    public static final String FRINGE_START = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "fringe" + "/menu";
    public static final String TRIP_LOG_START = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "triplog" + "/menu";
    /**
     * Spells m=app&q= inline instead of using Q_PARAM, but yields the same text.
     * TripLogViewModel.getSaveTripLogUrl appends a slash and the trip log id to it.
     */
    public static final String TRIP_LOG_ENTRY_REACT_ROUTER_PATH = REACT_DEEP_LINK_URL_BASE + "m=app&q=entry";
    public static final String PROFILE = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "profile";
    public static final String MILEAGE = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "reportmileage";
    public static final String NOTIFICATIONS = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "notifications";
    public static final String ALERTS = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "alerts";
    public static final String MVR_REQUEST = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "safetydriverdetails";
    public static final String RESOURCES = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "resources";
    public static final String HELP = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "help";
    public static final String GET_WHATS_NEW_PAGE = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "whatsnew";
    public static final String SETTINGS = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "settings";
    public final static String VEHICLE_SWITCHER = REACT_DEEP_LINK_URL_BASE + Q_PARAM + "vehicleswitcher";

    public static final String PRODUCTION_CHECK = "https://live.example";
    public static final String COMMUTER_MENU = ENVIRONMENT_BASE + FRINGE + "/Menu";

    /**
     * Points at the same page as PRIVACY_POLICY_URL, plus the query page=TERMS_OF_USE.
     */
    public final static String TERMS_OF_USE_URL = ENVIRONMENT_BASE + "/sso/privacystatement.aspx?page=TERMS_OF_USE";
    public final static String PRIVACY_POLICY_URL = ENVIRONMENT_BASE + "/sso/privacystatement.aspx";

    // APP
    public static final String GET_TRIP_LOG_UNIT_LIST = ENVIRONMENT_BASE + APP + SERVICE + "/" + "GetTripLogUnitList";
    /**
     * CONTACT must stay above CONTACT_URL for the same declaration-order rule; CONTACT_URL
     * resolves to ENVIRONMENT_BASE + /ARIInsights/MobileDriver/Contact/Home.
     */
    private static final String CONTACT = APP + "/Contact";
    public static final String CONTACT_URL = ENVIRONMENT_BASE + CONTACT + "/Home";
    public static final String ECOUPON_URL = ENVIRONMENT_BASE + APP + "/MobileDriver/eCoupon";
    public static final String VEHICLE_TRANSFER_URL = ENVIRONMENT_BASE + APP + "/ChangeManagement/VehicleTransfer";
    /**
     * The trip log pages join APP and TRIP_LOG, e.g. TRIP_LOG_ENTRY is ENVIRONMENT_BASE +
     * /ARIInsights/MobileDriver/MobileDriverTripLog/Entry.
     */
    public static final String TRIP_LOG_INIT = ENVIRONMENT_BASE + APP + TRIP_LOG + "/TripLogInit";
    public static final String TRIP_LOG_MENU = ENVIRONMENT_BASE + APP + TRIP_LOG + "/Menu";
    public static final String TRIP_LOG_ENTRY = ENVIRONMENT_BASE + APP + TRIP_LOG + "/Entry";
    public static final String TRIP_LOG_QUICK_TRIP = ENVIRONMENT_BASE + APP + TRIP_LOG + "/QuickTrip";
    public static final String ORDER_STATUS_URL = ENVIRONMENT_BASE + APP + "/Order/Status";
    /**
     * Does not use APP: its path starts at /ARIInsights/VehicleInspection instead of
     * /ARIInsights/MobileDriver.
     */
    public static final String VEHICLE_INSPECTION_URL = ENVIRONMENT_BASE + "/ARIInsights/VehicleInspection" + "/MobileDriverVehicleInspection/InspectionReport";
    public static final String GLOVEBOX_URL = ENVIRONMENT_BASE + APP + "/Glovebox/Home";
    public static final String NEAR_ME_URL = ENVIRONMENT_BASE + APP + "/LocationServices/Home";
}
