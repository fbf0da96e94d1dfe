package com.dorvovan.util;

/**
 * Same as {@link com.dorvovan.common.FileData}, under the name some callers import.
 */
public class FileData extends com.dorvovan.common.FileData {
}
