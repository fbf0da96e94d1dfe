/*
 * Serializes a CheckMAC into a request: owner, certificate format, MAC type, one-byte MAC length,
 * MAC, two-byte signature length, signature, two-byte data length, data.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 * @ClassName: MACTranBytes
 * @Function: MacBytes字节数组转换
 */

public class MACTranBytes {

    public MACTranBytes() {
    }

    /**
     * The fixed bytes: three header fields, the one MAC length byte and two two-byte length
     * fields.
     */
    private static final int lengthWithoutVar = 2 + 2 + 2 + 2;

    /**
     * MacByte字节数组转换
     *
     * @return byte[]
     */
    public static byte[] toBytes(CheckMAC obj) {

        int maclen = obj.getMac().length;
        // Mac, sign and text are all dereferenced here, so none may be null; pass an empty array
        // when there is no signature.
        int signlen = obj.getSign().length;
        int textlen = obj.getText().length;
        // For an 8-byte MAC, no signature and 16 bytes of data, the packet is 8 + 0 + 16 + 8 = 32
        // bytes.
        byte[] packet = new byte[maclen + lengthWithoutVar + signlen + textlen];

        byte[] lenMacBytes = ByteUtils.intToBytes(maclen);
        byte[] lenSignBytes = ByteUtils.intToBytes(signlen);
        byte[] lenTextBytes = ByteUtils.intToBytes(textlen);
        packet[0] = (byte) obj.getKeyOwner();
        packet[1] = (byte) obj.getCertificateFormat();
        packet[2] = (byte) obj.getMacType();
        // Only the second byte from intToBytes is written, so the MAC length field is one byte.
        packet[3] = lenMacBytes[1];
        System.arraycopy(obj.getMac(), 0, packet, 4, maclen);

        int offset = 4 + maclen;
        packet[offset++] = lenSignBytes[0];
        packet[offset++] = lenSignBytes[1];
        System.arraycopy(obj.getSign(), 0, packet, offset, signlen);

        offset += signlen;
        packet[offset++] = lenTextBytes[0];
        packet[offset++] = lenTextBytes[1];
        System.arraycopy(obj.getText(), 0, packet, offset, textlen);

        return packet;
    }
}
