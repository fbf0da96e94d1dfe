package com.dorvovan.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads files in the pieces the download commands send. Read errors are thrown unchecked.
 */
public class FileUtils {

    /** Stride of {@link #readBlock}: block n starts at (n - 1) * 1024. */
    private static final int BLOCK = 1024;

    /** Size of the file in bytes; throws when it is not an existing file. */
    public static int getFileLength(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        // Files over Integer.MAX_VALUE bytes wrap to a wrong int, possibly negative.
        return (int) file.length();
    }

    public static int getFileSize(File file) throws IOException { return getFileLength(file); }

    /**
     * Block {@code n} (from 1) of {@code size} bytes, at most {@code max} bytes of it, cut at the
     * end of the file: for a 2500-byte file, (3, 1024, 1024) gives the last 452 bytes.
     */
    public static byte[] readPacket(FileData data, int n, int size, int max) {
        try (RandomAccessFile file = new RandomAccessFile(data.getFilePath(), "r")) {
            // long arithmetic, so large block numbers or sizes do not overflow int.
            long offset = (long) (n - 1) * size;
            // Clamped to 0 when the offset is at or past the end, so a block beyond the file gives
            // an empty array. Example: (3, 1024, 1024) on 2500 bytes gives 2500 - 2048 = 452.
            int length = (int) Math.max(0, Math.min(Math.min(size, max), file.length() - offset));
            byte[] packet = new byte[length];
            file.seek(offset);
            file.readFully(packet);
            return packet;
        } catch (IOException e) {
            // Rethrown unchecked, as the class promises; the cause keeps the IOException.
            throw new IllegalStateException("cannot read " + data.getFilePath(), e);
        }
    }

    /** {@code len} bytes at (n - 1) * 1024, so the short last block is read with its own length. */
    public static byte[] readBlock(FileData data, int n, int len) {
        return readPacket(data, n, BLOCK, len);
    }

    /** The whole file. */
    public static byte[] readAll(FileData data) {
        // One block from offset 0 as large as an int allows, which is the whole file.
        return readPacket(data, 1, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static byte[] readFile(FileBean bean) { return readAll(bean); }

    public static byte[] readFile(FileBean bean, int n, int len) { return readBlock(bean, n, len); }

    public static byte[] readFile(FileBean bean, int n, int size, int max) {
        return readPacket(bean, n, size, max);
    }
}
