package com.dorvovan.utils;

/**
 * Same helpers as {@link com.dorvovan.common.ByteUtils}, under the name some callers import.
 */
public class ByteUtils extends com.dorvovan.common.ByteUtils {

    /** Result bytes as the screens show them: lower-case hex. */
    public static String bytesToString(byte[] data) {
        // Gives the same text as the inherited toHexString, under the name the screens call.
        return toHexString(data);
    }
}
