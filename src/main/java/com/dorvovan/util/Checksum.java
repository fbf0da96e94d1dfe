package com.dorvovan.util;

/**
 * Frame checksum: CRC-16 with polynomial 0x8005, initial value 0, no reflection, no final xor
 * (CRC-16/UMTS). {@code 00 02 00 00 04 00 02 1D 08 03} gives {@code 75 6B}.
 */
public final class Checksum {
    /**
     * Not instantiable; only the static calculate is used.
     */
    private Checksum() {
    }

    /** CRC of {@code buf[from, toExclusive)} as {@code {hi, lo}}. */
    public static byte[] calculate(byte[] buf, int from, int toExclusive) {
        int crc = 0;
        for (int i = from; i < toExclusive; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
            // The shifts push bits past bit 15. Masking after each byte keeps crc at 16 bits, so
            // the 0x8000 test reads the right bit.
            crc &= 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
