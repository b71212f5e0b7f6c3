/*
 * Builds the web screen with a URL, a title and any number of flag extras set to Y, then checks
 * what each flag changes. With isReactPage, language and token parameters are added and portal
 * links open new screens. The close flags choose between a close button and a close icon, and
 * allowExternalBrowser adds a browser menu item. isNewSignIn sends back to the main screen, and Y
 * makes the page ask for location and append coordinates. The controller field holds the most
 * recently built activity.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The web screen and what each of its extras changes. */
public class WebViewActivityTest extends AppTestBase {

    private ActivityController<WebViewActivity> controller;

    /**
     * Each named extra is set to Y; the base URL already has a query, so any appended parameter
     * starts with an ampersand.
     */
    private WebViewActivity open(String... extras) {
        Intent intent = new Intent().putExtra("url", "https://portal.example/page?a=1").putExtra("title", "Page");
        for (String extra : extras) {
            intent.putExtra(extra, "Y");
        }
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return controller.get();
    }

    private String loadedUrl(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void aReactPageGetsTheSessionAndItsLinksOpenNewScreens() {
        signIn("tok-1");
        WebViewActivity activity = open("isReactPage");
        // With isReactPage, language and the signed-in token are appended to the existing query.
        assertEquals("https://portal.example/page?a=1&language=en-US&token=tok-1", loadedUrl(activity));
        assertEquals("Page", ((Toolbar) activity.findViewById(R.id.toolbar_webview)).getTitle());

        WebView web = activity.findViewById(R.id.webview);
        WebViewClient links = shadowOf(web).getWebViewClient();
        // An open_web_back: link is split at the pipe into a URL and a URL-decoded title, and the
        // new screen gets the action and the React flag too.
        assertTrue(links.shouldOverrideUrlLoading(web, request("open_web_back:https://portal.example/fuel|Fuel%20cards")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/fuel", next.getStringExtra("url"));
        assertEquals("Fuel cards", next.getStringExtra("title"));
        assertEquals("open_web_back:", next.getStringExtra("appAction"));
        assertEquals("Y", next.getStringExtra("isReactPage"));
        // A piped link with no known action is still consumed but starts nothing, and a plain
        // portal link is left for the web view to load.
        assertTrue(links.shouldOverrideUrlLoading(web, request("https://portal.example/x|X")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertOnlyPortalPagesGetTheToken(web, "tok-1");
        assertFalse(links.shouldOverrideUrlLoading(web, request("https://portal.example/plain")));
    }

    @Test
    public void aPlainPageLoadsAsGiven() {
        signIn("tok-1");
        // Without isReactPage, no parameters are added even though a token is signed in.
        assertEquals("https://portal.example/page?a=1", loadedUrl(open()));
    }

    @Test
    public void theCloseActionShowsTheCloseButton() {
        WebViewActivity activity = open("isCloseAction");
        View close = activity.findViewById(R.id.webViewCloseButton);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseAppActionUsesTheCloseIconInsteadOfTheCloseButton() {
        // With appAction open_web_close:, the toolbar shows the close icon and the close button
        // stays gone, even though isCloseAction is Y.
        Intent intent = new Intent().putExtra("url", "https://portal.example/p").putExtra("appAction", "open_web_close:")
                .putExtra("isCloseAction", "Y");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_webview);
        assertEquals(R.drawable.ic_clear_material, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewCloseButton).getVisibility());
    }

    @Test
    public void theBrowserMenuOpensThePageOutsideTheApp() {
        WebViewActivity plain = open();
        // No options menu exists unless allowExternalBrowser is set.
        assertNull(shadowOf(plain).getOptionsMenu());

        WebViewActivity activity = open("allowExternalBrowser");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.openInBrowser));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The selector with CATEGORY_APP_BROWSER sends the VIEW intent to a browser app rather
        // than to an app that handles the link.
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals(Uri.parse("https://portal.example/page?a=1"), browser.getData());
    }

    @Test
    public void backAfterANewSignInGoesToTheMainScreen() {
        WebViewActivity activity = open("isNewSignIn");
        activity.onBackPressed();
        // Only isNewSignIn sends back to the main screen; without it, back just finishes, as the
        // second screen shows.
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        WebViewActivity other = open();
        other.onBackPressed();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aPageThatNeedsLocationGetsItOrAsksForIt() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the page loads with no coordinates and fine location is requested anyway.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WebViewActivity asking = open("Y");
        assertEquals("https://portal.example/page?a=1", loadedUrl(asking));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.25);
        here.setLongitude(-75.5);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // With GPS on but no permission yet, coordinates are appended only after a granted
        // permission result comes back.
        WebViewActivity unpermitted = open("Y");
        ShadowActivity.PermissionsRequest ask = shadowOf(unpermitted).getLastRequestedPermission();
        assertEquals("GPS on, no permission yet", Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        unpermitted.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://portal.example/page?a=1&latitude=40.25&longitude=-75.5", loadedUrl(unpermitted));
        // Once the permission is granted, a new screen reads the last known location at once,
        // appending latitude, then longitude.
        assertEquals("https://portal.example/page?a=1&latitude=40.25&longitude=-75.5", loadedUrl(open("Y")));
    }
}
