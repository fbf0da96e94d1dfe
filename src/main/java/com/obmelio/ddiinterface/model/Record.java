/*
 * Holds an id, position, offset and total plus data and buffer arrays. setData keeps the caller's
 * array itself, and the other fields are read through getters.
 */
package com.obmelio.ddiinterface.model;

public class Record {
    private int id;

    private int position;

    private byte[] data;

    private int offset;

    private int total;

    private byte[] buffer;

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return position;
    }
}
