/*
 * Stress-tests data exchange with the connected device by sending a user-set number of random
 * packets and checking each echo. The Arrays.hashCode of each packet is kept in expectedHash. An
 * EchoInfo event counts the exchange, marks it successful when the echo reports success with the
 * same hash, and sends the next packet after a short pause. After the first send, new packets go
 * out only from the echo handler. onResume asks the connection manager to reconnect, and EventBus
 * registration follows onStart and onStop.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.oaf.device.EchoInfo;
import com.synerio.bluetoothble.qppble.R;

import de.greenrobot.event.EventBus;

import java.security.SecureRandom;
import java.util.Arrays;

import oaf.datahub.protocol.PackageSender;

import org.scf4a.ConnectionManager;
import org.scf4a.RssiEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BTTestSendReceiveActivity extends Activity {
    private Button startButton;
    private Button endButton;
    private EditText countInput;
    private EditText sizeInput;
    private TextView alreadyNumView;
    private TextView successNumView;
    private TextView totalNumView;
    private TextView rssiView;
    /**
     * Hash of the last packet sent; each echo is compared with it, so it always refers to the most
     * recent packet.
     */
    private int expectedHash;
    /**
     * Bytes per packet, between 1 and 250 once onTestStart has run.
     */
    private int packSize;
    private int sentCount;
    private int successCount;
    private int totalCount;
    private boolean running;
    private SecureRandom random;
    private Logger logger;
    private Logger timeLogger;

    private void onPackageResult() {
        refreshViews();

        logger.info("Testing, {} sucess / {} tested", successCount, sentCount);

        // Reaching the total ends the run: onTestEnd clears running, so no further packet is sent.
        // With a total of 10, sending stops after the tenth echo.
        if (sentCount >= totalCount) {
            onTestEnd(null);
        }
        if (running) {
            try {
                // Pauses 100 ms on the main thread between an echo and the next send.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendPacket();
        }
    }

    private void refreshViews() {
        totalNumView.setText("" + totalCount);
        alreadyNumView.setText("" + sentCount);
        successNumView.setText("" + successCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_send_receive);

        countInput = (EditText) findViewById(R.id.bt_test_pack_num);
        sizeInput = (EditText) findViewById(R.id.bt_test_pack_size);
        startButton = (Button) findViewById(R.id.bt_start);
        endButton = (Button) findViewById(R.id.bt_end);
        endButton.setVisibility(View.GONE);
        alreadyNumView = (TextView) findViewById(R.id.already_num);
        successNumView = (TextView) findViewById(R.id.success_num);
        totalNumView = (TextView) findViewById(R.id.total_num);
        rssiView = (TextView) findViewById(R.id.rssi_strength);

        // SecureRandom fills the packet contents.
        random = new SecureRandom();
        logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
        timeLogger = LoggerFactory.getLogger("proto.time");
    }

    private byte[] buildPacket() {
        byte[] data = new byte[packSize];
        random.nextBytes(data);
        // Only the hash of the packet is kept, not its bytes.
        expectedHash = Arrays.hashCode(data);
        return data;
    }

    private void sendPacket() {
        PackageSender.getInstance().sendData(buildPacket());
    }

    public void onEventMainThread(EchoInfo evt) {
        // sentCount counts echoes received, whether they succeeded or not.
        sentCount++;
        if (evt.hasSuccess()) {
            // Success needs both the echo's own success flag and a matching hash.
            if (expectedHash == evt.getHash()) {
                successCount++;
            }
        }
        onPackageResult();
    }

    public void onEventMainThread(RssiEvent evt) {
        // Same mapping as on the connect test screen: -80 gives 40%.
        int signalPercent = (evt.getRssi() + 100) * 2;
        rssiView.setText(signalPercent + "%, RSSI:" + evt.getRssi());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectionManager.getInstance().reconnect();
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

    public void onTestEnd(View view) {
        timeLogger.error("end:");
        endButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        running = false;
    }

    public void onTestStart(View view) {
        timeLogger.debug("send&receive start:");

        String countInputStr = countInput.getText().toString();
        // An input that is empty or not a number is refused with a toast, leaving the buttons as
        // they are.
        try {
            totalCount = Integer.parseInt(countInputStr);
            String sizeStr = sizeInput.getText().toString();
            packSize = Integer.parseInt(sizeStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入测试次数和包大小", Toast.LENGTH_SHORT).show();
            return;
        }
        // The buttons switch only after both numbers have parsed.
        startButton.setVisibility(View.GONE);
        endButton.setVisibility(View.VISIBLE);
        // Sizes out of range fall back to 250: 0 and 300 both become 250, while 100 is kept.
        if (packSize < 1 || packSize > 250) {
            packSize = 250;
        }
        sentCount = 0;
        successCount = 0;
        running = true;

        refreshViews();

        sendPacket();
    }
}
