/*
 * BleOtaGatt subclass that OtaManager creates for each update, holding that manager. bindGatt
 * delegates straight to the parent.
 */
package oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;

import com.belletra.libota.BleOtaGatt;

class OtaGattCallback extends BleOtaGatt
{
  final OtaManager manager;

  OtaGattCallback(OtaManager manager)
  {
    super();
    this.manager = manager;
  }

  @Override
  public boolean bindGatt(BluetoothGatt gatt)
  {
    return super.bindGatt(gatt);
  }
}
