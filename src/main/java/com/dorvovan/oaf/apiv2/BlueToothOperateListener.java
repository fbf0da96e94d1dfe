/*
 * Listener handed to the Bluetooth API by APIProxy.getBlueTooth; it reports connect, disconnect
 * and discovered devices.
 */
package com.dorvovan.oaf.apiv2;

import android.bluetooth.BluetoothDevice;

public interface BlueToothOperateListener {

    void onReceiveDeviceConnected();

    void onReceiveDeviceDisConnected();

    void onReceiveDiscoveredDevice(BluetoothDevice device);
}
