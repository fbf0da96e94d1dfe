/*
 * Stress-tests BLE connecting and disconnecting with one chosen device, a user-set number of
 * times. Once a device has been picked through DeviceListActivity, each cycle posts a connect
 * request on the EventBus. A ConnectedEvent counts a success, logs its connect time with the
 * signal percent and requests a disconnect. The DisconnectedEvent that follows, or a connect that
 * failed, closes the cycle and starts the next one after a short pause. The connected and
 * connectPending flags hold the cycle state, so stray or repeated events are only logged, and the
 * loop ends when the attempt count reaches the total or the end button is pressed.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

import de.greenrobot.event.EventBus;

import org.scf4a.ConnectRequestEvent;
import org.scf4a.ConnectedEvent;
import org.scf4a.ConnectionManager;
import org.scf4a.DisconnectRequestEvent;
import org.scf4a.DisconnectedEvent;
import org.scf4a.Event.ConnectType;
import org.scf4a.Event.ErrorCode;
import org.scf4a.RssiEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BTTestConnectActivity extends Activity {
    private Button startButton;
    private Button endButton;
    private EditText countInput;
    private TextView alreadyNumView;
    private TextView successNumView;
    private TextView totalNumView;
    private TextView rssiView;
    private TextView deviceInfoView;

    /**
     * Set only when a non-empty address is shown; otherwise the start button stays disabled.
     */
    private String deviceAddress;
    /**
     * Holds the request time while a connect is awaited, then the connect duration once a
     * ConnectedEvent has been counted.
     */
    private long connectStartTime;
    private boolean testing;
    private int totalCount;
    private int connectCount;
    private int successCount;
    private Logger activityLogger;
    private Logger connectLogger;
    private Logger timeLogger;
    /**
     * True while a connect is awaited; a ConnectedEvent counts only when this is true and
     * connected is false.
     */
    private boolean connectPending;
    private boolean connected;
    /**
     * Last RSSI as a percent, logged next to each connect time.
     */
    private int signalPercent;

    /**
     * 刷新测试记录用的view
     */
    private void refreshCounters() {
        totalNumView.setText("" + totalCount);
        alreadyNumView.setText("" + connectCount);
        successNumView.setText("" + successCount);
    }

    /**
     * 显示选中的蓝牙设备
     *
     * @param address 硬件地址
     * @param name    名称
     */
    private void showDevice(String address, String name) {
        deviceInfoView.setText("蓝牙名称：" + name + "\n蓝牙地址：" + address);
        // A null or empty address disables start, so the button cannot begin a test without a
        // device.
        if (null == address || address.equals("")) {
            startButton.setEnabled(false);
        } else {
            deviceAddress = address;
            startButton.setEnabled(true);
            Toast.makeText(BTTestConnectActivity.this, getResources().getText(R.string.bluetooth_ready_for_connect),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开始一次连接
     */
    private void startConnect() {
        // connectCount counts attempts, including ones that later fail.
        connectCount++;
        connectLogger.debug("[{}] doConnect", connectCount);
        connectStartTime = System.currentTimeMillis();
        EventBus.getDefault().post(new ConnectRequestEvent(deviceAddress, ConnectType.BLE,  true));
    }

    /**
     * 连接结果完成，开始下次连接
     */
    private void onConnectResult() {
        activityLogger.debug("doTestResult");
        refreshCounters();
        // This is checked before testing: reaching the total calls onTestEnd, which clears testing
        // so no further connect starts. With a total of 5, the loop stops after the fifth result.
        if (connectCount >= totalCount) {
            onTestEnd(null);
        }
        if (testing) {
            try {
                // Pauses 100 ms on the calling thread before the next attempt.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startConnect();
        }
    }

    /**
     * 请求断开连接
     */
    private void requestDisconnect() {
        connectLogger.debug("[{}] doDisConnected", connectCount);
        EventBus.getDefault().post(new DisconnectRequestEvent(ConnectType.BLE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the one used in onSelect.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // User has picked a bluetooth device so that we can connect
            if (null != data) {
                String mName = data.getStringExtra("deviceName");
                String mAddress = data.getStringExtra("deviceAddress");
                activityLogger.debug("onActivityResult name = {} address = {}.", mName, mAddress);

                showDevice(mAddress, mName);
            } else {
                DialogUtils.showMessage(this, R.string.error_title, R.string.unable_to_get_bt_device);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_connect_disconnect);

        startButton = (Button) findViewById(R.id.bt_start);
        endButton = (Button) findViewById(R.id.bt_end);
        endButton.setVisibility(View.GONE);
        alreadyNumView = (TextView) findViewById(R.id.already_num);
        successNumView = (TextView) findViewById(R.id.success_num);
        totalNumView = (TextView) findViewById(R.id.total_num);
        countInput = (EditText) findViewById(R.id.bt_test_pack_num);
        deviceInfoView = (TextView) findViewById(R.id.device_info);
        rssiView = (TextView) findViewById(R.id.rssi_strength);

        // Three loggers: connect events, this class, and a timing log named proto.time whose lines
        // pair connect time with signal percent.
        connectLogger = LoggerFactory.getLogger("checkCard.bt.connect");
        // 活动标签
        activityLogger = LoggerFactory.getLogger(this.getClass().getSimpleName());
        timeLogger = LoggerFactory.getLogger("proto.time");
    }

    /**
     * 失败进入此处回调函数
     *
     * @param event 连接错误事件
     */
    public void onEventMainThread(DisconnectedEvent event) {
        if (testing) {
            // A connect that could not be invoked ends the attempt without a success.
            if (event.getErrorCode() == ErrorCode.ConnectInvokeFail) {
                onConnectResult();
            } else {
                // The expected disconnect after a success sets the state back to awaiting a
                // connect for the next attempt; any other disconnect is logged as an exception but
                // still moves the loop on.
                if (connected && ! connectPending) {
                    connected = false;
                    connectPending = true;
                    connectLogger.debug("[{}] DisConnected", connectCount);
                } else {
                    connectLogger.debug("[{}] DisConnected exception", connectCount);
                }
                onConnectResult();
            }
        }
    }

    /**
     * 连接返回此处
     *
     * @param evt 连接完成事件
     */
    public void onEventMainThread(ConnectedEvent evt) {
        if (testing) {
            if (!connected && connectPending) {
                // Turns the stored start time into elapsed ms: requested at 10000 and connected at
                // 10350 gives 350.
                connectStartTime = System.currentTimeMillis() - connectStartTime;
                successCount++;
                timeLogger.debug("{}|{}", connectStartTime, signalPercent);
                connectLogger.debug("[{}/{}] BTConnected", successCount, connectCount);

                connected = true;
                connectPending = false;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block makes sure the counters refresh and the disconnect is
                    // requested even if the sleep is interrupted.
                    refreshCounters();
                    requestDisconnect();
                }
            } else {
                // A ConnectedEvent that arrives while already connected, or when none is awaited,
                // is not counted.
                connectLogger.debug("[{}] BTConnected exception", connectCount);
            }
        }
    }

    public void onEventMainThread(RssiEvent evt) {
        // Maps RSSI in a straight line: -100 gives 0%, -70 gives 60% and -50 gives 100%.
        signalPercent = (evt.getRssi() + 100) * 2;
        rssiView.setText(signalPercent + "%, RSSI:" + evt.getRssi());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a device is already known, it is shown and any existing connection is dropped, so a
        // test begins disconnected.
        if (ConnectionManager.getInstance().hasDevice()) {
            String name = ConnectionManager.getInstance().getName();
            showDevice(ConnectionManager.getInstance().getAddress(), name);
            if (ConnectionManager.getInstance().isConnected()) {
                EventBus.getDefault().post(new DisconnectRequestEvent(ConnectionManager.getInstance().getConnectType()));
            }
        }
    }

    /**
     * 选择蓝牙设备
     * @param view 界面上的view
     */
    public void onSelect(View view) {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, 2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events that arrive while the activity is stopped are not delivered to the handlers here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * 测试结束按钮
     *
     * @param view 界面上的view
     */
    public void onTestEnd(View view) {
        // Also reached from onConnectResult with a null view once the total is reached.
        endButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        testing = false;

        connectLogger.info("End Test, {} sucess / {} tested", successCount, connectCount);
        // Written at error level as the end marker in the timing log.
        timeLogger.error("end:");
    }

    /**
     * 测试开始按钮
     *
     * @param view 界面上的view
     */
    public void onTestStart(View view) {
        String countInputStr = countInput.getText().toString();
        // An input that is empty or not a number is refused with a toast, leaving the buttons as
        // they are.
        try {
            totalCount = Integer.parseInt(countInputStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入测试次数", Toast.LENGTH_SHORT).show();
            return;
        }
        startButton.setVisibility(View.GONE);
        endButton.setVisibility(View.VISIBLE);
        connectCount = 0;
        successCount = 0;
        connected = false;
        // connectPending starts as true so that the first ConnectedEvent is counted.
        connectPending = true;
        testing = true;

        connectLogger.info("Start New Test, total {} times", totalCount);

        timeLogger.debug("conn&disconn start:");

        refreshCounters();

        startConnect();
    }
}
