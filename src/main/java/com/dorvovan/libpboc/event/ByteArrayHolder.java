/*
 * Wraps one byte array, stored and returned as given without copying.
 */
package com.dorvovan.libpboc.event;

public class ByteArrayHolder {
    private byte[] bytes;

    public ByteArrayHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
