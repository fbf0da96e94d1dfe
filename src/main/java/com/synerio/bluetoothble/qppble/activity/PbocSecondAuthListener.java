/*
 * On click, builds a second-authorization request from a fixed hex response and a fixed response
 * code and sends its TLV to the activity's card reader. It does this only once the activity's
 * startOption has been set, and otherwise shows a toast.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.view.View;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.card.PbocSecondAuth;
import com.synerio.bluetoothble.qppble.util.HexUtils;

class PbocSecondAuthListener implements View.OnClickListener {
    private final AmountActivity amountActivity;
    PbocSecondAuthListener(AmountActivity amountActivity) {
        this.amountActivity = amountActivity;
    }

    @Override
    public void onClick(View v) {
        if (amountActivity.startOption != null) {
            amountActivity.logger.info("call test pboc_second_auth()");
            PbocSecondAuth pbocSecondAuth = new PbocSecondAuth();

            byte[] author = ByteUtils.hexToBytes("9f26086bbe1a80e391d2bf45176472d3ef7898b2638da8d6fa75ae34797c8c6596cc03c0ed4e0b998e89ca6b5271d14053f5790c174f287d468f5eb111656e5032bb7fa8727e107cd8e9fadbb101692cdac2e0dedc015e06552be3ef4d89cccd19146426055c1248c15c3d332c20350f99f465cdd05c286e8aefa7a65f88179a6d82f2475c4453e73b0bc8f1ff");
            String str = HexUtils.bytesToHex(author);
            // The prefix is the byte count written as four decimal digits. For example, a
            // 200-character hex string is 100 bytes, giving the prefix "0100", and the value
            // passed on is "0100" followed by the hex.
            String length = String.format("%04d", str.length() / 2);
            pbocSecondAuth.setAuthenticate(length + str);

            pbocSecondAuth.setAuthorizationResponse("3030");

            byte[] tlv = pbocSecondAuth.getTLVData();
            amountActivity.card.requestPbocSecondAuthorize(tlv);
        } else {
            Toast.makeText(amountActivity, "请先执行pboc流程", Toast.LENGTH_SHORT).show();
        }

    }
}
