/*
 * Lets the user pick a Bluetooth device from scan results and hands its name and address back to
 * the caller, and logs the picked device. Scanning starts in onCreate and again on the search
 * button, and each time the list is cleared first. Scanning is stopped in onStop, all through
 * StartScanEvent and StopScanEvent on the default EventBus. DeviceFoundEvents arriving while the
 * screen is registered, from onStart to onStop, fill a DeviceAdapter. A tap sets RESULT_OK with
 * the "deviceName" and "deviceAddress" extras and finishes.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;

public class DeviceListSppActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set in onCreate, so it is only usable after that point.
     */
    private Logger logger;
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
                // The adapter is cleared first, so only devices from this new scan are listed.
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
        logger = LoggerFactory.getLogger(DeviceListSppActivity.class);

        // Registration happens later, in onStart; found-device events are only delivered after it.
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
        // Hiding the screen ends the scan, and coming back does not start it again unless search
        // is pressed.
        EventBus.getDefault().post(new StopScanEvent());
    }

    public void onEventMainThread(DeviceFoundEvent device) {
        adapter.addDevice(device.getDevice());
        // Needed so the ListView redraws with the added device.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = adapter.getDevice(position);
        // Positions with no device behind them are ignored.
        if (device == null) {
            return;
        }
        final Intent intent = new Intent();
        String name = device.getName();
        // Logs the raw name, which may still be null or empty before the substitution below.
        logger.info("device name = {} ,address = {} ", device.getName(), device.getAddress());
        // A missing or empty name becomes the unknown_device resource text, a CharSequence,
        // instead of a String.
        if (name == null || name.equals("")) {
            intent.putExtra("deviceName", getResources().getText(R.string.unknown_device));
        } else {
            intent.putExtra("deviceName", name);
        }

        intent.putExtra("deviceAddress", device.getAddress());

        // setResult comes before finish so the caller receives the result.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
