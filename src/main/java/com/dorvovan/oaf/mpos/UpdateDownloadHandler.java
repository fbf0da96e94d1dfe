/*
 * Answers ResultVarL0 responses from the device during a file download. A 24-byte response with
 * byte 0 and byte 2 equal to 0x01 signals readiness, and the whole file is then sent at once. A
 * file that fits is sent as one package, and a larger one as a run of blocks. Every package is
 * wrapped in a HeaderBodyPair and posted on the default EventBus for whichever subscriber
 * transmits it. Responses of any other length are ignored. The callback only hears the final
 * status byte.
 */
package com.dorvovan.oaf.mpos;

import android.util.Log;

import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.util.ByteUtils;
import com.dorvovan.util.FileData;
import com.dorvovan.util.FileDataUtils;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;

/**
 * Sends fileData to the device through DOWNLOAD_FILE_CMD in blocks of up to 1024 bytes, driven by
 * 24-byte device responses. A response with resp[0] == 0x03 reports the outcome to the callback.
 */
public class UpdateDownloadHandler {
    //整个包数据
    private FileData fileData;
    private CallBackOtherInterface otherCallback;
    /**
     * Nothing is sent here directly. The pair goes to whichever EventBus subscriber handles
     * HeaderBodyPair.
     */
    private void sendPackage(byte[] cmd, byte[] data){
        EventBus eventBus = EventBus.getDefault();
        HeaderBodyPair pair = new HeaderBodyPair(cmd,data);
        eventBus.post(pair);
    }

    public void setCallback(CallBackOtherInterface callback){
        this.otherCallback = callback;
    }
    public void onEventMainThread(ResultVarL0 result0LVar) {
        Log.i("UpdateCore result:", "" + result0LVar.getVar());

        if (result0LVar != null) {

            byte[] resp = result0LVar.getVar();
            if (resp.length == 24) {
                // A file of up to 1024 bytes goes as a single package marked last (0x03) with
                // block number bytes 0x00 0x01. A 700-byte file, for example, gives a 705-byte
                // payload.
                if (fileData.getLength() <= 1024) {
                    if (resp[0] == 0x01 && resp[2] == 0x01) {
                        byte[] dataBuf = new byte[fileData.getLength() + 5];
                        byte[] lenArr = ByteUtils.intToBytes(fileData.getLength());

                        byte[] sendBuf = FileDataUtils.toBytes(fileData);

                        // Header layout: byte 0 is the block kind (0x02 means more blocks follow,
                        // 0x03 means last), bytes 1-2 are the block number, bytes 3-4 are the
                        // first two bytes of the length array, and the data follows.
                        dataBuf[0] = 0x03;
                        dataBuf[1] = 0x00;
                        dataBuf[2] = 0x01;
                        dataBuf[3] = lenArr[0];
                        dataBuf[4] = lenArr[1];
                        System.arraycopy(sendBuf, 0, dataBuf, 5, fileData.getLength());

                        sendPackage(PackageUtils.DOWNLOAD_FILE_CMD, dataBuf);

                    }
                } else {
                    // 文件分包起始
                    // 1. 计算分包个数
                    int packageNum = (fileData.getLength() + 1023) / 1024;
                    // packageNum is rounded up, so 2500 bytes gives (2500 + 1023) / 1024 = 3
                    // blocks of 1024, 1024 and 452 bytes.
                    if (resp[0] == 0x01 && resp[2] == 0x01) {
                        // Every block is posted within this one call, in order from block 1,
                        // without waiting for a device response between blocks.
                        for (int i = 1; i <= packageNum; i++) {
                            if (i == packageNum) {
                                // 最后一包
                                int lastSize = fileData.getLength() - (1024 * (i - 1));

                                // For 2500 bytes, i = 3 gives lastSize = 2500 - 2048 = 452, so
                                // this builds a 457-byte payload marked 0x03.
                                byte[] dataBuf = new byte[lastSize + 5];
                                byte[] lenArr = ByteUtils.intToBytes(lastSize);

                                byte[] sendBuf = FileDataUtils.readBlock(fileData, i, lastSize);
                                byte[] posBuf = ByteUtils.shortToBytes((short) i);

                                dataBuf[0] = 0x03;
                                dataBuf[1] = posBuf[0];
                                dataBuf[2] = posBuf[1];
                                dataBuf[3] = lenArr[0];
                                dataBuf[4] = lenArr[1];
                                System.arraycopy(sendBuf, 0, dataBuf, 5, lastSize);

                                sendPackage(PackageUtils.DOWNLOAD_FILE_CMD, dataBuf);
                            } else {
                                byte[] dataBuf = new byte[1024 + 5];
                                byte[] lenArr = ByteUtils.intToBytes(1024);

                                byte[] sendBuf = FileDataUtils.readBlock(fileData, i, 1024);
                                byte[] posBuf = ByteUtils.shortToBytes((short) i);

                                // 0x02 marks a block with more blocks to follow, unlike the 0x03
                                // of the last one.
                                dataBuf[0] = 0x02;
                                dataBuf[1] = posBuf[0];
                                dataBuf[2] = posBuf[1];
                                dataBuf[3] = lenArr[0];
                                dataBuf[4] = lenArr[1];
                                System.arraycopy(sendBuf, 0, dataBuf, 5, 1024);

                                sendPackage(PackageUtils.DOWNLOAD_FILE_CMD, dataBuf);
                            }

                        }
                    }
                }

                // This check runs on the same response after the send branch rather than as an
                // alternative to it. A 0x03 response is the device's final status, and its byte 3
                // is handed to the callback unchanged, whatever its value.
                if (resp[0] == 0x03) {
                    if (resp[3] == 0x00) {
                    } else if (resp[3] == 0x01) {
                    } else if (resp[3] == 0x02) {
                    } else if (resp[3] == 0x03) {
                    } else if (resp[3] == 0x04) {
                    }
                    otherCallback.onReceiveDownloadFile(resp[3]);
                }
            }
        } else {
            // A null event is reported to the callback as status 1.
            otherCallback.onReceiveDownloadFile(1);
        }
    }



}
