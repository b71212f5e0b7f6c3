/*
 * Sends JSON requests through one process-wide Volley queue and reports each outcome to a callback
 * object, tagged with the caller's enum value. The variants differ in four ways: the URL form (a
 * SessionKey query parameter or the URL as given), the headers (a bearer token or none), the
 * response type (object or array) and the callback interface. They also differ in whether a
 * failure shows a toast and whether a 10-second retry policy is set.
 */
package com.bravorio.aridriver.Utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.AriClass.AriJsonArrayRequest;
import com.bravorio.aridriver.AriClass.AriJsonObjectRequest;
import com.bravorio.aridriver.Interface.CallBack;
import com.bravorio.aridriver.Interface.CallBackChain;
import com.bravorio.aridriver.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest {
    /**
     * This static state is shared by all callers and is set only when the constructor runs from
     * the first getInstance call.
     */
    private static HttpRequest mInstance;
    private static RequestQueue mRequestQueue;
    /**
     * The first caller's Context is kept for the life of the process. Later contexts passed to
     * getInstance are ignored, and this one goes to every toast and callback.
     */
    private static Context mCtx;

    public static HttpRequest getInstance(Context context){
        if (mInstance == null){
            mInstance = new HttpRequest(context);
        }
        return  mInstance;
    }

    private HttpRequest(Context context){
        mCtx = context;
        // Volley.newRequestQueue builds and starts the queue. Requests added later run on its
        // worker threads, and their listeners are called on the main thread.
        mRequestQueue = Volley.newRequestQueue(mCtx);
    }

    /**
     * Every request reports success with isSuccess true and the response, and failure with
     * false and the VolleyError.
     */
    public void httpGetRequest(String url, final CallBack callBack, final Enum requestType ){
        // A null body makes this a plain GET. No retry policy is set, so Volley's default timeout
        // and retry apply.
        JsonObjectRequest jsonGetRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        callBack.executeHttpCallBack(response, requestType, true,  mCtx);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The generic toast comes first. The VolleyError itself is then passed as
                // httpResult with isSuccess false.
                Toast.makeText(mCtx, mCtx.getString(R.string.AnErrorHasOccured), Toast.LENGTH_SHORT).show();
                callBack.executeHttpCallBack(error, requestType, false, mCtx);
            }
        });

        mRequestQueue.add(jsonGetRequest);
    }

    public void httpGetRequestWithToken(String url, final CallBack callBack, final Enum requestType, String accessToken){
        AriJsonObjectRequest jsonGetRequest = new AriJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        callBack.executeHttpCallBack(response, requestType, true, mCtx);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(mCtx, mCtx.getString(R.string.AnErrorHasOccured), Toast.LENGTH_SHORT).show();
                callBack.executeHttpCallBack(error, requestType, false, mCtx);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The anonymous subclass captures accessToken, and the headers are built when
                // Volley asks for them. For example, the token "abc" gives "Bearer abc".
                String token = "Bearer " + accessToken;
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", token);
                return params;
            }
        };

        mRequestQueue.add(jsonGetRequest);
    }

    public void httpPostRequest(String url, final CallBack callBack, JSONObject requestObj, final Enum requestType){
        // The session key is appended as a query parameter, so url must not already contain a
        // query string.
        String fullURL = String.format("%1s?SessionKey=%2s", url, LoginResponse.getSessionKey());
        // For example, the url ".../Trips" with session key "K1" posts to
        // ".../Trips?SessionKey=K1". The key is read when this method is called, not when the
        // request is sent.
        JsonObjectRequest jsonPostRequest = new JsonObjectRequest(Request.Method.POST, fullURL, requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        callBack.executeHttpCallBack(response, requestType, true, mCtx);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(mCtx, mCtx.getString(R.string.AnErrorHasOccured), Toast.LENGTH_SHORT).show();
                callBack.executeHttpCallBack(error, requestType, false,  mCtx);
            }
        });
        // The timeout starts at 10000 ms, with one retry and a backoff multiplier of 1.0, so the
        // retry also waits 10000 ms. A POST that timed out after the server handled it can
        // therefore arrive twice.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
        jsonPostRequest.setRetryPolicy(defaultRetryPolicy);
        mRequestQueue.add(jsonPostRequest);
    }

    /**
     * Same as httpPostRequest, but results go through CallBackChain. The given Callable is handed
     * back unchanged on both success and failure, and the receiver decides whether to run it.
     */
    public void httpPostRequestWithCallBack(String url, final CallBackChain callBack, JSONObject requestObj, final Enum requestType, final Callable<Void> callback){
        String fullURL = String.format("%1s?SessionKey=%2s", url, LoginResponse.getSessionKey());
        JsonObjectRequest jsonPostRequest = new JsonObjectRequest(Request.Method.POST, fullURL, requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        callBack.executeHttpCallBack(response, requestType, true, mCtx, callback );
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(mCtx, mCtx.getString(R.string.AnErrorHasOccured), Toast.LENGTH_SHORT).show();
                callBack.executeHttpCallBack(error, requestType, false, mCtx, callback);
            }
        });
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);

        jsonPostRequest.setRetryPolicy(defaultRetryPolicy);
        mRequestQueue.add(jsonPostRequest);
    }

    /**
     * No session key is appended and no toast is shown on failure, so the callback alone deals
     * with errors. The url is sent exactly as given.
     */
    public void httpPostRequestWithAuthHeader(String url, final CallBack callBack, JSONObject requestObj, final Enum requestType, String accessToken){
        AriJsonObjectRequest jsonPostRequest = new AriJsonObjectRequest(Request.Method.POST, url, requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        callBack.executeHttpCallBack(response, requestType, true, mCtx);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                callBack.executeHttpCallBack(error, requestType, false, mCtx);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = "Bearer " + accessToken;
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", token);
                return params;
            }
        };
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
        jsonPostRequest.setRetryPolicy(defaultRetryPolicy);
        mRequestQueue.add(jsonPostRequest);
    }

    /**
     * Posts with a bearer token and expects a JSON array as the response.
     * **/
    public void httpPostRequestWithAuthHeaderJA(String url, final CallBack callBack, JSONObject requestObj, final Enum requestType, String accessToken){
        // The listener receives a JSONArray, so on success httpResult is an array, not an object.
        // As with httpPostRequestWithAuthHeader, a failure shows no toast.
        AriJsonArrayRequest jsonPostRequest = new AriJsonArrayRequest(Request.Method.POST, url, requestObj,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response)
                    {
                        callBack.executeHttpCallBack(response, requestType, true, mCtx);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                callBack.executeHttpCallBack(error, requestType, false, mCtx);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = "Bearer " + accessToken;
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", token);
                return params;
            }
        };
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
        jsonPostRequest.setRetryPolicy(defaultRetryPolicy);
        mRequestQueue.add(jsonPostRequest);
    }
}
