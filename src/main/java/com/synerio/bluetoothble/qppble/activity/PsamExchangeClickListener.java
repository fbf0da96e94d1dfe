/*
 * Exchanges one APDU with a PSAM card in the slot the activity has selected. It opens the slot,
 * powers it on and shows the reset reply as hex. Then it sends the hex typed into the edit field
 * and shows the card's answer. A failed open or power-on writes an error and stops; a failed
 * exchange writes its own error. The slot is not closed here; PsamSlotChangeListener closes it
 * when the slot changes.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;

import com.dorvovan.util.ByteUtils;
import com.synerio.bluetoothble.qppble.R;

class PsamExchangeClickListener implements View.OnClickListener {
    final PsamCardActivity activity;

    PsamExchangeClickListener(PsamCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        byte[] atr = new byte[64];
        // Both views are cleared first, so text from an earlier run never sits beside a new error.
        activity.responseView.setText("");
        activity.apduResponseView.setText("");

        if (activity.ddi.ddi_iccpsam_open(activity.cardSlot) < 0) {
            activity.responseView.setText(R.string.dev_open_err);
            return;
        }

        // The whole 64-byte atr buffer is converted to hex below, whatever length the reply has.
        if (activity.ddi.ddi_iccpsam_poweron(activity.cardSlot, atr) < 0) {
            activity.responseView.setText(R.string.power_on_err);
            return;
        } else {
            activity.responseView.setText("复位返回:\n" + ByteUtils.bytesToHex(atr));
        }

        byte[] out_data = new byte[64];
        // A one-element array, so the call can write back how many bytes it put into out_data.
        int[] out_len = new int[1];
        byte[] apdu = ByteUtils.hexToBytes(activity.apduEditText.getText().toString());

        activity.logger.debug("apdu" + ByteUtils.bytesToHex(apdu));

        // out_data.length is passed as the capacity, so the reply can fill at most 64 bytes.
        if (activity.ddi.ddi_iccpsam_exchange_apdu(activity.cardSlot, apdu, apdu.length, out_data, out_len, out_data.length) < 0) {
            activity.apduResponseView.setText(R.string.send_apdu_err);
        } else {
            // Only the first out_len[0] bytes are shown; for example, a 2-byte status reply gives
            // a 2-byte array.
            byte[] apduResp = new byte[out_len[0]];
            System.arraycopy(out_data, 0, apduResp, 0, out_len[0]);
            activity.apduResponseView.setText("apdu返回:\n" + ByteUtils.bytesToHex(apduResp));
        }
    }
}
