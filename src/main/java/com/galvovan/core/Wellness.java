/*
 * Keeps the ring's activity and sleep history in two sorted maps, filled from a saved JSON
 * snapshot or from decoded history packets via merge, and written back in the same shape by saved
 * so the two round-trip. put bounds each map by evicting the smallest keys. summary turns the
 * records into newest-first day rows and up to seven night rows, expanding sleep samples to
 * per-minute stages and grouping them into noon-to-noon nights.
 */
package com.galvovan.core;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Merges bounded wellness history and estimates display stages. */
public final class Wellness {
    private final TreeMap<String, JSONObject> activity = new TreeMap<>();
    private final TreeMap<String, JSONObject> sleep = new TreeMap<>();
    /**
     * Each flag holds the end marker of the latest merged batch of its kind and stays false until
     * a batch or snapshot sets it.
     */
    private boolean activityComplete;
    private boolean sleepComplete;

    public Wellness() {}
    public Wellness(JSONObject saved) throws JSONException {
        for (String kind : new String[] {"activity", "sleep"}) {
            JSONArray records = saved.optJSONArray(kind);
            if (records == null) continue;
            // Loading goes through put, so a snapshot over the caps is trimmed and repeated keys
            // collapse to the last one; a missing array is skipped.
            for (int i = 0; i < records.length(); i++) put(kind, records.getJSONObject(i));
        }
        activityComplete = saved.optBoolean("activity_complete");
        sleepComplete = saved.optBoolean("sleep_complete");
    }

    public void merge(Protocol.Decoded decoded) throws JSONException {
        if (!decoded.valid) return;
        // Only the two history kinds are stored; any other kind, like an invalid packet, leaves
        // the state unchanged.
        String kind = decoded.kind.equals("history_activity") ? "activity"
                : decoded.kind.equals("history_sleep") ? "sleep" : "";
        if (kind.isEmpty()) return;
        for (Map<String, Object> payload : decoded.records) put(kind, new JSONObject(payload));
        if (kind.equals("activity")) activityComplete = decoded.end;
        else sleepComplete = decoded.end;
    }

    private void put(String kind, JSONObject record) throws JSONException {
        if (kind.equals("activity")) {
            // A record with an existing date replaces it, and dropping the smallest key keeps at
            // most 30 days.
            activity.put(record.getString("date_local"), record);
            while (activity.size() > 30) activity.pollFirstEntry();
        } else {
            // Putting the unit in the key lets a 1-minute and a 5-minute record with the same
            // start coexist; at most 400 are kept.
            sleep.put(record.getString("start_local") + "/" + record.getInt("unit_minutes"), record);
            while (sleep.size() > 400) sleep.pollFirstEntry();
        }
    }

    public JSONObject saved() throws JSONException {
        return new JSONObject().put("activity", new JSONArray(activity.values()))
                .put("sleep", new JSONArray(sleep.values()))
                .put("activity_complete", activityComplete)
                .put("sleep_complete", sleepComplete);
    }

    /** Maps a raw sleep value to a stage: 1 deep, 2 light, 3 REM, 4 awake. */
    public static int stage(int raw, int unitMinutes) {
        if (unitMinutes == 1)
            return raw == 1 ? 1 : raw == 2 ? 2 : raw == 3 ? 3 : 4;
        if (unitMinutes != 5)
            throw new IllegalArgumentException("Unsupported sleep unit");
        // Five-minute samples are scaled to movement per minute: raw up to 10 is deep, up to 40
        // light, up to 100 REM, above that awake. Any other unit throws, which also aborts
        // summary.
        double movement = raw / 5.0;
        if (movement <= 2) return 1;
        if (movement <= 8) return 2;
        if (movement <= 20) return 3;
        return 4;
    }

    public JSONObject summary() throws JSONException {
        JSONObject result = new JSONObject()
                .put("quality", "vendor_estimate")
                .put("clock_quality", "timezone_unknown")
                .put("activity_complete", activityComplete)
                .put("sleep_complete", sleepComplete);
        JSONArray days = new JSONArray();
        for (JSONObject day : activity.descendingMap().values()) days.put(day);
        result.put("days", days);

        TreeMap<LocalDateTime, int[]> minuteStages = new TreeMap<>();
        for (JSONObject record : sleep.values()) {
            LocalDateTime start = LocalDateTime.parse(record.getString("start_local"))
                    .truncatedTo(ChronoUnit.MINUTES);
            int unit = record.getInt("unit_minutes");
            JSONArray values = record.getJSONArray("sleep_values");
            for (int i = 0; i < values.length(); i++) {
                for (int offset = 0; offset < unit; offset++) {
                    // Sample i covers minutes i*unit through i*unit+unit-1 after start, so with
                    // unit 5 sample 2 fills minutes 10 to 14; with equal units the record later in
                    // key order wins.
                    LocalDateTime minute = start.plusMinutes((long) i * unit + offset);
                    int[] current = minuteStages.get(minute);
                    // A finer (or equal) unit replaces an existing coarser estimate
                    if (current == null || unit <= current[1])
                        minuteStages.put(minute, new int[] {stage(values.getInt(i), unit), unit});
                }
            }
        }
        // Each night runs noon to noon and is keyed by the date of its morning
        TreeMap<String, TreeMap<LocalDateTime, Integer>> nights = new TreeMap<>();
        for (Map.Entry<LocalDateTime, int[]> entry : minuteStages.entrySet()) {
            // Shifting back 12 hours and adding a day puts 23:30 under the next date, while 03:00
            // and 11:59 stay under their own date.
            String day = entry.getKey().minusHours(12).toLocalDate().plusDays(1).toString();
            nights.computeIfAbsent(day, ignored -> new TreeMap<>()).put(entry.getKey(), entry.getValue()[0]);
        }
        JSONArray nightRows = new JSONArray();
        for (Map.Entry<String, TreeMap<LocalDateTime, Integer>> night : nights.descendingMap().entrySet()) {
            // The cap is checked before each night, so nights skipped below for having no
            // non-awake minute do not count toward the seven.
            if (nightRows.length() == 7) break;
            TreeMap<LocalDateTime, Integer> stages = night.getValue();
            LocalDateTime start = null;
            LocalDateTime end = null;
            // The night is trimmed to its first and last non-awake minute, dropping leading and
            // trailing awake minutes.
            for (Map.Entry<LocalDateTime, Integer> epoch : stages.entrySet()) {
                if (epoch.getValue() != 4) {
                    if (start == null) start = epoch.getKey();
                    end = epoch.getKey();
                }
            }
            if (start == null) continue;
            int[] minutes = new int[5];
            int missing = 0;
            int episodes = 0;
            int previous = 0;
            JSONArray timeline = new JSONArray();
            for (LocalDateTime cursor = start; !cursor.isAfter(end); cursor = cursor.plusMinutes(1)) {
                // Minutes inside the span with no sample appear as 0 in the timeline and count as
                // missing.
                int value = stages.getOrDefault(cursor, 0);
                timeline.put(value);
                if (value == 0) missing++; else minutes[value]++;
                // Each switch into awake from any other value, a gap included, starts a new
                // episode.
                if (value == 4 && previous != 4) episodes++;
                previous = value;
            }
            nightRows.put(new JSONObject()
                    .put("date_local", night.getKey())
                    .put("start_local", start.toString())
                    .put("end_local", end.plusMinutes(1).toString())
                    .put("asleep_minutes", minutes[1] + minutes[2] + minutes[3])
                    .put("deep_minutes", minutes[1])
                    .put("light_minutes", minutes[2])
                    .put("rem_minutes", minutes[3])
                    .put("awake_minutes", minutes[4])
                    .put("missing_minutes", missing)
                    .put("awake_episodes", episodes)
                    .put("timeline", timeline));
        }
        return result.put("nights", nightRows);
    }
}
