/*
 * Backs the Bluetooth device list with a list of BluetoothDevice objects, shown as rows of name
 * and address. Each address is added only once. getView reuses row views through a ViewHolder
 * stored as the view's tag, and clears recycled rows before filling them. Errors while building a
 * row are caught and logged, not thrown.
 */
package com.synerio.bluetoothble.qppble.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAdapter extends BaseAdapter {
    private List devices;
    private LayoutInflater inflater;
    private Logger logger;
    /**
     * Holder of the row that getView handled last; each call overwrites it.
     */
    public ViewHolder holder = null;

    public BluetoothDevice getDevice(int position) {
        return (BluetoothDevice) devices.get(position);
    }

    public DeviceAdapter(Context context) {
        devices = new ArrayList();
        this.inflater = LayoutInflater.from(context);
        logger = LoggerFactory.getLogger(DeviceAdapter.class);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Addresses are compared ignoring case, so a device that differs only in letter case is
     * skipped. Unlike clear, this method does not call notifyDataSetChanged.
     */
    public void addDevice(BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (this.getDevice(i).getAddress().equalsIgnoreCase(
                    device.getAddress())) {
                return;
            }
        }
        devices.add(device);
    }

    /**
     * Blanks both text fields of a recycled row, so old text does not stay if filling fails.
     */
    public void resetViewHolder(ViewHolder holder) {
        if (holder != null) {
            try {
                if (holder.addressView != null) {
                    holder.addressView.setText(null);
                }

                if (holder.nameView != null) {
                    holder.nameView.setText(null);
                }

            } catch (Exception e) {
                logger.info("resetViewHolder" + e);

            }
        }

    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        try {
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                holder = new ViewHolder();
                holder.addressView = (TextView) view
                        .findViewById(R.id.text_device_address);
                holder.nameView = (TextView) view
                        .findViewById(R.id.text_device_name);
                view.setTag(holder);
            } else {
                // A recycled view carries the holder that was attached when it was inflated.
                holder = (ViewHolder) view.getTag();
                resetViewHolder(holder);
            }

            if (view != null && holder != null) {
                BluetoothDevice bluetoothdevice = getDevice(i);
                String s = bluetoothdevice.getName();
                // A null or empty name shows the unknown_device string instead.
                if (s != null && s.length() > 0) {
                    holder.nameView.setText(s);
                } else {
                    holder.nameView.setText(R.string.unknown_device); // 显示蓝牙名称
                }

                holder.addressView.setText(bluetoothdevice.getAddress());
            }
        } catch (Exception e) {
            // The error is logged and the view is returned as far as it was filled.
            logger.info("getView--" + e);
        }
        return view;
    }
}
