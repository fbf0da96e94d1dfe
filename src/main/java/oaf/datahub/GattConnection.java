/*
 * Owns an RssiMonitor for one BLE link and passes gatt handles on. bindEvent points the monitor at
 * the event's gatt, and bindGatt gives a non-null gatt to the OtaManager singleton. While
 * registered on the bus, a posted BluetoothGatt also goes through bindGatt.
 */
package oaf.datahub;

import android.bluetooth.BluetoothGatt;

import oaf.datahub.aio.OtaManager;
import oaf.datahub.aio.RssiMonitor;

import org.scf4a.EventBleConnected;

public class GattConnection
{
  private RssiMonitor rssiMonitor = new RssiMonitor();

  public RssiMonitor getRssiMonitor()
  {
    return this.rssiMonitor;
  }

  public void bindGatt(BluetoothGatt gatt)
  {
    if (gatt != null)
      OtaManager.getInstance().setGatt(gatt);
  }

  public void bindEvent(EventBleConnected event)
  {
    this.rssiMonitor.setGatt(event.getGatt());
  }

  public void onEventMainThread(BluetoothGatt gatt)
  {
    bindGatt(gatt);
  }
}
