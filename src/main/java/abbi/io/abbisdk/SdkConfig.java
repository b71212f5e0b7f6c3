/*
 * Keeps the SDK's settings in static fields shared by the whole process: ids, debug, verbose and
 * tracking flags, the session timeout and two listeners. The Base64 form of the ids is cached in
 * encodedIds. setIds and reset clear that cache, so it is rebuilt on the next getEncodedIds.
 */
package abbi.io.abbisdk;

import android.util.Base64;

public class SdkConfig {


    public static boolean debugMode = false;
    public static boolean verbose;
    public static boolean trackingEnabled = true;
    public static long sessionTimeout = 1800;
    public static String appId = "-1", userId = "-1", encodedIds;
    public static ABBI.WMCampaignInfoListener campaignListener;
    public static WMListeners.WMAnalyticsListener analyticsListener;

    /**
     * Encodes "appId;userId" as UTF-8 without line breaks, e.g. ids "7" and "u1" give "Nzt1MQ==",
     * and the defaults give the encoding of "-1;-1". On an exception it logs and returns whatever
     * was cached, which is null after a clear.
     */
    public static String getEncodedIds() {
        try {
            if (encodedIds == null) {
                encodedIds = Base64.encodeToString((getAppId() + ";" + getUserId()).getBytes("UTF-8"), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return encodedIds;
    }


    public static void setSessionTimeout(long sessionTimeout) {
        SdkConfig.sessionTimeout = sessionTimeout;
    }


    public static void setCampaignListener(ABBI.WMCampaignInfoListener listener) {
        SdkConfig.campaignListener = listener;
    }

    public static void setAnalyticsListener(WMListeners.WMAnalyticsListener listener) {
        SdkConfig.analyticsListener = listener;
    }


    public static void setIds(String appId, String userId) {
        SdkConfig.appId = appId;
        SdkConfig.userId = userId;
        // Clears the cache so the next getEncodedIds encodes the new ids.
        encodedIds = null;
    }


    public static void setDebugMode(boolean debugMode) {
        SdkConfig.debugMode = debugMode;
    }


    public static String getAppId() {
        return appId;
    }

    public static void setVerbose(boolean verbose) {
        SdkConfig.verbose = verbose;
    }


    public static String getUserId() {
        return userId;
    }


    public static void setTrackingEnabled(boolean trackingEnabled) {
        SdkConfig.trackingEnabled = trackingEnabled;
    }


    public static boolean isDebugMode() {
        return debugMode;
    }


    public static boolean isTrackingEnabled() {
        return trackingEnabled;

    }

    public static long getSessionTimeout() {
        return sessionTimeout;
    }

    public static WMListeners.WMAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }


    public static ABBI.WMCampaignInfoListener getCampaignListener() {
        return campaignListener;
    }


    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * Restores the field defaults and clears the cache; verbose is left as it is.
     */
    public static void reset() {
        userId = appId = "-1";
        debugMode = false;
        trackingEnabled = true;
        sessionTimeout = 1800;
        encodedIds = null;
        campaignListener = null;
        analyticsListener = null;

    }
}
