/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the terminal's GATT service is found and its notifications are on.
 */
package org.scf4a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class EventBleConnected {
    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int machineType;

    public EventBleConnected(BluetoothDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int machineType) {
        this.device = device;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.machineType = machineType;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** The characteristic the app writes to. */
    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /** 1 = K100, 2 = K200. */
    public int getMachineType() {
        return machineType;
    }
}
