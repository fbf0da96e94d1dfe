package oaf.datahub.session;

import oaf.datahub.protocol.RequestResponsePair;

/**
 * Publishes the request with its response, then starts the next queued request.
 */
class SessionCompleteAction implements rx.a.a {

    final Session s;

    SessionCompleteAction(Session s) {
        this.s = s;
    }

    @Override
    public void a() {
        s.log.debug("onComplete.");

        s.log.debug("Session instruction={},", s.instruction);
        s.log.debug("Session respond={},", s.respond);

        de.greenrobot.event.c.a().d(new RequestResponsePair(s.instruction, s.respond));
        s.processNext();
    }
}
