package com.galvovan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galvovan.stubs.AndroidHost;
import com.galvovan.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/** Each test starts from a new app: the static state that the app keeps for its process is cleared. */
final class Fresh {
  private static AndroidHost last;
  /** The previous test's service is destroyed, as the system does when the process ends. */
  static AndroidHost app() throws Exception { StubServer.start(); StubServer.reset(); return restart(); }
  /** A new process of the app: the server and the app's files stay. */
  static AndroidHost restart() throws Exception {
    if (last != null) last.service.onDestroy();
    set(Store.class, "instance", null);
    set(SyncEngine.class, "lastEndpoint", ""); set(SyncEngine.class, "lastToken", ""); set(SyncEngine.class, "failures", 0);
    set(SyncEngine.class, "nextAttempt", 0L); set(SyncEngine.class, "serverWaitUntil", 0L); set(SyncEngine.class, "pausedFault", null);
    SyncEngine.status = "Preparando sincronización"; SyncEngine.state = "initial"; MobileAccount.status = "";
    set(RemoteConfig.class, "current", null); set(RemoteConfig.class, "configuredEndpoint", ""); set(RemoteConfig.class, "configuredToken", ""); set(RemoteConfig.class, "lastAttempt", 0L);
    return last = new AndroidHost();
  }
  /** The button with this label on the activity's screen. */
  static Button button(Activity activity, String label) { Button b = find(activity.getWindow().getDecorView(), label); if (b == null) throw new AssertionError("Sin botón " + label); return b; }
  private static Button find(View view, String label) {
    if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { Button b = find(((ViewGroup) view).getChildAt(i), label); if (b != null) return b; }
    return null;
  }
  /** Signs in as the user does: "Iniciar sesión", the browser approves the page opened, back in the app. */
  static void signIn(AndroidHost host, ActivityController<MainActivity> controller) throws Exception {
    button(controller.get(), "Iniciar sesión").performClick();
    Intent[] view = new Intent[1];
    assertTrue(host.await(() -> (view[0] = shadowOf(controller.get()).getNextStartedActivity()) != null));
    assertEquals(Intent.ACTION_VIEW, view[0].getAction());
    assertEquals(200, browse(view[0].getDataString()));
    controller.pause().resume();
    assertTrue(host.await(() -> Store.get(host.app).signedIn() && screen(controller.get()).contains("Sesión iniciada")));
  }
  static int browse(String url) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); try { return c.getResponseCode(); } finally { c.disconnect(); } }
  /** The views of a type on the activity's screen, in view order. */
  static <T> List<T> views(Activity activity, Class<T> type) { List<T> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), type, found); return found; }
  private static <T> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
  }
  static String screen(Activity activity) { return AndroidHost.screen(activity.getWindow().getDecorView()); }
  private static void set(Class<?> type, String name, Object value) throws Exception { Field f = type.getDeclaredField(name); f.setAccessible(true); f.set(null, value); }
}
