/*
 * Converts a decimal amount string into a twelve-digit, zero-padded count of hundredths, kept in
 * one shared instance.
 */
package com.synerio.bluetoothble.qppble.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AmountFormatter {

    private String amount;

    public static AmountFormatter INSTANCE = new AmountFormatter();

    public static AmountFormatter getInstance() {
        return INSTANCE;
    }

    public void setAmount(String amount) {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Rounds to two places, half-even by default, using Locale.ROOT so the separator removed
        // is '.'. For example, "12.5" becomes "12.50", then "1250", then "000000001250".
        String digits = df.format(Double.valueOf(amount)).replace(".", "");
        StringBuilder sb = new StringBuilder();
        sb.append("000000000000");
        // More than 12 digits makes the substring end negative and throws
        // StringIndexOutOfBoundsException; a null or non-numeric input throws from Double.valueOf.
        this.amount = sb.substring(0, sb.length()-digits.length()) + digits;
    }

    public String getAmount() {
        return amount;
    }
}
