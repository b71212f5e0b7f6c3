// Stand-in for the fleet's API server, which can't be had here: a small HTTPS server on this
// machine's port 443 (the hosts file points the app's host names here) that serves the calls the
// app makes, from stubs/api-data.json: driver session tokens, the terms of use, and deep-link
// access tokens with the page each opens. It checks bearer tokens, records terms agreements, ends
// sessions on logout and refuses what it does not know. Its certificate comes from the build
// (target/stub-api.p12), and the JVM trusts it through javax.net.ssl.trustStore (pom.xml).
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FleetApiServer {
    private static final String DRIVER_API = "api.fleetdriver.example/mobileapi/driver/";
    private static final String AUTH_API = "mobile.example/arimobileapi/auth/";

    private final HttpsServer server;
    private final JsonObject data;
    private final Set<String> openSessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> agreements = new ConcurrentHashMap<>();

    private FleetApiServer(HttpsServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        openSessions.addAll(data.getAsJsonObject("drivers").keySet());
    }

    /** Starts the server with the key store and data file the build names (system properties). */
    public static FleetApiServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.api.keystore", "target/stub-api.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        JsonObject data;
        try (Reader reader = new FileReader(System.getProperty("stub.api.data", "stubs/api-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("stub.api.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        FleetApiServer api = new FleetApiServer(https, data);
        https.createContext("/", api::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The terms id each driver agreed to, by session token. */
    public Map<String, Integer> agreements() {
        return agreements;
    }

    public boolean isSessionOpen(String token) {
        return openSessions.contains(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String call = host + exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String session = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        boolean signedIn = session != null && openSessions.contains(session);

        JsonObject answer = new JsonObject();
        int status = 200;
        if (call.equals(AUTH_API + "ValidateAccessToken") && method.equals("POST")) {
            answer = validateAccessToken(body);
        } else if (!call.startsWith(DRIVER_API) || !signedIn) {
            status = call.startsWith(DRIVER_API) ? 401 : 404;
        } else if (call.equals(DRIVER_API + "GetTermsText") && method.equals("GET")) {
            answer = data.getAsJsonObject("terms").deepCopy();
        } else if (call.equals(DRIVER_API + "SaveTermsAgreement") && method.equals("POST")) {
            int termsId = data.getAsJsonObject("terms").get("termsId").getAsInt();
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (request.has("termsId") && request.get("termsId").getAsDouble() == termsId) {
                agreements.put(session, termsId);
                answer.addProperty("success", true);
            } else {
                status = 400;
            }
        } else if (call.equals(DRIVER_API + "logout") && method.equals("POST")) {
            openSessions.remove(session);
            answer.addProperty("success", true);
        } else {
            status = 404;
        }
        if (status != 200) {
            answer.addProperty("message", "refused: " + method + " " + call);
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A known, unexpired access token gives its page; any other gives isValidToken false. */
    private JsonObject validateAccessToken(String body) {
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String token = request.has("accessToken") ? request.get("accessToken").getAsString() : "";
        JsonObject page = data.getAsJsonObject("accessTokens").getAsJsonObject(token);
        JsonObject answer = new JsonObject();
        if (page != null && Instant.parse(page.get("expires").getAsString()).isAfter(Instant.now())) {
            answer = page.deepCopy();
            answer.remove("expires");
            answer.addProperty("isValidToken", true);
        } else {
            answer.addProperty("isValidToken", false);
        }
        return answer;
    }
}
