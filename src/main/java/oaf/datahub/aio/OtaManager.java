/*
 * Singleton that runs firmware updates over the BLE gatt using the library's OtaTransfer. startOta
 * checks the file, the connection and OTA service support before starting. It registers on the bus
 * so reads and write acks reach the transfer, and it starts a poller thread that reports progress.
 * A disconnect error or the poller ends the update, and the manager then leaves the bus.
 */
package oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;

import com.belletra.libota.OtaConstants;
import com.belletra.libota.OtaTransfer;

import de.greenrobot.event.EventBus;

import java.io.File;

import oaf.datahub.protocol.OtaEvent;
import oaf.datahub.protocol.OtaEventResult;
import oaf.datahub.protocol.TextInfo;

import org.scf4a.Event;
import org.scf4a.EventError;
import org.scf4a.EventRead;
import org.scf4a.EventWriteSuccess;

public class OtaManager
{
  private static OtaManager instance = new OtaManager();
  private BluetoothGatt gatt;
  OtaTransfer otaTransfer = new OtaTransfer();
  /**
   * Volatile because the poller thread reads it; false while an update runs, and set true to end
   * polling.
   */
  volatile boolean stopped = true;
  /**
   * A single Runnable reused on each start; startPolling runs it on a new Thread every time.
   */
  Runnable progressPoller = new OtaProgressPoller(this);

  public static OtaManager getInstance()
  {
    return instance;
  }

  final void unregister()
  {
    if (EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().unregister(this);
  }

  private void register()
  {
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
  }

  private boolean supportsOta()
  {
    // OTA is possible only on a set gatt that exposes the library's OTA service.
    return (this.gatt != null) && (this.gatt.getService(OtaConstants.OTA_SERVICE_UUID) != null);
  }

  private void startPolling()
  {
    this.stopped = false;
    new Thread(this.progressPoller).start();
  }

  public void setGatt(BluetoothGatt gatt)
  {
    this.gatt = gatt;
  }

  /**
   * Each failed check posts one OtaEventResult with its error code and returns. The checks run in
   * order: file, connection, service support.
   */
  public void startOta(String path)
  {
    if (!new File(path).exists())
    {
      EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.ERR_FILE_NOT_EXIST, null));
      return;
    }
    if (this.gatt == null)
    {
      EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.ERR_NOT_CONNECT, null));
      return;
    }
    if (!supportsOta())
    {
      EventBus.getDefault().post(new OtaEventResult(OtaEvent.ResultCode.ERR_NOT_SUPPORT_OTA, null));
      return;
    }
    OtaGattCallback gattCallback = new OtaGattCallback(this);
    gattCallback.bindGatt(this.gatt);
    // Registered before the transfer starts so its responses and write-success events reach this
    // manager.
    register();
    this.stopped = false;
    if (this.otaTransfer.start(path, gattCallback) == OtaConstants.OtaResult.OTA_RESULT_SUCCESS)
    {
      startPolling();
    }
    else
    {
      // On a failed start the manager leaves the bus again and no poller runs.
      this.stopped = true;
      unregister();
    }
  }

  /**
   * Uses the text as a file path. This handler runs only while the manager is registered.
   */
  public void onEventMainThread(TextInfo textInfo)
  {
    if ((textInfo != null) && (textInfo.getText() != null))
      startOta(textInfo.getText());
  }

  public void onEventMainThread(EventError event)
  {
    // Only a disconnect ends the transfer; other error codes are ignored. Clearing gatt makes a
    // later startOta report ERR_NOT_CONNECT until setGatt is called again.
    if (event.getErrorCode().equals(Event.ErrorCode.DeviceDisConnected))
    {
      this.stopped = true;
      if (this.otaTransfer != null)
      {
        this.otaTransfer.stop();
        unregister();
      }
      this.gatt = null;
    }
  }

  public void onEventMainThread(EventRead event)
  {
    if (event != null)
    {
      byte[] data = event.getData().clone();
      // Only 6- or 8-byte reads are passed to the transfer; reads of any other size are ignored
      // here.
      if ((data != null) && ((data.length == 8) || (data.length == 6)))
        this.otaTransfer.handleResponse(data);
    }
  }

  public void onEventMainThread(EventWriteSuccess event)
  {
    if (this.otaTransfer != null)
      this.otaTransfer.onWriteSuccess();
  }
}
