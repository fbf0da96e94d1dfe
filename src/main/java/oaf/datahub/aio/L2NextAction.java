/*
 * Item subscriber for L2Writer's state stream: each START or NEXT step makes the owner send its
 * current packet.
 */
package oaf.datahub.aio;

class L2NextAction implements rx.functions.Action1 {
    final L2Writer owner;

    L2NextAction(L2Writer owner) {
        this.owner = owner;
    }

    public void onStep(L2Writer.L2WriteStep step) {
        this.owner.writePack();
    }

    @Override
    public void call(Object o) {
        onStep((L2Writer.L2WriteStep) o);
    }
}
