package com.bravorio.aridriver.Utils;

import android.net.Uri;

import com.bravorio.aridriver.Constant.ServiceUrl;

/**
 * Adds the parameters the portal pages expect to a url's query.
 */
public class UrlUtils {

    public static String UrlWithLanguage(String url) {
        return UrlWithCustomLanguage(url, DeviceInformationUtils.GetDefaultLanguage());
    }

    public static String UrlWithCustomLanguage(String url, String languageCode) {
        // Appends and never replaces, so a url that already has a language parameter ends up with
        // two.
        return Uri.parse(url).buildUpon().appendQueryParameter("language", languageCode).build().toString();
    }

    /**
     * The language and the session token, e.g. "...?q=help" gives "...?q=help&language=en-US&token=abc".
     */
    public static String UrlWithCompleteParams(String url, String token) {
        return Uri.parse(UrlWithLanguage(url)).buildUpon().appendQueryParameter("token", token).build().toString();
    }

    /**
     * Whether a page is on the portal (ServiceUrl.ENVIRONMENT_BASE's scheme, host and port), the
     * only site whose pages get the session token.
     */
    public static boolean IsPortalUrl(String url) {
        // String.valueOf turns null into "null". That parses with no scheme or host, so the result
        // is false instead of an exception.
        Uri page = Uri.parse(String.valueOf(url));
        Uri portal = Uri.parse(ServiceUrl.ENVIRONMENT_BASE);
        return portal.getScheme().equals(page.getScheme()) && portal.getHost().equals(page.getHost()) && portal.getPort() == page.getPort();
    }
}
