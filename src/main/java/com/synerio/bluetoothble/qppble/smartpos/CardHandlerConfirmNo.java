/*
 * Serves as the Cancel button of CardHandler's confirmation dialog and answers false, reaching
 * cardRequest through the handler's activity.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.content.DialogInterface;

class CardHandlerConfirmNo implements DialogInterface.OnClickListener {
	final CardHandler handler;
	
	CardHandlerConfirmNo(CardHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.activity.cardRequest.onSetConfirmCardNoResponse(false);
	}
}
