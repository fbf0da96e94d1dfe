/*
 * Holds a byte array, turning null or empty input into a new empty array so getVar never returns
 * null.
 */
package com.dorvovan.oaf.card;

public class ResultVar {

    private byte[] var;

    public ResultVar(byte[] var) {
        if (var == null || var.length == 0) {
            this.var = new byte[0];
        } else {
            this.var = var;
        }
    }

    public byte[] getVar() {
        return var;
    }
}
