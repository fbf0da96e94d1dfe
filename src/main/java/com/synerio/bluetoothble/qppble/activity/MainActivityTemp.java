/*
 * DataHub and ConnectionManager are fetched in onCreate, before any connect request can be posted.
 * The asset copy runs on its own thread so that the menu is not held up. Connecting goes through a
 * picker screen: its result becomes a ConnectRequestEvent on the bus, and the connection events
 * that follow rewrite one status line. The activity is registered on the bus from creation to
 * destruction, so the status keeps following the link while test screens are open on top of it.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_CardActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_DeviceActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_KeyActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_OtherActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_PinActivity;

import de.greenrobot.event.EventBus;
import oaf.datahub.DataHub;

import org.scf4a.ConnectRequestEvent;
import org.scf4a.ConnectedEvent;
import org.scf4a.ConnectingEvent;
import org.scf4a.ConnectionManager;
import org.scf4a.DisconnectedEvent;
import org.scf4a.Event;

/**
 * Launcher and main menu: starts the link layer and the connection library, copies the bundled
 * firmware to the external storage root, where UpdateFirmworkActivity looks for it, connects to
 * the terminal picked over BLE or SPP, and opens each test screen.
 */
public class MainActivityTemp extends Activity {
    /**
     * Request codes tell the two picker screens apart when their result comes back;
     * onActivityResult treats every code other than PICK_BLE as SPP.
     */
    private static final int PICK_BLE = 1;
    private static final int PICK_SPP = 2;

    String firmwarePath;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_temp);
        statusView = (TextView) findViewById(R.id.main_status);
        DataHub.getInstance();
        ConnectionManager.getInstance();
        firmwarePath = Environment.getExternalStorageDirectory().getPath();
        // The copy runs off the main thread, and firmwarePath has already been set by the time it
        // starts.
        new Thread(new AssetCopyTask(this)).start();
        // Registered in onCreate rather than onStart, so connection events still update the status
        // while a child screen covers the menu.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles the menu buttons by view id; an id not listed matches no case and does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_connect_ble:
                startActivityForResult(new Intent(this, DeviceListActivity.class), PICK_BLE);
                break;
            case R.id.main_connect_spp:
                startActivityForResult(new Intent(this, DeviceListSppActivity.class), PICK_SPP);
                break;
            case R.id.main_bt_test:
                startActivity(new Intent(this, BluetoothTestActivity.class));
                break;
            case R.id.main_battery:
                startActivity(new Intent(this, BatActivity.class));
                break;
            case R.id.main_version:
                startActivity(new Intent(this, VersionActivity.class));
                break;
            case R.id.main_usb:
                startActivity(new Intent(this, UsbConnectActivity.class));
                break;
            case R.id.main_firmware:
                startActivity(new Intent(this, UpdateFirmworkActivity.class));
                break;
            case R.id.main_magcard:
                startActivity(new Intent(this, MagcardActivity.class));
                break;
            case R.id.main_iccard:
                startActivity(new Intent(this, IccardActivity.class));
                break;
            case R.id.main_key:
                startActivity(new Intent(this, KeyActivity.class));
                break;
            case R.id.main_fs_card:
                startActivity(new Intent(this, FS_CardActivity.class));
                break;
            case R.id.main_fs_device:
                startActivity(new Intent(this, FS_DeviceActivity.class));
                break;
            case R.id.main_fs_other:
                startActivity(new Intent(this, FS_OtherActivity.class));
                break;
            case R.id.main_fs_pin:
                startActivity(new Intent(this, FS_PinActivity.class));
                break;
            case R.id.main_fs_key:
                startActivity(new Intent(this, FS_KeyActivity.class));
                break;
            case R.id.main_g870s:
                startActivity(new Intent(this, MainG870SActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that is closed without a choice gives no OK result or no Intent, and then
        // nothing is posted.
        if (resultCode != RESULT_OK || data == null) return;
        // Example: a device picked in DeviceListSppActivity comes back with PICK_SPP, so ble is
        // false and the request carries ConnectType.SPP, the deviceAddress extra, and false as its
        // third argument.
        boolean ble = requestCode == PICK_BLE;
        EventBus.getDefault().post(new ConnectRequestEvent(data.getStringExtra("deviceAddress"),
                ble ? Event.ConnectType.BLE : Event.ConnectType.SPP, ble));
    }

    public void onEventMainThread(ConnectingEvent event) {
        statusView.setText(R.string.main_connecting);
    }

    public void onEventMainThread(ConnectedEvent event) {
        ConnectionManager link = ConnectionManager.getInstance();
        // Over USB the word USB is shown; over BLE or SPP the connection manager's name for the
        // link fills the same string.
        statusView.setText(getString(R.string.main_connected, link.getConnectType() == Event.ConnectType.USB ? "USB" : link.getName()));
    }

    public void onEventMainThread(DisconnectedEvent event) {
        statusView.setText(R.string.main_disconnected);
    }
}
