/*
 * Lets the user pick a file with the system chooser, shows its name, size and path, and on the
 * second button asks the remote side to download that file using the spinner's chosen mode. The
 * spinner listener writes the chosen position into selectedIndex, and the chooser result writes
 * filePath; onClick reads both when it sends the request. A loading dialog stays up until
 * onReceiveDownloadFile arrives. That callback closes the dialog and maps the numeric result to a
 * text, then posts it to OtherHandler, which shows it in a dialog. onCreate must run first so that
 * otherRequest and the views exist before any click.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.apiv2.RequestOtherInterface;
import com.dorvovan.oaf.other.ResultRecord;
import com.dorvovan.oaf.other.ResultRecordCount;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.LoadingDialog;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 其他操作的Activity
 */
public class FS_OtherActivity extends Activity implements View.OnClickListener,
        CallBackOtherInterface {
    /**
     * An item's position in this array becomes selectedIndex and is passed as the first argument
     * of requestDownloadFile, so reordering these entries changes the value sent.
     */
    private final String[] menuItems = {"打印临时图片文件（打印一次就删除）", "打印图片文件",
            "显示临时图片文件（显示一次就删除）", "显示图片文件"};
    /**
     * 发送交互请求接口
     */
    private RequestOtherInterface otherRequest;
    private Logger logger;
    /**
     * 下载的文件名称
     */
    private TextView fileNameView;
    /**
     * 选择文件按钮(选择上传的文件)
     */
    private Button selectButton;
    /**
     * 下载文件按钮
     */
    private Button downloadButton;
    /**
     * 上传文件的名字
     */
    private TextView nameText;
    /**
     * 上传文件的大小
     */
    private TextView sizeText;
    /**
     * 文件的路径
     */
    private TextView pathText;
    /**
     * 包含文件详细信息的布局
     */
    private LinearLayout detailLayout;
    /**
     * 类型选择的Spinner
     */
    private Spinner typeSpinner;
    /**
     * 选择文件的code
     */
    private final int chooseFileRequestCode = 10;
    /**
     * 上传文件的路径
     */
    private String filePath;
    /**
     * 类型选择的index
     */
    int selectedIndex = 0;
    /**
     * 加载进度对话框
     */
    private LoadingDialog progressDialog = null;
    /**
     * spinner选择项的事件
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new SpinnerSelectionListener(this);
    /**
     * The handler is built during field initialisation, so it belongs to the Looper of the thread
     * that constructs the activity; the download callback posts through it instead of opening the
     * dialog itself.
     */
    private Handler handler = new OtherHandler(this);

    /**
     * Must run after setContentView, because findViewById only finds views once the layout has
     * been set.
     */
    private void bindViews() {
        fileNameView = findViewById(R.id.download_file_text1);
        selectButton = findViewById(R.id.download_file_btn1);
        downloadButton = findViewById(R.id.download_file_btn2);
        nameText = findViewById(R.id.download_file_text2);
        sizeText = findViewById(R.id.download_file_text3);
        pathText = findViewById(R.id.download_file_text4);
        typeSpinner = findViewById(R.id.download_file_spinner);
        detailLayout = findViewById(R.id.download_file_layout2);
    }

    /**
     * Depends on bindViews having run first, because it dereferences the button and spinner
     * fields.
     */
    private void bindListeners() {
        selectButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        typeSpinner.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * 打开文件选择器
     */
    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    chooseFileRequestCode);
        } catch (ActivityNotFoundException ex) {
            // Thrown when no installed app handles the chooser intent; the user then sees a toast
            // and nothing else changes.
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 关闭显示的菊花控件
     */
    private void cancelProgressDialog() {
        // Setting the field back to null makes a second call harmless, so the callback can close
        // the dialog even if it was already closed.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            // A switch case can use this field because it is a final int with a constant
            // initializer.
            case chooseFileRequestCode:
                if (resultCode == RESULT_OK) {

                    // 获取用户选择文件的URI
                    Uri uri = intent.getData();
                    // 根据URI获取文件路径
                    filePath = com.dorvovan.utils.FileUtils.getPath(this, uri);
                    try {
                        // A path that is null or empty leaves the switch at once, so none of the
                        // views change; super.onActivityResult still runs afterwards.
                        if (filePath == null || filePath.equals("")) {
                            break;
                        }
                        // 创建选择文件的File对象
                        File file = new File(filePath);
                        nameText.setText("文件名：" + file.getName());
                        nameText.setTextSize(20.0f);
                        nameText.setTextColor(Color.parseColor("#4876FF"));

                        // The size is shown in bytes, for example "文件大小：2048字节" for a 2048-byte
                        // file.
                        sizeText.setText("文件大小：" + com.dorvovan.common.FileUtils.getFileLength(file) + "字节");
                        pathText.setText("文件路径：" + filePath);
                        detailLayout.setVisibility(View.VISIBLE);

                        // The download button becomes visible here, after a path has been resolved
                        // and shown.
                        downloadButton.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every request code, including the early break for an unresolved path.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_file_btn1:
                openFileChooser();
                break;
            case R.id.download_file_btn2:
                // The dialog is kept in a field so onReceiveDownloadFile can close it; because of
                // setCanceledOnTouchOutside(false), a tap outside does not dismiss it while the
                // request is running.
                progressDialog = LoadingDialog.create(FS_OtherActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("正在下载文件...");
                progressDialog.show();
                // Sends the current spinner position and the last chosen path; both are the values
                // held at the moment of the click.
                otherRequest.requestDownloadFile(selectedIndex, filePath);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fs_activity_other);

        // 获取otherRequest功能类的实例
        otherRequest = APIProxy.getOther(this);
        logger = LoggerFactory.getLogger(FS_DeviceActivity.class);
        bindViews();
        bindListeners();

        // The adapter is built from menuItems, so spinner positions match the array indexes.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, menuItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    }

    @Override
    public void onReceiveWriteRecord(int result) {
    }

    @Override
    public void onReceiveGetRecord(ResultRecord arg0) {
    }

    @Override
    public void onReceiveGetRecordCount(ResultRecordCount obj) {
    }

    @Override
    public void onReceiveDeleteRecord(int result) {
    }

    @Override
    public void onReceiveDownloadFile(int result) {
        // The loading dialog is closed first, whatever the result.
        cancelProgressDialog();
        logger.info("DownloadFile Result: {}", result);
        Message msg = Message.obtain();
        msg.what = 0;
        // Each known code gets its own text, for example 3 gives "空间不足" (insufficient space). Any
        // value outside -1 to 4, such as 7, falls through to "其它错误".
        if (-1 == result) {
            msg.obj = "下载的文件名称过长";
        } else if (0 == result) {
            msg.obj = "文件下载成功";
        } else if (1 == result) {
            msg.obj = "参数错误";
        } else if (2 == result) {
            msg.obj = "命令执行失败";
        } else if (3 == result) {
            msg.obj = "空间不足";
        } else if (4 == result) {
            msg.obj = "非法命令序列";
        } else {
            msg.obj = "其它错误";
        }
        // Code 0 is the only code OtherHandler turns into a result dialog.
        handler.sendMessage(msg);
    }

}
