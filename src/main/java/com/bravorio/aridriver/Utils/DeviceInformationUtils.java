/*
 * Reports the device locale, model, OS release and app version, and stores the device token. The
 * language helpers read the default Locale. The token helpers call createNewKeys on KeyStoreAccess
 * before each encryptString or decryptString call, and keep the encrypted string in shared
 * preferences under PrefKey.DEVICE_TOKEN.
 */
package com.bravorio.aridriver.Utils;

import com.bravorio.aridriver.Constant.PrefKey;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class DeviceInformationUtils {
    public static String GetDefaultLanguage() {
        String language = "en-US";
        try {
            String languageCodeIso = Locale.getDefault().getLanguage();
            String languageCodeCountry = Locale.getDefault().getCountry();

            // Some locales carry no country, so the first system locale's country is tried
            // instead; getLocales needs API 24.
            if(languageCodeCountry.isEmpty()){
                languageCodeCountry = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
            }

            if (languageCodeIso.isEmpty() == false && languageCodeCountry.isEmpty() == false){
                // "%1s" is a minimum width of one, not an argument index, and both parts are
                // non-empty here, so nothing is padded. For example, "fr" and "CA" give "fr-CA".
                // If either part is empty, "en-US" is returned.
                language = String.format("%1s-%2s", languageCodeIso, languageCodeCountry);
            }
        }
        catch (Exception ex) {
        }
        return language;
    }

    public static boolean isFrench(){
        String languageCodeIso = Locale.getDefault().getLanguage();
        return languageCodeIso.contains("fr");
    }

    public static String GetABBISdkLanguage(){
        // Spanish is tested before French. A language code containing neither "es" nor "fr" gives
        // "Default".
        if(isSpanish()){
            return "Spanish";
        } else if(isFrench()){
            return "French";
        } else {
            return "Default";
        }
    }

    public static boolean isSpanish(){
        String languageCodeIso = Locale.getDefault().getLanguage().toLowerCase();
        return languageCodeIso.contains("es");
    }

    public static String GetModel() { return Build.MODEL; }

    public static String GetAppVersion() { return "7.3.5"; }

    public static String GetAndroidVersion() { return Build.VERSION.RELEASE; }

    public static void saveDeviceToken(Context context, String deviceToken){
        KeyStoreAccess.getInstance().createNewKeys(context);
        SharePreferences.saveToPrefs(context,PrefKey.DEVICE_TOKEN, KeyStoreAccess.getInstance().encryptString(deviceToken));
    }

    public static String getDeviceToken(Context context){
        KeyStoreAccess.getInstance().createNewKeys(context);
        String encryptedToken = SharePreferences.getFromPrefs(context,PrefKey.DEVICE_TOKEN);
        return KeyStoreAccess.getInstance().decryptString(encryptedToken);
    }
}
