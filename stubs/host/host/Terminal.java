/*
 * Stand-in terminal (a device, not rebuilt): speaks the device side of the mPOS wire protocol.
 * For each whole frame of type 0 it answers ACK(pid, "00") and then, except for reset (1D 08),
 * REPLY(pid, instruction, payload), with the request's protocol id. Replies are computed from the
 * request and from the state a run sets. The transports (ShadowTerminal*) carry the bytes; this
 * class knows nothing of them. Firmware sent over the OTA characteristic is counted (see ota()).
 */
package host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Terminal {
    public enum Kind { K100, K200 }

    /** The terminal within reach of the app, or null. */
    static volatile Terminal attached;

    public final Kind kind;
    public final String name;
    public final String address = "00:11:22:AA:BB:CC";
    public volatile int batteryMv = 3900;
    public volatile int batteryState = 1;
    public volatile String sn = "SN2026121200001";
    public volatile String appVersion = "APP-1.0.3";
    public volatile String firmwareVersion = "FW-2.1.0";
    public volatile String bootVersion = "BOOT-1.0";
    public volatile String hardwareVersion = "HW-V3";
    public volatile LocalDateTime dateTime;
    public volatile int rssi = -62;
    public volatile boolean usbPlugged;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final Ota ota = new Ota();

    Terminal(Kind kind) {
        this.kind = kind;
        this.name = kind + "-TERMINAL";
    }

    /** Puts a new terminal of this kind within reach of the app. */
    public static Terminal attach(Kind kind) {
        attached = new Terminal(kind);
        return attached;
    }

    public static void detach() {
        attached = null;
    }

    /** Firmware bytes received over OTA so far, and images accepted. */
    public int otaReceived() {
        return ota.total;
    }

    public int otaImages() {
        return ota.images;
    }

    /** Takes a chunk from the app; returns the frames to send back, each whole. */
    public synchronized List<byte[]> receive(byte[] chunk) {
        input.writeBytes(chunk);
        List<byte[]> out = new ArrayList<>();
        byte[] buf = input.toByteArray();
        int start = 0;
        while (true) {
            while (start < buf.length && !isHead(buf, start)) start++;
            if (buf.length - start < 15) break;
            int size = 11 + ((buf[start + 6] & 0xff) << 8 | (buf[start + 7] & 0xff));
            if (buf.length - start < size) break;
            handle(Arrays.copyOfRange(buf, start, start + size), out);
            start += size;
        }
        input.reset();
        input.write(buf, start, buf.length - start);
        return out;
    }

    private static boolean isHead(byte[] b, int i) {
        return i + 3 < b.length && b[i] == 4 && b[i + 1] == 4 && b[i + 2] == 4 && b[i + 3] == 0;
    }

    private void handle(byte[] frame, List<byte[]> out) {
        if (frame[8] != 0) return; // the app's ACKs need no answer
        byte[] id = {frame[4], frame[5]};
        int pid = frame[9] & 0xff;
        int instr = (frame[10] & 0xff) << 8 | (frame[11] & 0xff);
        byte[] body = Arrays.copyOfRange(frame, 12, frame.length - 3);
        out.add(frame(id, 1, pid, new byte[] {0x30, 0x30}, new byte[0]));
        byte[] reply = reply(instr, body);
        if (reply != null) out.add(frame(id, 0, pid, new byte[] {frame[10], frame[11]}, reply));
    }

    /** The payload answering instruction instr with body, or null for none. */
    protected byte[] reply(int instr, byte[] body) {
        switch (instr) {
            case 0x1D08: // reset: the ACK alone
                return null;
            case 0x2A05: // battery: mV, state
                return new byte[] {(byte) (batteryMv >> 8), (byte) batteryMv, (byte) batteryState};
            case 0x2A0A: // hardware version
                return hardwareVersion.getBytes(StandardCharsets.UTF_8);
            case 0x2A0B: // echo
                return body;
            case 0x1D05: // date and time, 7 BCD bytes yyyyMMddHHmmss
                LocalDateTime t = dateTime != null ? dateTime : LocalDateTime.now();
                String digits = String.format("%04d%02d%02d%02d%02d%02d", t.getYear(), t.getMonthValue(),
                        t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
                byte[] bcd = new byte[7];
                for (int i = 0; i < 7; i++) bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
                return bcd;
            case 0xF1D1: // device information
                return deviceInfo();
            default: // AUTH (2A 0D) and plain requests: status 0
                return new byte[] {0};
        }
    }

    private byte[] deviceInfo() {
        byte[] r = new byte[116];
        r[1] = 0x01;
        put(r, 2, 16, sn);
        put(r, 18, 20, appVersion);
        put(r, 38, 20, firmwareVersion);
        put(r, 58, 20, bootVersion);
        put(r, 78, 8, "00000001");
        r[107] = 1;
        return r;
    }

    private static void put(byte[] r, int at, int len, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, r, at, Math.min(len, b.length));
    }

    static byte[] frame(byte[] id, int type, int pid, byte[] instr, byte[] payload) {
        int n = payload.length;
        byte[] f = new byte[n + 15];
        f[0] = f[1] = f[2] = 4;
        f[4] = id[0];
        f[5] = id[1];
        f[6] = (byte) ((n + 4) >> 8);
        f[7] = (byte) (n + 4);
        f[8] = (byte) type;
        f[9] = (byte) pid;
        f[10] = instr[0];
        f[11] = instr[1];
        System.arraycopy(payload, 0, f, 12, n);
        f[12 + n] = 3;
        int crc = crc16(f, 3, 13 + n);
        f[13 + n] = (byte) (crc >> 8);
        f[14 + n] = (byte) crc;
        return f;
    }

    /** CRC-16, polynomial 0x8005, initial value 0, not reflected. */
    static int crc16(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
        }
        return crc & 0xffff;
    }

    /** OTA: the receiving side of the firmware transfer (protocol: see com.belletra.libota.OtaTransfer). */
    synchronized List<byte[]> ota(byte[] chunk) {
        return ota.receive(chunk);
    }

    /** A start header A0 01 size(4) crc(2), then the image; progress A1 00 n(4), final A2 status n(4) crc(2). */
    static class Ota {
        private final ByteArrayOutputStream image = new ByteArrayOutputStream();
        private int size = -1, expectedCrc, progressAt, total, images;
        private long lastWrite;

        List<byte[]> receive(byte[] chunk) {
            List<byte[]> out = new ArrayList<>();
            long now = System.currentTimeMillis();
            if (now - lastWrite > 5000) size = -1;
            lastWrite = now;
            if (size < 0) {
                if (chunk.length == 8 && chunk[0] == (byte) 0xA0 && chunk[1] == 1) {
                    size = (chunk[2] & 0xff) << 24 | (chunk[3] & 0xff) << 16 | (chunk[4] & 0xff) << 8 | (chunk[5] & 0xff);
                    expectedCrc = (chunk[6] & 0xff) << 8 | (chunk[7] & 0xff);
                    image.reset();
                    progressAt = 0;
                }
                return out;
            }
            image.writeBytes(chunk);
            total += chunk.length;
            int n = image.size();
            if (n >= size) {
                int crc = crc16(image.toByteArray(), 0, n);
                int status = n > size ? 1 : crc == expectedCrc ? 0 : 2;
                if (status == 0) images++;
                out.add(new byte[] {(byte) 0xA2, (byte) status, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n,
                        (byte) (crc >> 8), (byte) crc});
                size = -1;
            } else if (n - progressAt >= 1024) {
                progressAt = n;
                out.add(new byte[] {(byte) 0xA1, 0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            }
            return out;
        }
    }
}
