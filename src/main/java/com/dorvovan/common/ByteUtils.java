package com.dorvovan.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte and hex helpers shared by the whole SDK. Hex text is always lower case, and every 2-byte
 * number is big-endian: {@code [0]} is the high byte, {@code [1]} the low byte.
 */
public class ByteUtils {

    /**
     * Indexed by one nibble, 0..15, giving lower-case digits.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * {@code len} bytes from {@code off} as lower-case hex, e.g. {0x1F, 0xA0} gives "1fa0".
     * A null array gives "".
     */
    public static String toHexString(byte[] data, int off, int len) {
        // Only null is handled. off and len are not checked, and an index past the array throws
        // ArrayIndexOutOfBoundsException.
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            // The mask after the shift is needed because bytes sign-extend: (byte) 0xA0 >> 4 is -6
            // without it.
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return data == null ? "" : toHexString(data, 0, data.length);
    }

    public static String bytesToHexString(byte[] data) { return toHexString(data); }

    public static String bytesToHex(byte[] data) { return toHexString(data); }

    public static String toHex(byte[] data) { return toHexString(data); }

    /** Whole BCD array as its digits; a trailing pad nibble shows as "f". */
    public static String bcdToString(byte[] bcd) { return toHexString(bcd); }

    /**
     * Hex text split into byte pairs joined by {@code sep}; white space in the text is dropped
     * first, so ("1f a0", "") gives "1fa0" and ("1fa0", " ") gives "1f a0".
     */
    public static String formatString(String text, String sep) {
        // Null text throws.
        String hex = text.replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(sep);
            }
            // An odd trailing digit stays on its own: ("1fa", " ") gives "1f a".
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    /** Readable dump for logs: lower-case hex bytes separated by spaces. */
    public static String toHexDump(byte[] data) {
        // Null data gives "".
        return formatString(toHexString(data), " ");
    }

    public static String formatBytes(byte[] data) { return toHexDump(data); }

    /**
     * Hex or BCD digit text to bytes, two digits a byte; white space is ignored and an odd count
     * is padded with a leading '0' ("123" gives {0x01, 0x23}). Other characters throw.
     */
    public static byte[] hexToBytes(String hex) {
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            // Padding goes in front so the value is kept: "123" is read as "0123".
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Accepts both cases and returns -1 for any other character, which the next check
            // turns into an exception.
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] hexStringToBytes(String hex) { return hexToBytes(hex); }

    public static byte[] stringToBcd(String digits) { return hexToBytes(digits); }

    public static byte[] toBcd(String digits) { return hexToBytes(digits); }

    /** Text as ASCII bytes, one byte a character. */
    public static byte[] stringToBytes(String text) {
        // Characters outside ASCII become '?', one byte each.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] toBytes(String text) { return stringToBytes(text); }

    /** ASCII bytes as text, up to the first NUL byte (fixed-size buffers are NUL-padded). */
    public static String bytesToString(byte[] data) {
        int end = 0;
        // With no NUL byte, the whole array is used.
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.US_ASCII);
    }

    /** Low 16 bits of {@code value} as 2 bytes, big-endian: 300 gives {0x01, 0x2C}. */
    public static byte[] intToBytes(int value) {
        // Bits above 16 are dropped: 70000 gives {0x11, 0x70}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToTwoBytes(int value) { return intToBytes(value); }

    /**
     * The short is sign-extended, but only the low 16 bits are kept, so (short) -1 gives {0xFF,
     * 0xFF}.
     */
    public static byte[] shortToBytes(short value) { return intToBytes(value); }

    public static byte[] toBytes(int value) { return intToBytes(value); }

    public static byte[] toBytes(short value) { return intToBytes(value); }

    /** {@code value} as 4 bytes, big-endian. */
    public static byte[] intToFourBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] toIntBytes(int value) { return intToFourBytes(value); }

    /** Unsigned 16-bit value of two bytes; (0, x) is the unsigned value of x. */
    public static int bytesToInt(byte hi, byte lo) {
        // Masking stops sign extension: (0xFF, 0xFF) gives 65535, not -1.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    public static int toInt(byte hi, byte lo) { return bytesToInt(hi, lo); }

    public static int twoBytesToInt(byte hi, byte lo) { return bytesToInt(hi, lo); }

    public static int bytesToCount(byte hi, byte lo) { return bytesToInt(hi, lo); }

    public static int bytesToLength(byte hi, byte lo) { return bytesToInt(hi, lo); }

    /** Unsigned 16-bit big-endian value at {@code off}. */
    public static int getInt(byte[] data, int off) {
        // off + 1 must be inside the array, or this throws.
        return bytesToInt(data[off], data[off + 1]);
    }

    /** Digits of the BCD bytes {@code from} to {@code to}, both included: 2 digits a byte. */
    public static String bcdToString(byte[] bcd, int from, int to) {
        // to is inclusive: (bcd, 0, 6) reads 7 bytes, 14 digits.
        return toHexString(bcd, from, to - from + 1);
    }

    /** Bit text to hex, 4 bits a digit: "10101010" gives "aa". */
    public static String binaryToHex(String bits) {
        // Width rounds up to whole digits, with leading zeros: "10101" gives "15". Long.parseLong
        // throws for more than 63 significant bits.
        return String.format("%0" + ((bits.length() + 3) / 4) + "x", Long.parseLong(bits, 2));
    }

    /** Hex text of one byte to that byte: "aa" gives (byte) 0xAA. */
    public static byte hexToByte(String hex) {
        // Only the low 8 bits are kept: "1ff" gives (byte) 0xFF.
        return (byte) Integer.parseInt(hex.trim(), 16);
    }

    /** The 8 bits of a byte, most significant first: 0x05 gives "00000101". */
    public static String byteToBits(byte value) {
        // The mask keeps negative bytes to 8 bits instead of 32: 0x80 gives "10000000".
        return String.format("%8s", Integer.toBinaryString(value & 0xff)).replace(' ', '0');
    }

    /**
     * Decodes an IC track reply before it is parsed. The reply is sent plain, so this is a copy
     * of it; null throws.
     */
    public static byte[] decode(byte[] data) {
        // Always a new array, so changes to the result never touch the input.
        return Arrays.copyOf(data, data.length);
    }

    /** The arrays joined in order; a null part counts as empty. */
    public static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] part : parts) {
            total += part == null ? 0 : part.length;
        }
        byte[] out = new byte[total];
        int pos = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, out, pos, part.length);
                pos += part.length;
            }
        }
        return out;
    }

    /**
     * Value of the first top-level TLV with tag {@code tagHex} (any case) in {@code tlv}, at most
     * {@code maxLen} bytes of it; null when the tag is absent or the data ends inside an item.
     * Tags are BER (a first byte with low bits 11111 continues while the next has bit 8 set);
     * lengths are BER (short form, or 0x81..0x84 followed by that many length bytes).
     */
    public static byte[] findTlv(String tagHex, int maxLen, byte[] tlv) {
        byte[] tag = hexToBytes(tagHex);
        int pos = 0;
        while (pos < tlv.length) {
            int tagStart = pos;
            // The first tag byte; if its low 5 bits are all set, more tag bytes follow.
            if ((tlv[pos++] & 0x1f) == 0x1f) {
                // further tag bytes follow while bit 8 is set; the last one has it clear
                while (pos < tlv.length && (tlv[pos] & 0x80) != 0) {
                    pos++;
                }
                // Steps over the last tag byte, the one with bit 8 clear. If the data ended first,
                // pos passes the end and the next check returns null.
                pos++;
            }
            int tagEnd = pos;
            // A tag with no length byte after it means the data ends inside an item.
            if (pos >= tlv.length) {
                return null;
            }
            int len = tlv[pos++] & 0xff;
            if (len >= 0x80) {
                int count = len & 0x7f;
                // Rejects 0x80 (no length bytes), more than 4 length bytes, and length bytes
                // running past the end.
                if (count == 0 || count > 4 || count > tlv.length - pos) {
                    return null;
                }
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (tlv[pos++] & 0xff);
                }
            }
            // Four length bytes can give a negative int (84 FF FF FF FF gives -1). That, like a
            // value running past the end, gives null.
            if (len < 0 || len > tlv.length - pos) {
                return null;
            }
            // Compared byte for byte, so "9f02" matches only the two-byte tag. Letter case in
            // tagHex does not matter once parsed.
            if (Arrays.equals(tag, Arrays.copyOfRange(tlv, tagStart, tagEnd))) {
                return Arrays.copyOfRange(tlv, pos, pos + Math.min(len, maxLen));
            }
            // Values are skipped whole; tags nested inside a value are never searched.
            pos += len;
        }
        return null;
    }

    /**
     * One TLV: the tag bytes of {@code tagHex}, the BER length of {@code value} (one byte below
     * 0x80, else 0x81 n or 0x82 nn; longer values throw), then the value.
     */
    public static byte[] buildTlv(String tagHex, byte[] value) {
        byte[] tag = hexToBytes(tagHex);
        int len = value.length;
        byte[] length;
        // Example: a 200-byte value gets length 81 C8, a 300-byte value gets 82 01 2C.
        if (len < 0x80) {
            length = new byte[]{(byte) len};
        } else if (len <= 0xff) {
            length = new byte[]{(byte) 0x81, (byte) len};
        } else if (len <= 0xffff) {
            length = new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
        } else {
            throw new IllegalArgumentException("TLV value too long: " + len);
        }
        return concat(tag, length, value);
    }
}
