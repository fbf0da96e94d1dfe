/*
 * Runs one manual IC card check and shows each step as a growing text log. onStart registers with
 * the EventBus and sends a check-card request. An IC CardType reply leads to a power-on request
 * after a short pause, and the ICCardState, PowerOnICCardBean or error replies append a line to
 * resultLog. The refresh button starts the check again, and onStop closes the check.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.CardType;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.synerio.bluetoothble.qppble.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;

public class ICcardManualActivity extends Activity {
    private Logger logger;
    private RequestCardInterface cardRequester;

    TextView resultText;
    private Button refreshButton;

    /**
     * Holds every line shown so far; it is cleared on each refresh and appended to by each
     * handler.
     */
    private String resultLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard_manual);
        resultText = (TextView) findViewById(R.id.ic_error);
        refreshButton = (Button) findViewById(R.id.bt_ic_refresh);

        cardRequester = APIProxy.getCard(null);

        logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
    }

    private void powerOnAfterDelay() {
        // sleep after CardType Callback
        try {
            // This runs from a main-thread handler, so the screen does not respond during the 500
            // ms pause.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        cardRequester.requestPowerOnIcc(0, 0, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Each time the screen becomes visible, a fresh check starts.
        onRefresh(null);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        // Unregistering comes first, so replies to this close request are not handled by this
        // screen.
        cardRequester.requestCloseCheckCard(2);
        super.onStop();
    }

    public void onRefresh(View view) {
        resultLog = "";
        resultText.setText(resultLog);
        // Refresh stays disabled until a state or power-on reply, a card type other than IC or a
        // check error arrives.
        refreshButton.setEnabled(false);
        cardRequester.requestCheckCard(2, 60, 0, 1);
    }

    public void onEventMainThread(CardType card) {
        if (card.getType() == CardType.IC) {
            logger.debug("Find IC Card.");
            // Appends "IC card found" and then powers the card on.
            resultLog += "\n找到IC卡。";
            resultText.setText(resultLog);
            powerOnAfterDelay();
        } else {
            logger.debug("Not Find IC Card.");
            // Appends a "no IC card found, please retry" line, and refresh is enabled again.
            resultLog += "\n未找到IC卡，请重试。";
            resultText.setText(resultLog);
            refreshButton.setEnabled(true);
        }
    }

    public void onEventMainThread(CheckCardError cardError) {
        logger.debug("Check Card Error.");
        resultLog += "\n检卡失败，请重试。";
        resultText.setText(resultLog);
        refreshButton.setEnabled(true);
    }

    public void onEventMainThread(ICCardState iccardState) {
        // The first state byte indexes this table: 0 is not inserted, 1 is inserted, 2 is powered
        // on.
        String stateText[] = new String[]{"IC卡未插卡", "IC卡已插卡", "IC卡已上电"};
        if (iccardState.hasSuccess()) {
            resultLog += "\n" + stateText[iccardState.getState()[0]];
        } else {
            // For a failed reply, a "send failed, please retry" line is added instead.
            resultLog += "\n发送失败，请重试。";
        }
        resultText.setText(resultLog);
        refreshButton.setEnabled(true);
    }

    public void onEventMainThread(PowerOnICCardBean iccardBean) {
        String powerOnErrorText[] = new String[]{"复位成功", "参数错误", "复位失败或者卡片类型错误", "其他错误"};
        // Only state 0 uses the table, which shows the reset-success text; every other state shows
        // the send-failed line.
        if (iccardBean.getState() == 0) {
            resultLog += "\n" + powerOnErrorText[iccardBean.getState()];
        } else {
            resultLog += "\n发送失败，请重试。";
        }
        // The ATR data is appended in both cases.
        resultLog += "\n" + iccardBean.getAtrData();
        resultText.setText(resultLog);
        refreshButton.setEnabled(true);
    }

}
