/*
 * Shows the device's serial number and its app, firmware and hardware versions. A refresh clears
 * the fields, disables the button and requests the hardware version. The HWVer reply fills its
 * field and, one second later, requests the device info, whose reply fills the rest and re-enables
 * the button. onStart registers for events and then refreshes, so each return to the screen
 * reloads everything.
 */
package com.synerio.bluetoothble.qppble.activity;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.HWVer;
import com.synerio.bluetoothble.qppble.R;

import java.util.concurrent.TimeUnit;

import oaf.datahub.protocol.PackageSender;

public class VersionActivity extends  Activity{

    TextView snView;
    TextView swVersionView;
    TextView fwVersionView;
    TextView hwVersionView;
    Button refreshButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        snView = (TextView) findViewById(R.id.ver_test_sn);
        swVersionView = (TextView) findViewById(R.id.ver_test_sw);
        fwVersionView = (TextView) findViewById(R.id.ver_test_fw);
        hwVersionView = (TextView) findViewById(R.id.ver_test_hw);
        refreshButton = (Button) findViewById(R.id.bt_ver_refresh);

    }

    public void onEventMainThread(DeviceInfo deviceInfo) {
        // When the reply reports failure, the fields stay empty from the refresh, but the button
        // is still re-enabled so the user can try again.
        if (deviceInfo.hasSuccess()) {
            snView.setText(deviceInfo.getSn());
            swVersionView.setText(deviceInfo.getAppVersion());
            fwVersionView.setText(deviceInfo.getFirmwareVersion());

        }
        refreshButton.setEnabled(true);

    }

    public void onEventMainThread(HWVer hwVer) {
        hwVersionView.setText(hwVer.getHWVer());
        // The heartbeat follows 1 s later, posted so that the UI thread is not held meanwhile.
        hwVersionView.postDelayed(() -> PackageSender.getInstance().requestDeviceInfo(),
                TimeUnit.SECONDS.toMillis(1));

    }





    /**
     * Takes a View so it can serve as a click handler; onStart passes null, which works because
     * the argument is never read.
     */
    public void onRefresh(View view) {
        snView.setText("");
        swVersionView.setText("");
        fwVersionView.setText("");
        hwVersionView.setText("");

        refreshButton.setEnabled(false);
        PackageSender.getInstance().requestHwVersion();

    }




    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        onRefresh(null);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
