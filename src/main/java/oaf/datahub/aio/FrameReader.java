/*
 * Rebuilds protocol frames from raw read chunks and posts each complete frame as an
 * EventFrameRead. Incoming chunks are first split where needed and queued, and a single drain then
 * handles them one at a time. A chunk that starts with the head marker and a zero fourth byte
 * opens a frame of known length. Later chunks are appended until that length is reached. The
 * buffer, offset, frame length and processing flag carry state between chunks, so chunks must
 * arrive in order.
 */
package oaf.datahub.aio;

import com.dorvovan.util.ByteUtils;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;

import org.scf4a.EventFrameRead;
import org.scf4a.EventRead;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameReader
{
  /**
   * The first three bytes of a chunk are matched against this marker; a frame start also needs
   * byte 3 to be 0.
   */
  public static final byte[] FRAME_HEAD = { 4, 4, 4 };
  public static final byte[] FRAME_END = { 3 };
  private int offset;
  private byte[] buffer;
  /**
   * True while a drain runs, and set false only when the queue is empty, so a new chunk starts a
   * drain only when none is running.
   */
  private volatile boolean processing = false;
  private LinkedList<EventRead> queue = new LinkedList();
  /**
   * -1 means no frame is open; otherwise it is the total byte count expected in buffer.
   */
  private int frameLength = -1;
  private final Logger logger = LoggerFactory.getLogger("aio.read.l1");

  // frame size from the length field at bytes 6 and 7
  private int readFrameLength(byte[] data)
  {
    // Adds 11 to the length field; for example, a field worth 4 gives 15, the size of the piece
    // split off in onEventBackgroundThread.
    return 11 + ByteUtils.toInt(data[6], data[7]);
  }

  private void processQueue()
  {
    // Takes chunks in arrival order; each call handles one chunk and then recurses for the next.
    EventRead event = this.queue.poll();
    if (event == null)
    {
      this.processing = false;
      return;
    }
    this.processing = true;
    byte[] data = event.getData();
    if ((data != null) && (data.length != 0))
    {
      // A header is honoured only when no frame is open, so a mid-frame chunk that starts with the
      // marker is appended as data.
      if ((data.length >= 15) && (data[0] == FRAME_HEAD[0]) && (data[1] == FRAME_HEAD[1]) && (data[2] == FRAME_HEAD[2]) && (data[3] == 0) && (this.frameLength == -1))
      {
        this.frameLength = readFrameLength(data);
        this.offset = 0;
        // Each frame gets a new buffer, so the array already posted for the previous frame is not
        // overwritten.
        this.buffer = new byte[this.frameLength];
        this.logger.debug("FieldLengthReadL1 Receive BEGIN: length={}.", this.frameLength);
      }
      this.logger.debug("mAdjustedFrameLength = {},\nmResponseDataOffset + data.length = {}", this.frameLength, this.offset + data.length);
      // Chunks are appended only while they fit. With frameLength 15, a 10-byte chunk followed by
      // a 5-byte chunk completes the frame, but a 10-byte chunk followed by an 8-byte chunk sends
      // the second to the error branch.
      if ((this.frameLength != -1) && (this.offset + data.length <= this.frameLength))
      {
        System.arraycopy(data, 0, this.buffer, this.offset, data.length);
        this.offset += data.length;
        if (this.frameLength == this.offset)
        {
          this.logger.debug("FieldLengthReadL1 Receive END");
          // State is reset before posting so the next chunk can open a new frame.
          this.frameLength = -1;
          this.offset = 0;
          EventBus.getDefault().post(new EventFrameRead(this.buffer));
        }
      }
      else
      {
        // A chunk that arrives with no frame open, or that would run past the frame end, is logged
        // and dropped.
        this.logger.error("Received Error Data = \n{}", ByteUtils.toHexDump(data));
      }
    }
    // An empty or null chunk is skipped and the drain goes on with the next one.
    processQueue();
  }

  /**
   * Splits and queues the chunk, then starts a drain if none is running. The event's data must be
   * non-null, because its length is read here.
   */
  public void onEventBackgroundThread(EventRead event)
  {
    if (event != null)
    {
      this.logger.debug("receive read data= \n {}", ByteUtils.toHexString(event.getData()));
      byte[] data = event.getData();
      if (data.length <= 15)
      {
        this.queue.add(event);
      }
      else if (data.length > 15)
      {
        byte[] ackPart;
        byte[] responsePart;
        // an ack frame of 15 bytes can arrive joined to the response data
        if ((data[0] == FRAME_HEAD[0]) && (data[1] == FRAME_HEAD[1]) && (data[2] == FRAME_HEAD[2]) && (data[3] == 0) & data[8] == 1)
        {
          this.logger.debug("onReceive ack and normal response data together.");
          ackPart = new byte[15];
          responsePart = new byte[data.length - 15];
          System.arraycopy(data, 0, ackPart, 0, 15);
          System.arraycopy(data, 15, responsePart, 0, data.length - 15);
          this.queue.add(new EventRead(ackPart));
          this.queue.add(new EventRead(responsePart));
        }
        else
        {
          this.logger.debug("onReceive normal response data.");
          this.queue.add(event);
        }
      }
      if (!this.processing)
        processQueue();
    }
  }
}
