/*
 * Splits a WriteRequest into packets of packetSize bytes and feeds them one at a time to the
 * L1Writer. startWrite subscribes the three L2 handlers to a new state subject, whose START sends
 * packet 0. Each L1WriteDone either advances offset and emits NEXT for the next packet or, after
 * the last packet, completes the subject. L1WriteFail and CancelWrite end the subject in error.
 */
package oaf.datahub.aio;

import android.accounts.OperationCanceledException;

import java.util.Arrays;

import org.scf4a.CancelWrite;
import org.scf4a.EventWrite;
import org.scf4a.L1WriteDone;
import org.scf4a.L1WriteFail;
import org.scf4a.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L2Writer {
    private byte[] data;
    private int packIndex;
    private int offset;
    int sequence;
    /**
     * Static, so setBleMode changes the packet size for every L2Writer; offsets advance by the
     * current value, so changing it mid-transfer moves later packet boundaries.
     */
    public static int packetSize = 20;
    public static int stageNumber = 2;
    private rx.subjects.BehaviorSubject stateSubject = rx.subjects.BehaviorSubject.create(L2WriteStep.START);
    private L1Writer lowerWriter;
    Logger logger = LoggerFactory.getLogger("aio.write.l2");
    EventWrite.TYPE writeType;

    public L2Writer() {
        this.packIndex = 0;
        this.offset = 0;
    }

    private void reset() {
        this.sequence = 0;
        this.packIndex = 0;
        this.offset = 0;
    }

    private void startWrite(byte[] data) {
        // Fails any write still running on the old subject before this one replaces it.
        this.stateSubject.onError(new RuntimeException("WriteL2.write has been reentered!"));
        this.reset();
        this.data = data;
        this.logger.trace("[{}-{}]. set write data:{}", stageNumber, this.sequence++, Arrays.toString(data));
        this.stateSubject = rx.subjects.BehaviorSubject.create(L2WriteStep.START);
        this.stateSubject.asObservable().subscribe(new L2NextAction(this), new L2ErrorHandler(this), new L2CompleteAction(this));
    }

    /**
     * Example with 50 bytes and packetSize 20: packets are [0,20), [20,40) and [40,50), with the
     * last end clamped to the data length.
     */
    final void writePack() {
        int end = this.offset + packetSize;
        if (end > this.data.length) {
            end = this.data.length;
        }

        this.logger.trace("[{}-{}]. write pack:{}", stageNumber, this.sequence++, this.packIndex);
        this.lowerWriter.writeData(Arrays.copyOfRange(this.data, this.offset, end));
    }

    public void setLowerWriter(L1Writer writer) {
        this.lowerWriter = writer;
    }

    public void setBleMode(boolean isBleType) {
        this.logger.debug("bluetooth connection type is ble type: {}", isBleType);
        if (isBleType) {
            packetSize = 20;
        } else {
            packetSize = 128;
        }

    }

    public void onEventBackgroundThread(CancelWrite event) {
        this.stateSubject.onError(new OperationCanceledException("CancelWrite"));
    }

    public void onEventBackgroundThread(WriteRequest event) {
        this.writeType = event.type;
        this.startWrite(event.data);
    }

    public void onEventBackgroundThread(L1WriteDone event) {
        // Ignores L1WriteDone events that arrive after the transfer finished, failed or was
        // cancelled.
        if (!this.stateSubject.hasCompleted() && !this.stateSubject.hasThrowable()) {
            // With 50 bytes, the L1WriteDone after the packet at offset 40 gives 60 >= 50 and
            // completes; empty data sends one empty packet and then completes.
            if (this.offset + packetSize >= this.data.length) {
                this.stateSubject.onCompleted();
            } else {
                ++this.packIndex;
                this.offset += packetSize;
                this.stateSubject.onNext(L2WriteStep.NEXT);
            }

        }
    }

    public void onEventBackgroundThread(L1WriteFail event) {
        this.stateSubject.onError(new RuntimeException("L1WriteFail"));
    }

    enum L2WriteStep {
        START,
        NEXT
    }
}
