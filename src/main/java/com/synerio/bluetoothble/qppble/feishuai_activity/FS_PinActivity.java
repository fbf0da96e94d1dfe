/*
 * Asks a peripheral to prompt for a PIN or an amount when the matching view is clicked. The
 * results arrive through the callback methods, which wrap each result in a message for PinHandler.
 * PinHandler then calls appendPin or appendAmount, and these add a line of text to infoView. The
 * message codes here must equal the case values in PinHandler.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;
import com.synerio.bluetoothble.qppble.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pin输入
 */
public class FS_PinActivity extends Activity implements CallBackPeripheralInterface {
    RequestPeripheralInterface peripheralRequest;

    Logger logger;
    TextView infoView;
    /**
     * These values must stay 1 and 2, because PinHandler switches on those literals to choose the
     * cast and the append method.
     */
    private final int pinMessageWhat = 1;
    private final int amountMessageWhat = 2;

    private Handler handler = new PinHandler(this);

    /**
     * Called from PinHandler; it adds one line holding the result code and the PIN data.
     */
    void appendPin(ResultInputPIN result) {
        int res = result.getResult();
        byte[] data = result.getData();
        // The PIN bytes are turned into hex text before they are appended to the text
        // view.
        infoView.append("接收到Pin ：结果:" + res + "   内容:" + ByteUtils.toHexString(data));
        infoView.append("\n");
    }

    void appendAmount(ResultInputAmount result) {
        infoView.append("接收到金额：" + result.getAmount());
        infoView.append("\n");
    }

    /**
     * Dispatches on the clicked view's id; any other id does nothing.
     */
    public void onClick(View v) {

        //点击set键触发
        switch (v.getId()) {
            case R.id.fs_setPIN:
                peripheralRequest.requestAppointInputPIN(
                        30,
                        1,
                        0,
                        (byte) 0x01,
                        (byte) 0x01,
                        "3568687890123456");
                break;

            case R.id.fs_setMoney:
                peripheralRequest.requestAppointInputAmount(
                        30,
                        2,
                        (byte) 0x01,
                        (byte) 0x01,
                        (byte) 0x01);
                break;

            default:
                break;

        }

    }

    /**
     * pin
     */
    @Override
    public void onReceiveAppointInputPIN(ResultInputPIN result) {
        logger.info("onReceiveAppointInputPIN---->");
        // obtainMessage sets this handler as the target, so sendToTarget delivers the result to
        // PinHandler.handleMessage.
        Message msg = handler.obtainMessage();
        msg.what = pinMessageWhat;
        msg.obj = result;
        msg.sendToTarget();
    }

    /**
     * 金额
     */
    @Override
    public void onReceiveAppointInputAmount(ResultInputAmount result) {
        logger.info("onReceiveAppointInputAmount---->");
        Message msg = handler.obtainMessage();
        msg.what = amountMessageWhat;
        msg.obj = result;
        msg.sendToTarget();
    }

    @Override
    public void onInputKey(byte result) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fs_activity_pin);
        // 获取peripheralRequest功能类的实例
        peripheralRequest = APIProxy.getPeripheral(this);
        logger = LoggerFactory.getLogger(FS_PinActivity.class);

        // Looked up after setContentView, so the id resolves against the PIN layout.
        infoView = findViewById(R.id.tv_fs_pin_info);
    }

}
