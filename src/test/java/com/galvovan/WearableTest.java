/*
 * Drives MainActivity against a simulated Ring through AndroidHost, starting every test from a
 * fresh app with validated internet, a signed-in account and the activity set up. Tests find and
 * connect a wearable, then check what the screen, the store and the foreground notification show.
 * Screen text is matched on the flattened view tree. Every check polls through host.await because
 * cards are rebuilt from snapshots. connect is the shared precondition: scan, connect, read the
 * firmware, then sync until the store marks the selected device as registered.
 */
package com.galvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;

import com.galvovan.core.Protocol;
import com.galvovan.stubs.AndroidHost;
import com.galvovan.stubs.Ring;
import com.galvovan.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WearableTest {
  /**
   * Rebuilt in setUp for each test; ring is set by connect and read later for its connection
   * count.
   */
  private AndroidHost host; private Store store; private ActivityController<MainActivity> screen; private Ring ring;
  @Before public void setUp() throws Exception {
    host = Fresh.app(); host.online(true); store = Store.get(host.app);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    Fresh.signIn(host, screen);
  }

  /**
   * Polls until the text appears anywhere on the current screen, giving false after AndroidHost's
   * 20 s limit rather than throwing.
   */
  private boolean shows(String text) { return host.await(() -> Fresh.screen(screen.get()).contains(text)); }
  /** A card is rebuilt from each snapshot, so the button may show a moment later. */
  private void click(String label) { assertTrue(shows(label)); Fresh.button(screen.get(), label).performClick(); }

  /** Finds the ring, connects it and lets the sync register it to the account. */
  private void connect(Protocol.Model model) { connect(model, 0); }
  private void connect(Protocol.Model model, int discoveryFailures) {
    // The address both names the device in the card text and gives the six identity bytes the ring
    // reports; discoveryFailures must be set before the first connection.
    ring = new Ring(model, "C0:11:22:33:44:55"); ring.discoveryFailures = discoveryFailures;
    ring.advertise(); click("Buscar wearable");
    assertTrue(shows("Joint " + model + " · C0:11:22:33:44:55"));
    click("Conectar " + model);
    assertTrue(shows("Firmware 1.2.3.4"));
    // Each round that still finds the selected device unregistered presses Sincronizar again, so
    // registration may take several syncs before the loop ends.
    assertTrue(host.await(() -> { if (store.deviceRegistered(store.selectedDevice())) return true; click("Sincronizar"); return false; }));
    assertTrue(shows("Conectado a tu cuenta · listo para medir"));
  }

  @Test public void connectsAndIdentifiesTheWearable() throws Exception {
    connect(Protocol.Model.V8);
    // 85 is the ring's default battery value.
    assertTrue(shows("Batería 85%"));
    Notification shown = shadowOf(host.service).getLastForegroundNotification();
    // The first action of the foreground notification is the stop action used later in
    // disconnectsFromTheCardAndFromTheNotification.
    assertEquals("Detener", shown.actions[0].title);
  }

  @Test public void aFailedServiceDiscoveryIsRetried() {
    connect(Protocol.Model.V8, 1);
    // Ring counts one connection per accepted GATT connect, so 2 means exactly one reconnect after
    // the single failed discovery.
    assertEquals(2, ring.connections());
  }

  @Test public void anotherDevicesChangedIdentityKeepsTheRegistration() {
    connect(Protocol.Model.V8);
    String other = store.deviceId("D0:11:22:33:44:55", "X3");
    // Gives a different device one identity and then another; that change must not undo the
    // selected device's registration.
    store.identifyDevice(other, "22d01122334455"); store.identifyDevice(other, "22d011223344ff");
    assertTrue(store.deviceRegistered(store.selectedDevice()));
  }

  @Test public void measuresPulseAndOxygenAndStops() {
    connect(Protocol.Model.X3);
    click("Medir pulso");
    assertTrue(shows("FC 72 lpm · sin validar")); assertTrue(shows("Pulso: midiendo"));
    click("Detener");
    assertTrue(shows("Pulso: cancelada")); assertTrue(shows("Listo"));
    click("Medir oxígeno");
    // 97 is the ring's default oxygen value, answered to the oxygen measurement's start command.
    assertTrue(shows("SpO₂ 97% · sin validar"));
  }

  @Test public void followsTheLivePulse() {
    connect(Protocol.Model.V8);
    click("Seguir pulso");
    assertTrue(shows("Dejar de seguir"));
    // A one-element array lets the lambda keep the latest snapshot value; it starts empty, so the
    // check fails until a snapshot arrives.
    String[] points = {""};
    // Reads only the first snapshot row's pulsePoints JSON and waits for the ring's 72 bpm in it.
    assertTrue(host.await(() -> { host.service.snapshots(rows -> points[0] = rows.get(0).get("pulsePoints")); return points[0].contains("\"bpm\":72"); }));
    click("Dejar de seguir");
    assertTrue(shows("Seguir pulso"));
  }

  @Test public void readsSleepAndActivity() {
    connect(Protocol.Model.V8);
    click("Sueño y actividad");
    // Built from the activity record in Ring's history answer for 0x51.
    assertTrue(shows("10000 pasos · 30 min de ejercicio · 10.0 km · 100.0 kcal"));
    assertTrue(shows("min dormido (profundo "));
    // Exactly one SleepChart must be on screen once the night is shown.
    assertTrue(host.await(() -> Fresh.views(screen.get(), SleepChart.class).size() == 1));
  }

  @Test public void turnsAutomaticMeasurementsOffAndOn() {
    connect(Protocol.Model.V8);
    click("Pausar mediciones automáticas");
    assertTrue(shows("Mediciones automáticas pausadas"));
    click("Activar mediciones automáticas");
    assertTrue(shows("Pausar mediciones automáticas"));
    // Checks that the paused notice is gone as well, not only that the button label flipped back.
    assertFalse(Fresh.screen(screen.get()).contains("Mediciones automáticas pausadas"));
  }

  @Test public void unlinksTheWearableAfterConfirming() {
    connect(Protocol.Model.V8);
    click("Desvincular");
    // Unlinking asks first; pressing the latest dialog's positive button confirms it.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(shows("Wearable desvinculado"));
    assertTrue(host.await(() -> !Fresh.screen(screen.get()).contains("V8 · C0:11:22:33:44:55")));
    assertEquals("", store.selectedDevice());
  }

  @Test public void disconnectsFromTheCardAndFromTheNotification() throws Exception {
    connect(Protocol.Model.X3);
    click("Desconectar");
    // The card disappears after Desconectar, so the ring must advertise again and be found by a
    // new scan before it can reconnect.
    assertTrue(host.await(() -> !Fresh.screen(screen.get()).contains("X3 · C0:11:22:33:44:55")));
    ring.advertise(); click("Buscar wearable"); click("Conectar X3");
    assertTrue(shows("Conectado a tu cuenta · listo para medir"));
    // Fires the notification's first action, the same as the user tapping Detener.
    shadowOf(host.service).getLastForegroundNotification().actions[0].actionIntent.send();
    assertTrue(host.await(() -> !Fresh.screen(screen.get()).contains("X3 · C0:11:22:33:44:55")));
    // Stopping from the notification must also stop the foreground service itself.
    assertTrue(shadowOf(host.service).isStoppedBySelf());
  }

  @Test public void reconnectsTheRememberedWearableWhenTheAppOpensAgain() throws Exception {
    connect(Protocol.Model.V8);
    // The activity is destroyed and the app host restarted, and nobody presses Buscar wearable
    // afterwards.
    screen.pause().stop().destroy();
    host = Fresh.restart(); host.online(true);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(shows("Conectado a tu cuenta · listo para medir"));
    // A second connection on the same Ring shows the remembered device was reconnected on its own.
    assertEquals(2, ring.connections());
  }
}
