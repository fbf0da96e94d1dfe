/*
 * Runs a repeated card-test loop. The user sets a run count, and each test asks the SDK card
 * object for a card check; that object's callbacks go to CardCallbackListener. Results arrive as
 * ByteArrayHolder events on the main thread. Each result is marked pass or fail, its elapsed time
 * is added to the running total, and the next test starts until the completed count reaches the
 * run count. The counters live in the shared CounterState singleton, and EmvL2 and the EventBus
 * registration follow onStart and onStop.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.common.OAFParser;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.event.ByteArrayHolder;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.CounterState;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.schedulers.Schedulers;

public class AmountAutoActivity extends Activity {

    Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
    EditText countInput;

    RequestCardInterface card;
    private Button startButton;
    private TextView doneNumView;
    private TextView successNumView;
    private TextView totalNumView;
    private TextView elapsedView;
    private TextView totalElapsedView;
    /**
     * Number of tests requested. With 0, startNextTest stops at once, because a completed count of
     * 0 is already >= 0.
     */
    int runCount = 0;

    /**
     * Shared singleton: the primary count counts completed tests, both passed and failed, and the
     * secondary count counts failures only.
     */
    private CounterState stats;
    private long startTime;
    private long endTime;
    private long totalElapsed;
    private String lastResponse;

    /**
     * Must run before startNextTest, updateViews, recordPass or recordFail, because stats is only
     * assigned here.
     */
    final void reset() {
        stats = CounterState.getInstance();
        stats.setPrimaryCount(0);
        stats.setSecondaryCount(0);
        runCount = 0;
        startTime = 0;
        endTime = 0;
        totalElapsed = 0;
    }

    /**
     * 开始一次测试
     */
    final void startNextTest() {
        updateViews();
        // Example: with runCount 3, the loop stops after the third recorded result, when the
        // primary count reaches 3.
        if (stats.getPrimaryCount() >= runCount) {
            Toast.makeText(this, "测试完成", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "开始新测试", Toast.LENGTH_SHORT).show();
        // startTime marks the check-card request, and recordPass and recordFail measure from it.
        startTime = System.currentTimeMillis();
        card.requestCheckCard(2, 10, 0, 2);
    }

    /**
     * 记录一次成功测试
     */
    final void recordPass() {
        stats.incrementPrimaryCount();
        endTime = System.currentTimeMillis();
        // totalElapsed adds up the duration of each test, while updateViews shows the last test
        // alone as endTime - startTime.
        totalElapsed += endTime - startTime;
        startNextTest();
    }

    /**
     * Works like recordPass but also counts the failure in the secondary count.
     */
    private void recordFail() {
        stats.incrementPrimaryCount();
        stats.incrementSecondaryCount();
        endTime = System.currentTimeMillis();
        totalElapsed += endTime - startTime;
        startNextTest();
    }


    private void updateViews() {
        totalNumView.setText("" + runCount);
        doneNumView.setText("" + stats.getPrimaryCount());
        successNumView.setText("" + stats.getSecondaryCount());
        // Example: startTime 1000 and endTime 1450 show "450ms".
        elapsedView.setText((endTime - startTime) + "ms");
        totalElapsedView.setText(totalElapsed + "ms");
    }

    /**
     * 启动PBOC流程
     */
    final void startPbocFlow() {
        StartPbocOptionAttribute option = new StartPbocOptionAttribute();
        // The account, trade type and process values are the same on every run.
        String pbocId = "000000000001";
        // 设置二次授权账号
        option.setAuthAccount(pbocId);
        // 设置交易类型
        option.setTradeType(0x01);
        // 设置PBOC流程
        option.setPbocProcess(6);

        byte[] param = new byte[16];
        Arrays.fill(param, (byte) 0x31);

        // 选中K100
        EmvL2.setAppId("k100");

        // 创建订阅者
        PbocStartSubscriber subscriber = new PbocStartSubscriber(this, option, param);

        // The subscriber runs the PBOC start on a computation thread, and PbocDataAction receives
        // what it emits.
        Observable.create(subscriber).subscribeOn(Schedulers.computation()).subscribe(new PbocDataAction(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount_auto);

        doneNumView = (TextView) findViewById(R.id.already_num);
        successNumView = (TextView) findViewById(R.id.success_num);
        totalNumView = (TextView) findViewById(R.id.total_num);
        elapsedView = (TextView) findViewById(R.id.timecnt_num);
        totalElapsedView = (TextView) findViewById(R.id.total_timecnt_num);
        countInput = (EditText) findViewById(R.id.input_num);
        startButton = (Button) findViewById(R.id.start_submit);

        // Card callbacks go to CardCallbackListener, not to this activity.
        card = APIProxy.getCard(new CardCallbackListener(this));
        startButton.setOnClickListener(new TestCountClickListener(this));
    }

    public void onEventMainThread(ByteArrayHolder evt) {
        lastResponse = OAFParser.toHexString(evt.getBytes());

        // A response whose hex contains df750103 is a failure; any other response, including one
        // with no DF75 tag, is a pass.
        if (lastResponse.contains("df750103")) {
            recordFail();
        } else {
            recordPass();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 交易前初始化
        EmvL2.getInstance().init();
        // Registration lets onEventMainThread receive ByteArrayHolder events; it is undone in
        // onStop, so events posted while the activity is stopped are not recorded.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EmvL2.getInstance().uninit();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
