/*
 * Holds POS terminal data as a byte array, storing and returning the given array reference without
 * copying it.
 */
package com.dorvovan.oaf.card;

public class PosTerminal {
    private byte[] terminalData;

    public PosTerminal(byte[] terminalData) {
        this.terminalData = terminalData;
    }

    public byte[] getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(byte[] terminalData) {
        this.terminalData = terminalData;
    }
}
