/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a device found by the scan, under its other name.
 */
package org.scf4a;

import android.bluetooth.BluetoothDevice;

public class ScanResultEvent extends DeviceFoundEvent {
    public ScanResultEvent(BluetoothDevice device) {
        super(device);
    }
}
