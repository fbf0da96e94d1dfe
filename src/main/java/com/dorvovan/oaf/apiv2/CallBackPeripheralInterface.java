/*
 * Each entry request answers with its own result object, and onInputKey passes a single key as a
 * byte.
 */
package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

/**
 * PIN and amount entry results for PeripheralAPI.
 */
public interface CallBackPeripheralInterface {
    void onReceiveAppointInputPIN(ResultInputPIN result);

    void onReceiveAppointInputAmount(ResultInputAmount result);

    void onInputKey(byte key);
}
