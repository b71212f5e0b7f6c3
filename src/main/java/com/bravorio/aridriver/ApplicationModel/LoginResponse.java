/*
 * Holds the signed-in driver's session details in static fields shared across the app, so there is
 * one copy per process and no instance is ever made. After login, setLoginResponse fills the
 * fields and persistLoginResponse writes each one encrypted to shared preferences. On a later
 * start, initiateLoginResponse decrypts them back into the fields, and clearLoginResponseFromPref
 * deletes the stored copies. The has* checks search the menu string and getIsActiveHolmanUser
 * parses the token, so both need a loaded session first.
 */
package com.bravorio.aridriver.ApplicationModel;

import android.content.Context;

import com.bravorio.aridriver.Constant.MenuItem;
import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Utils.KeyStoreAccess;
import com.bravorio.aridriver.Utils.SharePreferences;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

public final class LoginResponse {

    /**
     * Also serves as the loaded marker: initiateLoginResponse reads preferences only while this is
     * null, so a session whose stored return URL decrypts to null is read again on every call.
     */
    private static String returnUrl = null;
    private static String lesseeCode = null;

    private static String safetyReminderFrequency = null;

    private static String vehicleNo = null;
    private static String secondary = null;
    private static String defaultVehicle = null;
    private static String message = null;
    private static String firstName = null;
    private static String clientCountry = null;

    /**
     * Kept as the raw token string; getIsActiveHolmanUser decodes it on each call rather than
     * caching its claims.
     */
    private static String token = null;

    private static String sessionKey = null;

    private static String fringeId = null;
    /**
     * Menu items arrive as one string, and each has* check is a substring test against it.
     */
    private static String menu = null;

    private LoginResponse() { }

    /**
     * Call with a Context before any getter on a cold start; otherwise every field stays null and
     * the has* checks throw on the null menu.
     */
    static public void initiateLoginResponse(Context context) {

        //if already initialized, no need
        if (returnUrl == null) {
            // Each value is read from preferences and decrypted through KeyStoreAccess, mirroring
            // persistLoginResponse; these locals shadow the static fields and reach them only
            // through setLoginResponse below.
            String returnUrl = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.RETURN_URL));
            String lesseeCode = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.LESSEE_CODE));
            String vehicleNo = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.VEHICLE_NO));
            String sessionKey = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.SESSION_KEY));
            String fringeId = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.FRINGED_ID));
            String menu = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.MENU));
            String clientCountry = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.CLIENT_COUNTRY));

            String secondary = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.SECONDARY));
            String defaultVehicle = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.DEFAULT_VEHICLE));
            String message = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.MESSAGE));
            String firstName = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.FIRST_NAME));
            String token = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.TOKEN));
            String safetyReminderFrequency = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.SAFETY_REMINDER_FREQUENCY));

            setLoginResponse(returnUrl, lesseeCode, vehicleNo, sessionKey, fringeId, menu, clientCountry, secondary,
                    defaultVehicle, message, firstName, token, safetyReminderFrequency);

        }
    }

    /**
     * Overwrites all thirteen fields at once, nulls included, so it both loads a fresh login
     * result and restores saved values; the first seven are assigned directly and the rest go
     * through their setters, the only route to the private safety reminder setter.
     */
    static public void setLoginResponse(String returnUrl,
                                        String lesseeCode,
                                        String vehicleNo,
                                        String sessionKey,
                                        String fringeId,
                                        String menu,
                                        String clientCountry,
                                        String secondary,
                                        String defaultVehicle,
                                        String message,
                                        String firstName,
                                        String token,
                                        String safetyReminderFrequency) {
        LoginResponse.returnUrl = returnUrl;
        LoginResponse.lesseeCode = lesseeCode;
        LoginResponse.vehicleNo = vehicleNo;
        LoginResponse.sessionKey = sessionKey;
        LoginResponse.fringeId = fringeId;
        LoginResponse.menu = menu;
        LoginResponse.clientCountry = clientCountry;

        setSecondary(secondary);
        setDefaultVehicle(defaultVehicle);
        setMessage(message);
        setFirstName(firstName);
        setToken(token);
        setSafetyReminderFrequency(safetyReminderFrequency);
    }

    /**
     * Stores the current field values as they are, so call it after setLoginResponse or the
     * previous session's values get written.
     */
    public static void persistLoginResponse(Context context) {


        // Runs before any encryptString call below so that every field is encrypted only after key
        // creation.
        KeyStoreAccess.getInstance().createNewKeys(context);

        //save to pref
        SharePreferences.saveToPrefs(context, PrefKey.RETURN_URL, KeyStoreAccess.getInstance().encryptString(LoginResponse.returnUrl));
        SharePreferences.saveToPrefs(context, PrefKey.SESSION_KEY, KeyStoreAccess.getInstance().encryptString(LoginResponse.sessionKey));
        SharePreferences.saveToPrefs(context, PrefKey.FRINGED_ID, KeyStoreAccess.getInstance().encryptString(LoginResponse.fringeId));
        SharePreferences.saveToPrefs(context, PrefKey.MENU, KeyStoreAccess.getInstance().encryptString(LoginResponse.menu));
        SharePreferences.saveToPrefs(context, PrefKey.LESSEE_CODE, KeyStoreAccess.getInstance().encryptString(LoginResponse.lesseeCode));
        SharePreferences.saveToPrefs(context, PrefKey.VEHICLE_NO, KeyStoreAccess.getInstance().encryptString(LoginResponse.vehicleNo));
        SharePreferences.saveToPrefs(context, PrefKey.CLIENT_COUNTRY, KeyStoreAccess.getInstance().encryptString(LoginResponse.clientCountry));

        SharePreferences.saveToPrefs(context, PrefKey.SECONDARY, KeyStoreAccess.getInstance().encryptString(LoginResponse.secondary));
        SharePreferences.saveToPrefs(context, PrefKey.DEFAULT_VEHICLE, KeyStoreAccess.getInstance().encryptString(LoginResponse.defaultVehicle));
        SharePreferences.saveToPrefs(context, PrefKey.MESSAGE, KeyStoreAccess.getInstance().encryptString(LoginResponse.message));
        SharePreferences.saveToPrefs(context, PrefKey.FIRST_NAME, KeyStoreAccess.getInstance().encryptString(LoginResponse.firstName));
        SharePreferences.saveToPrefs(context, PrefKey.TOKEN, KeyStoreAccess.getInstance().encryptString(LoginResponse.token));
        SharePreferences.saveToPrefs(context, PrefKey.SAFETY_REMINDER_FREQUENCY, KeyStoreAccess.getInstance().encryptString(LoginResponse.safetyReminderFrequency));

    }

    public static String getReturnUrl() {
        return returnUrl;
    }

    public static String getLesseeCode() {
        return lesseeCode;
    }

    public static String getVehicleNo() {
        return vehicleNo;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static String getFringeId() { return fringeId; }

    public static String getMenu() {
        return menu;
    }

    public static String getClientCountry() {
        return clientCountry;
    }

    /**
     * True whenever the menu string contains the item text anywhere; a null menu makes this throw
     * rather than return false.
     */
    public static boolean hasFringeBenefits() {
        return getMenu().contains(MenuItem.FRINGE_BENEFITS);
    }

    public static boolean hasTripLog() {
        return getMenu().contains(MenuItem.TRIP_LOG);
    }

    public static boolean hasCommuter() {
        return getMenu().contains(MenuItem.COMMUTER);
    }

    /**
     * True if either role appears in the menu; both checks share the null-menu precondition of the
     * other has* methods.
     */
    public static boolean hasLibertyMutualManagerMenu() {
        return hasLibertyMutualManager() || hasLibertyMutualSupervisor();
    }

    public static boolean hasLibertyMutualManager() {
        return getMenu().contains(MenuItem.LIBERTY_MUTUAL_MANAGER);
    }

    public static boolean hasLibertyMutualSupervisor() {
        return getMenu().contains(MenuItem.LIBERTY_MUTUAL_SUPERVISOR);
    }

    public static boolean hasEcoupon() {return getMenu().contains(MenuItem.ECOUPON);}

    public static boolean hasVehicleTransfer() { return getMenu().contains(MenuItem.VEHICLE_TRANSFER); }

    public static boolean hasLiveChat() { return getMenu().contains(MenuItem.LIVECHAT); }

    public static boolean hasNearMe() { return getMenu().contains(MenuItem.VENDOR_LOCATOR); }

    public static boolean hasVehicleInspection() { return getMenu().contains(MenuItem.VEHICLE_INSPECTION); }

    public static boolean hasOrderStatus() {return getMenu().contains(MenuItem.ORDER_STATUS);}

    /**
     * Imperial unless the client country is exactly "CA": null gives true, "CA" gives false, and
     * "ca" gives true because equals is case-sensitive.
     */
    public static boolean isImperial() {
        return getClientCountry() == null || !getClientCountry().equals("CA");
    }

    /**
     * Counts as assigned only when the number is non-null and non-empty, so both null and "" give
     * false.
     */
    public static boolean hasAssignedVehicle() {
        String vehicleNo = getVehicleNo();
        return vehicleNo != null && !vehicleNo.isEmpty();
    }

    /**
     * Deletes the stored copies of the same thirteen keys persistLoginResponse writes, but leaves
     * the static fields untouched; the in-memory session stays readable until setLoginResponse
     * replaces it, and because returnUrl is still set, initiateLoginResponse will not reload.
     */
    public static void clearLoginResponseFromPref(Context context) {
        SharePreferences.remove(context, PrefKey.RETURN_URL);
        SharePreferences.remove(context, PrefKey.SESSION_KEY);
        SharePreferences.remove(context, PrefKey.FRINGED_ID);
        SharePreferences.remove(context, PrefKey.MENU);
        SharePreferences.remove(context,PrefKey.LESSEE_CODE);
        SharePreferences.remove(context,PrefKey.VEHICLE_NO);
        SharePreferences.remove(context,PrefKey.CLIENT_COUNTRY);

        SharePreferences.remove(context,PrefKey.SECONDARY);
        SharePreferences.remove(context,PrefKey.DEFAULT_VEHICLE);
        SharePreferences.remove(context,PrefKey.MESSAGE);
        SharePreferences.remove(context,PrefKey.FIRST_NAME);
        SharePreferences.remove(context,PrefKey.TOKEN);
        SharePreferences.remove(context,PrefKey.SAFETY_REMINDER_FREQUENCY);
    }

    public static String getSecondary() {
        return secondary;
    }

    public static void setSecondary(String secondary) {
        LoginResponse.secondary = secondary;
    }

    public static String getDefaultVehicle() {
        return defaultVehicle;
    }

    public static void setDefaultVehicle(String defaultVehicle) {
        LoginResponse.defaultVehicle = defaultVehicle;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String message) {
        LoginResponse.message = message;
    }

    public static String getFirstName() {
        return firstName;
    }

    public static void setFirstName(String firstName) {
        LoginResponse.firstName = firstName;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        LoginResponse.token = token;
    }

    public static boolean hasSwitchVehicle() {
        return getMenu().contains(MenuItem.SWITCH);
    }

    public static boolean hasQuickVehicleSearch() {
        return getMenu().contains(MenuItem.QUICK_VEHICLE_SEARCH);
    }

    public static String getSafetyReminderFrequency() {
        return safetyReminderFrequency;
    }

    /**
     * Private, so the frequency changes only through setLoginResponse.
     */
    private static void setSafetyReminderFrequency(String safetyReminderFrequency) {
        LoginResponse.safetyReminderFrequency = safetyReminderFrequency;
    }

    /**
     * Requires both a non-empty holmanpersonid claim and a holmanpersonstatus of exactly
     * "ACTIVATED"; for example id "42" with status "ACTIVATED" gives true, while status
     * "Activated" or an empty id gives false.
     */
    public static boolean getIsActiveHolmanUser() {
        boolean activeUser = false;
        boolean userType = false;
        // Any failure while decoding, such as a null or malformed token, is swallowed and leaves
        // both flags false, so the method returns false instead of throwing.
        try {
            JWT jwt = new JWT(getToken());
            Claim holmanpersonidClaim = jwt.getClaim("holmanpersonid");
            Claim holmanpersonstatusClaim = jwt.getClaim("holmanpersonstatus");

            userType = holmanpersonidClaim.asString() != null && !holmanpersonidClaim.asString().isEmpty();

            activeUser = holmanpersonstatusClaim.asString() != null && holmanpersonstatusClaim.asString().equals("ACTIVATED");
        }catch(Exception ex) {}

        return userType && activeUser;
    }
}
