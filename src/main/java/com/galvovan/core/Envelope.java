/*
 * Turns a decoded device frame into a JSON event envelope, derives a batch id from a batch's event
 * ids, and checks that a server acknowledgement covers exactly the posted events. Each record gets
 * a SHA-256 fingerprint built from device, model, firmware and record bytes, so the same record
 * from the same source always yields the same value. Callers pass validateAck() the id that
 * batchId() returned for the same array they posted. digest() is the shared hashing helper.
 */
package com.galvovan.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Envelope {
    public static JSONObject frame(String collector, String device, String session,
            Protocol.Model model, String firmware, byte[] raw,
            Protocol.Decoded decoded, boolean simulated) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("schema_version", 1);
        e.put("event_id", UUID.randomUUID().toString());
        e.put("collector_id", collector);
        e.put("device_id", device);
        e.put("session_id", session);
        e.put("subject_id", JSONObject.NULL);
        e.put("assignment_id", JSONObject.NULL);
        e.put("model", model.name());
        e.put("firmware", firmware == null ? JSONObject.NULL : firmware);
        e.put("decoder_version", Protocol.VERSION);
        e.put("received_at", Instant.now().toString());
        // No inventar hora secundaria: medición sólo con reloj observado por el colector.
        boolean observedMeasurement = decoded.valid
                && (decoded.mode.equals("manual") || decoded.mode.equals("automatic")
                    || decoded.kind.equals("device_battery"));
        // measured_at reuses the exact received_at string, so both match for observed
        // measurements; every other frame leaves it null with unknown clock quality.
        e.put("measured_at", observedMeasurement ? e.getString("received_at") : JSONObject.NULL);
        e.put("clock_quality", observedMeasurement ? "collector_observed" : "unknown");
        e.put("timezone_offset", JSONObject.NULL);
        e.put("source", simulated ? "simulation" : "ble");
        e.put("quality", decoded.quality);
        e.put("acquisition_mode", decoded.mode);
        e.put("kind", decoded.kind);
        e.put("raw_hex", Protocol.hex(raw));
        e.put("fields", new JSONObject(decoded.fields));

        JSONArray records = new JSONArray();
        for (Map<String, Object> r : decoded.records) {
            JSONObject item = new JSONObject(r);
            // The base joins the fields with '|'; string concatenation writes "null" for an absent
            // firmware or a record lacking record_bytes_hex.
            String base = device + "|" + model + "|" + firmware + "|" + r.get("record_bytes_hex");
            item.put("record_fingerprint", digest(base));
            records.put(item);
        }
        e.put("records", records);
        return e;
    }

    public static String batchId(JSONArray events) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            // Each id is followed by a newline, so order matters: the same events in another order
            // give a different batch id.
            sb.append(events.getJSONObject(i).getString("event_id")).append('\n');
        }
        return digest(sb.toString());
    }

    public static void validateAck(JSONObject ack, String batchId, JSONArray posted) throws JSONException {
        // getString, getBoolean and getJSONArray throw JSONException when the ack lacks a key,
        // just like a mismatch.
        if (!batchId.equals(ack.getString("batch_id")) || !ack.getBoolean("durable")) {
            throw new JSONException("ACK not durable or wrong batch");
        }
        JSONArray accepted = ack.getJSONArray("accepted_event_ids");
        Set<String> postedIds = new HashSet<>();
        Set<String> acceptedIds = new HashSet<>();
        for (int i = 0; i < posted.length(); i++) postedIds.add(posted.getJSONObject(i).getString("event_id"));
        for (int i = 0; i < accepted.length(); i++) acceptedIds.add(accepted.getString(i));
        // The size check catches repeated ids that the set comparison alone would hide; posted
        // {a,b} with accepted [a,b,b] fails.
        if (!postedIds.equals(acceptedIds) || acceptedIds.size() != accepted.length()) {
            throw new JSONException("Incomplete ACK");
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; any digest
     * failure is rethrown unchecked.
     */
    public static String digest(String s) {
        try {
            return Protocol.hex(MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
