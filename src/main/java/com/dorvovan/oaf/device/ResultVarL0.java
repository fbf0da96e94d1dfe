/*
 * Holds a variable-length reply, replacing null with an empty array so that getVar never returns
 * null.
 */
package com.dorvovan.oaf.device;

public class ResultVarL0 {

    private byte[] data;

    public ResultVarL0(byte[] data) {
        if (data == null || data.length == 0) this.data = new byte[0];
        else this.data = data;
    }

    public byte[] getVar() {
        return data;
    }
}
