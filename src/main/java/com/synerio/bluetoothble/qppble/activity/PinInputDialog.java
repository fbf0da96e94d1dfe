/*
 * Builds the PIN entry dialog from an InputPwdInfo. It sets the title, the amount line, the length
 * limit and a last-try tip, then wires the two buttons to listeners that post the result and close
 * the dialog.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovan.libpboc.event.InputPwdInfo;
import com.synerio.bluetoothble.qppble.R;

import java.text.DecimalFormat;

public class PinInputDialog extends Dialog {

	public PinInputDialog(Context context, InputPwdInfo inputPwdInfo) {
		super(context);

		// A max-length value of 1 picks the offline PIN title; any other value picks the normal
		// one.
		setTitle(inputPwdInfo.getPinMaxLength() == 1
				? R.string.input_offline_pwd
				: R.string.input_pwd);

		setContentView(R.layout.activity_input_pwd);

		TextView amountView = (TextView) findViewById(R.id.amount);
		TextView tip = (TextView) findViewById(R.id.tip);
		Button positiveButton = (Button) findViewById(R.id.positiveButton);
		Button negativeButton = (Button) findViewById(R.id.negativeButton);
		final EditText inputText = (EditText) findViewById(R.id.pwd);

		String amountPrefix = context.getString(R.string.amount) + ":";
		// The card number field holds the amount in cents. For example, "1234" becomes 12.34 and
		// shows as "12.34". A value that is not numeric throws NumberFormatException.
		double amount = Double.valueOf(inputPwdInfo.getCardNo().toString()) * 0.01;
		amountView.setText(amountPrefix + new DecimalFormat("0.00").format(amount));

		// A value of 2 limits the field to 6 characters; any other value allows 12.
		if (inputPwdInfo.getPinMaxLength() == 2) {
			inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		} else {
			inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
		}

		// The tip shows only when the min-length value is exactly 1; otherwise it keeps its layout
		// visibility.
		if (inputPwdInfo.getPinMinLength() == 1) {
			// 最后一次尝试
			tip.setVisibility(View.VISIBLE);
			tip.setText(context.getString(R.string.input_pwd_last_try));
		}

		// Neither the back key nor touching outside may close the dialog, or no result event would
		// be posted.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		// The confirm listener reads inputText when clicked, so it sees what is typed at that
		// moment.
		positiveButton.setOnClickListener(new PinInputConfirmListener(this, inputText));

		negativeButton.setOnClickListener(new PinInputCancelListener(this));
	}
}
