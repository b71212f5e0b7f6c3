/*
 * Runs one HTTP GET, POST or PUT off the main thread as an AsyncTask and hands the response body,
 * parsed as JSON, to a ResponseCallback. doInBackground picks executeRaw when mfaMode is set and
 * executeWithParams otherwise. Both open an HttpURLConnection, call applyHeaders before
 * connecting, and for POST and PUT send the payload wrapped under a "data" key, then read the body
 * into a string. On a bad status they record an Error, and sometimes jsonResult, in fields and
 * return null, and deliverResult then reports onFailure with those fields. State lives in public
 * fields, and an override rewrites url and originUrl in place.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import static abbi.io.abbisdk.SdkLog.Category.NETWORK;

public class HttpRequestTask extends AsyncTask<Void, Void, Void> {

    public ResponseCallback callback;

    public HttpMethod method;
    public URL url;
    /**
     * When non-null, the request goes to this URL instead, and the URL it replaced is sent in the
     * WM-Origin-Url header.
     */
    public String overrideUrl;
    /**
     * Set only by the execute methods when overrideUrl is used, so applyHeaders can forward it.
     */
    public String originUrl;
    public boolean mfaMode;
    public String authToken;

    /**
     * Only executeRaw replaces this map, after a 200 or 201; on every other path callbacks receive
     * this empty map.
     */
    public Map<String, List<String>> responseHeaders = new HashMap<>();

    /**
     * For a GET in executeWithParams, a JSONObject's keys become query parameters; for POST and
     * PUT it is sent as {"data": payload}.
     */
    public Object payload;

    /**
     * Body of a failed response, handed to onFailure; left null on paths that do not set it.
     */
    public JSONObject jsonResult = null;
    /**
     * Its message is the HTTP status code as text, or "thread interrupted".
     */
    public Error error = null;
    /**
     * Static, so it is shared by all tasks and overwritten on every applyHeaders call.
     */
    public static String apiKey;

    /**
     * The verb argument is stored as payload; the HTTP method itself comes from httpMethod.
     */
    public HttpRequestTask(URL httpUrl,
                           String overrideUrl,
                           Object verb,
                           HttpMethod httpMethod,
                           boolean mfaMode,
                           String authToken,
                           ResponseCallback callback) {
        this.payload = verb;
        this.method = httpMethod;
        this.callback = callback;
        this.mfaMode = mfaMode;
        this.url = httpUrl;
        this.overrideUrl = overrideUrl;
        this.authToken = authToken;
    }

    /**
     * Returns the body text only for a 200 or 201 response; any other status, a missing stream or
     * an exception before the body is read yields null, with the reason left in error or
     * jsonResult.
     */
    public final String executeRaw() {

        String readInputStream = null;
        HttpURLConnection urlConnection = null;
        OutputStreamWriter wr = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        // A JSON payload with a non-empty "password" field is logged without its body so the
        // credential stays out of the log, on success and on failure.
        boolean isLoginRequest = (payload instanceof JSONObject) &&
                !TextUtils.isEmpty(((JSONObject) payload).optString("password"));

        try {

            // This must run before applyHeaders, which reads originUrl to send the replaced
            // address.
            if (overrideUrl != null) {
                originUrl = url.toString();
                url = new URL(overrideUrl);
            }

            // No query string is built here, so a GET payload is never sent by this method.
            if (method == HttpMethod.GET) {
                URL Url = new URL(url.toString());
                urlConnection = (HttpURLConnection) Url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
            }

            applyHeaders(urlConnection);
            // Redirects are not followed, so a 3xx response takes the error-stream path and is
            // reported as a failure.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // For example, a payload {"a":1} is written as {"data":{"a":1}}.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {

                wr = new OutputStreamWriter(urlConnection.getOutputStream(), Charset.defaultCharset());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", payload);
                wr.write(jsonObject.toString());
                wr.flush();
                wr.close();

                if (isLoginRequest) {
                    SdkLog.debug(NETWORK, "HTTP " + method.getVerb() + " URL: " + url);

                } else {
                    SdkLog.debug(NETWORK, "HTTP " + method.getVerb() + " URL: " + url + " JSON: " + jsonObject);
                }
            }

            final int responseCode = urlConnection.getResponseCode();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }

            if (inputStream == null) {
                SdkLog.error(NETWORK, "run() input stream became null. request stopped.");
                error = new Error(String.valueOf(urlConnection.getResponseCode()));
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined with no separators, which
            // JSON parsing tolerates.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            readInputStream = stringBuilder.toString();
            inputStream.close();

            // The error body is kept as JSON when it parses; otherwise an empty object is stored,
            // so onFailure gets a non-null jsonResult here.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK && urlConnection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                SdkLog.error(NETWORK, "run() http result didn't went well. result: %s. request stopped.", urlConnection.getResponseCode());
                JSONObject json;

                try {
                    json = new JSONObject(readInputStream);
                } catch (Exception e) {
                    json = new JSONObject();
                }
                jsonResult = json;
                error = new Error(String.valueOf(urlConnection.getResponseCode()));
                inputStream.close();
                return null;
            }
            // Headers are captured only on this success path.
            responseHeaders = urlConnection.getHeaderFields();

        } catch (Exception e) {
            SdkLog.error(NETWORK, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, isLoginRequest ? "(login)" : payload, e.getMessage());

            try {
                jsonResult = new JSONObject("");
            } catch (Exception e1) {
                SdkLog.error(NETWORK, e1.getMessage());
            }
        } finally {
            // The streams may already be closed by the steps above; a second close is ignored.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (reader != null) {
                try {

                    reader.close();
                } catch (final Exception ignored) {
                }
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (final Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Exception ignored) {
                }
            }
        }
        return readInputStream;
    }

    /**
     * deliverResult is called here rather than in onPostExecute, so the callback runs on the
     * background thread, and it runs even when result is null.
     */
    @Override
    public Void doInBackground(Void... voids) {
        String result = null;
        try {
            if (mfaMode) {
                result = executeRaw();
            } else {
                result = executeWithParams();
            }
        } catch (Exception e) {
            SdkLog.error(NETWORK, "error when trying to inspect dt/rt apis: : %s", e.getMessage());
        }

        deliverResult(result);
        return null;
    }

    /**
     * A null result means failure, and the fields set during the request explain it.
     */
    public final void deliverResult(String result) {
        if (result == null) {
            callback.onFailure(jsonResult, error);
            return;
        }
        try {
            if (mfaMode) {
                JSONObject mfaResponse;

                // A body such as "MFA=abc" becomes {"mfa":"MFA","b64":"abc"}; with no "=", reading
                // mfaParts[1] throws, the error is logged, and the object holds only "mfa".
                if (result.contains("MFA")) {
                    mfaResponse = new JSONObject();
                    String[] mfaParts = result.split("=");
                    try {
                        mfaResponse.put("mfa", mfaParts[0]);
                        mfaResponse.put("b64", mfaParts[1]);
                    } catch (Exception e) {
                        SdkLog.debug(NETWORK, "parsing error. message: %s", e.getMessage());
                    }

                } else {
                    mfaResponse = new JSONObject(result);
                }
                callback.onResponse(mfaResponse, responseHeaders);
            } else {
                JSONObject json = new JSONObject(result);
                SdkLog.debug(NETWORK, "Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + json.toString());
                callback.onResponse(json, responseHeaders);
            }

        } catch (Exception e1) {

            try {

                // Reached when the body is not plain JSON, but also when callback.onResponse
                // itself throws; if the Base64 fallback fails too, onFailure gets two nulls, so
                // callbacks must accept null arguments.
                SdkLog.debug(NETWORK, "Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e1.getMessage(), result);

                // The body is taken as Base64 text whose decoded bytes are UTF-8 JSON.
                byte[] decoded = Base64.decode(result.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
                String str = new String(decoded, "UTF-8");
                JSONObject json = new JSONObject(str);
                callback.onResponse(json, responseHeaders);


            } catch (Exception e2) {
                callback.onFailure((JSONObject) null, (Error) null);
            }

        }
    }

    /**
     * Must run before connect, since request properties and the method cannot change after
     * connecting; any exception is only logged and the request goes on with whatever was already
     * set.
     */
    public final void applyHeaders(HttpURLConnection urlConnection) {

        try {
            if (!TextUtils.isEmpty(originUrl)) {
                urlConnection.setRequestProperty("WM-Origin-Url", originUrl);
            }
            // The key is fetched again on every request.
            apiKey = SdkConfig.getEncodedIds();
            urlConnection.setRequestProperty("X-ABBI-KEY", apiKey);
            urlConnection.setRequestProperty("OS", "Android");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestMethod(method.getVerb());
            // 30000 ms gives 30 seconds each for connecting and for reading.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
        } catch (Exception e) {
            SdkLog.error(NETWORK, "failed to add header " + e.getMessage());
        }
    }

    /**
     * Returns the body text only for a 200 response. A GET whose payload is not a JSONObject opens
     * no connection and returns null with error unset, so onFailure then receives the current
     * jsonResult and error, both null unless set elsewhere.
     */
    public final String executeWithParams() {
        String result = null;
        HttpURLConnection urlConnection = null;
        OutputStreamWriter wr = null;
        BufferedReader reader = null;
        InputStream inputStream = null;

        try {
            StringBuilder params = new StringBuilder();

            if (method == HttpMethod.GET) {
                if (payload != null && payload instanceof JSONObject) {
                    JSONObject jsonVerb = (JSONObject) payload;
                    Iterator iter = jsonVerb.keys();
                    while (iter.hasNext()) {
                        params.append(params.length() == 0 && !url.toString().contains("?") ? "?" : "&");
                        final String next = (String) iter.next();
                        try {
                            // A space is sent as %20, since a "+" is sent on as a literal plus below.
                            String encodedValue = URLEncoder.encode(jsonVerb.get(next).toString(), "utf-8").replace("+", "%20");
                            params.append(next).append("=").append(encodedValue);

                            // session id parameters are followed by a timestamped checksum
                            if (next != null && next.equals("session_id")) {
                                params.append("&")
                                        .append("crc")
                                        .append("=")
                                        .append(Checksum.compute(encodedValue + ";" + System.currentTimeMillis()));
                            }
                        } catch (Exception e) {
                            SdkLog.error(NETWORK, "error when trying to decode: %s\nkey: %s", e.getMessage(), next);
                        }
                    }
                    String wmUrl = url.toString() + params.toString();

                    SdkLog.debug(NETWORK, "HTTP " + method.getVerb() + " : " + wmUrl);
                    // Values are already encoded, so these replacements only reach spaces or "+"
                    // in the base URL or in keys, which are appended unencoded; a key "a b"
                    // becomes "a%20b". The log line above shows the URL before this step.
                    wmUrl = wmUrl.replaceAll(" ", "%20");
                    wmUrl = wmUrl.replaceAll("\\+", "%2B");

                    // The override is applied after the query is built: the full query URL goes
                    // out as WM-Origin-Url and the override URL is requested as given, without the
                    // query.
                    if (overrideUrl != null) {
                        originUrl = wmUrl;
                        wmUrl = overrideUrl;
                    }

                    URL Url = new URL(wmUrl);
                    urlConnection = (HttpURLConnection) Url.openConnection();
                }
            } else {
                // Same override handling as in executeRaw, kept before applyHeaders for the same
                // reason.
                if (overrideUrl != null) {
                    originUrl = url.toString();
                    url = new URL(overrideUrl);
                }

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
            }


            if (urlConnection != null) {
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setDoInput(true);
                applyHeaders(urlConnection);

                if (!TextUtils.isEmpty(authToken)) {
                    urlConnection.setRequestProperty("auth", authToken);
                }

                // Because the request asks for gzip itself, the body is unwrapped below when the
                // response declares gzip encoding.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");

                urlConnection.connect();

                if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                    wr = new OutputStreamWriter(urlConnection.getOutputStream(), Charset.defaultCharset());

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", payload);
                    String payloadString = jsonObject.toString();
                    wr.write(payloadString);
                    wr.flush();
                    wr.close();

                    SdkLog.debug(NETWORK, "HTTP " + method.getVerb() + " URL: " + url + " JSON: " + payloadString);
                }

                // A 403 from any URL not containing "whoAmI" signals an expired token: the event
                // is posted and the request fails without reading the body, leaving jsonResult
                // unchanged.
                if (urlConnection.getResponseCode() == 403 && !url.toString().contains("whoAmI")) {
                    EventBus.getInstance().post("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                    error = new Error(String.valueOf(urlConnection.getResponseCode()));
                    return null;
                }

                String contentEncoding = urlConnection.getContentEncoding();
                // Any status but 200 has its body in the error stream.
                inputStream = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();

                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                if (inputStream == null) {
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        try {
                            InputStream is = urlConnection.getInputStream();
                            if (is != null) {
                                is.close();
                            }
                        } catch (Exception e) {
                            SdkLog.error(e.getMessage());
                        }
                    }
                    SdkLog.error(NETWORK, "run() input stream became null. request stopped.");
                    error = new Error(String.valueOf(urlConnection.getResponseCode()));
                    return null;
                }

                // A 204 is treated as a failure with error "204", since there is no body to parse.
                if (urlConnection.getResponseCode() == 204) {
                    SdkLog.debug(NETWORK, "run() http result returned without content.");
                    error = new Error(String.valueOf(urlConnection.getResponseCode()));
                    inputStream.close();
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                result = stringBuilder.toString();
                inputStream.close();


                // Unlike executeRaw, a 201 also counts as failure here. error is set before
                // parsing, so a non-JSON body still leaves the status in error when the parse
                // throws into the catch below.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = new Error(String.valueOf(urlConnection.getResponseCode()));
                    JSONObject json = new JSONObject(result);

                    SdkLog.error("run() http result didn't went well. result: %s. request stopped.", urlConnection.getResponseCode());

                    // Only a 301 body is passed on through jsonResult; redirects are not followed,
                    // so its body arrives here.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                        jsonResult = json;
                    }
                    inputStream.close();
                    return null;

                }
            }
        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.error(NETWORK, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, payload, e.getMessage());

            // SocketTimeoutException is an InterruptedIOException, so read and connect timeouts
            // are also reported as "thread interrupted"; other exceptions keep whatever error was
            // already set, possibly null.
            if (e instanceof InterruptedIOException) {
                error = new Error("thread interrupted");
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (final Exception ignored) {
                }
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (final Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * verb is the exact method name passed to setRequestMethod and shown in the logs.
     */
    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT");

        public final String verb;

        HttpMethod(String type) {
            verb = type;
        }

        public String getVerb() {
            return verb;
        }

    }

}
