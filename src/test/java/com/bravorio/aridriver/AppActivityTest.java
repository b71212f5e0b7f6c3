/*
 * Drives AppActivity under Robolectric with a signed-in session (token tok-1) and checks how the
 * resources page, and a page pushed over it, treat each kind of link: in-app pages, no-tab pages,
 * external, mail, phone and map links, downloads, sign-in and review pages, along with the file
 * chooser and the permission prompts. Most tests begin with open(), then call the captured
 * WebViewClient's shouldOverrideUrlLoading directly and read the intents, dialogs, toasts and
 * downloads that the shadows record. Download tests start FleetApiServer first and stop it in
 * finally.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Utils.KeyStoreAccess;
import com.bravorio.aridriver.Utils.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.FleetApiServer;

/** The main screen and the links its resources page opens. */
public class AppActivityTest extends AppTestBase {

    /**
     * Set by open(), so each test builds its own activity.
     */
    private AppActivity app;
    private WebView page;
    /**
     * The resources page's link handler, captured so that tests can call shouldOverrideUrlLoading
     * as if the page had followed a link.
     */
    private WebViewClient links;

    private void open() {
        // Signed in before the activity is built, since onCreate reads the token to decide whether
        // a session exists.
        signIn("tok-1");
        // Seeded with 4 so that the first test can see onResume's badge reset store "0".
        SharePreferences.saveToPrefs(org.robolectric.RuntimeEnvironment.getApplication(), "__BADGECOUNT__", "4");
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets work posted during setup run before the page and its client are read.
        ShadowLooper.idleMainLooper();
        page = app.findViewById(R.id.resourcesWebWebView);
        links = shadowOf(page).getWebViewClient();
    }

    /**
     * Drains started intents up to and including the first one with this action; returns null once
     * the queue is empty, having drained all of it.
     */
    private Intent started(String action) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Drains every remaining started intent and fails on any that names a component, so implicit
     * intents may remain but no screen was opened.
     */
    private void assertNoScreenStarted() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    /**
     * Registers a fake activity, <package>.Main, that answers the action in the default category,
     * so intents with that action resolve to an installed app.
     */
    private void installApp(String packageName, String action) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The one download the test queued. */
    private DownloadManager.Request queuedDownload() throws InterruptedException {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Polls until the shadow records exactly one request, since the download may be queued
        // after shouldOverrideUrlLoading returns.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        return shadowOf(downloads).getRequest(0);
    }

    @Test
    public void opensOnTheResourcesPageAndShowsServiceDetailsOverIt() {
        // The start url combines the graph's resources address with language and token, and the
        // title comes from the Resources string; an open_web_close link of the form url|title then
        // opens a page over it.
        open();
        assertEquals("https://portal.example/reactmobile/?m=app&q=resources&language=en-US&token=tok-1",
                shadowOf(page).getLastLoadedUrl());
        assertEquals("Resources", app.getSupportActionBar().getTitle());
        assertEquals("0", SharePreferences.getFromPrefs(app, "__BADGECOUNT__"));

        // The part after | is the title, URL-decoded, so Service%20details becomes "Service
        // details"; the pushed page also gets language and token.
        assertTrue(links.shouldOverrideUrlLoading(page, "open_web_close:https://portal.example/servicedetails?id=4|Service%20details"));
        ShadowLooper.idleMainLooper();
        WebView details = app.findViewById(R.id.webFragmentWebView);
        assertEquals("https://portal.example/servicedetails?id=4&language=en-US&token=tok-1", shadowOf(details).getLastLoadedUrl());
        assertEquals("Service details", app.getSupportActionBar().getTitle());

        // Back pops the page through the callback that openWebFragment registered, which also
        // restores the title from the view model.
        app.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The pushed page's WebView is gone once the back stack is popped.
        assertNull(app.findViewById(R.id.webFragmentWebView));
        assertEquals("Resources", app.getSupportActionBar().getTitle());
    }

    @Test
    public void onlyPortalPagesGetTheToken() {
        open();
        // Checked on the resources page here; the same check runs on a pushed page in
        // aPageOverTheResourcesPageHandlesItsOwnLinks.
        assertOnlyPortalPagesGetTheToken(page, "tok-1");
    }

    @Test
    public void aFuelPageLinkKeepsTheSessionsReturnAddress() {
        open();
        LoginResponse.persistLoginResponse(app);
        assertTrue(links.shouldOverrideUrlLoading(page, "open_web_back:https://portal.example/fuelcardrequest/fuelcardrequest|Fuel"));
        // Stored through KeyStoreAccess, so it is read back with decryptString.
        assertEquals("https://portal.example/return", KeyStoreAccess.getInstance().decryptString(SharePreferences.getFromPrefs(app, PrefKey.RETURN_URL)));
        // The fuel link itself is kept as it arrived, scheme and title included.
        assertEquals("open_web_back:https://portal.example/fuelcardrequest/fuelcardrequest|Fuel", SharePreferences.getFromPrefs(app, PrefKey.REACT_FUEL_URL));
    }

    @Test
    public void aNoTabPageHidesTheTabBarUntilTheCloseButton() {
        open();
        // A mode=notab link loads in the same WebView, with language and token appended, and swaps
        // the tab bar and menu button for the close button.
        assertTrue(links.shouldOverrideUrlLoading(page, "open_web_back:https://portal.example/fuel?mode=notab|Fuel"));
        assertEquals("https://portal.example/fuel?mode=notab&language=en-US&token=tok-1", shadowOf(page).getLastLoadedUrl());
        assertEquals("Fuel", app.getSupportActionBar().getTitle());
        assertEquals(View.GONE, app.bottomNav.getVisibility());
        assertEquals(View.GONE, app.hamburgerBtn.getVisibility());
        assertEquals(View.VISIBLE, app.hiddenCloseBtn.getVisibility());

        // The close button goes through onBackPressed, which brings back the tab bar and hides the
        // button again.
        app.hiddenCloseBtn.performClick();
        assertEquals(View.VISIBLE, app.bottomNav.getVisibility());
        assertEquals(View.GONE, app.hiddenCloseBtn.getVisibility());
    }

    @Test
    public void externalMailPhoneAndMapLinksLeaveThePage() throws Exception {
        open();
        assertTrue(links.shouldOverrideUrlLoading(page, "open_external_link:https%3A%2F%2Fexample.org%2Fdoc%7CFleet%20doc"));
        Intent external = startedScreen(app, WebViewActivity.class);
        assertEquals("https://example.org/doc", external.getStringExtra("url"));
        assertEquals("Fleet doc", external.getStringExtra("title"));
        // With an empty title the link is still consumed, but no screen opens.
        assertTrue("no title", links.shouldOverrideUrlLoading(page, "open_external_link:https%3A%2F%2Fexample.org%2Fdoc%7C"));
        assertNoScreenStarted();

        assertTrue(links.shouldOverrideUrlLoading(page, "mailto:help@fleet.example"));
        assertEquals(Uri.parse("mailto:help@fleet.example"), started(Intent.ACTION_SENDTO).getData());
        assertTrue(links.shouldOverrideUrlLoading(page, "tel:5551234"));
        assertEquals(Uri.parse("tel:5551234"), started(Intent.ACTION_DIAL).getData());

        // A maps.apple.com link is left to the page when no app handles ACTION_VIEW, and also when
        // it carries no address even with a maps app installed.
        assertFalse("no maps app", links.shouldOverrideUrlLoading(page, "https://maps.apple.com/?daddr=1%20Main%20St"));
        installApp("com.google.android.apps.maps", Intent.ACTION_VIEW);
        assertFalse("no address", links.shouldOverrideUrlLoading(page, "https://maps.apple.com/?ll=1,2"));
        // The address parameter becomes a geo query: "1 Main St" is sent as geo:0,0?q=1+Main+St.
        assertTrue(links.shouldOverrideUrlLoading(page, "https://maps.apple.com/?address=1%20Main%20St"));
        assertEquals(Uri.parse("geo:0,0?q=1+Main+St"), started(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void aDownloadIsQueuedWithTheSessionAndItsEndpoint() throws Exception {
        // The stub API server runs for this test and is stopped in finally even if an assertion
        // fails.
        FleetApiServer api = FleetApiServer.start();
        try {
            open();
            // Storage permission is granted before the link, so the download is queued at once
            // instead of being asked for.
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The GetDocument link is rewritten to the DownloadForAndroid endpoint on the same
            // path with the same query, titled by the filename and sent with the bearer token; the
            // original endpoint name goes in the ENDPOINT header.
            assertTrue(links.shouldOverrideUrlLoading(page, "download:https://api.fleetdriver.example/docs/GetDocument?filename=policy.pdf"));

            DownloadManager.Request request = queuedDownload();
            assertEquals(Uri.parse("https://api.fleetdriver.example/docs/DownloadForAndroid?filename=policy.pdf"), shadowOf(request).getUri());
            assertEquals("policy.pdf", shadowOf(request).getTitle());
            List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
            assertTrue(headers.contains(Pair.create("Authorization", "Bearer tok-1")));
            assertTrue(headers.contains(Pair.create("ENDPOINT", "GetDocument")));
            assertEquals(app.getString(R.string.DownloadingFile), ShadowToast.getTextOfLatestToast());
        } finally {
            api.stop();
        }
    }

    @Test
    public void aDownloadWithoutStoragePermissionAsksForIt() {
        open();
        // Without WRITE_EXTERNAL_STORAGE the download link asks for the permission instead of
        // queuing the file.
        assertTrue(links.shouldOverrideUrlLoading(page, "download:https://api.fleetdriver.example/docs/GetDocument?filename=a.pdf"));
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest ask = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);

        // The denial is fed back with the activity's own request code, so its result handler
        // matches it and answers with a toast.
        app.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.EnableStoragePermission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedLocationPermissionPointsToTheSettings() {
        open();
        // Opening the resources page already asked for fine location, the one entry in
        // Permission.resourcesPermissions.
        ShadowActivity.PermissionsRequest ask = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);

        app.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        // Refusing shows NeedLocationPermission, whose Settings button opens this app's details
        // page.
        assertEquals(app.getString(R.string.NeedLocationPermission), shadowOf(explain).getMessage().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // package:<name> is the Uri form that openPermissionDialog builds.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null),
                started(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getData());
    }

    @Test
    public void anExpiredSessionOffersARefresh() {
        open();
        // A sign-in page link is taken as an expired session: a dialog titled SessionExpired
        // appears, and OK reloads the page at the address asserted below.
        assertTrue(links.shouldOverrideUrlLoading(page, "https://portal.example/sso/LoginForm.aspx?ReturnUrl=x"));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.SessionExpired), shadowOf(expired).getTitle().toString());

        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://portal.fleet.example/reactmobile/?m=app&q=safetydriverdetails", shadowOf(page).getLastLoadedUrl());
        // A sign-in link with LoginType=DRIVERSSO is left to the page.
        assertFalse("a driver sign-in page is no expiry",
                links.shouldOverrideUrlLoading(page, "https://portal.example/sso/LoginForm.aspx?LoginType=DRIVERSSO"));
    }

    @Test
    public void aReviewLinkAsksGooglePlayForTheReviewFlow() throws Exception {
        open();
        // A link ending in in_app_review: starts the review flow, which runs asynchronously
        // through the Play review library, so the test waits for its log line rather than for a
        // dialog.
        assertTrue(links.shouldOverrideUrlLoading(page, "https://portal.example/app/in_app_review:"));
        waitFor(() -> ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
    }

    @Test
    public void theFileChooserHandsBackThePickedFile() {
        open();
        // With a camera app installed, the chooser wraps an ACTION_GET_CONTENT picker and offers
        // image capture as its first extra option.
        installApp("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(page, callback, null));
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());

        // receiveResult delivers the result as if the chooser had returned, with the picked file
        // as its data, which must reach the page's callback.
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/receipt.pdf")));
        assertEquals(Uri.parse("content://docs/receipt.pdf"), picked.get(0)[0]);
    }

    @Test
    public void withoutACameraAppTheFileChooserOffersDocuments() {
        open();
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> { }, null));
        Intent chooser = started(Intent.ACTION_CHOOSER);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // With no camera app there is no extra option, only the document picker.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * Pushes a page over the resources page directly, without a link, and returns its WebView.
     */
    private WebView openWebFragment() {
        open();
        app.openWebFragment("https://portal.example/servicedetails?id=4", "Service details");
        ShadowLooper.idleMainLooper();
        return app.findViewById(R.id.webFragmentWebView);
    }

    @Test
    public void aPageOverTheResourcesPageHandlesItsOwnLinks() throws Exception {
        // The pushed page has its own link handler and is tested on the same link kinds; an
        // ordinary portal link is left to the page.
        WebView details = openWebFragment();
        WebViewClient detailLinks = shadowOf(details).getWebViewClient();

        // Here the target is not encoded, and | still separates the title.
        assertTrue(detailLinks.shouldOverrideUrlLoading(details, "open_external_link:https://example.org/a|Doc"));
        assertEquals("Doc", startedScreen(app, WebViewActivity.class).getStringExtra("title"));
        assertTrue("no title", detailLinks.shouldOverrideUrlLoading(details, "open_external_link:https://example.org/a|"));
        assertNoScreenStarted();
        assertTrue(detailLinks.shouldOverrideUrlLoading(details, "tel:5550000"));
        assertEquals(Uri.parse("tel:5550000"), started(Intent.ACTION_DIAL).getData());
        installApp("com.google.android.apps.maps", Intent.ACTION_VIEW);
        assertTrue(detailLinks.shouldOverrideUrlLoading(details, "https://maps.apple.com/?daddr=Elm%20St"));
        assertEquals(Uri.parse("geo:0,0?q=Elm+St"), started(Intent.ACTION_VIEW).getData());
        assertTrue(detailLinks.shouldOverrideUrlLoading(details, "https://portal.example/in_app_review:"));
        assertFalse(detailLinks.shouldOverrideUrlLoading(details, "https://portal.example/other"));

        assertOnlyPortalPagesGetTheToken(details, "tok-1");
    }

    @Test
    public void aViolationDocumentDownloadsThroughTheAndroidEndpoint() throws Exception {
        FleetApiServer api = FleetApiServer.start();
        try {
            WebView details = openWebFragment();
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // GetViolationDocumentDownload maps to DownloadForAndroid in the same way; the title
            // keeps only ticket.pdf from the encoded ../ filename, while the query stays as sent.
            assertTrue(shadowOf(details).getWebViewClient().shouldOverrideUrlLoading(details,
                    "download:https://api.fleetdriver.example/v/GetViolationDocumentDownload?filename=..%2Fticket.pdf"));

            DownloadManager.Request request = queuedDownload();
            assertEquals(Uri.parse("https://api.fleetdriver.example/v/DownloadForAndroid?filename=..%2Fticket.pdf"), shadowOf(request).getUri());
            assertEquals("ticket.pdf", shadowOf(request).getTitle());
            assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("ENDPOINT", "GetViolationDocumentDownload")));
        } finally {
            api.stop();
        }
    }
}
