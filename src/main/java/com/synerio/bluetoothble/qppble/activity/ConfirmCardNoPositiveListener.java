/*
 * On a click of the positive button, posts a successful ConfirmCardNoResult on the default
 * EventBus. Then it dismisses the dialog if it is showing, so the card number step ends with
 * success.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;

import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;

import de.greenrobot.event.EventBus;

class ConfirmCardNoPositiveListener implements View.OnClickListener {
	final ConfirmCardNoDialog dialog;

	ConfirmCardNoPositiveListener(ConfirmCardNoDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		ConfirmCardNoResult normalSuccess = new ConfirmCardNoResult(ResultBase.SUCCESS_CODE);
		EventBus.getDefault().post(normalSuccess);

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
