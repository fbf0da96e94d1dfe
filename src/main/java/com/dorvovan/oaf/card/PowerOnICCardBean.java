package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * the results after activating IC
 * <hr>
 * <pre><b>Usage:</b>
 * code:<pre>
 * PowerOnICCardBean on = new PowerOnICCardBean(data);
 * String atrData = on.getAtrData();
 * int icCardType = on.getIcCardType();
 * int state = on.getState();
 * </pre></pre>
 */
public class PowerOnICCardBean {

    private String atrData = "";
    private int icCardType;
    private int state;

    public PowerOnICCardBean(byte[] buf) {
        init(buf);
    }

    public PowerOnICCardBean() {
    }

    /**
     * Byte 0 is the state. On state 0, byte 1 is the ATR length, the ATR follows from byte 2 and
     * the card type is the byte after it. On any other state, the card type is byte 2.
     */
    private void init(byte[] buf) {
        if (buf.length == 0) {
            return;
        }
        state = buf[0];
        if (buf[0] == 0) {
            if (buf.length < 2) {
                return;
            }
            // Clamped to the bytes present, so a truncated frame yields a shorter ATR rather than
            // an exception.
            int len = Math.min(ByteUtils.bytesToInt((byte) 0, buf[1]), buf.length - 2);
            byte[] temp = new byte[len];
            System.arraycopy(buf, 2, temp, 0, len);
            atrData = ByteUtils.toHexString(temp);
            // With no byte after the ATR, icCardType stays 0.
            if (buf.length > 2 + len) {
                icCardType = buf[2 + len];
            }
        } else if (buf.length > 2) {
            icCardType = buf[2];
        }
    }

    public String getAtrData() {
        return atrData;
    }

    public int getIcCardType() {
        return icCardType;
    }

    public int getState() {
        return state;
    }

    /**
     * Set ATR data
     *
     * @param atrData ATR data
     */
    public void setAtrData(String atrData) {
        this.atrData = atrData;
    }

    /**
     * Set IC card type returned after power on
     *
     * @param icCardType IC card type
     */
    public void setIcCardType(int icCardType) {
        this.icCardType = icCardType;
    }

    /**
     * Set IC card state
     *
     * @param state IC card state, 0 on success.
     */
    public void setState(int state) {
        this.state = state;
    }
}
