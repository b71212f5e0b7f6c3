/*
 * Checks the session model the app keeps between launches. It covers JWT payload decoding,
 * encrypted storage of the login response, driver credentials and device token in shared
 * preferences, and the menu and unit flags derived from the stored session. It also covers device
 * language mapping and the reset of the trip log's default vehicle. Several tests write through
 * the model, clear or replace the values in memory, then restore from preferences, so they prove
 * the stored round trip rather than just the setters.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bravorio.aridriver.ApplicationModel.DriverCredential;
import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.ApplicationModel.TripLog;
import com.bravorio.aridriver.Utils.DeviceInformationUtils;
import com.bravorio.aridriver.Utils.JWTUtils;
import com.bravorio.aridriver.Utils.SharePreferences;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jwtPayloadIsDecodedAndATokenWithoutPayloadFails() throws Exception {
        // {"sub":"driver-7"} as base64url
        assertEquals("driver-7", JWTUtils.getDecodedToken("h.eyJzdWIiOiJkcml2ZXItNyJ9.s").getString("sub"));
        // A string with no dots has no payload segment, so the decoder indexes past the split
        // result. The AssertionError below is not caught by the ArrayIndexOutOfBoundsException
        // clause, so the test fails if decoding returns normally.
        try {
            JWTUtils.getDecodedToken("no-dots");
            throw new AssertionError("expected a failure");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void sessionSurvivesARestartEncrypted() {
        // Of the thirteen positional arguments, the checks here read the sixth as the menu codes
        // (TL gives the trip log), the eleventh as the first name, the twelfth as the token and
        // the thirteenth as the safety reminder frequency.
        LoginResponse.setLoginResponse("https://portal.example/r", "LC1", "V9", "sk", "F1", "TL,FB", "CA",
                "N", "V9", "hi", "Ann", "tok-1", "7");
        LoginResponse.persistLoginResponse(context);
        // The stored value differs from tok-1, so persistLoginResponse encrypts the token before
        // writing it under __TOKEN__.
        assertNotEquals("tok-1", SharePreferences.getFromPrefs(context, "__TOKEN__"));

        // Signing in with no token before restoring means the assertions can only pass on values
        // read back from preferences.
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
        // Replaces the encrypted token with a Base64 string the app's encryption did not produce,
        // so decrypting it on restore has to fail.
        SharePreferences.saveToPrefs(context, "__TOKEN__", "bm90IGEgY2lwaGVydGV4dA==");

        signIn(null);
        LoginResponse.initiateLoginResponse(context);

        // A failed decryption reads as null instead of throwing, and the return URL still
        // restores, so one bad entry does not void the others.
        assertNull(LoginResponse.getToken());
        assertEquals("https://portal.example/return", LoginResponse.getReturnUrl());
    }

    @Test
    public void menuChecksAndUnitsFollowTheStoredSession() {
        // The menu codes may come bracketed and spaced, and each listed code is still found; TL is
        // absent here, so the trip log reads false.
        LoginResponse.setLoginResponse("r", null, null, null, null, "[QGV, LMS, EC]", "ca",
                null, null, null, null, null, null);
        assertTrue(LoginResponse.hasQuickVehicleSearch());
        assertTrue(LoginResponse.hasLibertyMutualManagerMenu());
        assertTrue(LoginResponse.hasEcoupon());
        assertFalse(LoginResponse.hasTripLog());
        assertFalse(LoginResponse.hasAssignedVehicle());
        // Lowercase ca counts as imperial, so the country check is case-sensitive.
        assertTrue("only CA is metric", LoginResponse.isImperial());

        // Uppercase CA gives metric, and a non-null third argument is what makes a vehicle count
        // as assigned.
        LoginResponse.setLoginResponse("r", null, "V1", null, null, "[]", "CA", null, null, null, null, null, null);
        assertFalse(LoginResponse.isImperial());
        assertTrue(LoginResponse.hasAssignedVehicle());
    }

    @Test
    public void driverCredentialsBuildTheLoginBodyAndSurviveARestart() throws Exception {
        DriverCredential.setDriverCredential("ann", "pw", "LC1", "1234", "ann@fleet.example");
        // The email body carries emailAddress and lesseeCode but no name; getJson(false) builds
        // the user-name body with name, password and the fixed sourceType DRVAPPAND.
        JSONObject byEmail = DriverCredential.getJson(true);
        assertEquals("ann@fleet.example", byEmail.getString("emailAddress"));
        assertEquals("LC1", byEmail.getString("lesseeCode"));
        assertFalse(byEmail.has("name"));
        JSONObject byName = DriverCredential.getJson(false);
        assertEquals("ann", byName.getString("name"));
        assertEquals("DRVAPPAND", byName.getString("sourceType"));
        assertEquals("pw", byName.getString("password"));

        DriverCredential.persistDriverCredential(context);
        DriverCredential.setDriverAuthenticated(context);
        // Clearing every field in memory makes the reads after initiateDriverCredential depend
        // only on what was persisted.
        DriverCredential.setDriverCredential(null, null, null, null, null);
        DriverCredential.initiateDriverCredential(context, false);
        assertEquals("ann", DriverCredential.getUserName());
        assertEquals("pw", DriverCredential.getPassword());
        assertNull("the PIN comes back only with remember-me", DriverCredential.getPin());
        assertTrue(DriverCredential.isDriverAuthenticated(context));

        // With __REMEMBERME__ set to 1 in preferences, the same restore also brings back the PIN.
        SharePreferences.saveToPrefs(context, "__REMEMBERME__", "1");
        DriverCredential.initiateDriverCredential(context, false);
        assertEquals("1234", DriverCredential.getPin());
    }

    @Test
    public void theDeviceLanguageAndTokenRules() {
        // The default locale is JVM-wide, so it is put back in finally to keep it from leaking
        // into later tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr", "CA"));
            assertEquals("fr-CA", DeviceInformationUtils.GetDefaultLanguage());
            assertEquals("French", DeviceInformationUtils.GetABBISdkLanguage());
            // A bare es with no country still maps to es-US, while French keeps the locale's own
            // CA region.
            Locale.setDefault(new Locale("es"));
            assertEquals("es-US", DeviceInformationUtils.GetDefaultLanguage());
            assertEquals("Spanish", DeviceInformationUtils.GetABBISdkLanguage());
        } finally {
            Locale.setDefault(before);
        }
        DeviceInformationUtils.saveDeviceToken(context, "fcm-1");
        assertNotEquals("fcm-1", SharePreferences.getFromPrefs(context, "__DEVICETOKEN__"));
        assertEquals("fcm-1", DeviceInformationUtils.getDeviceToken(context));
    }

    @Test
    public void anotherDriversTripLogForgetsTheDefaultVehicle() {
        TripLog.setDefaultTripLogVehicleNo(context, "V9");
        LoginResponse.setLoginResponse("r", null, null, null, "F1", null, null, null, null, null, null, null, null);
        // F1 matches the fifth login field set just above, so the stored default vehicle stays; F2
        // differs, so it is cleared to an empty string.
        TripLog.resetForNewTripLogDriver(context, "F1");
        assertEquals("V9", TripLog.getDefaultTripLogVehicleNo(context));
        TripLog.resetForNewTripLogDriver(context, "F2");
        assertEquals("", TripLog.getDefaultTripLogVehicleNo(context));
    }
}
