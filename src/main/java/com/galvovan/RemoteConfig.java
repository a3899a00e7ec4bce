/*
 * Keeps one measurement policy fetched from the server and answers per-device scheduling questions
 * from it. refresh() checks the store's endpoint and token, fetches at most once a minute,
 * validates the JSON and may revoke devices before publishing a Policy. interval() and automatic()
 * read that published Policy without network access. They return 0 or false whenever the policy is
 * missing, expired, or was fetched for a different endpoint or token. Callers therefore need
 * refresh() to run periodically before the read methods return anything useful.
 */
package com.galvovan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-memory cache of the server-provided automated measurement policy. */
public final class RemoteConfig {
    private static volatile Policy current;
    private static volatile String configuredEndpoint = "", configuredToken = "";
    private static long lastAttempt;

    /** Fetches the policy at most once per minute; signed-in sessions use the canonical config URL. */
    public static void refresh(Store store) {
        String[] config = store.connectionConfig();
        // A changed endpoint or token drops the old policy and resets the throttle, so the next
        // lines fetch immediately for the new connection.
        if (!config[0].equals(configuredEndpoint) || !config[1].equals(configuredToken)) {
            current = null;
            lastAttempt = 0;
            configuredEndpoint = config[0];
            configuredToken = config[1];
        }
        // The timestamp is set before the request, so a failed or rejected fetch also waits a full
        // minute before retrying.
        if (System.currentTimeMillis() - lastAttempt < 60_000) return;
        lastAttempt = System.currentTimeMillis();
        // Without sign-in, only endpoints ending in "/v1/batches" have a config URL, so any other
        // endpoint clears the policy.
        if (!config[0].endsWith("/v1/batches") && !store.signedIn()) { current = null; return; }
        HttpsURLConnection connection = null;
        try {
            // For example, an endpoint ending "/v1/batches" yields one ending "/v1/config" by
            // swapping the last seven characters.
            String url = store.signedIn() ? "https://collector.example/api/mobile?action=config" : config[0].substring(0, config[0].length() - "batches".length()) + "config";
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // A redirect response is not 200, so it keeps the previous policy like any other
            // unexpected status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + config[1]);
            int status = connection.getResponseCode();
            // Only an authorization rejection discards the cached policy; other errors keep it
            // until it expires.
            if (status == 401 || status == 403) { current = null; return; }
            if (status != 200) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The body is capped at 64 KiB; exceeding it throws, and the catch below keeps
                    // the previous policy.
                    if (out.size() + n > 65_536) throw new IOException("Configuration too large");
                    out.write(buffer, 0, n);
                }
            }
            JSONObject parsed = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            // A policy with another schema or for another collector is rejected rather than
            // applied.
            if (parsed.getInt("schema_version") != 1 || !store.collectorId().equals(parsed.getString("collector_id"))) {
                throw new IOException("Wrong collector");
            }
            long expires = Instant.parse(parsed.getString("expires_at")).toEpochMilli();
            // Expiry must lie in the future and no more than 20 minutes ahead, so a stored policy
            // goes stale within 20 minutes without a refresh.
            if (expires < System.currentTimeMillis() || expires > System.currentTimeMillis() + 20 * 60_000L) {
                throw new IOException("Invalid validity");
            }
            // Revocations run only when the store's own token is the one in the connection config.
            if (store.token().equals(config[1])) {
                // Devices the server reports as not owned are revoked locally.
                JSONArray scoped = parsed.getJSONArray("devices");
                for (int i = 0; i < scoped.length(); i++) {
                    JSONObject scopedDevice = scoped.getJSONObject(i);
                    if (scopedDevice.has("owned") && !scopedDevice.getBoolean("owned")) {
                        store.revokeDevice(scopedDevice.getString("local_device_id"));
                    }
                }
            }
            // The endpoint and token are recorded with the data so readers can reject it once the
            // configuration changes.
            current = new Policy(parsed, config);
        } catch (Exception ignored) {
            // A failed refresh keeps the previous policy.
        } finally { if (connection != null) connection.disconnect(); }
    }

    public static int interval(Store store, String localId, String validatedFirmware) {
        // Reading the volatile field once means every check below uses the same policy even if
        // refresh() replaces it meanwhile.
        Policy policy = current;
        if (policy == null || validatedFirmware == null) return 0;
        String[] config = store.connectionConfig();
        if (!policy.endpoint.equals(config[0]) || !policy.token.equals(config[1])) return 0;
        try {
            if (Instant.parse(policy.data.getString("expires_at")).toEpochMilli() <= System.currentTimeMillis()) return 0;
            JSONArray devices = policy.data.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (localId.equals(device.getString("local_device_id"))
                        && validatedFirmware.equals(device.optString("validated_firmware"))
                        && device.getBoolean("capture_enabled")) {
                    int seconds = device.getInt("interval_seconds");
                    // The first entry matching id, firmware and capture decides the result: 900 is
                    // returned as is, while 120 or 100000 gives 0 without checking later entries.
                    return seconds >= 300 && seconds <= 86_400 ? seconds : 0;
                }
            }
        } catch (Exception ignored) { return 0; }
        return 0;
    }

    /** Whether the current policy enables the fixed automatic schedule for this device. */
    public static boolean automatic(Store store, String localId) {
        Policy policy = current;
        // Unregistered devices never get the automatic schedule, whatever the policy says.
        if (policy == null || !store.deviceRegistered(localId)) return false;
        String[] config = store.connectionConfig();
        if (!policy.endpoint.equals(config[0]) || !policy.token.equals(config[1])) return false;
        try {
            if (Instant.parse(policy.data.getString("expires_at")).toEpochMilli() <= System.currentTimeMillis()) return false;
            JSONArray devices = policy.data.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                JSONObject schedule = device.optJSONObject("automatic_schedule");
                // Every schedule value must match exactly; for example, a heart interval of 600
                // makes the entry fail and the search continues.
                if (localId.equals(device.getString("local_device_id")) && schedule != null
                        && schedule.optBoolean("enabled")
                        && schedule.optInt("heart_interval_seconds") == 300
                        && schedule.optInt("heart_duration_seconds") == 15
                        && schedule.optInt("oxygen_interval_seconds") == 3600
                        && schedule.optInt("oxygen_duration_seconds") == 60
                        && schedule.optInt("wellness_interval_seconds") == 600) return true;
            }
        } catch (Exception ignored) { return false; }
        return false;
    }

    /**
     * Ties the parsed JSON to the endpoint and token it was fetched with.
     */
    private static final class Policy {
        final JSONObject data; final String endpoint, token;
        Policy(JSONObject data, String[] config) { this.data = data; endpoint = config[0]; token = config[1]; }
    }
}
