/*
 * Opens the trip log activity with a trip id, token, distance and trip data in its intent. It
 * checks the portal URL loaded, the script injected when a page title arrives, and that the close
 * button, back and a close link finish the screen. Close and back both go through a confirmation
 * dialog whose negative answer keeps the screen open.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The trip log: its page, what the page is handed, and leaving it. */
public class TripLogTest extends AppTestBase {

    private TripLogActivity activity;
    private WebView web;

    /**
     * Idling the main looper after setup lets posted work such as the first load run before the
     * web view is read.
     */
    private void open() {
        Intent intent = new Intent().putExtra("tripLogId", "42").putExtra("token", "tok-7")
                .putExtra("tripDistance", "12.5").putExtra("tripData", "{\"purpose\":\"client\"}");
        activity = Robolectric.buildActivity(TripLogActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        web = activity.findViewById(R.id.webview);
    }

    /**
     * Checks that the latest dialog is the close confirmation before pressing the given button,
     * then idles so the click's effects land.
     */
    private void answer(int button) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.close_trip_log_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePageGetsTheTokenTripDataAndDistance() {
        open();
        // The tripLogId becomes the entry/42 path in q, and language and the token extra are
        // appended.
        assertEquals("https://portal.example/reactmobile/?m=app&q=entry/42&language=en-US&token=tok-7", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Trip");
        // The token and the trip data go in as JSON-escaped strings, the distance as a bare
        // number, and isAndroid as 0, all inside an immediately invoked function.
        assertEquals("(function() { window.ari_token = \"tok-7\"; window.tripData = \"{\\\"purpose\\\":\\\"client\\\"}\";"
                + " window.tripDistance = 12.5; window.isAndroid = 0;})()", shadowOf(web).getLastEvaluatedJavascript());
        // After leaving the portal, evaluating 0 marks the last script; it is still 0 once a title
        // arrives, so nothing was injected into the other site.
        web.loadUrl("https://example.org/elsewhere");
        web.evaluateJavascript("0", null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Elsewhere");
        assertEquals("the token stays with the portal", "0", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void closeAndBackAskBeforeClosing() {
        open();
        activity.findViewById(R.id.closeBtn).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseLinkCloses() {
        open();
        // A URL containing close_webview: is intercepted and finishes the screen with no dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://portal.example/x?close_webview:"));
        assertTrue(activity.isFinishing());
    }
}
