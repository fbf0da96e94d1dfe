/*
 * Reply carrying a success code and a try count, which the EmvL2 handler turns into the waiting
 * callback's reply text.
 */
package com.dorvovan.libpboc.event;

import com.dorvovan.libpboc.ResultBase;

public class PinTryResult extends ResultBase {

    private int pinTries = 1;

    public PinTryResult(int code,int pinTries) {
        super(code);
        this.pinTries = pinTries;
    }

    public int getPinTries() {
        return pinTries;
    }
}
