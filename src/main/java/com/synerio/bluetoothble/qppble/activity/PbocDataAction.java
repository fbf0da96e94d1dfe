/*
 * Rx action that casts each item it receives to a byte array and republishes it on the default
 * EventBus as a PbocDataEvent. An item that is not a byte[] fails the cast with
 * ClassCastException.
 */
package com.synerio.bluetoothble.qppble.activity;

import de.greenrobot.event.EventBus;

import com.dorvovan.libpboc.event.PbocDataEvent;

class PbocDataAction implements rx.functions.Action1 {
    private final AmountAutoActivity amountAutoActivity;
    PbocDataAction(AmountAutoActivity amountAutoActivity) {
        this.amountAutoActivity = amountAutoActivity;
    }

    public void postPbocData(byte[] bytes) {


        EventBus.getDefault().post(new PbocDataEvent(bytes));
    }

    @Override
    public void call(Object o) {
        postPbocData((byte[]) o);
    }
}
