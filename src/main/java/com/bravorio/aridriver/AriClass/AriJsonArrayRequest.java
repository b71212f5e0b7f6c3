/*
 * Volley request that sends a JSON object's text as the body and turns the raw reply bytes into a
 * JSONArray, or into a ParseError for the error listener.
 */
package com.bravorio.aridriver.AriClass;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a JSON object body and is answered by a JSON array.
 */
public class AriJsonArrayRequest extends JsonRequest<JSONArray> {

    public AriJsonArrayRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null object sends no body at all rather than an empty one.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header, falling back to
            // PROTOCOL_CHARSET, which is UTF-8, when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A reply that is a JSON object, such as {}, fails here too and reaches the error
            // listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
