/*
 * Stand-in of the SmartPOS native driver (the DDI of the G870S), which these machines lack: the
 * calls the code makes, in plain Java, on a terminal whose cards and keys a run sets through
 * Ddi.Host (the start command's "pos" commands).
 *
 * Return codes: 0 done; -1 no card, no key, nothing yet; -2 device not open; -3 no key pressed yet;
 * -5 cancelled; -6 bad parameter; -8 magstripe: no data.
 *
 * Magstripe: a swipe while the reader is open is buffered (ddi_mag_clear drops it); one made while
 * it is closed waits for the next read. The callers disagree on the empty read: sp.CardAPI polls
 * on -1 and fails on any other code, MagcardManual870SActivity polls on -8 (and on any other code
 * but 0 and -2, 101 times at most). The stand-in reads ddi_mag_clear as arming the reader: an armed
 * reader reports -1 until a swipe, one only opened reports -8. sp.CardAPI opens and clears;
 * MagcardManual870SActivity only opens.
 *
 * Card slots: 0 IC (pos insert), 1-3 PSAM (a SAM sits in slot 1), 4 the contactless field (pos
 * tap). A powered card answers SELECT of 1PAY.SYS.DDF01, 2PAY.SYS.DDF01 or its AID
 * A000000333010101 with its FCI (else 6A82), GET CHALLENGE with 8 random bytes, READ RECORD 1 with
 * tags 57, 5A and 5F24 (other records 6A83), other commands with 6D00; all with their status word.
 *
 * Keys: area 0 holds master keys, area 1 working keys, by index; a key of 8 bytes is DES, of 16 or
 * 24 bytes 3DES (ECB, no padding), whatever algorithm the caller names. Encryption and PIN blocks
 * take the working key of the index, else the master key. ddi_innerkey_decrypt keeps its result as
 * the temporary key, which ddi_innerkey_ioctl_tkey_encrypt uses and ddi_innerkey_ioctl_tkey_inject
 * stores. PIN blocks are ISO 9564 format 0 (XORed with the PAN block when one is given).
 *
 * Printer: takes density, line spacing, feeds and 1-bit BMP files, and reports itself busy (2) for
 * a moment after each job.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.model.DoubleBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Ddi {
    private static final byte[] AID = hex("A000000333010101");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char ENTER = '\r', CANCEL = 'x';

    /** A card: its number and expiry (YYMM). */
    static final class Card {
        final String pan, expiry;

        Card(String pan, String expiry) {
            this.pan = pan;
            this.expiry = expiry;
        }

        String track1() {
            return "B" + pan + "^TEST/CARD^" + expiry + "2010000000000";
        }

        String track2() {
            return pan + "=" + expiry + "201" + "0".repeat(Math.max(0, 29 - pan.length()));
        }

        String track3() {
            return "99" + pan + "=1561560000000000" + expiry + "0000000000";
        }

        byte[] atr() {
            return cat(hex("3B680000"), Arrays.copyOf(nibbles(pan + "FFFFFFFFFFFFFFFF"), 8));
        }
    }

    private static final Card SAM = new Card("9156000014010001", "9912");

    private static Card swiped, buffered;
    private static boolean magOpen, magArmed;
    private static final Card[] slots = new Card[5];
    private static final boolean[] open = new boolean[5], powered = new boolean[5];
    private static final Deque<Character> typed = new ArrayDeque<>();
    private static final StringBuilder pin = new StringBuilder();
    private static boolean pinInput;
    private static int pinMax;
    private static final Map<Integer, byte[]> keys = new HashMap<>();
    private static byte[] tempKey;
    private static boolean keysOpen, printerOpen;
    private static int density = 1, lineSpacing, printedLines, fed;
    private static long busyUntil;
    private static final List<String> jobs = new ArrayList<>();

    static {
        Host.reset();
    }

    public Ddi() {
    }

    public static synchronized int ddi_ddi_sys_init() {
        return 0;
    }

    // ---- magstripe reader

    public static synchronized int ddi_mag_open() {
        magOpen = true;
        magArmed = false;
        return 0;
    }

    public static synchronized int ddi_mag_close() {
        magOpen = magArmed = false;
        buffered = null;
        return 0;
    }

    public static synchronized int ddi_mag_clear() {
        if (!magOpen) return -2;
        buffered = null;
        magArmed = true;
        return 0;
    }

    public static synchronized int ddi_mag_read(byte[] tk1, byte[] tk2, byte[] tk3) {
        if (!magOpen) return -2;
        if (buffered == null) {
            buffered = swiped;
            swiped = null;
        }
        if (buffered == null) return magArmed ? -1 : -8;
        Card c = buffered;
        buffered = null;
        return track(tk1, c.track1()) | track(tk2, c.track2()) | track(tk3, c.track3());
    }

    private static int track(byte[] buffer, String track) {
        if (buffer == null || buffer.length <= track.length()) return -6;
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(track.getBytes(StandardCharsets.US_ASCII), 0, buffer, 0, track.length());
        return 0;
    }

    // ---- IC and PSAM slots (4: the contactless card)

    public static synchronized int ddi_iccpsam_open(int slot) {
        if (slot < 0 || slot > 4) return -6;
        open[slot] = true;
        return 0;
    }

    public static synchronized int ddi_iccpsam_close(int slot) {
        if (slot < 0 || slot > 4) return -6;
        open[slot] = powered[slot] = false;
        return 0;
    }

    public static synchronized int ddi_iccpsam_get_status(int slot) {
        if (slot < 0 || slot > 4) return -6;
        return slots[slot] == null ? 1 : powered[slot] ? 3 : 2;
    }

    public static synchronized int ddi_iccpsam_poweron(int slot, byte[] atrOut) {
        if (slot < 0 || slot > 4) return -6;
        if (!open[slot]) return -2;
        if (slots[slot] == null) return -1;
        byte[] atr = slots[slot].atr();
        if (atrOut == null || atrOut.length <= atr.length) return -6;
        atrOut[0] = (byte) atr.length;
        System.arraycopy(atr, 0, atrOut, 1, atr.length);
        powered[slot] = true;
        return 0;
    }

    public static synchronized int ddi_iccpsam_poweroff(int slot) {
        if (slot < 0 || slot > 4) return -6;
        powered[slot] = false;
        return 0;
    }

    public static synchronized int ddi_iccpsam_exchange_apdu(int slot, byte[] cmd, int cmdLen, byte[] resp, int[] respLen, int respMax) {
        if (slot < 0 || slot > 4) return -6;
        return open[slot] ? exchange(slot, cmd, cmdLen, resp, respLen, respMax) : -2;
    }

    private static int exchange(int slot, byte[] cmd, int cmdLen, byte[] resp, int[] respLen, int respMax) {
        if (slots[slot] == null || !powered[slot]) return -1;
        if (cmd == null || cmdLen < 4 || cmdLen > cmd.length) return -6;
        byte[] answer = apdu(slots[slot], Arrays.copyOf(cmd, cmdLen));
        if (answer.length > respMax || answer.length > resp.length) return -6;
        System.arraycopy(answer, 0, resp, 0, answer.length);
        respLen[0] = answer.length;
        return 0;
    }

    /** The card's answer to a command APDU, status word included. */
    private static byte[] apdu(Card c, byte[] a) {
        byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + (a[4] & 0xff))) : new byte[0];
        switch (a[1] & 0xff) {
            case 0xA4:
                String name = new String(data, StandardCharsets.ISO_8859_1);
                boolean known = name.equals("1PAY.SYS.DDF01") || name.equals("2PAY.SYS.DDF01")
                        || data.length >= 5 && Arrays.equals(data, Arrays.copyOf(AID, data.length));
                if (!known) return hex("6A82");
                return cat(tlv("6F", tlv("84", data), tlv("A5", tlv("50", "PBOC DEBIT".getBytes(StandardCharsets.US_ASCII)),
                        tlv("87", new byte[] {1}))), hex("9000"));
            case 0x84:
                byte[] challenge = new byte[8];
                RANDOM.nextBytes(challenge);
                return cat(challenge, hex("9000"));
            case 0xB2:
                if (a[2] != 1) return hex("6A83");
                return cat(tlv("70", tlv("57", nibbles(c.track2().replace('=', 'D'))), tlv("5A", nibbles(c.pan)),
                        tlv("5F24", nibbles(c.expiry + "31"))), hex("9000"));
            default:
                return hex("6D00");
        }
    }

    // ---- contactless reader (the card in slot 4)

    public static synchronized int ddi_rf_open() {
        open[4] = true;
        return 0;
    }

    public static synchronized int ddi_rf_close() {
        open[4] = powered[4] = false;
        return 0;
    }

    public static synchronized int ddi_rf_poweron(int cardTypes) {
        if (!open[4]) return -2;
        return slots[4] == null ? -1 : 0;
    }

    public static synchronized int ddi_rf_get_status() {
        if (!open[4]) return -2;
        return ddi_iccpsam_get_status(4);
    }

    public static synchronized int ddi_rf_activate() {
        if (slots[4] == null) return -1;
        powered[4] = true;
        return 0;
    }

    public static synchronized int ddi_rf_poweroff() {
        powered[4] = false;
        return 0;
    }

    public static synchronized int ddi_rf_exchange_apdu(byte[] cmd, int cmdLen, byte[] resp, int[] respLen, int respMax) {
        return exchange(4, cmd, cmdLen, resp, respLen, respMax);
    }

    // ---- PIN pad

    public static synchronized int ddi_pin_input(int minLen, int maxLen, int timeoutSec, int mode) {
        if (maxLen < minLen || maxLen > 12) return -6;
        pin.setLength(0);
        pinInput = true;
        pinMax = maxLen;
        return 0;
    }

    public static synchronized int ddi_pin_input_press(byte[] keyOut) {
        if (!pinInput) return -2;
        Character k = typed.poll();
        if (k == null) return -3;
        if (k == CANCEL) {
            pinInput = false;
            return -5;
        }
        if (k == ENTER) {
            pinInput = false;
            keyOut[0] = 0x0D;
            return 0;
        }
        if (pin.length() >= pinMax) return -3;
        pin.append(k);
        keyOut[0] = 0x2A;
        return 0;
    }

    public static synchronized int ddi_pin_getonlinepinblock(int mode, int keyIndex, int panLen, byte[] panBlock, byte[] pinBlockOut) {
        byte[] key = key(keyIndex);
        if (key == null) return -1;
        byte[] block = Arrays.copyOf(hex(String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF"), 8);
        for (int i = 0; panBlock != null && i < 8 && i < panBlock.length; i++) block[i] ^= panBlock[i];
        System.arraycopy(ecb(key, Cipher.ENCRYPT_MODE, block), 0, pinBlockOut, 0, 8);
        return 0;
    }

    // ---- key store

    public static synchronized int ddi_innerkey_open() {
        keysOpen = true;
        return 0;
    }

    public static synchronized int ddi_innerkey_close() {
        keysOpen = false;
        return 0;
    }

    public static synchronized int ddi_innerkey_inject(int area, int index, byte[] key) {
        if (!keysOpen) return -2;
        if (key == null || key.length != 8 && key.length != 16 && key.length != 24) return -6;
        keys.put(area * 1000 + index, key.clone());
        return 0;
    }

    public static synchronized int ddi_innerkey_encrypt(int alg, int index, int len, byte[] in, byte[] out) {
        return crypt(key(index), Cipher.ENCRYPT_MODE, len, in, out);
    }

    public static synchronized int ddi_innerkey_decrypt(int alg, int index, int len, byte[] in, byte[] out) {
        byte[] plain = new byte[Math.max(len, 0)];
        int ret = crypt(keys.get(index), Cipher.DECRYPT_MODE, len, in, plain);
        if (ret == 0) tempKey = plain;
        return ret;
    }

    public static synchronized int ddi_innerkey_ioctl_tkey_encrypt(DoubleBuffer io) {
        byte[] out = new byte[Math.max(io.getSize(), 0)];
        int ret = crypt(tempKey, Cipher.ENCRYPT_MODE, io.getSize(), io.getBuffer1(), out);
        if (ret == 0) io.setBuffer2(out);
        return ret;
    }

    public static synchronized int ddi_innerkey_ioctl_tkey_inject(int area, int index) {
        if (!keysOpen) return -2;
        if (tempKey == null || tempKey.length != 8 && tempKey.length != 16 && tempKey.length != 24) return -1;
        keys.put(area * 1000 + index, tempKey);
        return 0;
    }

    private static byte[] key(int index) {
        byte[] k = keys.get(1000 + index);
        return k != null ? k : keys.get(index);
    }

    private static int crypt(byte[] key, int mode, int len, byte[] in, byte[] out) {
        if (!keysOpen) return -2;
        if (key == null) return -1;
        if (len <= 0 || len % 8 != 0 || in == null || in.length < len || out == null || out.length < len) return -6;
        System.arraycopy(ecb(key, mode, Arrays.copyOf(in, len)), 0, out, 0, len);
        return 0;
    }

    private static byte[] ecb(byte[] key, int mode, byte[] data) {
        boolean des = key.length == 8;
        try {
            Cipher c = Cipher.getInstance(des ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key.length == 16 ? cat(key, Arrays.copyOf(key, 8)) : key, des ? "DES" : "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- thermal printer

    public static synchronized int ddi_thmprn_open() {
        printerOpen = true;
        return 0;
    }

    public static synchronized int ddi_thmprn_close() {
        printerOpen = false;
        return 0;
    }

    public static synchronized int ddi_thmprn_get_status() {
        return System.currentTimeMillis() < busyUntil ? 2 : 0;
    }

    public static synchronized int ddi_thmprn_ioctl(int cmd, int value, int arg) {
        if (!printerOpen) return -2;
        if (cmd == 1 && value >= 0 && value <= 2) density = value;
        else if (cmd == 2 && value >= 0 && value <= 15) lineSpacing = value;
        else return -6;
        return 0;
    }

    public static synchronized int ddi_thmprn_feed_paper(int steps) {
        if (!printerOpen) return -2;
        if (steps < 0) return -6;
        fed += steps;
        busyUntil = System.currentTimeMillis() + 50;
        return 0;
    }

    /** Prints the 1-bit BMP file at the path: a BITMAPINFOHEADER file, one dot line per row. */
    public static synchronized int ddi_thmprn_print_oneBitBMPImage(byte[] path, int pathLen) {
        if (!printerOpen) return -2;
        String file = new String(path, 0, pathLen, StandardCharsets.UTF_8);
        byte[] bmp;
        try {
            bmp = Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            return -1;
        }
        if (bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || le(bmp, 28, 2) != 1) return -6;
        int width = le(bmp, 18, 4), height = Math.abs(le(bmp, 22, 4)), rows = le(bmp, 10, 4) + (width + 31) / 32 * 4 * height;
        if (width <= 0 || width > 384 || rows > bmp.length) return -6;
        printedLines += height;
        jobs.add("bitmap " + width + "x" + height + " (" + file + ")");
        busyUntil = System.currentTimeMillis() + 100;
        return 0;
    }

    public static synchronized int ddi_thmprn_test() {
        printedLines += 240;
        jobs.add("self-test page");
        busyUntil = System.currentTimeMillis() + 100;
        return 0;
    }

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[off + i] & 0xff);
        return v;
    }

    // ---- byte helpers

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] nibbles(String digits) {
        return hex(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] tlv(String tag, byte[]... value) {
        byte[] v = cat(value);
        return cat(hex(tag), v.length < 0x80 ? new byte[] {(byte) v.length} : new byte[] {(byte) 0x81, (byte) v.length}, v);
    }

    /** What a run does to the terminal: presents cards, types keys; what it printed. */
    public static final class Host {
        public static final String PAN = "6222021234567890123", EXPIRY = "2512";

        private Host() {
        }

        /** Swipes a card: the open reader buffers it, else the next read gets it. */
        public static void swipe(String pan, String expiry) {
            synchronized (Ddi.class) {
                if (magOpen) buffered = new Card(pan, expiry);
                else swiped = new Card(pan, expiry);
            }
        }

        /** Puts a card in a slot (0 the IC slot, 1-3 PSAM, 4 the contactless field); it stays until removed. */
        public static void insert(int slot, String pan, String expiry) {
            synchronized (Ddi.class) {
                slots[slot] = new Card(pan, expiry);
                powered[slot] = false;
            }
        }

        public static void insert(String pan, String expiry) {
            insert(0, pan, expiry);
        }

        /** Puts a SAM in a PSAM slot (1-3). */
        public static void psam(int slot) {
            insert(slot, SAM.pan, SAM.expiry);
        }

        public static void tap(String pan, String expiry) {
            insert(4, pan, expiry);
        }

        /** Number and expiry of the card in the IC slot, or in the field for a contactless run; null when none. */
        public static String[] presented(boolean rf) {
            synchronized (Ddi.class) {
                Card c = slots[rf ? 4 : 0] != null ? slots[rf ? 4 : 0] : slots[4];
                return c == null ? null : new String[] {c.pan, c.expiry};
            }
        }

        /** Takes the cards of the IC slot and the contactless field away. */
        public static void remove() {
            synchronized (Ddi.class) {
                slots[0] = slots[4] = null;
                powered[0] = powered[4] = false;
            }
        }

        /** Types digits, then Enter, on the PIN pad. */
        public static void keys(String digits) {
            synchronized (Ddi.class) {
                for (char c : digits.toCharArray()) typed.add(c);
                typed.add(ENTER);
            }
        }

        public static void cancel() {
            synchronized (Ddi.class) {
                typed.add(CANCEL);
            }
        }

        /** What the printer got: its settings, paper fed, dot lines printed and each job. */
        public static String printed() {
            synchronized (Ddi.class) {
                return "density " + density + ", line spacing " + lineSpacing + ", fed " + fed + ", " + printedLines
                        + " dot lines" + (jobs.isEmpty() ? "" : ": " + String.join("; ", jobs));
            }
        }

        /** The cards in its slots and the keys it holds (area:index). */
        public static String status() {
            synchronized (Ddi.class) {
                StringBuilder s = new StringBuilder("magstripe " + (magOpen ? "open" : "closed"));
                for (int i = 0; i < 5; i++)
                    s.append(", slot ").append(i).append(slots[i] == null ? " empty" : " " + slots[i].pan + (powered[i] ? " (powered)" : ""));
                s.append(keys.isEmpty() ? ", no keys" : ", keys (area:index)");
                keys.keySet().stream().sorted().forEach(k -> s.append(' ').append(k / 1000).append(':').append(k % 1000));
                return s.toString();
            }
        }

        /** A terminal as shipped: a SAM in PSAM slot 1, no other card, no keys, nothing printed. */
        public static void reset() {
            synchronized (Ddi.class) {
                swiped = buffered = null;
                magOpen = magArmed = pinInput = keysOpen = printerOpen = false;
                Arrays.fill(slots, null);
                Arrays.fill(open, false);
                Arrays.fill(powered, false);
                slots[1] = SAM;
                typed.clear();
                pin.setLength(0);
                keys.clear();
                tempKey = null;
                density = 1;
                lineSpacing = printedLines = fed = 0;
                busyUntil = 0;
                jobs.clear();
            }
        }
    }
}
