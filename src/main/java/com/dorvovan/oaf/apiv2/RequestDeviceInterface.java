/*
 * Device requests on the implementation that APIProxy.getDevice returns, with the listener given
 * there set through setCallback. They cover screen and display control, core and firmware updates,
 * serial number, device info and reset. They also cover file download, printer setup and output,
 * date and time, and battery state. Every method returns void.
 */
package com.dorvovan.oaf.apiv2;

import android.graphics.Bitmap;

import com.dorvovan.oaf.device.MultiLineAttributes;

import java.util.List;

public interface RequestDeviceInterface {

    void requestCleanScreen();

    void onUpdateCore(String coreFilePath, int delayed);

    void onUpdatePosAppAndFirmware(String appFilePath);

    void onRequestGetSn();

    void onRequestSetSn(String key, String sn);

    void requestDeviceInfo();

    void requestResetMPos();

    void onRequestDownloadFile(int fileType, String filePath);

    void onRequestPrintState();

    void onRequestSetSpacingOfLine(int nTop);

    /**
     * atomBeanPrinterList is a raw List, so the compiler checks nothing about its elements; the
     * same holds for whetherVoice below.
     */
    void onRequestStartPrint(List atomBeanPrinterList);


    void onRequestPrintWriteContent(byte[] content,int nType);

    void onRequestSetDefaultDisplay(String oriImgPath);

    void onRequestSetWriteTextContent(List whetherVoice, String text,
                                      int scale, int nSpace, boolean bold, boolean isClear);

    void onRequestPrintMovingPaper(int nLen, int nDirection);

    void onRequestInitPrinter();

    void requestPosDataAndTime();

    void onRequestSetWriteBitmapContent(List whetherVoice, Bitmap bitmap,
                                        int nAlign);

    void printSetConcentration(int level);

    void onRequestBatteryState();

    void onShowMultiLine(MultiLineAttributes multiLineAttributes);
}
