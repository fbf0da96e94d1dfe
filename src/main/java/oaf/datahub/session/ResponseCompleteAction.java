/*
 * When the response-phase state subject completes, posts the instruction and respond bytes as a
 * RequestResponsePair on the default EventBus, then has Session start the next queued request.
 */
package oaf.datahub.session;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.RequestResponsePair;

class ResponseCompleteAction implements rx.functions.Action0 {

    final Session s;

    ResponseCompleteAction(Session s) {
        this.s = s;
    }

    @Override
    public void call() {
        s.log.debug("onComplete.");

        s.log.debug("Session instruction={},", s.instruction);
        s.log.debug("Session respond={},", s.respond);

        EventBus.getDefault().post(new RequestResponsePair(s.instruction, s.respond));
        s.processNext();
    }
}
