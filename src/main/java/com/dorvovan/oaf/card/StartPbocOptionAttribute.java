/*
 * Collects the options for starting a card transaction and encodes them as a TLV byte stream for
 * the card layer. Setters fill the fields, and getTlv or getTlvV2 serializes them fresh on each
 * call without changing any state, so every value must be set before the builder is called. getTlv
 * returns exactly what getTlvV1 writes: the optional 9F02 and 9F03 entries, the four one-byte
 * control tags, and any sequence, date, time, merchant and terminal values that are set. getTlvV2
 * takes that same block and appends the callback tags plus a second run of transaction tags built
 * with ByteUtils.buildTlv.
 */
package com.dorvovan.oaf.card;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;

public class StartPbocOptionAttribute {
    private static final String TAG = "StartPbocOptionAttribute";
    private final String authTag = "9F02";
    private final String authOtherTag = "9F03";
    /**
     * Tags 9C, DF7C, DF71 and DF72 are written on every build, using the current int fields or
     * their defaults.
     */
    private final String tradeTypeTag = "9C";
    private final String customTradeTypeTag = "DF7C";
    private final String pbocProcessTag = "DF71";
    private final String compulsoryOnlineIdTag = "DF72";

    //tags for emv call back interface,not add to transResult
    private final String callBackModeTag = "BF71";
    private final String callBackTimeoutTag = "BF72";

    /**
     * getTlvV1 writes these only when the matching field is non-empty, but getTlvV2 appends them
     * unconditionally; 9F4E is written only by getTlvV2.
     */
    private final String SEQNOTAG = "9F41";
    private final String TRANSDATETAG = "9A";
    private final String TRANSTIMETAG = "9F21";
    private final String MERNAMETAG = "9F4E";
    private final String MERIDTAG = "9F16";
    private final String TERMIDTAG = "9F1C";


    private String authAccount;
    private String authAccountOther;
    private String senNO;
    private String transDate;
    private String transTime;
    private String merID;
    private String merName;
    private String termID;

    /**
     * Neither TEK2_TEXT nor isRf is encoded by either TLV builder; they only travel with the
     * object.
     */
    private byte[] TEK2_TEXT;
    private boolean isRf = false;
    /**
     * Defaults are trade type 0x00, sub-type 0x01, processing 0x01, online flag 0x00 and callback
     * mode 0x00, and each is encoded as its low byte only, so 0x101 would go out as 0x01.
     */
    private int tradeType = 0x00;
    private int customTradeType = 0x01;//交易子类型,
    private int pbocProcess = 0x01;//终端emv处理控制: 01默认emv处理
    private int compulsoryOnlineId = 0x00;
    private int callBackMode = 0x00;
    /**
     * getTlvV2 casts this to short before shortToBytes, so only the low 16 bits survive, e.g.
     * 65596 becomes 60.
     */
    private int callBackTimeout = 60;


    /**
     * 该方法为auth tag设置value
     *
     * @param authAccount
     */
    public void setAuthAccount(String authAccount) {
        this.authAccount = authAccount;
    }

    /**
     * 该方法为auth other tag设置value
     *
     * @param authAccountOther
     */
    public void setAuthAccountOther(String authAccountOther) {
        this.authAccountOther = authAccountOther;
    }

    /**
     * 设置交易类型
     *
     * @param tradeType
     */
    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    /**
     * 设置交易子类型
     *
     * @param customTradeType
     */
    public void setCustomTradeType(int customTradeType) {
        this.customTradeType = customTradeType;
    }

    /**
     * 设置emv处理模式
     *
     * @param pbocProcess
     */
    public void setPbocProcess(int pbocProcess) {
        this.pbocProcess = pbocProcess;
    }

    /**
     * 设置是否强制联机标签DF72的value
     *
     * @param compulsoryOnlineId
     */
    public void setCompulsoryOnlineId(int compulsoryOnlineId) {
        this.compulsoryOnlineId = compulsoryOnlineId;
    }

    public String getSenNO() {
        return senNO;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getMerName() {
        return merName;
    }

    public String getMerID() {
        return merID;
    }

    public String getTermID() {
        return termID;
    }

    /**
     * Normalizes to exactly 8 characters after trimming: shorter input is left-padded with zeros
     * ("123" becomes "00000123"), and longer input keeps its first 8 ("123456789" becomes
     * "12345678"). A value that is empty after trimming leaves the previous sequence number in
     * place, and null throws at trim.
     */
    public void setSenNO(String senNO) {
        String tempno = senNO.trim();
        if (!TextUtils.isEmpty(tempno)) {
            if (tempno.length() < 8) {
                String senno = "00000000";
                this.senNO = senno.substring(0, 8 - tempno.length()) + tempno;
            } else {
                this.senNO = tempno.substring(0, 8);
            }
        }
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setMerName(String merName) {
        this.merName = merName;
    }

    public void setMerID(String merID) {
        this.merID = merID;
    }

    public void setTermID(String termID) {
        this.termID = termID;
    }

    /**
     * @param callBackMode 设置emv回调接口的落后方式
     */
    public void setCallBackMode(int callBackMode) {
        this.callBackMode = callBackMode;
    }

    /**
     * @param callBackTimeout 设置emv回调接口超时时间
     */
    public void setCallBackTimeout(int callBackTimeout) {
        this.callBackTimeout = callBackTimeout;
    }

    /**
     * 构造tlv字节流
     */
    public byte[] getTlv() {
        // getTlvV1 writes into a fixed 1024-byte scratch array and returns its end position, which
        // is then used to copy out exactly the bytes written.
        byte[] temp = new byte[1024];
        int pos = getTlvV1(temp, 0);

        byte[] buf = new byte[pos];
        System.arraycopy(temp, 0, buf, 0, pos);
        return buf;
    }

    /**
     * Appends each entry as tag bytes, one length byte and the value, starting at pos and
     * returning the position after the last byte, so callers can size the result. The order is
     * fixed: 9F02, 9F03, 9C, DF7C, DF71, DF72, 9F41, 9A, 9F21, 9F16, 9F1C, and the optional string
     * entries are skipped when null or empty.
     */
    private int getTlvV1(byte[] temp, int pos) {
        byte[] tag;
        byte[] value;
        if (!TextUtils.isEmpty(this.authAccount)) {
            tag = ByteUtils.hexToBytes(authTag);
            value = ByteUtils.hexToBytes(this.authAccount);

            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            // The length occupies a single byte, so the encoded value must be under 256 bytes; the
            // cast keeps only the low 8 bits.
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;

        }
        if (!TextUtils.isEmpty(this.authAccountOther)) {
            tag = ByteUtils.hexToBytes(authOtherTag);
            value = ByteUtils.hexToBytes(this.authAccountOther);

            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;

        }
        tag = ByteUtils.hexToBytes(tradeTypeTag);
        System.arraycopy(tag, 0, temp, pos, tag.length);
        pos += tag.length;
        // Each of the four control entries always has length 1 and carries the field's low byte.
        temp[pos++] = 0x01;//length
        temp[pos++] = (byte) this.tradeType;
        tag = ByteUtils.hexToBytes(customTradeTypeTag);
        System.arraycopy(tag, 0, temp, pos, tag.length);
        pos += tag.length;
        temp[pos++] = 0x01;
        temp[pos++] = (byte) this.customTradeType;
        tag = ByteUtils.hexToBytes(pbocProcessTag);
        System.arraycopy(tag, 0, temp, pos, tag.length);
        pos += tag.length;
        temp[pos++] = 0x01;
        temp[pos++] = (byte) this.pbocProcess;
        tag = ByteUtils.hexToBytes(compulsoryOnlineIdTag);
        System.arraycopy(tag, 0, temp, pos, tag.length);
        pos += tag.length;
        temp[pos++] = 0x01;
        temp[pos++] = (byte) this.compulsoryOnlineId;


        // The sequence number is hex-converted through hexToBytes, so setSenNO's 8 characters
        // become 4 bytes.
        if (!TextUtils.isEmpty(this.senNO)) {
            tag = ByteUtils.hexToBytes(SEQNOTAG);

            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            value = ByteUtils.hexToBytes(this.senNO);
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;
        }

        // The 9A and 9F21 values pass through hexToBytes like the sequence number, unlike the
        // merchant and terminal IDs below.
        if (!TextUtils.isEmpty(this.transDate)) {
            tag = ByteUtils.hexToBytes(TRANSDATETAG);
            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            value = ByteUtils.hexToBytes(this.transDate);
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;
        }

        if (!TextUtils.isEmpty(this.transTime)) {
            tag = ByteUtils.hexToBytes(TRANSTIMETAG);
            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            value = ByteUtils.hexToBytes(this.transTime);
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;
        }

        if (!TextUtils.isEmpty(this.merID)) {
            tag = ByteUtils.hexToBytes(MERIDTAG);
            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            // The merchant and terminal IDs are encoded with String.getBytes in the platform
            // default charset instead of passing through hexToBytes.
            value = this.merID.getBytes();
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;


        }

        if (!TextUtils.isEmpty(this.termID)) {
            tag = ByteUtils.hexToBytes(TERMIDTAG);
            System.arraycopy(tag, 0, temp, pos, tag.length);
            pos += tag.length;
            value = this.termID.getBytes();
            temp[pos++] = (byte) value.length;
            System.arraycopy(value, 0, temp, pos, value.length);
            pos += value.length;
        }
        return pos;
    }

    /**
     * Builds the getTlvV1 stream and then appends the callback and transaction tags. transDate
     * must be set and at least six characters long; a null transDate throws NullPointerException
     * at substring.
     */
    public byte[] getTlvV2() {

        byte[] temp = new byte[1024];
        int pos = getTlvV1(temp, 0);

        byte[] oldtlv = new byte[pos];
        System.arraycopy(temp, 0, oldtlv, 0, pos);

        // BF71 carries the callback mode as one byte and BF72 carries the bytes from shortToBytes;
        // only this builder adds them.
        byte[] callBackModeTLV = ByteUtils.buildTlv(callBackModeTag, new byte[]{(byte) callBackMode});
        System.out.println("_BF71:" + ByteUtils.toHexString(callBackModeTLV));

        byte[] callBackTimeoutTLV = ByteUtils.buildTlv(callBackTimeoutTag, ByteUtils.shortToBytes((short) callBackTimeout));
        System.out.println("_BF72:" + ByteUtils.toHexString(callBackTimeoutTLV));

        // From here the sequence, date, time and IDs are appended whether or not getTlvV1 already
        // wrote them, so a field that is set can appear twice in the merged stream.
        byte[] tlvSenno = ByteUtils.buildTlv(SEQNOTAG, ByteUtils.hexToBytes(senNO)); //流水号 8
        System.out.println("_9F41:" + ByteUtils.toHexString(tlvSenno));
        // Keeps the last six characters of transDate: an 8-character value drops its first two,
        // and a 6-character value is used whole.
        String tmpDate = transDate.substring(transDate.length() - 6, transDate.length());
        System.out.println("tmpDate:" + tmpDate);
        byte[] tlvTransDate = ByteUtils.buildTlv(TRANSDATETAG, ByteUtils.hexToBytes(tmpDate));//交易日期 6
        System.out.println("_9A:" + ByteUtils.toHexString(tlvTransDate));
        byte[] tlvTransTime = ByteUtils.buildTlv(TRANSTIMETAG, ByteUtils.hexToBytes(transTime));//交易时间
        System.out.println("_9F21:" + ByteUtils.toHexString(tlvTransTime));
        // The merchant name, merchant ID and terminal ID go through stringToBytes here, whereas
        // getTlvV1 used getBytes for the IDs.
        byte[] tlvMerName = ByteUtils.buildTlv(MERNAMETAG, ByteUtils.stringToBytes(merName));//商户名称
        System.out.println("_9F4E:" + ByteUtils.toHexString(tlvMerName));
        byte[] tlvMerID = ByteUtils.buildTlv(MERIDTAG, ByteUtils.stringToBytes(merID));//商户号
        System.out.println("_9F16:" + ByteUtils.toHexString(tlvMerID));
        byte[] tlvTermID = ByteUtils.buildTlv(TERMIDTAG, ByteUtils.stringToBytes(termID));//终端号
        System.out.println("_9F1C:" + ByteUtils.toHexString(tlvTermID));

        // The result runs in this order: the getTlvV1 block, then BF71, BF72, 9F41, 9A, 9F21,
        // 9F4E, 9F16 and 9F1C.
        byte[] mergeTlv = ByteUtils.concat(oldtlv, callBackModeTLV, callBackTimeoutTLV, tlvSenno, tlvTransDate, tlvTransTime, tlvMerName, tlvMerID, tlvTermID);
        System.out.println("mergeTlv:" + ByteUtils.toHexString(mergeTlv));
        return mergeTlv;
    }

    public boolean isRf() {
        return isRf;
    }

    public void setIsRf(boolean isRf) {
        this.isRf = isRf;
    }

    public String getAuthAccount() {
        return authAccount;
    }

    public String getAuthAccountOther() {
        return authAccountOther;
    }

    public int getTradeType() {
        return tradeType;
    }

    public void setTEK2_TEXT(byte[] TEK2_TEXT) {
        this.TEK2_TEXT = TEK2_TEXT;
    }

    public byte[] getTEK2_TEXT() {
        return TEK2_TEXT;
    }

    public int getCustomTradeType() {
        return customTradeType;
    }

    public int getPbocProcess() {
        return pbocProcess;
    }

    public int getCompulsoryOnlineId() {
        return compulsoryOnlineId;
    }

    public int getCallBackMode() {
        return callBackMode;
    }

    public int getCallBackTimeout() {
        return callBackTimeout;
    }

    /**
     * Joins the parts before and after the first dot, then left-pads with zeros to 12 characters,
     * e.g. "12.34" becomes "1234" and then "000000001234". With more dots only the first two parts
     * are kept ("1.2.3" gives "12"), and input of 12 or more characters is returned without
     * padding or truncation.
     */
    private String setAccount(String account) {
        if (account.contains(".")) {
            String[] accountArr = account.split("\\.");
            account = accountArr[0] + accountArr[1];
        }

        if (account.length() < 12) {
            int length = 12 - account.length();
            for (int i = 0; i < length; i++) {
                account = "0" + account;
            }
        }

        return account;
    }
}
