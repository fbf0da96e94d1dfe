/*
 * Turns a message with code 0 into a result dialog on the card activity, showing the message
 * object as text; any other code is ignored.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

class CardHandler extends Handler {
    final FS_CardActivity cardActivity;

    CardHandler(FS_CardActivity activity) {
        cardActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 0:
                // msg.obj must be non-null, since its toString() supplies the dialog body.
                DialogUtils.showMessage(cardActivity, cardActivity.getString(R.string.fs_result), msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
