/*
 * Ignores the ACK subject's value; only its timeout path matters.
 */
package oaf.datahub.session;

class EmptyStateAction implements rx.functions.Action1 {

    final Session s;

    EmptyStateAction(Session s) {
        this.s = s;
    }

    @Override
    public void call(Object o) {
    }
}
