/*
 * Switches the PSAM slot when a radio button changes. It closes the slot in use, then maps the
 * checked button to slots 0 to 4. Any other id falls back to slot 0.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.widget.RadioGroup;

import com.synerio.bluetoothble.qppble.R;

class PsamSlotChangeListener implements RadioGroup.OnCheckedChangeListener {
    final PsamCardActivity activity;

    PsamSlotChangeListener(PsamCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Runs before cardSlot is reassigned, so it closes the slot that was in use, not the new
        // one.
        activity.ddi.ddi_iccpsam_close(activity.cardSlot);
        switch (id) {
            case R.id.no0: {
                activity.cardSlot = 0;
                break;
            }
            case R.id.no1: {
                activity.cardSlot = 1;
                break;
            }
            case R.id.no2: {
                activity.cardSlot = 2;
                break;
            }
            case R.id.no3: {
                activity.cardSlot = 3;
                break;
            }
            case R.id.no4: {
                activity.cardSlot = 4;
                break;
            }
            default:
                activity.cardSlot = 0;
                break;
        }
    }
}
