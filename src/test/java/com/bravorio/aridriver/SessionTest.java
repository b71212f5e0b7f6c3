package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Utils.JWTUtils;
import com.bravorio.aridriver.Utils.SharePreferences;

import org.junit.Test;

public class SessionTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jwtPayloadIsDecodedAndATokenWithoutPayloadFails() throws Exception {
        // {"sub":"driver-7"} as base64url
        assertEquals("driver-7", JWTUtils.getDecodedToken("h.eyJzdWIiOiJkcml2ZXItNyJ9.s").getString("sub"));
        try {
            JWTUtils.getDecodedToken("no-dots");
            throw new AssertionError("expected a failure");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void sessionSurvivesARestartEncrypted() {
        LoginResponse.setLoginResponse("https://portal.example/r", "LC1", "V9", "sk", "F1", "TL,FB", "CA",
                "N", "V9", "hi", "Ann", "tok-1", "7");
        LoginResponse.persistLoginResponse(context);
        assertNotEquals("tok-1", SharePreferences.getFromPrefs(context, "__TOKEN__"));

        signIn(null);
        LoginResponse.initiateLoginResponse(context);

        assertEquals("tok-1", LoginResponse.getToken());
        assertEquals("Ann", LoginResponse.getFirstName());
        assertEquals("7", LoginResponse.getSafetyReminderFrequency());
        assertTrue(LoginResponse.hasTripLog());
    }

    @Test
    public void aValueThatCannotBeDecryptedReadsAsNull() {
        signIn("tok-1");
        LoginResponse.persistLoginResponse(context);
        SharePreferences.saveToPrefs(context, "__TOKEN__", "bm90IGEgY2lwaGVydGV4dA==");

        signIn(null);
        LoginResponse.initiateLoginResponse(context);

        assertNull(LoginResponse.getToken());
        assertEquals("https://portal.example/return", LoginResponse.getReturnUrl());
    }
}
