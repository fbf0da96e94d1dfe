/*
 * Starts a new send attempt when the write-failure retry timer fires.
 */
package oaf.datahub.session;

class RetryTimerAction implements rx.functions.Action1 {

    final Session s;

    RetryTimerAction(Session s) {
        this.s = s;
    }

    @Override
    public void call(Object o) {
        s.doProcess();
    }
}
