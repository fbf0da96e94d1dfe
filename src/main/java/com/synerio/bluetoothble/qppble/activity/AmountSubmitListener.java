/*
 * Validates the amount typed on the amount screen and, when it passes, stores it in the shared
 * AmountFormatter singleton and asks the card reader to check for a card. Empty text and text that
 * AmountUtils rejects each stop with a toast before any state changes. The stored amount and the
 * reader request therefore follow only from accepted input.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;
import android.widget.Toast;

import com.dorvovan.utils.AmountUtils;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.AmountFormatter;

class AmountSubmitListener implements View.OnClickListener {
    private final AmountActivity amountActivity;

    AmountSubmitListener(AmountActivity amountActivity) {
        this.amountActivity = amountActivity;
    }

    @Override
    public void onClick(View v) {

        if (amountActivity.amountInput.getText().length() == 0) {
            Toast.makeText(amountActivity.getApplicationContext(), R.string.input_amount, Toast.LENGTH_LONG).show();
            return;
        }

        //ui input-amount
        if (!AmountUtils.isValidAmount(amountActivity.amountInput.getText().toString())) {
            Toast.makeText(amountActivity.getApplicationContext(), R.string.amount_format_err, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(amountActivity.getApplicationContext(), "请插入IC卡", Toast.LENGTH_LONG).show();
            // The amount goes into the singleton rather than being passed along, so later readers
            // of AmountFormatter, such as PbocStartRunnable, see this value.
            AmountFormatter.getInstance().setAmount(amountActivity.amountInput.getText().toString());
            amountActivity.logger.debug("tradeAmount = {}", AmountFormatter.getInstance().getAmount());

            // The old response text and the started flag are cleared before the reader request is
            // sent, so nothing from an earlier run is left showing for this attempt.
            amountActivity.responseView.setText("");
            amountActivity.started = false;
            amountActivity.card.requestCheckCard(2, 30, 0, 2);

        }
    }
}
