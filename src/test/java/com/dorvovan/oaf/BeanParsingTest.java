/*
 * Builds terminal reply frames by hand, passes them to the bean constructors and asserts each
 * decoded field, so the byte layouts the beans expect can be read from the arrays below. Later
 * tests check amount padding and validation, TLV lookup by tag, and the BCD and big-endian
 * helpers.
 */
package com.dorvovan.oaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.OAFParser;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.utils.AmountUtils;
import com.synerio.bluetoothble.qppble.util.AmountFormatter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Reply bytes of the terminal as the beans read them, and the amount rules. */
public class BeanParsingTest {

    /**
     * Strings go in as US-ASCII, byte arrays as they are, and any Integer as one byte (its low 8
     * bits); for example, bytes(0, 2, new byte[]{0x25, 0x42}) gives 00 02 25 42.
     */
    private static byte[] bytes(Object... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) out.writeBytes(((String) p).getBytes(StandardCharsets.US_ASCII));
            else if (p instanceof byte[]) out.writeBytes((byte[]) p);
            else out.write((Integer) p);
        }
        return out.toByteArray();
    }

    @Test
    public void magCardInfoReadsNumberTracksAndExpiry() {
        // Layout traced from the asserts: card type, the 19-digit number, then for each track a
        // two-byte length and its bytes (track 3 is empty), then the expiry text. Track bytes come
        // back as lower-case hex, so 25 42 reads as "2542".
        byte[] reply = bytes(1, "6222021234567890123", 0, 2, new byte[] {0x25, 0x42},
                0, 3, new byte[] {0x62, 0x22, 0x3d}, 0, 0, "2512");
        MagCardInfo info = new MagCardInfo(reply);
        assertEquals(1, info.getCardType());
        assertEquals("6222021234567890123", info.getCardNumber());
        assertEquals("2542", info.getTrack1());
        assertEquals("62223d", info.getTrack2());
        assertEquals(3, info.getLen2());
        assertEquals("", info.getTrack3());
        assertEquals("2512", info.getExpiryDate());

        MagCardInfo icOnly = new MagCardInfo(bytes(2, new byte[20]));
        assertEquals(2, icOnly.getCardType());
        assertEquals("", icOnly.getCardNumber());
        // Track 1 claims 9 bytes but only one follows, so track 1 comes back empty while the
        // number is kept; an 18-digit number on its own yields no number at all.
        MagCardInfo truncated = new MagCardInfo(bytes(1, "6222021234567890123", 0, 9, 1));
        assertEquals("6222021234567890123", truncated.getCardNumber());
        assertEquals("", truncated.getTrack1());
        assertEquals("", new MagCardInfo(bytes(1, "622202123456789012")).getCardNumber());
    }

    @Test
    public void deviceInfoReadsItsFixedFields() {
        // The array holds 116 zeroed bytes, with each field at a fixed offset; the zero padding
        // after each text is not part of the value read.
        byte[] r = new byte[116];
        r[0] = 0;
        // 0xA5 is binary 10100101, the bit string that getDeviceConfig returns, high bit first.
        r[1] = (byte) 0xA5;
        System.arraycopy("SN0001".getBytes(), 0, r, 2, 6);
        System.arraycopy("APP1.2".getBytes(), 0, r, 18, 6);
        System.arraycopy("FW3.4".getBytes(), 0, r, 38, 5);
        System.arraycopy("TERM0001".getBytes(), 0, r, 78, 8);
        r[107] = 2;
        // The random number is read as 8 bytes, so AB followed by seven zero bytes gives
        // "ab00000000000000".
        r[108] = (byte) 0xAB;
        DeviceInfo info = new DeviceInfo(r);
        assertTrue(info.getPersonalized());
        assertEquals("SN0001", info.getSn());
        assertEquals("APP1.2", info.getAppVersion());
        assertEquals("FW3.4", info.getFirmwareVersion());
        assertEquals("TERM0001", info.getTerminalNum());
        assertEquals(2, info.getEncryKeyType());
        assertEquals("ab00000000000000", info.getRandomNum());
        assertEquals("10100101", info.getDeviceConfig());
    }

    @Test
    public void powerOnReadsAtrOrFailureState() {
        // The reply holds the state, ATR length 3, three ATR bytes and the card type; the failed
        // reply has length 0 and still carries the type.
        PowerOnICCardBean ok = new PowerOnICCardBean(new byte[] {0, 3, 0x3B, 0x6E, 0x00, 1});
        assertEquals(0, ok.getState());
        assertEquals("3b6e00", ok.getAtrData());
        assertEquals(1, ok.getIcCardType());
        PowerOnICCardBean failed = new PowerOnICCardBean(new byte[] {5, 0, 2});
        assertEquals(5, failed.getState());
        assertEquals("", failed.getAtrData());
        assertEquals(2, failed.getIcCardType());
    }

    @Test
    public void amountsArePaddedToTwelveDigitsAndChecked() {
        // "12.5" becomes 1250 cents, padded on the left with zeros to 12 digits; 9999999999.99 is
        // the largest amount that passes validation.
        AmountFormatter.getInstance().setAmount("12.5");
        assertEquals("000000001250", AmountFormatter.getInstance().getAmount());
        assertTrue(AmountUtils.isValidAmount("9999999999.99"));
        assertFalse(AmountUtils.isValidAmount("0.00"));
        assertFalse(AmountUtils.isValidAmount("1.234"));
        assertFalse(AmountUtils.isValidAmount("12345678901"));
    }

    @Test
    public void resultTlvIsSearchedByTagNotBySubstring() {
        // "df75" appears inside the 57 value; only the real DF75 item counts.
        String tlv = "5704df750199" + "df750103" + "df3608" + "0102030405060708";
        // Items: 57 with length 4, DF75 with length 1 and value 03, DF36 with length 8. Upper-case
        // "DF75" and lower-case "df36" both match, and a tag that is absent gives an empty string.
        assertEquals("03", OAFParser.getPayload(tlv, "DF75"));
        assertEquals("0102030405060708", OAFParser.getPayload(tlv, "df36"));
        assertEquals("", OAFParser.getPayload(tlv, "9f02"));
        assertEquals("000102", ByteUtils.bcdToString(new byte[] {0, 1, 2, 3}, 0, 2));
        // Big-endian and unsigned: 0xFF << 8 | 0x01 gives 65281.
        assertEquals(0xFF01, ByteUtils.bytesToInt((byte) 0xFF, (byte) 1));
    }
}
