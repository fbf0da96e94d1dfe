/*
 * Error subscriber for L2Writer's state stream: it logs every error and posts L2WriteFail unless
 * the error is an OperationCanceledException. A CancelWrite therefore ends the transfer silently,
 * while an L1WriteFail or a reentered write is reported upward.
 */
package oaf.datahub.aio;

import de.greenrobot.event.EventBus;

import android.accounts.OperationCanceledException;

import org.scf4a.L2WriteFail;

class L2ErrorHandler implements rx.functions.Action1 {
    final L2Writer owner;

    L2ErrorHandler(L2Writer owner) {
        this.owner = owner;
    }

    public void onError(Throwable t) {
        this.owner.logger.error("L2Write", t);
        // a cancelled write is not reported as a failure
        if (!(t instanceof OperationCanceledException)) {
            this.owner.logger.error("[{}-{}]. send Event: L2WriteFail", L2Writer.stageNumber, this.owner.sequence++);
            EventBus.getDefault().post(new L2WriteFail());
        }

    }

    @Override
    public void call(Object o) {
        onError((Throwable) o);
    }
}
