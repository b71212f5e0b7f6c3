/*
 * Smoke-checks that each screen starts from the minimal extras it is given without finishing at
 * once. For AppActivity and TripLogActivity the check is that their web views exist or have loaded
 * a page after the main looper idles. A session token is set first for screens that read it.
 * MainActivity comes from the Flutter library package.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.example.ari_cx_lib_mobile_flutter.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class ScreensStartTest extends AppTestBase {

    @Test
    public void everyScreenOfTheManifestStarts() {
        signIn("tok-1");
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Idled so work posted during setup runs before the web view is looked up.
        ShadowLooper.idleMainLooper();
        WebView resources = app.findViewById(R.id.resourcesWebWebView);
        assertNotNull(resources);

        Intent web = new Intent().putExtra("url", "https://portal.example/page").putExtra("title", "Page");
        assertFalse(Robolectric.buildActivity(WebViewActivity.class, web).setup().get().isFinishing());

        Intent whatsNew = new Intent().putExtra("url", "https://portal.example/whatsnew");
        assertFalse(Robolectric.buildActivity(WhatsNewActivity.class, whatsNew).setup().get().isFinishing());

        // All three extras are strings, including the numeric id and distance.
        Intent trip = new Intent().putExtra("tripLogId", "42").putExtra("token", "tok-1").putExtra("tripDistance", "12.5");
        TripLogActivity tripLog = Robolectric.buildActivity(TripLogActivity.class, trip).setup().get();
        ShadowLooper.idleMainLooper();
        WebView tripPage = tripLog.findViewById(R.id.webview);
        // TripLogActivity must have loaded some URL into its web view after its posted work runs.
        assertNotNull(shadowOf(tripPage).getLastLoadedUrl());

        // TermsActivity needs no extras; its layout must include the accept button.
        assertNotNull(Robolectric.buildActivity(TermsActivity.class).setup().get().findViewById(R.id.button_accept));
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
