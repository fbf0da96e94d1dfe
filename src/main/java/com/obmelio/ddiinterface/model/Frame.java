/*
 * Exposes a frame's length, code, payload bytes and a status byte through getters only.
 */
package com.obmelio.ddiinterface.model;

public class Frame {

    private int length;

    private int code;

    private byte[] payload;

    private byte status;

    public int getLength() {
        return length;
    }

    public int getCode() {
        return code;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getStatus() {
        return status;
    }

}
