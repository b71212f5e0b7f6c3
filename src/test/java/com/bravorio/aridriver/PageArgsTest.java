/*
 * Checks the parameters the app adds to page URLs: the language and the encoded session token. It
 * also checks how ResourcesPageModel splits a page link into action, URL, title and tab-bar flag,
 * and how GpsTracker adds or withholds the device's location. The location tests set up the
 * LocationManager shadow before the tracker is created. One test grants permission and enables
 * GPS; the other disables both providers and grants nothing.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bravorio.aridriver.ApplicationModel.ResourcesPageModel;
import com.bravorio.aridriver.Utils.GpsTracker;
import com.bravorio.aridriver.Utils.UrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The parameters pages get: language and token, page links, and the device's location. */
public class PageArgsTest extends AppTestBase {

    @Test
    public void urlsGetTheLanguageAndTheToken() {
        // The space in "tok 1" is encoded as %20, and language comes before token.
        assertEquals("https://portal.example/reactmobile/?m=app&q=help&language=en-US&token=tok%201",
                UrlUtils.UrlWithCompleteParams("https://portal.example/reactmobile/?m=app&q=help", "tok 1"));
        // The URL has no query, so the language starts one with "?".
        assertEquals("https://api.example/terms?language=es-US",
                UrlUtils.UrlWithCustomLanguage("https://api.example/terms", "es-US"));
    }

    @Test
    public void aPageLinkGivesItsActionTitleAndTabBar() {
        ResourcesPageModel page = new ResourcesPageModel();
        // A link is the action up to and including ":", then the URL, then "|" and a
        // percent-encoded title. "Help%20%26%20FAQ" decodes to "Help & FAQ", and notab=1 stays in
        // the URL while also hiding the tab bar.
        page.setPageArgsFromUrl("open_web_back:https://portal.example/help?notab=1|Help%20%26%20FAQ");

        assertEquals("open_web_back:", page.getAppAction());
        assertEquals("https://portal.example/help?notab=1", page.getUrl());
        assertEquals("Help & FAQ", page.getTitle());
        assertTrue(page.hideTabBar());
    }

    @Test
    public void aGeoLinkGetsTheLastKnownLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permission, an enabled GPS provider and a last known fix must all be set before the
        // tracker is created for the fix to be used.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.5);
        location.setLongitude(-87.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        ResourcesPageModel page = new ResourcesPageModel();
        page.setPageArgsFromUrl("open_web_close_geo:https://portal.example/nearme?x=1|Near me", new GpsTracker(activity));

        // The URL already has a query, so latitude 41.5 and longitude -87.25 are appended with
        // "&".
        assertEquals("https://portal.example/nearme?x=1&latitude=41.5&longitude=-87.25", page.getUrl());
    }

    @Test
    public void withoutLocationTheSettingsAreOfferedAndTheUrlStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off and no permission granted, so the tracker has no way to get a
        // position.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GpsTracker tracker = new GpsTracker(activity);

        ResourcesPageModel page = new ResourcesPageModel();
        page.setPageArgsFromUrl("open_web_close_geo:https://portal.example/nearme?x=1|Near me", tracker);

        assertFalse(tracker.canGetLocation());
        // A tracker without a fix reports latitude exactly 0; the delta of 0 demands an exact
        // match.
        assertEquals(0, tracker.getLatitude(), 0);
        assertEquals("https://portal.example/nearme?x=1", page.getUrl());
        // The tracker is expected to have shown an alert whose message is the EnableLocation
        // string.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.EnableLocation), shadowOf(alert).getMessage().toString());
    }
}
