/*
 * On a click of cancel in the PIN dialog, posts a failed InputPwdResult on the default EventBus.
 * Then it closes the dialog if it is showing.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;

import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.InputPwdResult;

import de.greenrobot.event.EventBus;

class PinInputCancelListener implements View.OnClickListener {
	final PinInputDialog dialog;

	PinInputCancelListener(PinInputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		EventBus.getDefault().post(new InputPwdResult(ResultBase.FAILURE_CODE));

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
