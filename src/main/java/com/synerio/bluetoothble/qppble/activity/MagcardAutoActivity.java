/*
 * Entry screen for the automatic magnetic-card test. It opens either the settings screen or the
 * test-run screen, and it decides whether a run starts from zero.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.CounterState;

public class MagcardAutoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magcard_auto);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_param:
                startActivity(new Intent(this, MagcardAutoSettingActivity.class));
                break;
            case R.id.start_new_test:
                // A new test resets both shared counters to zero before launching. continue_test
                // opens the same screen without a reset, so counts from the last run carry over.
                CounterState counter = CounterState.getInstance();
                counter.setPrimaryCount(0);
                counter.setSecondaryCount(0);
                startActivity(new Intent(this, MagcardAutoStartNewActivity.class));
                break;
            case R.id.continue_test:
                startActivity(new Intent(this, MagcardAutoStartNewActivity.class));
                break;
            default:
                break;
        }
    }
}
