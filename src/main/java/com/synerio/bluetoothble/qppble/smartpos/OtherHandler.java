/*
 * Handler for the other-functions screen. A message with what 0 shows its obj text in a result
 * dialog, so obj must be non-null. Any other what value is ignored.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.os.Handler;
import android.os.Message;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

class OtherHandler extends Handler {
	final SPOS_OtherActivity activity;

	OtherHandler(SPOS_OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			DialogUtils.showMessage(activity,
					activity.getString(R.string.fs_result), msg.obj.toString());
			break;
		}
	}
}
