/*
 * Opens AppActivity through VIEW intents carrying access-token links and checks the outcome for
 * each token the fleet API server answers. A valid token starts WebViewActivity with the page's
 * url, title and flags, while an unknown or expired token raises the InvalidLink alert. A link
 * opened before sign-in is kept in preferences and handled on the next launch once a session
 * exists. A new server is started before and stopped after each test, so no server state carries
 * between tests.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.bravorio.aridriver.Utils.DeepLinkUtil;
import com.bravorio.aridriver.Utils.SharePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.api.FleetApiServer;

/** Links that open the app with an access token, validated by the fleet API stand-in. */
public class DeepLinkTest extends AppTestBase {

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
     * A null link gives a VIEW intent with no data, which the app receives as a plain launch.
     */
    private AppActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    @Test
    public void aKnownTokenOpensItsPageWithTheSession() throws Exception {
        signIn("tok-ann");
        AppActivity app = openLink("https://portal.example/open?AccessToken=dl-vehicle");

        Intent page = startedScreen(app, WebViewActivity.class);
        // The page url gets the language and the session token from signIn("tok-ann") appended to
        // it.
        assertEquals("https://portal.example/reactmobile/?m=app&q=vehicledetails&language=en-US&token=tok-ann",
                page.getStringExtra("url"));
        assertEquals("Vehicle details", page.getStringExtra("title"));
        assertEquals("Y", page.getStringExtra("isCloseAction"));
        // dl-vehicle's page must not carry the "Y" extra, unlike the location page checked in the
        // next test.
        assertFalse(page.hasExtra("Y"));
    }

    @Test
    public void aPageThatUsesLocationAsksForIt() throws Exception {
        signIn("tok-ann");
        AppActivity app = openLink("https://portal.example/open?accesstoken=dl-nearme");

        assertEquals("Y", startedScreen(app, WebViewActivity.class).getStringExtra("Y"));
    }

    @Test
    public void anExpiredOrUnknownTokenShowsTheInvalidLinkAlert() throws Exception {
        signIn("tok-ann");
        // Both tokens must give the same alert. reset() clears the latest dialog so the next round
        // waits for a new alert instead of seeing this one.
        for (String token : new String[]{"dl-old", "dl-nobody"}) {
            AppActivity app = openLink("https://portal.example/open?accesstoken=" + token);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.InvalidLink), shadowOf(alert).getTitle().toString());
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void aLinkOpenedBeforeSignInIsValidatedOnceThereIsASession() throws Exception {
        // There is no session yet, so the test expects the link's token to be saved rather than
        // validated.
        openLink("https://portal.example/open?accesstoken=dl-vehicle");
        assertTrue(new DeepLinkUtil(RuntimeEnvironment.getApplication()).sharedPrefHasDeepLinkToken());

        signIn("tok-ann");
        // A launch without a link must pick up the saved token, validate it and remove the
        // __SAVED_DL_TOKEN__ entry.
        AppActivity app = openLink(null);

        startedScreen(app, WebViewActivity.class);
        assertNull(SharePreferences.getFromPrefs(app, "__SAVED_DL_TOKEN__"));
    }

    @Test
    public void onlyANonEmptyAccessTokenParameterCounts() throws Exception {
        assertEquals("abc", DeepLinkUtil.getTokenFromUrl("https://portal.example/x?a=1&AccessToken=abc"));
        assertNull(DeepLinkUtil.getTokenFromUrl("https://portal.example/x?a=1"));
        // The parameter name matches in either case and is found after a parameter with no value
        // such as "flag".
        assertEquals("abc", DeepLinkUtil.getTokenFromUrl("https://portal.example/x?flag&accesstoken=abc"));
        assertFalse(DeepLinkUtil.urlHasAccessToken("https://portal.example/x"));
    }
}
