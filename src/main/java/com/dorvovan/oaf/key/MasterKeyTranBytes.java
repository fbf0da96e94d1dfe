/*
 * Serializes a MasterKey into a request packet: owner, algorithm ID, an optional decrypt-algorithm
 * byte, two bytes of text length, then the text. The second overload also appends a one-byte PKI
 * length and the PKI data; decMKeyIdx and ownerDes are never written.
 */
package com.dorvovan.oaf.key;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;

/**
 * @ClassName: MasterKeyTranBytes
 * @Function: MasterKey转字节数组
 */
public class MasterKeyTranBytes {
    public MasterKeyTranBytes() {

    }

    /**
     * Counts the owner, the algorithm ID and the two-byte text length; the decrypt-algorithm byte
     * is added separately.
     */
    private static final int lengthWithoutText = 1 + 1 + 2;

    /**
     * MasterKey管理类，转字节数组
     *
     * @return byte[]
     */
    public static byte[] toBytes(MasterKey obj) {
        byte[] packet;

        // 100 is MasterKey's default for no master-key decryption, and any other value adds one
        // byte. With 16 bytes of text, 100 gives 20 bytes, while 0 gives 21 with byte 2 set to 0.
        if (obj.getDecMKeyDes() != 100) {
            packet = new byte[lengthWithoutText + obj.getText().length + 1];
        } else {
            packet = new byte[lengthWithoutText + obj.getText().length];
        }
        byte[] lenTextBytes = ByteUtils.intToBytes(obj.getText().length);
        packet[0] = (byte) obj.getOwner();
        packet[1] = (byte) obj.getAlgorithmID();


        int offset = 2;
        // This moves offset to 3 so the length bytes follow the extra byte; this test must match
        // the sizing test above.
        if (obj.getDecMKeyDes() != 100) {
            packet[offset++] = (byte) obj.getDecMKeyDes();
        }
        packet[offset++] = lenTextBytes[0];
        packet[offset++] = lenTextBytes[1];
        System.arraycopy(obj.getText(), 0, packet, offset, obj.getText().length);

        return packet;
    }

    /**
     * 加密下载主密钥，转字节数组
     *
     * @param obj  obj
     * @param pki  pki
     * @return byte[]
     */
    public static byte[] toBytes(MasterKey obj, byte[] pki) {
        byte[] packet;

        if (!TextUtils.isEmpty(obj.getDecMKeyDes() + "")) {
            packet = new byte[lengthWithoutText + obj.getText().length + 1 + pki.length + 1];
        } else {
            packet = new byte[lengthWithoutText + obj.getText().length + 1 + pki.length];
        }
        byte[] lenTextBytes = ByteUtils.intToBytes(obj.getText().length);
        packet[0] = (byte) obj.getOwner();
        packet[1] = (byte) obj.getAlgorithmID();


        int offset = 2;
        if (!TextUtils.isEmpty(obj.getDecMKeyDes() + "")) {
            packet[offset++] = (byte) obj.getDecMKeyDes();
        }
        packet[offset++] = lenTextBytes[0];
        packet[offset++] = lenTextBytes[1];
        System.arraycopy(obj.getText(), 0, packet, offset, obj.getText().length);
        offset += obj.getText().length;
        // The cast keeps the low eight bits, so this length field only represents PKI lengths up
        // to 255.
        packet[offset++] = (byte) pki.length;
        System.arraycopy(pki, 0, packet, offset, pki.length);

        return packet;
    }
}
