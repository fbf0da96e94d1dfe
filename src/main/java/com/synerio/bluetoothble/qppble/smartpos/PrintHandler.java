/*
 * Shows print results. A message with what 0 opens a dialog with a fixed Chinese title and obj's
 * text. Any other what value is ignored.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.util.DialogUtils;

class PrintHandler extends Handler {
	final SPOS_PrintActivity activity;

	PrintHandler(SPOS_PrintActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			DialogUtils.showMessage(activity, "返回结果", msg.obj.toString());
			break;
		}
	}
}
