/*
 * Screen for sending a firmware file to the connected device through PackageSender.startOta,
 * either once or repeatedly for a typed test count. The path in filePathView comes from a system
 * file chooser, from a scan of the external storage root for names ending in "bin", or from the
 * path saved in default SharedPreferences. Results arrive as OtaEventResult events on the main
 * thread, which update the counters, the progress text and the load button. While looping,
 * ERR_OTHER and the connection events queue delayed messages on UpdateFirmworkHandler. Events are
 * only received between onStart and onStop, while the activity is registered on EventBus.
 */
package com.synerio.bluetoothble.qppble.activity;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.UpdateProgress;
import com.dorvovan.utils.FileUtils;
import com.synerio.bluetoothble.qppble.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oaf.datahub.protocol.OtaEvent;
import oaf.datahub.protocol.OtaEventResult;
import oaf.datahub.protocol.PackageSender;

import org.scf4a.ConnectedEvent;
import org.scf4a.ConnectionConfig;
import org.scf4a.DisconnectedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firmware update activity
 */
public class UpdateFirmworkActivity extends Activity implements View.OnClickListener, CallBackDeviceInterface {

    /**
     * Passed to nothing; the update path comes from filePathView, not from this
     * value.
     */
    private final int otaType = 1;
    TextView progressView;
    Button loadButton;
    EditText timesEdit;
    ListView fileListView;
    TextView filePathView;
    /**
     * Starts true, so an update can be sent before any connection event arrives; a
     * DisconnectedEvent clears it and a ConnectedEvent sets it again.
     */
    boolean connected = true;
    String bleName;
    String bleAddress;
    private String logTag = "UpdatefirmworkActivity";
    Logger logger;

    /**
     * Set by the circle button and cleared by the single load button. sendUpdate, ERR_OTHER and
     * both connection handlers read it to decide whether to count attempts and queue follow-up
     * messages.
     */
    private boolean looping = false;

    /**
     * Tallies shown in the progress text. The circle button zeroes them, but single updates do
     * not, so a single success still adds to the last run's successCount.
     */
    int successCount = 0;
    int failCount = 0;

    /**
     * totalTimes is the parsed test count; currentTimes counts looping calls to sendUpdate, so the
     * limit applies to attempts made, not to successes.
     */
    int totalTimes = 0;
    int currentTimes = 0;

    /**
     * Starts one OTA from the path currently shown. In looping mode each call first increments
     * currentTimes and sends only while it is at most totalTimes; with totalTimes 3, the fourth
     * and later calls send nothing and the run ends. When not connected it re-enables the load
     * button and returns without counting the attempt.
     */
    final void sendUpdate() {
        if (!connected) {
            Toast.makeText(UpdateFirmworkActivity.this, R.string.not_connect, Toast.LENGTH_LONG).show();
            loadButton.setEnabled(true);
            return;
        }
        // The path is read on every call, so a file chosen during a looping run is used from the
        // next attempt on.
        String filePath = filePathView.getText().toString();


        if (looping) {
            currentTimes++;
            if (currentTimes <= totalTimes) {
                PackageSender.getInstance().startOta(filePath);
            }
        } else {
            PackageSender.getInstance().startOta(filePath);
        }
    }


    private void showToast(String msg) {
        if (null != msg) {
            Toast.makeText(UpdateFirmworkActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the absolute paths of plain files directly in the external storage root whose path
     * ends with type; subfolders are not searched. A missing or unreadable root is logged and
     * gives an empty list.
     */
    private List<String> findFilesEndingWith(String type) {
        List<String> files = new ArrayList<String>();
        File root = Environment.getExternalStorageDirectory();
        if (!root.exists()) {
            Log.e(logTag, "not exists");
        } else if (!root.canRead()) {
            Log.v(logTag, "cannot read");
        } else {
            for (File file : root.listFiles()) {

                if (file.isFile()) { //If file
                    if (root.canRead()) {

                        // Only the last type.length() characters are compared, so "bin" matches
                        // with or without a dot; a.bin and cabin both match.
                        if (file.getPath().substring(file.getPath().length() - type.length()).equals(type)) {  //match type

                            files.add(file.getAbsolutePath());

                        }
                    }
                }
            }
        }
        return files;
    }


    private void searchFiles() {
        showFileList();
    }

    /**
     * Request code 1 routes the chooser's result to the case 1 branch of onActivityResult.
     */
    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 1);


    }


    /**
     * Rebuilds the adapter on every search, so the list reflects the storage root at that moment.
     * A tap on an entry goes to FirmworkItemClickListener, which is given this activity.
     */
    private void showFileList() {
        List<String> searchList = findFilesEndingWith("bin");
        fileListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, searchList));
        fileListView.setOnItemClickListener(new FirmworkItemClickListener(this));

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String path = FileUtils.getPath(this, data.getData());
                    if (null != path) {
                        filePathView.setText(path);
                    }

                    // If the URI cannot be resolved, path is null. The view keeps its old text,
                    // but null is still written to preferences, which SharedPreferences treats as
                    // removing the key, so the next onCreate shows an empty path. commit writes
                    // synchronously on the main thread.
                    logger.info("path--->" + path);
                    // save filepath
                    PreferenceManager.getDefaultSharedPreferences(UpdateFirmworkActivity.this.getApplicationContext()).edit().putString("path", path).commit();
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_select:
                openFileChooser();
                break;
            case R.id.btn_search:
                searchFiles();
                break;
            case R.id.btn_load:
                // A single update turns the loop off and disables the button. One of the result
                // events, or sendUpdate when not connected, turns the button back on.
                looping = false;
                loadButton.setEnabled(false);
                sendUpdate();

                break;
            case R.id.btn_load_circle:
                // The counters are reset before the count is checked, so a rejected count still
                // clears the previous tallies. looping also stays true with nothing sent, and that
                // changes what later connection events queue.
                looping = true;
                currentTimes = 0;
                successCount = 0;
                failCount = 0;

                if (TextUtils.isEmpty(timesEdit.getText())) {
                    showToast("请输入测试次数");
                } else {
                    // Text that is not an integer, or a value too large for an int, is refused
                    // like an empty count.
                    try {
                        totalTimes = Integer.parseInt(timesEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        showToast("请输入测试次数");
                        break;
                    }
                    looping = true;
                    // This sends only the first attempt. Later attempts are not started from
                    // RESULT_SUCCESS but from the delayed handler messages queued on ERR_OTHER and
                    // on connection events.
                    sendUpdate();
                }

                break;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmwork);

        logger = LoggerFactory.getLogger(UpdateFirmworkActivity.class.getSimpleName());

        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_ota);
        }
        loadButton =  (Button) findViewById(R.id.btn_load);
        loadButton.setOnClickListener(this);

        findViewById(R.id.btn_select).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_load_circle).setOnClickListener(this);

        fileListView = (ListView) findViewById(R.id.lv_file);
        filePathView = (TextView) findViewById(R.id.tv_file_path);
        progressView = (TextView) findViewById(R.id.tv_progress);

        // load filepath
        String path = PreferenceManager.getDefaultSharedPreferences(UpdateFirmworkActivity.this.getApplicationContext()).getString("path", "");
        filePathView.setText(path);
        bleName = ConnectionConfig.getInstance().getDeviceName();
        bleAddress = ConnectionConfig.getInstance().getDeviceAddress();

        timesEdit = (EditText) findViewById(R.id.et_times);

    }


    /**
     * Dispatches on the result code. Only RESULT_SUCCESS and ERR_OTHER change counters, and every
     * listed case except RESULT_UPDATING re-enables the load button. The tally text uses the raw
     * count box text as the total: after two successes and one failure with 5 typed it reads
     * "更新次数：2/5失败次数:1".
     */
    public void onEventMainThread(OtaEventResult otaEventResult) {
        switch (otaEventResult.getResultCode()) {
            case RESULT_UPDATING: {
                logger.info("RESULT_UPDATING");
                OtaEvent info = otaEventResult.getEvent();


                // A progress result with no OtaEvent attached is only logged and leaves the text
                // as it was.
                if (info != null) {
                    logger.info("info.getPercent()--->" + info.getPercent() + "\t info.getSpeed()" + info.getSpeed() + "\tinfo.getTime()" + info.getTime());
                    // When the count box is empty the progress line has no counters. Otherwise it
                    // shows the box's text as the total.
                    if (TextUtils.isEmpty(timesEdit.getText())) {
                        progressView.setText("persent: " + info.getPercent() + "%\t speed:" + info.getSpeed() + " byte/s\t time: " + info.getTime() + " s");
                    } else {
                        progressView.setText("persent: " + info.getPercent() + "%\t speed:" + info.getSpeed() + " byte/s\t time: " + info.getTime() + " s" + "更新次数：" + successCount + "/" + timesEdit.getText() + "失败次数:" + failCount);
                    }
                }

            }
            break;
            case RESULT_SUCCESS: {
                // Counts every success, single or looping, until the circle button zeroes it.
                successCount++;
                // 更新成功
                if (TextUtils.isEmpty(timesEdit.getText())) {
                    progressView.setText("更新成功");
                } else {
                    progressView.setText("更新次数：" + successCount + "/" + timesEdit.getText() + "失败次数:" + failCount);
                }
                logger.info("RESULT_SUCCESS");
                showToast(getString(R.string.update_success));
                loadButton.setEnabled(true);

            }


            break;
            case ERR_NOT_CONNECT: {
                // 未连接
                logger.info("ERR_NOT_CONNECT");
                showToast(getString(R.string.not_connect_device));
                loadButton.setEnabled(true);

            }

            break;
            case ERR_NOT_SUPPORT_OTA: {
                // 不支持固件升级
                logger.info("ERR_NOT_SUPPORT_OTA");
                showToast(getString(R.string.not_support_ota));
                loadButton.setEnabled(true);

            }
            break;
            case ERR_FILE_NOT_EXIST: {
                // 文件路径不存在
                logger.info("ERR_FILE_NOT_EXIST");
                showToast(getString(R.string.file_not_exist));
                loadButton.setEnabled(true);

            }
            break;
            case ERR_OTHER:
                // 其他错误
                failCount++;
                if (TextUtils.isEmpty(timesEdit.getText())) {
                    progressView.setText("更新失败，其他错误");
                } else {
                    progressView.setText("更新次数：" + successCount + "/" + timesEdit.getText() + "失败次数:" + failCount);
                }

                logger.info("ERR_OTHER");
                showToast(getString(R.string.other_error));
                loadButton.setEnabled(true);
                // Only ERR_OTHER queues a retry: while looping, empty message 0 goes to the
                // handler after 3 s. The other error codes re-enable the button but queue nothing.
                if (looping) {
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
                break;
        }

    }


    /**
     * Receives the delayed messages queued by the result and connection handlers; what each
     * message code does is decided in UpdateFirmworkHandler.
     */
    private Handler handler = new UpdateFirmworkHandler(this);


    /**
     * While looping, a connection queues message 0 after 12 s. Nothing here removes earlier queued
     * messages, so this delay runs alongside any retry already pending from ERR_OTHER.
     */
    public void onEventMainThread(ConnectedEvent event) {
        connected = true;
        invalidateOptionsMenu();
        Toast.makeText(UpdateFirmworkActivity.this, "设备初始化成功", Toast.LENGTH_SHORT).show();
        logger.debug("onReceive service connect and discovered");
        if (looping) {
            handler.sendEmptyMessageDelayed(0, 12000);
        }
    }

    /**
     * While looping, a disconnect queues message 1 after 8 s, and sendUpdate refuses to send until
     * a ConnectedEvent sets connected again.
     */
    public void onEventMainThread(DisconnectedEvent event) {
        connected = false;
        invalidateOptionsMenu();
        Toast.makeText(UpdateFirmworkActivity.this, "设备已经断开连接", Toast.LENGTH_SHORT).show();
        logger.debug("onReceive service disconnect!");
        if (looping) {
            handler.sendEmptyMessageDelayed(1, 8000);
        }
    }


    /**
     * Of the CallBackDeviceInterface methods implemented here, only onReceiveUpdateCore has a
     * body.
     */
    @Override
    public void onReceivePosDataAndTime(DateTime dateTime) {

    }

    @Override
    public void onReceiveDeviceInfo(DeviceInfo deviceInfo) {

    }

    @Override
    public void onReceiveShowMultiLine(boolean b) {

    }

    /**
     * Zero is reported with a success toast; any other value is written raw into the progress
     * line, replacing the OTA progress text.
     */
    @Override
    public void onReceiveUpdateCore(int i) {
        if (0 == i) {
            Toast.makeText(this, "更新固件成功", Toast.LENGTH_SHORT).show();
        } else {
            progressView.setText(String.valueOf(i));
        }
    }

    @Override
    public void onPinPress(byte b) {

    }

    @Override
    public void onReceiveProcess(UpdateProgress updateProgress) {

    }

    @Override
    public void onReceiveStartPrint(int i) {

    }

    @Override
    public void onReceiveGetSn(String s, String s1) {

    }

    @Override
    public void onReceiveSetSn(int i) {

    }

    @Override
    public void onReceiveSetWriteTextContent(int i) {

    }

    @Override
    public void onReceiveSetWriteBitmapContent(int i) {

    }

    @Override
    public void onReceiveSetDefaultDisplay(int i) {

    }

    @Override
    public void onReceviePrintInit() {

    }

    @Override
    public void onReceivePrintState(int i) {

    }

    @Override
    public void onReceiveCardHolderInputPin(boolean b, int i) {

    }

    @Override
    public void onReceivePrintMovingPaper() {

    }

    @Override
    public void onReceivePrintWriteContent(int i) {

    }

    @Override
    public void onReceivePrintSetConcentration(int i) {

    }

    @Override
    public void onReceivePrintSetSpacingOfLine(int i) {

    }

    @Override
    public void onReceiveDownLoadFile(int i) {

    }

    @Override
    public void onReceiveUpdatePosAppAndFirmware(int i) {

    }

    @Override
    public void onReceiveBatteryState(int i) {

    }

    /**
     * Registering here and unregistering in onStop means results that arrive while the screen is
     * stopped are not seen, including the outcome of an update still running.
     */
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

}
