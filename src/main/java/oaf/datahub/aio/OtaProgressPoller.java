/*
 * Runs on its own thread during an update. About every 300 ms it queries OtaTransfer progress and
 * posts it as OtaEventResult events. At 100 percent, or on a failed query, it stops the transfer
 * and sets the manager's stopped flag. After that it unregisters the manager and returns.
 */
package oaf.datahub.aio;

import com.belletra.libota.OtaConstants;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.OtaEvent;
import oaf.datahub.protocol.OtaEventResult;

class OtaProgressPoller
  implements Runnable
{
  final OtaManager manager;

  OtaProgressPoller(OtaManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void run()
  {
    // Reused on every tick; queryProgress fills it, and entries 0 to 2 are read as percent, speed
    // and time.
    int[] progress = new int[8];
    while (true)
    {
      while (!this.manager.stopped)
      {
        OtaEvent progressEvent;
        try
        {
          // Sets the pace of about one progress query every 300 ms.
          Thread.sleep(300L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        if (!Thread.currentThread().isInterrupted())
        {
          OtaConstants.OtaResult result = this.manager.otaTransfer.queryProgress(progress);
          if (result == OtaConstants.OtaResult.OTA_RESULT_SUCCESS)
          {
            if ((progress != null) && (progress.length > 3))
            {
              int percent = progress[0];
              int speed = progress[1];
              int time = progress[2];
              progressEvent = new OtaEvent(percent, speed, time);
              // the first value reaches 100 when the update is complete
              if (percent < 100)
              {
                EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.RESULT_UPDATING, progressEvent));
              }
              else if (percent >= 100)
              {
                // The final progress is still posted as RESULT_UPDATING before RESULT_SUCCESS, so
                // listeners see 100 percent first.
                EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.RESULT_UPDATING, progressEvent));
                EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.RESULT_SUCCESS, progressEvent));
                this.manager.otaTransfer.stop();
                this.manager.stopped = true;
              }
            }
          }
          else
          {
            // Any result other than success ends the update with ERR_OTHER.
            EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.ERR_OTHER, null));
            this.manager.otaTransfer.stop();
            this.manager.stopped = true;
          }
        }
      }
      // Reached once stopped is set, either by this thread or by OtaManager on disconnect. The
      // return means the outer loop never repeats.
      this.manager.unregister();
      return;
    }
  }
}
