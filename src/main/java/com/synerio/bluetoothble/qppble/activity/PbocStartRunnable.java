/*
 * Runnable that builds the PBOC start options from the amount last stored in AmountFormatter plus
 * fixed settings, then hands them to the activity's card reader. It relies on AmountSubmitListener
 * having stored an amount first, otherwise it uses whatever the singleton held before.
 */
package com.synerio.bluetoothble.qppble.activity;

import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.synerio.bluetoothble.qppble.util.AmountFormatter;

import java.util.Arrays;

class PbocStartRunnable implements Runnable {
    private final AmountActivity amountActivity;

    PbocStartRunnable(AmountActivity amountActivity) {
        this.amountActivity = amountActivity;
    }

    @Override
    public void run() {
        // set pboc param
        StartPbocOptionAttribute option = new StartPbocOptionAttribute();

        // The amount is read when the runnable runs, not when it is created.
        String trade_amount = AmountFormatter.getInstance().getAmount();

        option.setAuthAccount(trade_amount);

        option.setTradeType(1);
        option.setPbocProcess(6);

        byte[] tek2_text = new byte[16];
        Arrays.fill(tek2_text, (byte) '1');
        EmvL2.setAppId("k100");

        option.setIsRf(false);
        option.setTEK2_TEXT(tek2_text);
        amountActivity.card.requestPbocStartOption(option);


    }
}
