/*
 * Sends key and PBOC configuration requests to the card reader API when buttons are clicked.
 * Results come back through the key and card callback interfaces this class implements. onCreate
 * obtains both request interfaces and the logger, and onClick uses them, so a click relies on
 * onCreate having run first. The check-key, AID, public key and terminal requests each get their
 * answer in a matching onReceive method, which logs a state, shows a dialog or hands text to
 * messageHandler. Many of the other callbacks do nothing.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyActivity extends Activity
        implements CallBackKeyInterface, CallBackCardInterface {

    /**
     * Set in onCreate from APIProxy.getKey and used for the check-key, AID and public key
     * requests.
     */
    private RequestKeyInterface keyInterface;

    /**
     * Set in onCreate and used only for the terminal request in onClick.
     */
    private RequestCardInterface cardInterface;

    /**
     * Assigned in onCreate, after both interfaces, and used by onClick and several callbacks for
     * debug and info output.
     */
    private Logger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_key);

        // The activity itself is passed in, and it implements both callback interfaces named in
        // the class header.
        keyInterface = APIProxy.getKey(this);
        cardInterface = APIProxy.getCard(this);

        logger = LoggerFactory.getLogger(KeyActivity.class);
    }

    /**
     * Built as a field initializer, so it already exists before onCreate runs; only
     * onReceiveCheckKeyResult posts to it.
     */
    private Handler messageHandler = new KeyActivityHandler(this);
    
    /**
     * Click handler for the layout buttons. Each case only sends one request, and its answer
     * arrives later in a separate callback. The leading number in each key request is passed as
     * given.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_key:
                // The answer arrives in onReceiveCheckKeyResult as a CheckKeyResult object.
                keyInterface.requestCheckKey(1, "1111111111111111");
                break;
            case R.id.pboc_set_aid:
                // AID parameters as TLV data
                byte[] tlvAidCmds = {-97, 6, 8, -96, 0, 0, 3, 51, 1, 1, 6, -33, 1, 1, 0, -97, 8, 2, 0, 32, -33, 17, 5, -40,
                        64, 0, -88, 0, -33, 18, 5, -40, 64, 4, -8, 0, -33, 19, 5, 0, 16, 0, 0, 0, -97, 27, 4, 0, 0,
                        0, 1, -33, 21, 4, 0, 0, 0, 0, -33, 22, 1, -103, -33, 23, 1, -103, -33, 20, 3, -97, 55, 4,
                        -33, 24, 1, 1, -97, 123, 6, 0, 0, 0, 16, 0, 0, -33, 25, 6, 0, 0, 0, 16, 0, 0, -33, 32, 6, 0,
                        9, -103, -103, -103, -103, -33, 33, 6, 0, 0, 0, 16, 0, 0};

                // Logs the whole block as hex at debug level before it is sent.
                logger.debug("---------设置AID----------\n {}", ByteUtils.toHexString(tlvAidCmds));

                // The result comes back in onReceivePbocSetAID.
                keyInterface.requestPbocSetAID(2, tlvAidCmds);

                break;
            case R.id.pboc_set_rid:
                // CA public key parameters as TLV data
                byte[] tlvRidCmds = {-97, 6, 5, -96, 0, 0, 0, 4, -97, 34, 1, 6, -33, 5, 8, 50, 48, 49, 54, 49, 50, 51, 49,
                        -33, 6, 1, 1, -33, 7, 1, 1, -33, 2, -127, -8, -53, 38, -4, -125, 11, 67, 120, 91, 43, -50,
                        55, -56, 30, -45, 52, 98, 47, -106, 34, -12, -56, -102, -82, 100, 16, 70, -78, 53, 52, 51,
                        -120, 63, 48, 127, -73, -55, 116, 22, 45, -89, 47, 122, 78, -57, 93, -99, 101, 115, 54,
                        -122, 91, -115, 48, 35, -45, -42, 69, 102, 118, 37, -55, -96, 122, 107, 122, 19, 124, -16,
                        -58, 65, -104, -82, 56, -4, 35, -128, 6, -5, 38, 3, -12, 31, 79, 59, -71, -38, 19, 71, 39,
                        15, 47, 93, -116, 96, 110, 66, 9, 88, -59, -9, -43, 10, 113, -34, 48, 20, 47, 112, -34, 70,
                        -120, -119, -75, -29, -96, -122, -107, -71, 56, -91, 15, -55, -128, 57, 58, -100, -68, -28,
                        74, -46, -42, 79, 99, 11, -77, 58, -45, -11, -11, -3, 73, 93, 49, -13, 120, 24, -63, -39,
                        64, 113, 52, 46, 7, -15, -66, -62, 25, 79, 96, 53, -70, 93, -19, 57, 54, 80, 14, -72, 45,
                        -3, -90, -24, -81, -74, 85, -79, -17, 61, 13, 126, -65, -122, -74, 109, -39, -14, -97, 107,
                        29, 50, 79, -24, -78, 108, -29, -118, -78, 1, 61, -47, 63, 97, 30, 122, 89, 77, 103, 92, 68,
                        50, 53, 14, -94, 68, -52, 52, -13, -121, 60, -70, 6, 89, 41, -121, -95, -41, -24, 82, -83,
                        -62, 46, -11, -94, -18, 40, 19, 32, 49, -28, -113, 116, 3, 126, 59, 52, -85, 116, 127, -33,
                        4, 1, 3, -33, 3, 20, -7, 16, -95, 80, 77, 95, -5, 121, 61, -108, -13, -75, 0, 118, 94, 26,
                        -68, -83, 114, -39};

                // Logs the whole public key block as hex at debug level before sending it.
                logger.debug("---------设置公钥----------\n {}", ByteUtils.toHexString(tlvRidCmds));

                // The result comes back in onReceivePbocSetPublicKey.
                keyInterface.requestPbocSetPublicKey(2, tlvRidCmds);

                break;
            case R.id.pboc_set_terminal:
                // Unlike the other cases, this one goes through the card interface rather than the
                // key interface and is not logged.
                byte[] posTerminalData = { (byte) 0x9F, 0x66, // Terminal Transaction Qualifier
                        0x04, 0x22, 0x00, 0x00, 0x00
                };
                // The result comes back in onReceiveSetPosTerminal as an int state.
                cardInterface.requestPbocSetPosTerminal(posTerminalData);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveIccState(byte[] bytes) {

    }

    @Override
    public void onReceivePower(PowerOnICCardBean powerOnICCardBean) {

    }

    @Override
    public void onReceiveSendApdu(ApduResult apduResult) {

    }

    @Override
    public void onReceiveReset() {

    }

    @Override
    public void onReceiveCheckCard(MagCardInfo magCardInfo) {

    }

    @Override
    public void onConfirmCardNo(String s) {

    }

    @Override
    public void onCardHolderInputPin(boolean b, int i) {

    }

    @Override
    public void onCertVerify(String s, String s1) {

    }

    @Override
    public void onReceivePbocStartOption(byte[] bytes) {

    }

    @Override
    public void onReceivePbocStartQPBOCOption(byte[] bytes) {

    }

    @Override
    public void onSelApp(List list, boolean b) {

    }

    @Override
    public void onReceiveLoadEncryptMKey(int i) {

    }

    @Override
    public void onInputKey(byte b) {

    }

    @Override
    public void onReceiveUpdateWorkingKey(int i) {
        // Only logs the state; no dialog is shown for this result.
        logger.info("UpdateWorkingKey Result State: {}", i);
    }

    @Override
    public void onReceiveSetPosTerminal(int i) {
        // State 1 selects the first message and any other value the second; both are shown in a
        // dialog titled with fs_result.
        if (i == 1) {
            DialogUtils.showMessage(KeyActivity.this, R.string.fs_result, "设置终端属性成功！");
        } else {
            DialogUtils.showMessage(KeyActivity.this, R.string.fs_result, "设置终端属性失败！");
        }
    }

    @Override
    public void onReceiveCheckKeyResult(CheckKeyResult checkKeyResult) {
        // A null result is dropped, and nothing is posted to the handler.
        if (checkKeyResult != null) {
            // Message.obtain takes a Message from Android's shared pool instead of allocating a
            // new one.
            Message msg = Message.obtain();
            msg.what = 0;
            // Hex-encodes four key fields of the result, one per line, in the order TEK1, TEK2,
            // TDK, TEK0.
            msg.obj = "TEK1：" + ByteUtils.toHexString(checkKeyResult.getEnc_tek1()) + "\n" + "TEK2:" + ByteUtils.toHexString(checkKeyResult.getEnc_tek2())
                    + "\n" + "TDK:" + ByteUtils.toHexString(checkKeyResult.getEnc_tdk()) + "\n" + "TEK0：" + ByteUtils.toHexString(checkKeyResult.getEnc_tek0());
            // Hands the formatted text to messageHandler with what set to 0.
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onReceiveSetMac(byte[] bytes) {

    }

    @Override
    public void onReceiveCheckMAC(int i) {
        // Only logs the state.
        logger.info("CheckMAC Result State: {}", i);
    }

    @Override
    public void onReceiveCalculationMAC(ResultCalculationMAC resultCalculationMAC) {

    }

    @Override
    public void onReceiveCloseCheckCard(int i) {

    }

    @Override
    public void onReceiveDataEncryptionAndDecrypt(Result1LLVar result1LLVar) {

    }

    @Override
    public void onReceiveDesByTmsKey(byte[] bytes) {

    }

    @Override
    public void onReceiveUpdateMasterKey(int i) {
        // Only logs the state; no dialog is shown.
        logger.info("UpdateMasterKey Result State: {}", i);
    }

    @Override
    public void onReceivePbocSetAID(Result1LLVar result1LLVar) {
        // A null result is ignored. Otherwise the state is logged, and state 1 shows the first
        // dialog message while any other state shows the second.
        if (result1LLVar != null) {
            logger.info("PbocSetAID Result State: {}", result1LLVar.getState());
            if (1 == result1LLVar.getState()) {
                DialogUtils.showMessage(KeyActivity.this, R.string.fs_result, "设置AID成功！");
            } else {
                DialogUtils.showMessage(KeyActivity.this, R.string.fs_result, "设置AID失败！");
            }
        }
    }

    @Override
    public void onReceivePbocSetPublicKey(Result1LLVar result1LLVar) {
        // Same handling as onReceivePbocSetAID: null is ignored, and state 1 selects the first
        // message while any other state selects the second.
        if (result1LLVar != null) {
            logger.info("PbocSetPublicKey Result State: {}", result1LLVar.getState());
            if (1 == result1LLVar.getState()) {
                DialogUtils.showMessage(KeyActivity.this, R.string.fs_result, "设置公钥成功！");
            } else {
                DialogUtils.showMessage(KeyActivity.this, R.string.fs_result, "设置公钥失败！");
            }
        }
    }

    @Override
    public void onReceiveSetPKCertificate(Result1LLVar result1LLVar) {
        // Only logs the state of the result.
        logger.info("SetPKCertificate Result State: {}", result1LLVar.getState());
    }

    @Override
    public void onReceivePbocSecondAuthorize(byte[] bytes) {

    }

    @Override
    public void onReceiveUpdatePrivateKey(int i) {

    }
}
