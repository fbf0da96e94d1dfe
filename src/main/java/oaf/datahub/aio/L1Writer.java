/*
 * Sends one packet through the current Writer with retry and timeout, then reports to the layer
 * above. writeData stores the bytes in the Writer and subscribes L1NextAction and L1ErrorHandler
 * to a fresh state subject, whose START value triggers the first write at once. L0WriteDone
 * completes the subject and posts L1WriteDone, and L0WriteFail emits NEXT to write again. A third
 * failure, or 2 seconds without an emission, ends the subject in error.
 */
package oaf.datahub.aio;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.scf4a.L0WriteDone;
import org.scf4a.L0WriteFail;
import org.scf4a.L1WriteDone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L1Writer {
    public static int stageNumber = 1;
    /**
     * Log counter shared with the handler classes, which increment it; reset zeroes it for each
     * packet.
     */
    int sequence;
    Logger logger;
    private rx.subjects.BehaviorSubject stateSubject;
    private int retryCount;
    Writer writer;

    public L1Writer() {
        this.stateSubject = rx.subjects.BehaviorSubject.create(WriteStep.START);
        this.logger = LoggerFactory.getLogger("aio.write.l1");
    }

    private void reset() {
        this.sequence = 0;
        this.retryCount = 0;
    }

    private void armTimeout() {
        this.stateSubject = rx.subjects.BehaviorSubject.create(WriteStep.START);
        this.stateSubject.asObservable().timeout(2000L, TimeUnit.MILLISECONDS).subscribe(new L1NextAction(this), new L1ErrorHandler(this));
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    public void writeData(byte[] data) {
        this.reset();
        this.logger.trace("[{}-{}]. set write data:{}", stageNumber, this.sequence++, Arrays.toString(data));
        this.writer.setData(data);
        this.armTimeout();
    }

    public void onEventBackgroundThread(L0WriteDone event) {
        this.stateSubject.onCompleted();
        this.logger.trace("[{}-{}]. send Event: L1WriteDone", stageNumber, this.sequence++);
        EventBus.getDefault().post(new L1WriteDone());
    }

    public void onEventBackgroundThread(L0WriteFail event) {
        this.logger.warn("[{}-{}]. write operation was initiated fail, retry {}th time(s)", stageNumber, this.sequence++, this.retryCount);
        ++this.retryCount;
        // Example: failures one and two raise retryCount to 1 and 2 and emit NEXT, and the third
        // reaches 3 and errors, so a packet gets at most three write attempts.
        if (this.retryCount >= 3) {
            this.stateSubject.onError(new RuntimeException("had tried 3 times"));
        } else {
            this.stateSubject.onNext(WriteStep.NEXT);
        }

    }

    enum WriteStep {
        START,
        NEXT
    }
}
