/*
 * Logs errors from the response-phase state subject; only a TimeoutException starts another send
 * attempt, and other errors end without a retry.
 */
package oaf.datahub.session;

import java.util.concurrent.TimeoutException;

class ReceiveErrorAction implements rx.functions.Action1 {

    final Session s;

    ReceiveErrorAction(Session s) {
        this.s = s;
    }

    @Override
    public void call(Object o) {
        Throwable throwable = (Throwable) o;
        s.log.error("onError {}.", throwable.toString());

        if (throwable instanceof TimeoutException) {
            s.doProcess();
        }
    }
}
