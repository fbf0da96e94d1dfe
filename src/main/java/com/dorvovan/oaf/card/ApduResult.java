/*
 * Parses a command-transmit reply into a Status: the first byte becomes state, the next two give a
 * declared length, and the bytes after them become respondData. The status starts OK and is set to
 * ERROR when the reply is shorter than three bytes, leaving respondData null.
 */
package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.device.Status;

/**
 * command transmit result
 */
public class ApduResult extends Status{

    private int state;
    private byte[] respondData;

    public ApduResult(byte[] data) {
        super(OK);
        if (data.length == 0) {
            this.setStatus(ERROR);
        } else {
            state = data[0];
            if (state == 3 && data.length == 1) {
                this.setStatus(ERROR);
            } else if (data.length < 3) {
                this.setStatus(ERROR);
            } else {
                int respondLen = ByteUtils.bytesToInt(data[1], data[2]);
                // The length is clamped to the bytes actually present, so a declared length of 5
                // with only 2 trailing bytes yields 2 bytes of respondData.
                respondData = new byte[Math.min(respondLen, data.length - 3)];
                System.arraycopy(data, 3, respondData, 0, Math.min(respondLen, data.length - 3));
            }
        }
    }

    public ApduResult() {

    }

    public byte[] getRespondData() {
        return respondData;
    }

    public int getState() {
        return state;
    }

    public void setRespondData(byte[] respondData) {
        this.respondData = respondData;
    }

    public void setState(int state) {
        this.state = state;
    }
}
