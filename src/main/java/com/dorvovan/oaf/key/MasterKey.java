package com.dorvovan.oaf.key;

/**
 * @ClassName: MasterKey
 * @Function: 主密钥实体
 */
public class MasterKey {
    private int owner;
    private int algorithmID;
    private byte[] text;
    /**
     * MasterKeyTranBytes writes the decMKeyDes byte only when this is not 100; the first
     * constructor keeps 100.
     */
    private int decMKeyDes = 100; //100为不使用主密钥加密
    private int decMKeyIdx;
    /**
     * decMKeyIdx and ownerDes are not written by MasterKeyTranBytes.
     */
    private int ownerDes;
    public static final int TDES = 0x00;
    public static final int DES = 0x01;

    /**
     * new购
     *
     * @param owner       密钥owner
     * @param algorithmID 算法ID  具体参见MasterKey类中TDES  DES相关静态成员变量
     * @param text        TMK|KEKUP+KVC|CVC|点分十进制IP地址|端口
     */
    public MasterKey(int owner, int algorithmID, byte[] text) {
        // This constructor leaves decMKeyIdx and ownerDes at 0.
        this.owner = owner;
        this.algorithmID = algorithmID;
        this.text = text;
    }


    /**
     * new购
     *
     * @param owner       密钥owner
     * @param text        密文|密钥校验值
     * @param decMKeyDes  解密主密钥的算法
     * @param ownerDes    被用来解密的密钥的owner
     * @param decMKeyIdx  用来解密的主密钥索引
     */
    public MasterKey(int owner, byte[] text, int decMKeyIdx, int ownerDes, int decMKeyDes) {
        // This constructor leaves algorithmID at 0, which equals TDES, and it is still packed.
        this.owner = owner;
        this.text = text;
        this.decMKeyIdx = decMKeyIdx;
        this.ownerDes = ownerDes;
        this.decMKeyDes = decMKeyDes;
    }


    /**
     * 算法ID
     *
     * @return 具体参见MasterKey类中TDES DES相关静态成员变量
     */
    public int getAlgorithmID() {
        return algorithmID;
    }

    /**
     * 解密主密钥算法
     *
     * @return 解密主密钥算法
     */
    public int getDecMKeyDes() {
        return decMKeyDes;
    }

    /**
     * 解密主密钥索引
     *
     * @return 解密主密钥索引
     */
    public int getDecMKeyIdx() {
        return decMKeyIdx;
    }

    /**
     * 密钥owner
     *
     * @return 密钥owner
     */
    public int getOwner() {
        return owner;
    }


    /**
     * 解密密钥owner
     *
     * @return 解密密钥owner
     */
    public int getOwnerDes() {
        return ownerDes;
    }

    /**
     * TMK|KEKUP+KVC|CVC|点分十进制IP地址|端口
     *
     * @return TMK|KEKUP+KVC|CVC|点分十进制IP地址|端口
     */
    public byte[] getText() {
        return text;
    }
}
