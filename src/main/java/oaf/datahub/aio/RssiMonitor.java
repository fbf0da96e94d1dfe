package oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;

/**
 * Callback whose execute asks the bound gatt to read the remote RSSI; setGatt must be called
 * first.
 */
public class RssiMonitor
  implements Callback
{
  private BluetoothGatt gatt;

  @Override
  public void execute()
  {
    this.gatt.readRemoteRssi();
  }

  public void setGatt(BluetoothGatt gatt)
  {
    this.gatt = gatt;
  }
}
