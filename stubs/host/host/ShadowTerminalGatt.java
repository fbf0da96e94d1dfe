/*
 * Host stand-in: Robolectric's BluetoothGatt, joined to the stand-in terminal. A connectGatt to
 * the attached terminal's address connects; discovery finds its data service (K100: fff0,
 * K200: ffe0) and, on a K100, its OTA service; writes reach the terminal, and its answers come
 * back as notifications of at most 20 bytes. After it takes new firmware the terminal restarts,
 * which drops the link.
 */
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.belletra.libota.OTA_CHARACTERISTIC_CLASS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.scf4a.ConnectionManager;

@Implements(BluetoothGatt.class)
public class ShadowTerminalGatt extends ShadowBluetoothGatt {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject private BluetoothGatt gatt;
    private Terminal terminal;
    private final List<BluetoothGattService> found = new ArrayList<>();
    private BluetoothGattCharacteristic dataWrite, dataNotify, otaWrite, otaNotify;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        Terminal t = Terminal.attached;
        if (t != null && t.address.equals(gatt.getDevice().getAddress())) {
            terminal = t;
            Radio.later(20, () -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        } else {
            Radio.later(20, () -> callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (terminal == null) return false;
        found.clear();
        boolean k100 = terminal.kind == Terminal.Kind.K100;
        BluetoothGattService data = service(k100 ? ConnectionManager.K100_SERVICE : ConnectionManager.K200_SERVICE);
        dataWrite = characteristic(data, k100 ? ConnectionManager.K100_WRITE : ConnectionManager.K200_WRITE);
        dataNotify = characteristic(data, k100 ? ConnectionManager.K100_NOTIFY : ConnectionManager.K200_NOTIFY);
        if (k100) {
            BluetoothGattService ota = service(OTA_CHARACTERISTIC_CLASS.SERVICE_UUID);
            otaWrite = characteristic(ota, OTA_CHARACTERISTIC_CLASS.WRITE_CHAR_UUID);
            otaNotify = characteristic(ota, OTA_CHARACTERISTIC_CLASS.NOTIFY_CHAR_UUID);
        }
        Radio.send(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        found.add(s);
        return s;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(found);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : found) if (s.getUuid().equals(uuid)) return s;
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Android's BluetoothGatt checks that the characteristic has a service and registers it
        // for notifications; this ignores both arguments and only reports whether a terminal is
        // joined.
        return terminal != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (terminal == null) return false;
        // The descriptor's value is never looked at: every descriptor write succeeds while a
        // terminal is joined.
        Radio.send(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Terminal t = terminal;
        // Android's writeCharacteristic also refuses while an earlier write is still pending; here
        // writes are refused only when no terminal is joined or the characteristic is not one of
        // the two writable ones.
        if (t == null || (characteristic != dataWrite && characteristic != otaWrite)) return false;
        byte[] value = characteristic.getValue().clone();
        boolean ota = characteristic == otaWrite;
        Radio.send(() -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (!ota) t.pushTo(f -> Radio.later(15, () -> notifyAll(dataNotify, List.of(f)))); // answers given later
            List<byte[]> answers = ota ? t.ota(value) : t.receive(value);
            // the terminal takes a moment before it answers; it restarts once it took new firmware
            Radio.later(15, () -> notifyAll(ota ? otaNotify : dataNotify, answers));
            if (ota && !answers.isEmpty() && answers.get(0)[0] == (byte) 0xA2 && answers.get(0)[1] == 0) Radio.later(300, this::disconnect);
        });
        return true;
    }

    private void notifyAll(BluetoothGattCharacteristic notify, List<byte[]> answers) {
        if (terminal == null) return;
        for (byte[] a : answers)
            for (int i = 0; i < a.length; i += 20) {
                notify.setValue(Arrays.copyOfRange(a, i, Math.min(a.length, i + 20)));
                getGattCallback().onCharacteristicChanged(gatt, notify);
            }
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        Terminal t = terminal;
        if (t == null) return false;
        Radio.send(() -> getGattCallback().onReadRemoteRssi(gatt, t.rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        if (terminal == null) return;
        terminal = null;
        BluetoothGattCallback callback = getGattCallback();
        Radio.send(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }
}
