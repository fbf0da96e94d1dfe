package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 * @ClassName: DesTmsKeyTranBytes
 * @Function:  将数据转换为DesBytmskeyTran字节数组
 */

public class DesTmsKeyTranBytes {
    public DesTmsKeyTranBytes() {
    }



    /**转换为DesBytmskeyTran字节数组
     * @param obj obj
     * @return byte[]
     * */
    public static byte[] toBytes(EncryptionDecrypt obj) {
        // Layout: owner, op, algorithmType, the two bytes from intToBytes of the text length, then the
        // text; keyType and initVector are not written.
        byte[] packet = new byte[5+obj.getText().length];
        byte[] lenTextBytes = ByteUtils.intToBytes(obj.getText().length);
        packet[0] = (byte) obj.getKeyOwner();

        packet[1] = (byte) obj.getOp();
        packet[2] = (byte) obj.getAlgorithmType();
        packet[3] = lenTextBytes[0];
        packet[4] = lenTextBytes[1];
        System.arraycopy(obj.getText(), 0, packet, 5, obj.getText().length);
        return packet;
    }
}
