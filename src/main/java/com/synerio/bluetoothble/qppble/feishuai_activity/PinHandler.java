/*
 * Receives the results that FS_PinActivity's callbacks post: code 1 carries a ResultInputPIN and
 * code 2 carries a ResultInputAmount. Each result is passed to the matching append method.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

class PinHandler extends Handler {
    final FS_PinActivity pinActivity;

    PinHandler(FS_PinActivity activity) {
        pinActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message is logged, including ones with unknown codes.
        pinActivity.logger.info("FS_PinActivity msg--->" + msg.obj);
        switch (msg.what) {
            case 1: // pin
                // The cast relies on the sender putting a ResultInputPIN into msg.obj for code 1.
                ResultInputPIN inputPIN = (ResultInputPIN) msg.obj;
                pinActivity.appendPin(inputPIN);
                break;

            case 2: // 金额
                ResultInputAmount inputAmount = (ResultInputAmount) msg.obj;
                pinActivity.appendAmount(inputAmount);
                break;
            default:
                break;
        }
    }
}
