/*
 * Receives Bluetooth connection events through four onEventMainThread overloads, one per event
 * type, and logs each one. When a listener has been set, connected, discovered-device and
 * disconnected events are forwarded to it, while connecting events are only logged.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2.BlueToothOperateListener;

import org.scf4a.ConnectedEvent;
import org.scf4a.ConnectingEvent;
import org.scf4a.DisconnectedEvent;
import org.scf4a.ScanResultEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueToothEventHandler {

    private BlueToothOperateListener listener;
    private Logger logger = LoggerFactory.getLogger(BlueToothEventHandler.class.getSimpleName());

    public void setListener(BlueToothOperateListener listener){
        logger.error("BlueToothOperateListener={}", listener);
        this.listener = listener;
    }

    public void onEventMainThread(ConnectedEvent event) {
        logger.debug("onReceive service connect and discovered");
        // Every forwarding handler checks for null, so events that arrive before setListener, or
        // after it was given null, are logged and then dropped.
        if (listener != null){
            listener.onReceiveDeviceConnected();
        }
    }

    public void onEventMainThread(ScanResultEvent event) {
        // The device's name and address are logged first, and then the device object itself is
        // passed on.
        logger.debug("onReceive BackScanResult. deviceName,deviceAddr:{},{}", event.getDevice().getName(),
                event.getDevice().getAddress());
        if (listener != null){
            listener.onReceiveDiscoveredDevice(event.getDevice());
        }
    }

    public void onEventMainThread(ConnectingEvent event) {
        logger.debug("onReceive service connecting ...");
    }

    public void onEventMainThread(DisconnectedEvent event) {
        logger.debug("onReceive service disconnect!");
        if (listener != null){
            listener.onReceiveDeviceDisConnected();
        }
    }
}
