/*
 * Passes amount-entry and PIN-entry results to a CallBackPeripheralInterface, and logs each
 * arrival even when no callback is set to receive it.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeripheralEventHandler {
    private CallBackPeripheralInterface peripheralCallback;
    Logger logger = LoggerFactory.getLogger(PeripheralEventHandler.class);

    public void setCallback(CallBackPeripheralInterface callback){
        // The field is read again on every event, so a replacement callback takes effect from the
        // next amount or PIN result.
        this.peripheralCallback = callback;
    }

    public void onEventMainThread(ResultInputAmount inputAmount){
        logger.info("msg receive-- onEvent MoneyBack");
        if (peripheralCallback != null){
            peripheralCallback.onReceiveAppointInputAmount(inputAmount);
        }
    }

    public void onEventMainThread(ResultInputPIN inputPIN){
        logger.info("msg receive-- onEvent PinBack");
        if (peripheralCallback != null){
            peripheralCallback.onReceiveAppointInputPIN(inputPIN);
        }
    }
}
