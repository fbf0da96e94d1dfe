/*
 * Holds two byte buffers and a size; each buffer starts as a 512-byte array. The setters replace
 * the arrays by reference, so after a set a buffer can be any length.
 */
package com.obmelio.ddiinterface.model;

public class DoubleBuffer {
    private byte[] buffer1 = new byte[512];
    private byte[] buffer2 = new byte[512];
    private int size;

    public void setSize(int size) {
        this.size = size;
    }

    public void setBuffer1(byte[] buffer1) {
        this.buffer1 = buffer1;
    }

    public byte[] getBuffer1() {
        return buffer1;
    }

    public void setBuffer2(byte[] buffer2) {
        this.buffer2 = buffer2;
    }

    public byte[] getBuffer2() {
        return buffer2;
    }

    public int getSize() {
        return size;
    }
}
