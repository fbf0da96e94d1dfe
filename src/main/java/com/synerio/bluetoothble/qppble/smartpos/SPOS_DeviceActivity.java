/*
 * Shows device details in a scrolling text view: the getDevInfo button requests them, and
 * onReceiveDeviceInfo adds the serial number and three version strings to the log. Most of the
 * other device callbacks have empty bodies, so their results are dropped. onCreate sets up the
 * request object, the view and a logger and loads native libraries. It must run before onClick,
 * because clearLog and appendLog both use logView.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.UpdateProgress;
import com.synerio.bluetoothble.qppble.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPOS_DeviceActivity extends Activity implements CallBackDeviceInterface{

    private RequestDeviceInterface deviceRequest;

    private TextView logView;

    private void clearLog() {
        logView.setText("");
    }

    private void appendLog(String log) {
        // New text is placed on top of the old text. For example, if the view shows "a",
        // appendLog("b") changes it to "b\na".
        logView.setText(log + '\n' + logView.getText());
    }

    private Logger logger;

    @Override
    public void onPinPress(byte arg0) {
    }

    @Override
    public void onReceiveBatteryState(int arg0) {
    }

    @Override
    public void onReceiveCardHolderInputPin(boolean arg0, int arg1) {

    }

    @Override
    public void onReceiveDeviceInfo(DeviceInfo deviceInfo) {
        // Each call places its text on top, so the view ends with a blank line first, then the
        // boot, firmware and app versions, and the serial number last.
        appendLog(deviceInfo.getSn());
        appendLog(deviceInfo.getAppVersion());
        appendLog(deviceInfo.getFirmwareVersion());
        appendLog(deviceInfo.getBootVersion());
        appendLog("");
    }


    @Override
    public void onReceiveDownLoadFile(int arg0) {
    }

    @Override
    public void onReceiveGetSn(String arg0, String arg1) {
    }

    @Override
    public void onReceivePosDataAndTime(DateTime arg0) {
    }

    @Override
    public void onReceivePrintMovingPaper() {

    }

    @Override
    public void onReceivePrintSetConcentration(int arg0) {
    }

    @Override
    public void onReceivePrintSetSpacingOfLine(int arg0) {
    }

    @Override
    public void onReceivePrintState(int arg0) {

    }

    @Override
    public void onReceivePrintWriteContent(int arg0) {
    }

    @Override
    public void onReceiveProcess(UpdateProgress updateProgress) {
    }

    @Override
    public void onReceiveSetDefaultDisplay(int arg0) {
    }

    @Override
    public void onReceiveSetSn(int arg0) {
    }

    @Override
    public void onReceiveSetWriteBitmapContent(int arg0) {
    }

    @Override
    public void onReceiveSetWriteTextContent(int arg0) {
    }

    @Override
    public void onReceiveShowMultiLine(boolean arg0) {
    }

    @Override
    public void onReceiveStartPrint(int arg0) {
    }

    @Override
    public void onReceiveUpdateCore(int arg0) {
    }

    @Override
    public void onReceiveUpdatePosAppAndFirmware(int arg0) {
    }

    @Override
    public void onReceviePrintInit() {

    }

    public void onClick(View v)
    {
        Log.d( "onClick","Enter onClick!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        switch (v.getId())
        {
            case R.id.getDevInfo:
                appendLog("");
                // The reply arrives in onReceiveDeviceInfo.
                deviceRequest.requestDeviceInfo();
                break;
            case R.id.clearlog:
                clearLog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spos__device);
        deviceRequest = APIProxy.getDevice(this);
        logView = this.findViewById(R.id.textView2);
        // Lets the text view scroll when the log is longer than its height.
        logView.setMovementMethod(new ScrollingMovementMethod());
        logger = LoggerFactory.getLogger(SPOS_DeviceActivity.class);

        System.loadLibrary("");
        // Libraries load in the order listed. If one cannot be loaded, UnsatisfiedLinkError is
        // thrown and onCreate stops at that point.
        System.loadLibrary("sdksmartpos");
        System.loadLibrary("");

        System.loadLibrary("sdkmpos");
        System.loadLibrary("spipack");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d( "onClick","Enter onClick!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }
}
