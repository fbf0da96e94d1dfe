package com.synerio.bluetoothble.qppble.smartpos;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

/**
 * Runs card flow steps chosen by msg.what: 0 shows a result, 1 asks to confirm the card number, 2
 * opens the PIN dialog, 3 handles a PIN key.
 */
class CardHandler extends Handler {
	final SPOS_CardActivity activity;

	CardHandler(SPOS_CardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			DialogUtils.showMessage(activity,
					activity.getString(R.string.fs_result), msg.obj.toString());
			break;
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(msg.obj.toString());
			builder.setMessage("请确认卡号");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new CardHandlerConfirmYes(this));
			builder.setNegativeButton("Cancel", new CardHandlerConfirmNo(this));
			builder.show();
			break;
		case 2:
			// The EditText and the dialog are stored on the activity so that later what=3 key
			// messages can update or dismiss them. A key arriving before this step would find them
			// unset.
			activity.pinEditText = new EditText(activity);
			activity.pinDigitCount = 0;
			builder = new AlertDialog.Builder(activity);
			builder.setTitle("请输入卡密码")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(activity.pinEditText);
			builder.setCancelable(false);
			activity.pinDialog = builder.show();
			break;
		case 3:
			// The key code is carried in arg1 and narrowed to a byte, which is why -2 can match
			// here.
			byte num = (byte) msg.arg1;
			// Confirmation is reported as true/true only when pinDigitCount (the digits of this entry)
			// is 0; otherwise it is reported as true/false.
			if (num == 13) {
				activity.pinDialog.dismiss();
				if (activity.pinDigitCount == 0)
					activity.cardRequest.onCardHolderInputPinResult(true, true);
				else
					activity.cardRequest.onCardHolderInputPinResult(true, false);
			} else if (num == 42) {
				// Each key press adds one '*' to the field and increments pinDigitCount.
				String str = activity.pinEditText.getText().toString();
				str = str + '*';
				activity.pinEditText.setText(str);
				activity.pinDigitCount++;
				System.out.println("input a star");
			} else if (num == 8) {
				// Backspace takes one '*' off the field, and a digit off pinDigitCount only when one was
				// shown.
				String str = activity.pinEditText.getText().toString();
				if (!str.isEmpty()) {
					activity.pinEditText.setText(str.substring(1));
					activity.pinDigitCount--;
				}
				System.out.println("backspace");
			} else if (num == -2) {
				activity.pinEditText.setText("");
				activity.pinDigitCount = 0;
				System.out.println("clear ");
			} else if (num == 24) {
				// Closes the PIN dialog and reports that input ended without a PIN. Any unlisted key
				// code is only logged.
				activity.pinDialog.dismiss();
				activity.cardRequest.onCardHolderInputPinResult(false, false);
			}else
				System.out.println("timeout ");
			break;
		}
	}
}
