/*
 * Opens the what's-new screen on a portal URL with a signed-in token, and calls its web view
 * client's callbacks directly as the web view would. Back and ordinary links leave it open. The
 * close link, a load error, or a 500 on its own page finish it, with an error toast on the 500. A
 * 404 for another resource or a 403 on the page keeps it open, and a launch with no extras closes
 * it with a message.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The what's-new screen closes only on its close link or a failure of its own page. */
public class WhatsNewTest extends AppTestBase {

    private WhatsNewActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * Signing in before building puts the token into the loaded URL; the client is taken from the
     * shadow so the tests can fire its callbacks.
     */
    private void open() {
        signIn("tok-1");
        Intent intent = new Intent().putExtra("url", "https://portal.example/reactmobile/whatsnew");
        activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.whatsNewWebView);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Only the status code matters to the checks; the content type, encoding, reason phrase and
     * empty body are filler.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "status", null, null);
    }

    @Test
    public void showsThePageUntilItsCloseLink() {
        open();
        assertEquals("https://portal.example/reactmobile/whatsnew?language=en-US&token=tok-1", shadowOf(web).getLastLoadedUrl());
        // Back is ignored, so the screen can only be left through the page.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        client.shouldOverrideUrlLoading(web, request("https://portal.example/next"));
        assertFalse(activity.isFinishing());
        // Only a URL containing close_whats_new: finishes the screen.
        client.shouldOverrideUrlLoading(web, request("https://portal.example/close_whats_new:"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyANotFoundOrServerErrorOfItsOwnPageClosesIt() {
        open();
        // A 404 for an image rather than the page, and a 403 on the page itself, both leave the
        // screen open.
        client.onReceivedHttpError(web, request("https://portal.example/img/logo.png"), status(404));
        client.onReceivedHttpError(web, request("https://portal.example/reactmobile/whatsnew"), status(403));
        assertFalse(activity.isFinishing());

        client.onReceivedHttpError(web, request("https://portal.example/reactmobile/whatsnew"), status(500));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.OopsUnexpectedError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadErrorClosesIt() {
        open();
        // A host lookup failure on the page's own URL closes the screen; the error is built inline
        // because WebResourceError is abstract.
        client.onReceivedError(web, request("https://portal.example/reactmobile/whatsnew"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExtrasItClosesWithAMessage() {
        // With no url extra, the screen finishes during setup and shows the error toast.
        WhatsNewActivity empty = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.OopsUnexpectedError), ShadowToast.getTextOfLatestToast());
    }
}
