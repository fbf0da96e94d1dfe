/*
 * Forwards KeyValue events as key codes and ResultInputPIN events as PIN results to the callback
 * on the main thread. Events that arrive before setCallback, or while the callback is null, are
 * dropped.
 */
package com.dorvovan.oaf.smartpos;

import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.peripheral.KeyValue;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

public class PeripheralAPICallBack {
  private CallBackPeripheralInterface callback;

  public void onEventMainThread(KeyValue keyValue) {
    if (callback != null) {
      callback.onInputKey(keyValue.getkey());
    }
  }

  public void onEventMainThread(ResultInputPIN resultInputPIN) {
    if (callback != null) {
      callback.onReceiveAppointInputPIN(resultInputPIN);
    }
  }

  public void setCallback(CallBackPeripheralInterface callback) {
    this.callback = callback;
  }
}
