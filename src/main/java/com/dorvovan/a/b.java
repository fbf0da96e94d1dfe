package com.dorvovan.a;

import com.dorvovan.common.ByteUtils;

/**
 * Short names for the {@link ByteUtils} helpers. Hex text is lower case; 2-byte numbers are
 * big-endian.
 */
public class b extends ByteUtils {

    /** Text as ASCII bytes. */
    public static byte[] a(String text) { return stringToBytes(text); }

    /** Low 16 bits as 2 bytes. */
    public static byte[] a(int value) { return intToBytes(value); }

    public static byte[] b(short value) { return shortToBytes(value); }

    /** Unsigned value of two bytes, high byte first. */
    public static int a(byte hi, byte lo) { return bytesToInt(hi, lo); }

    public static int b(byte hi, byte lo) { return bytesToInt(hi, lo); }

    /** ASCII text up to the first NUL. */
    public static String a(byte[] data) { return bytesToString(data); }

    public static String b(byte[] data) { return bytesToString(data); }

    /** The 8 bits of a byte, most significant first. */
    public static String a(byte value) { return byteToBits(value); }

    /** The arrays joined in order. */
    public static byte[] a(byte[]... parts) { return concat(parts); }

    /** Value of TLV {@code tag} in {@code tlv}, at most {@code len} bytes; null when absent. */
    public static byte[] a(String tag, int len, byte[] tlv) { return findTlv(tag, len, tlv); }

    /** Unsigned 2-byte value at {@code off}. */
    public static int a(byte[] data, int off) { return getInt(data, off); }

    /** Hex text to bytes. */
    public static byte[] b(String hex) { return hexToBytes(hex); }

    /** Bytes as hex text. */
    public static String c(byte[] data) { return toHexString(data); }

    public static String d(byte[] data) { return toHexString(data); }

    /** Digit text to BCD bytes. */
    public static byte[] e(String digits) { return stringToBcd(digits); }
}
