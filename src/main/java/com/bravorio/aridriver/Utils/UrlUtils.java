package com.bravorio.aridriver.Utils;

import android.net.Uri;

/**
 * Adds the parameters the portal pages expect to a url's query.
 */
public class UrlUtils {

    public static String UrlWithLanguage(String url) {
        return UrlWithCustomLanguage(url, DeviceInformationUtils.GetDefaultLanguage());
    }

    public static String UrlWithCustomLanguage(String url, String languageCode) {
        return Uri.parse(url).buildUpon().appendQueryParameter("language", languageCode).build().toString();
    }

    /**
     * The language and the session token, e.g. "...?q=help" gives "...?q=help&language=en-US&token=abc".
     */
    public static String UrlWithCompleteParams(String url, String token) {
        return Uri.parse(UrlWithLanguage(url)).buildUpon().appendQueryParameter("token", token).build().toString();
    }
}
