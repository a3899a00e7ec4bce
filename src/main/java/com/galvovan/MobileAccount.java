/*
 * Talks to a JSON-over-HTTPS API with POST requests, covering a browser-approved sign-in, token
 * revocation and wearable registration. call is the single transport: it sends the body, reads a
 * size-limited reply and turns any non-200 status into a Failure carrying the HTTP code. start
 * sends digests of a stored verifier and token and returns the URL the user must open; poll later
 * sends the verifier and binds the account once the server approves. prepare runs before each
 * upload to send logouts for pending tokens and register the selected device, and status keeps the
 * latest user-facing message.
 */
package com.galvovan;

import android.util.Base64;

import com.galvovan.core.Envelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cliente móvil de la API que vincula la telemetría nativa con la cuenta web. */
public final class MobileAccount {
  public static final String ORIGIN = "https://salud.example";
  public static final String BATCHES = ORIGIN + "/api/mobile?action=batches";
  /**
   * Written by whichever thread runs these calls and read by the collector service.
   */
  public static volatile String status = "";
  /**
   * 32 random bytes in URL-safe Base64 without padding or line breaks give a 43-character string.
   */
  public static String secret() { byte[] b = new byte[32]; new SecureRandom().nextBytes(b); return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

  /**
   * Redirects are not followed, and the body length is fixed before streaming; a 200 reply is read
   * from the input stream and any other from the error stream. An empty reply parses as an empty
   * object, so a non-200 without body throws Failure with the default message; the connection is
   * always disconnected.
   */
  private static JSONObject call(String action, JSONObject body, String token) throws Exception {
    HttpsURLConnection c = (HttpsURLConnection)new URL(ORIGIN + "/api/mobile?action=" + action).openConnection();
    try {
      c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000);
      c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
      if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      c.setDoOutput(true); c.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
      int code = c.getResponseCode();
      InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (in != null) try (InputStream source = in) {
        byte[] chunk = new byte[4096]; int n;
        while ((n = source.read(chunk)) != -1) {
          // The check runs before each write: with 16000 bytes held, a 4096-byte chunk would pass
          // 16384 and abort; trends alone may reach 262144.
          if (data.size() + n > (action.equals("trends") ? 262144 : 16384)) throw new IOException("Respuesta inválida");
          data.write(chunk, 0, n);
        }
      }
      JSONObject response = data.size() == 0 ? new JSONObject() : new JSONObject(data.toString(StandardCharsets.UTF_8.name()));
      if (code != 200) throw new Failure(code, response.optString("error", "No pudimos conectar. Volvé a intentarlo."));
      return response;
    } finally { c.disconnect(); }
  }

  public static JSONObject trends(JSONObject body, String token) throws Exception { return call("trends", body, token); }

  /**
   * When a pending login is completed by poll and the store is signed in, the account page is
   * returned without a new start; otherwise the server's authorization URL must equal the expected
   * one exactly or the sign-in is refused.
   */
  public static String start(Store store) throws Exception {
    JSONObject saved = store.pendingLogin();
    if (saved != null && poll(store) && store.signedIn()) return ORIGIN + "/mi-salud";
    JSONObject request = store.loginRequest();
    JSONObject start = new JSONObject()
        .put("login_id", request.getString("login_id"))
        .put("collector_id", request.getString("collector_id"))
        .put("challenge", Envelope.digest(request.getString("verifier")))
        .put("token_hash", Envelope.digest(request.getString("token")));
    JSONObject result = call("start", start, null);
    String url = result.getString("authorization_url"), expected = ORIGIN + "/mi-salud?mobile_login=" + request.getString("login_id");
    if (!url.equals(expected)) throw new IOException("Acceso inválido");
    status = "Confirmá tu teléfono en el navegador y volvé a la app.";
    return url;
  }

  /**
   * Returns true only after an approved reply whose collector id matches this phone and a store
   * that then reports signed in. An expired reply or a 401 cancels the pending login; any other
   * error only sets status and keeps the login pending.
   */
  public static boolean poll(Store store) {
    try {
      JSONObject login = store.pendingLogin();
      if (login == null) return false;
      JSONObject result = call("poll", new JSONObject()
          .put("login_id", login.getString("login_id"))
          .put("verifier", login.getString("verifier")), null);
      if (result.getString("status").equals("approved")) {
        if (!store.collectorId().equals(result.getString("collector_id"))) throw new IOException("Teléfono incorrecto");
        store.bindNative(login, result.getString("account_id"));
        status = "Tu cuenta está conectada. La sincronización es automática.";
        return store.signedIn();
      }
      if (result.getString("status").equals("expired")) { store.cancelLogin(); status = "El acceso venció. Tocá Iniciar sesión para continuar."; }
    } catch (Exception e) {
      status = e.getMessage();
      if (e instanceof Failure && ((Failure)e).code == 401) store.cancelLogin();
    }
    return false;
  }

  /**
   * The server must answer with released true before the store is told.
   */
  public static void release(Store store, String deviceId, String token) throws Exception {
    if (!call("release-device", new JSONObject().put("device_id", deviceId).put("confirm", true), token)
        .optBoolean("released")) throw new IOException("No se pudo desvincular el wearable");
    store.releasedDevice(deviceId, token);
  }

  /**
   * Returns at once without internet. Each pending token is sent to logout, and a 401 also marks
   * it revoked; any other failure ends the loop and skips registration. Registration runs only
   * when signed in, not rejected and a device request exists.
   */
  public static void prepare(Store store) {
    String registrationToken = "";
    try {
      if (!store.hasInternet()) return;
      JSONArray pending = store.revocations();
      for (int i = 0; i < pending.length(); i++) {
        String token = pending.getString(i);
        try { call("logout", new JSONObject(), token); store.revoked(token); }
        catch (Failure e) { if (e.code == 401) store.revoked(token); else throw e; }
      }
      if (!store.signedIn() || store.selectedRejected()) return;
      JSONObject body = store.deviceRequest();
      if (body == null) return;
      registrationToken = store.token();
      if (call("device", body, registrationToken).optBoolean("registered")) {
        store.deviceRegistered(body, registrationToken);
        status = "Wearable conectado a tu cuenta.";
      } else throw new IOException("No pudimos conectar el wearable a tu cuenta");
    } catch (Exception e) {
      status = e.getMessage();
      // registrationToken stays empty until the registration call, so a 409 from logout never
      // rejects a device; a 409 from registration marks it rejected, which the collector's sync
      // then acts on.
      if (e instanceof Failure && ((Failure)e).code == 409 && !registrationToken.isEmpty()) store.rejectSelectedDevice(registrationToken);
      if (e instanceof Failure && ((Failure)e).code == 401) { try { store.expireNative(store.token()); } catch (JSONException ignored) { } }
    }
  }

  /**
   * Carries the HTTP status so callers can branch on 401 and 409.
   */
  private static final class Failure extends IOException { final int code; Failure(int code, String message) { super(message); this.code = code; } }
}
