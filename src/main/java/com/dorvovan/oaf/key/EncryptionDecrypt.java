package com.dorvovan.oaf.key;

/**
 * @ClassName: EncryptionDecrypt
 * @Function:  加解密相关操作
 */
public class EncryptionDecrypt {

    /**
     * op and algorithmType are cast to one byte when packed, so only their low 8 bits are sent;
     * ALGORITHM_DEFAULT (0xff) still fits.
     */
    public static final int OP_ENCRYPTION = 0x00;
    public static final int OP_DECRYPT = 0x01;

    public static final int ALGORITHM_3DES = 0x00;
    public static final int ALGORITHM_DES = 0x01;
    public static final int ALGORITHM_SM4 = 0X02;
    public static final int ALGORITHM_RSA = 0X03;
    public static final int ALGORITHM_SM2 = 0X04;
    public static final int ALGORITHM_DEFAULT = 0Xff;

    public static final int KEY_TMK = 0x02;
    public static final int KEY_TDK = 0x03;
    public static final int KEY_PIK = 0x01;
    public static final int KEY_PRIVATE = 0xd0;

    private int op;
    private int algorithmType;
    private int keyType;
    private int keyOwner;
    private byte[] initVector;
    private byte[] text;

    /**
     * 加解密操作类型
     *
     * @param op            加解密操作
     * @param algorithmType 算法类型
     * @param keyType       密钥类型
     * @param keyOwner      密钥owner
     * @param initVector    偏移量，如果使用CBC算法，则需要设置偏移量
     * @param text          需要加解密的数据，不能为空
     */
    public EncryptionDecrypt(int op, int algorithmType, int keyType,
                             int keyOwner, byte[] initVector, byte[] text) {
        this.op = op;
        this.algorithmType = algorithmType;
        this.keyType = keyType;
        this.keyOwner = keyOwner;
        this.initVector = initVector;
        // Both arrays are kept by reference; text must not be null because its length is read when
        // packing.
        this.text = text;
    }

    /**
     * 加解密操作类型
     *
     * @param op            加解密操作
     * @param algorithmType 算法类型
     * @param keyOwner      密钥owner
     * @param text          需要加解密的数据，不能为空
     */
    public EncryptionDecrypt(int op, int algorithmType,
                             int keyOwner, byte[] text) {
        // This constructor leaves keyType at 0, which matches no KEY_ constant, and initVector
        // null.
        this.op = op;
        this.algorithmType = algorithmType;
        this.keyOwner = keyOwner;
        this.text = text;
    }

    /**
     * 算法类型
     *
     * @return 算法类型
     */
    public int getAlgorithmType() {
        return algorithmType;
    }

    /**
     * 偏移量
     *
     * @return 偏移量
     */
    public byte[] getInitVector() {
        return initVector;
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
     * 密钥类型
     *
     * @return 密钥类型
     */
    public int getKeyType() {
        return keyType;
    }

    /**
     * 加解密操作
     *
     * @return 加解密操作
     */
    public int getOp() {
        return op;
    }

    /**
     * 需要加解密的数据
     *
     * @return 需要加解密的数据
     */
    public byte[] getText() {
        return text;
    }
}
