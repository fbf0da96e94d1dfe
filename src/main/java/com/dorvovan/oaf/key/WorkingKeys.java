package com.dorvovan.oaf.key;

/**
 * @ClassName: WorkingKeys
 * @Function:   工作密钥管理
 */
public class WorkingKeys {
    /**
     * PIN加密工作密钥
     */
    public static final int FLAG_PIK = 1;
    /**
     * MAC运算工作密钥
     */
    public static final int FLAG_MAK = 2;
    /**
     * TDK工作密钥
     */
    public static final int FLAG_TDK = 3;
    /**
     * 3DES
     */
    public static final int TYPE_3DES = 0;
    /**
     * DES
     */
    public static final int TYPE_DES = 1;
    /**
     * 工作密钥相关的owner
     */
    private int owner;
    /**
     * 工作密钥
     */
    private WorkingKeys.WorkingKey[] keys;

    /**
     * 构造工作密钥集合
     *
     * @param owner 密钥OWNER
     * @param keys  KEY
     */
    public WorkingKeys(int owner, WorkingKeys.WorkingKey[] keys) {
        this.owner = owner;
        // The array is kept by reference and must not be null; WorkingKeyTranBytes packs at most
        // its first three keys.
        this.keys = keys;
    }

    /**
     * 获取密钥列表
     *
     * @return Key[]
     */
    public WorkingKeys.WorkingKey[] getKeys() {
        return keys;
    }

    /**
     * 获取密钥Owner
     *
     * @return 密钥Owner
     */
    public int getOwner() {
        return owner;
    }

    /**
     * One encrypted working key with its check value; flag takes FLAG_ values and type takes TYPE_
     * values.
     */
    public static class WorkingKey {
        /**
         * 密钥标志
         */
        private int flag;
        /**
         * 0x00：3DES；0x01：DES
         */
        private int type;
        /**
         * KEK加密的工作密钥
         */
        private byte[] text;
        /**
         * CVC值，与KVC的算法一致
         */
        private byte[] checkValue;

        /**
         * -1 marks no master key index; the four-argument constructor keeps it.
         */
        private int mKeyIndex = -1;

        /**
         * 构造加密用工作密钥项目
         *
         * @param flag       密钥标志
         * @param type       0：3DES；1：DES
         * @param text       KEK加密的工作密钥
         * @param checkValue CVC值，与KVC的算法一致
         */
        public WorkingKey(int flag, int type, byte[] text, byte[] checkValue) {
            super();
            this.flag = flag;
            this.type = type;
            this.text = text;
            // text and checkValue must not be null, since their lengths are read when packing.
            this.checkValue = checkValue;
        }

        /**
         * 构造加密用工作密钥项目
         *
         * @param flag       密钥标志
         * @param type       0：3DES；1：DES
         * @param text       KEK加密的工作密钥
         * @param checkValue CVC值，与KVC的算法一致
         * @param mKeyIndex  主密钥索引
         */
        public WorkingKey(int flag, int type, byte[] text, byte[] checkValue, int mKeyIndex) {
            super();
            this.flag = flag;
            this.type = type;
            this.text = text;
            this.checkValue = checkValue;
            // The index is cast to one byte when packed, so only its low 8 bits are sent; passing
            // -1 here means no index.
            this.mKeyIndex = mKeyIndex;
        }

        /**
         * 获取CVC值，与KVC的算法一致
         *
         * @return byte[]
         */
        public byte[] getCheckValue() {
            return checkValue;
        }

        /**
         * 获取密钥标志
         *
         * @return int
         */
        public int getFlag() {
            return flag;
        }

        /**
         * 获取KEK加密的工作密钥
         *
         * @return byte[]
         */
        public byte[] getText() {
            return text;
        }

        /**
         * 获取加密种类
         *
         * @return int
         */
        public int getType() {
            return type;
        }

        /**
         * 获取主密钥索引
         *
         * @return int
         */
        public int getmKeyIndex() {
            return mKeyIndex;
        }
    }
}
