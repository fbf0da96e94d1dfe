package com.dorvovan.a;

import com.dorvovan.common.ByteUtils;

/**
 * Builds TLV items.
 */
public class f {

    /**
     * One TLV: the tag bytes of {@code tagHex}, the BER length of {@code value} (one byte below
     * 0x80, else 0x81 n or 0x82 nn; longer values throw), then the value.
     */
    public static byte[] a(String tagHex, byte[] value) {
        byte[] tag = ByteUtils.hexToBytes(tagHex);
        int len = value.length;
        byte[] length;
        if (len < 0x80) {
            length = new byte[]{(byte) len};
        } else if (len <= 0xff) {
            length = new byte[]{(byte) 0x81, (byte) len};
        } else if (len <= 0xffff) {
            length = new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
        } else {
            throw new IllegalArgumentException("TLV value too long: " + len);
        }
        return ByteUtils.concat(tag, length, value);
    }
}
