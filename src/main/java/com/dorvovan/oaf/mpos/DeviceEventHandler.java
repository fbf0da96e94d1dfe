/*
 * Forwards device status events to a CallBackDeviceInterface and turns OTA update results into
 * UpdateProgress reports. Most handlers pass the event, or one of its fields, straight on and skip
 * the call when no callback is set. OTA results reuse one UpdateProgress across calls. Before each
 * report they set a state code, and for success or updating also a percentage. setCallback also
 * creates the logger that the OTA handler uses, so it has to be called before any OTA result
 * arrives.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.device.BatteryInfo;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.SetSNResult;
import com.dorvovan.oaf.device.ShowMultiLineResult;
import com.dorvovan.oaf.device.UpdateProgress;

import oaf.datahub.protocol.OtaEvent;
import oaf.datahub.protocol.OtaEventResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceEventHandler {
    private CallBackDeviceInterface deviceCallback;

    private Logger logger ;

    public void setCallback(CallBackDeviceInterface callback){
        this.deviceCallback = callback;
        logger = LoggerFactory.getLogger(getClass().getSimpleName());
    }

    public void onEventMainThread(BatteryInfo batteryInfo){
        if (deviceCallback != null){
            deviceCallback.onReceiveBatteryState(batteryInfo.getState());
        }
    }

    public void onEventMainThread(DeviceInfo deviceInfo){
        if (deviceCallback != null){
            deviceCallback.onReceiveDeviceInfo(deviceInfo);
        }
    }

    public void onEventMainThread(DateTime dateTime){
        if (deviceCallback != null){
            deviceCallback.onReceivePosDataAndTime(dateTime);
        }
    }

    /**
     * The result is passed on as 0 when the serial number was set, else 1.
     */
    public void onEventMainThread(SetSNResult setSNResult){
        if (deviceCallback != null){
            deviceCallback.onReceiveSetSn(setSNResult.isOK() ? 0 : 1);
        }
    }

    public void onEventMainThread(ShowMultiLineResult showMultiLineResult){
        if (deviceCallback != null){
            deviceCallback.onReceiveShowMultiLine(showMultiLineResult.isOK());
        }
    }

    /**
     * Every OTA report mutates and resends this same instance. An error report therefore keeps the
     * progress value left by an earlier success or updating event, so a failure after 40% still
     * carries progress 40.
     */
    UpdateProgress process = new UpdateProgress();
    public void onEventMainThread(OtaEventResult eventResult){
        // State codes are 0 for success or in progress, 1 for a missing file, 2 for not connected,
        // 3 for OTA not supported and 4 for any other error. A result code outside these sends
        // nothing. deviceCallback and logger are used here without a null check, so setCallback
        // with a non-null callback must come first.
        switch (eventResult.getResultCode()){
            case RESULT_SUCCESS:
                logger.info("RESULT_SUCCESS");
                process.setState(0);
                process.setProgress(eventResult.getEvent().getPercent());
                deviceCallback.onReceiveProcess(process);
                break;
            case RESULT_UPDATING:
                logger.info("RESULT_UPDATING");
                OtaEvent info= eventResult.getEvent();
                // An updating result that carries no event produces no report.
                if (info != null) {
                    logger.info("info.getPercent()--->" + info.getPercent() + "\t info.getSpeed()"
                                        + info.getSpeed() + "\t" + "info.getTime()" + info.getTime());
                    process.setState(0);
                    process.setProgress(info.getPercent());
                    deviceCallback.onReceiveProcess(process);
                }

                break;
            case ERR_FILE_NOT_EXIST:
                logger.info("ERR_FILE_NOT_EXIST");
                process.setState(1);
                deviceCallback.onReceiveProcess(process);
                break;
            case ERR_NOT_CONNECT:
                logger.info("ERR_NOT_CONNECT");
                process.setState(2);
                deviceCallback.onReceiveProcess(process);
                break;
            case ERR_NOT_SUPPORT_OTA:
                logger.info("ERR_NOT_SUPPORT_OTA");
                process.setState(3);
                deviceCallback.onReceiveProcess(process);
                break;
            case ERR_OTHER:
                logger.info("ERR_OTHER");
                process.setState(4);
                deviceCallback.onReceiveProcess(process);
                break;
        }
    }
}
