/*
 * Singleton EventBus subscriber that turns the first reply event into one result signal. Each
 * handler stores the event's data in the static apduResponse. It then emits OK or FAIL, chosen by
 * isSuccess, on the shared resultSubject and completes it. register must be called before any
 * events are delivered here.
 */
package com.dorvovan.libpboc.fetchdata;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchDataDeal {
    private static Logger log;
    private static String apduResponse = "";
    private static FetchDataDeal instance = new FetchDataDeal();
    /**
     * An AsyncSubject gives subscribers only its last value, and only once onCompleted has been
     * called.
     */
    private static  rx.subjects.AsyncSubject resultSubject;

    private FetchDataDeal() {
        log = LoggerFactory.getLogger(getClass().getSimpleName());
    }


    public static FetchDataDeal getInstance() {
        return instance;
    }

    public void register() {
        EventBus.getDefault().register(instance);
    }

    public void unregister() {
        EventBus.getDefault().unregister(instance);
    }


    /**
     * EventBus runs this method off the posting thread. While resultSubject is null the event is
     * dropped and apduResponse is left unchanged.
     */
    public void onEventBackgroundThread(ApduRecvEvent event) {
        if (resultSubject != null) {
            log.debug("ApduRecv status {}", event.isSuccess());
            apduResponse = event.getData();
            log.debug("ApduRecv {}", apduResponse);
            // After onCompleted an AsyncSubject ignores further values. Once this subject is
            // completed, later events still overwrite apduResponse but change nothing its
            // subscribers see.
            resultSubject.onNext(event.isSuccess() ? FetchStatus.OK : FetchStatus.FAIL);
            resultSubject.onCompleted();
        }
    }

    /**
     * Same steps as the ApduRecvEvent handler, writing the same apduResponse and the same subject.
     */
    public void onEventBackgroundThread(IcTrackResponseEvent event) {
        if (resultSubject != null) {
            log.debug("IcTrackResponse status {}", event.isSuccess());
            apduResponse = event.getData();
            log.debug("IcTrackResponse {}", apduResponse);
            resultSubject.onNext(event.isSuccess() ? FetchStatus.OK : FetchStatus.FAIL);
            resultSubject.onCompleted();
        }
    }
}
