/*
 * Carries out firmware update steps on the handler's thread. Message 0 sends the update request
 * through the activity. Message 1 posts a BLE ConnectEvent for the activity's device address on
 * the default EventBus. Other values are ignored.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.os.Handler;
import android.os.Message;

import org.scf4a.ConnectEvent;
import org.scf4a.Event;

import de.greenrobot.event.EventBus;

class UpdateFirmworkHandler extends Handler {
    final UpdateFirmworkActivity activity;

    UpdateFirmworkHandler(UpdateFirmworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {                   // 发起请求
                activity.sendUpdate();
                break;
            }
            case 1: {                   // 通知回连
                // bleAddress is read when the message is handled, not when it was sent.
                EventBus.getDefault().post(new ConnectEvent(activity.bleAddress, Event.ConnectType.BLE, true));
                break;
            }
            default:
                break;
        }
    }
}
