/*
 * Runs a repeated IC card test and counts attempts and successful power-ons. Each attempt ends in
 * one of four EventBus events: a non-IC CardType, a CheckCardError, a failed ICCardState, or a
 * PowerOnICCardBean. Each of those ends by adding one to the primary count and calling
 * checkAndWait. checkAndWait schedules the next card check 1000 ms later until the primary count
 * reaches the target in TestNumState. The counters live in the CounterState singleton, so they
 * persist across visits and are reset only by the screen that starts a new run.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.card.CardType;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.CounterState;
import com.synerio.bluetoothble.qppble.util.TestNumState;
import com.synerio.bluetoothble.qppble.util.TestStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;

public class ICCardAutoStartNewActivity extends Activity {
    private TestNumState testConfig;
    private CounterState iccardCounter;
    /**
     * Created with the activity. Every delayed step of the run goes through it.
     */
    private CheckCardHandler delayHelper = new CheckCardHandler();
    private Logger logger;

    // View
    TextView totalText;
    TextView alreadyText;
    TextView successText;

    /**
     * Example: target 3 with 2 attempts done schedules one more check; after the third attempt 3 <
     * 3 is false, nothing is scheduled and the run stops.
     */
    private void checkAndWait() {
        int already, testNum;
        already = iccardCounter.getPrimaryCount();
        testNum = testConfig.getTestNum();
        logger.debug("Already:{} / TestNum:{}.", already, testNum);
        if (already < testNum) {
            delayHelper.scheduleCheckCard(1000);
        }
    }

    private void updateViews() {
        // Concatenating with "" turns the int into text; setText(int) would instead look up the
        // number as a string resource ID.
        totalText.setText("" + testConfig.getTestNum());
        alreadyText.setText("" + iccardCounter.getPrimaryCount());
        successText.setText("" + iccardCounter.getSecondaryCount());
    }

    // 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard_auto_start_new);
        alreadyText = (TextView) findViewById(R.id.already_num);
        successText = (TextView) findViewById(R.id.success_num);
        totalText = (TextView) findViewById(R.id.total_num);
        logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
    }

    // 响应开始事件
    @Override
    protected void onResume() {
        super.onResume();
        // The singletons are fetched before the first delayed step, and the handlers below read
        // them.
        iccardCounter = CounterState.getInstance();
        testConfig = TestNumState.getInstance();
        // This runs on every resume, so returning to the screen schedules the start step again.
        delayHelper.scheduleEvent(2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // 回调接口
    public void onEventMainThread(TestStartEvent event) {
        updateViews();
        checkAndWait();
    }

    /**
     * Card type 2 is treated as an IC card and its state is asked for; any other type counts as
     * one failed attempt.
     */
    public void onEventMainThread(CardType card) {
        if (card.getType() == CardType.IC) {
            logger.debug("Find IC Card.");
            // The slot state is asked for next, and the answer arrives as an ICCardState event.
            APIProxy.getCard(null).requestIccState();
        } else {
            logger.debug("Find Card Error.");
            iccardCounter.incrementPrimaryCount();
            updateViews();
            checkAndWait();
        }
    }

    /** A failed check counts as one failed attempt. */
    public void onEventMainThread(CheckCardError error) {
        iccardCounter.incrementPrimaryCount();
        updateViews();
        checkAndWait();
    }

    public void onEventMainThread(ICCardState state) {
        // A nonzero first state byte moves on to power-on after 100 ms; zero, or a failed reply,
        // ends the attempt as a failure.
        if (state.hasSuccess() && state.getState()[0] != 0) {
            delayHelper.schedulePowerOn(100);
        } else {
            logger.debug("State Card Error.");
            iccardCounter.incrementPrimaryCount();
            updateViews();
            checkAndWait();
        }
    }

    public void onEventMainThread(PowerOnICCardBean iccardBean) {
        // State 0 counts as success and raises both counters; any other state raises only the
        // attempt count. For example, 10 attempts with 7 good power-ons show 10 and 7.
        if (iccardBean.getState() == 0) {
            logger.debug("PowerON IC Card.");
            iccardCounter.incrementPrimaryCount();
            iccardCounter.incrementSecondaryCount();
        } else {
            logger.debug("PowerON IC Card Error.");
            iccardCounter.incrementPrimaryCount();
        }
        updateViews();
        checkAndWait();
    }

}
