/*
 * Screen for device-level operations on the reader. Buttons in onClick ask for device information,
 * a reset, a two-line display text, or app, firmware and core updates read from fixed files on
 * external storage. Replies come back through the device callback methods: device info, the
 * multi-line display result and update progress become Messages passed to handler, while update
 * results are only logged. Progress messages use what 1 and all others use what 0. The request
 * interface and logger are set in onCreate, which Android runs before any click can reach onClick.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.MultiLineAttributes;
import com.dorvovan.oaf.device.UpdateProgress;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FS_DeviceActivity extends Activity implements CallBackDeviceInterface {

    /**
     * 设备功能接口
     */
    private RequestDeviceInterface deviceRequest;

    /**
     * Package-private and looked up in onCreate; this class never sets its text itself.
     */
    TextView updateProcessView;
    // 消息处理器(将消息交给主线程处理)
    private Handler handler = new DeviceHandler(this);
    private Logger logger;

    /**
     * 处理点击事件
     */
    public void onClick(View v) {

        // Each case only sends a request; any result comes back through the callbacks below.
        switch (v.getId()) {

            case R.id.fs_get_device_info:

                // 获取设备信息
                deviceRequest.requestDeviceInfo();

                break;

            case R.id.fs_reset_mpos:

                deviceRequest.requestResetMPos();

                // The dialog follows the request at once; no callback reports the reset result.
                DialogUtils.showMessage(FS_DeviceActivity.this,getString(R.string.fs_result), "重置Mpos done!");

                break;

            case R.id.fs_show_multiline:

                // Two rows of text are sent in one request, and the outcome arrives as a boolean
                // in onReceiveShowMultiLine.
                MultiLineAttributes multiLineAttributes = new MultiLineAttributes(1000, new MultiLineAttributes.MultiLineAttribute[]{
                        new MultiLineAttributes.MultiLineAttribute(1, 1, 2, "请刷卡"),
                        new MultiLineAttributes.MultiLineAttribute(2, 1, 2, "显示测试第二行...")
                });
                //显示多行
                deviceRequest.onShowMultiLine(multiLineAttributes);

 
                break;

            case R.id.fs_update_posAppAndFirmware:

                // Each update case names a fixed file path, and nothing here checks that the file
                // exists. The result code is only logged, in onReceiveUpdatePosAppAndFirmware.
                deviceRequest.onUpdatePosAppAndFirmware("/sdcard/K21App.bin");

                break;

            case R.id.fs_update_core:

                // The core update result is only logged, in onReceiveUpdateCore.
                deviceRequest.onUpdateCore("/sdcard/core.bin", 1);
                break;
            case R.id.fs_update_posAppAndCore_0918:
                deviceRequest.onUpdatePosAppAndFirmware("/sdcard/xgdzip_0918.bin");
                break;
            case R.id.fs_update_posAppAndCore_0830:
                deviceRequest.onUpdatePosAppAndFirmware("/sdcard/xgdzip_0830.bin");
                break;
            case R.id.fs_update_posAppAndCore_1225:
                deviceRequest.onUpdatePosAppAndFirmware("/sdcard/xgdzip_1225.bin");
                break;

            default:
                break;
        }
    }


    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // layout
        setContentView(R.layout.fs_activity_device);

        // 设备相关接口
        deviceRequest = APIProxy.getDevice(this);

        logger =  LoggerFactory.getLogger(FS_DeviceActivity.class);

        // Looked up after setContentView, since findViewById searches the layout that was set just
        // before.
        updateProcessView = findViewById(R.id.update_process);

    }

    /**
     * 获取设备信息回调
     */
    @Override
    public void onReceiveDeviceInfo(DeviceInfo deviceInfo) {

        logger.info("get device info {}" ,deviceInfo);

        // A null result is logged but sends no message.
        if(deviceInfo != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            // Shows the serial number, app version and firmware version, one per line.
            msg.obj = "设备信息: " + "\n "
                    + "机身号：" + deviceInfo.getSn() + "\n "
                    + "应用版本号：" + deviceInfo.getAppVersion() + "\n "
                    + "固件版本号："  + deviceInfo.getFirmwareVersion();

            handler.sendMessage(msg);
        }
    }

    /**
     * 电池状态回调
     */
    @Override
    public void onReceiveBatteryState(int i) {

    }

    /**
     * 获取设备sn号回调
     */
    @Override
    public void onReceiveGetSn(String s, String s1) {

    }

    /**
     * 设置设备sn号回调
     */
    @Override
    public void onReceiveSetSn(int i) {

    }

    /**
     * 更新pos app和固件回调
     */
    @Override
    public void onReceiveUpdatePosAppAndFirmware(int i) {

        // Only logged at debug level, so the user sees no result for an app or firmware update.
        logger.debug("UpdatePosAppAndFirmware Result : {}", i);

    }

    /**
     * 获取设备当前日期和时间回调
     */
    @Override
    public void onReceivePosDataAndTime(DateTime dateTime) {

    }

    /**
     * 设置文本显示内容回调
     */
    @Override
    public void onReceiveSetWriteTextContent(int i) {

    }

    /**
     * 设置位图显示内容回调
     */
    @Override
    public void onReceiveSetWriteBitmapContent(int i) {

    }

    /**
     * 设置默认显示内容回调
     */
    @Override
    public void onReceiveSetDefaultDisplay(int i) {

    }

    /**
     * 多行显示回调
     */
    @Override
    public void onReceiveShowMultiLine(boolean b) {

        logger.debug("Show MultiLine Result : {}", b);

        Message msg = Message.obtain();
        msg.what = 0;

        // True sends the done text and false the failure text; a message is sent either way.
        if(true == b){

            msg.obj = "show_multiline done!" ;
        }
        else{

            msg.obj = "show_multiline failure!" ;
        }

        handler.sendMessage(msg);
    }

    /**
     * 启动打印机回调
     */
    @Override
    public void onReceiveStartPrint(int i) {

    }

    /**
     * 设置字线设置回调
     */
    @Override
    public void onReceivePrintSetSpacingOfLine(int i) {

    }

    /**
     * 设置打印机浓度回调
     */
    @Override
    public void onReceivePrintSetConcentration(int i) {

    }

    /**
     * 打印初始化回调
     */
    @Override
    public void onReceviePrintInit() {

    }

    /**
     * 获取设备打印状态回调
     */
    @Override
    public void onReceivePrintState(int i) {

    }

    /**
     * 更换打印机纸张回调
     */
    @Override
    public void onReceivePrintMovingPaper() {

    }

    /**
     * 打印机资源回调
     */
    @Override
    public void onReceivePrintWriteContent(int i) {

    }

    /**
     * 下载文件回调
     */
    @Override
    public void onReceiveDownLoadFile(int i) {

    }

    @Override
    public void onReceiveUpdateCore(int i) {

        logger.debug("UpdateCore Result : {}", i);

    }


    /**
     * 提供Process回调
     */
    @Override
    public void onReceiveProcess(UpdateProgress updateProgress) {
        // The progress value is formatted twice, once for the log and once for the message.
        logger.debug("--onReceiveProcess Result : {}", String.valueOf(updateProgress.getProgress()) + "%  ");

        Message msg = Message.obtain();
        // what is 1 here, unlike the 0 used by every other message in this class.
        msg.what = 1;

        // A progress of 42 gives the text "42%  ", with two trailing spaces.
        msg.obj = String.valueOf(updateProgress.getProgress()) + "%  " ;

        handler.sendMessage(msg);

    }

    @Override
    public void onPinPress(byte key) {

    }

    /**
     * 卡Pin回调
     */
    @Override
    public void onReceiveCardHolderInputPin(boolean b, int i) {


    }

}
