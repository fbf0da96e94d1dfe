package com.dorvovan.common;

/**
 * Reads the TLV results of the PBOC calls as hex text.
 */
public class OAFParser {

    /** Bytes as lower-case hex. */
    public static String toHexString(byte[] data) { return ByteUtils.toHexString(data); }

    /** Bytes as a spaced hex dump for logs. */
    public static String toDebugString(byte[] data) { return ByteUtils.toHexDump(data); }

    /**
     * Value of the top-level TLV {@code tag} in the hex text {@code hexTlv}, as lower-case hex;
     * the tag matches in any case ("DF75" finds "df750103" as "03"). "" when it is absent.
     */
    public static String getPayload(String hexTlv, String tag) {
        // The hex text is parsed whole first, so a non-hex character throws. A tag present with an
        // empty value also gives "", the same as absent.
        byte[] value = ByteUtils.findTlv(tag, Integer.MAX_VALUE, ByteUtils.hexToBytes(hexTlv));
        return value == null ? "" : ByteUtils.toHexString(value);
    }
}
