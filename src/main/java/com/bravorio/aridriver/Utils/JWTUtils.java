/*
 * Returns a JWT's payload, the middle dot-separated segment, Base64url-decoded and parsed as JSON.
 */
package com.bravorio.aridriver.Utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class JWTUtils {
    public static JSONObject getDecodedToken(String accessToken) throws Exception {
        try {
            String[] split = accessToken.split("\\.");
            // A token without a dot makes split[1] throw, and a payload that is not JSON throws
            // JSONException; both reach the caller.
            return new JSONObject(getJson(split[1]));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException
    {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
