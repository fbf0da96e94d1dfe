/*
 * Shows the IC card test menu and opens the manual test, the automatic test, or one of two amount
 * screens depending on which view was clicked.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synerio.bluetoothble.qppble.R;

public class IccardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard);
    }

    public void onClick(View view) {
        // Dispatches on the clicked view's ID; IDs not listed do nothing.
        switch (view.getId()) {
            case R.id.manual_test:
                startActivity(new Intent(this, ICcardManualActivity.class));
                break;
            case R.id.auto_test:
                startActivity(new Intent(this, IccardAutoActivity.class));
                break;
            case R.id.pboc_test:
                // Both PBOC entries go through an amount screen first: a single run opens
                // AmountActivity, and an automatic run opens AmountAutoActivity.
                startActivity(new Intent(this, AmountActivity.class));
                break;
            case R.id.pboc_auto_test:
                startActivity(new Intent(this, AmountAutoActivity.class));
                break;
            default:
                break;
        }
    }
}
