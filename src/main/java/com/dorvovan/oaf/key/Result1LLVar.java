/*
 * Parses a response whose first byte is a state, followed by a one-byte (L) or two-byte (LL)
 * length and that many data bytes. The constructor stores lenFlag before calling check, which
 * fills length and var; the optional instruction only labels which command the result belongs to.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 * @ClassName: Result1LLVar
 * @Function:  主密钥管理，返回LLVAR结果API
 */
public class Result1LLVar extends Result1 {
    /**
     * Any value other than 1 is read as LL; both constructors overwrite this default.
     */
    private int lenFlag = 2;// "1"是L,“2”位LL
    /**
     * 数据/结果
     */
    private byte[] var;
    /**
     * 数据长度
     */
    private int length;
    /**
     * 指令
     */
    private INSTRUCTION instruction;

    /**
     * new购
     *
     * @param data    数据
     * @param lenFlag 长度 1 L 2 LL
     */
    public Result1LLVar(byte[] data, int lenFlag) {
        super(data);
        this.lenFlag = lenFlag;
        // This call must follow the lenFlag assignment, since check branches on it.
        check(data);
    }

    /**
     * new购
     *
     * @param data        数据
     * @param lenFlag     长度
     * @param instruction 指令
     */
    public Result1LLVar(byte[] data, int lenFlag, INSTRUCTION instruction) {
        super(data);
        this.lenFlag = lenFlag;
        this.instruction = instruction;
        check(data);
    }


    protected void check(byte[] data) {

        if (lenFlag == 1) {
            // L+VAR
            if (data.length >= 2) {
                this.length = ByteUtils.bytesToInt((byte) 0, data[1]);
                if (length > 0) {
                    // Clamps to the bytes actually present after the state and length bytes, so a
                    // short response cannot overrun. If data is too short, length stays 0 and var
                    // stays null; var also stays null when the decoded length is not positive.
                    length = Math.min(length, data.length - 1 - 1);
                    this.var = new byte[length];
                    System.arraycopy(data, 2, var, 0, length);
                }
            }
        } else {
            // LL+VAR
            if (data.length >= 3) {
                this.length = ByteUtils.bytesToInt(data[1], data[2]);
                if (length > 0) {
                    // Example: six bytes of data whose length field decodes to 5 give length =
                    // min(5, 6 - 3) = 3, copying bytes 3 to 5.
                    length = Math.min(length, data.length - 1 - 2);
                    this.var = new byte[length];
                    System.arraycopy(data, 3, var, 0, length);
                }
            }
        }
    }

    /**
     * 指令
     *
     * @return 主密钥管理指令 枚举类型
     */
    public INSTRUCTION getInstruction() {

        return instruction;
    }

    /**
     * 长度
     *
     * @return 长度
     */
    public int getLength() {
        return length;
    }

    /**
     * 数据/结果
     *
     * @return 数据/结果
     */
    public byte[] getVar() {
        return var;
    }

    public enum INSTRUCTION {
        /**
         * 设置公钥
         */
        SET_PUBLIC_KEY,
        /**
         * AID
         */
        SET_AID,
        /**
         * INSTRUCTION_UPDATEMASTERKEY
         */
        UPDATE_MASTER_KEY,
        /**
         * INSTRUCTION_UPDATEWORKINGKEY
         */
        UPDATE_WORKING_KEY,
        /**
         * INSTRUCTION_DEVICECHECKMAC
         */
        DEVICE_CHECK_MAC,
        /**
         * INSTRUCTION_PKICERTIFICATE
         */
        SET_PK_CERTIFICATE,
        /**
         * INSTRUCTION_DEVICEDESBYTMSKEY
         */
        DEVICE_DESBYTMSKEY,
        /**
         * INSTRUCTION_TERMINALSETATTRIBUTE
         */
        TERMINAL_SET_ATTRIBUTE
    }

}
