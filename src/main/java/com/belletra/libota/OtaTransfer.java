package com.belletra.libota;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dorvovan.util.Checksum;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a firmware file to the terminal over its OTA GATT service ({@link OTA_CHARACTERISTIC_CLASS}).
 *
 * <pre>
 * OTA byte protocol. Integers are big-endian; CRC = com.dorvovan.util.Checksum over the whole file
 * (CRC-16, poly 0x8005, init 0, unreflected, xorout 0).
 * App -> device: writes to WRITE_CHAR_UUID, each only after the previous one completed (onWriteSuccess):
 *   1. start header, 8 bytes:   A0 01 SS SS SS SS CC CC      SS = file size (1..), CC = file CRC
 *   2. the file bytes in order, in writes of 20 bytes (the last one may be shorter), nothing added.
 * Device -> app: notifications on NOTIFY_CHAR_UUID:
 *   progress, 6 bytes:          A1 00 RR RR RR RR            RR = file bytes received so far;
 *                               at least once per 1024 bytes received
 *   final, 8 bytes:             A2 ST RR RR RR RR CC CC      ST = 00 image accepted, else an error
 *                               (01 too many bytes, 02 CRC mismatch, 03 other); RR = bytes received,
 *                               CC = CRC the device computed. Sent once RR = SS, or at once on an error.
 * Complete (100 %) only on a final notification with ST = 00, RR = SS and CC = the file CRC; any other
 * final notification fails the transfer. Other notifications are ignored.
 * Device side: a write is a start header only while idle (before any header, after a final notification,
 * after 5 s without writes, or after a reconnect); a header starts a new transfer from 0.
 * </pre>
 *
 * queryProgress: [0] percent = acknowledged RR * 100 / SS (at most 99 before the final ok), [1] speed =
 * file bytes written per second, [2] seconds since start. No write completion and no notification for
 * {@link #TIMEOUT_MS} fails the transfer.
 */
public class OtaTransfer {
    public static final int CHUNK_SIZE = 20;
    public static final long TIMEOUT_MS = 30000;
    static final byte OP_START = (byte) 0xA0;
    static final byte OP_PROGRESS = (byte) 0xA1;
    static final byte OP_FINAL = (byte) 0xA2;

    private final Logger logger = LoggerFactory.getLogger("libota");
    /**
     * One thread, so chunk writes go out one at a time and in order, never on the thread that
     * calls onWriteSuccess. Daemon, so it does not keep the process alive.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ota-write");
        t.setDaemon(true);
        return t;
    });

    BluetoothGattCharacteristic writeCharacteristic;
    private BleOtaGatt gatt;
    private byte[] image;
    private byte[] crc;
    private boolean running;
    private boolean headerWritten;
    /** Length of the write in flight, 0 if none. */
    private int pending;
    /** File bytes whose write completed. */
    private int sent;
    /** File bytes the device reported received. */
    private int acknowledged;
    private boolean complete;
    private OtaConstants.OtaResult failure;
    private long startTime;
    private long lastActivity;

    public OtaTransfer() {
    }

    /** Reads the file and writes the start header; the file follows on each onWriteSuccess. */
    public OtaConstants.OtaResult start(String path, BleOtaGatt otaGatt) {
        // Ends any earlier transfer first. With running false and pending 0, late callbacks from
        // that transfer are ignored.
        stop();
        byte[] file;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long length = f.length();
            // An empty file cannot be sent (SS starts at 1). Sizes beyond int range fit neither
            // the array nor the signed size read back from notifications.
            if (length <= 0 || length > Integer.MAX_VALUE) return OtaConstants.OtaResult.OTA_RESULT_FILE_ERROR;
            file = new byte[(int) length];
            f.readFully(file);
        } catch (IOException | RuntimeException e) {
            logger.error("cannot read {}: {}", path, e.toString());
            return OtaConstants.OtaResult.OTA_RESULT_FILE_ERROR;
        }
        // The file is checked before the link, so a bad file gives FILE_ERROR even when not
        // connected.
        if (otaGatt == null || otaGatt.gatt == null) return OtaConstants.OtaResult.OTA_RESULT_NOT_CONNECTED;
        if (otaGatt.writeCharacteristic == null) return OtaConstants.OtaResult.OTA_RESULT_NOT_SUPPORTED;
        // Only logged. The transfer starts anyway, and completion still needs a final notification
        // to arrive.
        if (!otaGatt.setNotify(true)) logger.warn("OTA notifications not enabled");
        // State is reset under the lock because handleResponse and onWriteSuccess may run on other
        // threads.
        synchronized (this) {
            gatt = otaGatt;
            writeCharacteristic = otaGatt.writeCharacteristic;
            image = file;
            crc = Checksum.calculate(file, 0, file.length);
            headerWritten = false;
            pending = sent = acknowledged = 0;
            complete = false;
            failure = null;
            startTime = lastActivity = System.currentTimeMillis();
            running = true;
        }
        // Writes the header outside the lock. If it cannot be queued, failure is set and reported
        // just below.
        sendCharacteristic(writeCharacteristic);
        synchronized (this) {
            return failure == null ? OtaConstants.OtaResult.OTA_RESULT_SUCCESS : failure;
        }
    }

    /** Fills out[0..2] (percent, bytes/s, seconds); anything but success ends the transfer. */
    public synchronized OtaConstants.OtaResult queryProgress(int[] out) {
        // NOT_STARTED if never started, or stopped with no outcome. A completed or failed transfer
        // keeps reporting its result until the next start.
        if (image == null || !running && !complete && failure == null) return OtaConstants.OtaResult.OTA_RESULT_NOT_STARTED;
        long now = System.currentTimeMillis();
        // A timeout is only detected here, when polled; nothing else watches lastActivity.
        if (failure == null && !complete && now - lastActivity > TIMEOUT_MS) {
            failure = OtaConstants.OtaResult.OTA_RESULT_TIMEOUT;
            running = false;
        }
        if (failure != null) return failure;
        // At least 1 ms, so the speed below never divides by zero.
        long elapsed = Math.max(1, now - startTime);
        // Capped at 99 so that 100 means a verified final notification. 100L avoids int overflow
        // on large files. Example: 512 of 1000 bytes acknowledged gives 51.
        out[0] = complete ? 100 : Math.min(99, (int) (acknowledged * 100L / image.length));
        // Counts bytes whose write completed, not bytes the device acknowledged. Example: 10240
        // bytes in 2500 ms gives 4096.
        out[1] = (int) (sent * 1000L / elapsed);
        out[2] = (int) (elapsed / 1000);
        return OtaConstants.OtaResult.OTA_RESULT_SUCCESS;
    }

    /** A 6-byte progress or 8-byte final notification from the device. */
    public synchronized void handleResponse(byte[] n) {
        // Once running is false (stopped, complete or failed), notifications change nothing.
        if (!running || n == null) return;
        if (n.length == 6 && n[0] == OP_PROGRESS) {
            // acknowledged never goes down and never passes the file size. A stale, negative or
            // oversized RR leaves the percentage where it was.
            acknowledged = Math.max(acknowledged, Math.min(readInt(n), image.length));
            lastActivity = System.currentTimeMillis();
        } else if (n.length == 8 && n[0] == OP_FINAL) {
            int received = readInt(n);
            // Any 8-byte final notification ends the transfer, whatever it reports.
            running = false;
            // Passes only if the status is 0, the count equals the file size, and both CRC bytes
            // (high byte first) match.
            if (n[1] == 0 && received == image.length && n[6] == crc[0] && n[7] == crc[1]) {
                acknowledged = received;
                complete = true;
            } else {
                logger.error("OTA failed: status {}, received {} of {}", n[1], received, image.length);
                failure = OtaConstants.OtaResult.OTA_RESULT_DEVICE_ERROR;
            }
        }
    }

    /** The write in flight completed: the next piece goes out on the write thread. */
    public synchronized void onWriteSuccess() {
        // A completion with no write in flight, such as a duplicate or one arriving after stop, is
        // ignored.
        if (!running || pending == 0) return;
        // The first completion is for the 8-byte header, which is not file data.
        if (headerWritten) sent += pending;
        headerWritten = true;
        pending = 0;
        lastActivity = System.currentTimeMillis();
        // The next chunk is queued on the write thread rather than written here. Once all bytes
        // are sent, nothing more is written; completion waits for the final notification.
        if (sent < image.length) executor.execute(new WriteCharacteristicTask(this));
    }

    public synchronized void stop() {
        running = false;
        pending = 0;
        // Clearing gatt makes an earlier transfer's write failure (target != gatt) leave later
        // state alone.
        gatt = null;
    }

    /** Writes the next piece (the header, then the file) to the characteristic, if none is in flight. */
    void sendCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] piece;
        BleOtaGatt target;
        synchronized (this) {
            // pending != 0 keeps at most one write in flight, since the device takes each write
            // only after the previous one completed.
            if (!running || pending != 0 || characteristic == null) return;
            if (!headerWritten) {
                int n = image.length;
                // Example: a 1000-byte file gives A0 01 00 00 03 E8 followed by the two CRC bytes.
                piece = new byte[]{OP_START, 1, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, crc[0], crc[1]};
            } else if (sent < image.length) {
                // Example: a 45-byte file goes out as 20, 20 and 5 bytes.
                piece = Arrays.copyOfRange(image, sent, Math.min(image.length, sent + CHUNK_SIZE));
            } else {
                return;
            }
            // Set before the write is issued, so a completion arriving before writeCharacteristic
            // returns still finds the length.
            pending = piece.length;
            target = gatt;
        }
        characteristic.setValue(piece);
        if (target.gatt == null || !target.gatt.writeCharacteristic(characteristic)) {
            synchronized (this) {
                // Records the failure only if the same transfer is still current; a stop or
                // restart in between is left alone.
                if (target == gatt) {
                    failure = OtaConstants.OtaResult.OTA_RESULT_WRITE_FAILED;
                    running = false;
                }
            }
        }
    }

    /**
     * Big-endian from byte 2, read as a signed int. Values of 0x80000000 and up come out negative.
     */
    private static int readInt(byte[] b) {
        return (b[2] & 0xFF) << 24 | (b[3] & 0xFF) << 16 | (b[4] & 0xFF) << 8 | (b[5] & 0xFF);
    }
}
