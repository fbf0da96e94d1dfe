/*
 * Splits a reply into a two-byte length and the data bytes that follow it.
 */
package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * Two-byte length followed by that many data bytes.
 */
public class Result0LLVar {

    private int length;
    private byte[] var;

    public Result0LLVar(byte[] result) {
        if (result.length >= 2) {
            length = ByteUtils.bytesToInt(result[0], result[1]);
            if (length > 0) {
                // Clamped to the bytes present. When result is shorter than two bytes or the
                // length is zero, var stays null.
                length = Math.min(length, result.length - 2);
                var = new byte[length];
                System.arraycopy(result, 2, var, 0, length);
            }
        }
    }


    public int getLength() {
        return length;
    }

    public byte[] getVar() {
        return var;
    }
}
