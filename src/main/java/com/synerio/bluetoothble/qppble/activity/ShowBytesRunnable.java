/*
 * Runnable that shows the given bytes as text in the activity's response view. Because it touches
 * a view, it has to run on the UI thread, for example through runOnUiThread or a Handler.
 */
package com.synerio.bluetoothble.qppble.activity;

import com.dorvovan.utils.ByteUtils;

class ShowBytesRunnable implements Runnable {
    private final AmountActivity amountActivity;
    private final byte[] bytes;

    ShowBytesRunnable(AmountActivity amountActivity, byte[] bytes) {

        this.amountActivity = amountActivity;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        amountActivity.responseView.setText(ByteUtils.bytesToString(bytes));

    }
}
