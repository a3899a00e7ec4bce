/*
 * Robolectric tests of sign-in, sign-out and upload, driven through MainActivity's buttons and the
 * static MobileAccount and SyncEngine helpers against StubServer. Each test starts from
 * Fresh.app(), which resets the static state, and most first sign in through the browser flow.
 * They then queue V8 events in the Store and check what the server received, what stays queued,
 * and the state and status texts.
 */
package com.galvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvovan.core.Envelope;
import com.galvovan.core.Protocol;
import com.galvovan.stubs.AndroidHost;
import com.galvovan.stubs.StubServer;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private AndroidHost host; private Store store; private ActivityController<MainActivity> screen;
  @Before public void setUp() throws Exception {
    host = Fresh.app(); host.online(true); store = Store.get(host.app);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /**
   * Each event wraps the same three-byte V8 frame, decoded by Protocol, so the queue grows by
   * events of equal content.
   */
  private void queue(int events) throws Exception {
    for (int i = 0; i < events; i++) { byte[] frame = {0x13, 70, 0};
      store.append(Envelope.frame(store.collectorId(), "device", "session", Protocol.Model.V8, null, frame, Protocol.decode(Protocol.Model.V8, frame, 0), false)); }
  }

  @Test public void signsInThroughTheBrowser() throws Exception {
    Fresh.signIn(host, screen);
    assertEquals("cuenta-1", store.accountId());
    assertTrue(Fresh.screen(screen.get()).contains("Tu cuenta está conectada"));
  }

  /**
   * After sign-out the old token still awaits revocation. The next sync must empty
   * store.revocations(), and a trends call with the old token must then fail with IOException.
   */
  @Test public void signOutRevokesTheOldTokenOnTheNextSync() throws Exception {
    Fresh.signIn(host, screen);
    String old = store.token();
    Fresh.button(screen.get(), "Cerrar sesión").performClick();
    assertFalse(store.signedIn());
    assertTrue(Fresh.screen(screen.get()).contains("Sin sesión"));
    Fresh.button(screen.get(), "Sincronizar").performClick();
    // await polls the condition, and a read error counts as not yet.
    assertTrue(host.await(() -> { try { return store.revocations().length() == 0; } catch (Exception e) { return false; } }));
    JSONObject body = new JSONObject().put("metric", "heart").put("days", 7);
    try { MobileAccount.trends(body, old); fail("the server still takes the old token"); } catch (IOException expected) { }
  }

  @Test public void syncUploadsTheQueueAndTheAckEmptiesIt() throws Exception {
    Fresh.signIn(host, screen); queue(3);
    Fresh.button(screen.get(), "Sincronizar").performClick();
    assertTrue(host.await(() -> Fresh.screen(screen.get()).contains("Pendientes: 0")));
    assertEquals(3, StubServer.received("cuenta-1").size());
    assertFalse(store.lastSync().equals("Sin envíos confirmados"));
  }

  /**
   * A frame of 100001 bytes, over the batch cap, must still be uploaded as a batch of one rather
   * than stay queued.
   */
  @Test public void syncSendsAnEventOverTheBatchCapOnItsOwn() throws Exception {
    Fresh.signIn(host, screen); byte[] frame = new byte[100_001]; frame[0] = 0x13;
    store.append(Envelope.frame(store.collectorId(), "device", "session", Protocol.Model.V8, null, frame, Protocol.decode(Protocol.Model.V8, frame, 0), false));
    Fresh.button(screen.get(), "Sincronizar").performClick();
    assertTrue(host.await(() -> Fresh.screen(screen.get()).contains("Pendientes: 0")));
    assertEquals(1, StubServer.received("cuenta-1").size());
  }

  /**
   * start must refuse an approval page other than the expected one, with the message "Acceso
   * inválido".
   */
  @Test public void startRefusesAnotherAuthorizationPage() throws Exception {
    StubServer.approvalPage = "https://salud.example.attacker/mi-salud?mobile_login=";
    try { MobileAccount.start(store); fail(); } catch (IOException e) { assertEquals("Acceso inválido", e.getMessage()); }
  }

  /**
   * Three cases: a login still pending keeps pendingLogin; one the server forgot after reset is
   * dropped; one with negative lifetime is dropped with the expiry message.
   */
  @Test public void pollDropsAnUnknownLoginAndAnExpiredOne() throws Exception {
    MobileAccount.start(store);
    assertFalse(MobileAccount.poll(store)); assertNotNull(store.pendingLogin());
    StubServer.reset();
    assertFalse(MobileAccount.poll(store));
    assertNull(store.pendingLogin());
    MobileAccount.start(store); StubServer.loginLifetimeMillis = -1;
    assertFalse(MobileAccount.poll(store));
    assertNull(store.pendingLogin());
    assertEquals("El acceso venció. Tocá Iniciar sesión para continuar.", MobileAccount.status);
  }

  /**
   * With a 429 and Retry-After of 120 seconds, the second run falls inside the wait, so nothing
   * reaches the server and both events stay queued.
   */
  @Test public void syncWaitsOutTheServersRetryAfter() throws Exception {
    Fresh.signIn(host, screen); queue(2);
    StubServer.failBatchesWith = 429; StubServer.retryAfter = "120";
    SyncEngine.run(store, true);
    assertEquals("pending", SyncEngine.state); assertTrue(SyncEngine.status.startsWith("Servidor ocupado"));
    SyncEngine.run(store, true);
    assertEquals(2, store.count()); assertTrue(StubServer.received("cuenta-1").isEmpty());
  }

  /**
   * An incomplete acknowledgment keeps both events. A 401 afterwards moves the state to "access"
   * and ends the session.
   */
  @Test public void anIncompleteAckKeepsTheEventsAndA401EndsTheSession() throws Exception {
    Fresh.signIn(host, screen); queue(2); StubServer.incompleteAck = true;
    SyncEngine.run(store, true);
    assertTrue(SyncEngine.status.startsWith("Envío sin confirmar"));
    assertEquals(2, store.count());
    StubServer.incompleteAck = false; StubServer.failBatchesWith = 401;
    SyncEngine.run(store, true);
    assertEquals("access", SyncEngine.state);
    assertFalse(store.signedIn());
  }
}
