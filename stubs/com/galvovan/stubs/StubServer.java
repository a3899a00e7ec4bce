/*
 * Serves every request through one handler that splits the query into decoded parameters, reads
 * the body as UTF-8 text and takes the token from a Bearer header, then picks a route by path
 * while holding the class lock, which reset and received also take, so a test never reads a
 * half-applied change. Each route returns an array of status, body and, for a failed batch when
 * retryAfter is set, a Retry-After value; a JSONObject body is sent as JSON, any other body as
 * HTML, and an exception thrown before the response is sent becomes a bare 500. start must run
 * before any request and does nothing on later calls, while reset clears the held state and
 * settings but leaves the listening server running. A login stores only the SHA-256 hex of its
 * token, so a bearer maps to an account only after the approval page has set account_id and only
 * while that token is not in the revoked set.
 */
package com.galvovan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account and collector server, on this machine over HTTPS at port 443. The JVM
 * settings in the build map the code's host names (stubs/hosts) to loopback and trust the
 * certificate that stubs/certificate makes. It keeps logins, tokens, device registrations and the
 * events that batches bring, and answers from them: the mobile API (start, poll, device,
 * release-device, logout, batches, config, trends), the browser's approval page, and a lab
 * collector's /v1/batches and /v1/config.
 */
public final class StubServer {
    private static HttpsServer server;
    /** Logins by login_id: collector_id, challenge, token_hash, created, and account_id once approved. */
    private static final Map<String, JSONObject> logins = new HashMap<>();
    private static final Set<String> revoked = new HashSet<>();
    /** Registered wearables: identity frame to account, and the account's device ids. */
    private static final Map<String, String> identities = new HashMap<>();
    private static final Map<String, String> deviceIdentity = new HashMap<>();
    /** Events received, by account (mobile API) or by lab token. */
    private static final Map<String, List<JSONObject>> events = new HashMap<>();
    private static final Map<String, String> labCollector = new HashMap<>();
    /** Settings a test may change: login lifetime, the approval page, the lab's capture interval, and faults. */
    public static volatile long loginLifetimeMillis = 10 * 60_000L;
    public static volatile String approvalPage = "https://salud.example/mi-salud?mobile_login=";
    public static volatile int labIntervalSeconds = 300;
    public static volatile int failBatchesWith;
    public static volatile String retryAfter;
    public static volatile boolean incompleteAck;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        factory.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void reset() {
        logins.clear(); revoked.clear(); identities.clear(); deviceIdentity.clear(); events.clear(); labCollector.clear();
        loginLifetimeMillis = 10 * 60_000L; approvalPage = "https://salud.example/mi-salud?mobile_login="; labIntervalSeconds = 300; failBatchesWith = 0; retryAfter = null; incompleteAck = false;
    }

    /** Events the server holds for an account or a lab token. */
    public static synchronized List<JSONObject> received(String owner) { return new ArrayList<>(events.getOrDefault(owner, new ArrayList<>())); }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            if (query != null) for (String pair : query.split("&")) { String[] kv = pair.split("=", 2); params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
            ByteArrayOutputStream body = new ByteArrayOutputStream(); exchange.getRequestBody().transferTo(body);
            String text = body.toString(StandardCharsets.UTF_8.name()), auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Object[] answer;
            synchronized (StubServer.class) {
                if (path.equals("/mi-salud")) answer = approve(params.get("mobile_login"), params.getOrDefault("account", "cuenta-1"));
                else if (path.equals("/api/mobile")) answer = mobile(params.getOrDefault("action", ""), text.isEmpty() ? new JSONObject() : new JSONObject(text), bearer);
                else if (path.endsWith("/v1/batches")) answer = bearer == null ? error(401, "Sin token") : batches(new JSONObject(text), "lab:" + bearer);
                else if (path.endsWith("/v1/config")) answer = labConfig(bearer);
                else answer = error(404, "No encontrado");
            }
            if (answer.length > 2) exchange.getResponseHeaders().set("Retry-After", (String) answer[2]);
            byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer[1] instanceof JSONObject ? "application/json" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } catch (Exception e) {
            try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        }
    }

    private static Object[] ok(JSONObject body) { return new Object[]{200, body}; }
    private static Object[] error(int code, String message) throws Exception { return new Object[]{code, new JSONObject().put("error", message)}; }

    /** The browser step: the page that approves a pending login for an account. */
    private static Object[] approve(String loginId, String account) throws Exception {
        JSONObject login = loginId == null ? null : logins.get(loginId);
        if (login == null || expired(login)) return new Object[]{404, "<p>El acceso no existe o venció.</p>"};
        login.put("account_id", account);
        return new Object[]{200, "<p>Teléfono conectado a tu cuenta. Volvé a la app.</p>"};
    }

    private static boolean expired(JSONObject login) throws Exception { return System.currentTimeMillis() - login.getLong("created") > loginLifetimeMillis; }

    /** The account whose approved login holds this token, or null for an unknown or revoked one. */
    private static String account(String token) throws Exception {
        if (token == null || revoked.contains(token)) return null;
        String hash = sha256(token);
        for (JSONObject login : logins.values()) if (login.has("account_id") && hash.equals(login.getString("token_hash"))) return login.getString("account_id");
        return null;
    }

    private static Object[] mobile(String action, JSONObject body, String bearer) throws Exception {
        if (action.equals("start")) {
            logins.put(body.getString("login_id"), new JSONObject().put("collector_id", body.getString("collector_id"))
                    .put("challenge", body.getString("challenge")).put("token_hash", body.getString("token_hash")).put("created", System.currentTimeMillis()));
            return ok(new JSONObject().put("authorization_url", approvalPage + body.getString("login_id")));
        }
        if (action.equals("poll")) {
            JSONObject login = logins.get(body.getString("login_id"));
            if (login == null || !sha256(body.getString("verifier")).equals(login.getString("challenge"))) return error(401, "Acceso rechazado");
            if (login.has("account_id")) return ok(new JSONObject().put("status", "approved").put("collector_id", login.getString("collector_id")).put("account_id", login.getString("account_id")));
            return ok(new JSONObject().put("status", expired(login) ? "expired" : "pending"));
        }
        String account = account(bearer);
        if (account == null) return error(401, "Sesión vencida. Iniciá sesión de nuevo.");
        switch (action) {
            case "logout": revoked.add(bearer); return ok(new JSONObject().put("ok", true));
            case "device": {
                String frame = body.getString("identity_frame"), holder = identities.get(frame);
                if (holder != null && !holder.equals(account)) return error(409, "Este wearable está vinculado a otra cuenta.");
                identities.put(frame, account); deviceIdentity.put(body.getString("device_id"), frame);
                return ok(new JSONObject().put("registered", true));
            }
            case "release-device": {
                String frame = deviceIdentity.get(body.getString("device_id"));
                if (!body.optBoolean("confirm") || frame == null || !account.equals(identities.get(frame))) return error(404, "Ese wearable no está vinculado a tu cuenta.");
                identities.remove(frame); deviceIdentity.remove(body.getString("device_id"));
                return ok(new JSONObject().put("released", true));
            }
            case "batches": return batches(body, account);
            case "config": {
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, String> device : deviceIdentity.entrySet()) {
                    boolean owned = account.equals(identities.get(device.getValue()));
                    devices.put(new JSONObject().put("local_device_id", device.getKey()).put("owned", owned).put("automatic_schedule", new JSONObject()
                            .put("enabled", owned).put("heart_interval_seconds", 300).put("heart_duration_seconds", 15)
                            .put("oxygen_interval_seconds", 3600).put("oxygen_duration_seconds", 60).put("wellness_interval_seconds", 600)));
                }
                return ok(new JSONObject().put("schema_version", 1).put("collector_id", collectorOf(bearer))
                        .put("expires_at", Instant.now().plusSeconds(600).toString()).put("devices", devices));
            }
            case "trends": return ok(trends(account, body.getString("metric"), body.getInt("days")));
            default: return error(404, "Acción desconocida");
        }
    }

    private static String collectorOf(String token) throws Exception {
        String hash = sha256(token);
        for (JSONObject login : logins.values()) if (hash.equals(login.getString("token_hash"))) return login.getString("collector_id");
        return "";
    }

    /** Keeps the batch's events and answers the ACK: the batch id, durable, and every accepted event id. */
    private static Object[] batches(JSONObject body, String owner) throws Exception {
        if (failBatchesWith != 0) { int code = failBatchesWith; failBatchesWith = 0; return retryAfter == null ? error(code, "Falla") : new Object[]{code, new JSONObject(), retryAfter}; }
        JSONArray posted = body.getJSONArray("events"), accepted = new JSONArray();
        List<JSONObject> kept = events.computeIfAbsent(owner, key -> new ArrayList<>());
        for (int i = 0; i < posted.length(); i++) { kept.add(posted.getJSONObject(i)); accepted.put(posted.getJSONObject(i).getString("event_id")); }
        if (owner.startsWith("lab:")) labCollector.put(owner, body.getString("collector_id"));
        if (incompleteAck && accepted.length() > 0) accepted.remove(0);
        return ok(new JSONObject().put("batch_id", body.getString("batch_id")).put("durable", true).put("accepted_event_ids", accepted));
    }

    /** The lab's policy: for each device whose events arrived, the firmware they reported, capture on at the set interval. */
    private static Object[] labConfig(String bearer) throws Exception {
        String owner = "lab:" + bearer;
        if (bearer == null || !labCollector.containsKey(owner)) return error(401, "Colector desconocido");
        Map<String, String> firmware = new LinkedHashMap<>();
        for (JSONObject event : events.get(owner)) if (!event.isNull("firmware")) firmware.put(event.getString("device_id"), event.getString("firmware"));
        JSONArray devices = new JSONArray();
        for (Map.Entry<String, String> device : firmware.entrySet()) devices.put(new JSONObject().put("local_device_id", device.getKey())
                .put("validated_firmware", device.getValue()).put("capture_enabled", true).put("interval_seconds", labIntervalSeconds));
        return ok(new JSONObject().put("schema_version", 1).put("collector_id", labCollector.get(owner))
                .put("expires_at", Instant.now().plusSeconds(600).toString()).put("devices", devices));
    }

    /** Readings a day of one metric (heart or oxygen) over the last days, from the account's events. */
    private static JSONObject trends(String account, String metric, int days) throws Exception {
        String field = metric.equals("oxygen") ? "spo2_percent" : "heart_rate_bpm";
        String since = Instant.now().minusSeconds(86_400L * days).toString();
        TreeMap<String, int[]> byDay = new TreeMap<>();
        for (JSONObject event : events.getOrDefault(account, new ArrayList<>())) {
            JSONObject fields = event.getJSONObject("fields");
            if (!fields.has(field) || event.getString("received_at").compareTo(since) < 0) continue;
            int value = fields.getInt(field); int[] day = byDay.computeIfAbsent(event.getString("received_at").substring(0, 10), key -> new int[]{0, 0, Integer.MAX_VALUE, 0});
            day[0]++; day[1] += value; day[2] = Math.min(day[2], value); day[3] = Math.max(day[3], value);
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, int[]> day : byDay.entrySet()) rows.put(new JSONObject().put("date", day.getKey()).put("readings", day.getValue()[0])
                .put("average", Math.round(day.getValue()[1] / (double) day.getValue()[0])).put("min", day.getValue()[2]).put("max", day.getValue()[3]));
        return new JSONObject().put("metric", metric).put("days", rows);
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
