/*
 * Writer for stream links. setData keeps the bytes, and write sends them to the output stream,
 * posting EventWriteSuccess, or on IOException posting EventWriteFailure and returning false.
 * setStream and setData must be called before write. handleReset passes reset data to a
 * DataWriteTask started on a new thread.
 */
package oaf.datahub.aio;

import com.dorvovan.util.ByteUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;

import oaf.datahub.protocol.PackageUtils;

import org.scf4a.EventWriteFailure;
import org.scf4a.EventWriteSuccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamWriter
  implements Writer
{
  OutputStream outputStream;
  private byte[] data;
  Logger logger = LoggerFactory.getLogger("aio.write.l0.stream");

  public void setStream(OutputStream outputStream)
  {
    this.outputStream = outputStream;
  }

  @Override
  public void setData(byte[] data)
  {
    // Keeps the caller's array itself, so changes made to it before write are what gets sent.
    this.data = data;
    this.logger.info("post data:" + ByteUtils.toHexString(data));
  }

  @Override
  public boolean write()
  {
    try
    {
      this.outputStream.write(this.data);
      // Posted as soon as write returns; the stream is not flushed here.
      EventBus.getDefault().post(new EventWriteSuccess());
      return true;
    }
    catch (IOException e)
    {
      this.logger.error("OutputStreamWriteL0", e);
      EventBus.getDefault().post(new EventWriteFailure());
    }
    return false;
  }

  /**
   * Needs at least 2 bytes; only the RESET_CMD prefix starts the write task on its own thread.
   */
  public void handleReset(byte[] data)
  {
    this.logger.info("reset Mpos instruction {} ", ByteUtils.toHexDump(data));
    if ((data[0] == PackageUtils.RESET_CMD[0]) && (data[1] == PackageUtils.RESET_CMD[1]))
      new Thread(new DataWriteTask(this)).start();
  }
}
