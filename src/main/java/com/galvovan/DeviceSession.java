/*
 * Runs one Bluetooth LE wearable connection on Android. It opens GATT, then discovers the service,
 * subscribes to notifications and requests an MTU, and after that writes queued command frames one
 * at a time through WriteQueue. Each notification frame is decoded with Protocol, persisted
 * through the Sink, and folded into cached readings, measurement progress, the pulse series and
 * wellness history. GATT callbacks repost onto the handler, and a generation counter plus several
 * epoch and lease counters let delayed runnables notice that their connection or operation has
 * been replaced. Failures tear everything down and schedule a reconnect with backoff until stop is
 * called, and snapshot renders the state as display strings.
 */
package com.galvovan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.galvovan.core.AutomaticSchedule;
import com.galvovan.core.Envelope;
import com.galvovan.core.MeasurementStatus;
import com.galvovan.core.Protocol;
import com.galvovan.core.PulseSeries;
import com.galvovan.core.Wellness;
import com.galvovan.core.WriteQueue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceSession {
    /**
     * Receives every frame's envelope; any exception it throws stops the session without a
     * reconnect.
     */
    public interface Sink { void persist(JSONObject payload) throws Exception; }
    public final String address, id; public final Protocol.Model model;
    private final Context context; private final Handler handler; private final BluetoothDevice device;
    private final Store store; private final Sink sink; private final WriteQueue queue = new WriteQueue();
    private final MeasurementStatus progress = new MeasurementStatus();
    private final PulseSeries pulses = new PulseSeries();
    /**
     * followingEpoch is bumped whenever live pulse tracking ends or restarts, so a pending restart
     * runnable that captured an older value does nothing. Callbacks compare their GATT object
     * against gatt to drop events from a closed connection.
     */
    private boolean followingPulse; private int followingEpoch; private BluetoothGatt gatt;
    /**
     * generation rises on every connect and cleanup; delayed runnables capture it and become
     * no-ops once it changes. ready means the handshake finished, and identified means a firmware
     * version frame arrived.
     */
    private BluetoothGattCharacteristic write; private int generation; private boolean ready, bench, identified;
    /**
     * measurement is 0 when idle, 2 during a heart run and 3 during an oxygen run. retries drives
     * the reconnect delay and is capped at 6.
     */
    private int measurement, retries; private long receivedAt, lastMeasurementAt; private String firmware, sessionId, last = "Sin mediciones", state = "Conectando", battery = "—", heart = "", oxygen = "";
    /**
     * historyOpcode is the opcode of the running history download, 0 when none. Frames whose first
     * byte equals it are treated as history packets.
     */
    private long heartAt, oxygenAt; private int historyOpcode;
    private boolean wellnessCollecting, measurementAcknowledged; private int historyPackets;
    /**
     * The two lease counters are tokens for the ten-minute live pulse cap and the 120 s wellness
     * cap; incrementing one voids the runnable holding the old value.
     */
    private long followingLease, historyLease; private String wellnessBefore = "";
    private String wellnessSummary = "{}";
    private boolean wanted = true, automaticMeasurement;
    private boolean periodicMeasurement; private long lastPeriodicAt; private String historyStatus = "Históricos sin solicitar";
    /**
     * measurementEpoch lets the end-of-run runnable see that its measurement was already stopped
     * or replaced.
     */
    private int measurementEpoch, measurementSeconds = 60;
    private boolean automaticHistory; private Wellness wellness = new Wellness();
    private final AutomaticSchedule automaticSchedule = new AutomaticSchedule();

    /**
     * The id comes from the store keyed by address and model name. The last readings and the
     * wellness summary are restored from it, and a JSON error keeps the defaults.
     */
    public DeviceSession(Context context, Handler handler, BluetoothDevice device, Protocol.Model model, Store store, Sink sink) {
        this.context=context; this.handler=handler; this.device=device; this.model=model; this.store=store; this.sink=sink;
        address=device.getAddress(); id=store.deviceId(address, model.name());
        try {
            JSONObject values = store.latestReadings(id);
            heart = values.optString("heart", heart); heartAt = values.optLong("heartAt", 0);
            oxygen = values.optString("oxygen", oxygen); oxygenAt = values.optLong("oxygenAt", 0);
        } catch (JSONException ignored) {}
        try {
            wellness = new Wellness(store.wellness(id));
            wellnessSummary = wellness.summary().toString();
        } catch (JSONException ignored) {}
    }
    /**
     * After stop, wanted is false and this returns at once. Per-connection flags are reset and a
     * new sessionId tags the frames persisted on this link. The 20 s handshake timeout is
     * cancelled only by finishReady or cleanup.
     */
    public void connect() {
        if (!wanted) return;
        state = retries == 0 ? "Conectando" : "Reconectando";
        generation++; sessionId=UUID.randomUUID().toString(); measurement=0; bench = false; identified = false; firmware = null; ready = false; measurementAcknowledged = false;
        try { gatt=device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            handler.removeCallbacks(handshakeTimeout); handler.postDelayed(handshakeTimeout, 20000);
            if (gatt == null) fail("No se pudo abrir BLE"); }
        catch (SecurityException | IllegalArgumentException e){fail("Permiso Bluetooth no disponible");}
    }
    /**
     * Needs a finished handshake and an identified firmware. Turning bench off during a run sends
     * the stop first, while bench is still true.
     */
    public void allowBench(boolean enabled){if(!ready||!identified)throw new IllegalStateException("Espere la identificación del firmware");
        if(measurement!=0&&!enabled)command(Protocol.Action.MEASUREMENT_STOP);
        bench=enabled;state=enabled?"Banco habilitado · firmware sin validar":"Conectado · solo identificación";}
    /**
     * Public callers get a 60 s manual run. The checks below throw before anything is queued, so a
     * rejected call changes no state.
     */
    public void command(Protocol.Action action){command(action,60,false);} private void command(Protocol.Action action,int seconds,boolean automatic){
        if(!ready)throw new IllegalStateException("Dispositivo sin conexión");
        boolean wellnessAction=action==Protocol.Action.HISTORY_ACTIVITY||action==Protocol.Action.HISTORY_SLEEP;
        if(wellnessAction&&model!=Protocol.Model.V8)throw new IllegalStateException("Sueño y actividad están disponibles para la V8 en esta versión");
        boolean acquisition=action==Protocol.Action.HEART_START||action==Protocol.Action.OXYGEN_START||action==Protocol.Action.HISTORY_HEART||
                action==Protocol.Action.HISTORY_TEMP||wellnessAction;
        boolean manual=action==Protocol.Action.HEART_START||action==Protocol.Action.OXYGEN_START;
        // Acquisition covers both live runs and history downloads. On a native account it is
        // refused until the store reports the device as registered.
        if(acquisition&&store.nativeAccount()&&!store.deviceRegistered(id))throw new IllegalStateException("Esper\u00e1 la verificaci\u00f3n de propiedad del wearable. Revis\u00e1 la conexi\u00f3n a tu cuenta.");
        boolean patientManual=(manual||wellnessAction)&&store.deviceRegistered(id);
        // && binds tighter than ||, so an unidentified firmware always blocks acquisition.
        // Otherwise one of three things is needed: bench enabled, a manual or wellness request on
        // a registered device, or a nonzero remote interval.
        if(acquisition&&(!bench&&!patientManual&&RemoteConfig.interval(store,id,firmware)==0||!identified))
            throw new IllegalStateException(store.nativeAccount()?"Estamos preparando tu wearable. Esper\u00e1 la conexi\u00f3n a tu cuenta antes de medir.":"Habilite el banco o valide el firmware desde el NOC");
        if((action==Protocol.Action.HEART_START||action==Protocol.Action.OXYGEN_START)&&(measurement!=0||historyOpcode!=0))
            throw new IllegalStateException("Finalice la operaci\u00f3n actual");
        if(action==Protocol.Action.HISTORY_HEART||action==Protocol.Action.HISTORY_TEMP||wellnessAction){
            if(historyOpcode!=0||measurement!=0)throw new IllegalStateException("Finalice la operaci\u00f3n actual");
            // Heart history uses 0x54, temperature 0x62, activity 0x51 and sleep 0x53. The packet
            // count restarts for each download.
            historyOpcode=action==Protocol.Action.HISTORY_HEART?0x54:action==Protocol.Action.HISTORY_TEMP?0x62:
                    action==Protocol.Action.HISTORY_ACTIVITY?0x51:0x53;historyPackets=0;
            historyStatus="Recibiendo histórico";
            // This timeout is cleared and re-armed by each matching history frame, so it fires
            // only after 15 s without packets.
            handler.postDelayed(historyTimeout,15000);}
        if(action==Protocol.Action.HEART_START||action==Protocol.Action.OXYGEN_START){
            // The run's kind and duration are kept so that the stop frame and any automatic
            // relabelling use them later.
            measurement=(action==Protocol.Action.HEART_START)?2:3; automaticMeasurement=automatic; measurementSeconds=seconds; measurementAcknowledged=false;
            progress.start(measurement, SystemClock.elapsedRealtime(), seconds);
            if(model==Protocol.Model.V8)queue.add(Protocol.liveUpload(true));
            int token=generation,runEpoch=++measurementEpoch;
            // The stop is forced 5 s after the nominal duration, so a 60 s run ends at 65 000 ms.
            // It runs only if neither the connection nor the run has changed.
            handler.postDelayed(()->{if(token==generation&&runEpoch==measurementEpoch&&ready&&measurement!=0)finishMeasurement();},seconds*1000L+5000);}
        // With no run active, a stop only ends live pulse tracking and sends no frame.
        if(action==Protocol.Action.MEASUREMENT_STOP&&measurement==0){followingPulse=false;followingEpoch++;return;}
        queue.add(Protocol.command(action,measurement,false,action==Protocol.Action.MEASUREMENT_STOP?measurementSeconds:seconds));
        if(action==Protocol.Action.MEASUREMENT_STOP){followingPulse=false;followingEpoch++;if(model==Protocol.Model.V8)queue.add(Protocol.liveUpload(false)); progress.finish(true);measurement=0;automaticMeasurement=false;measurementAcknowledged=false;measurementEpoch++;}
        pump();
    }
    /**
     * Writes at most one frame per call; a null from the queue means nothing to send now. On API
     * 33 and later the write returns a status code, while older APIs return a boolean that is
     * mapped to 0 or -1. Any rejection fails the link, and the 8 s timeout is cancelled in
     * onCharacteristicWrite.
     */
    private void pump(){if(!ready||gatt==null)return;byte[] frame=queue.next();if(frame==null)return;try{int result;if(Build.VERSION.SDK_INT>=33)result=gatt.writeCharacteristic(write,frame,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);else{write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);write.setValue(frame);result=gatt.writeCharacteristic(write)?0:-1;}
        if(result!=BluetoothGatt.GATT_SUCCESS){fail("Escritura BLE rechazada");return;}handler.postDelayed(writeTimeout,8000);}catch(SecurityException e){fail("Permiso Bluetooth revocado");}}
    /**
     * On native accounts the automatic schedule decides what runs. If it is disabled, a running
     * automatic measurement is stopped and an automatic history download is abandoned by clearing
     * its opcode and voiding its lease.
     */
    public void periodicTick(){if(store.nativeAccount()){boolean enabled=store.automaticEnabled(id)&&RemoteConfig.automatic(store,id);
        if(!enabled){if(automaticMeasurement&&ready&&measurement!=0)command(Protocol.Action.MEASUREMENT_STOP);
            if(automaticHistory){handler.removeCallbacks(historyTimeout);historyOpcode=0;wellnessCollecting=false;automaticHistory=false;historyLease++;historyStatus="Actualización automática pausada";}return;}
        // The schedule is given the time, whether the link is usable, whether any run, download,
        // live tracking or queued write is busy, and whether wellness may be read.
        long now=SystemClock.elapsedRealtime();AutomaticSchedule.Task task=automaticSchedule.next(now,ready&&identified,measurement!=0||historyOpcode!=0||followingPulse||queue.busy(),
                model==Protocol.Model.V8&&store.historyOwned(id));if(task==null)return;
        // Scheduled pulse runs last 15 s and oxygen runs 60 s. If command throws, started is
        // skipped, so the task stays due for a later tick.
        try{if(task==AutomaticSchedule.Task.WELLNESS){readWellness();automaticHistory=true;}
            else command(task==AutomaticSchedule.Task.HEART?Protocol.Action.HEART_START:Protocol.Action.OXYGEN_START,
                    task==AutomaticSchedule.Task.HEART?15:60,true);
            automaticSchedule.started(task,now);
        }catch(IllegalStateException ignored){}
        return;}
        // Otherwise the remote interval in seconds drives periodic capture. Zero stops a periodic
        // run that is in progress.
        int seconds=RemoteConfig.interval(store,id,firmware);
        if(seconds==0){if(periodicMeasurement&&ready&&measurement!=0)command(Protocol.Action.MEASUREMENT_STOP);periodicMeasurement=false;return;}
        // With a 600 s interval, a heart run starts once 600 000 ms have passed since the last
        // one. An oxygen run follows 75 s later, after the 60 s heart run and its 5 s stop margin.
        if(ready&&identified&&measurement==0&&historyOpcode==0&&System.currentTimeMillis()-lastPeriodicAt>=seconds*1000L)
            try{lastPeriodicAt=System.currentTimeMillis();periodicMeasurement=true;command(Protocol.Action.HEART_START);
                int token=generation;handler.postDelayed(()->{if(token==generation&&ready&&RemoteConfig.interval(store,id,firmware)!=0&&measurement==0&&historyOpcode==0)
                    try{command(Protocol.Action.OXYGEN_START);}catch(IllegalStateException ignored){}},75000L);
            }catch(IllegalStateException ignored){periodicMeasurement=false;}
    }
    /**
     * The write and handshake timeouts go through fail and lead to a reconnect. The history
     * timeout only resets the download state.
     */
    private final Runnable writeTimeout=()->fail("Tiempo de escritura agotado"), handshakeTimeout=()->fail("El equipo no respondió al enlace"), historyTimeout=this::historyTimedOut;
    // An automatic activity download that stalls still moves on to the sleep history.
    private void historyTimedOut(){if(automaticHistory&&historyOpcode==0x51&&ready){historyOpcode=0;command(Protocol.Action.HISTORY_SLEEP);return;}
        // A stalled download drops its opcode and the wellness flags; the status text depends on
        // whether it was automatic.
        historyStatus=automaticHistory?"Sin actualización disponible · volveremos a consultar en 10 min":"Histórico incompleto · volvé a actualizar";historyOpcode=0;wellnessCollecting=false;automaticHistory=false;}

    /**
     * Every callback reposts to the handler and ignores events from a GATT object that is no
     * longer current.
     */
    private final BluetoothGattCallback callback=new BluetoothGattCallback(){
        // A bad status or a disconnect fails the link and schedules a retry. Connecting then
        // starts service discovery.
        @Override public void onConnectionStateChange(BluetoothGatt connected,int status,int next){handler.post(()->{if(connected!=gatt)return;if(status!=BluetoothGatt.GATT_SUCCESS||next==BluetoothProfile.STATE_DISCONNECTED){fail("BLE desconectado ("+status+")");return;}if(next==BluetoothProfile.STATE_CONNECTED){state="Descubriendo servicios";try{if(!connected.discoverServices())fail("No se pudieron leer los servicios");}catch(SecurityException e){fail("Permiso revocado");}}});}
        // A missing service or characteristics without write or notify properties call stop, not
        // fail, so no reconnect is tried. Otherwise notifications are enabled locally, then on the
        // device by writing the CCCD.
        @Override public void onServicesDiscovered(BluetoothGatt connected,int status){handler.post(()->{if(connected!=gatt)return;BluetoothGattService service=connected.getService(Protocol.SERVICE);if(status!=BluetoothGatt.GATT_SUCCESS){fail("No se pudieron leer los servicios");return;}if(service==null){stop();state="Servicio Joint Corp no encontrado";return;}write=service.getCharacteristic(Protocol.WRITE);BluetoothGattCharacteristic notifier=service.getCharacteristic(Protocol.NOTIFY);if(write==null||notifier==null||(write.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE)==0||(notifier.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY)==0){stop();state="Características BLE incompatibles";return;}BluetoothGattDescriptor cccd=notifier.getDescriptor(Protocol.CCCD);try{if(cccd==null||!connected.setCharacteristicNotification(notifier,true)){fail("No se pudo activar notificaciones");return;}state="Suscribiendo notificaciones";if(Build.VERSION.SDK_INT>=33){if(connected.writeDescriptor(cccd,BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)!=BluetoothGatt.GATT_SUCCESS)fail("CCCD rechazado");}else{cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);if(!connected.writeDescriptor(cccd))fail("CCCD rechazado");}}catch(SecurityException e){fail("Permiso revocado");}});}
        // After the CCCD write, a 247-byte MTU is requested. If the request cannot be issued, the
        // handshake finishes straight away with the default size.
        @Override public void onDescriptorWrite(BluetoothGatt connected,BluetoothGattDescriptor descriptor,int status){handler.post(()->{if(connected!=gatt||!descriptor.getUuid().equals(Protocol.CCCD))return;if(status!=BluetoothGatt.GATT_SUCCESS){fail("Suscripción rechazada");return;}state="Negociando tamaño BLE";try{if(!connected.requestMtu(247))finishReady();}catch(SecurityException e){fail("Permiso revocado");}});}
        // The handshake finishes whatever MTU or status comes back.
        @Override public void onMtuChanged(BluetoothGatt connected,int mtu,int status){handler.post(()->{if(connected==gatt)finishReady();});}
        // Frees the queue slot and pumps the next frame 200 ms later, if the same connection is
        // still current.
        @Override public void onCharacteristicWrite(BluetoothGatt connected,BluetoothGattCharacteristic characteristic,int status){handler.post(()->{if(connected!=gatt)return;handler.removeCallbacks(writeTimeout);if(status!=BluetoothGatt.GATT_SUCCESS){fail("Fallo al escribir comando");return;}queue.complete();handler.postDelayed(()->{if(connected==gatt)pump();},200);});}
        // The bytes are copied before posting, so the deferred runnable decodes its own array.
        @Override public void onCharacteristicChanged(BluetoothGatt connected,BluetoothGattCharacteristic characteristic,byte[] raw){byte[] frame=raw.clone();handler.post(()->{if(connected==gatt&&characteristic.getUuid().equals(Protocol.NOTIFY))onFrame(frame);});}
        // Before API 33 the value is read from the characteristic and passed on to the
        // three-argument handler.
        @SuppressWarnings("deprecation")@Override public void onCharacteristicChanged(BluetoothGatt connected,BluetoothGattCharacteristic characteristic){if(Build.VERSION.SDK_INT<33)onCharacteristicChanged(connected,characteristic,characteristic.getValue());}
    };
    // Opcode 0x09 frames before the measurement is acknowledged are decoded without a measurement context.
    private void onFrame(byte[] raw){boolean unsolicitedHistory=raw.length>0&&Protocol.u(raw[0])==0x09;Protocol.Decoded decoded=Protocol.decode(model,raw,(unsolicitedHistory&&!measurementAcknowledged)?0:measurement);
        // The run counts as acknowledged when a response frame of at least 8 bytes has a second
        // byte equal to the running kind.
        if(decoded.valid&&decoded.kind.equals("measurement_response")&&raw.length>=8&&measurement!=0&&Protocol.u(raw[1])==measurement)measurementAcknowledged=true;
        if(decoded.valid&&decoded.kind.equals("device_identity"))store.identifyDevice(id,Protocol.hex(raw));
        if(decoded.valid&&decoded.kind.equals("device_version")){firmware=(String)decoded.fields.get("firmware");identified=true;}
        // During automatic runs, frames decoded as manual are relabelled and given the run
        // duration. Only activity and sleep frames received while wellness collection is on count
        // as owned history.
        if(automaticMeasurement&&decoded.mode.equals("manual")){decoded.mode="automatic";decoded.fields.put("measurement_duration_seconds",measurementSeconds);}boolean ownedHistory=wellnessCollecting&&decoded.valid&&raw.length>0&&Protocol.u(raw[0])==historyOpcode&&(historyOpcode==0x51||historyOpcode==0x53);
        if(ownedHistory)decoded.fields.put("history_owner_confirmed",true);
        // A frame is persisted before any cached value changes. A persistence error stops the
        // session and skips the rest.
        try{sink.persist(Envelope.frame(store.collectorId(),id,sessionId,model,firmware,raw,decoded,false));}catch(Exception e){stop();state="Captura detenida · error al guardar";return;}
        receivedAt=System.currentTimeMillis(); if(decoded.valid){if(decoded.fields.containsKey("battery_percent"))battery=decoded.fields.get("battery_percent")+"%";
            // Each heart value updates the cached reading, its time, the pulse series and the
            // last-measurement label.
            if(decoded.fields.containsKey("heart_rate_bpm")){heart=String.valueOf(decoded.fields.get("heart_rate_bpm"));heartAt=receivedAt;pulses.add(receivedAt,((Number)decoded.fields.get("heart_rate_bpm")).intValue());last="FC "+heart+" lpm · sin validar";lastMeasurementAt=receivedAt;}
            if(decoded.fields.containsKey("spo2_percent")){oxygen=String.valueOf(decoded.fields.get("spo2_percent"));oxygenAt=receivedAt;last="SpO₂ "+oxygen+"% · sin validar";lastMeasurementAt=receivedAt;}
            if(decoded.fields.containsKey("heart_rate_bpm")||decoded.fields.containsKey("spo2_percent"))
                try{store.saveLatestReadings(id,model.name(),heart,heartAt,oxygen,oxygenAt);}catch(JSONException ignored){}
            if(decoded.fields.containsKey("heart_rate_bpm"))
                progress.receive(2,((Number)decoded.fields.get("heart_rate_bpm")).intValue());
            if(decoded.fields.containsKey("spo2_percent"))
                progress.receive(3,((Number)decoded.fields.get("spo2_percent")).intValue());
            // Any valid frame carrying the running history opcode resets the stall timeout.
            if(raw.length>0&&Protocol.u(raw[0])==historyOpcode){handler.removeCallbacks(historyTimeout);
                // Owned wellness data is merged and saved per frame. A JSON error aborts the whole
                // download.
                if(ownedHistory){try{wellness.merge(decoded);store.saveWellness(id,wellness.saved());wellnessSummary=wellness.summary().toString();}
                catch(JSONException e){historyStatus="No se pudo guardar el resumen";wellnessCollecting=false;historyOpcode=0;automaticHistory=false;return;}}
                // At the end of activity during wellness collection, sleep history is requested
                // next. Otherwise collection ends, and an unchanged summary is reported as no new
                // records.
                if(decoded.end){int endedHistory=historyOpcode;historyStatus="Historial actualizado";historyOpcode=0;
                    if(wellnessCollecting&&endedHistory==0x51)command(Protocol.Action.HISTORY_SLEEP);
                    else{wellnessCollecting=false;automaticHistory=false;if(ownedHistory&&wellnessSummary.equals(wellnessBefore))historyStatus="Sin registros nuevos · próxima actualización en 10 min";}}
                // Every 50 packets the history request is re-sent as a continuation.
                else{if(++historyPackets>=5000){historyTimeout.run();return;}if(historyPackets%50==0&&historyPackets<5000){queue.add(Protocol.command(historyOpcode==0x54?Protocol.Action.HISTORY_HEART:(historyOpcode==0x62?Protocol.Action.HISTORY_TEMP:(historyOpcode==0x51?Protocol.Action.HISTORY_ACTIVITY:Protocol.Action.HISTORY_SLEEP)),0,true));pump();}historyStatus="Histórico · "+historyPackets+" paquetes, esperando fin";handler.postDelayed(historyTimeout,15000);}}}}
    /**
     * Runs once per connection because ready is checked first. It resets the retry count, queues
     * the version, address, battery and time commands, and after 5 s relabels the state if bench
     * is still off.
     */
    private void finishReady(){if(ready)return;handler.removeCallbacks(handshakeTimeout);ready=true;retries=0;state="Conectado · identificando firmware";for(Protocol.Action action:Arrays.asList(Protocol.Action.VERSION,Protocol.Action.ADDRESS,Protocol.Action.BATTERY,Protocol.Action.TIME))command(action);int token=generation;handler.postDelayed(()->{if(token==generation&&ready&&!bench)state=identified?"Conectado · solo identificación":"Conectado · firmware no identificado";},5000);}
    /**
     * Bumping every counter voids all pending runnables. The queue and timers are cleared, and the
     * old GATT object is detached before it is closed, so its late callbacks are ignored.
     */
    private void cleanup(){progress.disconnect();followingPulse=false;followingEpoch++;followingLease++;historyLease++;wellnessCollecting=false;measurementAcknowledged=false;automaticMeasurement=false;automaticHistory=false;
        ready=false;bench=false;measurement=0;historyOpcode=0;generation++;queue.clear();handler.removeCallbacks(writeTimeout);handler.removeCallbacks(handshakeTimeout);handler.removeCallbacks(historyTimeout);BluetoothGatt old=gatt;gatt=null;if(old!=null)try{old.disconnect();old.close();}catch(SecurityException e){old.close();}}
    /**
     * The delay is 1000 ms shifted left by the retry count, so retry 1 waits 2 s and retry 3 waits
     * 8 s. Retry 6 would be 64 s but is capped at 60 s.
     */
    private void fail(String reason){cleanup();state=reason+" · reintento pendiente";if(wanted){int token=generation;retries=Math.min(retries+1,6);handler.postDelayed(()->{if(wanted&&token==generation)connect();},Math.min(60000,1000L<<retries));}}
    /**
     * Clearing wanted blocks every pending and future reconnect.
     */
    public void stop(){wanted=false;cleanup();state="Desconectado";}

    /**
     * The flag is read before the stop, because the stop clears followingPulse. When a heart
     * reading was current, tracking is restored and a new heart run starts 1 s later.
     */
    private void finishMeasurement(){boolean continuePulse=followingPulse&&progress.currentReading(2);progress.finish(false);command(Protocol.Action.MEASUREMENT_STOP);
        if(continuePulse){followingPulse=true;int runEpoch=followingEpoch;handler.postDelayed(()->{if(followingPulse&&runEpoch==followingEpoch&&ready)try{command(Protocol.Action.HEART_START);}catch(IllegalStateException e){followingPulse=false;}},1000);}
    }
    /**
     * Live tracking is only for V8 and ends by itself after ten minutes unless a newer lease
     * replaces it.
     */
    public void startLivePulse(){
        if(model!=Protocol.Model.V8)throw new IllegalStateException("El seguimiento continuo est\u00e1 disponible para la V8");
        command(Protocol.Action.HEART_START);followingPulse=true;followingEpoch++;long token=++followingLease;
        handler.postDelayed(()->{if(followingPulse&&followingLease==token)stopLivePulse();},10*60*1000L);
    }
    public void stopLivePulse(){
        // Bumping the epoch and the lease cancels both the pending restart and the ten-minute cap.
        if(!followingPulse)return;followingPulse=false;followingEpoch++;followingLease++;if(ready&&measurement!=0)command(Protocol.Action.MEASUREMENT_STOP);
    }
    public void readWellness(){
        if(model!=Protocol.Model.V8)throw new IllegalStateException("Sue\u00f1o y actividad disponibles para V8");
        // The summary is saved first so that the end of the download can tell whether anything new
        // arrived. Collection starts with activity, and sleep follows at its end.
        wellnessBefore=wellnessSummary;command(Protocol.Action.HISTORY_ACTIVITY);
        wellnessCollecting=true;automaticHistory=false;long token=++historyLease;
        // A 120 s overall cap runs the history timeout if collection is still on under the same
        // lease.
        handler.postDelayed(()->{if(wellnessCollecting&&historyLease==token)historyTimeout.run();},120000);
    }
    /**
     * Voids the live tracking cap lease before stopping.
     */
    public void stopMeasurement(){followingLease++;command(Protocol.Action.MEASUREMENT_STOP);}
    /**
     * Saves the automatic setting, then ticks at once so that disabling stops automatic work right
     * away.
     */
    public void automatic(boolean enabled){store.automaticEnabled(id,enabled);periodicTick();}public void confirmHistory(){store.confirmHistory(id);}
    /**
     * Every value is a string, and insertion order keeps the keys in a fixed order for display.
     */
    public Map<String,String> snapshot(){Map<String,String> out=new LinkedHashMap<>();out.put("id",id);out.put("model",model.name());out.put("address",address);out.put("heart",heart);
        out.put("heartAt",String.valueOf(heartAt));out.put("oxygen",oxygen);out.put("oxygenAt",String.valueOf(oxygenAt));out.put("pulsePoints",new JSONArray(pulses.points()).toString());
        out.put("followingPulse",String.valueOf(followingPulse));out.put("historyBusy",String.valueOf(historyOpcode!=0));out.put("wellness",wellnessSummary);
        out.put("automaticMeasurement",String.valueOf(automaticMeasurement));out.put("automaticEnabled",String.valueOf(store.automaticEnabled(id)));
        out.put("automaticStatus",!store.automaticEnabled(id)?"Mediciones automáticas pausadas":
                (!RemoteConfig.automatic(store,id)?"Esperando autorización de My Health para la medición automática":
                "Automáticas activas · pulso cada 5 min (15 s) · oxígeno cada 1 h (60 s)"));
        out.put("historyOwned",String.valueOf(store.historyOwned(id)));
        long nowElapsed=SystemClock.elapsedRealtime();out.put("measurement",String.valueOf(measurement));
        // Remaining time and status come from the progress tracker, using the same elapsed-clock
        // reading for both.
        out.put("remaining",String.valueOf(progress.remainingSeconds(nowElapsed)));
        out.put("heartStatus",progress.status(2,nowElapsed));out.put("oxygenStatus",progress.status(3,nowElapsed));
        out.put("heartCurrent",String.valueOf(progress.currentReading(2)));out.put("oxygenCurrent",String.valueOf(progress.currentReading(3)));
        // Ages are whole seconds since the last measurement and since the last frame of any kind.
        out.put("state",state);out.put("battery",battery);out.put("firmware",firmware==null?"desconocido":firmware);out.put("last",last+(lastMeasurementAt==0?"":"\nRecibida hace "+((System.currentTimeMillis()-lastMeasurementAt)/1000)+" s"));out.put("age",receivedAt==0?"Sin tramas":((System.currentTimeMillis()-receivedAt)/1000)+" s desde última trama");
        // A ready, identified, registered device replaces the connection state text with a ready
        // or measuring label.
        int interval=RemoteConfig.interval(store,id,firmware);if(ready&&store.deviceRegistered(id)&&identified)out.put("state",measurement==0?"Conectado a tu cuenta · listo para medir":"Midiendo · mantené el wearable colocado");
        // Before any history request, the text depends on the account type, and for other accounts
        // on the capture interval, so 600 s shows as 10 min.
        out.put("history",!historyStatus.equals("Históricos sin solicitar")?historyStatus:(store.nativeAccount()?(store.deviceRegistered(id)?"Mediciones manuales disponibles · lecturas orientativas":"Preparando conexión a tu cuenta…"):historyStatus+(interval>0?" · captura NOC cada "+(interval/60)+" min":" · captura periódica deshabilitada")));
        out.put("bench",String.valueOf(bench));return out;}
}
