/*
 * Each button sends one request through the key interface that onCreate obtains with this activity
 * as the callback, and replies arrive through the onReceive methods. Every reply is turned into a
 * labelled line by show, which logs it and hands it to the handler. The logger and the key
 * interface are both set in onCreate, so clicks and callbacks depend on onCreate having run first.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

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
 * 密钥: loads the test master and working keys and checks them; each result is shown through
 * KeyHandler.
 */
public class FS_KeyActivity extends Activity implements CallBackKeyInterface {
    /** Test master key 11..11; the working keys 22..22 (PIK), 33..33 (MAK), 44..44 (TDK) under it, with their check values. */
    private static final byte[] MASTER_KEY = ByteUtils.hexToBytes("11111111111111111111111111111111");
    /**
     * Row order gives the key index: row i is loaded as working key i + 1, and each row holds the
     * key hex followed by its check value hex.
     */
    private static final String[][] WORKING_KEYS = {
            {"950973182317F80B950973182317F80B", "00962B60"},
            {"F679786E2411E3DEF679786E2411E3DE", "ADC67D84"},
            {"A0C45C59F1E549BBA0C45C59F1E549BB", "E2F24340"}};

    RequestKeyInterface keyRequest;
    Logger logger;
    /**
     * Created when the field is initialized; show posts text to it instead of setting a view,
     * which leaves the display to KeyHandler.
     */
    private Handler handler = new KeyHandler(this);

    /**
     * Every callback goes through here. The Message carries what = 0 and the text as obj, as
     * obtainMessage(what, obj) sets them.
     */
    private void show(String text) {
        logger.info(text);
        handler.obtainMessage(0, text).sendToTarget();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fs_update_master_key:
                keyRequest.requestUpdateMasterKey(0, 1, MASTER_KEY);
                break;
            case R.id.fs_update_working_key:
                // Example: the three rows become keys 1, 2 and 3, all TYPE_3DES, and the count 3
                // is sent with the array.
                WorkingKeys.WorkingKey[] keys = new WorkingKeys.WorkingKey[WORKING_KEYS.length];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = new WorkingKeys.WorkingKey(i + 1, WorkingKeys.TYPE_3DES,
                            ByteUtils.hexToBytes(WORKING_KEYS[i][0]), ByteUtils.hexToBytes(WORKING_KEYS[i][1]));
                }
                keyRequest.requestUpdateWorkingKey(0, keys.length, keys);
                break;
            case R.id.fs_check_key:
                keyRequest.requestCheckKey(1, "1111111111111111");
                break;
            case R.id.fs_check_mac:
                byte[] text = ByteUtils.stringToBytes("0123456789ABCDEF");
                keyRequest.requestCheckMAC(0, 1, 3, new byte[8], new byte[0], text);
                break;
            case R.id.fs_desByTmsKey:
                // The test master key is reused here as key data, together with the fixed text
                // "12345678".
                keyRequest.requestDesByTmsKey(new EncryptionDecrypt(0, 1, 1, 0, MASTER_KEY, ByteUtils.stringToBytes("12345678")));
                break;
            case R.id.fs_set_pk_certificate:
                keyRequest.requestSetPKCertificate(1, new byte[0]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveUpdatePrivateKey(int nResult) {
        show("更新私钥：" + nResult);
    }

    @Override
    public void onReceiveUpdateWorkingKey(int nResult) {
        show("更新工作密钥：" + nResult);
    }

    @Override
    public void onReceiveUpdateMasterKey(int nResult) {
        show("更新主密钥：" + nResult);
    }

    @Override
    public void onReceiveLoadEncryptMKey(int nResult) {
        show("加密主密钥：" + nResult);
    }

    /**
     * Result1LLVar replies print their state and then the variable part as hex; the certificate
     * reply below is printed the same way.
     */
    @Override
    public void onReceiveDataEncryptionAndDecrypt(Result1LLVar result) {
        show("加解密：" + result.getState() + " " + ByteUtils.toHexString(result.getVar()));
    }

    @Override
    public void onReceiveCheckMAC(int nResult) {
        show("校验MAC：" + nResult);
    }

    @Override
    public void onReceiveSetPKCertificate(Result1LLVar result) {
        show("公钥证书：" + result.getState() + " " + ByteUtils.toHexString(result.getVar()));
    }

    @Override
    public void onReceivePbocSetAID(Result1LLVar result) {
        show("设置AID：" + result.getState());
    }

    @Override
    public void onReceivePbocSetPublicKey(Result1LLVar result) {
        show("设置公钥：" + result.getState());
    }

    @Override
    public void onReceiveSetMac(byte[] sMac) {
        show("MAC：" + ByteUtils.toHexString(sMac));
    }

    @Override
    public void onReceiveDesByTmsKey(byte[] sRet) {
        show("TMS密钥加密：" + ByteUtils.toHexString(sRet));
    }

    @Override
    public void onReceiveCheckKeyResult(CheckKeyResult result) {
        // The four encrypted values are printed in the order tek1, tek2, tdk, tek0.
        show("密钥校验：tek1 " + ByteUtils.toHexString(result.getEnc_tek1()) + " tek2 " + ByteUtils.toHexString(result.getEnc_tek2())
                + " tdk " + ByteUtils.toHexString(result.getEnc_tdk()) + " tek0 " + ByteUtils.toHexString(result.getEnc_tek0()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fs_activity_key);
        keyRequest = APIProxy.getKey(this);
        // show calls logger, so the logger has to be set here in onCreate before any request can
        // bring a callback.
        logger = LoggerFactory.getLogger(FS_KeyActivity.class);
    }
}
