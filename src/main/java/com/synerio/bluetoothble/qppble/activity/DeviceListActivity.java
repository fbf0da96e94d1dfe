/*
 * Lists nearby Bluetooth devices and returns the one the user taps to the calling activity as a
 * result. Scanning is driven by posting StartScanEvent and StopScanEvent on the default EventBus.
 * While the activity is between onStart and onStop, each DeviceFoundEvent is added to a
 * DeviceAdapter that backs the ListView. Tapping an item sets RESULT_OK with the extras
 * "deviceName" and "deviceAddress" and closes the screen.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.adapter.DeviceAdapter;

import org.scf4a.DeviceFoundEvent;
import org.scf4a.StartScanEvent;
import org.scf4a.StopScanEvent;

import de.greenrobot.event.EventBus;

public class DeviceListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView backText;
    private TextView searchText;
    private ListView deviceList;
    private DeviceAdapter adapter;

    public void initViews() {
        backText = (TextView) findViewById(R.id.text_back);
        searchText = (TextView) findViewById(R.id.text_search);
        deviceList = (ListView) findViewById(R.id.list);
        backText.setOnClickListener(this);
        searchText.setOnClickListener(this);
        deviceList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_back:
                finish();
                break;
            case R.id.text_search:
                // The list is emptied before the new scan, so devices from the earlier scan are
                // dropped before new ones arrive.
                adapter.clear();
                EventBus.getDefault().post(new StartScanEvent());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        initViews();
        adapter = new DeviceAdapter(this);
        deviceList.setAdapter(adapter);
        // The scan is requested here, but this activity registers only in onStart;
        // DeviceFoundEvents reach it only after that registration.
        EventBus.getDefault().post(new StartScanEvent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // The scan stops whenever the screen is hidden. onStart does not restart it, so after
        // returning a new scan needs the search button.
        EventBus.getDefault().post(new StopScanEvent());
    }

    public void onEventMainThread(DeviceFoundEvent device) {
        adapter.addDevice(device.getDevice());
        // The ListView only redraws after this notify call.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = adapter.getDevice(position);
        // A position the adapter has no device for is ignored, and the screen stays open.
        if (device == null) {
            return;
        }
        final Intent intent = new Intent();
        String name = device.getName();
        // For a null or empty name, the extra holds the CharSequence from the unknown_device
        // resource; otherwise it holds the device's String name.
        if (name == null || name.equals("")) {
            intent.putExtra("deviceName", getResources().getText(R.string.unknown_device));
        } else {
            intent.putExtra("deviceName", name);
        }
        intent.putExtra("deviceAddress", device.getAddress());

        // The result must be set before finish so that it reaches the caller's onActivityResult.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
