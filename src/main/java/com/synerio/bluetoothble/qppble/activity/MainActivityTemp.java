package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.synerio.bluetoothble.qppble.R;

/**
 * Launcher and main menu: copies the bundled firmware to the external storage root, where
 * UpdateFirmworkActivity looks for it, and opens each test screen.
 */
public class MainActivityTemp extends Activity {

    String firmwarePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_temp);
        firmwarePath = Environment.getExternalStorageDirectory().getPath();
        new Thread(new AssetCopyTask(this)).start();
    }
}
