/*
 * Holds a byte array as passed in and returns the same reference from getBytes.
 */
package com.dorvovan.libpboc.event;

public class ByteArrayPayload {
    private byte[] bytes;

    public ByteArrayPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
