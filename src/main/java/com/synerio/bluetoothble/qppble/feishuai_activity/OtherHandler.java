/*
 * Shows the download result text that FS_OtherActivity posts with code 0 as a dialog; other codes
 * are ignored.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

class OtherHandler extends Handler {
    final FS_OtherActivity otherActivity;

    OtherHandler(FS_OtherActivity activity) {
        otherActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 0:
                // The text comes from onReceiveDownloadFile's mapping of the result code, for
                // example "文件下载成功" for 0.
                DialogUtils.showMessage(otherActivity, otherActivity.getString(R.string.fs_result), msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
