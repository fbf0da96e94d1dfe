/*
 * Turns a message with code 0 into a result dialog on the key activity, using msg.obj as the text;
 * all other codes are ignored.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

class KeyHandler extends Handler {
    final FS_KeyActivity keyActivity;

    KeyHandler(FS_KeyActivity activity) {
        keyActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 0:
                // msg.obj must be non-null, because toString() is called on it.
                DialogUtils.showMessage(keyActivity, keyActivity.getString(R.string.fs_result), msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
