/*
 * Keeps FS_OtherActivity.selectedIndex in step with the spinner, so the next download request uses
 * the spinner's current position.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final FS_OtherActivity otherActivity;

    SpinnerSelectionListener(FS_OtherActivity activity) {
        otherActivity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // The position is zero-based and matches the menuItems index.
        otherActivity.selectedIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
