/*
 * Finds the OTA service on a connected GATT connection and keeps its notify and write
 * characteristics, so subclasses can switch notifications and send byte arrays through them.
 * bindGatt must succeed before setNotify or writeValue, which return false while no connection is
 * bound.
 */
package com.belletra.libota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public abstract class BleOtaGatt {
    protected BluetoothGatt gatt = null;
    protected BluetoothGattCharacteristic writeCharacteristic = null;
    protected BluetoothGattCharacteristic extraCharacteristic = null;
    protected BluetoothGattCharacteristic notifyCharacteristic = null;

    // Binds to the OTA service; characteristics are taken as found, even if missing
    public boolean bindGatt(BluetoothGatt bgatt){
        if(bgatt == null )	return 	false;
        gatt = bgatt;
        BluetoothGattService service = gatt.getService(OTA_CHARACTERISTIC_CLASS.SERVICE_UUID);
        // Clearing gatt leaves the object unbound, so later calls fail fast instead of using a
        // connection without the service.
        if(service == null){    gatt = null;    return false; }
        notifyCharacteristic = service.getCharacteristic(OTA_CHARACTERISTIC_CLASS.NOTIFY_CHAR_UUID);
        writeCharacteristic = service.getCharacteristic(OTA_CHARACTERISTIC_CLASS.WRITE_CHAR_UUID);
        return true;
    }

    public boolean setNotify(boolean enable){
        // Only switches local notification delivery in the Android stack; false when unbound or
        // the characteristic was not found.
        return gatt != null && notifyCharacteristic != null && gatt.setCharacteristicNotification(notifyCharacteristic, enable);
    }

    public boolean writeValue(byte[] value){
        if(gatt == null||writeCharacteristic == null || value == null)		return false;
        // The payload is stored on the shared characteristic object, then the write is queued;
        // false means the stack refused it.
        writeCharacteristic.setValue(value);
        return gatt.writeCharacteristic(writeCharacteristic);
    }
}
