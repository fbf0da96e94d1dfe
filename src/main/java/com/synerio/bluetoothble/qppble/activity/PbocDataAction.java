package com.synerio.bluetoothble.qppble.activity;

import com.dorvovan.libpboc.event.PbocDataEvent;

class PbocDataAction implements rx.a.b {
    private final AmountAutoActivity amountAutoActivity;
    PbocDataAction(AmountAutoActivity amountAutoActivity) {
        this.amountAutoActivity = amountAutoActivity;
    }

    /**
     * Each block of data is published as a PbocDataEvent on the default event bus.
     */
    public void postPbocData(byte[] bytes) {


        de.greenrobot.event.c.a().d(new PbocDataEvent(bytes));
    }

    @Override
    public void call(Object o) {
        // The cast fails unless the emitted item is a byte[].
        postPbocData((byte[]) o);
    }
}
