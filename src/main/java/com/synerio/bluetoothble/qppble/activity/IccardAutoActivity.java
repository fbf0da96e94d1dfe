/*
 * Menu for the automatic IC card test: one button opens the settings screen, one starts a run with
 * zeroed counters, and one continues a run with the counts kept.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.CounterState;

public class IccardAutoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard_auto);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_param:
                startActivity(new Intent(this, ICCardAutoSettingActivity.class));
                break;
            // There is no break here on purpose: resetting both counters to 0 falls through into
            // the continue case, which opens the run screen.
            case R.id.start_new_test:
                CounterState iccardCounter = CounterState.getInstance();
                iccardCounter.setSecondaryCount(0);
                iccardCounter.setPrimaryCount(0);
            // Continuing keeps the stored counts. For example, with 4 of 10 attempts done, the run
            // picks up at the fifth.
            case R.id.continue_test:
                startActivity(new Intent(this, ICCardAutoStartNewActivity.class));
                break;
            default:
                break;
        }

    }
}
