/*
 * Puts the clicked list entry into the activity's file path field, so the user picks a firmware
 * file by tapping it.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;
import android.widget.AdapterView;

class FirmworkItemClickListener implements AdapterView.OnItemClickListener {
    final UpdateFirmworkActivity activity;

    FirmworkItemClickListener(UpdateFirmworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The adapter's items must be Strings, or this cast throws ClassCastException.
        String path = (String) adapterView.getItemAtPosition(i);
        activity.filePathView.setText(path);
    }
}
