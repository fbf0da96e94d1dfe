/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a device found by the scan.
 */
package org.scf4a;

import android.bluetooth.BluetoothDevice;

public class DeviceFoundEvent {
    private final BluetoothDevice device;

    public DeviceFoundEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
