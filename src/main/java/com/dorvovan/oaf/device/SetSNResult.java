/*
 * Records whether setting the serial number succeeded, as a flag fixed at construction.
 */
package com.dorvovan.oaf.device;

public class SetSNResult {
    private boolean ok;

    public SetSNResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOK() {
        return ok;
    }
}
