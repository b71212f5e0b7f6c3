/*
 * Collects the fixed text tokens named for app actions. Twelve of them end in a colon.
 * OPEN_MILEAGE_TAB has no colon, and APPLE_MAPS_BASE_URL is a bare host name. The colon is part of
 * each value, so any text compared against these must include it.
 */
package com.bravorio.aridriver.Constant;

public class AppAction {

    public static final String APPLE_MAPS_BASE_URL = "maps.apple.com";
    public static final String CLOSE_WHATS_NEW =  "close_whats_new:";
    public static final String CLOSE_WEBVIEW =  "close_webview:";
    public static final String DOWNLOAD_LINK_PREFIX =  "download:";
    public static final String EXTERNAL_LINK_PREFIX =  "external:";
    public static final String OPEN_EXTERNAL_LINK =  "open_external_link:";
    /**
     * The colon keeps this token apart from OPEN_WEB_CLOSE_PREFIX: open_web_close_geo: does not
     * start with open_web_close:, because its fifteenth character is an underscore, not a colon.
     */
    public static final String OPEN_GEO_CLOSE_PREFIX =  "open_web_close_geo:";
    public static final String OPEN_WEB_BACK_PREFIX =  "open_web_back:";
    public static final String OPEN_WEB_CLOSE_PREFIX =  "open_web_close:";
    public static final String OPEN_MILEAGE_TAB = "open_mileage_tab";
    public static final String OPEN_IN_APP_REVIEW = "in_app_review:";
    public static final String START_APP_TRACKING = "start_app_tracking:";
    public static final String OPEN_APP_SETTINGS = "open_app_settings:";
    public static final String UPDATE_APP_LANGUAGE =  "update_app_language:";
}
