package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmelio.ddiinterface.Ddi;
import com.synerio.bluetoothble.qppble.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PSAM and IC card test on the SmartPOS driver: pick a slot, type an APDU in hex; the exchange
 * button powers the card on and shows its ATR and the card's response.
 */
public class PsamCardActivity extends Activity {
    Ddi ddi;
    /**
     * Set by the slot listener. It stays 0 until a radio button is chosen, and it is the slot
     * onDestroy closes.
     */
    int cardSlot;
    TextView responseView;
    TextView apduResponseView;
    EditText apduEditText;
    Logger logger = LoggerFactory.getLogger(PsamCardActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psam_card);
        // One driver object per screen. Both listeners reach it through this activity.
        ddi = new Ddi();
        responseView = (TextView) findViewById(R.id.psam_response);
        apduResponseView = (TextView) findViewById(R.id.psam_apdu_response);
        apduEditText = (EditText) findViewById(R.id.psam_apdu);
        ((RadioGroup) findViewById(R.id.psam_slot)).setOnCheckedChangeListener(new PsamSlotChangeListener(this));
        findViewById(R.id.psam_exchange).setOnClickListener(new PsamExchangeClickListener(this));
    }

    @Override
    protected void onDestroy() {
        // Closes the slot chosen last, or 0 if none was picked.
        ddi.ddi_iccpsam_close(cardSlot);
        super.onDestroy();
    }
}
