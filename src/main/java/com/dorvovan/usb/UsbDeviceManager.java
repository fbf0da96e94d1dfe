/*
 * Opens a USB link to the terminal and posts everything it reads onto the EventBus. Call init
 * first: it registers the one shared instance for connect and disconnect requests. A USB connect
 * request closes any old link and looks for an interface with bulk endpoints in both directions.
 * It claims that interface, announces the link, then loops reading on the async thread. close ends
 * that loop by clearing reading and connection.
 */
package com.dorvovan.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.scf4a.ConnectRequestEvent;
import org.scf4a.ConnectedEvent;
import org.scf4a.ConnectingEvent;
import org.scf4a.DisconnectRequestEvent;
import org.scf4a.DisconnectedEvent;
import org.scf4a.Event;
import org.scf4a.EventRead;
import org.scf4a.EventUsbConnected;

/**
 * The USB side of the link: on a connect request with no device address it opens the first
 * attached device with a bulk IN and a bulk OUT endpoint, hands the OUT endpoint to the link layer
 * (EventUsbConnected) and reads the IN endpoint into EventRead until it is disconnected.
 */
public class UsbDeviceManager {
    private static final UsbDeviceManager instance = new UsbDeviceManager();

    private Context context;
    private UsbManager usbManager;
    /**
     * Set together when a claim succeeds and cleared together in close; read compares connection
     * with its own handle to tell whether its link is still current.
     */
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * volatile because close runs on a different thread from the read loop, and that loop must see
     * the cleared flag.
     */
    private volatile boolean reading;

    public static UsbDeviceManager getInstance() {
        return instance;
    }

    /**
     * The isRegistered check makes repeated init calls harmless, since EventBus rejects a second
     * registration of the same subscriber.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    public void release() {
        EventBus.getDefault().unregister(this);
        close();
    }

    /**
     * EventBus runs this on a pool thread, and the method does not return while the link is up,
     * because read loops here. Requests of other types, or any request before init, are ignored
     * without a reply.
     */
    public void onEventAsync(ConnectRequestEvent event) {
        if (event.getType() != Event.ConnectType.USB || usbManager == null) return;
        // Closing first also stops the read loop of an earlier link.
        close();
        EventBus.getDefault().post(new ConnectingEvent());
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint in = endpoint(intf, UsbConstants.USB_DIR_IN);
                UsbEndpoint out = endpoint(intf, UsbConstants.USB_DIR_OUT);
                if (in == null || out == null) continue;
                // Without permission, the system dialog is requested and the device is skipped. If
                // no other device qualifies, the request ends in ConnectInvokeFail, so a new
                // connect request is needed after access is granted.
                if (!usbManager.hasPermission(device)) {
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                            new Intent("com.dorvovan.usb.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                    break;
                }
                UsbDeviceConnection c = usbManager.openDevice(device);
                // A failed open or claim moves on to the next device; force = true detaches a
                // kernel driver that holds the interface.
                if (c == null || !c.claimInterface(intf, true)) break;
                connection = c;
                usbInterface = intf;
                EventBus.getDefault().post(new EventUsbConnected(c, out));
                EventBus.getDefault().post(new ConnectedEvent());
                read(c, in);
                return;
            }
        }
        // Reached when no device had a usable interface, permission was missing, or every open or
        // claim failed.
        EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.ConnectInvokeFail));
    }

    public void onEvent(DisconnectRequestEvent event) {
        if (event.getType() != Event.ConnectType.USB) return;
        close();
        EventBus.getDefault().post(new DisconnectedEvent(Event.ErrorCode.DeviceDisConnected));
    }

    private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) return e;
        }
        return null;
    }

    private void read(UsbDeviceConnection c, UsbEndpoint in) {
        reading = true;
        // At least 64 bytes, more if the endpoint's max packet size is larger; each read posts a
        // copy because the buffer is reused.
        byte[] buffer = new byte[Math.max(64, in.getMaxPacketSize())];
        while (reading && connection == c) {
            // The 100 ms timeout limits how long close takes to stop this loop; a result of zero
            // or less posts nothing.
            int n = c.bulkTransfer(in, buffer, buffer.length, 100);
            if (n > 0) EventBus.getDefault().post(new EventRead(Arrays.copyOf(buffer, n)));
        }
    }

    /**
     * synchronized so that a disconnect request, release and a new connect take turns; the
     * interface is released before the connection is closed.
     */
    private synchronized void close() {
        reading = false;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
    }
}
