package com.bravorio.aridriver.AriClass;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON object request that the app's callers extend with their own headers.
 */
public class AriJsonObjectRequest extends JsonObjectRequest {

    public AriJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Behaves exactly like JsonObjectRequest. A null jsonRequest sends no body.
        super(method, url, jsonRequest, listener, errorListener);
    }
}
