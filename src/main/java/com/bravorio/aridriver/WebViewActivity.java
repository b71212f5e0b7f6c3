/*
 * Shows one web page full screen under a toolbar, set up from the extras of the Intent that starts
 * it. onCreate reads the URL and title, adds the login token for React pages, chooses a back
 * arrow, a clear icon or a separate close button, and may append the device location before
 * loading. Links containing a pipe are parsed by ResourcesPageModel and, for the two open-web
 * actions, open a further instance of this activity. The loaded URL is kept in currentUrl, which
 * the open-in-browser item and initGpsTracker use; isNewSignIn turns Back into a return to
 * AppActivity.
 */
package com.bravorio.aridriver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.ApplicationModel.ResourcesPageModel;
import com.bravorio.aridriver.Constant.AppAction;
import com.bravorio.aridriver.Constant.BundleKey;
import com.bravorio.aridriver.Utils.GpsTracker;
import com.bravorio.aridriver.Utils.UrlUtils;

import permissions.dispatcher.PermissionUtils;

public class WebViewActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Set only when ALLOW_EXTERNAL_BROWSER is present; onCreateOptionsMenu shows the menu only
     * when this is true.
     */
    private boolean showToolbarMenu = false;
    /**
     * URL last loaded into the WebView; null until onCreate loads a page.
     */
    private String currentUrl;

    private GpsTracker mGpsTracker;

    private boolean requiresGps = false;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * When set, Back opens AppActivity instead of returning to the previous screen.
     */
    private boolean isNewSignIn = false;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        toolbar = findViewById(R.id.toolbar_webview);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The arrow calls onBackPressed so that the new-sign-in rule applies to it as well.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getExtras();

        // Without extras no URL is loaded and the WebView stays empty.
        if (bundle != null) {
            String appActionUrl;
            String title;

            appActionUrl = bundle.getString(BundleKey.URL);
            title = bundle.getString(BundleKey.TITLE);
            if (title != null) {
                toolbar.setTitle(title);
            }
            // Only the key's presence counts, not its value; the same holds for the other flag
            // keys read below.
            if (bundle.containsKey(BundleKey.IS_REACT_PAGE)) {
                appActionUrl = UrlUtils.UrlWithCompleteParams(appActionUrl, LoginResponse.getToken());
            }
            if (bundle.containsKey(BundleKey.APP_ACTION)) {
                String appAction = bundle.getString(BundleKey.APP_ACTION);
                // The close action swaps the arrow for a clear icon; any other action keeps the
                // arrow.
                if (appAction.equals(AppAction.OPEN_WEB_CLOSE_PREFIX)) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_material);
                }
            } else if (bundle.containsKey(BundleKey.IS_CLOSE_ACTION)) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);

                closeButton = findViewById(R.id.webViewCloseButton);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(v -> onBackPressed());
            }
            if (bundle.containsKey(BundleKey.ALLOW_EXTERNAL_BROWSER)) {
                showToolbarMenu = true;
            }

            if (bundle.containsKey(BundleKey.IS_NEW_SIGN_IN)) {
                isNewSignIn = true;
            }

            // With GPS on and permission held the location is added now. Otherwise the dispatcher
            // asks for permission, or calls initGpsTracker at once if it is held; currentUrl is
            // still null then, so the URL is left as is. Errors are swallowed so the page loads
            // without location.
            if (bundle.containsKey(BundleKey.REQUIRES_LOCATION)) {
                try {
                    if (checkGpsStatus(this) && PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        GpsTracker tracker = new GpsTracker(this);
                        appActionUrl = addLocationToUrl(tracker, appActionUrl);
                    } else {
                        //ask for permission
                        WebViewActivityPermissionsDispatcher.initGpsTrackerWithCheck(this);
                    }
                } catch (Exception e) {
                }
            }

            final WebView webview = findViewById(R.id.webview);
            webview.clearCache(true);
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webview.getSettings().setLoadsImagesAutomatically(true);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setAllowFileAccess(true);
            webview.getSettings().setDomStorageEnabled(true);
            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webview.setWebViewClient(new WebViewClient());

            WebChromeClient webChromeClient = new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Only portal pages get the token.
                    if (UrlUtils.IsPortalUrl(view.getUrl())) {
                        view.loadUrl("javascript:(function() { window.ari_token = '" + LoginResponse.getToken() + "'})()");
                    }
                }
            };

            // Links containing a pipe are consumed even when their action is not one of the two
            // open-web actions; other links load in this WebView.
            webview.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    final String stringUrl = request.getUrl().toString();

                    if (stringUrl.contains("|")) {
                        ResourcesPageModel pageArgs = new ResourcesPageModel();
                        pageArgs.setPageArgsFromUrl(stringUrl);
                        if (pageArgs.getAppAction().equals(AppAction.OPEN_WEB_CLOSE_PREFIX) || pageArgs.getAppAction().equals(AppAction.OPEN_WEB_BACK_PREFIX)) {
                            Bundle webViewBundle = new Bundle();
                            webViewBundle.putString(BundleKey.TITLE, pageArgs.getTitle());
                            webViewBundle.putString(BundleKey.URL, pageArgs.getUrl());
                            webViewBundle.putString(BundleKey.APP_ACTION, pageArgs.getAppAction());
                            // Marks the new page as a React page so the next instance adds the
                            // token to its URL.
                            webViewBundle.putString(BundleKey.IS_REACT_PAGE, "Y");
                            Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                            intent.putExtras(webViewBundle);
                            startActivity(intent);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            webview.setWebChromeClient(webChromeClient);
            // Set just before loading so a later permission grant can reload this page with the
            // location.
            currentUrl = appActionUrl;
            webview.loadUrl(appActionUrl);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu from being shown.
        if (!showToolbarMenu) {

            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.openInBrowser) {
            if (currentUrl != null) {
                // The page is viewed in an app that a browser selector picks.
                Intent selectorIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                selectorIntent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
                startActivity(selectorIntent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean checkGpsStatus(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; a device with only network location enabled reports false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Appends the location with "&", so url needs an existing query string: "p?a=1" with 1.5 and
     * 2.25 gives "p?a=1&latitude=1.5&longitude=2.25". A latitude or longitude of exactly 0 is read
     * as no fix and url is returned unchanged.
     */
    public String addLocationToUrl(GpsTracker tracker, String url) {
        if (tracker != null) {
            if (tracker.canGetLocation()) {
                double lat = tracker.getLatitude();
                double lon = tracker.getLongitude();
                if (lat != 0 && lon != 0) {
                    url = String.format("%1s&latitude=%2s&longitude=%3s", url, String.valueOf(lat), String.valueOf(lon));
                }

            }
        }

        return url;
    }

    public void initGpsTracker() {
        mGpsTracker = new GpsTracker(this);
        // Granted after the page was loaded: it loads again, now with the location.
        String locationUrl = currentUrl != null ? addLocationToUrl(mGpsTracker, currentUrl) : null;
        // When no location was added the strings match and the page is not reloaded.
        if (locationUrl != null && !locationUrl.equals(currentUrl)) {
            currentUrl = locationUrl;
            ((WebView) findViewById(R.id.webview)).loadUrl(currentUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WebViewActivityPermissionsDispatcher.onRequestPermissionsResult(WebViewActivity.this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // finish removes this page so Back from AppActivity does not return to it.
        if (isNewSignIn) {
            Intent intent = new Intent(this, AppActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
