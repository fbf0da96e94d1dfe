/*
 * Passes each state emitted on the send-phase state subject to Session.handleState, after tracing
 * it.
 */
package oaf.datahub.session;

class SessionStateAction implements rx.functions.Action1 {

    final Session s;

    SessionStateAction(Session s) {
        this.s = s;
    }

    @Override
    public void call(Object o) {
        SessionState sessionState = (SessionState) o;
        s.log.trace("doNext:{}.", sessionState);

        s.handleState(sessionState);
    }
}
