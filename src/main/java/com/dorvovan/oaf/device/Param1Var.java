/*
 * Prefixes a payload with one opcode byte: toBytes returns the low byte of op followed by all of
 * data, e.g. op 0x05 with two data bytes gives three bytes; null data throws.
 */
package com.dorvovan.oaf.device;

public class Param1Var {
    private int op;
    private byte[] data;

    public Param1Var(int op, byte[] data) {
        this.data = data;
        this.op = op;
    }

    public byte[] toBytes() {
        int opLength = 1;
        int len = this.data.length;
        int totalWidth = len + opLength;
        byte[] instructionBytes = new byte[opLength];
        instructionBytes[0] = (byte) this.op;
        byte[] finalBytes = new byte[totalWidth];
        System.arraycopy(instructionBytes, 0, finalBytes, 0, opLength);
        System.arraycopy(this.data, 0, finalBytes, opLength, len);
        return finalBytes;
    }
}
