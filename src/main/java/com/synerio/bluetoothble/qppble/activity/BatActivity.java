/*
 * Shows the device's battery voltage and state. A refresh clears the display, disables the button
 * and sends a battery request; the BatteryInfo event that answers it fills in the text and enables
 * the button again. A refresh runs on its own each time the activity starts.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvovan.oaf.device.BatteryInfo;
import com.synerio.bluetoothble.qppble.R;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageSender;

public class BatActivity extends Activity {
    TextView batteryView;
    Button refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bat);

        batteryView = (TextView) findViewById(R.id.bat_test_mv);
        refreshButton = (Button) findViewById(R.id.bt_bat_refresh);
    }

    public void onEventMainThread(BatteryInfo evt) {
        batteryView.setText("电池电压：" + evt.getmV() + "\n电池状态" + evt.getState());
        refreshButton.setEnabled(true);
    }

    public void onRefresh(View view) {
        batteryView.setText("");
        // The button stays disabled until a BatteryInfo event arrives.
        refreshButton.setEnabled(false);
        PackageSender.getInstance().requestBattery();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Registration comes before the request, so the reply can be delivered here.
        onRefresh(null);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
