/*
 * Sends queued HeaderBodyPair requests one at a time over an EventBus-driven link, building each
 * into a frame stamped with the current pid and posting it as an EventWriteRequest. An RxJava
 * BehaviorSubject holds the state of each attempt: handleState runs the side effects of each new
 * state, while EventWriteDone, EventFrameRead and EventWriteFail events push the subject forward
 * or error it. A request ends when the subject completes, which posts a RequestResponsePair and
 * polls the next queued pair; after maxRetries failed attempts an empty response is posted
 * instead. The pid is shared by sending and frame checking and advances after each outgoing ACK or
 * abandoned request.
 */
package oaf.datahub.session;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import com.dorvovan.common.ByteUtils;

import oaf.datahub.aio.Callback;
import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestResponsePair;

import org.scf4a.EventWrite;
import org.scf4a.EventWriteFail;
import org.scf4a.EventGapTime;
import org.scf4a.EventFrameRead;
import org.scf4a.EventAckReceived;
import org.scf4a.EventWriteRequest;
import org.scf4a.EventWriteDone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;

public class Session {

    /**
     * Largest gap allowed between state emissions; a longer silence errors the state subject with
     * a TimeoutException, which the error actions turn into a retry.
     */
    private final int ackTimeoutSeconds = 30;
    /**
     * How long an ACK is awaited after a data frame is written before AckTimeoutAction retries.
     */
    private final int ackWaitMillis = 1000;
    /**
     * An OK ACK sets retryCount to this value, so no further ACK timer starts and one more
     * doProcess call abandons the request.
     */
    private final int maxRetries = 3;
    private PackageUtils packageUtils;
    Logger log;
    private Logger timeLog;
    private Callback channel;
    byte[] instruction;
    byte[] respond;
    private byte[] requestData;

    /**
     * Holds the WAIT_ACK timestamp, then is replaced by the elapsed time when WAIT_DATA is
     * reached.
     */
    private long startTime;


    /**
     * Pending HeaderBodyPair requests, polled in FIFO order by processNext.
     */
    private LinkedList queue;
    /**
     * True while a request is in progress; cleared only when processNext finds the queue empty.
     */
    private volatile boolean busy;

    /**
     * Subscription of the 200 ms retry timer after a write failure; an OK ACK cancels it.
     */
    private Subscription ackTimer;

    /**
     * Packet id from 0 to 255, stamped into outgoing frames and matched against byte 9 of received
     * frames.
     */
    private int pid;

    /**
     * Completed by any ACK frame; a fresh one is created per data write so its timeout covers only
     * that wait.
     */
    private rx.subjects.AsyncSubject ackSubject = rx.subjects.AsyncSubject.create();
    rx.subjects.BehaviorSubject stateSubject;


    /**
     * Attempts made for the current request, incremented at the start of each doProcess.
     */
    int retryCount;
    private int logIndex;
    /**
     * Data writes finished minus ACKs received for the current request.
     */
    private int unackedCount;

    public Session() {
        pid = 0;
        busy = false;

        queue = new LinkedList();
        log = LoggerFactory.getLogger(this.getClass().getSimpleName());
        timeLog = LoggerFactory.getLogger("proto.time");
    }

    // Performs the action that belongs to a newly entered session state.
    void handleState(SessionState state) {
        switch (state) {
            case START: {
                // START writes the full frame at once; its completion comes back later as
                // EventWriteDone.
                byte[] data = packageUtils.buildFrame(getPid(), instruction, requestData);
                log.debug("[{}]. send data: \n{}", logIndex++, ByteUtils.toHexString(data));
                EventBus.getDefault().post(new EventWriteRequest(data, EventWrite.TYPE.Data));
                break;
            }
            case SEND_ACK:
                sendAck(true);
                break;
            case SEND_ACK_ERROR:
                sendAck(false);
                break;
            case WAIT_ACK:
                startTime = System.currentTimeMillis();
                break;
            case WAIT_DATA:
                if (channel != null) {
                    // Converts the WAIT_ACK timestamp into the time from write completion to the
                    // OK ACK; measured only when a channel is set.
                    startTime = System.currentTimeMillis() - startTime;
                    channel.execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a short OK or error frame for the current pid, then advances pid so the next request
     * gets a new id; the Ack-type write completion later completes the state subject.
     */
    private void sendAck(boolean ok) {
        byte[] data = packageUtils.buildShortFrame(getPid(), ok);
        nextPid();
        log.debug("send ACK: \n{}.", ByteUtils.toHexString(data));
        EventBus.getDefault().post(new EventWriteRequest(data, EventWrite.TYPE.Ack));
    }

    private void setRespond(byte[] respond) {
        this.respond = respond;

    }

    /**
     * Synchronized so polling and busy updates can't interleave with the enqueue handler. An empty
     * queue ends busy; otherwise per-request counters are cleared before the header and body load,
     * so retryCount restarts at 0.
     */
    final synchronized void processNext() {
        HeaderBodyPair pair = (HeaderBodyPair) this.queue.poll();
        if (pair == null) {
            this.busy = false;
        } else {
            this.busy = true;
            resetRequest();

            this.instruction = pair.getHeader();
            this.requestData = pair.getBody();

            log.trace("[{}]. receive Event: RequestData:{}.", logIndex++, Arrays.toString(this.instruction));

            doProcess();
        }
    }

    /**
     * Each call is one send attempt: calls 1 to 3 create a subject starting at START, which writes
     * the frame immediately; the 4th call sends nothing, advances pid, posts an empty response and
     * moves to the next request.
     */
    final void doProcess() {
        retryCount++;
        log.debug("doProcess pid {}, {}th times.", this.getPid(), this.retryCount);
        if (retryCount > maxRetries) {
            nextPid();
            EventBus.getDefault().post(new RequestResponsePair(instruction, new byte[0]));
            processNext();
        } else {
            // The new subject replaces the previous one, so later events drive only this attempt.
            stateSubject = rx.subjects.BehaviorSubject.create(SessionState.START);

            stateSubject.asObservable().timeout(ackTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribe(new SessionStateAction(this), new WriteErrorAction(this), new SessionCompleteAction(this));
        }
    }

    private void resetRequest() {
        this.retryCount = 0;
        this.logIndex = 0;
        this.unackedCount = 0;
        this.instruction = new byte[0];
        this.requestData = new byte[0];
    }

    private synchronized byte getPid() {
        return (byte) pid;
    }

    /**
     * Wraps 255 back to 0, keeping pid inside one unsigned byte.
     */
    private synchronized void nextPid() {
        if (pid >= 0xFF)
            pid = 0x00;
        else {
            pid++;
        }
    }

    /**
     * Drops all queued requests and restarts pid at 0; the state subject and counters are left as
     * they are.
     */
    public void reset() {
        this.pid = 0;
        this.busy = false;
        this.queue = new LinkedList();
        log.debug("reset Mpos restart!");
    }

    public void setChannel(Callback c) {

        channel = c;
    }

    public void setPackageUtils(PackageUtils packageUtils) {
        this.packageUtils = packageUtils;
    }

    /**
     * Starts the request at once only when nothing is running; otherwise it waits for the current
     * request's completion to call processNext.
     */
    public synchronized void onEventBackgroundThread(HeaderBodyPair pair) {

        queue.add(pair);

        if (stateSubject == null || !this.busy) {
            processNext();
        }
    }


    public void onEventBackgroundThread(EventWriteFail event) {
        log.debug("[{}]. receive Event: L2WriteFail, onCompleted", logIndex++);

        // A plain RuntimeException, so the error action does not retry; the 200 ms timer below
        // starts the new attempt instead.
        stateSubject.onError(new RuntimeException("L2WriteFail, try send again:" + retryCount));

        ackTimer = Observable.timer(200, TimeUnit.MILLISECONDS)
            .subscribe(new RetryTimerAction(this));
    }

    public void onEventBackgroundThread(EventFrameRead event) {
        byte[] data = event.getData();

        log.debug("msg package = \n{}", ByteUtils.toHexString(data));

        // Frames under 15 bytes are dropped; byte 8 is the frame type, byte 9 the pid, bytes 10
        // and 11 the command or ACK status.
        if (data.length < 15) return;

        // A frame with another pid is ignored, e.g. current pid 5 drops a frame carrying 6.
        if (this.pid != (data[9] & 0xFF)) {
            log.error("pid {},recv pid {},recv err pid", this.pid, data[9]);
            return;
        }

        switch (data[8]) {
            case 0:   // CMD
                // The response must echo the first two instruction bytes.
                if ((data[10] == instruction[0]) && (data[11] == instruction[1])) {

                    if (packageUtils.isValidFrame(data)) {
                        log.debug("start send ack {},{},{}", stateSubject.hasThrowable(), stateSubject.hasCompleted(), stateSubject.hasObservers());
                        // If the send-phase subject has already errored, a fresh response-phase
                        // subject starting at SEND_ACK still sends the ACK, and its completion
                        // goes to ResponseCompleteAction.
                        if (stateSubject.hasThrowable()) {

                            stateSubject = rx.subjects.BehaviorSubject.create(SessionState.SEND_ACK);

                            stateSubject.asObservable().timeout(ackTimeoutSeconds, TimeUnit.SECONDS)
                                    .subscribe(new AckStateAction(this), new ReceiveErrorAction(this), new ResponseCompleteAction(this));

                        } else
                            stateSubject.onNext(SessionState.SEND_ACK);

                        // Stored after SEND_ACK is emitted; it is read when the subject completes
                        // after the ACK write finishes.
                        this.setRespond(packageUtils.extractPayload(data));
                    } else {
                        log.error("verifyFrame err");
                        stateSubject.onNext(SessionState.SEND_ACK_ERROR);
                    }
                } else {
                    log.error("recv err cmd");
                }
                break;

            case 1:   // ACK
                log.debug("[{}]. end receive ack timer completed", logIndex++);

                // Completing the ACK subject before its one-second timeout keeps AckTimeoutAction
                // from retrying.
                ackSubject.onCompleted();

                EventBus.getDefault().post(new EventAckReceived());
                unackedCount--;
                log.debug("Received ACK Status: {} {}", (char) data[10], (char) data[11]);

                if ((data[10] == PackageUtils.STATUS_OK[0]) && (data[11] == PackageUtils.STATUS_OK[1])) {
                    // From here no later data write starts an ACK timer, and any further doProcess
                    // call abandons the request.
                    this.retryCount = maxRetries;
                    if (ackTimer != null && !ackTimer.isUnsubscribed()) {
                        log.debug("取消重发");
                        ackTimer.unsubscribe();
                    }
                    // For RESET_CMD the ACK alone completes the request; other commands go on to
                    // wait for response data.
                    if ((instruction[0] == PackageUtils.RESET_CMD[0]) && (instruction[1] == PackageUtils.RESET_CMD[1])) {
                        stateSubject.onCompleted();
                    } else {
                        stateSubject.onNext(SessionState.WAIT_DATA);
                    }
                } else {
                    stateSubject.onError(new RuntimeException("Receive ACK Error Status, try send again:" + retryCount));
                    // Retries only when no other data write still awaits its ACK, so an error ACK
                    // for an earlier attempt does not start a duplicate one.
                    if (unackedCount <= 0) doProcess();
                }
                break;
        }
    }

    public void onEventBackgroundThread(EventWriteDone event) {
        log.debug("[{}]. receive Event: L2WriteDone", logIndex++);

        switch (event.type) {
            case Data:
                unackedCount++;
                // Once WAIT_DATA is reached, further data writes do not move the state back to
                // WAIT_ACK.
                if (stateSubject.hasValue() && stateSubject.getValue() == SessionState.WAIT_DATA) {
                    // already waiting for the response data
                } else {
                    stateSubject.onNext(SessionState.WAIT_ACK);
                    // After an OK ACK or on the last attempt, retryCount equals maxRetries and no
                    // ACK timer starts.
                    if (retryCount == maxRetries) {
                        log.debug("[{}]. had receive ack ok, or last try!", logIndex++);
                    } else {
                        log.debug("[{}]. start receive ack timer: {}ms", logIndex++, ackWaitMillis);

                        ackSubject = rx.subjects.AsyncSubject.create();
                        ackSubject.asObservable()
                                .timeout(ackWaitMillis, TimeUnit.MILLISECONDS)
                                .subscribe(new EmptyStateAction(this), new AckTimeoutAction(this));

                    }
                }

                break;
            case Ack:
                // Finishing the ACK write completes the state subject, which posts the request and
                // response pair and moves on to the next request.
                stateSubject.onCompleted();

                break;
        }
    }

    public void onEventMainThread(EventGapTime event) {

        // Example: a gap of 50 gives (50 + 100) * 2 = 300; the value is only logged next to
        // startTime.
        int gaptime = event.getGapTime();
        gaptime += 100;
        gaptime = gaptime * 2;
        timeLog.debug("{}/{}", startTime, gaptime);

    }
}
