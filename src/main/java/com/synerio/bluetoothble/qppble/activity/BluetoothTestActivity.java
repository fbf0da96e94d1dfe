/*
 * Shows a menu screen whose two handlers each open one Bluetooth test screen, one for connecting
 * and disconnecting and one for sending and receiving.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synerio.bluetoothble.qppble.R;

public class BluetoothTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_test);
    }

    /**
     * The public void (View) signature is the form an XML android:onClick binding calls; the View
     * argument is not used.
     */
    public void onConnectDisConnect(View view) {
        startActivity(new Intent(this, BTTestConnectActivity.class));
    }

    public void onSendReceive(View view) {
        startActivity(new Intent(this, BTTestSendReceiveActivity.class));
    }

}
