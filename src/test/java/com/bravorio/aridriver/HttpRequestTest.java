/*
 * Runs each request kind of the app's HttpRequest singleton against a JDK HttpServer on a free
 * local port. The server's handler runs on its own thread and records each request as "METHOD URI
 * Authorization body" in seen. It answers 404 for /missing, a two-element JSON array for /list,
 * and {"ok":true} for everything else. Results reach the CallBack or CallBackChain on the main
 * looper, so every test calls waitFor until a count grows before sending the next request. That
 * keeps the order in seen the same as the order of the calls.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Interface.CallBack;
import com.bravorio.aridriver.Interface.CallBackChain;
import com.bravorio.aridriver.Utils.HttpRequest;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each request kind of HttpRequest against a local server that records what it was sent. */
public class HttpRequestTest extends AppTestBase {

    /**
     * The single request type passed with every call; the callbacks ignore it.
     */
    enum Call { ONE }

    private HttpServer server;
    private String base;
    /**
     * Filled on the server thread under its own lock and read by the test only after waitFor has
     * seen the matching callback.
     */
    private final List<String> seen = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final CallBack callBack = new CallBack() {
        @Override
        public void executeHttpCallBack(Object httpResult, Enum requestType, boolean executeMethod, Context mCtx) {
            // executeMethod false marks a failure; the cast then requires the result to be a
            // VolleyError, and a ClassCastException fails the test.
            results.add(executeMethod ? httpResult : (VolleyError) httpResult);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                // A missing Authorization header prints as "null", and an empty body leaves a
                // trailing space, giving "GET /plain null ".
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            }
            String path = exchange.getRequestURI().getPath();
            // getPath drops the query string, so "/save?SessionKey=sk-9" is routed as "/save".
            int status = path.equals("/missing") ? 404 : 200;
            byte[] answer = (path.equals("/list") ? "[{\"id\":1},{\"id\":2}]" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the singleton; AppTestBase clears its field before each test, so every test starts
     * with a fresh request queue.
     */
    private HttpRequest http() {
        return HttpRequest.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getRequestsCarryTheBearerTokenOnlyWhenAsked() throws Exception {
        // Only the second call, with the token, may send "Bearer tok-1".
        http().httpGetRequest(base + "/plain", callBack, Call.ONE);
        waitFor(() -> results.size() == 1);
        http().httpGetRequestWithToken(base + "/secured", callBack, Call.ONE, "tok-1");
        waitFor(() -> results.size() == 2);

        assertEquals("GET /plain null ", seen.get(0));
        assertEquals("GET /secured Bearer tok-1 ", seen.get(1));
        assertTrue(((JSONObject) results.get(1)).getBoolean("ok"));
    }

    @Test
    public void postsSendTheSessionKeyOrTheAuthHeader() throws Exception {
        // The fourth argument, "sk-9", is expected to appear as the SessionKey query parameter on
        // the plain and chained posts. The twelfth, the token, must not appear as a header there.
        LoginResponse.setLoginResponse("r", null, null, "sk-9", null, null, null, null, null, null, null, "tok-1", null);
        JSONObject body = new JSONObject().put("termsId", 3);
        final List<Callable> handedOn = new ArrayList<>();
        // The callable is only handed back, never run; the later assertEquals compares the lambda
        // by identity.
        Callable<Void> next = () -> null;

        http().httpPostRequest(base + "/save", callBack, body, Call.ONE);
        waitFor(() -> results.size() == 1);
        http().httpPostRequestWithCallBack(base + "/chain", new CallBackChain() {
            @Override
            public void executeHttpCallBack(Object httpResult, Enum requestType, boolean executeMethod, Context mCtx, Callable methodParam) {
                handedOn.add(methodParam);
            }
        }, body, Call.ONE, next);
        // A CallBackChain result never reaches results, so the wait is on handedOn instead.
        waitFor(() -> handedOn.size() == 1);
        http().httpPostRequestWithAuthHeader(base + "/auth", callBack, body, Call.ONE, "tok-1");
        waitFor(() -> results.size() == 2);

        assertEquals("POST /save?SessionKey=sk-9 null {\"termsId\":3}", seen.get(0));
        assertEquals("POST /chain?SessionKey=sk-9 null {\"termsId\":3}", seen.get(1));
        assertEquals(next, handedOn.get(0));
        assertEquals("POST /auth Bearer tok-1 {\"termsId\":3}", seen.get(2));
    }

    @Test
    public void anArrayAnswerAndAFailureReachTheCaller() throws Exception {
        http().httpPostRequestWithAuthHeaderJA(base + "/list", callBack, new JSONObject().put("q", "v"), Call.ONE, "tok-1");
        waitFor(() -> results.size() == 1);
        // /missing answers 404, which must arrive as a failure carrying that status, even with a
        // null body.
        http().httpPostRequestWithAuthHeader(base + "/missing", callBack, null, Call.ONE, "tok-1");
        waitFor(() -> results.size() == 2);

        assertEquals("POST /list Bearer tok-1 {\"q\":\"v\"}", seen.get(0));
        // The second element of [{"id":1},{"id":2}] has id 2.
        assertEquals(2, ((JSONArray) results.get(0)).getJSONObject(1).getInt("id"));
        assertEquals(404, ((VolleyError) results.get(1)).networkResponse.statusCode);
    }
}
