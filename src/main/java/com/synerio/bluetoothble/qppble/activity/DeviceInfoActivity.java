/*
 * Asks the device over PackageSender for its identification data and shows the serial number, app
 * version and firmware version when the reply comes back. The screen registers with the default
 * EventBus in onStart and refreshes at once. The reply arrives as a DeviceInfo event on the main
 * thread. Between request and reply the refresh button is disabled.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovan.oaf.device.DeviceInfo;
import com.synerio.bluetoothble.qppble.R;

import de.greenrobot.event.EventBus;
import oaf.datahub.protocol.PackageSender;

public class DeviceInfoActivity extends Activity {
    Button refreshButton;
    LinearLayout versionLayout;
    TextView snText;
    TextView swVersionText;
    TextView fwVersionText;
    TextView hwVersionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        versionLayout = (LinearLayout) findViewById(R.id.lay_version);
        versionLayout.setVisibility(View.GONE);
        snText = (TextView) findViewById(R.id.ver_test_sn);
        swVersionText = (TextView) findViewById(R.id.ver_test_sw);
        fwVersionText = (TextView) findViewById(R.id.ver_test_fw);
        hwVersionText = (TextView) findViewById(R.id.ver_test_hw);

        refreshButton = (Button) findViewById(R.id.bt_ver_refresh);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering before the request is sent means a quick DeviceInfo reply has a subscriber
        // to reach.
        EventBus.getDefault().register(this);
        // onRefresh ignores its View, so null is enough for a call from code.
        onRefresh(null);
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with the onStart registration; greenrobot EventBus throws if
        // the same subscriber is registered twice.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Blanks the old values so stale data is not shown while the new request is pending.
     */
    public void onRefresh(View view) {
        snText.setText("");
        swVersionText.setText("");
        fwVersionText.setText("");
        hwVersionText.setText("");
        refreshButton.setEnabled(false);

        PackageSender.getInstance().requestDeviceInfo();
    }

    /**
     * greenrobot EventBus finds this method by its name and runs it on the UI thread. On a failed
     * reply the fields stay blank, but the button is enabled again so the user can retry.
     */
    public void onEventMainThread(DeviceInfo deviceInfo) {
        if (deviceInfo.hasSuccess()) {
            snText.setText(deviceInfo.getSn());
            swVersionText.setText(deviceInfo.getAppVersion());
            fwVersionText.setText(deviceInfo.getFirmwareVersion());
        }

        refreshButton.setEnabled(true);
    }

}
