/*
 * Item subscriber for L1Writer's state stream: each START or NEXT step calls writer.write(). A
 * true result is only logged, because outcomes reach L1Writer as L0 events.
 */
package oaf.datahub.aio;

class L1NextAction implements rx.functions.Action1 {
    final L1Writer owner;

    L1NextAction(L1Writer owner) {
        this.owner = owner;
    }

    public void onStep(L1Writer.WriteStep step) {
        if (this.owner.writer.write()) {
            this.owner.logger.trace("[{}-{}]. write operation was initiated successfully", L1Writer.stageNumber, this.owner.sequence++);
        }

    }

    @Override
    public void call(Object o) {
        onStep((L1Writer.WriteStep) o);
    }
}
