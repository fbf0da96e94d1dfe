/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the link itself,
 * done through Android's own Bluetooth API, and the state of the connection.
 *
 * Machine type rule: a terminal whose GATT has the service 0000fff0-... is a K100 (machine type 1);
 * one with the service 0000ffe0-... is a K200 (machine type 2). In both, the app writes to the
 * characteristic ...fff2 / ...ffe2 and the terminal notifies on ...fff1 / ...ffe1.
 *
 * BLE: connectGatt, discover the services, turn notifications on, then EventBleConnected;
 * ConnectedEvent once the link layer reports EventDeviceReady. SPP: an RFCOMM socket,
 * EventStreamConnected, a reader posting EventRead, then ConnectedEvent. USB requests are left to
 * com.dorvovan.usb.UsbDeviceManager.
 */
package org.scf4a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ConnectionManager {
    public static final UUID K100_SERVICE = uuid(0xfff0), K100_WRITE = uuid(0xfff2), K100_NOTIFY = uuid(0xfff1);
    public static final UUID K200_SERVICE = uuid(0xffe0), K200_WRITE = uuid(0xffe2), K200_NOTIFY = uuid(0xffe1);
    public static final UUID SPP_UUID = uuid(0x1101);
    static final UUID CLIENT_CONFIG = uuid(0x2902);

    private static final ConnectionManager instance = new ConnectionManager();

    private final Set<String> found = new HashSet<>();
    private BluetoothDevice device;
    private Event.ConnectType connectType;
    private boolean autoConnect;
    private volatile boolean connected;
    private int machineType;
    private BluetoothGatt gatt;
    /** The callback of the current BLE connection; those of earlier connections are ignored. */
    private Link link;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothSocket socket;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (found.add(result.getDevice().getAddress()))
                EventBus.getDefault().post(new ScanResultEvent(result.getDevice()));
        }
    };

    private ConnectionManager() {
        EventBus.getDefault().register(this);
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    public boolean hasDevice() {
        return device != null;
    }

    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getAddress() {
        return device == null ? null : device.getAddress();
    }

    public String getDeviceName() {
        return getName();
    }

    public String getDeviceAddress() {
        return getAddress();
    }

    public boolean isConnected() {
        return connected;
    }

    public Event.ConnectType getConnectType() {
        return connectType;
    }

    public boolean isK100() {
        return machineType == 1;
    }

    /** Connects again to the last device, the same way. */
    public void reconnect() {
        if (device != null && !connected)
            EventBus.getDefault().post(new ConnectRequestEvent(device.getAddress(), connectType, connectType == Event.ConnectType.BLE, autoConnect));
    }

    public void onEvent(StartScanEvent event) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBluetoothLeScanner() == null) return;
        found.clear();
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void onEvent(StopScanEvent event) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null)
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    public void onEvent(EventUsbConnected event) {
        connectType = Event.ConnectType.USB;
        connected = true;
    }

    /** The SmartPOS link is up (its JNI posts this). */
    public void onEvent(InitEvent event) {
        connectType = Event.ConnectType.SPI;
        connected = true;
    }

    public void onEventAsync(ConnectRequestEvent event) {
        if (event.getType() != Event.ConnectType.BLE && event.getType() != Event.ConnectType.SPP) return;
        close();
        EventBus.getDefault().post(new ConnectingEvent());
        connectType = event.getType();
        autoConnect = event.isAutoConnect();
        try {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(event.getMac());
        } catch (RuntimeException e) {
            EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.ConnectInvokeFail));
            return;
        }
        if (connectType == Event.ConnectType.BLE) {
            link = new Link();
            gatt = device.connectGatt(null, autoConnect, link);
            if (gatt == null) EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.ConnectInvokeFail));
        } else {
            connectSpp(device);
        }
    }

    private void connectSpp(BluetoothDevice target) {
        BluetoothSocket s = null;
        try {
            s = target.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
        } catch (IOException e) {
            EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.ConnectInvokeFail));
            return;
        }
        socket = s;
        connected = true;
        try {
            EventBus.getDefault().post(new EventStreamConnected(s.getOutputStream()));
            EventBus.getDefault().post(new ConnectedEvent());
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) EventBus.getDefault().post(new EventRead(Arrays.copyOf(buffer, n)));
        } catch (IOException ignored) {
            // the link is lost
        }
        synchronized (this) {
            if (socket != s) return; // a newer connect closed this link
            close();
        }
        EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.DeviceDisConnected));
    }

    public void onEventAsync(DisconnectRequestEvent event) {
        if (event.getType() == Event.ConnectType.USB) return;
        if (gatt != null) {
            gatt.disconnect();
        } else {
            close();
            EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.DeviceDisConnected));
        }
    }

    public void onEvent(EventDeviceReady event) {
        EventBus.getDefault().post(new ConnectedEvent());
    }

    public void onEvent(DisconnectedEvent event) {
        if (connectType == Event.ConnectType.USB) connected = false;
    }

    private synchronized void close() {
        connected = false;
        writeCharacteristic = null;
        link = null;
        if (gatt != null) gatt.close();
        gatt = null;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    /** The GATT callbacks of one BLE connection. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (this != link) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean linked = connected || writeCharacteristic != null;
                close();
                EventBus.getDefault().post(new DisconnectedEvent(linked ? Event.ErrorCode.DeviceDisConnected : Event.ErrorCode.ConnectInvokeFail));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (this != link) return;
            BluetoothGattService service = g.getService(K100_SERVICE);
            machineType = 1;
            if (service == null) {
                service = g.getService(K200_SERVICE);
                machineType = 2;
            }
            if (service == null) {
                machineType = 0;
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(machineType == 1 ? K100_NOTIFY : K200_NOTIFY);
            writeCharacteristic = service.getCharacteristic(machineType == 1 ? K100_WRITE : K200_WRITE);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (this != link) return;
            if (writeCharacteristic == null || connected) return;
            connected = true;
            EventBus.getDefault().post(new EventBleConnected(device, g, writeCharacteristic, machineType));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (this != link) return;
            EventBus.getDefault().post(new EventRead(characteristic.getValue().clone()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (this != link) return;
            EventBus.getDefault().post(status == BluetoothGatt.GATT_SUCCESS ? new EventWriteSuccess() : new EventWriteFailure());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (this != link) return;
            EventBus.getDefault().post(new RssiEvent(rssi));
        }
    }
}
