/*
 * Writer that sends bytes over BLE. setData puts the bytes into the characteristic's value, and
 * write asks the gatt to write that characteristic, posting EventWriteFailure when the request is
 * refused. The BLE connect handler supplies the gatt, characteristic and machine type, and these
 * must be set before setData or write. handleReset starts ResetSender on a new thread, which uses
 * the package-private fields directly.
 */
package oaf.datahub.aio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dorvovan.util.ByteUtils;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;

import org.scf4a.EventWriteFailure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattWriter
  implements Writer
{
  /**
   * Package-private so ResetSender can set the value and write without going through write().
   */
  BluetoothGattCharacteristic characteristic;
  BluetoothGatt gatt;
  Logger logger;
  private int machineType;

  public GattWriter()
  {
    this.logger = LoggerFactory.getLogger(getClass().getSimpleName());
  }

  public void setMachineType(int machineType)
  {
    this.logger.debug("connect to machine is : {}", machineType);
    this.machineType = machineType;
  }

  public void setGatt(BluetoothGatt gatt)
  {
    this.gatt = gatt;
  }

  public void setCharacteristic(BluetoothGattCharacteristic characteristic)
  {
    this.characteristic = characteristic;
  }

  @Override
  @TargetApi(18)
  public void setData(byte[] data)
  {
    this.characteristic.setValue(data);
  }

  @Override
  @TargetApi(18)
  public boolean write()
  {
    // Machines other than type 1 get write type 1, Android's WRITE_TYPE_NO_RESPONSE. Type 1
    // machines keep the characteristic's current write type.
    if (this.machineType != 1)
      this.characteristic.setWriteType(1);
    boolean written = this.gatt.writeCharacteristic(this.characteristic);
    if (!written)
      EventBus.getDefault().post(new EventWriteFailure());
    // true only means the write request was started; it says nothing about delivery.
    return written;
  }

  /**
   * Needs at least 2 bytes; only data starting with the RESET_CMD prefix starts the reset send
   * on its own thread.
   */
  @TargetApi(18)
  public void handleReset(byte[] data)
  {
    this.logger.info("reset Mpos instruction {} ", ByteUtils.toHexDump(data));
    if ((data[0] == PackageUtils.RESET_CMD[0]) && (data[1] == PackageUtils.RESET_CMD[1]))
      new Thread(new ResetSender(this)).start();
  }
}
