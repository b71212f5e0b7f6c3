package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Utils.HttpRequest;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * What every test starts from: the device keystore stand-in, and no session or request queue left
 * over from an earlier test (both are process-wide statics in the app).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * This runs before each test, because the session and the request queue are statics that
     * outlive a test.
     */
    @Before
    public void resetProcessState() throws Exception {
        AndroidKeyStoreStandIn.install();
        // A null token clears every session field.
        signIn(null);
        // The HttpRequest singleton is dropped by reflection, so no test reuses another's queue.
        // Renaming the field mInstance makes every test fail here with NoSuchFieldException.
        Field queue = HttpRequest.class.getDeclaredField("mInstance");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /** The session the Flutter sign-in leaves: here only its token. */
    static void signIn(String token) {
        // The first argument, a portal address, is set only together with a token.
        LoginResponse.setLoginResponse(token == null ? null : "https://portal.example/return", null, null,
                null, null, null, null, null, null, null, null, token, null);
    }

    /** A main-frame request for the url, as a page that follows a link makes it. */
    static WebResourceRequest request(String url) {
        // This is a main-frame GET made by a user gesture, not a redirect, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A portal page's title hands it the session token; a page elsewhere gets nothing. */
    static void assertOnlyPortalPagesGetTheToken(WebView web, String token) {
        // Calling the chrome client's title callback directly acts as if the page had reported its
        // title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Portal");
        assertEquals("javascript:(function() { window.ari_token = '" + token + "'})()", shadowOf(web).getLastLoadedUrl());
        // After an off-portal page loads, the title callback must load nothing, so the last loaded
        // URL stays that page.
        web.loadUrl("https://example.org/elsewhere");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Elsewhere");
        assertEquals("https://example.org/elsewhere", shadowOf(web).getLastLoadedUrl());
    }

    /** Waits until the activity has started the given screen, and returns that intent. */
    static Intent startedScreen(Activity activity, Class<?> screen) throws InterruptedException {
        // The one-element array is a holder, because the lambda can only capture effectively final
        // locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Intents for other screens are consumed and dropped here, so a later call will not
            // see them.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 × 20 ms, about 10 seconds, passes before the test fails. The condition is
        // checked after each idle, so work already posted to the main thread runs first.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
