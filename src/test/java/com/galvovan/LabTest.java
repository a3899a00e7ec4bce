/*
 * Tests the collector section of MainActivity: saving an endpoint and token, simulating and
 * exporting the queue, bench history from a stub X3 ring, and the lab policy that StubServer
 * serves through RemoteConfig. Helpers click buttons by label and poll the screen text. configure
 * fills the two EditTexts in view order, endpoint first and token second, then saves.
 */
package com.galvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.galvovan.core.Protocol;
import com.galvovan.stubs.AndroidHost;
import com.galvovan.stubs.Ring;
import com.galvovan.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LabTest {
  /**
   * HTTPS endpoint that Store.configure accepts; configureChecks adds credentials, a query or a
   * fragment to make it fail.
   */
  private static final String LAB = "https://collector.example/v1/batches";
  private AndroidHost host; private Store store; private ActivityController<MainActivity> screen;
  @Before public void setUp() throws Exception {
    host = Fresh.app(); host.online(true); store = Store.get(host.app);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
  }

  private boolean shows(String text) { return host.await(() -> Fresh.screen(screen.get()).contains(text)); }
  private void click(String label) { Fresh.button(screen.get(), label).performClick(); }
  private void configure(String endpoint, String token) {
    EditText[] fields = Fresh.views(screen.get(), EditText.class).toArray(new EditText[0]);
    fields[0].setText(endpoint); fields[1].setText(token); click("Guardar conexión");
  }
  /**
   * The stub ring advertises, the scan lists it and "Conectar X3" connects; the firmware shown on
   * the card confirms the session is up.
   */
  private Ring connectX3() {
    Ring ring = new Ring(Protocol.Model.X3, "C0:11:22:33:44:66");
    ring.advertise(); click("Buscar wearable"); click("Conectar X3");
    assertTrue(shows("Firmware 1.2.3.4"));
    return ring;
  }
  /** A minute later: RemoteConfig asks the server again. */
  private static void aMinuteLater() throws Exception { Field f = RemoteConfig.class.getDeclaredField("lastAttempt"); f.setAccessible(true); f.set(null, 0L); }

  /**
   * An http URL is refused with its reason on screen, and the HTTPS one is then stored together
   * with its token.
   */
  @Test public void savesTheConnectionAndShowsWhyOneIsRefused() {
    assertTrue(shows("Colector " + store.collectorId()));
    configure("http://collector.example/v1/batches", "lab-token");
    assertTrue(shows("Use una URL HTTPS sin credenciales, consulta ni fragmento"));
    configure(LAB, "lab-token");
    assertTrue(shows("Conexión guardada"));
    assertEquals(LAB, store.endpoint()); assertEquals("lab-token", store.token());
  }

  @Test public void simulatesAndExportsTheQueue() throws Exception {
    click("Simular");
    assertTrue(shows("Se guardaron 2 eventos SIMULADOS. No son mediciones reales."));
    assertEquals(2, store.count());
    click("Exportar");
    Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The document picked, as the documents provider serves it.
    File target = new File(host.app.getCacheDir(), "cola.jsonl");
    Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Acola.jsonl");
    // The shadow resolver serves the document URI as a cache file, and receiveResult hands it over
    // as the picker's answer, so onActivityResult writes there.
    shadowOf(host.app.getContentResolver()).registerOutputStream(document, new FileOutputStream(target));
    shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    assertTrue(shows("Cola exportada"));
    List<String> lines = Files.readAllLines(target.toPath());
    // Two simulated events give two JSON lines, each with source "simulation".
    assertEquals(2, lines.size());
    for (String line : lines) assertEquals("simulation", new JSONObject(line).getString("source"));
  }

  @Test public void benchModeDownloadsHeartAndTemperatureHistory() throws Exception {
    connectX3();
    click("Banco: encender");
    // Bench mode must be on, and the card must say so, before the history actions are tried.
    assertTrue(shows("Banco habilitado · firmware sin validar"));
    click("Histórico pulso");
    assertTrue(shows("Historial actualizado"));
    click("Histórico temperatura");
    assertTrue(host.await(() -> kinds().contains("history_temperature")));
    assertTrue(kinds().contains("history_heart"));
  }
  /**
   * Lists the kind of up to 500 pending events, space-separated; any error gives an empty string,
   * so await tries again.
   */
  private String kinds() { try { JSONArray events = store.pending(500); StringBuilder s = new StringBuilder(); for (int i = 0; i < events.length(); i++) s.append(events.getJSONObject(i).getString("kind")).append(' '); return s.toString(); } catch (Exception e) { return ""; } }

  @Test public void labUploadAndItsPolicyTurnOnPeriodicCapture() throws Exception {
    configure(LAB, "lab-token");
    connectX3();
    // Clicks "Sincronizar" on each poll until StubServer has a batch keyed by the lab token.
    assertTrue(host.await(() -> { if (!StubServer.received("lab:lab-token").isEmpty()) return true; click("Sincronizar"); return false; }));
    // Clearing lastAttempt lets this sync fetch the policy again, which turns on 5-minute capture.
    aMinuteLater(); click("Sincronizar");
    assertTrue(shows("captura NOC cada 5 min"));
    assertTrue(shows("FC 72 lpm · sin validar"));
  }

  /**
   * Store.configure refuses userinfo, a query, a fragment, a space, non-ASCII text and a blank
   * token with IllegalArgumentException, and the endpoint stays empty. While events are pending, a
   * new token fails with IllegalStateException but the same pair is accepted. After beginCapture,
   * even clearing the connection fails.
   */
  @Test public void configureChecks() throws Exception {
    for (String[] refused : new String[][]{{"https://user@collector.example/v1/batches", "t"}, {LAB + "?a=1", "t"}, {LAB + "#x", "t"}, {LAB, "con espacio"}, {LAB, "ñandú"}, {LAB, " "}}) {
      try { store.configure(refused[0], refused[1]); fail(refused[0] + " " + refused[1]); } catch (IllegalArgumentException expected) { }
    }
    assertEquals("", store.endpoint());
    store.configure(LAB, "lab-token");
    click("Simular"); assertTrue(host.await(() -> store.count() == 2));
    try { store.configure(LAB, "otro-token"); fail(); } catch (IllegalStateException e) { assertTrue(e.getMessage().startsWith("Hay eventos pendientes")); }
    store.configure(LAB, "lab-token");
    store.beginCapture();
    try { store.configure("", ""); fail(); } catch (IllegalStateException e) { assertTrue(e.getMessage().startsWith("Desconectá el wearable")); }
  }

  @Test public void intervalOnlyWithinItsBounds() throws Exception {
    configure(LAB, "lab-token");
    click("Simular"); assertTrue(host.await(() -> store.count() == 2));
    SyncEngine.run(store, true);
    String device = StubServer.received("lab:lab-token").get(0).getString("device_id");
    // Pairs of server interval and expected result: 299 and 86401 fall outside 300 to 86400 and
    // give 0, while both bounds are kept as they are.
    int[][] cases = {{299, 0}, {300, 300}, {86_400, 86_400}, {86_401, 0}};
    for (int[] c : cases) {
      StubServer.labIntervalSeconds = c[0]; aMinuteLater(); RemoteConfig.refresh(store);
      assertEquals(c[1], RemoteConfig.interval(store, device, "SIMULATED"));
    }
    // Firmware other than SIMULATED gets no interval, and after the token changes the policy no
    // longer applies.
    assertEquals(0, RemoteConfig.interval(store, device, "1.0.0.0"));
    store.configure(LAB, "otro-token");
    assertEquals(0, RemoteConfig.interval(store, device, "SIMULATED"));
  }
}
