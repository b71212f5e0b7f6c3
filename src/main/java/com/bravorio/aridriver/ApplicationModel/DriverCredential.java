/*
 * Keeps the driver's login credentials in static fields. The fields are filled from the login form
 * by setDriverCredential, or reloaded by initiateDriverCredential from encrypted shared
 * preferences. getJson turns them into a login request body, and persistDriverCredential writes
 * them back encrypted through KeyStoreAccess. Two flags, driver-authenticated and
 * logout-fingerprint-block, are stored the same way as encrypted "Y"/"N" strings. Each method that
 * encrypts, and initiateDriverCredential, calls createNewKeys before using the keystore.
 */
package com.bravorio.aridriver.ApplicationModel;

import android.content.Context;

import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Utils.DeviceInformationUtils;
import com.bravorio.aridriver.Utils.KeyStoreAccess;
import com.bravorio.aridriver.Utils.SharePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DriverCredential {

    /**
     * Sent as sourceType in every request body built by getJson.
     */
    private static final String APP_SOURCE_TYPE = "DRVAPPAND";
    private static String userName;
    private static String password;
    private static String client;
    private static String pin;
    private static String email;
    private static String useFingerPrintLogin;

    private DriverCredential() {
    }

    public static void setDriverCredential(String un, String pass, String cli, String pn, String em){
        userName = un;
        password = pass;
        client = cli;
        pin = pn;
        email = em;
    }

    /**
     * Builds one of two shapes: email login sends emailAddress, lesseeCode and password, while
     * name login sends name, client and password. Both add the device fields and
     * pagedetailsforlog. Values come from the static fields, so one of the set/initiate methods
     * must run first.
     */
    public static JSONObject getJson(boolean useEmail) {
        Map<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("sourceType",APP_SOURCE_TYPE);
        jsonMap.put("appversion", DeviceInformationUtils.GetAppVersion());
        jsonMap.put("devicelanguage",DeviceInformationUtils.GetDefaultLanguage());
        jsonMap.put("devicemodel", DeviceInformationUtils.GetModel());
        jsonMap.put("osversion",DeviceInformationUtils.GetAndroidVersion());
        if(useEmail){
            jsonMap.put("emailAddress", email);
            jsonMap.put("lesseeCode",client);
            jsonMap.put("password",password);
            jsonMap.put("pagedetailsforlog","MOBILEDRIVER");
        } else{
            jsonMap.put("name", userName);
            jsonMap.put("client",client);
            jsonMap.put("password",password);
            jsonMap.put("pagedetailsforlog","MOBILEDRIVER");
        }

        return new JSONObject(jsonMap);
    }
    public static void persistDriverCredential(Context context){

        // Called before any encryptString so the keystore keys are in place for the writes below.
        KeyStoreAccess.getInstance().createNewKeys(context);

        SharePreferences.saveToPrefs(context, PrefKey.PREFS_LOGIN_USERNAME_KEY, KeyStoreAccess.getInstance().encryptString(userName));
        SharePreferences.saveToPrefs(context, PrefKey.PREFS_LOGIN_CLIENT_KEY, KeyStoreAccess.getInstance().encryptString(client));
        SharePreferences.saveToPrefs(context, PrefKey.PREFS_LOGIN_PASSWORD_KEY, KeyStoreAccess.getInstance().encryptString(password));
        SharePreferences.saveToPrefs(context, PrefKey.PREFS_LOGIN_EMAIL_KEY, KeyStoreAccess.getInstance().encryptString(email));
        // With a null pin nothing is written, so a pin saved earlier stays in preferences.
        if(pin != null){
            SharePreferences.saveToPrefs(context, PrefKey.PREFS_LOGIN_PIN_KEY, KeyStoreAccess.getInstance().encryptString(pin));
        }
    }

    public static void initiateDriverCredential(Context context, boolean useFingerPrint){
        KeyStoreAccess.getInstance().createNewKeys(context);

        userName = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.PREFS_LOGIN_USERNAME_KEY));
        client =  KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.PREFS_LOGIN_CLIENT_KEY));
        password = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.PREFS_LOGIN_PASSWORD_KEY));
        email =  KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.PREFS_LOGIN_EMAIL_KEY));
        // The pin is reloaded only when REMEMBER_ME has a value; otherwise the static pin keeps
        // whatever it held in memory.
        String remember_me = SharePreferences.getFromPrefs(context, PrefKey.REMEMBER_ME);
        if(remember_me != null){
            pin =  KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.PREFS_LOGIN_PIN_KEY));
        }
    }

    public static  void setDriverAuthenticated(Context context){
        KeyStoreAccess.getInstance().createNewKeys(context);
        // Stored as encrypted "Y"; isDriverAuthenticated decrypts it and compares against "Y".
        SharePreferences.saveToPrefs(context, PrefKey.DRIVER_AUTHENTICATED, KeyStoreAccess.getInstance().encryptString("Y"));
    }

    public static void setLogoutFingerprintBlock(Context context, boolean normalUser){
        KeyStoreAccess.getInstance().createNewKeys(context);
        // normalUser true stores "Y" and false stores "N"; only "Y" makes logoutFingerprintBlock
        // return true.
        SharePreferences.saveToPrefs(context, PrefKey.LOGOUT_FINGERPRINT_BLOCK, KeyStoreAccess.getInstance().encryptString(normalUser ? "Y" : "N"));
    }

    /**
     * Returns false when the key is absent, when decryption yields null, or for any value other
     * than "Y".
     */
    public static boolean logoutFingerprintBlock(Context context){
        boolean blockLogout  = false;
        if (SharePreferences.hasKey(context, PrefKey.LOGOUT_FINGERPRINT_BLOCK)) {
            String auth = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.LOGOUT_FINGERPRINT_BLOCK));
            if (auth != null && auth.equals("Y")) {
                blockLogout = true;
            }
        }
        return blockLogout;
    }

    public static String getUserName(){ return userName;}
    public static String getPassword(){ return password;}
    public static String getClient(){ return client; }
    public static String getPin() { return pin; }
    public static String getEmail(){ return email; }

    /**
     * Returns false when the key is absent, when decryption yields null, or for any value other
     * than "Y".
     */
    public static boolean isDriverAuthenticated(Context context){
        boolean authenticated = false;
        if (SharePreferences.hasKey(context, PrefKey.DRIVER_AUTHENTICATED)) {
             String auth = KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(context, PrefKey.DRIVER_AUTHENTICATED));
             if(auth!= null && auth.equals("Y")){
                 authenticated = true;
             }
        }
        return authenticated;
    }

    /**
     * Removes only the five credential keys. DRIVER_AUTHENTICATED, LOGOUT_FINGERPRINT_BLOCK and
     * REMEMBER_ME remain, and the static fields keep their in-memory values.
     */
    public static void clearCredentialFromPref(Context context){
        SharePreferences.remove(context, PrefKey.PREFS_LOGIN_USERNAME_KEY);
        SharePreferences.remove(context, PrefKey.PREFS_LOGIN_CLIENT_KEY);
        SharePreferences.remove(context, PrefKey.PREFS_LOGIN_PASSWORD_KEY);
        SharePreferences.remove(context, PrefKey.PREFS_LOGIN_PIN_KEY);
        SharePreferences.remove(context, PrefKey.PREFS_LOGIN_EMAIL_KEY);
    }
}
