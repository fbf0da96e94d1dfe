/*
 * Exposes an offset, a length and a byte array through getters only.
 */
package com.obmelio.ddiinterface.model;

public class Chunk {
    private int offset;

    private int length;

    private byte[] bytes;

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
