/*
 * On the activity's thread, shows a result dialog for messages with what 0 and ignores every other
 * value.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

class KeyActivityHandler extends Handler {
    final KeyActivity activity;

    KeyActivityHandler(KeyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Uses msg.obj as the dialog body; a message sent with a null obj throws
                // NullPointerException here.
                DialogUtils.showMessage(
                        activity,
                        activity.getString(R.string.fs_result),
                        msg.obj.toString()
                );
                break;
        }
    }
}
