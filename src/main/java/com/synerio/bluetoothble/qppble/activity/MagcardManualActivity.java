/*
 * The views found in onCreate are shared by the refresh button and the two bus handlers. onRefresh
 * blanks them and sends the check request, and then a MagCardInfo event fills the number and
 * tracks, or a CheckCardError event fills the error line. The handlers receive events only between
 * onStart and onStop, and onStop also closes the card check.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.MagCardInfo;
import com.synerio.bluetoothble.qppble.R;

import de.greenrobot.event.EventBus;

/**
 * Manual magnetic stripe test on an mPOS terminal: each refresh asks the terminal for a swipe and
 * shows the card number and tracks, or asks to try again.
 */
public class MagcardManualActivity extends Activity {
    private RequestCardInterface cardInterface;
    TextView cardNumberView;
    TextView track1View;
    TextView track2View;
    TextView track3View;
    TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magcard_manual);
        cardNumberView = (TextView) findViewById(R.id.magcard_num);
        track1View = (TextView) findViewById(R.id.mag1);
        track2View = (TextView) findViewById(R.id.mag2);
        track3View = (TextView) findViewById(R.id.mag3);
        errorView = (TextView) findViewById(R.id.mag_error);
        // No callback object is passed here; this screen takes its results from the bus events
        // handled below.
        cardInterface = APIProxy.getCard(null);
    }

    /**
     * By EventBus's naming rule this runs on the main thread, so the view is set directly; the
     * card fields stay as refresh blanked them.
     */
    public void onEventMainThread(CheckCardError checkCardError) {
        errorView.setText("检卡失败，请重试。");
    }

    public void onEventMainThread(MagCardInfo magCardInfo) {
        cardNumberView.setText(magCardInfo.getCardNumber());
        track1View.setText(magCardInfo.getTrack1());
        track2View.setText(magCardInfo.getTrack2());
        track3View.setText(magCardInfo.getTrack3());
    }

    public void onRefresh(View v) {
        // Clearing first keeps a previous swipe's number, tracks or error from showing next to the
        // result of the new attempt.
        cardNumberView.setText("");
        track1View.setText("");
        track2View.setText("");
        track3View.setText("");
        errorView.setText("");
        cardInterface.requestCheckCard(1, 60, 0, 1, ByteUtils.stringToBytes("1111111111111111"));
        Toast.makeText(this, getResources().getText(R.string.pay_by_magcard), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering first means no result delivered after this point reaches these views; the
        // open card check is then closed so no request from this screen is left running.
        EventBus.getDefault().unregister(this);
        cardInterface.requestCloseCheckCard(1);
        super.onStop();
    }
}
