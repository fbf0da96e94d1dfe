package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * contactless IC card parameters
 * <hr>
 * <pre><b>Usage:</b>
 * code:<pre>
 * PbocQPBOCProcessAttribute attribute = new PbocQPBOCProcessAttribute();
 * attribute.setAuthAccount("000000000002");
 * attribute.setAuthAccountOther("000000000001");
 * attribute.setTradeType(0);
 * attribute.setCustomTradeType(1);
 * attribute.setPbocProcess(1);
 * attribute.setCompulsoryOnlineId(1);
 * byte[] tlv = attribute.getTlv();
 * </pre></pre>
 */
public class PbocQPBOCProcessAttribute {
    private final String authTag = "9F02";//Authorized amount
    private final String authOtherTag = "9F03";//Other amount
    private final String tradeTypeTag = "9C";//Transaction type
    private final String customTradeTypeTag = "DF7C"; //Custom trading type
    private final String pbocProcessTag = "DF71";//International process bit
    private final String compulsoryOnlineIdTag = "DF72";//forced online sign
    private String authAccount = "000000000001";//Authorized amount
    private String authAccountOther = "000000000000";//Other amount
    private int tradeType = 0;
    private int customTradeType = 1;
    private int pbocProcess = 1;
    private int compulsoryOnlineId = 1;


    public PbocQPBOCProcessAttribute() {
    }

    public String getAuthAccount() {
        return authAccount;
    }

    public String getAuthAccountOther() {
        return authAccountOther;
    }

    public int getCompulsoryOnlineId() {
        return compulsoryOnlineId;
    }

    public int getCustomTradeType() {
        return customTradeType;
    }

    public int getPbocProcess() {
        return pbocProcess;
    }

    /**
     * Writes six tag-length-value records in a fixed order: 9F02, 9F03, 9C, DF7C, DF71, DF72. The
     * 1024-byte scratch buffer is trimmed to the bytes written.
     */
    public byte[] getTlv() {
        int offset = 0;
        int len = 0;
        byte[] data = new byte[1024];
        byte[] tag = ByteUtils.hexToBytes(authTag);
        byte[] temp = ByteUtils.hexToBytes(authAccount);
        System.arraycopy(tag, 0, data, offset, tag.length);
        offset += tag.length;
        // The length is a single byte, so each value must encode to at most 255 bytes.
        data[offset++] = (byte) temp.length;
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        tag = ByteUtils.hexToBytes(authOtherTag);
        temp = ByteUtils.hexToBytes(authAccountOther);
        System.arraycopy(tag, 0, data, offset, tag.length);
        offset += tag.length;
        data[offset++] = (byte) temp.length;
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        tag = ByteUtils.hexToBytes(tradeTypeTag);
        System.arraycopy(tag, 0, data, offset, tag.length);
        offset += tag.length;
        // The int fields are sent as one byte with length 1, so only their low 8 bits reach the
        // output.
        data[offset++] = 1;
        data[offset++] = (byte) tradeType;

        tag = ByteUtils.hexToBytes(customTradeTypeTag);
        System.arraycopy(tag, 0, data, offset, tag.length);
        offset += tag.length;
        data[offset++] = 1;
        data[offset++] = (byte) customTradeType;

        tag = ByteUtils.hexToBytes(pbocProcessTag);
        System.arraycopy(tag, 0, data, offset, tag.length);
        offset += tag.length;
        data[offset++] = 1;
        data[offset++] = (byte) pbocProcess;

        tag = ByteUtils.hexToBytes(compulsoryOnlineIdTag);
        System.arraycopy(tag, 0, data, offset, tag.length);
        offset += tag.length;
        data[offset++] = 1;
        data[offset++] = (byte) compulsoryOnlineId;

        // offset now equals the total bytes written, which becomes the size of the returned array.
        len = offset;
        temp = new byte[len];
        System.arraycopy(data, 0, temp, 0, len);


        return temp;
    }

    public int getTradeType() {
        return tradeType;
    }

    /**
     * Set the authorized amount
     * <p> app selection part
     *
     * @param authAccount authorized amount
     */
    public void setAuthAccount(String authAccount) {
        this.authAccount = authAccount;
    }

    /**
     * Set other amount
     *
     * @param authAccountOther set other amount.
     */
    public void setAuthAccountOther(String authAccountOther) {
        this.authAccountOther = authAccountOther;
    }

    /**
     * Set terminal A contactless IC / terminal behavior parameters
     *
     * @param compulsoryOnlineId force online sign
     */
    public void setCompulsoryOnlineId(int compulsoryOnlineId) {
        this.compulsoryOnlineId = compulsoryOnlineId;
    }

    /**
     * Custom trading type
     *
     * @param customTradeType custom trading type
     */
    public void setCustomTradeType(int customTradeType) {
        this.customTradeType = customTradeType;
    }

    /**
     * Set terminal A contactless IC / terminal behavior parameters
     *
     * @param pbocProcess international process bit
     */
    public void setPbocProcess(int pbocProcess) {
        this.pbocProcess = pbocProcess;
    }

    /**
     * Set terminal transaction type
     *
     * @param tradeType transaction type
     */
    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }
}
