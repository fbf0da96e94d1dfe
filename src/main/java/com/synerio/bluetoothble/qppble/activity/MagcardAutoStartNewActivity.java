/*
 * Runs the automatic magnetic-card test. It keeps requesting card checks until the shared primary
 * count reaches the test count saved in CardData. Every result counts as an attempt, and a read
 * that matches the saved reference also counts as a success. onResume loads both singletons and
 * starts the loop. Each EventBus result then bumps the counters, refreshes the three views and
 * requests the next check.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.MagCardInfo;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.CardData;
import com.synerio.bluetoothble.qppble.util.CounterState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;

public class MagcardAutoStartNewActivity extends Activity {

    private Logger logger;

    private RequestCardInterface cardInterface;

    private CardData cardData;
    private CounterState counter;

    TextView totalNumView;
    TextView alreadyNumView;
    TextView successNumView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the IC-card auto-test layout, which supplies the three counter views looked up
        // below.
        setContentView(R.layout.activity_iccard_auto_start_new);

        alreadyNumView = (TextView) findViewById(R.id.already_num);
        successNumView = (TextView) findViewById(R.id.success_num);
        totalNumView = (TextView) findViewById(R.id.total_num);

        cardInterface = APIProxy.getCard(null);

        logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
    }

    public void onEventMainThread(CheckCardError checkCardError) {
        // A failed check counts as an attempt but not a success, and the loop continues.
        counter.incrementPrimaryCount();
        updateCounters();
        checkAndRequestCard();
    }

    public void onEventMainThread(MagCardInfo magCardInfo) {

        // All four fields must equal the reference, and the card number is compared with the value
        // saved under atr. For example, a card with the same number but a different track 3 counts
        // only as an attempt.
        if (magCardInfo.getCardNumber().equals(cardData.getAtr())
                && magCardInfo.getTrack1().equals(cardData.getTrack1())
                && magCardInfo.getTrack2().equals(cardData.getTrack2())
                && magCardInfo.getTrack3().equals(cardData.getTrack3())) {
            counter.incrementPrimaryCount();
            counter.incrementSecondaryCount();
        } else {
            counter.incrementPrimaryCount();
        }
        updateCounters();
        checkAndRequestCard();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched here, before updateCounters and checkAndRequestCard, because both read these
        // fields.
        counter = CounterState.getInstance();
        cardData = CardData.getInstance();

        updateCounters();
        checkAndRequestCard();
    }

    private void updateCounters() {
        // Shows the target count, the attempts so far and the matches so far.
        totalNumView.setText(cardData.getTestNum() + "");
        alreadyNumView.setText(counter.getPrimaryCount() + "");
        successNumView.setText(counter.getSecondaryCount() + "");
    }

    /**
     * Requests one more check only while primaryCount is below testNum. With testNum 3, checks
     * follow counts 0, 1 and 2, and at 3 the loop stops without further requests.
     */
    private void checkAndRequestCard() {
        int primaryCount = counter.getPrimaryCount();
        int testNum = cardData.getTestNum();
        logger.debug("Already:{}, TestNum:{}.", primaryCount, testNum);
        if (primaryCount < testNum) {
            try {
                // Waits half a second before each request, on whichever thread called this method.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            cardInterface.requestCheckCard(1, 60, 0, 1,
                    ByteUtils.stringToBytes("1111111111111111"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Because onResume requests again on return, a run left midway continues from the saved
        // counters.
        cardInterface.requestCloseCheckCard(1);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
