package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvovan.oaf.smartpos.jni.SmartPOSJni;
import com.obmelio.ddiinterface.Ddi;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.smartpos.SmartposMainActivity;

import org.scf4a.ConnectionManager;

/**
 * Menu of the SmartPOS (G870S): brings up the connection library and the SmartPOS link (the JNI
 * posts InitEvent, so the API classes handed out are the SmartPOS ones) and the driver, then offers
 * the printer self-test and the driver's test screens.
 */
public class MainG870SActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_g870s);
        // The connection library comes first, then the JNI, which posts InitEvent, then the
        // driver.
        ConnectionManager.getInstance();
        SmartPOSJni.getInstance();
        Ddi.ddi_ddi_sys_init();
    }

    /**
     * Ids not listed fall through to default and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.g870s_print_test:
                new PrintTask(this).execute();
                break;
            case R.id.g870s_magcard:
                startActivity(new Intent(this, MagcardManual870SActivity.class));
                break;
            case R.id.g870s_psam:
                startActivity(new Intent(this, PsamCardActivity.class));
                break;
            case R.id.g870s_smartpos:
                startActivity(new Intent(this, SmartposMainActivity.class));
                break;
            default:
                break;
        }
    }
}
