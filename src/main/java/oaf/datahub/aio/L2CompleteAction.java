package oaf.datahub.aio;

import org.scf4a.L2WriteDone;

/**
 * Reports completion of the whole request and carries the type of that request.
 */
class L2CompleteAction implements rx.a.a {
    final L2Writer owner;

    L2CompleteAction(L2Writer owner) {
        this.owner = owner;
    }

    @Override
    public void a() {
        this.owner.logger.trace("[{}-{}]. send Event: L2WriteDone", L2Writer.stageNumber, this.owner.sequence++);
        de.greenrobot.event.c.a().d(new L2WriteDone(this.owner.writeType));
    }
}
