package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * magnetic card infomation class
 * <p> Refer to the details of the class, you can get the card number, the valid date, track 2 data, etc;
 * <hr>
 * <pre><b>Usage:</b>
 * code:<pre>
 * MagCardInfo info = new MagCardInfo(data);
 * int cardtype = info.getCardType();
 * String cardNumber = info.getCardNumber();
 * String track1 = info.getTrack1();
 * String track2 = info.getTrack2();
 * String track3 = info.getTrack3();
 * int len2 = info.getLen2();
 * String expiryDate = info.getExpiryDate();
 * </pre></pre>
 */
public class MagCardInfo {

    private int cardType;
    private String cardNumber = "";
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    private int len2 = 0;
    private String expiryDate = "";

    public MagCardInfo() {

    }

    /**
     * Copies every field, including len2, but not any intermediate parsing state.
     */
    public MagCardInfo(MagCardInfo info) {
        this.cardType = info.getCardType();
        this.cardNumber = info.getCardNumber();
        this.track1 = info.getTrack1();
        this.track2 = info.getTrack2();
        this.track3 = info.getTrack3();
        this.len2 = info.getLen2();
        this.expiryDate = info.getExpiryDate();
    }

    /**
     * Layout: byte 0 is the card type, bytes 1-19 the card number, then three blocks of a 2-byte
     * length followed by that track. The expiry date is the last 4 bytes of the whole array.
     */
    public MagCardInfo(byte[] data) {
        // Each failed length check returns at once, leaving the remaining fields at "" or 0.
        byte[] temp = new byte[19];

        if (data.length >= 20) {
            cardType = data[0];
            // Only types 1, 0x21, 4 and 0x41 are parsed. For any other type only cardType is set.
            if (cardType == 1 || cardType == 0x21 || cardType == 4 || cardType == 0x41) {
            } else
                return;
        } else return;


        System.arraycopy(data, 1, temp, 0, 19);
        cardNumber = ByteUtils.bytesToString(temp);


        int len1;
        if (data.length >= 22) {
            len1 = ByteUtils.bytesToInt(data[20], data[21]);
        } else return;

        // Example: with len1 = 3 and len2 = 5, the len2 bytes sit at 25-26, track2 at 27-31, the
        // len3 bytes at 32-33 and track3 from 34.
        temp = new byte[len1];


        if (len1 <= data.length - 22) {
            System.arraycopy(data, 22, temp, 0, len1);
            track1 = ByteUtils.toHexString(temp);
        } else return;


        if (data.length >= 24 + len1)
            len2 = ByteUtils.bytesToInt(data[22 + len1], data[23 + len1]);
        else return;


        if (len2 <= data.length - 24 - len1) {
            temp = new byte[len2];
            System.arraycopy(data, 24 + len1, temp, 0, len2);
            track2 = ByteUtils.toHexString(temp);
        } else return;


        int len3;
        if (data.length >= 24 + len1 + 2 + len2)
            len3 = ByteUtils.bytesToInt(data[24 + len1 + len2], data[25 + len1 + len2]);
        else return;


        if (len3 <= data.length - 26 - len1 - len2) {
            temp = new byte[len3];
            System.arraycopy(data, 24 + len1 + 2 + len2, temp, 0, len3);
            track3 = ByteUtils.toHexString(temp);
        } else return;

        // Taken from the end of the array, not from just after track3, so trailing bytes change
        // where it is read.
        temp = new byte[4];
        System.arraycopy(data, data.length - 4, temp, 0, 4);
        expiryDate = ByteUtils.bytesToString(temp);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getCardType() {
        return cardType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public int getLen2() {
        return len2;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    /**
     * Set card number
     *
     * @param cardNumber card number characters
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Set the card type
     *
     * @param cardType card type，refers {@link CardType}
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * Set magnetic card track one data
     *
     * @param track1 magnetic card track one data
     */
    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    /**
     * Set magnetic card track two data
     *
     * @param track2 magnetic card track two data
     */
    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    /**
     * Set magnetic card track three data
     *
     * @param track3 magnetic card track three data
     */
    public void setTrack3(String track3) {
        this.track3 = track3;
    }
}
