package com.dorvovan.util;

/**
 * Same helpers as {@link com.dorvovan.common.ByteUtils}, under the name some callers import.
 */
public class ByteUtil extends com.dorvovan.common.ByteUtils {
}
