package com.synerio.bluetoothble.qppble.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the amount field within what AmountFormatter can pad to 12 digits: at most 10 integer
 * digits and 2 decimals; a leading "." becomes "0.".
 */
class AmountTextWatcher implements TextWatcher {
    /** Watches the amount field of amountActivity. */
    AmountTextWatcher(AmountActivity amountActivity) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A leading dot gets a zero in front, so ".5" becomes "0.5".
        String text = s.toString().startsWith(".") ? "0" + s : s.toString();
        int dot = text.indexOf('.');
        String integer = dot < 0 ? text : text.substring(0, dot);
        // The fraction keeps the dot and at most two digits: "1.234" becomes "1.23", and "1."
        // stays "1.".
        String fraction = dot < 0 ? "" : text.substring(dot, Math.min(text.length(), dot + 3));
        // Only integer digits past the tenth are cut. The dot is never removed.
        String kept = (integer.length() > 10 ? integer.substring(0, 10) : integer) + fraction;
        // Replacing the text calls this again with the kept text, which is left as it is.
        if (!kept.equals(s.toString())) s.replace(0, s.length(), kept);
    }
}
