/*
 * Runnable that writes a fixed 15-byte frame directly to the GattWriter's characteristic and gatt,
 * bypassing GattWriter.write and its write-type setting. It posts EventWriteDone or
 * EventWriteFailure depending on the write result. Any exception, for example from an unset gatt
 * or characteristic, is logged and reported as EventWriteFailure.
 */
package oaf.datahub.aio;

import com.dorvovan.util.ByteUtils;

import de.greenrobot.event.EventBus;

import org.scf4a.EventWrite;
import org.scf4a.EventWriteDone;
import org.scf4a.EventWriteFailure;

class ResetSender
  implements Runnable
{
  final GattWriter writer;

  ResetSender(GattWriter writer)
  {
    this.writer = writer;
  }

  @Override
  public void run()
  {
    try
    {
      // fixed frame written in answer to the reset instruction
      byte[] frame = { 4, 4, 4, 0, 2, 0, 0, 4, 0, 2, 29, 8, 3, 117, 107 };
      this.writer.characteristic.setValue(frame);
      this.writer.logger.debug("send data: \n{}", ByteUtils.toHexDump(frame));
      if (!this.writer.gatt.writeCharacteristic(this.writer.characteristic))
        EventBus.getDefault().post(new EventWriteFailure());
      else
        EventBus.getDefault().post(new EventWriteDone(EventWrite.TYPE.Data));
    }
    catch (Exception e)
    {
      this.writer.logger.error("write data fail");
      EventBus.getDefault().post(new EventWriteFailure());
      e.printStackTrace();
    }
  }
}
