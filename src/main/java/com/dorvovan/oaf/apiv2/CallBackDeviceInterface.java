/*
 * Each method receives one kind of result. Thirteen of them take an int, which is a status or a
 * state. The others carry a parsed object such as DeviceInfo, DateTime or UpdateProgress, a
 * boolean, a key byte, or nothing at all.
 */
package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.UpdateProgress;

/**
 * Device, display, printer and update results for DeviceAPI.
 */
public interface CallBackDeviceInterface {
    void onReceiveDeviceInfo(DeviceInfo deviceInfo);

    void onReceiveBatteryState(int state);

    void onReceiveGetSn(String vendor, String sn);

    void onReceiveSetSn(int result);

    void onReceiveUpdatePosAppAndFirmware(int result);

    void onReceivePosDataAndTime(DateTime dateTime);

    void onReceiveSetWriteTextContent(int result);

    void onReceiveSetWriteBitmapContent(int result);

    void onReceiveSetDefaultDisplay(int result);

    void onReceiveShowMultiLine(boolean ok);

    void onReceiveStartPrint(int result);

    void onReceivePrintSetSpacingOfLine(int result);

    void onReceivePrintSetConcentration(int result);

    void onReceviePrintInit();

    void onReceivePrintState(int state);

    void onReceivePrintMovingPaper();

    void onReceivePrintWriteContent(int result);

    void onReceiveDownLoadFile(int result);

    void onReceiveUpdateCore(int result);

    /**
     * Takes the same UpdateProgress type that IProcess.updateProgress receives during a firmware
     * or file download.
     */
    void onReceiveProcess(UpdateProgress progress);

    void onPinPress(byte key);

    void onReceiveCardHolderInputPin(boolean online, int state);
}
