/*
 * Logs errors from the send-phase state subject; only a TimeoutException from the 30-second state
 * timeout starts another send attempt.
 */
package oaf.datahub.session;

import java.util.concurrent.TimeoutException;

class WriteErrorAction implements rx.functions.Action1 {

    final Session s;

    WriteErrorAction(Session s) {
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
