/*
 * Click listener that answers the card-number confirmation with false on the activity's
 * cardRequest, whichever dialog button triggers it.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.content.DialogInterface;

class CardConfirmNo implements DialogInterface.OnClickListener {
	final SPOS_CardActivity activity;

	CardConfirmNo(SPOS_CardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.cardRequest.onSetConfirmCardNoResponse(false);
	}
}
