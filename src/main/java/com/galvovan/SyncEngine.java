/*
 * Uploads events held in a Store to its configured HTTPS endpoint, up to 50 per run, and publishes
 * progress through the volatile state and status pair that other threads can read. Each run holds
 * one static lock, so only one upload is in flight and the static retry fields are updated by one
 * thread at a time. Those fields keep the failure count, the backoff time, the server-imposed wait
 * and any paused fault across calls, and all of them are cleared when the endpoint or token
 * changes. A 200 reply whose acknowledgement passes validation hands the events to
 * store.acknowledge. Any exception is mapped to a SyncPolicy fault, which decides the backoff,
 * whether automatic runs pause, and the state shown.
 */
package com.galvovan;

import com.galvovan.core.Envelope;
import com.galvovan.core.SyncPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncEngine {
    private static final Object LOCK = new Object();
    /**
     * state is a short code (unconfigured, idle, offline, pending, sending, confirmed, access,
     * attention) and status the matching user text; show writes both, but a reader may see one
     * updated before the other.
     */
    public static volatile String status = "Preparando sincronización";
    public static volatile String state = "initial";
    /**
     * Consecutive failures, capped at 6 in the catch block and passed to backoffMillis; it returns
     * to 0 after a confirmed upload or a change of server or token.
     */
    private static int failures;
    /**
     * Epoch millis before which automatic runs return without sending; Long.MAX_VALUE after a
     * non-retryable fault, so only a manual run or a new endpoint or token sends again.
     */
    private static long nextAttempt;
    /**
     * Set only for LIMIT faults from the Retry-After header; unlike nextAttempt it also blocks
     * manual runs.
     */
    private static long serverWaitUntil;
    /**
     * Non-null only while the last fault was non-retryable, so its message can be shown again each
     * time an automatic run is held back.
     */
    private static SyncPolicy.Fault pausedFault;
    private static String lastEndpoint = "";
    private static String lastToken = "";

    private static void show(String nextState, String text) { state = nextState; status = text; }

    public static void run(Store store, boolean manual) {
        synchronized (LOCK) {
            HttpsURLConnection c = null;
            try {
                // Endpoint, token and events come from one snapshot, and the request later uses
                // exactly these values.
                Store.UploadSnapshot batch = store.uploadSnapshot(50);
                boolean sameSource = batch.endpoint.equals(lastEndpoint);
                boolean sameToken = batch.token.equals(lastToken);
                // A new server or account starts with a clean retry state.
                if (!sameSource || !sameToken) {
                    lastEndpoint = batch.endpoint; lastToken = batch.token;
                    nextAttempt = 0; serverWaitUntil = 0; failures = 0; pausedFault = null;
                }
                // Checked before the event count, so an unconfigured setup reports unconfigured
                // even when nothing is queued.
                if (batch.endpoint.isEmpty() || (store.nativeAccount() && batch.token.isEmpty())) {
                    show("unconfigured", "Iniciá sesión para sincronizar. Tus registros siguen guardados en este teléfono.");
                    return;
                }
                JSONArray events = batch.events;
                if (events.length() == 0) {
                    show("idle", store.lastSync().equals("Sin envíos confirmados")
                            ? "Sin datos pendientes. Todavía no hay un envío confirmado."
                            : "Sin datos pendientes. El último envío fue confirmado por el servidor.");
                    return;
                }
                if (!store.hasInternet()) { show("offline", SyncPolicy.Fault.NETWORK.message); return; }
                long now = System.currentTimeMillis();
                if (now < serverWaitUntil) { show("pending", SyncPolicy.Fault.LIMIT.title + ". " + SyncPolicy.Fault.LIMIT.message); return; }
                // A manual run skips the backoff; during a retryable backoff an automatic run
                // returns silently and leaves the previous status in place.
                if (!manual && now < nextAttempt) {
                    if (pausedFault != null) {
                        show(pausedFault == SyncPolicy.Fault.ACCESS ? "access" : "attention", pausedFault.title + ". " + pausedFault.message);
                    }
                    return;
                }

                show("sending", "Enviando datos guardados. Esperando confirmación del servidor…");
                // The same id goes in the body and in the Idempotency-Key header, and validateAck
                // checks the acknowledgement against it.
                String batchId = Envelope.batchId(events);
                JSONObject payload = new JSONObject()
                        .put("schema_version", 1)
                        .put("collector_id", store.collectorId())
                        .put("batch_id", batchId)
                        .put("events", events);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

                // Skip the upload if the native session changed while the batch was being prepared.
                if (store.nativeAccount() && !batch.token.equals(store.token())) { show("pending", "La sesión cambió durante el envío. Tus registros siguen guardados en este teléfono."); return; }
                c = (HttpsURLConnection) new URL(batch.endpoint).openConnection();
                c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
                // With redirects off, a 3xx reply is a non-200 code and becomes an HttpFailure, so
                // the body and bearer token go only to the configured URL.
                c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + batch.token);
                c.setRequestProperty("Idempotency-Key", batchId);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
                int code = c.getResponseCode();
                // Only 200 counts as success; the raw Retry-After header, null when absent,
                // travels with the failure.
                if (code != 200) throw new HttpFailure(code, c.getHeaderField("Retry-After"));
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the acknowledgement at 64 KiB: with 63,000 bytes buffered, a
                        // 4,096-byte read gives 67,096, which is over 65,536, so the run ends with
                        // an IOException and a NETWORK fault.
                        if (response.size() + read > 65_536) throw new IOException("ACK demasiado grande");
                        response.write(buffer, 0, read);
                    }
                }
                JSONObject ack = new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
                // Validation comes before acknowledge, so a bad or mismatched reply leaves the
                // events stored; a JSONException from parsing is not an IOException and maps to
                // CONFIRMATION.
                Envelope.validateAck(ack, batchId, events);
                store.acknowledge(events);
                failures = 0; nextAttempt = 0; pausedFault = null;
                show("confirmed", "El servidor confirmó " + events.length() + " registros. Quedan " + store.count() + " pendientes.");
            } catch (Exception e) {
                if (e instanceof HttpFailure && ((HttpFailure) e).code == 401 && store.nativeAccount()) {
                    // lastToken equals batch.token here, since it was synced at the top of the
                    // run; a JSONException is swallowed so fault handling still runs.
                    try { store.expireNative(lastToken); } catch (JSONException ignored) {}
                }
                SyncPolicy.Fault fault;
                // HttpFailure and SSLException are both IOExceptions, so they must be tested
                // before the general IOException branch.
                if (e instanceof HttpFailure) fault = SyncPolicy.forHttp(((HttpFailure) e).code);
                else if (e instanceof SSLException) fault = SyncPolicy.Fault.CERTIFICATE;
                else if (e instanceof IOException) fault = SyncPolicy.Fault.NETWORK;
                else fault = SyncPolicy.Fault.CONFIRMATION;
                failures = Math.min(failures + 1, 6);
                // For example, a third retryable failure waits backoffMillis(3) from now, while a
                // non-retryable one waits until a manual run.
                nextAttempt = fault.retry ? System.currentTimeMillis() + SyncPolicy.backoffMillis(failures) : Long.MAX_VALUE;
                pausedFault = fault.retry ? null : fault;
                if (fault == SyncPolicy.Fault.LIMIT)
                    serverWaitUntil = System.currentTimeMillis()
                            + SyncPolicy.retryAfterMillis(((HttpFailure) e).retryAfter, System.currentTimeMillis());
                // ACCESS shows as access, CONFIGURATION and CERTIFICATE as attention, and every
                // other fault as pending.
                show(fault == SyncPolicy.Fault.ACCESS ? "access"
                                : fault == SyncPolicy.Fault.CONFIGURATION
                                || fault == SyncPolicy.Fault.CERTIFICATE ? "attention" : "pending",
                        fault.title + ". " + fault.message);
            } finally {
                // c is still null on every early return, so only a run that opened a connection
                // disconnects it.
                if (c != null) c.disconnect();
            }
        }
    }

    /**
     * IOException subclass, so when it is thrown from the try block it reaches the same handler as
     * network errors, carrying the status code and the Retry-After text.
     */
    private static final class HttpFailure extends IOException {
        final int code; final String retryAfter;
        HttpFailure(int code, String retryAfter) { super("HTTP " + code); this.code = code; this.retryAfter = retryAfter; }
    }
}
