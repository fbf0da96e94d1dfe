/*
 * Menu screen that opens one of five test activities (device, card, key, printer or other
 * functions), chosen by the id of the clicked view.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synerio.bluetoothble.qppble.R;

public class SmartposMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartpos_main);
	}

	/**
	 * Each known id starts its activity with an explicit Intent. This screen is not finished, so
	 * it stays underneath, and unknown ids do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.interface_device:
			startActivity(new Intent(this, SPOS_DeviceActivity.class));
			break;
		case R.id.interface_card:
			startActivity(new Intent(this, SPOS_CardActivity.class));
			break;
		case R.id.interface_key:
			startActivity(new Intent(this, SPOS_KeyActivity.class));
			break;
		case R.id.interface_print:
			startActivity(new Intent(this, SPOS_PrintActivity.class));
			break;
		case R.id.interface_other:
			startActivity(new Intent(this, SPOS_OtherActivity.class));
			break;
		}

	}

}
