/*
 * Stand-in for the journal's cloud servers, which can't be had on this machine: one HTTPS server on
 * 127.0.0.1 (JDK HttpsServer) doing the real work of
 * - object storage: PUT stores the body under its path (a part under its upload id and part
 *   number) and answers with an ETag from the body; a URL whose "expires" has passed gets 403; GET
 *   returns what is stored;
 * - the cloud-sync API: GET of a path under /api/ with a known bearer token answers the JSON last
 *   stored there, 401 for an unknown token;
 * - the identity provider (a plain stand-in of a sign-in service): InitiateAuth with
 *   REFRESH_TOKEN_AUTH and a known refresh token issues a new ID token (a JWT with "exp"), which the
 *   sync API then accepts; an unknown refresh token gets 400;
 * - multipart completion (POST /multipart/complete): joins the stored parts in PartNumber order,
 *   checking each ETag, into one object;
 * - the task launcher (a plain stand-in, POST /dispatch): keeps the body and answers 202.
 * The build (pom.xml) makes its certificate and the hosts file that maps workoutlog.example names
 * to this machine; the test JVM trusts the certificate.
 */
package com.talvifen.journal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStandIn {
    private final HttpsServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** Bodies the task launcher received, oldest first. */
    public final List<String> dispatches = Collections.synchronizedList(new ArrayList<>());

    private CloudStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts on a free port of 127.0.0.1 with the key store the build made (cloudstandin.keystore). */
    public static CloudStandIn start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloudstandin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(6));
        CloudStandIn standIn = new CloudStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "https://api.workoutlog.example:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A bearer token the sync API accepts, as if this server had issued it. */
    public void acceptToken(String token) {
        tokens.add(token);
    }

    public void acceptRefreshToken(String refreshToken) {
        refreshTokens.add(refreshToken);
    }

    public void put(String path, String body) {
        objects.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** What is stored under a path (and query), or null. */
    public byte[] object(String path) {
        return objects.get(path);
    }

    /** How many requests reached a path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            if ("PUT".equals(method)) {
                String expires = param(query, "expires");
                if (expires != null && Long.parseLong(expires) * 1000L < System.currentTimeMillis()) {
                    respond(exchange, 403, "Request has expired");
                    return;
                }
                String uploadId = param(query, "uploadId");
                if (uploadId != null) {
                    parts.put(path + "#" + uploadId + "#" + param(query, "partNumber"), body);
                } else {
                    objects.put(query == null ? path : path + "?" + query, body);
                }
                exchange.getResponseHeaders().set("ETag", etag(body));
                respond(exchange, 200, "");
            } else if ("GET".equals(method) && path.startsWith("/api/")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    respond(exchange, 401, "{\"message\":\"Unauthorized\"}");
                    return;
                }
                byte[] stored = objects.get(path);
                respond(exchange, stored == null ? 404 : 200, stored == null ? "{}" : new String(stored, StandardCharsets.UTF_8));
            } else if ("GET".equals(method)) {
                byte[] stored = objects.get(query == null ? path : path + "?" + query);
                if (stored == null) {
                    respond(exchange, 404, "");
                    return;
                }
                exchange.sendResponseHeaders(200, stored.length);
                exchange.getResponseBody().write(stored);
                exchange.close();
            } else if ("AWSCognitoIdentityProviderService.InitiateAuth".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                refresh(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/multipart/complete")) {
                complete(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/dispatch")) {
                dispatches.add(new String(body, StandardCharsets.UTF_8));
                respond(exchange, 202, "{\"accepted\":true}");
            } else {
                respond(exchange, 404, "");
            }
        } catch (Throwable e) {
            try { respond(exchange, 500, String.valueOf(e)); } catch (Throwable ignored) {}
        }
    }

    private void refresh(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject params = request.optJSONObject("AuthParameters");
        String refreshToken = params == null ? null : params.optString("REFRESH_TOKEN", null);
        if (!"REFRESH_TOKEN_AUTH".equals(request.optString("AuthFlow")) || !refreshTokens.contains(refreshToken)) {
            respond(exchange, 400, "{\"__type\":\"NotAuthorizedException\",\"message\":\"Invalid Refresh Token\"}");
            return;
        }
        int expiresIn = 3600;
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().put("sub", request.optString("ClientId")).put("jti", UUID.randomUUID().toString())
                .put("exp", System.currentTimeMillis() / 1000L + expiresIn).toString();
        String idToken = url.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".standin";
        tokens.add(idToken);
        JSONObject result = new JSONObject().put("IdToken", idToken).put("AccessToken", UUID.randomUUID().toString())
                .put("ExpiresIn", expiresIn).put("TokenType", "Bearer");
        respond(exchange, 200, new JSONObject().put("AuthenticationResult", result).toString());
    }

    private void complete(HttpExchange exchange, JSONObject request) throws Exception {
        String key = request.getString("key");
        String uploadId = request.getString("uploadId");
        JSONArray given = request.getJSONArray("parts");
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; i < given.length(); i++) ordered.add(given.getJSONObject(i));
        ordered.sort((a, b) -> Integer.compare(a.optInt("PartNumber"), b.optInt("PartNumber")));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (JSONObject part : ordered) {
            byte[] stored = parts.get("/" + key + "#" + uploadId + "#" + part.optInt("PartNumber"));
            if (stored == null || !etag(stored).equals(part.optString("ETag"))) {
                respond(exchange, 400, "{\"error\":\"InvalidPart\",\"partNumber\":" + part.optInt("PartNumber") + "}");
                return;
            }
            joined.write(stored);
        }
        objects.put("/" + key, joined.toByteArray());
        boolean dispatched = request.optBoolean("autoDispatch", false);
        if (dispatched) dispatches.add(new JSONObject().put("key", key).put("uploadId", uploadId).toString());
        respond(exchange, 200, new JSONObject().put("ok", true).put("key", key).put("size", joined.size())
                .put("autoDispatched", dispatched).toString());
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String etag(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    private static void respond(HttpExchange exchange, int status, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
