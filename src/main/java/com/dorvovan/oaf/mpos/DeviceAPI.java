/*
 * Drives an mPOS terminal from the app side. Each request builds a command and parameter bytes and
 * posts them as a HeaderBodyPair on the default EventBus. Replies come back as events to the
 * onEvent methods or to the shared DeviceEventHandler. Two multi-step transfers keep their state
 * in fields: the app/firmware update sends one 1024-byte packet per "00" reply, tracked by
 * startReadPoint and packageCount, and the core/file download walks downloadState from header to
 * blocks to final status. Progress goes through process, which is this object, so updateProgress
 * forwards it to the callback set by setCallback.
 */
package com.dorvovan.oaf.mpos;

import android.graphics.Bitmap;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileData;
import com.dorvovan.common.FileUtils;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.device.IProcess;
import com.dorvovan.oaf.device.MultiLineAttributes;
import com.dorvovan.oaf.device.MultiLineTransBytes;
import com.dorvovan.oaf.device.Param1Var;
import com.dorvovan.oaf.device.ResultUpdateAppFirmware;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.oaf.device.UpdateAppFirmwareBean;
import com.dorvovan.oaf.device.UpdateProgress;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import oaf.datahub.DataHub;
import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageSender;
import oaf.datahub.protocol.PackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAPI implements RequestDeviceInterface, IProcess {

    private File file;
    /**
     * Set only by setCallback with a non-null value; doUpdatePosAppAndFirmware does nothing while
     * it is null, and the download and progress paths call it directly.
     */
    private CallBackDeviceInterface callBackDeviceInterface;
    /**
     * Static and created once, so every DeviceAPI shares it and unRegister detaches it.
     */
    private static DeviceEventHandler deviceAPICallBack;
    /**
     * The latest instance, which the constructor registers and unRegister detaches.
     */
    private static DeviceAPI instance;
    /**
     * Progress sink for both transfers; since it is this object, every report ends in
     * updateProgress and then in the callback's onReceiveProcess.
     */
    private IProcess process = this;
    /**
     * Recreated when each transfer starts; the onEvent handlers set its state (0 going or done, 1
     * failed) and its percentage.
     */
    private UpdateProgress progress;

    /**
     * Number of maxLength-sized blocks in the current file, rounded up: a 2500-byte file gives
     * (2500 + 1023) / 1024 = 3.
     */
    private int packageCount = 1;
    // double 类型
    private double count_d;
    /**
     * 0 once the app/firmware transfer finishes; onUpdatePosAppAndFirmware sets it back to 1.
     */
    private int result = 1;
    /**
     * Never changed; onDownloadFile reports this -1 when the file can't be read or its name is too
     * long.
     */
    private int state = -1;
    // 文件块的大小
    private int maxLength = 1024;
    // 当前包序号
    private int startReadPoint = 1;
    // 下载当前状态
    // 0 none: replies to another API's file download are left alone
    // 1 开始
    // 2 传输中
    // 3 已发送最后一包
    private int downloadState = 0;
    /**
     * Pattern "00.00" with US symbols, so the percentage always uses a dot and Double.parseDouble
     * accepts it; 2 of 3 blocks gives 66.666..., formatted as "66.67".
     */
    private DecimalFormat df;
    /**
     * Path, name and length of the file being sent; FileUtils reads every packet through it.
     */
    private FileData fileBean;
    /**
     * Creates the shared handler on first use and registers it and this object on the bus,
     * checking first so neither is registered twice; the newest instance becomes the one
     * unRegister removes.
     */
    public DeviceAPI() {
        if (deviceAPICallBack == null) {
            deviceAPICallBack = new DeviceEventHandler();
        }
        if (!EventBus.getDefault().isRegistered(deviceAPICallBack)) {
            EventBus.getDefault().register(deviceAPICallBack);
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        instance = this;
        log = LoggerFactory.getLogger(getClass().getSimpleName());
    }

    /**
     * Removes the shared handler and the most recently constructed instance from the bus.
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(deviceAPICallBack);
        EventBus.getDefault().unregister(instance);
    }

    /**
     * Set in the constructor from the runtime class name, so a subclass logs under its own name.
     */
    private Logger log;

    /**
     * Every request except requestResetMPos goes through here; it only posts the pair on the bus,
     * and delivery to the device is left to whichever subscriber handles HeaderBodyPair.
     */
    private void writeData(byte[] command, byte[] param) {
        EventBus.getDefault().post(new HeaderBodyPair(command, param));
    }

    /**
     * Starts the app/firmware update from whatever startReadPoint holds; onUpdatePosAppAndFirmware
     * resets it to 1 first.
     */
    public void doUpdatePosAppAndFirmware(String path) {
        if (callBackDeviceInterface != null) {
            // file, progress and fileBean are replaced on each call, so a new update drops the
            // state of any transfer still running.
            file = new File(path);
            progress = new UpdateProgress();
            fileBean = new FileData();
            try {
                fileBean.setPath(path);
                fileBean.setName(file.getName());
                fileBean.setLength(FileUtils.getFileLength(file));
            } catch (Exception e) {
                e.printStackTrace();
                // Entered through onUpdatePosAppAndFirmware, result is 1 here, so an unreadable
                // file is reported as failure.
                callBackDeviceInterface.onReceiveUpdatePosAppAndFirmware(result);
                return;
            }
            //caculate the count of packets
            packageCount = (fileBean.getLength() + maxLength - 1) / maxLength;
            log.debug("总包数 {}", packageCount);
            // Kept as a double so that startReadPoint / count_d in the progress math is not
            // integer division.
            count_d = packageCount;
            // Fewer than 10 packets means a file of at most 9 × 1024 = 9216 bytes; it is reported
            // with result and nothing is sent.
            if (packageCount < 10) {
                callBackDeviceInterface.onReceiveUpdatePosAppAndFirmware(result);
            } else if (!fileBean.getName().endsWith(".bin")) {
                callBackDeviceInterface.onReceiveUpdatePosAppAndFirmware(1);
            } else {
                df = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
                // Packet 1 goes out with request state 1, and the device's replies drive the rest
                // through onEvent(ResultUpdateAppFirmware).
                byte[] data = FileUtils.readPacket(fileBean, startReadPoint, maxLength, maxLength);
                updatePosAppAndFirmware(1, data);
            }
        }
    }

    public void onDownloadFile(int subModuleType, String path) {
        // A new download starts at block 1, waiting for the reply to its header.
        startReadPoint = 1;
        downloadState = 1;
        file = new File(path);
        progress = new UpdateProgress();
        df = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
        fileBean = new FileData();
        try {
            fileBean.setPath(path);
            fileBean.setName(file.getName());
            fileBean.setLength(FileUtils.getFileLength(file));
            log.debug("文件大小: {}", FileUtils.getFileLength(file));
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing has been sent yet, so the failure is reported at once with state.
            callBackDeviceInterface.onReceiveUpdateCore(state);
            return;
        }

        // Header layout: byte 0 is 0x01, bytes 1 to 3 are zero, byte 4 is 37, bytes 5 to 24 hold
        // the name zero-padded to 20 bytes, bytes 25 to 28 hold the length, and byte 29 holds the
        // sub-module type.
        byte[] file_name = new byte[20];
        byte[] file_str = new byte[30];
        byte[] file_byte_str = ByteUtils.stringToBytes(fileBean.getName());
        //file length
        byte[] length = ByteUtils.intToFourBytes(fileBean.getLength());
        // A name over 20 bytes does not fit the fixed field, so the download is refused before
        // anything is sent.
        if (file_byte_str.length > 20) {
            log.debug("下载的文件名称过长");
            callBackDeviceInterface.onReceiveUpdateCore(state);
            return;
        }
        System.arraycopy(file_byte_str, 0, file_name, 0, file_byte_str.length);
        file_str[0] = 0x01;
        //reserved
        file_str[1] = 0;
        file_str[2] = 0;
        file_str[3] = 0;
        file_str[4] = 37;
        //file info
        int count = 5;
        for (int z = 0; z < 20; z++) {
            file_str[count] = file_name[z];
            count++;
        }
        for (int z = 0; z < 4; z++) {
            file_str[count] = length[z];
            count++;
        }
        // The type is cut to one byte; onUpdateCore passes 208.
        file_str[count] = (byte) subModuleType;
        log.debug("downfile : {}", ByteUtils.bytesToHex(file_str));
        onDownloadFileToPOS(file_str);
    }

    /**
     * Carries the header and every block of the download under DOWNLOAD_FILE_CMD; the first
     * payload byte tells them apart: 0x01 for the header, 0x02 for a block, 0x03 for the last or
     * only block.
     */
    public void onDownloadFileToPOS(byte[] currentData) {
        byte[] command = PackageUtils.DOWNLOAD_FILE_CMD;
        writeData(command, currentData);
    }

    // 请求更新应用、固件
    @Override
    public void onUpdatePosAppAndFirmware(String path) {
        // Resets the packet number and the result so a new update starts at packet 1 and is not
        // reported as the last one's success.
        startReadPoint = 1;
        result = 1;
        doUpdatePosAppAndFirmware(path);
    }

    // 请求更新core
    @Override
    public void onUpdateCore(String path, int updateType) {
        // Type 1 sends the file through this class's download with sub-module 208, type 2 hands
        // the path to PackageSender's OTA, and any other type does nothing.
        if (updateType == 1) {
            onDownloadFile(208, path);
        } else if (updateType == 2) {
            PackageSender.getInstance().startOta(path);
        }
    }

    @Override
    public void onRequestGetSn() {
        byte[] command = PackageUtils.GET_SN_CMD;

        writeData(command, new byte[]{});

    }

    @Override
    public void onRequestSetSn(String vendor, String sn) {
        byte[] command = PackageUtils.SET_SN_CMD;
        // getBytes() encodes with the platform default charset.
        byte[] vendor_byte = vendor.getBytes();
        int vendor_length = vendor_byte.length;
        byte[] sn_byte = sn.getBytes();
        int sn_length = sn_byte.length;
        // Layout is vendor length, vendor bytes, SN length, SN bytes, with each length in one
        // byte; "AB" and "123" give 02 'A' 'B' 03 '1' '2' '3'.
        byte[] data = new byte[vendor_length + sn_length + 2];
        data[0] = (byte) vendor_length;

        System.arraycopy(vendor_byte, 0, data, 1, vendor_length);
        data[vendor_length + 1] = (byte) sn_length;
        System.arraycopy(sn_byte, 0, data, vendor_length + 2, sn_length);

        writeData(command, data);
    }

    @Override
    public void requestDeviceInfo() {
        byte[] command = PackageUtils.GET_DEVICE_INFO_CMD;
        writeData(command, new byte[]{});
    }

    /**
     * A null event or a code other than "00" reports failure. Each "00" reply moves one packet on.
     * State 1 answers the first block and always sends a continue block; state 2 sends the last
     * block once startReadPoint reaches packageCount; state 3 records success.
     */
    public void onEvent(ResultUpdateAppFirmware updateAppFirmwareRespondEvent) {
        if (null == updateAppFirmwareRespondEvent) {
            progress.setState(1);
            progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
            process.updateProgress(progress);
            callBackDeviceInterface.onReceiveUpdatePosAppAndFirmware(1);
        } else {
            log.debug("第 i 包, 响应状态, 响应码 {} {} {}", startReadPoint, updateAppFirmwareRespondEvent.getRespondState(), updateAppFirmwareRespondEvent.getRespondCode());
            // A block the device refuses ends the update as a failure, as no reply does.
            if (!updateAppFirmwareRespondEvent.getRespondCode().equals("00")) {
                progress.setState(1);
                process.updateProgress(progress);
                callBackDeviceInterface.onReceiveUpdatePosAppAndFirmware(1);
            } else if (updateAppFirmwareRespondEvent.getRespondState() == 1) {
                //first block
                if (updateAppFirmwareRespondEvent.getRespondCode().equals("00")) {
                    // Progress is reported for the block just accepted, before startReadPoint
                    // moves on to the next one.
                    progress.setState(0);
                    progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                    process.updateProgress(progress);
                    ++startReadPoint;
                    byte[] data = FileUtils.readPacket(fileBean, startReadPoint, maxLength, maxLength);
                    updatePosAppAndFirmware(2, data);
                }
            } else if (updateAppFirmwareRespondEvent.getRespondState() == 2) {
                //continue block
                if (updateAppFirmwareRespondEvent.getRespondCode().equals("00")) {
                    progress.setState(0);
                    progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                    process.updateProgress(progress);
                    ++startReadPoint;
                    //recursive 2 or 3
                    if (startReadPoint == packageCount) {
                        byte[] data = FileUtils.readPacket(fileBean, startReadPoint, maxLength, maxLength);
                        updatePosAppAndFirmware(3, data);
                    } else {
                        byte[] data = FileUtils.readPacket(fileBean, startReadPoint, maxLength, maxLength);
                        updatePosAppAndFirmware(2, data);
                    }
                }
            } else if (updateAppFirmwareRespondEvent.getRespondState() == 3) {
                //last block
                if (updateAppFirmwareRespondEvent.getRespondCode().equals("00")) {
                    // Success is stored in result and reported only through the progress callback;
                    // onReceiveUpdatePosAppAndFirmware is not called on this path.
                    result = 0;
                    progress.setState(result);
                    progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                    process.updateProgress(progress);
                }
            } else {
                // Any other response state with code "00" reports result, which is 1 unless a last
                // block has already succeeded.
                progress.setState(result);
                progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                process.updateProgress(progress);
                callBackDeviceInterface.onReceiveUpdatePosAppAndFirmware(result);
            }
        }
    }

    /**
     * Runs the core download as a state machine on downloadState: 1 waits for the header reply, 2
     * streams full blocks, 3 waits for the final status, 0 (none started, or ended) ignores the
     * reply. onDownloadFile resets it to 1.
     */
    public void onEvent(ResultVarL0 updateCoreRespondEvent) {

        if (downloadState == 1) {
            // No reply to the header fails the download, and downloadState stays 1.
            if (null == updateCoreRespondEvent) {
                progress.setState(1);
                progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                process.updateProgress(progress);
                callBackDeviceInterface.onReceiveUpdateCore(1);
            } else {
                log.debug("下载开始...............");
                byte[] data = updateCoreRespondEvent.getVar();
                log.debug("download file result {} ", ByteUtils.bytesToHex(data));
                // Only a 24-byte reply is acted on, and sending goes on only when bytes 0 and 2
                // are both 0x01; any other reply is ignored and downloadState stays 1.
                if (data.length == 24) {
                    // A file that fits in one block is sent whole in a single 0x03 packet with a
                    // block count of 1, and the download moves straight to waiting for the final
                    // status.
                    if (fileBean.getLength() <= maxLength) {
                        if ((data[0] == 0x01) && (data[2] == 0x01)) {
                            byte[] file_str = new byte[5 + fileBean.getLength()];
                            //len
                            byte[] length = ByteUtils.intToTwoBytes((fileBean.getLength()));
                            //data
                            byte[] content = FileUtils.readAll(fileBean);
                            //cmd
                            file_str[0] = 0x03;
                            //reserved
                            file_str[1] = 0x00;
                            //count
                            file_str[2] = 0x01;
                            // file length
                            file_str[3] = length[0];
                            file_str[4] = length[1];

                            System.arraycopy(content, 0, file_str, 5, fileBean.getLength());
                            log.debug("downfile {}", ByteUtils.bytesToHex(file_str));
                            onDownloadFileToPOS(file_str);
                            downloadState = 3;
                            log.debug("下载结束");
                        }
                    } else {
                        // Same count as for app updates: length / maxLength, rounded up.
                        packageCount = (fileBean.getLength() + maxLength - 1) / maxLength;
                        count_d = packageCount;
                        progress.setState(0);
                        if ((data[0] == 0x01) && (data[2] == 0x01)) {
                            log.debug("下载中...............");
                            // Block packet: 0x02, a two-byte block index, a two-byte length, then
                            // maxLength bytes of data; the first block is startReadPoint, which
                            // onDownloadFile set to 1.
                            byte[] temp = new byte[5 + maxLength];
                            //len
                            byte[] length = ByteUtils.intToTwoBytes(maxLength);
                            //data
                            byte[] content = FileUtils.readBlock(fileBean, startReadPoint, maxLength);
                            //package idx
                            byte[] idx = ByteUtils.shortToBytes((short) startReadPoint);
                            temp[0] = 0x02;
                            temp[1] = idx[0];
                            temp[2] = idx[1];
                            temp[3] = length[0];
                            temp[4] = length[1];
                            System.arraycopy(content, 0, temp, 5, maxLength);
                            log.debug("downfile {}", ByteUtils.bytesToHex(temp));
                            progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                            process.updateProgress(progress);
                            onDownloadFileToPOS(temp);
                            // Advanced after sending, so in state 2 startReadPoint names the next
                            // block to send.
                            ++startReadPoint;
                            downloadState = 2;
                        }
                    }
                }
            }
        } else if (downloadState == 2) {
            // The reply's content is not read in this state; each reply sends the next full block
            // while startReadPoint is below packageCount.
            if (startReadPoint < packageCount) {
                log.debug("下载中...............");
                byte[] temp = new byte[5 + maxLength];
                //len
                byte[] length = ByteUtils.intToTwoBytes(maxLength);
                //data
                byte[] content = FileUtils.readBlock(fileBean, startReadPoint, maxLength);
                //package idx
                byte[] idx = ByteUtils.shortToBytes((short) startReadPoint);
                temp[0] = 0x02;
                temp[1] = idx[0];
                temp[2] = idx[1];
                temp[3] = length[0];
                temp[4] = length[1];
                System.arraycopy(content, 0, temp, 5, maxLength);
                log.debug("downfile {}", ByteUtils.bytesToHex(temp));
                progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                process.updateProgress(progress);
                onDownloadFileToPOS(temp);
                ++startReadPoint;
                downloadState = 2;
            } else if (startReadPoint == packageCount) {
                log.debug("下载结束...............");
                // The last block carries only what is left: for 2500 bytes in 3 blocks, 2500 - 2 ×
                // 1024 = 452 bytes, sent with type 0x03.
                int lastLength = fileBean.getLength() - (startReadPoint - 1) * maxLength;
                log.debug("最后剩余的长度为：{}", lastLength);
                byte[] temp = new byte[5 + lastLength];
                //len
                byte[] length = ByteUtils.intToTwoBytes(lastLength);
                //data
                byte[] content = FileUtils.readBlock(fileBean, startReadPoint, lastLength);
                //package idx
                byte[] idx = ByteUtils.shortToBytes((short) startReadPoint);
                temp[0] = 0x03;
                temp[1] = idx[0];
                temp[2] = idx[1];
                temp[3] = length[0];
                temp[4] = length[1];
                System.arraycopy(content, 0, temp, 5, lastLength);
                log.debug("downfile {}", ByteUtils.bytesToHex(temp));
                progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                process.updateProgress(progress);
                onDownloadFileToPOS(temp);
                downloadState = 3;
            }
        } else if (downloadState == 3) {
            if (null == updateCoreRespondEvent) {
                progress.setState(1);
                progress.setProgress(Double.parseDouble(df.format(startReadPoint / count_d * 100)));
                process.updateProgress(progress);
                callBackDeviceInterface.onReceiveUpdateCore(1);
            } else {
                byte[] data = updateCoreRespondEvent.getVar();
                log.debug("download file result {} ", ByteUtils.bytesToHex(data));
                // Only a final-status reply, with first byte 0x03, ends the download; byte 3 is
                // the status, 0 for success and 1 to 4 for the failures logged below.
                if (data[0] == 0x03) {
                    if (data[3] == 0x00) {
                        progress.setState(0);
                        log.debug("下载成功");
                    } else if (data[3] == 0x01) {
                        progress.setState(1);
                        log.debug("参数错误");
                    } else if (data[3] == 0x02) {
                        progress.setState(1);
                        log.debug("命令失败");
                    } else if (data[3] == 0x03) {
                        progress.setState(1);
                        log.debug("空间不足");
                    } else if (data[3] == 0x04) {
                        progress.setState(1);
                        log.debug("非法命令序列");
                    }
                    // A status outside 0 to 4 leaves the progress state as it was but is still
                    // reported.
                    process.updateProgress(progress);
                    // The byte is widened to int, so statuses above 0x7F reach the callback as
                    // negative values.
                    callBackDeviceInterface.onReceiveUpdateCore(data[3]);
                    // Back to 0, so later ResultVarL0 replies are ignored until the next
                    // onDownloadFile.
                    downloadState = 0;
                }
            }
        }
    }

    @Override
    public void requestPosDataAndTime() {
        writeData(PackageUtils.GET_DATE_TIME_CMD, new byte[]{});
    }

    @Override
    public void requestCleanScreen() {

    }

    @Override
    public void onRequestSetDefaultDisplay(String message) {

    }

    @Override
    public void printSetConcentration(int concentration) {

    }

    @Override
    public void onRequestPrintState() {

    }

    @Override
    public void onRequestInitPrinter() {

    }

    @Override
    public void onRequestSetWriteTextContent(List fonts, String text, int fontBold, int mOffset, boolean mFeed, boolean mCut) {

    }

    @Override
    public void onRequestSetWriteBitmapContent(List fonts, Bitmap bitmap, int mOffset) {

    }

    @Override
    public void onRequestPrintWriteContent(byte[] appendContent, int mOffset) {

    }

    @Override
    public void onRequestSetSpacingOfLine(int lineSpace) {

    }

    @Override
    public void onRequestPrintMovingPaper(int moveUnit, int mOffset) {

    }

    @Override
    public void onRequestStartPrint(List dataList) {

    }

    /**
     * Unlike the other requests, this skips the bus and hands the command alone to DataHub.
     */
    @Override
    public void requestResetMPos() {
        byte[] command = PackageUtils.RESET_CMD;
        DataHub.getInstance().sendData(command);
    }

    @Override
    public void onShowMultiLine(MultiLineAttributes multiLineAttributes) {
        // MultiLineTransBytes serializes the attributes, and the result is sent as the parameter.
        byte[] command = PackageUtils.SHOW_MULTI_LINE_CMD;
        writeData(command, MultiLineTransBytes.toBytes(multiLineAttributes));
    }

    @Override
    public void onRequestBatteryState() {
        byte[] command = PackageUtils.GET_BATTERY_CMD;
        writeData(command, new byte[]{});
    }

    /**
     * Takes the same path as onUpdateCore type 1, but with the caller's sub-module type.
     */
    @Override
    public void onRequestDownloadFile(int subModuleType, String path) {
        onDownloadFile(subModuleType, path);
    }

    /**
     * Frames one update packet as a two-byte length of the bean's content followed by the content,
     * inside a Param1Var led by the request state, all under UPDATE_APP_FIRMWARE_CMD.
     */
    public void updatePosAppAndFirmware(int requestState, byte[] content) {
        byte[] command = PackageUtils.UPDATE_APP_FIRMWARE_CMD;
        // 1 first | 2 continue | 3 last
        UpdateAppFirmwareBean bean = new UpdateAppFirmwareBean(requestState, content);
        byte[] content_ = bean.getContent();
        byte[] param = new byte[content_.length + 2];
        // load length
        byte[] length = ByteUtils.intToTwoBytes(content_.length);
        param[0] = length[0];
        param[1] = length[1];
        System.arraycopy(content_, 0, param, 2, content_.length);
        Param1Var mParam = new Param1Var(bean.getRequestState(), param);

        writeData(command, mParam.toBytes());
    }

    /**
     * Reached through process for every progress report of both transfers, and forwarded straight
     * to the callback.
     */
    @Override
    public void updateProgress(UpdateProgress progress) {
        log.debug("update Progress result {} ", progress.getProgress() + "%");
        callBackDeviceInterface.onReceiveProcess(progress);
    }

    /**
     * A null callback unregisters the shared handler and the latest instance and keeps the
     * previous callback on this object; otherwise the handler gets the callback and both are
     * re-registered if needed.
     */
    public void setCallback(CallBackDeviceInterface callBackDeviceInterface) {
        if (null == callBackDeviceInterface) {
            unRegister();
        } else {
            this.callBackDeviceInterface = callBackDeviceInterface;
            // The shared handler gets the same listener, so replies it handles reach the same
            // callback as this object's own events.
            deviceAPICallBack.setCallback(this.callBackDeviceInterface);
            if (!EventBus.getDefault().isRegistered(deviceAPICallBack)) {
                EventBus.getDefault().register(deviceAPICallBack);
            }
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }
}
