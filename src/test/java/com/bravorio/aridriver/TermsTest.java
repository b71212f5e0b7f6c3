/*
 * Drives the terms activity against a local HTTPS fleet API that is started before each test and
 * stopped after it. The tests check both what the screen does and what the server recorded: its
 * agreements map, its open sessions and the preferences saved on the device. Each test opens the
 * screen with a token the server does or does not know, then accepts, declines, or lets a failure
 * send it back to sign-in.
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

import com.bravorio.aridriver.Utils.SharePreferences;
import com.example.ari_cx_lib_mobile_flutter.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.FleetApiServer;

/** The terms screen against the fleet API stand-in. */
public class TermsTest extends AppTestBase {

    /**
     * A fresh server per test, so agreements and closed sessions never carry over between tests.
     */
    private FleetApiServer api;

    @Before
    public void startApi() throws Exception {
        api = FleetApiServer.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Waits until the terms HTML is loaded or the activity is already finishing; the second case
     * is how an unknown session ends, before any text is shown.
     */
    private TermsActivity openTerms(String token) throws InterruptedException {
        signIn(token);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        WebView text = terms.findViewById(R.id.termsWebView);
        waitFor(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null || terms.isFinishing());
        return terms;
    }

    @Test
    public void acceptingTheReadTermsSavesTheAgreementAndOpensTheApp() throws Exception {
        TermsActivity terms = openTerms("tok-ann");
        WebView text = terms.findViewById(R.id.termsWebView);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        // Accept starts disabled, and calling checkWebviewNotScrollable before the click is what
        // lets the tap go through.
        assertFalse(terms.findViewById(R.id.button_accept).isEnabled());

        terms.checkWebviewNotScrollable();
        terms.findViewById(R.id.button_accept).performClick();

        startedScreen(terms, AppActivity.class);
        // The server records 12 only if the screen sent back the same termsId it was served with
        // the text; consent is then also saved locally as 1.
        assertEquals(Integer.valueOf(12), api.agreements().get("tok-ann"));
        assertEquals("1", SharePreferences.getFromPrefs(terms, "__CONSENT__"));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void decliningAfterConfirmingSignsOutAndOpensTheFlutterScreen() throws Exception {
        TermsActivity terms = openTerms("tok-ann");
        terms.findViewById(R.id.button_decline).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(terms.getString(R.string.are_you_sure), shadowOf(confirm).getTitle().toString());
        // Confirming the dialog signs out: the server's logout closes the session, and the screen
        // opens the Flutter module by its cached engine id.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent flutter = startedScreen(terms, MainActivity.class);
        assertEquals("MOBILE_DRIVER_MODULE", flutter.getStringExtra("cached_engine_id"));
        // The logout call is waited for rather than checked at once, since it finishes after the
        // new screen has started.
        waitFor(() -> !api.isSessionOpen("tok-ann"));
        assertEquals("1", SharePreferences.getFromPrefs(terms, "__IS_SIGNOUT__"));
        assertTrue(api.agreements().isEmpty());
    }

    @Test
    public void anUnknownSessionShowsTheErrorAndReturnsToSignIn() throws Exception {
        // tok-nobody is not among the server's drivers, so the driver API answers 401 and the
        // screen shows the error and returns to sign-in.
        TermsActivity terms = openTerms("tok-nobody");

        startedScreen(terms, MainActivity.class);
        assertTrue(terms.isFinishing());
        assertEquals(terms.getString(R.string.OopsUnexpectedError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSaveShowsTheErrorAndReturnsToSignIn() throws Exception {
        TermsActivity terms = openTerms("tok-bob");
        terms.checkWebviewNotScrollable();
        // Stopping the server after the text has loaded makes only the save fail, and consent
        // stays unset because it is written only after a successful save.
        api.stop();
        terms.findViewById(R.id.button_accept).performClick();

        startedScreen(terms, MainActivity.class);
        assertEquals(terms.getString(R.string.OopsUnexpectedError), ShadowToast.getTextOfLatestToast());
        assertEquals(null, SharePreferences.getFromPrefs(terms, "__CONSENT__"));
    }
}
