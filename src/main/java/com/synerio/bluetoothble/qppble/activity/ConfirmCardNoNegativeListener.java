/*
 * On a click of the negative button, posts a failed ConfirmCardNoResult on the default EventBus.
 * Then it dismisses the dialog if it is showing.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;

import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;

import de.greenrobot.event.EventBus;

class ConfirmCardNoNegativeListener implements View.OnClickListener {
	final ConfirmCardNoDialog dialog;

	ConfirmCardNoNegativeListener(ConfirmCardNoDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Posted before the dialog is dismissed, so subscribers get the result even when the
		// dialog is already hidden.
		EventBus.getDefault().post(new ConfirmCardNoResult(ResultBase.FAILURE_CODE));

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
