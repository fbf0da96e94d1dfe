/*
 * On a confirm click in the PIN dialog, posts a successful InputPwdResult on the default EventBus.
 * Then it closes the dialog if it is showing.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;
import android.widget.EditText;

import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.InputPwdResult;

import de.greenrobot.event.EventBus;

class PinInputConfirmListener implements View.OnClickListener {
	final PinInputDialog dialog;
	final EditText inputText;

	PinInputConfirmListener(PinInputDialog dialog, EditText inputText) {
		this.dialog = dialog;
		this.inputText = inputText;
	}

	@Override
	public void onClick(View v) {
		InputPwdResult normalSuccess = new InputPwdResult(ResultBase.SUCCESS_CODE);
		// Bypass is true when the field is null or empty, so confirming with nothing typed still
		// reports success. The event carries only the code and this flag.
		normalSuccess.setBypass(inputText.getText() == null ||
				inputText.getText().length() <= 0);

		EventBus.getDefault().post(normalSuccess);

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
