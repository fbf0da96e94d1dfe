/*
 * Screen that drives a key-management interface obtained from APIProxy and shows the outcome of
 * each step in a scrolling text log. onClick picks a request by the clicked view's id and sends it
 * through keyInterface. The outcomes come back through the CallBackKeyInterface methods, which log
 * the state and write a status line. onCreate must run first, because it sets keyInterface,
 * logView and logger, which the click handler and the callbacks use without null checks. Two
 * callbacks pass their hex results to a Handler as Message objects instead of writing the view
 * themselves.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.EncryptionDecrypt;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.key.WorkingKeys;
import com.synerio.bluetoothble.qppble.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity passes itself to APIProxy.getKey in onCreate, and its onReceive methods report the
 * outcomes of the requests made in onClick.
 */
public class SPOS_KeyActivity extends Activity implements CallBackKeyInterface{

    /**
     * Stays null until onCreate runs, so any callback that logs before then would throw a
     * NullPointerException.
     */
    private Logger logger;
    private TextView logView;
    private RequestKeyInterface keyInterface;

    /**
     * Created together with the activity and given a reference to it. Both onReceiveDesByTmsKey
     * and onReceiveCheckKeyResult post Messages with what set to 0 and a String obj to it.
     */
    private Handler handler = new KeyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spos__key);

        // Each request in onClick goes through this interface, so it must be set before any button
        // can be clicked.
        keyInterface = APIProxy.getKey(this);

        logView = findViewById(R.id.textView2);
        // 设置滚动条
        logView.setMovementMethod(new ScrollingMovementMethod());

        logger = LoggerFactory.getLogger(SPOS_KeyActivity.class);

        System.loadLibrary("");
        // The native libraries are loaded by name in this order at the end of onCreate, after the
        // view and key interface have been set up.
        System.loadLibrary("sdksmartpos");
        System.loadLibrary("");
        System.loadLibrary("sdkmpos");
        System.loadLibrary("spipack");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("onClick", "Enter onClick!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Empties the whole log view. Nothing is kept elsewhere, so cleared lines are gone for good.
     */
    private void clearLog(){
        logView.setText("");
    }

    /**
     * Prepends rather than appends, so the newest line is on top. For example, logging "a" and
     * then "b" leaves the view reading "b\na".
     */
    private void appendLog(String str){
        logView.setText(str + "\n" + logView.getText());
    }


    /**
     * Public and takes a View, so it can serve as a click handler. Ids missing from the switch
     * fall to default and do nothing.
     */
    public void onClick(View view) {

        Log.d("onClick", "Enter onClick!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        switch(view.getId()) {

            case R.id.clearlog:
                clearLog();
                break;

            // The AID bytes are shown as hex before the request, so the log records what was sent
            // even if no callback arrives.
            case R.id.pbocSetAid:
            {
                // 此处需要用户输入AID
                byte[] aid = {};

                appendLog("");
                appendLog(ByteUtils.toHexString(aid));
                keyInterface.requestPbocSetAID(2, aid);
                break;
            }

            case R.id.pbocSetPubKey:
            {
                byte[] pbk = {};

                appendLog("");
                appendLog(ByteUtils.toHexString(pbk));
                keyInterface.requestPbocSetPublicKey(2, pbk);

                break;
            }


            // Sends the master-key update with an inline byte array. The outcome comes back
            // through onReceiveUpdateMasterKey.
            case R.id.pbocSetCipherMk:
                appendLog("---------设置RSA加密主密钥----------\n");
                keyInterface.requestUpdateMasterKey(0, 0, new byte[]{});
                break;

            // Uses the same request as the case above, with a different second argument and the
            // logged mk bytes.
            case R.id.pbocSetMk:
            {
                byte[] mk = {};

                appendLog("");
                appendLog(ByteUtils.toHexString(mk));
                keyInterface.requestUpdateMasterKey(0, 1, mk);

                break;
            }

            // Each WorkingKey pairs a key array with its check-value array. The three are built
            // with first arguments 1, 2 and 3 and sent together in one request.
            case R.id.pbocSetWk:
            {
                byte[] wkPik = {};
                byte[] wkPikCK = {};
                byte[] wkMak = {};
                byte[] wkMakCK = {};
                byte[] wkTdk = {};
                byte[] wkTdkCK = {};
                WorkingKeys.WorkingKey workingKey1 = new WorkingKeys.WorkingKey(1, 0, wkPik, wkPikCK);
                WorkingKeys.WorkingKey workingKey2 = new WorkingKeys.WorkingKey(2, 0, wkMak, wkMakCK);
                WorkingKeys.WorkingKey workingKey3 = new WorkingKeys.WorkingKey(3, 0, wkTdk, wkTdkCK);
                WorkingKeys.WorkingKey[] workingKeys = {workingKey1, workingKey2, workingKey3};

                // Because appendLog prepends, these lines show in reverse order, with the header
                // ending up below the six key lines.
                appendLog("---------设置工作密钥----------\n");
                appendLog("" + ByteUtils.toHexString(wkPik));
                appendLog("pikCheckValue：" + ByteUtils.toHexString(wkPikCK) );
                appendLog("" + ByteUtils.toHexString(wkMak));
                appendLog("makCheckValue：" + ByteUtils.toHexString(wkMakCK) );
                appendLog("" + ByteUtils.toHexString(wkTdk));
                appendLog("tdkCheckValue：" + ByteUtils.toHexString(wkTdkCK) );
                keyInterface.requestUpdateWorkingKey(0, 3, workingKeys);

                break;
            }

            // hashInitData is a zero-length array rather than null. The outcome comes back through
            // onReceiveCheckMAC.
            case R.id.pbocCheckMac:
            {
                byte[] macData = {};
                byte[] hashInitData = new byte[0];

                appendLog("---------验证签名和MAC----------\n");
                appendLog("macData：" + ByteUtils.toHexString(macData));
                // 此处需要用户输入userInfo
                byte[] userInfo = {};
                keyInterface.requestCheckMAC(0, 1, 3, macData, hashInitData, userInfo);

                break;
            }

            // The certificate reply arrives in onReceiveSetPKCertificate, which logs the returned
            // bytes as hex when the state is 0.
            case R.id.reqCer:

                appendLog("---------读取公钥请求文件----------\n");

                keyInterface.requestSetPKCertificate(1, new byte[]{});

                break;

            // Sends one request per string, converting each from hex with hexToBytes. Each request
            // gets its own callback, so one click can produce up to ten results.
            case R.id.realAid:
                String[] str_aid = {
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                };

                appendLog("");
                for(String str:str_aid){
                    appendLog(str);
                    keyInterface.requestPbocSetAID(2, ByteUtils.hexToBytes(str));
                }

                break;
            // Works like the AID loop above but over fifteen strings, sending each to
            // requestPbocSetPublicKey.
            case R.id.realCapk:
                String[] str_capk = {
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                };

                appendLog("---------设置生产公钥----------\n");
                for(String str:str_capk){
                    appendLog(str);
                    keyInterface.requestPbocSetPublicKey(2, ByteUtils.hexToBytes(str));
                }

                break;

            // Builds a 16-byte key with every byte set to 0x01 and data from the string
            // "12345678". Both are wrapped with four int settings in EncryptionDecrypt, and the
            // result returns through onReceiveDesByTmsKey.
            case R.id.fs_desByTmsKey:
                byte[] desKey = new byte[16];
                for(int i=0; i<desKey.length; i++){
                    desKey[i] = 0x01;
                }
                byte[] desData = ByteUtils.stringToBytes("12345678" );

                EncryptionDecrypt encryptionDecrypt = new EncryptionDecrypt(
                      0,
                        1,
                        1,
                        0,
                        desKey,
                        desData
                );

                keyInterface.requestDesByTmsKey(
                        encryptionDecrypt
                );


                break;

            case R.id.fs_check_key:

                // Passes a string of sixteen '1' characters. The reply comes back through
                // onReceiveCheckKeyResult.
                keyInterface.requestCheckKey(1, "1111111111111111");

                break;

            default:break;
        }
    }


    /**
     * A null result is ignored. State 1 and every other state each lead to their own log line.
     */
    @Override
    public void onReceivePbocSetAID(Result1LLVar result) {

        if (result != null) {

            logger.info("PbocSetAID Result State: {}", result.getState());

            if (1 == result.getState()) {
                appendLog("");
            } else {
                appendLog("");
            }
        }

    }

    /**
     * Only state 1 counts as success. Any other value, including 0, takes the failure message.
     */
    @Override
    public void onReceivePbocSetPublicKey(Result1LLVar result) {

        if (result != null) {

            logger.info("PbocSetPublicKey Result State: {}", result.getState());

            if (1 == result.getState()) {
                appendLog("---------设置公钥成功！----------");
            } else {
                appendLog("---------设置公钥失败！----------");
            }
        }

    }

    /**
     * State 0 carries data: the bytes from getVar are shown as hex before the status line. States
     * 1 and 2 each have their own message, and any other state falls to the last branch.
     */
    @Override
    public void onReceiveSetPKCertificate(Result1LLVar result) {

        if (result != null) {

            logger.info("SetPKCertificate Result State: {}", result.getState());

            if (result.getState() == 0) {

                appendLog(ByteUtils.toHexString(result.getVar()));

                appendLog("");
            } else if (1 == result.getState()) {

                appendLog("");

            } else if (2 == result.getState()) {

                appendLog("---------证书验签出错！----------");
            } else {
                appendLog("");
            }
        }

    }

    /**
     * Maps code 0 to success, 1 to algorithm not supported and 2 to key not found. Any other code
     * is shown inline, so code 7 yields "7)----------".
     */
    @Override
    public void onReceiveUpdateMasterKey(int i) {

        logger.info("UpdateMasterKey Result State: {}", i);

        if (i == 0) {
            appendLog("---------主密钥更新成功！----------");
        } else if (1 == i) {
            // 算法不支持异常
            appendLog("---------算法不支持！----------");
        } else if (2 == i) {
            // 密钥不存在异常
            appendLog("---------密钥不存在！----------");
        } else {
            // 更新主密钥异常
            appendLog("" + Integer.toString(i) + ")----------");
        }

    }

    /**
     * Uses the same code mapping as onReceiveUpdateMasterKey, with a working-key success message
     * for 0.
     */
    @Override
    public void onReceiveUpdateWorkingKey(int i) {

        logger.info("UpdateWorkingKey Result State: {}", i);

        if (i == 0) {
            appendLog("---------工作密钥更新成功！----------");
        } else if (1 == i) {
            // 算法不支持异常
            appendLog("---------算法不支持！----------");
        } else if (2 == i) {
            // 密钥不存在异常
            appendLog("---------密钥不存在！----------");
        } else {
            // 更新工作密钥异常
            appendLog("" + Integer.toString(i) + ")----------");
        }


    }

    @Override
    public void onReceiveUpdatePrivateKey(int i) {

    }

    /**
     * Codes 0 through 5 each have a branch, and code 5 means the signature check failed. Higher
     * codes are shown inline, the same way as the key-update callbacks.
     */
    @Override
    public void onReceiveCheckMAC(int i) {

        logger.info("CheckMAC Result State: {}", i);

        if(i == 0)
        {
            appendLog("");

        } else if (1 == i) {
            // 算法不支持异常
            appendLog("---------算法不支持！----------");
        } else if (2 == i) {
            // 密钥不存在异常
            appendLog("---------密钥不存在！----------");
        } else if(3 == i) {
            appendLog("");
        } else if (4 == i) {
            appendLog("");
        } else if(5 == i) {
            appendLog("---------验签不正确！----------");
        } else {
            appendLog("" + Integer.toString(i) + ")----------");
        }
    }

    @Override
    public void onReceiveLoadEncryptMKey(int i) {

    }

    /**
     * A non-null result is turned into hex and posted to the handler instead of calling appendLog.
     * Message.obtain takes a message from the shared pool rather than allocating a new one.
     */
    @Override
    public void onReceiveDesByTmsKey(byte[] pointDesByTmsKey) {

        logger.info("DesByTmsKey Result : {}", ByteUtils.toHexString(pointDesByTmsKey));

        if(pointDesByTmsKey != null)
        {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "" + ByteUtils.toHexString(pointDesByTmsKey);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceiveSetMac(byte[] bytes) {

    }


    /**
     * Joins the hex of getEnc_tek1, getEnc_tek2 and getEnc_tdk in that order with no separator.
     * The receiver therefore gets one continuous hex string.
     */
    @Override
    public void onReceiveCheckKeyResult(CheckKeyResult rslt) {

        if(rslt != null){
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = ""
                    + ByteUtils.toHexString(rslt.getEnc_tek1()) + "" + ByteUtils.toHexString(rslt.getEnc_tek2()) + "" + ByteUtils.toHexString(rslt.getEnc_tdk()) ;
            handler.sendMessage(msg);
        }

    }



    @Override
    public void onReceiveDataEncryptionAndDecrypt(Result1LLVar result) {

    }
}
