/*
 * Receives messages for the device activity on the Looper of the thread that built it: code 0
 * opens a result dialog and code 1 rewrites the progress label; other codes are dropped.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

class DeviceHandler extends Handler {
    final FS_DeviceActivity deviceActivity;

    DeviceHandler(FS_DeviceActivity activity) {
        deviceActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 0:
                DialogUtils.showMessage(deviceActivity, deviceActivity.getString(R.string.fs_result), msg.obj.toString());
                break;
            case 1:
                // The "update progress:" label is rebuilt from msg.obj each time, so every message
                // replaces the shown value rather than appending to it.
                deviceActivity.updateProcessView.setText("更新进度：" + msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
