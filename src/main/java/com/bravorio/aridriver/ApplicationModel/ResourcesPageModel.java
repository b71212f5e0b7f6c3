/*
 * Turns an app link into page arguments: it detects and strips an action prefix, then splits the
 * rest on "|" into a URL and a title, and for geo links it appends the device location to the URL.
 * Callers then read the url, title, appAction and hideTabBar values from the same object.
 */
package com.bravorio.aridriver.ApplicationModel;

import com.bravorio.aridriver.Constant.AppAction;
import com.bravorio.aridriver.Constant.AppOptions;
import com.bravorio.aridriver.Utils.GpsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ResourcesPageModel {

    private String url;
    private boolean noTabBar;
    private String title;
    private String appAction;
    private double latitude;
    private double longitude;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAppAction() {
        return appAction;
    }

    public void setAppAction(String appAction) {
        this.appAction = appAction;
    }

    /**
     * Without a GpsTracker, geo links keep their URL with no coordinates added.
     */
    public void setPageArgsFromUrl(String url){
        setPageArgsFromUrl(url, null);
    }

    private void setHideTabBar(Boolean hideTabBar) {
        noTabBar = hideTabBar;
    }

    public Boolean hideTabBar() {
        return noTabBar;
    }

    public void setPageArgsFromUrl(String url, GpsTracker gps){
        // Prefixes are tested in this order and the first match wins; with no match the action is
        // "", and replacing "" leaves the URL unchanged.
        if (url.contains(AppAction.OPEN_WEB_BACK_PREFIX)) {
            setAppAction(AppAction.OPEN_WEB_BACK_PREFIX);
        } else if (url.contains(AppAction.OPEN_WEB_CLOSE_PREFIX)) {
            setAppAction(AppAction.OPEN_WEB_CLOSE_PREFIX);
        } else if (url.contains(AppAction.OPEN_GEO_CLOSE_PREFIX)) {
            setAppAction(AppAction.OPEN_GEO_CLOSE_PREFIX);
        } else {
            setAppAction("");
        }
        setUrl(url.replace(getAppAction(), ""));
        String[] urlArgs = getUrl().split("\\|");
        String finalUrl = urlArgs[0];
        try {
            if( finalUrl.contains("https://www.livehelpnow.net")){
                finalUrl = urlArgs[0];
                // Keeps only the text from the last "https" onward, dropping anything in front of
                // the chat address.
                finalUrl = finalUrl.substring( finalUrl.lastIndexOf("https") );
            }
            if( url.contains(AppAction.OPEN_GEO_CLOSE_PREFIX)) {
                if( gps != null){
                    if (gps.canGetLocation()) {
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                        // Rebuilt from urlArgs[0]; latitude 40.1 and longitude -75.2 give
                        // "...&latitude=40.1&longitude=-75.2", while without location access the
                        // settings alert is shown and the URL gets no coordinates.
                        finalUrl = String.format("%1s&latitude=%2s&longitude=%3s", urlArgs[0], String.valueOf(latitude), String.valueOf(longitude));
                    } else {
                        gps.showSettingsAlert();
                    }
                }
            }

            // Checked against the full incoming link, including the parts after "|".
            if (url.contains(AppOptions.NO_TAB_BAR)) {
                setHideTabBar(true);
            } else {
                setHideTabBar(false);
            }

            setTitle(URLDecoder.decode(urlArgs[1], "utf-8"));
        } catch (UnsupportedEncodingException ex) {
            setTitle("ARI Application");
        }

        // The intermediate stripped URL set earlier is replaced here by the final, possibly
        // trimmed or geo-extended one.
        setUrl(finalUrl);

    }
}
