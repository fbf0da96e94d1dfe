/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the USB terminal is open.
 */
package org.scf4a;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class EventUsbConnected {
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    public EventUsbConnected(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    /** The bulk OUT endpoint. */
    public UsbEndpoint getEndpoint() {
        return endpoint;
    }
}
