/*
 * Holds a battery reading as a state code and a value in the field named mV, set and read through
 * plain accessors.
 */
package com.dorvovan.oaf.device;

public class BatteryInfo {
    private int state;
    private int mV;

    public int getState() {
        return state;
    }

    public int getmV() {
        return mV;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setmV(int mV) {
        this.mV = mV;
    }
}
