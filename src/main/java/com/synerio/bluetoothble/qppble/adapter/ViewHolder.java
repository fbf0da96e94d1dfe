/*
 * Holds a device row's address and name views so DeviceAdapter can reuse them.
 */
package com.synerio.bluetoothble.qppble.adapter;

import android.widget.TextView;

public class ViewHolder {
    TextView addressView;
    TextView nameView;

}
