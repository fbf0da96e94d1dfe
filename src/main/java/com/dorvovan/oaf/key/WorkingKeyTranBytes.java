/*
 * Serializes up to three working keys: an owner byte, a key count, then each key in order. Each
 * key is an optional master-key index byte (present when mKeyIndex is not -1), then flag, type,
 * one-byte text length, text, one-byte check-value length and check value.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: WorkingKeyTranBytes
 * @Function: 实体转换为字节数组
 */

public class WorkingKeyTranBytes {
    private static final int lengthWithoutKeys = 1 + 1;
    /**
     * Counts the flag and type bytes per key; varlength covers the two one-byte length fields.
     */
    private static final int keyLengthWithoutText = 1 + 1;
    private static final int varlength = 2;
    private static final int MAX_KEY_NUMBER = 3;

    /**
     * 工作密钥管理，转换为字节数组
     *
     * @return 字节数组
     */
    public static byte[] toBytes(WorkingKeys obj) {
        List<byte[]> keys = new ArrayList<byte[]>();
        int keylen;
        int offset = lengthWithoutKeys;
        int packetLen = lengthWithoutKeys;
        // Keys beyond the third are dropped; with five keys only the first three are packed and
        // the count byte reads 3.
        for (int i = 0; i < Math.min(obj.getKeys().length, MAX_KEY_NUMBER); i++) {
            WorkingKeys.WorkingKey key = obj.getKeys()[i];
            if (key.getmKeyIndex() != -1) {
                keylen = keyLengthWithoutText + varlength + key.getText().length
                        + key.getCheckValue().length + 1;
                packetLen++;
            } else {
                keylen = keyLengthWithoutText + varlength + key.getText().length
                        + key.getCheckValue().length;
            }
            packetLen += keylen;
            // Each key is built in its own buffer because the packet size is known only after the
            // loop.
            byte[] temp = new byte[keylen];
            int tempOffset = 0;
            byte[] lenKeyBytes = ByteUtils.intToBytes(key.getText().length);
            byte[] lenCVBytes = ByteUtils.intToBytes(key.getCheckValue().length);
            if (key.getmKeyIndex() != -1) {
                temp[tempOffset++] = (byte) (key.getmKeyIndex());
            }
            temp[tempOffset++] = (byte) (key.getFlag());
            temp[tempOffset++] = (byte) (key.getType());
            // Only the second byte from intToBytes is written, so the text and check-value lengths
            // each take one byte.
            temp[tempOffset++] = lenKeyBytes[1];
            System.arraycopy(key.getText(), 0, temp, tempOffset,
                    key.getText().length);
            tempOffset += key.getText().length;
            temp[tempOffset++] = lenCVBytes[1];
            System.arraycopy(key.getCheckValue(), 0, temp, tempOffset,
                    key.getCheckValue().length);

            keys.add(temp);
        }
        byte[] packet = new byte[packetLen];
        packet[0] = (byte) obj.getOwner();
        packet[1] = (byte) keys.size();
        for (byte[] key : keys) {
            System.arraycopy(key, 0, packet, offset, key.length);
            offset += key.length;
        }
        return packet;
    }
}
