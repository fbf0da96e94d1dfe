package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.key.Result1;

/**
 * Calculate MAC
 * <p> success if excute successful {@code 0} single byte, mac length {@code mac-data} object data {@code text-length} text Data {@code text-data}
 * <hr>
 * <pre><b>Usage:</b>
 * code:<pre>
 * ResultCalculationMAC mac = new ResultCalculationMAC(data);
 * byte[] macData = mac.getMac();
 * byte[] textData = mac.getText();
 * </pre></pre>
 */
public class ResultCalculationMAC extends Result1 {

    private int macLength;
    private byte[] mac;
    private int textLength;
    private byte[] text;

    /**
     * Constructor of {@code ResultCalculationMAC} class.
     *
     * @param result initialize data
     */
    public ResultCalculationMAC(byte[] result) {
        // state comes from the Result1 constructor. mac and text stay null unless state is 0.
        super(result);
        if (state == 0 && result.length >= 2) {
            // Byte 1 is the MAC length, and it is clamped to the bytes present.
            macLength = Math.min(ByteUtils.bytesToInt((byte) 0, result[1]), result.length - 2);
            mac = new byte[macLength];
            System.arraycopy(result, 2, mac, 0, macLength);

            // Example: an 8-byte MAC puts the 2-byte text length at bytes 10-11 and the text from
            // byte 12.
            int temp = 2 + macLength;
            if (result.length >= temp + 2) {
                textLength = Math.min(ByteUtils.bytesToInt(result[temp], result[temp + 1]), result.length - temp - 2);
                text = new byte[textLength];
                System.arraycopy(result, temp + 2, text, 0, textLength);
            }
        }
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getText() {
        return text;
    }
}
