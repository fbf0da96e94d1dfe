/*
 * Starts an automatic test run: it reads the count from the activity's input, resets the activity,
 * stores the count in runCount and triggers the first test through startNextTest.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;
import android.widget.Toast;

class TestCountClickListener implements View.OnClickListener {
    private final AmountAutoActivity amountAutoActivity;
    TestCountClickListener(AmountAutoActivity amountAutoActivity) {
        this.amountAutoActivity = amountAutoActivity;
    }
    @Override
    public void onClick(View v) {
        if (amountAutoActivity.countInput.getText() == null || amountAutoActivity.countInput.getText().toString().isEmpty()) {
            Toast.makeText(amountAutoActivity, "总测试次数为空", Toast.LENGTH_SHORT).show();

            return;
        }

        amountAutoActivity.reset();

        // Integer.valueOf throws NumberFormatException for non-numeric text or a value outside the
        // int range, and nothing here catches it; reset has already run by then.
        amountAutoActivity.runCount = Integer.valueOf(amountAutoActivity.countInput.getText().toString());

        amountAutoActivity.startNextTest();
    }
}
