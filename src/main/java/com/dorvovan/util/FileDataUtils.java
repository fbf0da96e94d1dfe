package com.dorvovan.util;

import com.dorvovan.common.FileUtils;

/**
 * File reads for the download handler; see {@link FileUtils}.
 */
public class FileDataUtils {

    /** The whole file. */
    public static byte[] toBytes(FileData data) { return FileUtils.readAll(data); }

    /** {@code len} bytes of block {@code n} (from 1) of 1024 bytes. */
    public static byte[] readBlock(FileData data, int n, int len) { return FileUtils.readBlock(data, n, len); }
}
