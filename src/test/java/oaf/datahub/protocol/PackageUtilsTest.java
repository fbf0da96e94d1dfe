/*
 * Pins the bytes PackageUtils produces against literal arrays for both protocol types, and checks
 * Checksum.calculate on one known vector. That vector is the reset frame's bytes 3 to 12
 * (0,2,0,0,4,0,2,0x1D,0x08,3), and its result 0x75 0x6B is that frame's last two bytes. So the
 * checksum covers everything after the three leading 4s through the closing 3, and is written
 * right after it.
 */
package oaf.datahub.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.util.Checksum;

import org.junit.Test;

/** Frame layout and checksum of the link protocol. */
public class PackageUtilsTest {
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Each int is cut to its low byte, so values such as 0xAA can be written without casts.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static PackageUtils k200() {
        PackageUtils p = new PackageUtils();
        p.setProtocolType(PackageUtils.ProtocolType.K200);
        return p;
    }

    @Test
    public void checksumVector() {
        byte[] data = bytes(0x00, 0x02, 0x00, 0x00, 0x04, 0x00, 0x02, 0x1D, 0x08, 0x03);
        assertArrayEquals(bytes(0x75, 0x6B), Checksum.calculate(data, 0, data.length));
    }

    @Test
    public void resetFrameMatchesTheFixedOne() {
        byte[] frame = k200().buildFrame((byte) 2, PackageUtils.RESET_CMD, new byte[0]);
        // The pid 2 shows up at index 9, the same place the pid sits in the payload and ack frames
        // below.
        assertArrayEquals(bytes(4, 4, 4, 0, 2, 0, 0, 4, 0, 2, 0x1D, 0x08, 3, 0x75, 0x6B), frame);
    }

    @Test
    public void frameWithPayload() {
        PackageUtils p = new PackageUtils();
        p.setProtocolType(PackageUtils.ProtocolType.K100);
        byte[] frame = p.buildFrame((byte) 7, PackageUtils.GET_BATTERY_CMD, bytes(0xAA, 0xBB, 0xCC));
        byte[] head = bytes(4, 4, 4, 0, 0x00, 0x94, 0, 7, 0, 7, 0x2A, 0x05, 0xAA, 0xBB, 0xCC, 3);
        assertArrayEquals(head, java.util.Arrays.copyOf(frame, 16));
        // The third argument of calculate works as an end index here: bytes 3 to 15 are summed and
        // the two checksum bytes follow at 16 and 17, as in the reset frame.
        assertArrayEquals(Checksum.calculate(frame, 3, 16), java.util.Arrays.copyOfRange(frame, 16, 18));
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC), p.extractPayload(frame));
    }

    @Test
    public void ackFrame() {
        PackageUtils p = k200();
        byte[] ack = p.buildShortFrame((byte) 9, true);
        byte[] head = bytes(4, 4, 4, 0, 2, 0, 0, 4, 1, 9, 0x30, 0x30, 3);
        assertArrayEquals(head, java.util.Arrays.copyOf(ack, 13));
        assertArrayEquals(Checksum.calculate(ack, 3, 13), java.util.Arrays.copyOfRange(ack, 13, 15));
        // The refusing short frame carries 0x30 0x35 at bytes 10 and 11, where the ack carries
        // 0x30 0x30.
        assertArrayEquals(bytes(0x30, 0x35), java.util.Arrays.copyOfRange(p.buildShortFrame((byte) 9, false), 10, 12));
    }

    @Test
    public void ackFrameIsValid() {
        PackageUtils p = k200();
        assertTrue(p.isValidFrame(p.buildShortFrame((byte) 9, true)));
    }
}
