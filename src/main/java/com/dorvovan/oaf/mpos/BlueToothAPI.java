/*
 * Turns Bluetooth connect, disconnect and scan requests into events posted on the default
 * EventBus, and reads connection state straight from ConnectStatus. Replies reach a
 * caller-supplied listener through one static BlueToothEventHandler that all instances share.
 * Construction creates that handler once and registers it. setCallback attaches the listener, or
 * unregisters the handler when given null.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2.BlueToothOperateInterface;
import com.dorvovan.oaf.apiv2.BlueToothOperateListener;

import de.greenrobot.event.EventBus;

import org.scf4a.ConnectRequestEvent;
import org.scf4a.ConnectStatus;
import org.scf4a.DisconnectRequestEvent;
import org.scf4a.Event;
import org.scf4a.StartScanEvent;
import org.scf4a.StopScanEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mpos通道命令
 */

public class BlueToothAPI implements BlueToothOperateInterface {
    private static Logger logger = LoggerFactory.getLogger(BlueToothAPI.class.getSimpleName());
    /**
     * Static, so every instance shares one handler and one listener, and unRegister stops event
     * delivery for all of them.
     */
    private static BlueToothEventHandler blueToothAPICallBack;

    public BlueToothAPI() {
        logger.debug("blueToothAPICallBack:{}", blueToothAPICallBack);
        if (blueToothAPICallBack == null) {
            blueToothAPICallBack = new BlueToothEventHandler();
        }
        // The isRegistered guard keeps a second instance from registering the shared handler
        // again, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(blueToothAPICallBack)) {
            EventBus.getDefault().register(blueToothAPICallBack);
        }
    }

    public static void unRegister() {
        logger.info("unRegister blueToothAPICallBack");
        EventBus.getDefault().unregister(blueToothAPICallBack);
    }

    @Override
    public boolean requestBlueToothConnectedState() {
        logger.info("call requestBlueToothConnectedState().");
        return ConnectStatus.getInstance().isConnected();
    }

    @Override
    public void requestConnectBlueTooth(Event.ConnectType connectType, String mac, boolean autoConnect) {
        logger.info("start connect bluetooth type:{}", connectType);
        // BLE requests set the third ConnectRequestEvent flag to true and SPP requests set it to
        // false; any other connect type posts nothing.
        if (Event.ConnectType.BLE == connectType) {
            EventBus.getDefault().post(new ConnectRequestEvent(mac, Event.ConnectType.BLE, true, autoConnect));
        } else if (Event.ConnectType.SPP == connectType) {
            EventBus.getDefault().post(new ConnectRequestEvent(mac, Event.ConnectType.SPP, false, autoConnect));
        }
    }

    @Override
    public void requestDisConnectBlueTooth(Event.ConnectType connectType) {
        logger.info("start disConnect bluetooth type:{}", connectType);
        // As with connecting, only BLE and SPP produce an event; any other type is ignored.
        if (Event.ConnectType.BLE == connectType) {
            EventBus.getDefault().post(new DisconnectRequestEvent(Event.ConnectType.BLE));
        } else if (Event.ConnectType.SPP == connectType) {
            EventBus.getDefault().post(new DisconnectRequestEvent(Event.ConnectType.SPP));
        }

    }

    @Override
    public void requestStartScannerBlueTooth() {
        logger.info("call requestStartScannerBlueTooth().");
        EventBus.getDefault().post(new StartScanEvent());
    }

    @Override
    public void requestStopScannerBlueTooth() {
        logger.info("call requestStopScannerBlueTooth().");
        EventBus.getDefault().post(new StopScanEvent());
    }

    public void setCallback(BlueToothOperateListener callback) {
        // Null only unregisters the shared handler; the listener set earlier is not cleared here.
        if (null == callback) {
            unRegister();
        } else {
            blueToothAPICallBack.setListener(callback);
            // Re-registers the handler after an earlier unRegister, so replies flow again once a
            // listener is set.
            if (!EventBus.getDefault().isRegistered(blueToothAPICallBack)) {
                EventBus.getDefault().register(blueToothAPICallBack);
            }
        }
    }
}
