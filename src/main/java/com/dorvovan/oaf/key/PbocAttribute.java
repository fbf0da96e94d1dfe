package com.dorvovan.oaf.key;

/**
 * @ClassName: PbocAttribute
 * @Function: PBOC属性设置
 */
public class PbocAttribute {
    private byte operationCode;
    /**
     * Both fields are set only by constructors; tlv is held by reference.
     */
    private byte[] tlv;

    /**
     * new购
     *
     * @param operationCode 操作码
     */
    public PbocAttribute(byte operationCode) {
        // This constructor leaves tlv null.
        this.operationCode = operationCode;
    }

    /**
     * new购
     *
     * @param operationCode 操作码
     * @param tlv 动态数据
     */
    public PbocAttribute(byte operationCode, byte[] tlv) {
        this.operationCode = operationCode;
        this.tlv = tlv;
    }

    /**
     * new购
     *
     * @param tlv 动态数据
     */
    public PbocAttribute(byte[] tlv) {
        // This constructor leaves operationCode at 0.
        super();
        this.tlv = tlv;
    }

    /**
     * 操作码
     *
     * @return 操作码
     */
    public byte getOperationCode() {
        return operationCode;
    }

    /**
     * 动态数据
     *
     * @return 动态数据
     */
    public byte[] getTlv() {
        return tlv;
    }

}
