/*
 * Error subscriber for L1Writer's state stream: on the 2-second timeout or the third L0WriteFail,
 * it logs the throwable, bumps the owner's sequence and posts L1WriteFail.
 */
package oaf.datahub.aio;

import de.greenrobot.event.EventBus;

import org.scf4a.L1WriteFail;

class L1ErrorHandler implements rx.functions.Action1 {
    final L1Writer owner;

    L1ErrorHandler(L1Writer owner) {
        this.owner = owner;
    }

    public void onError(Throwable t) {
        this.owner.logger.error("WriteL1 onError", t);
        this.owner.logger.trace("[{}-{}]. send Event: L1WriteFail", L1Writer.stageNumber, this.owner.sequence++);
        EventBus.getDefault().post(new L1WriteFail());
    }

    @Override
    public void call(Object o) {
        onError((Throwable) o);
    }
}
