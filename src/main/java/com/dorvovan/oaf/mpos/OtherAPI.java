/*
 * Sends a file to the POS as a chain of command packets posted on EventBus, sending the next
 * packet each time a ResultVarL0 reply arrives. onDownloadFile builds a 30-byte start command and
 * sets downloadState. onEvent then sends the whole file in one end packet when it is up to 1024
 * bytes, or otherwise a series of 1024-byte blocks and a shorter end block, and finally passes the
 * POS result byte to the CallBackOtherInterface. The file fields, startReadPoint and downloadState
 * are shared across calls, so a new download started mid-transfer resets them. setCallback must
 * supply the callback before a download, since the failure and result paths call it. The record
 * requests do nothing here.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileBean;
import com.dorvovan.common.FileUtils;
import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.apiv2.RequestOtherInterface;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.oaf.other.GetRecord;
import com.dorvovan.oaf.other.WriteRecord;

import de.greenrobot.event.EventBus;

import java.io.File;

import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherAPI implements RequestOtherInterface {

    private CallBackOtherInterface callBackOtherInterface;

    private File file;
    private FileBean fileBean;
    /**
     * Number of 1024-byte blocks for a large file, set as size / 1024 rounded up when the first
     * block is sent.
     */
    private int packageCount = 1;
    private int state = -1;
    /**
     * Bytes per block in the large-file path; the choice between one packet and blocks in onEvent
     * uses a literal 1024 instead of this field.
     */
    private int maxLength = 1024;//默认最大长度
    /**
     * A 1-based block number that goes into bytes 1-2 of each block packet and is advanced after
     * every middle block.
     */
    private int startReadPoint = 1;

    private static final int DOWNLOAD_TYPE_SMALL = 1;
    private static final int DOWNLOAD_TYPE_BIG = 2;
    private static final int DOWNLOAD_TYPE_END = 3;
    /**
     * SMALL here means "waiting for the POS reply to the start command", whatever the file size;
     * onDownloadFile sets it to SMALL for each download. It is 0 before the first download and
     * after the result, so replies to another API's download are left alone.
     */
    private int downloadState = 0;
    private UpdateDownloadHandler mCallBack;
    /**
     * The latest instance, which the constructor registers and unRegister detaches.
     */
    private static OtherAPI instance;
    private Logger log;


    /**
     * Registering here lets onEvent(ResultVarL0) receive POS replies, and this instance becomes
     * the one that unRegister detaches.
     */
    public OtherAPI() {
        EventBus.getDefault().register(this);
        instance = this;
        log = LoggerFactory.getLogger(OtherAPI.class);
    }

    /**
     * unregister event bus
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(instance);
    }

    private void writeData(byte[] head, byte[] body) {
        // Wraps header and body in a HeaderBodyPair and posts it, so the actual sending happens in
        // whichever EventBus subscriber takes that type.
        EventBus.getDefault().post(new HeaderBodyPair(head, body));
    }

    /**
     *下载文件
     */
    public void onDownloadFile(int type, String filePath) {
        // Every file field is set up again for each download, and the transfer starts again at
        // block 1 waiting for the reply to the start command.
        startReadPoint = 1;
        downloadState = DOWNLOAD_TYPE_SMALL;
        file = new File(filePath);
        fileBean = new FileBean();
        try {
            fileBean.setPath(filePath);
            fileBean.setName(file.getName());
            // The size is read once here and kept in fileBean; every later block length and the
            // block count come from it.
            fileBean.setSize(FileUtils.getFileSize(file));
            log.debug("\u6587\u4ef6\u5927\u5c0f: {}", FileUtils.getFileSize(file));
        } catch (Exception e) {
            e.printStackTrace();
            // If the file cannot be read, the callback gets state, which nothing in this class
            // changes from -1. No command is sent, so downloadState stays SMALL.
            callBackOtherInterface.onReceiveDownloadFile(state);
            return;
        }

        // Start command layout: 5 leading bytes, the name padded with zeros to 20 bytes, 4 size
        // bytes and 1 type byte, so 5 + 20 + 4 + 1 = 30.
        byte[] buffer = new byte[30];
        byte[] nameTemp = new byte[20];
        byte[] nameBuff = ByteUtils.toBytes(fileBean.getName());
        byte[] sizeBuff = ByteUtils.toIntBytes(fileBean.getSize());
        // Names longer than 20 bytes end the download with state (-1) before anything is posted.
        if (nameBuff.length > 20) {
            log.debug("\u4e0b\u8f7d\u7684\u6587\u4ef6\u540d\u79f0\u8fc7\u957f");
            callBackOtherInterface.onReceiveDownloadFile(state);
        } else {
            System.arraycopy(nameBuff, 0, nameTemp, 0, nameBuff.length);
            //开始下载
            buffer[0] = 0x01;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 0x00;
            buffer[4] = 0x25;
            int index = 5;//文件名起始位置
            for (int i = 0; i < nameTemp.length; i++) {
                buffer[index++] = nameTemp[i];
            }
            for (int i = 0; i < 4; i++) {
                buffer[index++] = sizeBuff[i];
            }
            // After this byte, index reaches 30, the end of the buffer.
            buffer[index++] = (byte) type;
            log.debug("downfile : {}", ByteUtils.toHexString(buffer));
            onDownloadFileToPOS(buffer);
        }

    }

    // 下载文件至pos机
    public void onDownloadFileToPOS(byte[] buffer) {
        writeData(PackageUtils.DOWNLOAD_FILE_CMD, buffer);
    }

    public void onEvent(final ResultVarL0 event) {
        // The start reply has to be 24 bytes long with bytes 0 and 2 both 0x01. A reply of any
        // other length is ignored and the state stays SMALL, and a reply with other flag bytes
        // also leaves it SMALL without calling back.
        if (downloadState == DOWNLOAD_TYPE_SMALL) {//下载开始，检查POS返回是否允许下载
            if (event == null) {
                callBackOtherInterface.onReceiveDownloadFile(1);
            } else {
                log.debug("\u4e0b\u8f7d\u5f00\u59cb...............");
                byte[] buffer = event.getVar();
                log.debug("download file result {} ", ByteUtils.toHexString(buffer));
                if (buffer.length != 24) {
                    return;
                }
                // Files of up to 1024 bytes go out as a single packet marked 0x03 with position 1,
                // so the next reply is taken as the final result.
                if (fileBean.getSize() <= 1024) {//下载不大于1024的文件
                    if (buffer[0] == 0x01 && buffer[2] == 0x01) {
                        // For example, a 300-byte file gives a 305-byte packet: 5 header bytes
                        // followed by the 300 content bytes.
                        byte[] temp = new byte[fileBean.getSize() + 5];
                        byte[] length = ByteUtils.toBytes(fileBean.getSize());
                        byte[] content = FileUtils.readFile(fileBean);
                        temp[0] = 0x03;
                        temp[1] = 0x00;
                        temp[2] = 0x01;
                        temp[3] = length[0];
                        temp[4] = length[1];
                        System.arraycopy(content, 0, temp, 5, fileBean.getSize());
                        log.debug("downfile {}", ByteUtils.toHexString(temp));
                        onDownloadFileToPOS(temp);
                        downloadState = DOWNLOAD_TYPE_END;
                        log.debug("\u4e0b\u8f7d\u7ed3\u675f");
                    }
                } else {//文件长度大于1024
                    // For example, 2500 bytes gives 3 blocks: 1024, 1024 and 452 bytes. An exact
                    // multiple such as 2048 gives 2, the last one full.
                    packageCount = (fileBean.getSize() + 1023) / 1024;
                    if (buffer[0] == 0x01 && buffer[2] == 0x01) {
                        log.debug("\u4e0b\u8f7d\u4e2d...............");
                        // The first block is sent here rather than in the BIG branch, using the
                        // three-argument readFile; later middle blocks use the four-argument form.
                        byte[] temp = new byte[maxLength + 5];
                        byte[] length = ByteUtils.toBytes(maxLength);
                        byte[] content = FileUtils.readFile(fileBean, startReadPoint, maxLength);
                        byte[] position = ByteUtils.toBytes((short) startReadPoint);
                        temp[0] = 0x02;
                        temp[1] = position[0];
                        temp[2] = position[1];
                        temp[3] = length[0];
                        temp[4] = length[1];
                        System.arraycopy(content, 0, temp, 5, maxLength);
                        log.debug("downfile {}", ByteUtils.toHexString(temp));
                        onDownloadFileToPOS(temp);
                        // startReadPoint becomes 2, and from now on each reply, whatever its
                        // content, triggers the next block.
                        startReadPoint++;
                        downloadState = DOWNLOAD_TYPE_BIG;
                    }
                }
            }
        } else if (downloadState == DOWNLOAD_TYPE_BIG) {//继续下载数据 文件长度大于1024
            // The reply content is not read in this state; only startReadPoint compared with
            // packageCount decides what to send.
            if (startReadPoint < packageCount)//如果标识符小于包数则一直发送数据
            {
                log.debug("\u4e0b\u8f7d\u4e2d...............");
                byte[] temp = new byte[maxLength + 5];
                byte[] length = ByteUtils.toBytes(maxLength);
                byte[] content = FileUtils.readFile(fileBean, startReadPoint, maxLength, maxLength);
                byte[] position = ByteUtils.toBytes((short) startReadPoint);
                temp[0] = 0x02;
                temp[1] = position[0];
                temp[2] = position[1];
                temp[3] = length[0];
                temp[4] = length[1];
                System.arraycopy(content, 0, temp, 5, maxLength);
                log.debug("downfile {}", ByteUtils.toHexString(temp));
                onDownloadFileToPOS(temp);
                startReadPoint++;
                downloadState = DOWNLOAD_TYPE_BIG;
            } else if (startReadPoint == packageCount)//标示符等于总包数时发送最后一个包
            {
                log.debug("\u4e0b\u8f7d\u7ed3\u675f...............");
                // This is the bytes left after the full blocks before this one. For 2500 bytes and
                // startReadPoint 3 that is 2500 - 2*1024 = 452; for 2048 bytes and startReadPoint
                // 2 it is 2048 - 1024 = 1024.
                int lastSize = fileBean.getSize() - ((startReadPoint - 1) * maxLength);
                log.debug("\u6700\u540e\u5269\u4f59\u7684\u957f\u5ea6\u4e3a\uff1a{}", lastSize);
                byte[] temp = new byte[lastSize + 5];
                byte[] length = ByteUtils.toBytes(lastSize);
                byte[] content = FileUtils.readFile(fileBean, startReadPoint, lastSize);
                byte[] position = ByteUtils.toBytes((short) startReadPoint);
                temp[0] = 0x03;
                temp[1] = position[0];
                temp[2] = position[1];
                temp[3] = length[0];
                temp[4] = length[1];
                System.arraycopy(content, 0, temp, 5, lastSize);
                log.debug("downfile {}", ByteUtils.toHexString(temp));
                onDownloadFileToPOS(temp);
                // The state moves to END without advancing startReadPoint, so the next reply is
                // read as the result.
                downloadState = DOWNLOAD_TYPE_END;
            }
        } else if (downloadState == DOWNLOAD_TYPE_END) {//数据下载完成后POS返回结果，0x03命令返回0x00则下载成功，其他值下载失败
            if (event == null) {
                // A null event reports 1 but leaves downloadState at END.
                callBackOtherInterface.onReceiveDownloadFile(1);
            } else {
                byte[] buffer = event.getVar();
                log.debug("download file result {} ", ByteUtils.toHexString(buffer));
                // Replies whose first byte is not 0x03 are ignored, and the state stays END until
                // one arrives.
                if (buffer[0] == 0x03) {
                    if (buffer[3] == 0x00) {
                        log.debug("\u4e0b\u8f7d\u6210\u529f");
                    } else if (buffer[3] == 0x01) {
                        log.debug("\u53c2\u6570\u9519\u8bef");
                    } else if (buffer[3] == 0x02) {
                        log.debug("\u547d\u4ee4\u5931\u8d25");
                    } else if (buffer[3] == 0x03) {
                        log.debug("\u7a7a\u95f4\u4e0d\u8db3");
                    } else if (buffer[3] == 0x04) {
                        log.debug("\u975e\u6cd5\u547d\u4ee4\u5e8f\u5217");
                    }
                    // The callback gets the raw result byte, including values not logged above.
                    // Resetting the state to 0 makes later ResultVarL0 events do nothing here
                    // until the next download.
                    callBackOtherInterface.onReceiveDownloadFile(buffer[3]);
                    downloadState = 0;
                }
            }
        }
    }

    /**
     * request deleteRecord
     */
    @Override
    public void requestDeleteRecord(int size) {

    }

    /**
     *下载文件
     * @param type 文件类型
     * @param path 文件路径
     */
    @Override
    public void requestDownloadFile(int type, String path) {
        // Same as calling onDownloadFile directly.
        onDownloadFile(type, path);
    }

    /**
     * request getRecord
     */
    @Override
    public void requestGetRecord(int block, GetRecord getRecord) {

    }

    /**
     * request get record count
     */
    @Override
    public void requestGetRecordCount() {

    }

    /**
     * request write record
     */
    @Override
    public void requestWriteRecord(WriteRecord writeRecord) {

    }

    /**
     * 设置回调
     */
    public void setCallback(CallBackOtherInterface callBackOtherInterface) {
        // A null callback unregisters the latest instance; a callback registers this one again.
        if (callBackOtherInterface == null) unRegister();
        else {
            this.callBackOtherInterface = callBackOtherInterface;
            // The constructor already registers this object, so this only acts after unRegister
            // has detached it.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
            // mCallBack is never assigned in this class: onEvent(ResultVarL0) sends the file
            // itself, so there is no second downloader to set up.
            if (mCallBack != null) {
                mCallBack.setCallback(callBackOtherInterface);
                if (!EventBus.getDefault().isRegistered(mCallBack))
                    EventBus.getDefault().register(mCallBack);
            }
        }
    }

}
