/*
 * Lists the key strings named for stored preferences. Every value is wrapped in two underscores on
 * each side, and all values are distinct, so no two constants address the same entry. The text,
 * not the constant name, identifies an entry. Changing a value therefore leaves anything written
 * under the old text unreachable through that constant.
 */
package com.bravorio.aridriver.Constant;

public class PrefKey {

    public static final String TOKEN = "__TOKEN__";
    public final static String SESSION_KEY = "__SESSIONKEY__";
    public final static String CLIENT_COUNTRY = "__CLIENTCOUNTRY__";
    public final static String LOGIN_WIZARD_COMPLETE = "__LOGINWIZARDCOMPLETE__";
    /**
     * Value text does not always follow the name: FRINGED_ID is __FRINGEDID__ and
     * DRIVER_AUTHENTICATED is __DRIVERAUTH__. Some values keep inner underscores, as in
     * __FIRST_NAME__, and others drop them, as in __SESSIONKEY__.
     */
    public final static String FRINGED_ID = "__FRINGEDID__";
    public final static String DRIVER_AUTHENTICATED = "__DRIVERAUTH__";
    public final static String SIGN_UP_TOKEN = "__SIGNUPTOKEN__";
    public final static String IS_NEW_REGISTRATION = "__IS_NEW_REGISTRATION__";
    public final static String IS_SIGNOUT = "__IS_SIGNOUT__";
    public final static String REMEMBER_ME = "__REMEMBERME__";
    public final static String CONSENT = "__CONSENT__";
    /**
     * These login keys drop the PREFS_LOGIN_ prefix and the _KEY suffix, so
     * PREFS_LOGIN_USERNAME_KEY is __USERNAME__. The PIN and EMAIL keys below follow the same
     * pattern.
     */
    public final static String PREFS_LOGIN_USERNAME_KEY = "__USERNAME__";
    public final static String PREFS_LOGIN_PASSWORD_KEY = "__PASSWORD__";
    public final static String PREFS_LOGIN_CLIENT_KEY = "__CLIENT__";
    public final static String DEVICE_TOKEN = "__DEVICETOKEN__";
    public final static String BADGE_COUNT = "__BADGECOUNT__";
    public final static String SECONDARY = "__SECONDARY__";
    /**
     * RETURN_URL's text is just __URL__, not a spelled-out form of its name.
     */
    public final static String RETURN_URL = "__URL__";
    public final static String REACT_FUEL_URL = "__REACTFUELURL__";
    public final static String FIRST_NAME = "__FIRST_NAME__";
    public final static String MENU = "__MENU__";
    public final static String LESSEE_CODE = "__LESSEECODE__";
    public final static String VEHICLE_NO = "__VEHICLENO__";
    public final static String WORKING_TRIPLOG_ID = "__WORKINGTRIPLOGID__";
    public final static String DEFAULT_VEHICLE = "__DEFAULT_VEHICLE__";
    public final static String DEFAULT_TRIPLOG_VEHICLE_NO = "__DEFAULTTRIPLOGVEHICLENO__";
    public final static String MESSAGE = "__MESSAGE__";
    public final static String PREFS_LOGIN_PIN_KEY = "__PIN__";
    public final static String PREFS_LOGIN_EMAIL_KEY = "__EMAIL__";
    public final static String LAST_UPDATE_REMINDER = "__LAST_UPDATE_REMINDER__";
    public final static String LOGOUT_FINGERPRINT_BLOCK = "__LOGOUTFINGERPRINTBLOCK__";
    public final static String SELECTED_LANGUAGE = "__SELECTED_LANGUAGE__";
    public final static String SAFETY_REMINDER_FREQUENCY = "__SAFETY_REMINDER_FREQUENCY__";
    public final static String SAFETY_ALERT_LAST_DATE = "__SAFETY_ALERT_LAST_DATE__";
    public final static String FLUTTER_ROUTE = "__FLUTTER_ROUTE__";
    public final static String SAVED_DL_TOKEN = "__SAVED_DL_TOKEN__";
}
