/*
 * Requests PIN entry from the peripheral with one button and follows the entry. onInputKey
 * receives each key code and keeps a running star count, and onReceiveAppointInputPIN gets the
 * final result, shows a toast and opens SPOS_DeviceActivity on success. onCreate must set
 * peripheralRequest before any click.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;
import com.synerio.bluetoothble.qppble.R;

public class SPOS_OtherActivity extends Activity implements CallBackPeripheralInterface {

    private RequestPeripheralInterface peripheralRequest;
    /**
     * Adds 1 for each star key (42), subtracts 1 for each backspace (8), and returns to 0 on clear
     * (-2).
     */
    private int starCount = 0;
    private Handler handler = new OtherHandler(this);

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sp_getpin:
                // Each key press is reported to onInputKey, and the final result goes to
                // onReceiveAppointInputPIN.
                peripheralRequest.requestAppointInputPIN(30, 1, 0x00, 1, 1, "");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spos__other);
        peripheralRequest = APIProxy.getPeripheral(this);
    }

    @Override
    public void onInputKey(byte c) {
        // Known key codes are 13 for confirm, 42 for star, 8 for backspace, -2 for clear and 24
        // for cancel. Any other code goes to the final branch and is treated as a timeout.
        if (c == 13) {
            System.out.println("confirm");
        } else if (c == 42) {
            starCount++;
            System.out.println("input a star");
        } else if (c == 8) {
            starCount--;
            System.out.println("backspace");
        } else if (-2 == c) {
            starCount = 0;
            System.out.println("clear ");
        } else if (24 == c) {
            System.out.println("cancel ");
            Toast.makeText(this, "用戶取消輸入", Toast.LENGTH_SHORT).show();
        } else {
            System.out.println("timeout ");
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReceiveAppointInputAmount(ResultInputAmount resultInputAmount) {
    }

    @Override
    public void onReceiveAppointInputPIN(ResultInputPIN resultInputPIN) {
        // Result 0 means success, and the PIN data is converted to hex.
        if (resultInputPIN.getResult() == 0) {
            StringBuilder builder = new StringBuilder();
            String pinBlock = "";
            builder.append("");
            pinBlock = ByteUtils.toHexString(resultInputPIN.getData());
            // the PIN block itself is kept out of the log
            builder.append("pinblock received");
            Log.i("BABA", builder.toString());
            Toast.makeText(this, "pinblock:" + pinBlock, Toast.LENGTH_SHORT).show();
            // Only a successful entry moves on to the device screen.
            Intent intent = new Intent(this, SPOS_DeviceActivity.class);
            startActivity(intent);

        } else {

            // Any non-zero result ends here, and the activity stays on this screen.
            Toast.makeText(this, "获取密文密码失败", Toast.LENGTH_SHORT).show();
        }
    }
}
