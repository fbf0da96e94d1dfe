/*
 * Wraps an IC card state byte array as a Status, marking it ERROR when the array is empty but
 * keeping the array either way.
 */
package com.dorvovan.oaf.card;

import com.dorvovan.oaf.device.Status;

public class ICCardState extends Status {

    private byte[] state;

    public ICCardState(byte[] state) {
        super(OK);
        if (state.length == 0) {
            this.setStatus(ERROR);
        }
        this.state = state;
    }

    public byte[] getState() {
        return state;
    }
}
