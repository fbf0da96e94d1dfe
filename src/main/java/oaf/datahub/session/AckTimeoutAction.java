/*
 * When the one-second ACK wait expires, errors the current state subject and starts another send
 * attempt.
 */
package oaf.datahub.session;

class AckTimeoutAction implements rx.functions.Action1 {

    final Session s;

    AckTimeoutAction(Session s) {
        this.s = s;
    }

    @Override
    public void call(Object o) {
        s.stateSubject.onError(new RuntimeException("Receive ACK timeout, try send again:" + s.retryCount));

        s.doProcess();
    }
}
