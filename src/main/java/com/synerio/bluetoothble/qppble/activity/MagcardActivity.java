/*
 * Menu screen that opens either the manual or the automatic magnetic-card test screen, depending
 * on which button was clicked.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synerio.bluetoothble.qppble.R;

public class MagcardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magcard);
    }

    /**
     * View ids other than manual_test and auto_test are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_test:
                startActivity(new Intent(this, MagcardManualActivity.class));
                break;
            case R.id.auto_test:
                startActivity(new Intent(this, MagcardAutoActivity.class));
                break;
            default:
                break;
        }
    }
}
