package com.dorvovan.oaf.key;

/**
 * @ClassName: CheckMAC
 * @Function: 设置检查MAC数据
 */
public class CheckMAC extends CalculationMAC {
    private byte[] mac;
    private byte[] sign;

    /**
     * New操作类型
     *
     * @param keyOwner          密钥owner
     * @param certificateFormat 认证格式
     * @param macType           MAC算法
     * @param mac               需要检查的MAC
     * @param sign              需要验证证书签名的数据
     * @param text              需要计算mac的数据
     */
    public CheckMAC(int keyOwner, int certificateFormat, int macType,
                    byte[] mac, byte[] sign, byte[] text) {
        // This constructor takes certificateFormat before macType, while CalculationMAC takes
        // macType first.
        super(keyOwner, macType, certificateFormat, text);
        this.mac = mac;
        // mac, sign and text must all be non-null for MACTranBytes, though they may be empty.
        this.sign = sign;
    }

    /**
     * 需要检查的MAC
     *
     * @return 需要检查的MAC
     */
    public byte[] getMac() {
        return mac;
    }

    /**
     * 需要验证证书签名的数据
     *
     * @return 需要验证证书签名的数据
     */
    public byte[] getSign() {
        return sign;
    }
}
