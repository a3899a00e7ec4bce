package com.galvovan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galvovan.stubs.AndroidHost;
import com.galvovan.stubs.StubServer;

import java.lang.reflect.Field;

/** Each test starts from a new app: the static state that the app keeps for its process is cleared. */
final class Fresh {
  static void app() throws Exception {
    StubServer.start(); StubServer.reset();
    set(Store.class, "instance", null);
    set(SyncEngine.class, "lastEndpoint", ""); set(SyncEngine.class, "lastToken", ""); set(SyncEngine.class, "failures", 0);
    set(SyncEngine.class, "nextAttempt", 0L); set(SyncEngine.class, "serverWaitUntil", 0L); set(SyncEngine.class, "pausedFault", null);
    SyncEngine.status = "Preparando sincronización"; SyncEngine.state = "initial"; MobileAccount.status = "";
    set(RemoteConfig.class, "current", null); set(RemoteConfig.class, "configuredEndpoint", ""); set(RemoteConfig.class, "configuredToken", ""); set(RemoteConfig.class, "lastAttempt", 0L);
  }
  /** The button with this label on the activity's screen. */
  static Button button(Activity activity, String label) { Button b = find(activity.getWindow().getDecorView(), label); if (b == null) throw new AssertionError("Sin botón " + label); return b; }
  private static Button find(View view, String label) {
    if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { Button b = find(((ViewGroup) view).getChildAt(i), label); if (b != null) return b; }
    return null;
  }
  static String screen(Activity activity) { return AndroidHost.screen(activity.getWindow().getDecorView()); }
  private static void set(Class<?> type, String name, Object value) throws Exception { Field f = type.getDeclaredField(name); f.setAccessible(true); f.set(null, value); }
}
