/*
 * Runs an Android foreground service that holds at most one wearable session, stores each captured
 * event under a capture lease and triggers an upload every 15 seconds. Public methods may be
 * called from the main thread; each posts its work to one background handler thread, so the
 * sessions map and captureLease are only used inside tasks on that thread, and callbacks are
 * posted back to the main looper. Uploads run on a separate single-thread executor, and the
 * syncing flag stops a second upload from being queued. connect starts the service as foreground,
 * and removing the last session demotes and stops it.
 */
package com.galvovan;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.galvovan.core.Envelope;
import com.galvovan.core.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Recolector operativo en foreground service; no depende de la UI ni intenta subsistir al cierre forzado. */
public final class CollectorService extends Service {
  /**
   * Gives a client bound in the same process the service instance itself; onBind always returns
   * the same binder.
   */
  public final class LocalBinder extends Binder { public CollectorService service() { return CollectorService.this; } }
  private final LocalBinder binder = new LocalBinder();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keyed by Bluetooth address; connect refuses to add an entry while any session exists, so the
   * map holds zero or one session.
   */
  private final Map<String, DeviceSession> sessions = new LinkedHashMap<>();
  /**
   * syncing is set before an upload task is queued and cleared when it ends, so sync calls made in
   * between return without queuing another task.
   */
  private Store store; private HandlerThread thread; private Handler work; private final ExecutorService uploader = Executors.newSingleThreadExecutor(); private final AtomicBoolean syncing = new AtomicBoolean();
  /**
   * Written on the handler and uploader threads and read through error() from any thread; it holds
   * the last failure message or simulate's notice, and is reset to empty after a successful call.
   */
  private volatile String error = "";
  private Consumer<List<Map<String,String>>> snapshotListener; private boolean updateScheduled; private boolean foreground;
  /**
   * Lease returned by store.beginCapture in connect; it tags every appended event and is handed
   * back to endCapture on each teardown path.
   */
  private long captureLease;
  /**
   * Posted once in onCreate and then reschedules itself every 15000 ms on the handler; each run
   * asks for a non-forced upload and ticks every session, until onDestroy removes it.
   */
  private final Runnable syncTick = new Runnable() { public void run() { sync(false); for (DeviceSession s : sessions.values()) s.periodicTick(); work.postDelayed(this, 15000); } };

  public void observe(Consumer<List<Map<String,String>>> listener) { snapshotListener = listener; }
  /**
   * Coalesces bursts: the first call schedules one snapshot 100 ms later and later calls return
   * until that task clears the flag, so events at 0, 30 and 60 ms give one listener update at
   * about 100 ms.
   */
  private void changed() { if (updateScheduled) return; updateScheduled = true; work.postDelayed(() -> { updateScheduled = false; snapshots(rows -> { if (snapshotListener != null) snapshotListener.accept(rows); }); }, 100); }
  /**
   * The callback gets an empty string on success or the exception message on failure, always on
   * the main thread; readWellness and automatic follow the same pattern.
   */
  public void followPulse(String address, Consumer<String> callback) { work.post(() -> { String message=""; try { session(address).startLivePulse(); error=""; } catch(Exception e) { message=e.getMessage(); error=message; } String result=message; main.post(() -> callback.accept(result)); changed(); }); }
  public void stopFollowing() { work.post(() -> { for (DeviceSession s : sessions.values()) s.stopLivePulse(); changed(); }); }
  /**
   * Wellness is read only if confirmHistory does not throw; otherwise its message is returned and
   * the read is skipped.
   */
  public void readWellness(String address, Consumer<String> callback) { work.post(() -> { String message=""; try { session(address).confirmHistory(); session(address).readWellness(); error=""; } catch(Exception e) { message=e.getMessage(); error=message; } String result=message; main.post(() -> callback.accept(result)); changed(); }); }
  public void automatic(String address, boolean enabled, Consumer<String> callback) { work.post(() -> { String message=""; try { session(address).automatic(enabled); error=""; } catch(Exception e) { message=e.getMessage(); error=message; } String result=message; main.post(() -> callback.accept(result)); changed(); }); }

  /**
   * The handler thread must be started before its looper is used; syncTick is posted at once, so
   * the first upload attempt is not delayed by 15 seconds.
   */
  @Override public void onCreate() { super.onCreate(); store = Store.get(this); thread = new HandlerThread("collector-ble"); thread.start(); work = new Handler(thread.getLooper()); work.post(syncTick); SyncJob.schedule(this); }

  /**
   * Does nothing once foreground is set; otherwise it posts notification 710, whose tap opens
   * MainActivity and whose stop action sends the STOP intent back to onStartCommand.
   */
  private void promote() {
    if (foreground) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("collector", "My Health · Wearable", NotificationManager.IMPORTANCE_LOW));
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent opened = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
    Intent stopIntent = new Intent(this, CollectorService.class).setAction("STOP");
    PendingIntent stop = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(this, "collector")
        .setSmallIcon(R.drawable.ic_collector)
        .setContentTitle("My Health · Conexión de wearable")
        .setContentText("Conexión y mediciones activas según tus ajustes. Tocá para ver el estado.")
        .setContentIntent(opened).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE)
        .addAction(new Notification.Action.Builder(null, "Detener", stop).build()).build();
    startForeground(710, n); foreground = true;
  }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The STOP action tears down every session; both paths return START_NOT_STICKY, so the system
    // does not restart the service after killing it.
    if (intent != null && "STOP".equals(intent.getAction())) { disconnectAll(); return START_NOT_STICKY; }
    promote();
    return START_NOT_STICKY;
  }
  @Override public IBinder onBind(Intent intent) { return binder; }

  /**
   * Returns silently without the connect permission on API 31 and later, with nothing remembered,
   * or with Bluetooth off. remembered[0] is the address and remembered[1] the model name. After
   * checking on the handler that no session exists and the user is signed in, it hops to the main
   * thread and re-reads the remembered device, skipping the connect if it changed meanwhile; a bad
   * address or unknown model name throws and is ignored.
   */
  public void reconnectRemembered() {
    if (Build.VERSION.SDK_INT >= 31
        && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
    String[] remembered = store.rememberedDevice();
    if (remembered == null) return;
    BluetoothManager manager = getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null || !adapter.isEnabled()) return;
    work.post(() -> {
      if (!sessions.isEmpty() || !store.signedIn()) return;
      main.post(() -> {
        try {
          if (!Arrays.equals(remembered, store.rememberedDevice())) return;
          connect(adapter.getRemoteDevice(remembered[0]), Protocol.Model.valueOf(remembered[1]));
        } catch(Exception ignored) { }
      });
    });
  }

  /**
   * Starting the foreground service first makes onStartCommand promote it. Preconditions throw
   * into the outer catch, which records the message in error and demotes when no session remains.
   */
  public void connect(BluetoothDevice device, Protocol.Model model) {
    startForegroundService(new Intent(this, CollectorService.class));
    work.post(() -> {
      try {
        if (store.nativeAccount() && !store.signedIn()) throw new IllegalStateException("Iniciá sesión para conectar tu wearable");
        if (!sessions.isEmpty()) throw new IllegalStateException("Desconectá el wearable actual antes de conectar otro");
        String address=device.getAddress();
        if (sessions.containsKey(address)) throw new IllegalStateException("Ese dispositivo ya tiene una sesión");
        // The lease is taken before the session exists so every event it produces carries it; any
        // failure below ends the lease and stops the half-built session before rethrowing.
        long lease = store.beginCapture(); captureLease = lease;
        try {
          if (store.signedIn()) store.selectNativeDevice(store.deviceId(address, model.name()), model.name());
          DeviceSession session=new DeviceSession(this, work, device, model, store, event -> { store.appendCaptured(event, lease); changed(); });
          store.resumeConnection(true); sessions.put(address, session); session.connect(); error="";
          // A forced upload follows each successful connect.
          sync(true);
        }
        catch(Exception e) { store.endCapture(lease); DeviceSession failed=sessions.remove(address); if (failed != null) failed.stop(); throw e; }
      }
      catch(Exception e) { error=e.getMessage(); if (sessions.isEmpty()) main.post(this::demote); }
    });
  }
  public void action(String address, Protocol.Action action) { action(address, action, null); }
  /**
   * MEASUREMENT_STOP goes to stopMeasurement and other actions to command; the callback is
   * optional, and unlike followPulse no snapshot update is triggered.
   */
  public void action(String address, Protocol.Action action, Consumer<String> callback) { work.post(() -> { String message=""; try { if (action == Protocol.Action.MEASUREMENT_STOP) session(address).stopMeasurement(); else session(address).command(action); error=""; } catch(Exception e) { message=e.getMessage(); error=message; } String result=message; if (callback != null) main.post(() -> callback.accept(result)); }); }
  /**
   * Has no callback, so a failure is only visible through error().
   */
  public void bench(String address, boolean enabled) { work.post(() -> { try { session(address).allowBench(enabled); error=""; } catch(Exception e) { error=e.getMessage(); } }); }
  /**
   * Throws when the address has no session; every caller catches it and reports the message.
   */
  private DeviceSession session(String address) { DeviceSession s=sessions.get(address); if (s == null) throw new IllegalStateException("Sesión cerrada"); return s; }
  /**
   * resumeConnection(false) runs at once on the caller's thread, before the queued removal; the
   * lease is ended only if a session was removed, yet the service is demoted whenever none remain,
   * even for an unknown address.
   */
  public void disconnect(String address) { store.resumeConnection(false); work.post(() -> { DeviceSession s=sessions.remove(address); if (s != null) { store.endCapture(captureLease); s.stop(); } if (sessions.isEmpty()) main.post(this::demote); }); }
  /**
   * Clearing foreground lets a later promote post the notification again.
   */
  private void demote() { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; stopSelf(); }
  public void disconnectAll() { store.resumeConnection(false); work.post(() -> { store.endCapture(captureLease); for (DeviceSession s : sessions.values()) s.stop(); sessions.clear(); main.post(this::demote); }); }

  /**
   * Snapshots are gathered on the handler thread and delivered on the main thread, in session
   * insertion order.
   */
  public void snapshots(Consumer<List<Map<String,String>>> callback) { work.post(() -> { List<Map<String,String>> result=new ArrayList<>(); for (DeviceSession s : sessions.values()) result.add(s.snapshot()); main.post(() -> callback.accept(result)); }); }
  public String error() { return error; }

  public void sync(boolean force) {
    // After onDestroy shuts the executor down, or while an upload is queued or running, the call
    // returns without queuing anything.
    if (uploader.isShutdown() || !syncing.compareAndSet(false, true)) return;
    uploader.execute(() -> {
      try {
        MobileAccount.prepare(store);
        // The rejection is checked again on the handler before tearing down every session, since
        // it may have cleared by then; the account's status message becomes the service error.
        if (store.selectedRejected()) work.post(() -> { if (!store.selectedRejected()) return; store.endCapture(captureLease); for (DeviceSession session : sessions.values()) session.stop(); sessions.clear(); error = MobileAccount.status; main.post(this::demote); changed(); });
        // Exceptions from these steps leave the task, but the finally block still clears syncing
        // so the next tick can retry.
        SyncEngine.run(store, force);
        RemoteConfig.refresh(store);
      }
      finally { syncing.set(false); }
    });
  }

  /** Guarda un evento marcado como SIMULADO por cada modelo. */
  public void simulate() {
    // Stores one event per Protocol.Model value, each with a new random session id and a 16-byte
    // frame whose third byte differs only for X3, built through the same decode path as real
    // frames.
    work.post(() -> { try {
      for (Protocol.Model model : Protocol.Model.values()) {
        String did=store.deviceId("SIMULATED", model.name()), ses=UUID.randomUUID().toString(); byte[] frame=new byte[16]; frame[0]=0x28; frame[1]=2; frame[2]=model==Protocol.Model.X3?(byte)0x48:(byte)0x44;
        store.append(Envelope.frame(store.collectorId(),did,ses,model,"SIMULATED",frame,Protocol.decode(model,frame,2),true));
      }
      error="Se guardaron 2 eventos SIMULADOS. No son mediciones reales.";
    } catch (Exception e) { error="No se pudo guardar la simulación"; } });
  }

  /**
   * The tick is removed first; teardown is posted before quitSafely, so queued tasks run before
   * the looper stops, and shutting down the uploader makes later sync calls return early.
   */
  @Override public void onDestroy() { work.removeCallbacks(syncTick); work.post(() -> { store.endCapture(captureLease); for (DeviceSession s : sessions.values()) s.stop(); sessions.clear(); thread.quitSafely(); }); uploader.shutdownNow(); super.onDestroy(); }
}
