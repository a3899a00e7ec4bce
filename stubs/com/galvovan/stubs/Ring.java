package com.galvovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.galvovan.core.Protocol;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for an X3 or V8 wearable on Robolectric's BLE shadows. A connection offers the service,
 * the write and notify characteristics and the CCCD that DeviceSession looks up; each command
 * frame written is answered with the notification frames that Protocol.decode reads, from the
 * readings and history records the ring holds.
 */
public final class Ring {
    public final Protocol.Model model;
    public final BluetoothDevice device;
    /** What the ring measures and reports; a test may change it. */
    public volatile int heart = 72, oxygen = 97, battery = 85;
    public final byte[] firmware = {1, 2, 3, 4};
    /** Service discoveries still to end with a transient GATT error (133); a test may set it. */
    public volatile int discoveryFailures;
    private final byte[] identity;
    private boolean liveUpload;
    private int connections;

    /** A wearable in range of the phone, whose Bluetooth is on. */
    public Ring(Protocol.Model model, String address) {
        this.model = model;
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Joint " + model);
        identity = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) identity[i] = (byte) Integer.parseInt(parts[i], 16);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Its advertisement, with the service UUID, reaches the phone's next scan. */
    public void advertise() {
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, (byte) 0xf0, (byte) 0xff};
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
    }

    public synchronized int connections() { return connections; }

    private synchronized void accept(BluetoothGatt gatt) {
        connections++; liveUpload = false;
        BluetoothGattService service = new BluetoothGattService(Protocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Protocol.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Protocol.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Protocol.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write); service.addCharacteristic(notify);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service); link.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            // Unlike a real GATT stack, which reports the discovery's own status, this reports 133
            // for as many discoveries as discoveryFailures allows and otherwise passes the status
            // through.
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, discoveryFailures-- > 0 ? 133 : status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] command = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                // Answer frames are delivered synchronously inside the write callback, right after
                // the app's onCharacteristicWrite. A real peripheral's notifications arrive later
                // and separately.
                for (byte[] frame : answer(command)) app.onCharacteristicChanged(g, notify, frame);
            }
        });
        gatt.connect();
    }

    /** The frames that answer one command frame. */
    private synchronized byte[][] answer(byte[] d) {
        LocalDateTime now = LocalDateTime.now();
        switch (d[0] & 255) {
            case 0x27: return new byte[][]{frame(0x27, firmware[0], firmware[1], firmware[2], firmware[3])};
            case 0x22: return new byte[][]{frame(0x22, identity[0], identity[1], identity[2], identity[3], identity[4], identity[5])};
            case 0x13: return new byte[][]{frame(0x13, battery, 0)};
            case 0x41: return new byte[][]{frame(0x41, bcd(now.getYear() - 2000), bcd(now.getMonthValue()), bcd(now.getDayOfMonth()), bcd(now.getHour()), bcd(now.getMinute()), bcd(now.getSecond()))};
            case 0x09: liveUpload = d[1] == 1; return new byte[][]{d};
            case 0x28: {
                if (d[2] == 0) return new byte[][]{d};
                boolean pulse = d[1] == 2;
                byte[] reading = {0x28, d[1], (byte) (pulse ? heart : 0), (byte) (pulse ? 0 : oxygen), 0, 0, 0, 0};
                if (model != Protocol.Model.V8 || !liveUpload) return new byte[][]{d, reading};
                byte[] live = new byte[25]; live[0] = 0x09; live[21] = (byte) heart; live[24] = (byte) oxygen;
                return new byte[][]{d, reading, live};
            }
            case 0x54: case 0x62: case 0x51: case 0x53: return d[1] == 0 ? new byte[][]{history(d[0] & 255, now)} : new byte[][]{{d[0], (byte) 0xff}};
            default: return new byte[0][];
        }
    }

    /** Two records of the history asked for, then its end marker. */
    private byte[] history(int op, LocalDateTime now) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n < 2; n++) {
            LocalDateTime at = now.minusDays(2 - n).withHour(n == 0 ? 23 : 1).withMinute(0).withSecond(0);
            byte[] time = {bcd(at.getYear() - 2000), bcd(at.getMonthValue()), bcd(at.getDayOfMonth()), bcd(at.getHour()), 0, 0};
            byte[] record;
            if (op == 0x54) { record = new byte[24]; System.arraycopy(time, 0, record, 3, 6); for (int i = 9; i < 24; i++) record[i] = (byte) (heart + i % 3); }
            else if (op == 0x62) { record = new byte[model == Protocol.Model.V8 ? 11 : 15]; System.arraycopy(time, 0, record, 3, 6); for (int i = 9; i < record.length; i += 2) { record[i] = 0x6e; record[i + 1] = 0x01; } }
            else if (op == 0x51) { record = new byte[26]; record[2] = time[0]; record[3] = time[1]; record[4] = time[2]; record[5] = (byte) 0x10; record[6] = 0x27; record[9] = 30; record[13] = (byte) 0xe8; record[14] = 0x03; record[17] = 0x10; record[18] = 0x27; }
            else { record = new byte[34]; System.arraycopy(time, 0, record, 3, 6); record[9] = 24; for (int i = 0; i < 24; i++) record[10 + i] = (byte) (i < 2 || i > 21 ? 120 : i % 3 == 0 ? 10 : 40); }
            record[0] = (byte) op; record[1] = (byte) n;
            out.write(record, 0, record.length);
        }
        out.write(op); out.write(0xff);
        return out.toByteArray();
    }

    /** A 16-byte frame: opcode, values, zero padding and the checksum byte. */
    private static byte[] frame(int op, int... values) {
        byte[] f = new byte[16]; f[0] = (byte) op;
        for (int i = 0; i < values.length; i++) f[i + 1] = (byte) values[i];
        for (int i = 0; i < 15; i++) f[15] += f[i];
        return f;
    }
    private static byte bcd(int value) { return (byte) ((value / 10) * 16 + value % 10); }
}
