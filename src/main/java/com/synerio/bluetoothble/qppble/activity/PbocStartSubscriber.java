/*
 * Rx OnSubscribe that runs EmvL2.startPBOC when subscribed, using the stored option TLV and byte
 * array, then emits the result and completes. Each subscription runs startPBOC again, since
 * nothing here keeps the result.
 */
package com.synerio.bluetoothble.qppble.activity;

import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;

class PbocStartSubscriber implements rx.Observable.OnSubscribe {
    private final AmountAutoActivity amountAutoActivity;
    private final StartPbocOptionAttribute attribute;
    private final byte[] bytes;

    PbocStartSubscriber(AmountAutoActivity amountAutoActivity, StartPbocOptionAttribute attribute, byte[] bytes) {
        this.amountAutoActivity = amountAutoActivity;
        this.attribute = attribute;
        this.bytes = bytes;
    }

    /**
     * Sends the result TLV of startPBOC as one item and then completes; no error is ever
     * signalled.
     */
    public void runPboc(rx.Subscriber subscriber) {
        amountAutoActivity.logger.debug("开始pboc");
        // The call blocks until startPBOC returns, on whichever thread subscribes, so that thread
        // is chosen by the caller, for example through subscribeOn.
        byte[] result = EmvL2.startPBOC(attribute.getTlv(), attribute.getTlv().length, false, bytes);
        subscriber.onNext(result);
        subscriber.onCompleted();
    }

    @Override
    public void call(Object o) {
        runPboc((rx.Subscriber) o);
    }


}
