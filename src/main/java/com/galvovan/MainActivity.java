/*
 * Builds the main screen in code as one scrolling vertical page with four sections: account, sync,
 * wearable and collector. Everything goes through the bound CollectorService. Buttons call the
 * service directly, or hand network and file work to the single-thread io executor, which posts
 * its results to the main Handler before touching views. refresh() redraws the status texts from
 * Store, SyncEngine and MobileAccount and asks the service for snapshots, which showDevices turns
 * into one card per session. The ticker repeats refresh() every second while the screen is
 * resumed, and BLE scanning lists each new advertiser once with a connect button per protocol
 * model.
 */
package com.galvovan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvovan.core.Protocol;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pantalla principal: cuenta, sincronización, wearable y colector, sobre el CollectorService enlazado. */
public final class MainActivity extends Activity {
  /**
   * Request code given to startActivityForResult by export(), so onActivityResult can tell the
   * document picker's answer apart from other results; the permission request uses 1.
   */
  private static final int EXPORT = 2;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so polling, sign-in, unlinking and exporting run one after another and off
   * the main thread; it is shut down in onDestroy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Addresses already listed from the current scan. It is cleared when a scan starts or a device
   * is chosen, so each advertiser gets one row even though scan results repeat.
   */
  private final Set<String> found = new HashSet<>();
  /**
   * service is null until the binding connects and again after onServiceDisconnected.
   */
  private Store store; private CollectorService service;
  private LinearLayout page, devices, scanned; private TextView account, sync, collector, message; private EditText endpoint, token;
  /**
   * Kept so stopScan can stop the same scanner with the same callback; it is null while no scan is
   * running.
   */
  private BluetoothLeScanner scanner;
  /** Screen values that change on their own (sync status, ages, remaining seconds) are read again every second. */
  private final Runnable ticker = new Runnable() { public void run() { refresh(); main.postDelayed(this, 1000); } };
  /**
   * On connect, registers showDevices as the service's observer, reconnects remembered wearables
   * and redraws. onDestroy clears the observer again before unbinding.
   */
  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      service = ((CollectorService.LocalBinder) binder).service(); service.observe(MainActivity.this::showDevices);
      service.reconnectRemembered(); refresh();
    }
    @Override public void onServiceDisconnected(ComponentName name) { service = null; }
  };
  /**
   * Results can arrive one at a time or in batches; both go through addFound, which drops repeats.
   * A failure only shows its numeric code on the message line.
   */
  private final ScanCallback scan = new ScanCallback() {
    @Override public void onScanResult(int type, ScanResult result) { addFound(result.getDevice()); }
    @Override public void onBatchScanResults(List<ScanResult> results) { for (ScanResult r : results) addFound(r.getDevice()); }
    @Override public void onScanFailed(int code) { show("No se pudo buscar wearables (" + code + ")"); }
  };

  /**
   * Sections are added top to bottom, and message stays first, where show() writes every notice.
   * The refresh() here runs before the service is bound, so the device cards stay empty until
   * onServiceConnected refreshes again.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    store = Store.get(this);
    page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); int pad = dp(16); page.setPadding(pad, pad, pad, pad);
    ScrollView scroll = new ScrollView(this); scroll.addView(page); setContentView(scroll);
    message = text(""); page.addView(message);

    header("Cuenta", R.drawable.ic_ui_shield); account = text(""); page.addView(account);
    row(button("Iniciar sesión", v -> signIn()), button("Cerrar sesión", v -> signOut()), button("Ver historial", v -> history()));

    header("Sincronización", R.drawable.ic_ui_sync); sync = text(""); page.addView(sync);
    row(button("Sincronizar", v -> { if (service != null) service.sync(true); refresh(); }));

    header("Wearable", R.drawable.ic_ui_devices);
    row(button("Buscar wearable", v -> startScan()));
    scanned = column(); page.addView(scanned); devices = column(); page.addView(devices);

    header("Colector", R.drawable.ic_ui_settings); collector = text(""); page.addView(collector);
    endpoint = new EditText(this); endpoint.setHint("https://…/v1/batches"); endpoint.setSingleLine(); page.addView(endpoint);
    token = new EditText(this); token.setHint("Token del colector"); token.setSingleLine(); page.addView(token);
    // The endpoint field is prefilled only when store.nativeAccount() is false; the token field is
    // never prefilled.
    if (!store.nativeAccount()) endpoint.setText(store.endpoint());
    row(button("Guardar conexión", v -> configure()), button("Simular", v -> simulate()), button("Exportar", v -> export()));

    requestMissingPermissions();
    bindService(new Intent(this, CollectorService.class), connection, BIND_AUTO_CREATE);
    refresh();
  }

  @Override protected void onResume() {
    super.onResume();
    // A login approved in the browser is picked up when the user comes back.
    io.execute(() -> { MobileAccount.poll(store); main.post(this::refresh); });
    // The ticker is posted on resume and removed on pause, so the once-a-second refresh runs only
    // while the screen is in front.
    main.post(ticker);
  }
  @Override protected void onPause() { main.removeCallbacks(ticker); super.onPause(); }
  @Override protected void onDestroy() {
    // The scan is stopped and the observer cleared before unbinding, so the service no longer
    // holds showDevices once the activity is gone.
    stopScan(); if (service != null) service.observe(null);
    unbindService(connection); io.shutdown(); super.onDestroy();
  }

  /**
   * API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier versions need fine
   * location for BLE scans; API 33 adds the notification permission. Only the permissions not yet
   * granted are requested, and nothing is asked when all are granted.
   */
  private void requestMissingPermissions() {
    List<String> wanted = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 31) Collections.addAll(wanted, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    else wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
    if (Build.VERSION.SDK_INT >= 33) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
    wanted.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
    if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), 1);
  }

  /**
   * Reads the shared static status fields and the Store on the main thread. The MobileAccount
   * status goes on a second line only when it is non-empty, and with no bound service the existing
   * device cards are left as they are.
   */
  private void refresh() {
    account.setText((store.signedIn() ? "Sesión iniciada" : "Sin sesión") + (MobileAccount.status.isEmpty() ? "" : "\n" + MobileAccount.status));
    sync.setText(SyncEngine.status + "\nPendientes: " + store.count() + " · Último envío: " + store.lastSync());
    collector.setText("Colector " + store.collectorId());
    if (service != null) service.snapshots(this::showDevices);
  }

  /**
   * MobileAccount.start runs on io, and the approval URL it returns is opened in the browser from
   * the main thread. If start throws, its message becomes MobileAccount.status, which the refresh
   * posted in both cases then shows.
   */
  private void signIn() {
    io.execute(() -> {
      try { String url = MobileAccount.start(store); main.post(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))); }
      catch (Exception e) { MobileAccount.status = e.getMessage(); }
      main.post(this::refresh);
    });
  }

  /**
   * The service is asked to disconnect all wearables before the native logout. A logout error goes
   * to the message line, and the screen is redrawn in both cases.
   */
  private void signOut() {
    if (service != null) service.disconnectAll();
    try { store.logoutNative(); MobileAccount.status = "Cerraste la sesión."; } catch (Exception e) { show(e.getMessage()); }
    refresh();
  }

  private void history() {
    if (store.signedIn()) startActivity(new Intent(this, WearableActivity.class)); else show("Iniciá sesión para ver tu historial");
  }

  /**
   * Any earlier scan is stopped and the list cleared first, so a new search starts from an empty
   * list. The filter keeps only advertisers of Protocol.SERVICE and scans at low latency. A
   * missing permission surfaces as SecurityException and becomes a prompt to the user.
   */
  private void startScan() {
    BluetoothManager manager = getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null || !adapter.isEnabled()) { show("Activá el Bluetooth para buscar tu wearable"); return; }
    try {
      stopScan(); scanner = adapter.getBluetoothLeScanner(); found.clear(); scanned.removeAllViews();
      scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Protocol.SERVICE)).build()),
          new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
      show("Buscando wearables…");
    } catch (SecurityException e) { show("Permití el acceso a dispositivos cercanos para buscar tu wearable"); }
  }
  /**
   * Does nothing when no scanner is stored. A SecurityException while stopping is ignored, and the
   * field is cleared in either case.
   */
  private void stopScan() { try { if (scanner != null) scanner.stopScan(scan); } catch (SecurityException ignored) { } scanner = null; }

  /**
   * HashSet.add returns false for an address already seen, so a repeated advertisement adds
   * nothing. Reading the name can throw SecurityException, and then the row falls back to
   * "Wearable". Picking a model stops the scan, clears the list and hands the device and model to
   * the service.
   */
  private void addFound(BluetoothDevice device) {
    if (!found.add(device.getAddress())) return;
    String name; try { name = device.getName(); } catch (SecurityException e) { name = null; }
    scanned.addView(text((name == null ? "Wearable" : name) + " · " + device.getAddress()));
    LinearLayout choices = row(scanned);
    for (Protocol.Model model : Protocol.Model.values()) choices.addView(button("Conectar " + model, v -> {
      if (service == null) return;
      stopScan(); scanned.removeAllViews(); found.clear(); service.connect(device, model); show("Conectando " + model + "…");
    }));
  }

  /** One card a session, rebuilt from each snapshot. */
  private void showDevices(List<Map<String,String>> rows) {
    // Every card is removed and rebuilt from each snapshot, so each button captures the flags read
    // from that snapshot, and a toggle flips what was shown. The service's error text, when
    // non-empty, heads the list.
    devices.removeAllViews();
    if (service != null && !service.error().isEmpty()) devices.addView(text(service.error()));
    for (Map<String,String> s : rows) {
      // Values arrive as strings from the snapshot map, and a key that is absent is concatenated
      // as the text "null".
      String address = s.get("address"); boolean v8 = "V8".equals(s.get("model"));
      LinearLayout card = column(); card.setPadding(0, dp(8), 0, dp(8)); devices.addView(card);
      // The remaining-seconds suffix appears only when measurement is not the string "0"; the
      // ticker's refresh keeps it up to date.
      card.addView(text(s.get("model") + " · " + address + "\n" + s.get("state") + "\nBatería " + s.get("battery") + " · Firmware " + s.get("firmware")
          + "\n" + s.get("last") + "\n" + s.get("age") + "\n" + s.get("history") + "\n" + s.get("automaticStatus")
          + "\nPulso: " + status(s.get("heartStatus")) + " · Oxígeno: " + status(s.get("oxygenStatus"))
          + (!"0".equals(s.get("measurement")) ? " · quedan " + s.get("remaining") + " s" : "")));
      // The measurement buttons go through act, which ignores clicks while no service is bound.
      row(card, button("Medir pulso", v -> act(address, Protocol.Action.HEART_START)), button("Medir oxígeno", v -> act(address, Protocol.Action.OXYGEN_START)),
          button("Detener", v -> act(address, Protocol.Action.MEASUREMENT_STOP)));
      // Only V8 sessions get pulse following, the sleep and activity read, the pulse chart and the
      // wellness summaries.
      if (v8) {
        boolean following = Boolean.parseBoolean(s.get("followingPulse"));
        // The label and the action both follow followingPulse from this snapshot: "Dejar de
        // seguir" stops following, and otherwise following starts for this address.
        row(card, button(following ? "Dejar de seguir" : "Seguir pulso", v -> { if (following) service.stopFollowing(); else service.followPulse(address, this::done); }),
            button("Sueño y actividad", v -> service.readWellness(address, this::done)));
        PulseChart chart = new PulseChart(this); chart.points(s.get("pulsePoints")); card.addView(chart, new LinearLayout.LayoutParams(-1, dp(120)));
        wellness(card, s.get("wellness"));
      }
      // Boolean.parseBoolean gives false for null or for anything but "true", so a missing flag
      // shows the enable labels.
      boolean automatic = Boolean.parseBoolean(s.get("automaticEnabled")), bench = Boolean.parseBoolean(s.get("bench"));
      row(card, button(automatic ? "Pausar mediciones automáticas" : "Activar mediciones automáticas", v -> service.automatic(address, !automatic, this::done)));
      row(card, button(bench ? "Banco: apagar" : "Banco: encender", v -> service.bench(address, !bench)),
          button("Histórico pulso", v -> act(address, Protocol.Action.HISTORY_HEART)), button("Histórico temperatura", v -> act(address, Protocol.Action.HISTORY_TEMP)));
      row(card, button("Desvincular", v -> unlink(address)), button("Desconectar", v -> { service.disconnect(address); show("Wearable desconectado"); }));
    }
  }

  /**
   * Maps the service's measurement state words to Spanish labels; any other string reads "sin
   * medir".
   */
  private static String status(String value) {
    switch (value) {
      case "measuring": return "midiendo"; case "waiting": return "esperando lectura"; case "complete": return "completa";
      case "no_reading": return "sin lectura"; case "cancelled": return "cancelada"; case "disconnected": return "desconectado";
      default: return "sin medir";
    }
  }

  /**
   * Expects an object with optional "days" and "nights" arrays. A day becomes one line, and a
   * night becomes a line plus a SleepChart of its timeline. A parse error, such as a missing key,
   * stops at that entry, and lines already added stay on the card.
   */
  private void wellness(LinearLayout card, String json) {
    try {
      JSONObject summary = new JSONObject(json);
      JSONArray days = summary.optJSONArray("days"), nights = summary.optJSONArray("nights");
      // For example, a day with steps 8000, exercise_minutes 30, distance_km 5.2 and calories_kcal
      // 310 reads, after its date, "8000 pasos · 30 min de ejercicio · 5.2 km · 310.0 kcal", since
      // getDouble prints 310 as 310.0.
      for (int i = 0; days != null && i < days.length(); i++) { JSONObject d = days.getJSONObject(i);
        card.addView(text(d.getString("date_local") + " · " + d.getLong("steps") + " pasos · " + d.getLong("exercise_minutes") + " min de ejercicio · "
            + d.getDouble("distance_km") + " km · " + d.getDouble("calories_kcal") + " kcal")); }
      for (int i = 0; nights != null && i < nights.length(); i++) { JSONObject n = nights.getJSONObject(i);
        card.addView(text("Noche " + n.getString("date_local") + " · " + n.getInt("asleep_minutes") + " min dormido (profundo " + n.getInt("deep_minutes")
            + ", ligero " + n.getInt("light_minutes") + ", REM " + n.getInt("rem_minutes") + ") · " + n.getInt("awake_minutes") + " min despierto"));
        card.addView(new SleepChart(this, n.getJSONArray("timeline")), new LinearLayout.LayoutParams(-1, dp(24))); }
    } catch (JSONException ignored) { }
  }

  /**
   * Ignores the click while unbound, and the service reports back through done.
   */
  private void act(String address, Protocol.Action action) { if (service != null) service.action(address, action, this::done); }
  /**
   * An empty result means success and shows "Listo"; any other string is shown as given, and then
   * the screen is redrawn.
   */
  private void done(String result) { show(result.isEmpty() ? "Listo" : result); refresh(); }

  /**
   * The release runs on io only after the dialog is confirmed, and uses store.selectedDevice() and
   * store.token(). The card's address is used only for the disconnect afterwards, which happens
   * only when release returned without an exception.
   */
  private void unlink(String address) {
    new AlertDialog.Builder(this, R.style.JointDialog).setTitle("Desvincular wearable")
        .setMessage("El wearable deja de estar conectado a tu cuenta. Podés volver a vincularlo más tarde.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Desvincular", (dialog, which) -> io.execute(() -> {
          try {
            MobileAccount.release(store, store.selectedDevice(), store.token());
            main.post(() -> { if (service != null) service.disconnect(address); show("Wearable desvinculado"); });
          } catch (Exception e) { main.post(() -> show(e.getMessage())); }
        })).show();
  }

  private void configure() {
    // The endpoint is trimmed, but the token is passed exactly as typed. Store.configure throws on
    // values it refuses, and its message is what the user sees.
    try { store.configure(endpoint.getText().toString().trim(), token.getText().toString()); show("Conexión guardada"); }
    catch (Exception e) { show(e.getMessage()); }
  }

  /** simulate() and the snapshot run in order on the service's thread, so error() already holds its message. */
  private void simulate() { if (service == null) return; service.simulate(); service.snapshots(rows -> { show(service.error()); refresh(); }); }

  private void export() {
    // Opens the system document creator for an NDJSON file suggested as eventos.jsonl; the chosen
    // location comes back in onActivityResult under EXPORT.
    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/x-ndjson").putExtra(Intent.EXTRA_TITLE, "eventos.jsonl"), EXPORT);
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    // Ignores other request codes, a cancelled picker and a result without a URI.
    if (request != EXPORT || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri target = data.getData();
    io.execute(() -> {
      String text;
      // try-with-resources closes the stream even when the export throws; any failure becomes one
      // generic message.
      try (OutputStream out = getContentResolver().openOutputStream(target)) { store.export(out); text = "Cola exportada"; }
      catch (Exception e) { text = "No se pudo exportar la cola"; }
      // The text is copied to an effectively final local so the posted lambda can read it.
      String shown = text; main.post(() -> show(shown));
    });
  }

  private void show(String text) { message.setText(text); }
  /**
   * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 gives 44 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView text(String value) { TextView t = new TextView(this); t.setText(value); t.setTextColor(0xff1f2d27); t.setPadding(0, dp(4), 0, dp(4)); return t; }
  private void header(String title, int icon) {
    TextView t = text(title); t.setTextSize(18); t.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0); t.setCompoundDrawablePadding(dp(8));
    t.setPadding(0, dp(16), 0, dp(4)); page.addView(t);
  }
  private Button button(String label, View.OnClickListener click) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setOnClickListener(click); return b; }
  private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
  private void row(View... views) { row(page, views); }
  /**
   * LinearLayout is horizontal by default, so this makes a row of buttons. The new row is returned
   * so addFound can fill it after creation, and the one-argument form adds to page.
   */
  private LinearLayout row(LinearLayout parent, View... views) { LinearLayout l = new LinearLayout(this); for (View v : views) l.addView(v); parent.addView(l); return l; }
}
