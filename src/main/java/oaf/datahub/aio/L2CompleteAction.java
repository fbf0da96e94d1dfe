/*
 * Completion subscriber for L2Writer's state stream: once the last packet's L1WriteDone completes
 * it, it posts L2WriteDone carrying the writeType of the request.
 */
package oaf.datahub.aio;

import de.greenrobot.event.EventBus;

import org.scf4a.L2WriteDone;

class L2CompleteAction implements rx.functions.Action0 {
    final L2Writer owner;

    L2CompleteAction(L2Writer owner) {
        this.owner = owner;
    }

    @Override
    public void call() {
        this.owner.logger.trace("[{}-{}]. send Event: L2WriteDone", L2Writer.stageNumber, this.owner.sequence++);
        EventBus.getDefault().post(new L2WriteDone(this.owner.writeType));
    }
}
