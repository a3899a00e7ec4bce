/*
 * Keeps the app's persistent state: a SQLite outbox of sealed events waiting for upload, a
 * metadata table for the last-sync time and per-device readings, and SharedPreferences for
 * identities, connection settings, the native sign-in and wearable registration. Callers take a
 * capture lease, append captured events under it, pull an UploadSnapshot, and acknowledge what the
 * server accepted, which deletes those rows. Sign-in runs loginRequest, then bindNative, then
 * selectNativeDevice, deviceRequest and deviceRegistered. Most device and reading methods check
 * signedIn or deviceRegistered first and do nothing when they fail. Public methods synchronize on
 * the single instance, so preference and database changes do not interleave.
 */
package com.galvovan;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.galvovan.core.CaptureGate;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that is both the database helper and the owner of every preference key, so the outbox
 * and the session settings are read and changed under one monitor.
 */
public final class Store extends SQLiteOpenHelper {
    /**
     * Set once by get and never cleared for the life of the process.
     */
    private static Store instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Every payload, token, login request and saved reading passes through seal before it is
     * stored and through open after it is read.
     */
    private final Vault vault = new Vault();
    private final CaptureGate capture = new CaptureGate();

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an activity alive; synchronized so two threads cannot build two instances.
     */
    public static synchronized Store get(Context context) {
        if (instance == null) instance = new Store(context.getApplicationContext());
        return instance;
    }

    private Store(Context context) {
        super(context, "collector.db", null, 1);
        this.context = context;
        prefs = context.getSharedPreferences("collector", Context.MODE_PRIVATE);
        // The ownership_v1 flag is written in the same commit as the reset, so the reset runs at
        // most once per install, even across restarts.
        if (!prefs.getBoolean("ownership_v1", false)) {
            // One-time reset: drop the registered device and request a new registration for the selected one.
            SharedPreferences.Editor editor = prefs.edit().putBoolean("ownership_v1", true).remove("registered_device");
            // A fresh request id is queued only when a wearable was selected before, so
            // deviceRequest can ask the server to register it again.
            if (!prefs.getString("selected_device", "").isEmpty()) {
                editor.putString("device_request", UUID.randomUUID().toString());
            }
            editor.commit();
        }
    }

    /** Opens a capture lease; guarded by the Store monitor. */
    public synchronized long beginCapture() {
        // Taken under the Store monitor so a lease cannot start while appendCaptured or configure
        // is running.
        return capture.begin();
    }

    /** Closes a capture lease. */
    public synchronized void endCapture(long lease) {
        capture.end(lease);
    }

    /** Persists an event only if its capture lease is still accepted. */
    public synchronized void appendCaptured(JSONObject event, long lease) throws JSONException {
        // Events whose lease is no longer accepted are dropped without error, so a capture that
        // outlives a logout or a configuration change writes nothing.
        if (capture.accepts(lease)) append(event);
    }

    /**
     * Takes the current endpoint, token and pending events (up to 200000 bytes) under one lock.
     */
    public synchronized UploadSnapshot uploadSnapshot(int limit) throws JSONException {
        // At most limit rows are read and opened first, so the byte cap below only trims inside
        // that window.
        JSONArray remaining = pending(limit);
        JSONArray events = new JSONArray();
        int planned = 0;
        for (int i = 0; i < remaining.length(); i++) {
            JSONObject event = remaining.getJSONObject(i);
            int bytes = event.toString().getBytes(StandardCharsets.UTF_8).length;
            // The cap counts the UTF-8 bytes of the plain JSON, not the sealed size kept in the
            // bytes column. The loop stops at the first event that would cross 200000, so the
            // batch is always a prefix in seq order. For example, events of 120000 and 90000 bytes
            // give a batch of just the first one. A head event over the cap goes alone, so the
            // queue still drains.
            if (planned + bytes > 200000 && events.length() > 0) break;
            events.put(event);
            planned += bytes;
        }
        // Endpoint and token are read under the same lock as the events, so a concurrent configure
        // cannot pair this batch with other settings.
        return new UploadSnapshot(endpoint(), token(), events);
    }

    /** True when the active network reports validated internet access. */
    public boolean hasInternet() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Null when there is no ConnectivityManager or the active network reports no capabilities;
        // both cases read as no internet.
        NetworkCapabilities network = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return network != null
                && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // seq keeps insertion order for pending and export, and the UNIQUE id makes a second
        // insert of the same event_id fail.
        db.execSQL("CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, payload TEXT NOT NULL, bytes INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only schema version 1 exists, so any version change stops the open instead of keeping
        // tables of unknown shape.
        throw new IllegalStateException("Migration required");
    }

    public synchronized String collectorId() {
        return stableId("collector_id");
    }

    public synchronized String deviceId(String address, String model) {
        // Keys look like device_, then the model, an underscore and the address; rememberedDevice
        // and releasedDevice parse or match this prefix, so the format must stay in step with
        // them.
        return stableId("device_" + model + "_" + address);
    }

    /**
     * Generates a UUID the first time a key is asked for and returns the stored one afterwards; a
     * failed commit throws, so an id is never handed out without being saved.
     */
    private String stableId(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            if (!prefs.edit().putString(key, value).commit()) throw new IllegalStateException("No se pudo guardar la identidad");
        }
        return value;
    }

    public synchronized void append(JSONObject event) throws JSONException {
        String payload = vault.seal(event.toString());
        // The quota counts the sealed string's length in chars, not the plain JSON size.
        int size = payload.length();
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COALESCE(SUM(bytes),0) FROM outbox", null)) {
            cursor.moveToFirst();
            // The limit is 52428800; with 52428000 already queued, a 1000-char payload gives
            // 52429000 and is refused before any insert.
            if (cursor.getLong(0) + size > 50L * 1024 * 1024) {
                throw new IllegalStateException("Cola llena (50 MB). Sincronice o exporte antes de continuar");
            }
        }
        ContentValues values = new ContentValues();
        // getString throws JSONException when event_id is missing, and insertOrThrow throws on a
        // repeated id, so duplicates never enter the queue.
        values.put("id", event.getString("event_id"));
        values.put("payload", payload);
        values.put("bytes", size);
        db.insertOrThrow("outbox", null, values);
    }

    public synchronized JSONArray pending(int limit) throws JSONException {
        JSONArray events = new JSONArray();
        // Ordered by seq, so the oldest events come first, and uploadSnapshot's prefix rule keeps
        // that order.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM outbox ORDER BY seq LIMIT ?", new String[]{String.valueOf(limit)})) {
            while (cursor.moveToNext()) events.put(new JSONObject(vault.open(cursor.getString(0))));
        }
        return events;
    }

    /**
     * Rows are deleted by event_id, so ids no longer queued are skipped quietly; last_sync is
     * stamped in the same transaction, even when nothing matched, and any failure rolls everything
     * back.
     */
    public synchronized void acknowledge(JSONArray events) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < events.length(); i++) {
                db.delete("outbox", "id=?", new String[]{events.getJSONObject(i).getString("event_id")});
            }
            ContentValues values = new ContentValues();
            values.put("name", "last_sync");
            values.put("value", Instant.now().toString());
            db.insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized long count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    public synchronized String lastSync() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM metadata WHERE name='last_sync'", null)) {
            // Without a last_sync row, the fixed text is returned instead of a timestamp.
            return cursor.moveToFirst() ? cursor.getString(0) : "Sin envíos confirmados";
        }
    }

    /** Streams decrypted events, one per line, without holding the whole queue in memory. */
    public synchronized void export(OutputStream output) throws IOException {
        // Reads in seq order and leaves the rows in place; only acknowledge removes them.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM outbox ORDER BY seq", null)) {
            while (cursor.moveToNext()) {
                output.write((vault.open(cursor.getString(0)) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public synchronized void configure(String endpoint, String token) {
        // An empty endpoint skips validation, so it clears the connection and the token is stored
        // as given.
        if (!endpoint.isEmpty()) {
            URI safeUrl = URI.create(endpoint);
            if (!"https".equals(safeUrl.getScheme())
                    || safeUrl.getHost() == null
                    || safeUrl.getUserInfo() != null
                    || safeUrl.getFragment() != null
                    || safeUrl.getQuery() != null) {
                throw new IllegalArgumentException("Use una URL HTTPS sin credenciales, consulta ni fragmento");
            }
            // The token may hold only printable ASCII from 0x21 to 0x7E, so spaces and control
            // characters are refused.
            if (token.trim().isEmpty() || !token.matches("[\\x21-\\x7E]+")) {
                throw new IllegalArgumentException("Ingrese un token ASCII sin espacios");
            }
        }
        // Compares with the stored values before they are overwritten, so this call must stay
        // ahead of the commit below.
        capture.requireConfigurationChange(
                !endpoint.equals(endpoint()) || !token.equals(token()), count());
        // Endpoint and token are committed together in one edit.
        if (!prefs.edit().putString("endpoint", endpoint).putString("token", vault.seal(token)).commit()) {
            throw new IllegalStateException("Error al guardar configuración");
        }
    }

    public String endpoint() { return prefs.getString("endpoint", ""); }
    public String token() {
        String value = prefs.getString("token", "");
        // An empty stored value means no token and is returned without calling open.
        return value.isEmpty() ? "" : vault.open(value);
    }

    /**
     * Reads both values under the monitor so the pair matches one configure or bindNative commit.
     */
    public synchronized String[] connectionConfig() {
        return new String[]{endpoint(), token()};
    }

    public synchronized boolean nativeAccount() {
        return prefs.getBoolean("native_account", false);
    }

    public synchronized boolean signedIn() {
        // The native flag survives logout while the token is cleared, so this is what turns the
        // session off.
        return nativeAccount() && !token().isEmpty();
    }

    public synchronized String accountId() {
        return prefs.getString("account_id", "");
    }

    public synchronized JSONObject loginRequest() throws JSONException {
        String encrypted = prefs.getString("login_request", "");
        // A pending request is reused until bindNative or cancelLogin removes it, so retries keep
        // the same login_id and secrets.
        if (!encrypted.isEmpty()) return new JSONObject(vault.open(encrypted));
        JSONObject request = new JSONObject()
                .put("login_id", UUID.randomUUID().toString())
                .put("collector_id", collectorId())
                .put("verifier", MobileAccount.secret())
                .put("token", MobileAccount.secret());
        if (!prefs.edit().putString("login_request", vault.seal(request.toString())).commit()) {
            throw new IllegalStateException("No se pudo iniciar el acceso");
        }
        return request;
    }

    public synchronized JSONObject pendingLogin() throws JSONException {
        String encrypted = prefs.getString("login_request", "");
        return encrypted.isEmpty() ? null : new JSONObject(vault.open(encrypted));
    }

    public synchronized void cancelLogin() {
        prefs.edit().remove("login_request").commit();
    }

    public synchronized void bindNative(JSONObject request, String accountId) throws JSONException {
        JSONObject active = pendingLogin();
        // A response whose login_id differs from the pending request is ignored without error.
        if (active == null || !active.getString("login_id").equals(request.getString("login_id"))) return;
        // Once an account id is stored, only that account can bind again on this phone.
        if (!accountId().isEmpty() && !accountId().equals(accountId)) {
            throw new IllegalStateException("Este teléfono tiene datos de otra cuenta. Usá la cuenta original.");
        }
        // A non-native endpoint that still has queued events blocks the switch, since those events
        // would go to the new endpoint.
        if (!endpoint().isEmpty() && !nativeAccount() && count() > 0) {
            throw new IllegalStateException("Primero sincronizá los registros con su servidor original.");
        }
        // Account, fixed endpoint, sealed token and removal of the pending request are written in
        // one commit.
        if (!prefs.edit().putBoolean("native_account", true)
                .putString("account_id", accountId)
                .putString("endpoint", "https://collector-api.example/api/mobile?action=batches")
                .putString("token", vault.seal(request.getString("token")))
                .remove("login_request").commit()) {
            throw new IllegalStateException("No se pudo guardar la sesión");
        }
        String selected = prefs.getString("selected_device", "");
        if (!selected.isEmpty()) {
            // Runs the selection again now that signedIn is true; it returns early only if the
            // device is already registered, and otherwise queues a new registration request.
            selectNativeDevice(selected, prefs.getString("selected_model", ""));
        }
    }

    /** Selects a wearable and starts a new registration request unless it is already registered. */
    public synchronized void selectNativeDevice(String deviceId, String model) {
        // Returns early only when device, model and registration all match already; any other case
        // resets the rejection and registration and issues a new request id.
        if (deviceId.equals(selectedDevice())
                && model.equals(prefs.getString("selected_model", ""))
                && deviceRegistered(deviceId)) return;
        if (!prefs.edit().remove("rejected_device")
                .putString("selected_device", deviceId)
                .putString("selected_model", model)
                .putString("device_request", UUID.randomUUID().toString())
                .remove("registered_device").commit()) {
            throw new IllegalStateException("No se pudo guardar el wearable");
        }
    }

    /** Registration request for the selected device, or null when signed out, not pending or without identity frame. */
    public synchronized JSONObject deviceRequest() throws JSONException {
        // Null while signed out or when no registration request is pending.
        if (!signedIn() || prefs.getString("device_request", "").isEmpty()) return null;
        String frame = prefs.getString("identity:" + selectedDevice(), "");
        // Null until identifyDevice has cached a frame for the selected device.
        if (frame.isEmpty()) return null;
        return new JSONObject()
                .put("identity_frame", frame)
                .put("device_id", prefs.getString("selected_device", ""))
                .put("model", prefs.getString("selected_model", ""))
                .put("request_id", prefs.getString("device_request", ""));
    }

    /** Caches a device's identity frame without treating it as a registration. */
    public synchronized void identifyDevice(String deviceId, String frame) {
        // Accepts a frame of "22" followed by 6 to 63 hex byte pairs, so 14 to 128 chars in all;
        // chars 2 to 14 are the first six bytes, and all-zero or all-f values are refused.
        if (!frame.matches("(?i)22([a-f0-9]{2}){6,63}")
                || frame.substring(2, 14).matches("(?i)(000000000000|ffffffffffff)")) return;
        String previous = prefs.getString("identity:" + deviceId, "");
        // A frame whose first six bytes differ from the cached ones removes the cache instead of
        // storing the new frame; a second call then caches it.
        if (!previous.isEmpty() && !previous.substring(2, 14).equalsIgnoreCase(frame.substring(2, 14))) {
            // A changed identity drops the cached frame, and the registration when it is this device's.
            SharedPreferences.Editor editor = prefs.edit().remove("identity:" + deviceId);
            if (deviceId.equals(prefs.getString("registered_device", ""))) editor.remove("registered_device");
            editor.commit();
            return;
        }
        prefs.edit().putString("identity:" + deviceId, frame).commit();
    }

    /** Applies only when the credential matches the active token. */
    public synchronized void rejectSelectedDevice(String credential) {
        // A credential that is not the active token, such as one from a session already logged
        // out, leaves everything unchanged.
        if (!signedIn() || !token().equals(credential)) return;
        // Marks the selected device rejected, drops its registration and turns off resuming for
        // this account.
        prefs.edit().putString("rejected_device", selectedDevice())
                .remove("registered_device").putBoolean("resume:" + accountId(), false).commit();
    }

    public synchronized boolean selectedRejected() {
        // Only the rejected device counts; selectNativeDevice clears the mark when another device
        // or model is chosen.
        return !selectedDevice().isEmpty() && selectedDevice().equals(prefs.getString("rejected_device", ""));
    }

    public synchronized void revokeDevice(String deviceId) {
        // Does nothing unless deviceId is the registered one.
        if (deviceId.equals(prefs.getString("registered_device", ""))) {
            prefs.edit().remove("registered_device").commit();
        }
    }

    /** Forgets the selected device when the credential and device match the active session. */
    public synchronized void releasedDevice(String deviceId, String credential) {
        // Needs the active token and the selected device; any mismatch returns without changes.
        if (!signedIn() || !token().equals(credential) || !selectedDevice().equals(deviceId)) return;
        SharedPreferences.Editor editor = prefs.edit()
                .remove("selected_device").remove("selected_model")
                .remove("registered_device").remove("device_request")
                .putBoolean("resume:" + accountId(), false);
        // Also forget the stable ids that map to this device.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Matches stableId entries whose stored value is this id, so a later deviceId call for
            // that address creates a new id.
            if (entry.getKey().startsWith("device_") && deviceId.equals(entry.getValue())) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    /** Marks the device as registered if the request id matches the pending one for the active session. */
    public synchronized void deviceRegistered(JSONObject request, String credential) throws JSONException {
        // A response for an older request_id is ignored, so only the latest selection can become
        // registered.
        if (!signedIn() || !token().equals(credential)
                || !prefs.getString("device_request", "").equals(request.getString("request_id"))) return;
        prefs.edit().putString("registered_device", request.getString("device_id"))
                .remove("device_request").commit();
    }

    public synchronized boolean deviceRegistered(String deviceId) {
        // Registration counts only while signed in, so every check built on it fails after logout.
        return signedIn() && deviceId.equals(prefs.getString("registered_device", ""));
    }

    public synchronized String selectedDevice() {
        // Empty while signed out, even though selected_device is kept in the preferences.
        return signedIn() ? prefs.getString("selected_device", "") : "";
    }

    private String automaticKey(String deviceId) {
        // Scoped to the account and the device, so each account keeps its own setting for the same
        // wearable.
        return "automatic:" + accountId() + ":" + deviceId;
    }

    public synchronized boolean automaticEnabled(String deviceId) {
        // Defaults to true for a registered device that has never been set.
        return deviceRegistered(deviceId) && prefs.getBoolean(automaticKey(deviceId), true);
    }

    public synchronized void automaticEnabled(String deviceId, boolean enabled) {
        // Ignored for a device that is not registered, so no setting is saved ahead of
        // registration.
        if (!deviceRegistered(deviceId)) return;
        if (!prefs.edit().putBoolean(automaticKey(deviceId), enabled).commit()) {
            throw new IllegalStateException("No se pudo guardar el ajuste");
        }
    }

    public synchronized boolean historyOwned(String deviceId) {
        // Defaults to false until confirmHistory writes the flag for this account and device.
        return deviceRegistered(deviceId)
                && prefs.getBoolean("history-owner:" + accountId() + ":" + deviceId, false);
    }

    /** Records that the account confirmed ownership of this device's history. */
    public synchronized void confirmHistory(String deviceId) {
        if (!deviceRegistered(deviceId)) throw new IllegalStateException("Esperá la conexión a tu cuenta");
        if (!prefs.edit().putBoolean("history-owner:" + accountId() + ":" + deviceId, true).commit()) {
            throw new IllegalStateException("No se pudo guardar la confirmación");
        }
    }

    public synchronized void resumeConnection(boolean enabled) {
        // Stored per account; rememberedDevice reads an unset flag as true.
        prefs.edit().putBoolean("resume:" + accountId(), enabled).commit();
    }

    /** Address and model of the selected wearable, if resuming is enabled for the signed-in account. */
    public synchronized String[] rememberedDevice() {
        // Null while signed out or when resuming is turned off for this account.
        if (!signedIn() || !prefs.getBoolean("resume:" + accountId(), true)) return null;
        String selected = selectedDevice();
        if (selected.isEmpty()) return null;
        // Looks for a stableId key whose value is the selected id and takes the model and address
        // back out of it; only the V8 and X3 prefixes are tried, so other models give null.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!selected.equals(entry.getValue())) continue;
            for (String model : new String[]{"V8", "X3"}) {
                String prefix = "device_" + model + "_";
                if (key.startsWith(prefix)) {
                    return new String[]{key.substring(prefix.length()), model};
                }
            }
        }
        return null;
    }

    public synchronized JSONObject latestReadings(String deviceId) throws JSONException {
        if (!signedIn()) return new JSONObject();
        // The metadata name scopes readings by account and device, so another account's readings
        // stay out of view.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM metadata WHERE name=?",
                new String[]{"latest:" + accountId() + ":" + deviceId})) {
            return cursor.moveToFirst() ? new JSONObject(vault.open(cursor.getString(0))) : new JSONObject();
        }
    }

    public synchronized void saveLatestReadings(String deviceId, String model, String heart, long heartAt,
                                                String oxygen, long oxygenAt) throws JSONException {
        // Skips devices that are not registered and calls where neither timestamp is positive.
        if (!deviceRegistered(deviceId) || (heartAt <= 0 && oxygenAt <= 0)) return;
        JSONObject current = latestReadings(deviceId);
        // Do not let an older reading replace a newer stored one.
        if (current.optLong("heartAt", 0) > heartAt) {
            heartAt = current.getLong("heartAt");
            heart = current.getString("heart");
        }
        if (current.optLong("oxygenAt", 0) > oxygenAt) {
            oxygenAt = current.getLong("oxygenAt");
            oxygen = current.getString("oxygen");
        }
        JSONObject latest = new JSONObject()
                .put("model", model)
                .put("heart", heart).put("heartAt", heartAt)
                .put("oxygen", oxygen).put("oxygenAt", oxygenAt);
        ContentValues values = new ContentValues();
        values.put("name", "latest:" + accountId() + ":" + deviceId);
        values.put("value", vault.seal(latest.toString()));
        // name is the primary key, so CONFLICT_REPLACE keeps one row per account and device.
        getWritableDatabase().insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized JSONObject wellness(String deviceId) throws JSONException {
        if (!signedIn()) return new JSONObject();
        String name = "wellness:" + accountId() + ":" + deviceId;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM metadata WHERE name=?", new String[]{name})) {
            return cursor.moveToFirst() ? new JSONObject(vault.open(cursor.getString(0))) : new JSONObject();
        }
    }

    public synchronized void saveWellness(String deviceId, JSONObject value) {
        // Wellness data for a device that is not registered is dropped without error.
        if (!deviceRegistered(deviceId)) return;
        ContentValues values = new ContentValues();
        values.put("name", "wellness:" + accountId() + ":" + deviceId);
        values.put("value", vault.seal(value.toString()));
        getWritableDatabase().insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Clears the session token and returns the previous one. */
    public synchronized String logoutNative() throws JSONException {
        String previous = token();
        // The capture gate is invalidated before the token changes, so leases opened under this
        // session stop being accepted.
        capture.invalidate();
        if (!previous.isEmpty()) {
            // Keep the old credential in the revocation list before clearing it.
            JSONArray credentials = revocations();
            credentials.put(previous);
            if (!prefs.edit().putString("revocations", vault.seal(credentials.toString())).commit()) {
                throw new IllegalStateException("No se pudo cerrar la sesión");
            }
        }
        // Endpoint, account_id, native_account and selected_device are kept, so the same account
        // can sign in again and pick up the same device.
        if (!prefs.edit().putString("token", "").remove("login_request").remove("registered_device").commit()) {
            throw new IllegalStateException("No se pudo cerrar la sesión");
        }
        return previous;
    }

    /** Credentials of logged-out sessions, stored encrypted. */
    public synchronized JSONArray revocations() throws JSONException {
        String encrypted = prefs.getString("revocations", "");
        // Empty when nothing has been revoked or when revoked has removed every entry.
        return encrypted.isEmpty() ? new JSONArray() : new JSONArray(vault.open(encrypted));
    }

    /** Logs out if the credential is the active token. */
    public synchronized void expireNative(String credential) throws JSONException {
        // Logs out only when the expired credential is the active token, so a stale expiry cannot
        // end a newer session.
        if (signedIn() && token().equals(credential)) logoutNative();
    }

    /** Removes the given credential from the revocation list. */
    public synchronized void revoked(String acceptedCredential) throws JSONException {
        // Rebuilds the list without every copy of the accepted credential and seals it again, even
        // when nothing was removed.
        JSONArray credentials = revocations();
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < credentials.length(); index++) {
            if (!credentials.getString(index).equals(acceptedCredential)) {
                remaining.put(credentials.getString(index));
            }
        }
        prefs.edit().putString("revocations", vault.seal(remaining.toString())).commit();
    }

    /** Endpoint, token and events taken together for one upload. */
    public static final class UploadSnapshot {
        public final String endpoint;
        public final String token;
        public final JSONArray events;

        private UploadSnapshot(String endpoint, String token, JSONArray events) {
            this.endpoint = endpoint;
            this.token = token;
            this.events = events;
        }
    }
}
