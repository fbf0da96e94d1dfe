/*
 * Click listener that answers the card-number confirmation with true on the activity's
 * cardRequest, whichever dialog button triggers it.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.content.DialogInterface;

class CardConfirmYes implements DialogInterface.OnClickListener {
	final SPOS_CardActivity activity;

	CardConfirmYes(SPOS_CardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.cardRequest.onSetConfirmCardNoResponse(true);
	}
}
