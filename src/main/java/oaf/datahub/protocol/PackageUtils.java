/*
 * Builds and checks the byte frames of the device protocol. Each frame starts with FRAME_HEADER, a
 * zero byte and the two-byte protocol id, then has a length field at offsets 6–7, a flag byte at
 * 8, a command byte at 9 and two action or status bytes at 10–11. The payload starts at 12 and is
 * followed by FRAME_END and a two-byte checksum. setProtocolType must be called first, because
 * both builders and isValidFrame read protocolId.
 */
package oaf.datahub.protocol;

import com.dorvovan.util.ByteUtils;
import com.dorvovan.util.Checksum;

import java.util.concurrent.atomic.AtomicInteger;

public class PackageUtils {
    /**
     * Two-byte command codes; the ones PackageSender uses are posted whole as the header of a
     * HeaderBodyPair.
     */
    public static final byte[] CMD_CHECK_CARD = new byte[]{-47, -47};
    public static final byte[] CMD_CLOSE_CHECK_CARD = new byte[]{-47, -46};
    public static final byte[] CMD_ICC_STATE = new byte[]{-31, 1};
    public static final byte[] CMD_POWER_ON_ICC = new byte[]{-31, 3};
    public static final byte[] CMD_POWER_OFF_ICC = new byte[]{-31, 4};
    public static final byte[] CMD_SEND_APDU = new byte[]{-31, 5};
    public static final byte[] CMD_RESET = new byte[]{-31, 6};
    public static final byte[] CMD_STATUS = new byte[]{-31, 7};
    public static final byte[] CMD_QUERY = new byte[]{-31, 8};
    public static final byte[] CMD_PARAM = new byte[]{-31, 9};
    public static final byte[] CMD_SETUP = new byte[]{-31, 10};
    public static final byte[] GET_DEVICE_INFO_CMD = new byte[]{-15, -47};
    public static final byte[] SET_SN_CMD = new byte[]{42, 1};
    public static final byte[] GET_SN_CMD = new byte[]{42, 2};
    public static final byte[] CMD_SLOT_2 = new byte[]{42, 3};
    public static final byte[] CMD_SLOT_3 = new byte[]{42, 4};
    public static final byte[] GET_BATTERY_CMD = new byte[]{42, 5};
    public static final byte[] CMD_SLOT_4 = new byte[]{42, 6};
    public static final byte[] CMD_SLOT_5 = new byte[]{42, 7};
    public static final byte[] CMD_SLOT_6 = new byte[]{42, 8};
    public static final byte[] CMD_SLOT_7 = new byte[]{42, 9};
    public static final byte[] GET_HW_VERSION_CMD = new byte[]{42, 10};
    public static final byte[] SEND_DATA_CMD = new byte[]{42, 11};
    public static final byte[] CMD_SLOT_8 = new byte[]{42, 12};
    public static final byte[] AUTH_CMD = new byte[]{42, 13};
    public static final byte[] CMD_IC_TRACK = new byte[]{42, 15};
    public static final byte[] CHECK_KEY_CMD = new byte[]{42, 14};
    public static final byte[] CMD_SLOT_11 = new byte[]{42, 16};
    public static final byte[] GET_PSAMNO_CMD = new byte[]{42, 17};
    public static final byte[] GETMAC_CMD = new byte[]{42, 18};
    public static final byte[] CMD_SLOT_14 = new byte[]{42, 19};
    public static final byte[] GET_DATE_TIME_CMD = new byte[]{29, 5};
    public static final byte[] RESET_CMD = new byte[]{29, 8};
    public static final byte[] SHOW_MULTI_LINE_CMD = new byte[]{-95, -40};
    public static final byte[] UPDATE_APP_FIRMWARE_CMD = new byte[]{29, 9};
    public static final byte[] DOWNLOAD_FILE_CMD = new byte[]{31, -45};
    public static final byte[] PBOC_SET_PUBLIC_KEY_CMD = new byte[]{28, 1};
    public static final byte[] PBOC_SET_AID_CMD = new byte[]{28, 2};
    public static final byte[] UPDATE_MASTER_KEY_CMD = new byte[]{-15, -42};
    public static final byte[] UPDATE_ENC_MASTER_KEY_CMD = new byte[]{-15, -38};
    public static final byte[] UPDATE_WORKING_KEY_CMD = new byte[]{-15, -41};
    public static final byte[] CHECK_MAC_CMD = new byte[]{-15, -40};
    public static final byte[] SET_PK_CERTIFICATE_CMD = new byte[]{-15, -46};
    public static final byte[] CMD_DES_BY_TMS_KEY = new byte[]{-15, -37};
    public static final byte[] CMD_PBOC_START = new byte[]{28, 5};
    public static final byte[] CMD_PBOC_SECOND_AUTHORIZE = new byte[]{28, 6};
    public static final byte[] CMD_PBOC_END = new byte[]{28, 7};
    public static final byte[] CMD_QPBOC_START = new byte[]{28, 8};
    public static final byte[] CMD_PBOC_SET_TERMINAL = new byte[]{28, 3};
    public static final byte[] CMD_CALCULATE_MAC = new byte[]{-15, -43};
    public static final byte[] CMD_INPUT_PIN = new byte[]{-79, -46};
    public static final byte[] CMD_INPUT_AMOUNT = new byte[]{-79, -45};
    /**
     * Written at offsets 0–2 by both builders and required there by isValidFrame.
     */
    public static final byte[] FRAME_HEADER = new byte[]{4, 4, 4};
    public static final byte[] FRAME_END = new byte[]{3};
    /**
     * Status pair written at offsets 10–11 of a short frame: OK when result is true, ERROR
     * otherwise.
     */
    public static final byte[] STATUS_OK = new byte[]{48, 48};
    public static final byte[] STATUS_ERROR = new byte[]{48, 53};
    /**
     * Bounds for a flag-1 frame's offsets 10–11: byte 10 must equal MIN_SUBCODE[0] and byte 11
     * must lie in MIN_SUBCODE[1]..MAX_SUBCODE[1] inclusive, so STATUS_OK and STATUS_ERROR both
     * pass.
     */
    private static final byte[] MIN_SUBCODE = new byte[]{48, 48};
    private static final byte[] MAX_SUBCODE = new byte[]{48, 57};
    /**
     * Written at offsets 4–5; setProtocolType picks one, and isValidFrame rejects frames carrying
     * the other.
     */
    private static final byte[] PROTOCOL_K100_ID = new byte[]{0, -108};
    private static final byte[] PROTOCOL_K200_ID = new byte[]{2, 0};
    /**
     * Null until setProtocolType runs, so building a frame before that, or validating one that
     * gets past the header checks, throws NullPointerException.
     */
    private byte[] protocolId;
    private final AtomicInteger sequenceCounter = new AtomicInteger();

    public PackageUtils() {
    }

    /**
     * Reads the length field at offsets 6–7 and subtracts 4, the amount buildFrame adds to
     * data.length when it fills that field; a field below 4 gives a negative result, which
     * extractPayload rejects.
     */
    public int getPayloadLength(byte[] frame) {
        return ByteUtils.bytesToInt(frame[6], frame[7]) - 4;
    }

    /**
     * Passing null throws NullPointerException from the switch; otherwise it sets the id used by
     * the builders and isValidFrame.
     */
    public void setProtocolType(ProtocolType protocol) {
        switch(protocol) {
            case K100:
                this.protocolId = PROTOCOL_K100_ID;
                break;
            case K200:
                this.protocolId = PROTOCOL_K200_ID;
        }

    }

    /**
     * Recomputes the checksum over the whole payload array and compares only its first two bytes
     * with the first two of the given array.
     */
    public boolean isChecksumValid(byte[] payload, byte[] calcCheckNumberBytes) {
        byte[] checkNumberBytes = Checksum.calculate(payload, 0, payload.length);
        return checkNumberBytes[0] == calcCheckNumberBytes[0] && checkNumberBytes[1] == calcCheckNumberBytes[1];
    }

    /**
     * Produces a fixed 15-byte frame with no payload: length field 4, flag 1, the command at 9,
     * STATUS_OK or STATUS_ERROR at 10–11, FRAME_END at 12, and the checksum of offsets 3–12 at
     * 13–14.
     */
    public byte[] buildShortFrame(byte command, boolean result) {
        byte[] frame = new byte[15];
        frame[0] = FRAME_HEADER[0];
        frame[1] = FRAME_HEADER[1];
        frame[2] = FRAME_HEADER[2];
        frame[3] = 0;
        frame[4] = this.protocolId[0];
        frame[5] = this.protocolId[1];
        frame[6] = 0;
        frame[7] = 4;
        frame[8] = 1;
        frame[9] = command;
        if (result) {
            frame[10] = STATUS_OK[0];
            frame[11] = STATUS_OK[1];
        } else {
            frame[10] = STATUS_ERROR[0];
            frame[11] = STATUS_ERROR[1];
        }

        frame[12] = FRAME_END[0];
        byte[] check = Checksum.calculate(frame, 3, 13);
        frame[13] = check[0];
        frame[14] = check[1];
        return frame;
    }

    /**
     * Example: 3 data bytes give an 18-byte buffer, with the length field 7 stored as bytes 0 and
     * 7, data at 12–14, FRAME_END at 15 and the checksum at 16–17; the flag byte is 0, and action
     * must hold at least two bytes.
     */
    public byte[] buildFrame(byte command, byte[] action, byte[] data) {
        int length = data.length + 4;
        // The field keeps only the low 16 bits, high byte first, so it is exact only while
        // data.length is at most 65531.
        byte[] len = new byte[]{(byte)((short)length >> 8 & 255), (byte)(length & 255)};
        byte[] buffer = new byte[data.length + 15];
        buffer[0] = FRAME_HEADER[0];
        buffer[1] = FRAME_HEADER[1];
        buffer[2] = FRAME_HEADER[2];
        buffer[3] = 0;
        buffer[4] = this.protocolId[0];
        buffer[5] = this.protocolId[1];
        buffer[6] = len[0];
        buffer[7] = len[1];
        buffer[8] = 0;
        buffer[9] = command;
        buffer[10] = action[0];
        buffer[11] = action[1];
        System.arraycopy(data, 0, buffer, 12, data.length);
        // index first points at the end marker slot and then one past it, which is the end value
        // passed to the checksum.
        int index = 12 + data.length;
        ++index;
        buffer[index - 1] = FRAME_END[0];
        // checksum covers everything after the header up to the end marker
        byte[] checks = Checksum.calculate(buffer, 3, index);
        // After this write, index sits on the last byte, buffer.length - 1.
        buffer[index++] = checks[0];
        buffer[index] = checks[1];
        return buffer;
    }

    /**
     * Does not check header, protocol or checksum. Example: a 17-byte frame for which
     * getPayloadLength gives 3 fits within 17 - 12 = 5 and returns bytes 12–14.
     */
    public byte[] extractPayload(byte[] frame) {
        if (frame.length < 12) {
            throw new IllegalArgumentException("frame too short: " + frame.length);
        }
        int length = this.getPayloadLength(frame);
        if (length < 0 || length > frame.length - 12) {
            throw new IllegalArgumentException("invalid payload length: " + length);
        }
        byte[] data = new byte[length];
        System.arraycopy(frame, 12, data, 0, length);
        return data;
    }

    /**
     * Returns a boxed Boolean that is never null. Flag-0 frames, the kind buildFrame makes, pass
     * on header, zero byte and protocol id alone; flag-1 frames also need a valid action pair and
     * a checksum match.
     */
    public Boolean isValidFrame(byte[] frame) {
        if (frame == null || frame.length < 13) {
            return false;
        } else if (!(frame[0] == FRAME_HEADER[0] && frame[1] == FRAME_HEADER[1] && frame[2] == FRAME_HEADER[2])) {
            return false;
        } else if (frame[3] != 0) {
            return false;
        } else if (frame[4] != this.protocolId[0] || frame[5] != this.protocolId[1]) {
            return false;
        } else if (frame[8] != 1 && frame[8] != 0) {
            return false;
        } else {
            if (frame[8] == 1) {
                byte[] action = new byte[]{frame[10], frame[11]};
                // Only the ten bytes at offsets 3–12 are checksummed and compared with the frame's
                // last two bytes, which is the span of a 15-byte short frame; any longer body is
                // not covered.
                byte[] payload = new byte[10];
                System.arraycopy(frame, 3, payload, 0, 10);
                byte[] checks = new byte[]{frame[frame.length - 2], frame[frame.length - 1]};
                if (action[0] != MIN_SUBCODE[0] || action[1] < MIN_SUBCODE[1] || action[1] > MAX_SUBCODE[1]) {
                    return false;
                }

                if (!this.isChecksumValid(payload, checks)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Selects the protocol id through setProtocolType.
     */
    public static enum ProtocolType {
        K100,
        K200
    }
}
