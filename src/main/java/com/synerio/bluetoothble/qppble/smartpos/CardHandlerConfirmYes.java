/*
 * Serves as the OK button of CardHandler's confirmation dialog and answers true, reaching
 * cardRequest through the handler's activity.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.content.DialogInterface;

class CardHandlerConfirmYes implements DialogInterface.OnClickListener {
	final CardHandler handler;

	CardHandlerConfirmYes(CardHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.activity.cardRequest.onSetConfirmCardNoResponse(true);
	}
}
