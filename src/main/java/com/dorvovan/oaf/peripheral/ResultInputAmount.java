/*
 * Parses an amount-entry reply: byte 0 is the result code and bytes 1–6 hold the amount in BCD,
 * which becomes a digit string, is scaled by 0.01 and is formatted with two decimals.
 */
package com.dorvovan.oaf.peripheral;

import com.dorvovan.util.ByteUtils;

import java.text.DecimalFormat;

public class ResultInputAmount {
    private byte result;
    private String amount = "-1";

    public ResultInputAmount(byte[] buffer) {
        init(buffer);
    }

    private void init(byte[] buffer) {
        result = buffer[0];
        byte[] amountT = new byte[6];
        System.arraycopy(buffer, 1, amountT, 0, 6);
        // Example: a digit string "12345" gives 12345.0, then 123.45, formatted "123.45"; buffers
        // under 7 bytes throw, and the separator follows the default locale.
        double amountD = Double.valueOf(ByteUtils.bcdToString(amountT, 0, 5));
        amountD = amountD * 0.01;
        DecimalFormat dFormat = new DecimalFormat("0.00");
        this.amount = dFormat.format(amountD);
    }

    public String getAmount() {
        return amount;
    }

    public byte getResult() {
        return result;
    }
}
