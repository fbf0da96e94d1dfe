/*
 * Bluetooth operations an implementation offers: starting and stopping a scan, connecting or
 * disconnecting by link type, and a connected-state query.
 */
package com.dorvovan.oaf.apiv2;

import org.scf4a.Event;

public interface BlueToothOperateInterface {


    void requestStartScannerBlueTooth();

    void requestStopScannerBlueTooth();

    void requestConnectBlueTooth(Event.ConnectType connectType, String macAddress, boolean pairNow);

    void requestDisConnectBlueTooth(Event.ConnectType connectType);

    boolean requestBlueToothConnectedState();

}
