/*
 * Builds card-reader commands as a PackageUtils header plus a hand-packed byte body, and posts
 * them as HeaderBodyPair events for the transport to send. User answers (PIN entry, certificate
 * check, card-number confirmation, application choice) are posted back as libpboc result events.
 * When ConnectStatus reports a K100, several PBOC steps skip the bus and call EmvL2 in-process.
 * Their results go synchronously to the CallBackCardInterface stored by setCallback, so that
 * callback must be set first or those results are dropped. A static CardCallbackDispatcher shared
 * by all instances is registered at construction and receives the device's replies from the bus.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.utils.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.event.CerVerifyResult;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;
import com.dorvovan.libpboc.event.InputPwdResult;
import com.dorvovan.libpboc.event.PinTryResult;
import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.dorvovan.oaf.key.PbocAttribute;

import de.greenrobot.event.EventBus;

import oaf.datahub.DataHub;
import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;

import org.scf4a.ConnectStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mpos通道命令
 */

public class CardAPI implements RequestCardInterface {
    private Logger log = LoggerFactory.getLogger(CardAPI.class.getSimpleName());
    /**
     * Static dispatcher shared by every instance; unRegister removes it from the bus for all of
     * them.
     */
    private static CardCallbackDispatcher mCallBack;
    /**
     * Per instance and read only by the K100 direct paths; it stays null until setCallback
     * receives a non-null callback.
     */
    private CallBackCardInterface callBackCardInterface;

    public CardAPI() {
        if (mCallBack == null) {
            mCallBack = new CardCallbackDispatcher();
        }
        log.debug("connect to machine is k100: {}", ConnectStatus.getInstance().isK100());
        if (!EventBus.getDefault().isRegistered(mCallBack)) {
            EventBus.getDefault().register(mCallBack);
        }
    }

    public static void unRegister() {
        EventBus.getDefault().unregister(mCallBack);
    }

    /**
     * Every command except requestReset goes through here; framing and sending are left to the bus
     * subscriber for HeaderBodyPair.
     */
    private void writeData(byte[] header, byte[] body) {
        EventBus.getDefault().post(new HeaderBodyPair(header, body));
    }

    @Override
    public void onCardHolderInputPinResult(boolean result, boolean pinblockEmpty) {
        // The boolean becomes a success or failure code, and pinblockEmpty passes through
        // unchanged.
        InputPwdResult inputPwdResult = new InputPwdResult(result ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE, pinblockEmpty);
        EventBus.getDefault().post(inputPwdResult);
    }

    @Override
    public void onSetCertVerifyResponse(boolean ret) {
        CerVerifyResult cerVerifyResult = new CerVerifyResult(ret ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE);
        EventBus.getDefault().post(cerVerifyResult);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean ret) {
        ConfirmCardNoResult confirmCardNoResult = new ConfirmCardNoResult(ret ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE);
        EventBus.getDefault().post(confirmCardNoResult);
    }

    @Override
    public void onSetSelAppResponse(int index) {
        // The selected index is shifted up by one before it is posted, so index 0 is sent as 1.
        PinTryResult pinTryResult = new PinTryResult(ResultBase.SUCCESS_CODE, index + 1);
        EventBus.getDefault().post(pinTryResult);
    }

    @Override
    public void requestCalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text) {
        byte[] header = PackageUtils.CMD_CALCULATE_MAC;
        CalculationMAC calculationMAC = new CalculationMAC(keyOwner, macType, certificateFormat, text);
        // The body is keyOwner, macType and certificateFormat, then two length bytes, then the
        // text. For example, an 8-byte text gives a 13-byte body with the first two bytes of
        // intToBytes(8) at offsets 3 and 4.
        int textLen = calculationMAC.getText().length;
        byte[] body = new byte[textLen + 3 + 2];
        body[0] = (byte) calculationMAC.getKeyOwner();
        body[1] = (byte) calculationMAC.getMacType();
        body[2] = (byte) calculationMAC.getCertificateFormat();
        byte[] textLenBuf = ByteUtils.intToBytes(textLen);
        body[3] = textLenBuf[0];
        body[4] = textLenBuf[1];
        System.arraycopy(calculationMAC.getText(), 0, body, 3 + 2, textLen);
        writeData(header, body);
    }

    @Override
    public void requestCheckCard(int cardType, int timeout, int isFallback, int isCheckICC) {
        byte[] header = PackageUtils.CMD_CHECK_CARD;
        // The cast keeps only the low 16 bits of timeout, so the device sees values from the short
        // range.
        byte[] timeoutBytes = ByteUtils.shortToBytes((short) timeout);
        // The body is cardType, two timeout bytes, the fallback flag and the ICC-check flag, each
        // int truncated to one byte.
        byte[] body = new byte[5];
        body[0] = (byte) cardType;
        body[1] = timeoutBytes[0];
        body[2] = timeoutBytes[1];
        body[3] = (byte) isFallback;
        body[4] = (byte) isCheckICC;
        writeData(header, body);
    }

    @Override
    public void requestCheckCard(int cardType, int timeout, int isFallback, int isCheckICC, byte[] mainAppId) {
        // The same five leading bytes are followed by a one-byte AID length and the AID. For a
        // 7-byte mainAppId that is 3+3+7 = 13 bytes. mainAppId must be non-null, and its length is
        // stored in one byte.
        int bodyLength = 3 + 3 + mainAppId.length;
        byte[] header = PackageUtils.CMD_CHECK_CARD;
        byte[] timeoutBytes = ByteUtils.shortToBytes((short) timeout);
        byte[] body = new byte[bodyLength];
        body[0] = (byte) cardType;
        body[1] = timeoutBytes[0];
        body[2] = timeoutBytes[1];
        body[3] = (byte) isFallback;
        body[4] = (byte) isCheckICC;
        body[5] = (byte) mainAppId.length;
        System.arraycopy(mainAppId, 0, body, 6, mainAppId.length);
        writeData(header, body);
    }

    @Override
    public void requestCloseCheckCard(int cardType) {
        byte[] header = PackageUtils.CMD_CLOSE_CHECK_CARD;
        byte[] body = new byte[1];
        body[0] = (byte) cardType;
        writeData(header, body);
    }

    /**
     * No parameters are sent: the header alone selects the command.
     */
    public void requestIcTrack() {
        byte[] header = PackageUtils.CMD_IC_TRACK;
        byte[] body = new byte[0];
        writeData(header, body);
    }

    @Override
    public void requestIccState() {
        byte[] header = PackageUtils.CMD_ICC_STATE;
        byte[] body = new byte[0];
        writeData(header, body);
    }

    @Override
    public void requestPbocEndOption(int reason) {
        // On a K100 no end command is sent and no callback fires.
        if (!ConnectStatus.getInstance().isK100()) {
            byte[] header = PackageUtils.CMD_PBOC_END;
            byte[] body = new byte[1];
            body[0] = (byte) reason;
            writeData(header, body);
        }
    }

    @Override
    public void requestPbocSecondAuthorize(byte[] inputData) {
        // Non-K100 readers get a length-prefixed TLV over the bus. On a K100 the same prefixed
        // body is run through EmvL2.secondAuthorize locally, and its output goes to the callback.
        if (!ConnectStatus.getInstance().isK100()) {
            byte[] header = PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;
            PbocAttribute pbocAttribute = new PbocAttribute(inputData);
            byte[] oriData = pbocAttribute.getTlv();
            // A two-byte length prefix is followed by the TLV produced from inputData by
            // PbocAttribute.
            byte[] body = new byte[oriData.length + 2];
            //前2个字节编码数据长度
            byte[] lenBuf = ByteUtils.intToBytes(oriData.length);
            body[0] = lenBuf[0];
            body[1] = lenBuf[1];
            System.arraycopy(oriData, 0, body, 2, oriData.length);
            writeData(header, body);
        } else {//K100
            PbocAttribute pbocAttribute = new PbocAttribute(inputData);
            byte[] oriData = pbocAttribute.getTlv();
            byte[] body = new byte[oriData.length + 2];
            //前2个字节编码数据长度
            byte[] lenBuf = ByteUtils.intToBytes(oriData.length);
            body[0] = lenBuf[0];
            body[1] = lenBuf[1];
            System.arraycopy(oriData, 0, body, 2, oriData.length);
            // EmvL2 receives the whole body, including its two-byte length prefix, and its length.
            byte[] outputData = EmvL2.secondAuthorize(body, body.length);
            log.debug("secondAuthData: {}", ByteUtils.toHex(outputData));
            if (callBackCardInterface != null) {
                log.debug("send secondAuthData to Caller by CallBack!");
                callBackCardInterface.onReceivePbocSecondAuthorize(outputData);
            }

        }

    }

    @Override
    public void requestPbocSetPosTerminal(byte[] inputData) {
        byte[] header = PackageUtils.CMD_PBOC_SET_TERMINAL;
        PbocAttribute pbocAttribute = new PbocAttribute(inputData);
        byte[] oriData = pbocAttribute.getTlv();
        byte[] body = new byte[oriData.length + 2];
        //前2个字节编码数据长度
        byte[] lenBuf = ByteUtils.intToBytes(oriData.length);
        body[0] = lenBuf[0];
        body[1] = lenBuf[1];
        System.arraycopy(oriData, 0, body, 2, oriData.length);
        // The body is built the same way for both device kinds; only delivery differs: a bus
        // command, or a direct EmvL2 call whose int result goes to the callback.
        if (!ConnectStatus.getInstance().isK100()) {
            writeData(header, body);
        } else {//K100
            int direct_result = EmvL2.setTerminalAttribute(body, body.length);
            log.debug("K100 requestPbocSetPosTerminal() result：{}", direct_result);
            if (callBackCardInterface != null) {
                callBackCardInterface.onReceiveSetPosTerminal(direct_result);
            }
        }
    }

    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute startPbocOptionAttribute) {
        // Non-K100 readers get a length-prefixed TLV. The K100 path instead passes the raw TLV,
        // without a prefix, to EmvL2.startPBOC, together with the RF flag and TEK2 text, after
        // setting the app id.
        if (!ConnectStatus.getInstance().isK100()) {
            byte[] header = PackageUtils.CMD_PBOC_START;
            byte[] oriData = startPbocOptionAttribute.getTlv();
            byte[] body = new byte[oriData.length + 2];
            //前面2个字节标识数据长度
            byte[] lenBuf = ByteUtils.intToBytes(oriData.length);
            body[0] = lenBuf[0];
            body[1] = lenBuf[1];
            System.arraycopy(oriData, 0, body, 2, oriData.length);
            writeData(header, body);
        } else {
            /**
             * K100进行Pboc 流程
             * 设置app id信息，进行pboc认证流程
             */
            EmvL2.setAppId("k100");
            byte[] outputData = EmvL2.startPBOC(startPbocOptionAttribute.getTlv(), startPbocOptionAttribute.getTlv().length, startPbocOptionAttribute.isRf(), startPbocOptionAttribute.getTEK2_TEXT());
            if (callBackCardInterface != null) {
                callBackCardInterface.onReceivePbocStartOption(outputData);
            }

        }

    }

    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute qpbocProcessAttribute) {
        // Only non-K100 readers are served; on a K100 this method does nothing and no callback
        // fires.
        if (!ConnectStatus.getInstance().isK100()) {
            byte[] header = PackageUtils.CMD_QPBOC_START;
            byte[] oriData = qpbocProcessAttribute.getTlv();
            byte[] body = new byte[oriData.length + 2];
            //前面2个字节标识数据长度
            byte[] lenBuf = ByteUtils.intToBytes(oriData.length);
            body[0] = lenBuf[0];
            body[1] = lenBuf[1];
            System.arraycopy(oriData, 0, body, 2, oriData.length);
            writeData(header, body);
        }

    }

    @Override
    public void requestPowerOffIcc(int slot) {
        byte[] header = PackageUtils.CMD_POWER_OFF_ICC;
        byte[] body = new byte[1];
        body[0] = (byte) slot;
        writeData(header, body);
    }

    @Override
    public void requestPowerOnIcc(int slot, int bitmap, int bitval) {
        byte[] header = PackageUtils.CMD_POWER_ON_ICC;
        // bitval is written as at least two decimal digits after six zeros and then read as hex.
        // So 5 gives bytes 00 00 00 05, and 12 gives 00 00 00 12, the decimal digits read as hex.
        String hex = String.format("000000%02d", bitval);
        byte[] byteval = ByteUtils.hexToBytes(hex);
        // The body is slot, bitmap, then the four bytes parsed above.
        byte[] body = new byte[6];
        body[0] = (byte) slot;
        body[1] = (byte) bitmap;
        System.arraycopy(byteval, 0, body, 2, 4);
        writeData(header, body);
    }

    @Override
    public void requestReset() {
        byte[] header = PackageUtils.CMD_RESET;
        // Reset skips the bus and sends the header alone, with no body, straight through DataHub.
        DataHub.getInstance().sendData(header);
    }

    @Override
    public void requestSendApdu(int slot, byte[] command, int commandLen) {
        byte[] header = PackageUtils.CMD_SEND_APDU;
        // The body is slot, two length bytes, then the first commandLen bytes of command; command
        // must hold at least that many bytes or arraycopy throws.
        byte[] body = new byte[1 + 2 + commandLen];
        byte[] len = ByteUtils.intToBytes(commandLen);
        body[0] = (byte) slot;
        body[1] = len[0];
        body[2] = len[1];
        System.arraycopy(command, 0, body, 3, commandLen);
        writeData(header, body);
    }

    public void requestSendApduEx(int slot, byte[] command, int commandLen, byte[] passiveData, int passiveDataLen) {
        byte[] header = PackageUtils.CMD_SEND_APDU;
        // The layout is slot, command length, command, passive-data length, then passive data.
        // With commandLen 5 and passiveDataLen 3 the body is 13 bytes: the command sits at 3–7,
        // the second length at 8–9 and the passive data at 10–12.
        byte[] body = new byte[1 + 2 + commandLen + 2 + passiveDataLen];
        body[0] = (byte) slot;
        //commandLen
        byte[] len = ByteUtils.intToBytes(commandLen);
        body[1] = len[0];
        body[2] = len[1];
        int cursor = 3;
        System.arraycopy(command, 0, body, cursor, commandLen);

        //passiveDataLen
        cursor += commandLen;
        len = ByteUtils.intToBytes(passiveDataLen);
        body[cursor++] = len[0];
        body[cursor++] = len[1];
        System.arraycopy(passiveData, 0, body, cursor, passiveDataLen);

        writeData(header, body);
    }

    public void setCallback(CallBackCardInterface callback) {
        // Null unregisters the shared dispatcher but leaves callBackCardInterface set, so K100
        // direct results still reach the earlier callback.
        if (null == callback) {
            unRegister();
        } else {
            // The callback is kept here for K100 direct results and handed to the dispatcher for
            // replies that arrive over the bus.
            callBackCardInterface = callback;
            mCallBack.setCallback(callback);
            if (!EventBus.getDefault().isRegistered(mCallBack)) {
                EventBus.getDefault().register(mCallBack);
            }
        }
    }

}
