/*
 * Reads the number of attempts for the automatic IC card test from a text field and stores it in
 * the shared TestNumState, which the automatic run reads as its target count.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.TestNumState;

public class ICCardAutoSettingActivity extends Activity {

    EditText numberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard_auto_setting);
        numberInput = (EditText) findViewById(R.id.ic_setting_test_num);
    }

    public void onSave(View view) {
        // Default used when parsing fails: empty or non-numeric input such as "abc" gives 1, while
        // "25" gives 25. A negative value such as "-3" parses and is stored as it is.
        int testNum = 1;
        try {
            testNum = Integer.parseInt(numberInput.getText().toString());
        } catch (NumberFormatException e) {
        }
        TestNumState.getInstance().setTestNum(testNum);
        // Saving also leaves the screen, returning to the one that opened it.
        this.onBackPressed();
    }

}
