package com.dorvovan.utils;

/**
 * Checks amounts typed by the user before they are padded to the 12-digit amount field.
 */
public class AmountUtils {

    /**
     * True for a decimal above zero with at most 10 integer digits and 2 decimals, e.g. "12.5";
     * false for null, "0.00", "-1", "1.234" or "12345678901".
     */
    public static boolean isValidAmount(String amount) {
        // The second match rejects all-zero amounts. "1." passes, because the decimal part may be
        // empty.
        return amount != null && amount.matches("\\d{1,10}(\\.\\d{0,2})?") && amount.matches(".*[1-9].*");
    }
}
