/*
 * Screen for a device on USB. On create it obtains DataHub and initialises UsbDeviceManager, and
 * on destroy it releases the manager. Its buttons post connect and disconnect requests on
 * EventBus, and it tracks the link state from the connection events it receives. Device info and
 * date requests are allowed only while that state is connected; the date reply comes back as a
 * DateTime event and is shown in a dialog.
 */
package com.synerio.bluetoothble.qppble.activity;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.usb.UsbDeviceManager;
import com.synerio.bluetoothble.qppble.R;

import oaf.datahub.DataHub;
import oaf.datahub.protocol.PackageSender;

import org.scf4a.ConnectRequestEvent;
import org.scf4a.ConnectedEvent;
import org.scf4a.ConnectingEvent;
import org.scf4a.DisconnectRequestEvent;
import org.scf4a.DisconnectedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbConnectActivity extends Activity{
    /**
     * Static, so the value outlives the activity and is shared by every instance: 1 after
     * ConnectedEvent, 0 while connecting and at start, -1 after DisconnectedEvent.
     */
    private static int connectState = 0;
    private Logger logger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_connect);
        logger = LoggerFactory.getLogger(UsbConnectActivity.class);

        DataHub.getInstance();

        UsbDeviceManager.getInstance().init(this);

    }


    /**
     * Events are received only while started, so a connection change while stopped leaves
     * connectState at its old value.
     */
    @Override
    protected void onStart() {

        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

    }


    /**
     * Connect and disconnect only post request events and never change connectState; it changes
     * only in the event handlers below.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usb_connect:
                EventBus.getDefault().post(new ConnectRequestEvent());
                break;
            case R.id.usb_disconnect:
                EventBus.getDefault().post(new DisconnectRequestEvent());
                break;
            case R.id.get_device_info:
                if (connectState == 1) {
                    Intent intent = new Intent(this, DeviceInfoActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(UsbConnectActivity.this, "设备已经断开连接", Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.get_device_date:
                if (connectState == 1) {
                    // GET_DATE_TIME_CMD (1D 05) is the date request: its reply comes as the DateTime
                    // event handled below.
                    PackageSender.getInstance().requestDateTime();
                } else {
                    Toast.makeText(UsbConnectActivity.this, "设备已经断开连接", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release pairs with the init in onCreate.
        UsbDeviceManager.getInstance().release();
    }


        /**
         * Logs msg, then shows it in a dialog whose positive button only dismisses it.
         */
        private void showMessage(String msg) {
        logger.info("showMsg--" + msg);
        new AlertDialog.Builder(this)
                .setTitle("结果")
                .setMessage(msg)
                .setPositiveButton(getString(R.string.sure), null)
                .create()
                .show();
    }


    /**
     *  设备连接成功
     */
    public void onEventMainThread(ConnectedEvent event) {
        connectState = 1;
        Toast.makeText(UsbConnectActivity.this, "设备连接成功！", Toast.LENGTH_LONG).show();
        logger.debug("onReceive service connect and discovered");
    }


    /**
     * USB 正在连接设备
     */
    public void onEventMainThread(ConnectingEvent event) {
        connectState = 0;
        Toast.makeText(UsbConnectActivity.this, "正在连接设备...", Toast.LENGTH_LONG).show();
        logger.debug("onReceive service connecting ...");
    }


    /**
     * 设备已经断开连接
     */
    public void onEventMainThread(DisconnectedEvent event) {
        connectState = -1;
        Toast.makeText(UsbConnectActivity.this, "设备已经断开连接", Toast.LENGTH_LONG).show();
        logger.debug("onReceive service disconnect!");
    }


    /**
     * 获取终端时间
     * @param dateTime
     */
    public void onEventMainThread(DateTime dateTime) {
        // A null event, or a reply missing its date or time, is dropped without any message.
        if (dateTime == null || dateTime.getDate() == null || dateTime.getTime() == null) {
            return;
        }
        showMessage("POS now " + "Date: " + dateTime.getDate() + " " + dateTime.getTime());
    }

}
