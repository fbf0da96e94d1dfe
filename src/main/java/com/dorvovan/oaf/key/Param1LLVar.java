package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 * @ClassName: Param1LLVar
 * @Function: 主密钥管理，请求数据打包
 */
public class Param1LLVar {
    private byte[] tlv;
    private int op;

    /**
     * 方法说明：
     *
     * @param op  操作码
     * @param tlv TLV数据
     */
    public Param1LLVar(int op, byte[] tlv) {
        super();
        this.tlv = tlv;
        this.op = op;
    }


    /**
     * 主密钥管理类中的TLV转换为字节数组
     *
     * @return 字节数组
     */
    public byte[] toBytes() {
        // Layout: op, two bytes from intToBytes of the TLV length, then the TLV; a 10-byte TLV gives 13
        // bytes. tlv must not be null.
        byte[] packet = new byte[3 + tlv.length];
        byte[] lenTLVBytes = ByteUtils.intToBytes(tlv.length);
        packet[0] = (byte) op;
        packet[1] = lenTLVBytes[0];
        packet[2] = lenTLVBytes[1];
        System.arraycopy(this.tlv, 0, packet, 3, tlv.length);
        return packet;
    }

}
