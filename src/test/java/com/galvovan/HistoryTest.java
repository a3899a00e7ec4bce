/*
 * Tests the history page that WearableActivity shows in a WebView, and the WearableNative
 * JavaScript bridge that answers it. setUp signs in, queues one decoded X3 reading, syncs it and
 * opens the page from the "Ver historial" button. The tests call the bridge's load(id, json) by
 * reflection, as the page does, and read back the window.receiveWearable(id, data, error) call the
 * bridge evaluates.
 */
package com.galvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvovan.core.Envelope;
import com.galvovan.core.Protocol;
import com.galvovan.stubs.AndroidHost;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  private AndroidHost host; private Store store; private ActivityController<MainActivity> screen;
  private WearableActivity page; private ShadowWebView web;

  @Before public void setUp() throws Exception {
    host = Fresh.app(); host.online(true); store = Store.get(host.app);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    Fresh.signIn(host, screen);
    byte[] reading = {0x28, 2, 72, 0, 0, 0, 0, 0};
    // After this sync the server holds one reading, which the first test expects as a day with
    // average 72 and readings 1.
    store.append(Envelope.frame(store.collectorId(), "device", "session", Protocol.Model.X3, "1.2.3.4", reading, Protocol.decode(Protocol.Model.X3, reading, 2), false));
    SyncEngine.run(store, true);
    Fresh.button(screen.get(), "Ver historial").performClick();
    Intent opened = shadowOf(screen.get()).getNextStartedActivity();
    page = Robolectric.buildActivity(WearableActivity.class, opened).setup().get();
    web = shadowOf(Fresh.views(page, WebView.class).get(0));
  }

  /** What the page does: WearableNative.load(id, json). */
  private void load(int id, String json) throws Exception {
    // The bridge is fetched by its JavaScript name, and load is found by reflection with the same
    // signature the page calls.
    Object bridge = web.getJavascriptInterface("WearableNative");
    Method load = bridge.getClass().getMethod("load", int.class, String.class); load.setAccessible(true);
    load.invoke(bridge, id, json);
  }
  /** Time for an answer that should not come. */
  private void settle() throws Exception { Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle(); }
  /**
   * Waits until the WebView has evaluated some script, then returns the last one.
   */
  private String answer() { host.await(() -> web.getLastEvaluatedJavascript() != null); return web.getLastEvaluatedJavascript(); }

  @Test public void thePageGetsTheDailyReadingsFromTheServer() throws Exception {
    assertEquals("file:///android_asset/wearable.html", web.getLastLoadedUrl());
    try (InputStream in = page.getAssets().open("wearable.html")) {
      String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html.contains("window.receiveWearable") && html.contains("WearableNative.load("));
    }
    load(1, new JSONObject().put("metric", "heart").put("days", 7).toString());
    String call = answer();
    assertTrue(call, call.startsWith("window.receiveWearable(1,") && call.endsWith(",null)"));
    // Cuts off the "window.receiveWearable(1," prefix and the trailing ",null)" to parse the data
    // argument alone.
    JSONArray days = new JSONObject(call.substring("window.receiveWearable(1,".length(), call.length() - ",null)".length())).getJSONArray("days");
    assertEquals(72, days.getJSONObject(0).getInt("average")); assertEquals(1, days.getJSONObject(0).getInt("readings"));
  }

  @Test public void theBridgeAnswersNeitherLongRequestsNorStaleSessionsAndReportsErrors() throws Exception {
    // A request over 2048 characters gets no answer, so after settling nothing has been evaluated.
    load(1, "{\"metric\":\"" + "x".repeat(2048) + "\"}"); settle();
    assertNull(web.getLastEvaluatedJavascript());
    // Request 2 is answered with null data and the error text as the third argument.
    load(2, "{\"metric\":\"oxygen\"}");
    String error = answer();
    assertEquals("window.receiveWearable(2,null,\"No pudimos cargar el historial. Revisá tu conexión y volvé a intentar.\")", error);
    store.logoutNative();
    // After logout, request 3 gets no answer, so the last script is still the error from request
    // 2.
    load(3, new JSONObject().put("metric", "heart").put("days", 7).toString()); settle();
    assertEquals(error, web.getLastEvaluatedJavascript());
  }
}
