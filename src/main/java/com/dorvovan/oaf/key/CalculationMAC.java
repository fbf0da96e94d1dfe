/*
 * Carries the inputs for a MAC computation: key owner, MAC algorithm, certificate format, the data
 * and optionally a DES mode. CheckMAC extends it with the expected MAC and a signature, and
 * MACTranBytes reads these getters to build the request packet, so text must be non-null.
 */
package com.dorvovan.oaf.key;

/**
 * @ClassName: CalculationMAC
 * @Function: 设置MAC计算数据
 */

public class CalculationMAC {
    /**
     * Values for desMode, which only the five-argument constructor sets; the four-argument one
     * leaves it at 0, which matches neither.
     */
    public static final int TDES = 1;
    public static final int DES = 2;
    /**
     * Values for macType; MACTranBytes writes the chosen one as a single byte.
     */
    public static final int MAC_ECB = 0x03;
    public static final int MAC_X99 = 0x01;
    public static final int MAC_X919 = 0x02;
    public static final int MAC_X9606 = 0x04;
    public static final int MAC_NONE = 0x00;
    /**
     * Values for certificateFormat: X.509 or no certificate.
     */
    public static final int CERTIFICATE_X509 = 0x01;
    public static final int CERTIFICATE_NONE = 0x00;
    private int keyOwner;
    private int macType;
    private int certificateFormat;
    private byte[] text;
    private int desMode;

    /**
     * New操作类型
     *
     * @param keyOwner          密钥owner
     * @param macType           MAC算法
     * @param certificateFormat 认证格式 0x01:X.509 0x00不使用证书
     * @param text              需要计算mac的数据，不能为空
     */
    public CalculationMAC(int keyOwner, int macType, int certificateFormat,
                          byte[] text) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        // The array is stored by reference, so later changes by the caller show up in any packet
        // built from it.
        this.text = text;

    }

    public CalculationMAC(int keyOwner, int macType, int certificateFormat,
                          byte[] text, int desMode) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        this.text = text;
        this.desMode = desMode;
    }

    /**
     * 认证格式 0x01:X.509 0x00不使用证书
     *
     * @return 认证格式
     */
    public int getCertificateFormat() {
        return certificateFormat;
    }

    public int getDesMode() {
        return desMode;
    }

    /**
     * 密钥owner
     *
     * @return 密钥owner
     */
    public int getKeyOwner() {

        return keyOwner;
    }

    /**
     * MAC算法
     *
     * @return MAC算法
     */
    public int getMacType() {
        return macType;
    }

    /**
     * 需要计算mac的数据
     *
     * @return 需要计算mac的数据
     */
    public byte[] getText() {
        return text;
    }
}
