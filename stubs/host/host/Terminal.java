/*
 * Stand-in terminal (a device, not rebuilt): speaks the device side of the mPOS wire protocol.
 * For each whole frame of type 0 it answers ACK(pid, "00") and then, except for reset (1D 08),
 * REPLY(pid, instruction, payload), with the request's protocol id. Replies are computed from the
 * request and from the state a run sets: the cards presented to it (swiped, in the IC slot, in the
 * contactless field), keys typed on its keypad, the keys, tables and files loaded into it. A
 * request that waits for the person at the terminal (check card, PIN, amount, a K200's PBOC before
 * its PIN is typed) is answered later, through the sink the transport last gave with pushTo().
 * There is no default PIN. The transports (ShadowTerminal*) carry the bytes; this class knows
 * nothing of them. Firmware sent over the OTA characteristic is counted (see ota()).
 */
package host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Terminal {
    public enum Kind { K100, K200 }

    /** The terminal within reach of the app, or null. */
    static volatile Terminal attached;

    public static final String DEFAULT_PAN = "6222021234567890123", DEFAULT_EXPIRY = "2512";
    private static final HexFormat HEX = HexFormat.of();
    /** The application on the stand-in IC/contactless card, and its label. */
    static final byte[] AID = HEX.parseHex("A000000333010101");
    private static final String LABEL = "PBOC DEBIT";
    private static final byte[] LATER = new byte[0];
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "terminal-clock");
        t.setDaemon(true);
        return t;
    });

    public final Kind kind;
    public final String name;
    public final String address = "00:11:22:AA:BB:CC";
    public volatile int batteryMv = 3900;
    public volatile int batteryState = 1;
    public volatile String sn = "SN2026121200001";
    public volatile String vendor = "STANDIN";
    public volatile String appVersion = "APP-1.0.3";
    public volatile String firmwareVersion = "FW-2.1.0";
    public volatile String bootVersion = "BOOT-1.0";
    public volatile String hardwareVersion = "HW-V3";
    public volatile LocalDateTime dateTime;
    public volatile int rssi = -62;
    public volatile boolean usbPlugged;
    /** What its screen shows (multi-line display, text). */
    public volatile List<String> screen = List.of();

    /** Files received by download (1F D3), and app/firmware images received by update (1D 09). */
    public record Received(String name, int type, byte[] data) { }
    public final List<Received> files = new CopyOnWriteArrayList<>();
    public final List<byte[]> firmware = new CopyOnWriteArrayList<>();
    /** AID and CAPK tables (TLV per entry) and terminal attributes (tag -> value), as loaded. */
    public final List<byte[]> aids = new CopyOnWriteArrayList<>(), capks = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> attributes = new LinkedHashMap<>();
    /** The issuer data of the last second authorisation (1C 06). */
    public volatile byte[] issuerData;

    /** A card: its number, expiry YYMM; bad = its stripe cannot be read. */
    public record Card(String pan, String expiry, boolean bad) {
        public static final Card DEFAULT = new Card(DEFAULT_PAN, DEFAULT_EXPIRY, false);

        String track1() {
            return "B" + pan + "^TEST/CARD^" + expiry + "201" + "0000000000";
        }

        String track2() {
            return pan + "=" + expiry + "201" + "0".repeat(Math.max(0, 29 - pan.length())); // 37 characters at most
        }

        String track3() {
            return "99" + pan + "=1561560000000000" + expiry + "0000000000";
        }

        /** Tag 57: track 2 as digits, D for the separator, F-padded. */
        byte[] track2Equivalent() {
            return nibbles(track2().replace('=', 'D'));
        }

        byte[] atr() {
            return cat(new byte[] {0x3B, 0x68, 0, 0}, Arrays.copyOf(nibbles(pan + "FFFFFFFFFFFFFFFF"), 8));
        }
    }

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final Ota ota = new Ota();
    private final SecureRandom random = new SecureRandom();

    private Card swiped, slot, field;
    private boolean powered;
    private int selected, atc; // what the card has selected: 0 nothing, 1 PSE, 2 PPSE, 3 the application; its counter
    /** Keys by owner * 4 + kind: 0 master, 1 PIN key, 2 MAC key, 3 data key (clear values). */
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private int keyOwner;
    private KeyPair pkPair;
    private byte[] certificate;
    private String typed; // digits typed with no entry open, kept for the next one
    private ByteArrayOutputStream download, update;
    private String downloadName;
    private int downloadSize, downloadType, downloadNext;

    /** A request answered later: where its reply goes, with its protocol id, pid and instruction. */
    private record Later(byte[] id, int pid, int instr, Consumer<byte[]> sink) {
        void answer(byte[] payload) {
            sink.accept(frame(id, 0, pid, new byte[] {(byte) (instr >> 8), (byte) instr}, payload));
        }
    }

    private volatile Consumer<byte[]> push = f -> { };
    private Later request, check, keypad;
    private byte[] keypadBody, pbocTail;
    private Card pbocCard;
    private int checkMask;
    private ScheduledFuture<?> checkTimer;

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

    /** Where replies given later go (a whole frame each): the transport sets it before it writes. */
    public void pushTo(Consumer<byte[]> sink) {
        push = sink;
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
        // a new request (not the same one sent again) means the app no longer waits for an older one
        if (check != null && check.pid != pid) stopCheck();
        if (keypad != null && keypad.pid != pid) keypad = null;
        request = new Later(id, pid, instr, push);
        byte[] reply = reply(instr, body);
        if (reply != null && reply != LATER) out.add(frame(id, 0, pid, new byte[] {frame[10], frame[11]}, reply));
    }

    /** The payload answering instruction instr with body; null for none, LATER when it comes later. */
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
                return nibbles(String.format("%04d%02d%02d%02d%02d%02d", t.getYear(), t.getMonthValue(),
                        t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()));
            case 0xF1D1: // device information
                return deviceInfo();
            case 0x2A01: // set SN: L vendor L sn; any other body is text to show
                return setSn(body);
            case 0x2A02: // get SN: L vendor L sn
                return cat(lv1(vendor.getBytes(StandardCharsets.US_ASCII)), lv1(sn.getBytes(StandardCharsets.US_ASCII)));
            case 0xA1D8: // multi-line display
                return showLines(body);
            case 0xD1D1: // check card: type mask, timeout LL (s), ...
                return checkCard(body);
            case 0xD1D2: // close check card
                stopCheck();
                return new byte[] {0};
            case 0xE101: // IC slot: 0 no card, 1 card in, 2 powered
                return new byte[] {(byte) (slot == null ? 0 : powered ? 2 : 1)};
            case 0xE103: // power on: slot, voltage, timeout
                return powerOn(body.length > 0 ? body[0] : 0);
            case 0xE104: // power off: slot
                if (body.length == 0 || body[0] == 0) powered = false;
                selected = 0;
                return new byte[] {0};
            case 0xE105: // APDU: slot, LL, command [, LL, extra]
                return sendApdu(body);
            case 0x2A0F: // IC track: status, track-2 equivalent
                Card c = slot != null ? slot : field;
                return c == null ? new byte[] {1} : cat(new byte[] {0}, c.track2Equivalent());
            case 0xF1D6: // master key: owner, algorithm, LL, key
                return new byte[] {(byte) loadMasterKey(body)};
            case 0xF1DA: // encrypted master key: owner, algorithm, index of the key it is under, LL, key, L, check value
                return new byte[] {(byte) loadEncryptedMasterKey(body)};
            case 0xF1D7: // working keys: owner, count, per key [master index], kind, type, L, key, L, check value
                return new byte[] {(byte) loadWorkingKeys(body)};
            case 0x2A0E: // check keys: the check values of PIN, MAC, data and master key, 8 bytes each
                return cat(checkValue(key(keyOwner, 1)), checkValue(key(keyOwner, 2)), checkValue(key(keyOwner, 3)),
                        checkValue(key(keyOwner, 0)));
            case 0xF1D5: // MAC: owner, type, format, LL, text
                return calculateMac(body);
            case 0xF1D8: // check MAC: owner, format, type, L, mac, LL, sign, LL, text
                return checkMac(body);
            case 0xF1DB: // en/decrypt with the master key: owner, op, algorithm, LL, text
                return desByMasterKey(body);
            case 0xF1D2: // PK certificate: 01 = read the terminal's public key; 00 LL data = set the certificate
                return pkCertificate(body);
            case 0x1C02: // AID: type (1 delete all, 2 add), LL, TLV
                return new byte[] {(byte) table(aids, body, "9F06")};
            case 0x1C01: // CAPK: type, LL, TLV
                return new byte[] {(byte) table(capks, body, "9F06", "9F22")};
            case 0x1C03: // terminal attributes: LL, TLV
                Map<String, byte[]> m = tlvs(lv2(body, 0));
                if (m == null || m.isEmpty()) return new byte[] {3};
                attributes.putAll(m);
                return new byte[] {1};
            case 0x1C05: // PBOC start: LL, TLV
                return pboc(lv2(body, 0), slot != null ? slot : field);
            case 0x1C08: // QPBOC start: LL, TLV
                return pboc(lv2(body, 0), field);
            case 0x1C06: // second authorisation: LL, issuer TLV -> LL, result TLV
                issuerData = lv2(body, 0);
                return lv2(tlv("DF75", new byte[] {(byte) (issuerApproved(issuerData) ? 1 : 3)}));
            case 0x1C07: // PBOC end
                return new byte[] {0};
            case 0xB1D2: // PIN: title LL, min, max, timeout, card number (20 ASCII)
            case 0xB1D3: // amount: title LL, min, max, timeout
                keypad = request;
                keypadBody = body;
                if (typed == null) return LATER;
                byte[] r = keypadAnswer(typed);
                typed = null;
                if (r != null) keypad = null;
                return r != null ? r : LATER;
            case 0x1FD3: // file download
                return download(body);
            case 0x1D09: // app/firmware update: state, LL, data
                return update(body);
            default: // AUTH (2A 0D) and plain requests: status 0
                return new byte[] {0};
        }
    }

    // ---- what a person does at the terminal (the start command's commands) ----

    /** A card swiped through the reader; it answers a waiting check card, else the next one. */
    public synchronized String swipe(Card c) {
        swiped = c;
        return (c.bad ? "an unreadable card swiped" : "card " + c.pan + " (expiry " + c.expiry + ") swiped") + offer();
    }

    public synchronized String insert(Card c) {
        slot = c;
        powered = false;
        selected = 0;
        return "IC card " + c.pan + " in the slot" + offer();
    }

    public synchronized String tap(Card c) {
        field = c;
        return "contactless card " + c.pan + " in the field" + offer();
    }

    public synchronized String remove() {
        boolean any = swiped != null || slot != null || field != null;
        swiped = slot = field = null;
        powered = false;
        selected = 0;
        return any ? "card taken away" : "no card was there";
    }

    /** Digits typed on the keypad, then Enter. */
    public synchronized String keys(String digits) {
        if (keypad == null) {
            typed = digits;
            return digits.length() + " digits typed with no entry open; kept for the next PIN, amount or PBOC";
        }
        byte[] r = keypadAnswer(digits);
        if (r == null) return digits.length() + " digits not accepted (a PIN has 4 to 12 digits, within the asked limits)";
        Later k = keypad;
        keypad = null;
        k.answer(r);
        return k.instr != 0xB1D3 ? "PIN of " + digits.length() + " digits entered; the " + (k.instr == 0xB1D2 ? "PIN" : "PBOC") + " request is answered"
                : "amount " + new java.math.BigDecimal(digits).movePointLeft(2) + " entered; the amount request is answered";
    }

    /** The Cancel key: ends the open entry or the card check. */
    public synchronized String cancel() {
        String cleared = typed != null ? "typed digits cleared" : "nothing was waiting";
        typed = null;
        if (keypad != null) {
            Later k = keypad;
            keypad = null;
            k.answer(k.instr == 0xB1D2 ? new byte[] {1, 0, 0} : k.instr == 0xB1D3 ? new byte[] {1, 0, 0, 0, 0, 0, 0} : pbocResult(null));
            return (k.instr == 0xB1D3 ? "amount" : "PIN") + " entry canceled; the request is answered";
        }
        if (check != null) {
            answerCheck(new byte[] {0});
            return "card check canceled; the request is answered";
        }
        return cleared;
    }

    /** A few lines on what the terminal holds. */
    public synchronized String status() {
        StringBuilder s = new StringBuilder(kind + " " + sn + (check != null ? ", checking for a card" : "")
                + (keypad != null ? ", waiting for keys" : ""));
        s.append("\n  cards: swiped ").append(swiped == null ? "-" : swiped.bad ? "(bad)" : swiped.pan)
                .append(", slot ").append(slot == null ? "-" : slot.pan + (powered ? " (powered)" : ""))
                .append(", field ").append(field == null ? "-" : field.pan);
        s.append("\n  keys:");
        keys.keySet().stream().sorted().forEach(k -> s.append(' ').append(new String[] {"MK", "PIK", "MAK", "TDK"}[k % 4])
                .append(k / 4).append('=').append(HEX.formatHex(checkValue(keys.get(k)), 0, 4)));
        s.append("\n  AIDs ").append(aids.size()).append(", CAPKs ").append(capks.size()).append(", attributes ")
                .append(attributes.keySet());
        for (Received f : files) s.append("\n  file ").append(f.name).append(" type ").append(f.type).append(", ")
                .append(f.data.length).append(" bytes");
        for (byte[] f : firmware) s.append("\n  app/firmware image, ").append(f.length).append(" bytes");
        if (issuerData != null) s.append("\n  second authorisation: ").append(HEX.formatHex(issuerData));
        if (certificate != null) s.append("\n  PK certificate, ").append(certificate.length).append(" bytes");
        if (!screen.isEmpty()) s.append("\n  screen: ").append(String.join(" | ", screen));
        return s.toString();
    }

    // ---- card check ----

    private byte[] checkCard(byte[] b) {
        boolean again = check != null && request != null && check.pid == request.pid; // the same request sent again
        if (!again) stopCheck();
        check = request;
        checkMask = b.length > 0 ? b[0] & 0xff : 7;
        byte[] found = found();
        if (found != null) {
            stopCheck();
            return found;
        }
        int seconds = b.length > 2 ? u16(b, 1) : 0;
        if (!again && seconds > 0) checkTimer = CLOCK.schedule(() -> {
            synchronized (this) {
                answerCheck(new byte[] {0x10});
            }
        }, seconds, TimeUnit.SECONDS);
        return LATER;
    }

    /** The check-card reply for a presented card the check looks for (mask: 1 stripe, 2 IC, 4 contactless), or null. */
    private byte[] found() {
        if ((checkMask & 1) != 0 && swiped != null) {
            Card c = swiped;
            swiped = null;
            if (c.bad) return new byte[] {0x11};
            byte[] t1 = c.track1().getBytes(StandardCharsets.US_ASCII), t2 = c.track2Equivalent(), t3 = nibbles(c.track3().replace('=', 'D'));
            return cat(new byte[] {1}, Arrays.copyOf(c.pan.getBytes(StandardCharsets.US_ASCII), 19), lv2(t1), lv2(t2), lv2(t3),
                    c.expiry.getBytes(StandardCharsets.US_ASCII));
        }
        if ((checkMask & 2) != 0 && slot != null) return new byte[] {2};
        if ((checkMask & 4) != 0 && field != null) return new byte[] {4};
        return null;
    }

    private String offer() {
        if (check == null) return "; no card check waiting";
        byte[] r = found();
        if (r == null) return "; the card check waits for another kind of card";
        answerCheck(r);
        return "; the card check is answered";
    }

    private void answerCheck(byte[] payload) {
        Later c = check;
        stopCheck();
        if (c != null) c.answer(payload);
    }

    private void stopCheck() {
        check = null;
        if (checkTimer != null) checkTimer.cancel(false);
        checkTimer = null;
    }

    // ---- IC and contactless card ----

    private byte[] powerOn(int unit) {
        Card c = unit == 0 ? slot : field;
        if (c == null) return new byte[] {2, 0, 0}; // reset failed: no card
        if (unit == 0) powered = true;
        selected = 0;
        byte[] atr = c.atr();
        return cat(new byte[] {0, (byte) atr.length}, atr, new byte[] {0});
    }

    private byte[] sendApdu(byte[] b) {
        Card c = b.length > 0 && b[0] != 0 ? field : powered ? slot : null;
        if (c == null || b.length < 3) return new byte[] {3};
        byte[] r = apdu(c, Arrays.copyOfRange(b, 3, Math.min(b.length, 3 + u16(b, 1))));
        return cat(new byte[] {0}, lv2(r));
    }

    /** The card's answer to one command APDU, status word included. */
    byte[] apdu(Card c, byte[] a) {
        if (a.length < 4) return sw(0x6700);
        int ins = a[1] & 0xff, p1 = a[2] & 0xff, p2 = a[3] & 0xff;
        byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + (a[4] & 0xff))) : new byte[0];
        byte[] label = LABEL.getBytes(StandardCharsets.US_ASCII);
        switch (ins) {
            case 0xA4: // SELECT by name
                String name = new String(data, StandardCharsets.ISO_8859_1);
                if (p1 == 4 && name.equals("1PAY.SYS.DDF01")) {
                    selected = 1;
                    return ok(tlv("6F", tlv("84", data), tlv("A5", tlv("88", new byte[] {1}))));
                }
                if (p1 == 4 && name.equals("2PAY.SYS.DDF01")) {
                    selected = 2;
                    return ok(tlv("6F", tlv("84", data), tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID), tlv("50", label),
                            tlv("87", new byte[] {1}))))));
                }
                if (p1 == 4 && data.length >= 5 && Arrays.equals(data, Arrays.copyOf(AID, data.length))) {
                    selected = 3;
                    return ok(tlv("6F", tlv("84", AID), tlv("A5", tlv("50", label), tlv("87", new byte[] {1}),
                            tlv("9F38", HEX.parseHex("9F0206")))));
                }
                selected = 0;
                return sw(0x6A82);
            case 0xB2: // READ RECORD p1 of SFI p2 >> 3
                int sfi = p2 >> 3;
                if (selected == 1 && sfi == 1 && p1 == 1)
                    return ok(tlv("70", tlv("61", tlv("4F", AID), tlv("50", label), tlv("87", new byte[] {1}))));
                if (selected == 3 && sfi == 1 && p1 == 1)
                    return ok(tlv("70", tlv("57", c.track2Equivalent()), tlv("5F20", "TEST/CARD".getBytes(StandardCharsets.US_ASCII))));
                if (selected == 3 && sfi == 1 && p1 == 2)
                    return ok(tlv("70", tlv("5A", nibbles(c.pan)), tlv("5F24", nibbles(c.expiry + "31")), tlv("5F34", new byte[] {1})));
                return sw(selected == 0 ? 0x6985 : 0x6A83);
            case 0xA8: // GET PROCESSING OPTIONS: AIP and AFL (SFI 1, records 1-2); contactless: the card data too
                if (selected != 3) return sw(0x6985);
                byte[] aip = {0x7C, 0}, afl = {8, 1, 2, 0};
                if (c != field) return ok(tlv("80", aip, afl));
                return ok(tlv("77", tlv("82", aip), tlv("94", afl), tlv("57", c.track2Equivalent()), tlv("5A", nibbles(c.pan)),
                        tlv("5F24", nibbles(c.expiry + "31"))));
            case 0x84: // GET CHALLENGE
                byte[] challenge = new byte[8];
                random.nextBytes(challenge);
                return ok(challenge);
            case 0xAE: // GENERATE AC: cryptogram over the card number, the data given and the counter
                if (selected != 3) return sw(0x6985);
                byte[] counter = {(byte) (++atc >> 8), (byte) atc};
                // The cryptogram is a SHA-256 hash of data the app can see, with no secret key, so
                // anyone can compute it; an EMV card computes it with a key of its own.
                byte[] ac = Arrays.copyOf(sha("SHA-256", nibbles(c.pan), data, counter), 8);
                return ok(tlv("77", tlv("9F27", new byte[] {(byte) (p1 & 0xC0)}), tlv("9F36", counter), tlv("9F26", ac)));
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] ok(byte[] data) {
        return cat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    /** The card the EMV kernel stand-in reads: the one in the field for a contactless run, else in the slot. */
    synchronized Card presented(boolean rf) {
        return rf ? field : slot != null ? slot : field;
    }

    /** A PIN block of the digits typed on the keypad; null when none were typed. */
    synchronized byte[] typedPinBlock(String pan) {
        String pin = typed;
        typed = null;
        return pin == null ? null : pinBlock(pin, pan);
    }

    // ---- K200: PBOC run by the terminal ----

    private byte[] pboc(byte[] request, Card c) {
        Map<String, byte[]> m = tlvs(request);
        byte[] amount = m == null ? null : m.get("9F02");
        byte[] tail = amount == null ? new byte[0] : tlv("9F02", amount);
        if (kind != Kind.K200 || c == null) return cat(tlv("DF75", new byte[] {3}), tail);
        pbocCard = c;
        pbocTail = tail;
        if (typed != null) {
            byte[] r = pbocResult(typed);
            typed = null;
            return r;
        }
        // its PIN entry waits for the digits, at most the callback timeout (BF72, else the kernel's)
        Later k = keypad = this.request;
        byte[] limit = m == null ? null : m.get("BF72");
        CLOCK.schedule(() -> {
            synchronized (this) {
                if (keypad == k) cancel();
            }
        }, limit != null ? limit[0] & 0xff : ShadowEmvL2.callbackTimeoutSeconds, TimeUnit.SECONDS);
        return LATER;
    }

    /** The K200's PBOC result on its card: approved with the PIN's block, declined with no PIN. */
    private byte[] pbocResult(String pin) {
        return cat(tlv("DF75", new byte[] {(byte) (pin != null ? 1 : 3)}), tlv("57", pbocCard.track2Equivalent()),
                tlv("5A", nibbles(pbocCard.pan)), pin != null ? tlv("DF36", pinBlock(pin, pbocCard.pan)) : new byte[0], pbocTail);
    }

    // ---- keypad ----

    /** The PIN or amount reply for the digits typed, or null when the entry does not take them. */
    private byte[] keypadAnswer(String digits) {
        byte[] b = keypadBody;
        if (keypad.instr == 0x1C05 || keypad.instr == 0x1C08) return digits.length() < 4 || digits.length() > 12 ? null : pbocResult(digits);
        if (keypad.instr == 0xB1D3) {
            if (digits.isEmpty() || digits.length() > 12) return null;
            return cat(new byte[] {0}, nibbles("000000000000".substring(digits.length()) + digits));
        }
        int min = b.length > 2 ? b[2] & 0xff : 0, max = b.length > 3 ? b[3] & 0xff : 0;
        if (digits.length() < Math.max(4, min) || digits.length() > (max >= 4 && max < 12 ? max : 12)) return null;
        String pan = b.length >= 25 ? new String(b, 5, 20, StandardCharsets.US_ASCII).replaceAll("[^0-9]", "") : "";
        byte[] block = pinBlock(digits, pan);
        return cat(new byte[] {0, (byte) (key(keyOwner, 1) != null ? 1 : 0), (byte) block.length}, block);
    }

    /** ISO 9564 format 0 PIN block, encrypted with the PIN key when one is loaded. */
    private byte[] pinBlock(String pin, String pan) {
        byte[] p = nibbles(String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF");
        String a = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        a = "000000000000" + a;
        byte[] q = nibbles("0000" + a.substring(a.length() - 12));
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) block[i] = (byte) (p[i] ^ q[i]);
        byte[] pik = key(keyOwner, 1);
        return pik == null ? block : des(pik, block, true);
    }

    // ---- keys ----

    private byte[] key(int owner, int kind) {
        return keys.get(owner * 4 + kind);
    }

    private static boolean desKey(byte[] k) {
        return k != null && (k.length == 8 || k.length == 16 || k.length == 24);
    }

    private int loadMasterKey(byte[] b) {
        byte[] k = b.length >= 4 ? lv2(b, 2) : null;
        if (!desKey(k) || k.length != u16(b, 2)) return 1;
        keys.put((b[0] & 0xff) * 4, k);
        keyOwner = b[0] & 0xff;
        return 0;
    }

    private int loadEncryptedMasterKey(byte[] b) {
        if (b.length < 5) return 1;
        int len = u16(b, 3);
        if (b.length < 6 + len) return 1;
        byte[] under = key(b[2] & 0xff, 0), cipher = Arrays.copyOfRange(b, 5, 5 + len);
        byte[] cv = Arrays.copyOfRange(b, 6 + len, Math.min(b.length, 6 + len + (b[5 + len] & 0xff)));
        if (under == null || !desKey(cipher)) return 1;
        byte[] k = des(under, cipher, false);
        if (!Arrays.equals(Arrays.copyOf(checkValue(k), cv.length), cv)) return 2;
        keys.put((b[0] & 0xff) * 4, k);
        keyOwner = b[0] & 0xff;
        return 0;
    }

    /** Working keys, each under a master key, checked against their check values: all or none are loaded. */
    private int loadWorkingKeys(byte[] b) {
        if (b.length < 2) return 1;
        int owner = b[0] & 0xff, count = Math.min(b[1] & 0xff, 3);
        for (boolean indexed : new boolean[] {false, true}) { // the master key index byte is optional
            Map<Integer, byte[]> loaded = new HashMap<>();
            int at = 2, result = 0;
            for (int i = 0; i < count && result == 0; i++) {
                if (at + (indexed ? 4 : 3) > b.length) { result = -1; break; }
                int master = indexed ? b[at++] & 0xff : owner, kind = b[at++] & 0xff;
                at++; // algorithm: from the key's length
                int len = b[at++] & 0xff;
                if (at + len >= b.length) { result = -1; break; }
                byte[] cipher = Arrays.copyOfRange(b, at, at + len);
                int cvLen = b[at + len] & 0xff;
                at += len + 1;
                if (at + cvLen > b.length) { result = -1; break; }
                byte[] cv = Arrays.copyOfRange(b, at, at + cvLen);
                at += cvLen;
                byte[] under = key(master, 0);
                if (kind < 1 || kind > 3 || under == null || !desKey(cipher)) result = 1;
                else {
                    byte[] k = des(under, cipher, false);
                    if (!Arrays.equals(Arrays.copyOf(checkValue(k), cv.length), cv)) result = 2;
                    else loaded.put(owner * 4 + kind, k);
                }
            }
            if (result >= 0 && at == b.length) {
                if (result == 0) {
                    keys.putAll(loaded);
                    keyOwner = owner;
                }
                return result;
            }
        }
        return 1;
    }

    /** A key's check value: the encryption of 8 zero bytes (its first 4 bytes are the usual KCV); zeros for no key. */
    private static byte[] checkValue(byte[] k) {
        return k == null ? new byte[8] : des(k, new byte[8], true);
    }

    private byte[] calculateMac(byte[] b) {
        byte[] mak = b.length >= 5 ? key(b[0] & 0xff, 2) : null;
        if (mak == null) return new byte[] {1};
        byte[] text = lv2(b, 3);
        return cat(new byte[] {0, 8}, mac(mak, text), lv2(text));
    }

    private byte[] checkMac(byte[] b) {
        try {
            int at = 3, macLen = b[at++] & 0xff;
            byte[] given = Arrays.copyOfRange(b, at, at + macLen);
            at += macLen;
            at += 2 + u16(b, at); // sign
            byte[] text = lv2(b, at), mak = key(b[0] & 0xff, 2);
            return new byte[] {(byte) (mak != null && macLen > 0 && Arrays.equals(Arrays.copyOf(mac(mak, text), macLen), given) ? 0 : 1)};
        } catch (RuntimeException e) {
            return new byte[] {1};
        }
    }

    private byte[] desByMasterKey(byte[] b) {
        byte[] mk = b.length >= 5 ? key(b[0] & 0xff, 0) : null;
        byte[] text = b.length >= 5 ? lv2(b, 3) : new byte[0];
        int op = b.length > 1 ? b[1] : -1, alg = b.length > 2 ? b[2] : -1;
        if (mk == null || op < 0 || op > 1 || alg < 0 || alg > 1 || text.length == 0 || text.length % 8 != 0) return new byte[] {1};
        return cat(new byte[] {0}, lv2(des(alg == 1 ? Arrays.copyOf(mk, 8) : mk, text, op == 0)));
    }

    private byte[] pkCertificate(byte[] b) {
        if (b.length == 1 && b[0] == 1) {
            try {
                if (pkPair == null) {
                    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                    g.initialize(1024);
                    pkPair = g.generateKeyPair();
                }
            } catch (GeneralSecurityException e) {
                return new byte[] {2};
            }
            return cat(new byte[] {0}, lv2(pkPair.getPublic().getEncoded()));
        }
        if (b.length >= 3 && b[0] == 0 && u16(b, 1) == b.length - 3 && b.length > 3) {
            certificate = Arrays.copyOfRange(b, 3, b.length);
            return new byte[] {0};
        }
        return new byte[] {1};
    }

    /** DES (8-byte key) or 3DES (16 or 24 bytes), ECB. */
    static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            boolean single = key.length == 8;
            Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.length == 16 ? cat(key, Arrays.copyOf(key, 8)) : key, single ? "DES" : "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** ANSI X9.9 CBC-MAC with the key's first half; with a double-length key the last block as X9.19. */
    static byte[] mac(byte[] key, byte[] text) {
        byte[] k1 = Arrays.copyOf(key, 8), padded = Arrays.copyOf(text, Math.max(8, (text.length + 7) / 8 * 8));
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) block[j] ^= padded[i + j];
            block = des(k1, block, true);
        }
        return key.length == 8 ? block : des(k1, des(Arrays.copyOfRange(key, 8, 16), block, false), true);
    }

    // ---- AID, CAPK tables ----

    /** type 1 deletes all; type 2 adds (replacing the entry with the same key tags). 1 = done, 3 = refused. */
    private int table(List<byte[]> table, byte[] b, String... keyTags) {
        if (b.length >= 1 && b[0] == 1) {
            table.clear();
            return 1;
        }
        Map<String, byte[]> m = b.length >= 3 && b[0] == 2 ? tlvs(lv2(b, 1)) : null;
        if (m == null) return 3;
        for (String t : keyTags) if (m.get(t) == null) return 3;
        if (keyTags.length == 2 && m.containsKey("DF02") && m.containsKey("DF04") && m.containsKey("DF03")
                && !Arrays.equals(sha("SHA-1", m.get("9F06"), m.get("9F22"), m.get("DF02"), m.get("DF04")), m.get("DF03")))
            return 3; // the CAPK checksum does not match
        table.removeIf(e -> {
            Map<String, byte[]> o = tlvs(e);
            for (String t : keyTags) if (!Arrays.equals(o.get(t), m.get(t))) return false;
            return true;
        });
        table.add(lv2(b, 1));
        return 1;
    }

    // ---- files, update, display, SN ----

    private byte[] download(byte[] b) {
        int op = b.length > 0 ? b[0] : 0;
        if (op == 1) {
            if (b.length != 30) return downloadReply(1, 0, 1);
            downloadName = new String(b, 5, 20, StandardCharsets.US_ASCII).replace("\0", "");
            downloadSize = (b[25] & 0xff) << 24 | (b[26] & 0xff) << 16 | (b[27] & 0xff) << 8 | (b[28] & 0xff);
            downloadType = b[29] & 0xff;
            download = new ByteArrayOutputStream();
            downloadNext = 1;
            return downloadReply(1, 1, 0);
        }
        if ((op != 2 && op != 3) || b.length < 5) return downloadReply(op, 0, 1);
        int index = u16(b, 1), len = u16(b, 3);
        if (download == null || index != downloadNext) return downloadReply(op, index, 4);
        if (len == 0 || len != b.length - 5 || download.size() + len > downloadSize) { // a block carries data
            download = null;
            return downloadReply(op, index, 1);
        }
        download.write(b, 5, len);
        downloadNext++;
        if (op == 2) return downloadReply(2, index, 0);
        int status = download.size() == downloadSize ? 0 : 1;
        if (status == 0) files.add(new Received(downloadName, downloadType, download.toByteArray()));
        download = null;
        return downloadReply(3, index, status);
    }

    /** 24 bytes: step (1 start, 2 block, 3 last), block index (start: the next one, 1), status, bytes held. */
    private byte[] downloadReply(int step, int index, int status) {
        int n = download == null ? 0 : download.size();
        return Arrays.copyOf(new byte[] {(byte) step, (byte) (index >> 8), (byte) index, (byte) status,
                (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 24);
    }

    private byte[] update(byte[] b) {
        int state = b.length > 0 ? b[0] : 0;
        String code = "00";
        if (b.length < 4 || u16(b, 1) != b.length - 3) code = "01"; // a packet carries data
        else if (state == 1) update = new ByteArrayOutputStream();
        else if ((state != 2 && state != 3) || update == null) code = "04";
        if (code.equals("00")) update.write(b, 3, b.length - 3);
        int n = update == null ? 0 : update.size();
        byte[] info = code.equals("00")
                ? new byte[] {(byte) (state == 3 ? 0x80 : 0), (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : (code.equals("01") ? "bad length" : "bad sequence").getBytes(StandardCharsets.US_ASCII);
        if (code.equals("00") && state == 3) {
            firmware.add(update.toByteArray());
            update = null;
        }
        return cat(new byte[] {(byte) state}, code.getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(info, 20));
    }

    private byte[] showLines(byte[] b) {
        List<String> lines = new ArrayList<>();
        int at = 2;
        for (int i = 0; b.length >= 2 && i < (b[0] & 0xff); i++) {
            if (at + 3 > b.length || at + 3 + (b[at + 2] & 0xff) > b.length) return new byte[] {1};
            lines.add(new String(b, at + 3, b[at + 2] & 0xff, Charset.forName("GB2312")));
            at += 3 + (b[at + 2] & 0xff);
        }
        if (b.length < 2 || at != b.length) return new byte[] {1};
        screen = List.copyOf(lines);
        return new byte[] {0};
    }

    private byte[] setSn(byte[] b) {
        int v = b.length > 0 ? b[0] & 0xff : -1;
        if (v >= 0 && 1 + v < b.length && 2 + v + (b[1 + v] & 0xff) == b.length && b[1 + v] != 0) {
            vendor = new String(b, 1, v, StandardCharsets.US_ASCII);
            sn = new String(b, 2 + v, b[1 + v] & 0xff, StandardCharsets.US_ASCII);
        } else {
            screen = List.of(new String(b, Charset.forName("GB2312")));
        }
        return new byte[] {0};
    }

    // ---- bytes ----

    private static int u16(byte[] b, int at) {
        return at + 1 < b.length ? (b[at] & 0xff) << 8 | (b[at + 1] & 0xff) : 0;
    }

    /** The value of the LL-prefixed field at at (cut to the bytes present). */
    private static byte[] lv2(byte[] b, int at) {
        int from = Math.min(b.length, at + 2);
        return Arrays.copyOfRange(b, from, Math.min(b.length, from + u16(b, at)));
    }

    static byte[] lv2(byte[] v) {
        return cat(new byte[] {(byte) (v.length >> 8), (byte) v.length}, v);
    }

    private static byte[] lv1(byte[] v) {
        return cat(new byte[] {(byte) v.length}, v);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    /** Digits (and hex letters) two to a byte, F-padded. */
    static byte[] nibbles(String digits) {
        return HEX.parseHex(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    static byte[] tlv(String tag, byte[]... value) {
        byte[] v = cat(value);
        byte[] len = v.length < 0x80 ? new byte[] {(byte) v.length} : v.length < 0x100 ? new byte[] {(byte) 0x81, (byte) v.length}
                : new byte[] {(byte) 0x82, (byte) (v.length >> 8), (byte) v.length};
        return cat(HEX.parseHex(tag), len, v);
    }

    /** Whether issuer data approves: its tag 8A, among the well-formed items it starts with, is 00 or "00". */
    static boolean issuerApproved(byte[] issuerData) {
        for (int n = issuerData.length; n > 0; n--) {
            Map<String, byte[]> m = tlvs(Arrays.copyOf(issuerData, n));
            if (m != null) {
                byte[] arc = m.get("8A");
                return arc != null && (Arrays.equals(arc, new byte[] {0}) || Arrays.equals(arc, new byte[] {0x30, 0x30}));
            }
        }
        return false;
    }

    /** Top-level BER-TLV items, tag (upper-case hex) -> value; 00/FF padding skipped; null when malformed. */
    static Map<String, byte[]> tlvs(byte[] b) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0 || b[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tag = i++;
            if ((b[tag] & 0x1F) == 0x1F) while (i < b.length && (b[i++] & 0x80) != 0) ;
            if (i >= b.length) return null;
            String name = HEX.formatHex(b, tag, i).toUpperCase();
            int len = b[i++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 2 || i + n > b.length) return null;
                len = 0;
                for (int k = 0; k < n; k++) len = len << 8 | (b[i++] & 0xff);
            } else if (len == 0x80) return null;
            if (i + len > b.length) return null;
            m.put(name, Arrays.copyOfRange(b, i, i + len));
            i += len;
        }
        return m;
    }

    private static byte[] sha(String algorithm, byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance(algorithm);
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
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
