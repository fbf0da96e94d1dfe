/*
 * Checks that FrameReader rebuilds whole frames from the chunks it is handed. Each test feeds
 * EventRead chunks straight into the reader's background handler. Each EventFrameRead the reader
 * posts reaches the frames list through the EventBus registration made before the test. Frames are
 * built by a PackageUtils set to K200, so expected and received arrays can be compared byte for
 * byte. Frames appear in the list in the order the reader posted them.
 */
package oaf.datahub.aio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oaf.datahub.protocol.PackageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.scf4a.EventFrameRead;
import org.scf4a.EventRead;

/** FrameReader turns received chunks into whole frames (Robolectric: EventBus needs the main looper). */
@RunWith(RobolectricTestRunner.class)
public class FrameReaderTest {
    private final List<byte[]> frames = new ArrayList<>();
    private final FrameReader reader = new FrameReader();
    private final PackageUtils packageUtils = new PackageUtils();

    /**
     * EventBus finds this subscriber by the method name onEvent and its parameter type, and calls
     * it on the posting thread, so frames is already filled when read returns.
     */
    public void onEvent(EventFrameRead event) {
        frames.add(event.getData());
    }

    @Before
    public void register() {
        packageUtils.setProtocolType(PackageUtils.ProtocolType.K200);
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // The default EventBus outlives each test instance; without this, the instances of earlier
        // tests would stay subscribed and keep collecting frames.
        EventBus.getDefault().unregister(this);
    }

    private void read(byte[] chunk) {
        // Calls the handler directly on the test thread instead of posting EventRead, so the chunk
        // has been fully handled before the next assertion runs.
        reader.onEventBackgroundThread(new EventRead(chunk));
    }

    private byte[] reply(int pid, int payloadLength) {
        return packageUtils.buildFrame((byte) pid, PackageUtils.GET_BATTERY_CMD, new byte[payloadLength]);
    }

    @Test
    public void frameSplitIntoChunksIsJoined() {
        byte[] frame = reply(1, 10);
        // The first 20 bytes stop short of the end of a frame with a 10-byte payload, so no frame
        // may be posted until the remaining bytes arrive.
        read(Arrays.copyOf(frame, 20));
        assertEquals(0, frames.size());
        read(Arrays.copyOfRange(frame, 20, frame.length));
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void ackJoinedToReplyIsSplit() {
        byte[] ack = packageUtils.buildShortFrame((byte) 3, true);
        byte[] frame = reply(3, 3);
        // The ack and the reply go into one chunk, ack first, so the reader must split at the
        // boundary between them and keep their order.
        byte[] both = Arrays.copyOf(ack, ack.length + frame.length);
        System.arraycopy(frame, 0, both, ack.length, frame.length);
        read(both);
        assertEquals(2, frames.size());
        assertArrayEquals(ack, frames.get(0));
        assertArrayEquals(frame, frames.get(1));
    }

    @Test
    public void chunkWithNoOpenFrameIsDropped() {
        // Bytes that arrive with no frame open must give no frame and must not stop the next real
        // frame from being recognised.
        read(new byte[]{1, 2, 3, 4, 5});
        assertEquals(0, frames.size());
        byte[] frame = reply(4, 0);
        read(frame);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void emptyChunkIsSkippedAndLaterFramesStillCome() {
        read(new byte[0]);
        byte[] frame = reply(5, 0);
        read(frame);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }
}
