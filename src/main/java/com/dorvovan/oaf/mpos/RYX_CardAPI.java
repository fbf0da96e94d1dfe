/*
 * Turns card requests (card detection, ICC power, APDU exchange, PBOC steps, MAC calculation) into
 * command packets and posts them on EventBus as HeaderBodyPair. Each packet is a PackageUtils
 * header plus a body of fixed fields, with length prefixes for variable data. The on...Result and
 * on...Response methods instead post result objects built from their arguments back onto the bus.
 * A single static CardCallbackDispatcher is created by the first constructor, registered on the
 * bus and given the card callback through setCallback. requestReset goes straight to DataHub, and
 * a PBOC start with TEK2 text runs through EmvL2 in this process.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.ByteArrayHolder;
import com.dorvovan.libpboc.event.CerVerifyResult;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;
import com.dorvovan.libpboc.event.InputPwdResult;
import com.dorvovan.libpboc.event.PinTryResult;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RYX_RequestCardInterface;
import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.dorvovan.oaf.key.PbocAttribute;

import de.greenrobot.event.EventBus;

import oaf.datahub.DataHub;
import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RYX_CardAPI implements RYX_RequestCardInterface {
    /**
     * Shared by all instances and created once; setCallback passes the card callback to it, and
     * unRegister detaches it from the bus.
     */
    private static CardCallbackDispatcher mCallBack;
    private Logger log = LoggerFactory.getLogger(CardAPI.class.getSimpleName());


    /**
     * The first instance creates the dispatcher. Each later instance registers it again only if
     * unRegister has detached it, because EventBus rejects a second registration of the same
     * subscriber.
     */
    public RYX_CardAPI() {
        if (mCallBack == null)
            mCallBack = new CardCallbackDispatcher();
        if (!EventBus.getDefault().isRegistered(mCallBack))
            EventBus.getDefault().register(mCallBack);
    }

    /**
     * unregister event bus
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(mCallBack);
    }

    private void writeData(byte[] head, byte[] body) {
        // Every request except requestReset and the local PBOC path goes out through this post.
        EventBus.getDefault().post(new HeaderBodyPair(head, body));
    }

    /**
     * Receive the PIN result to eBus
     *
     * @param isSuccess     : true if input pin success
     * @param isPINInputted : true if pin is inputted while input pin success
     */
    @Override
    public void onCardHolderInputPinResult(boolean isSuccess, boolean isPINInputted) {
        // The boolean becomes SUCCESS_CODE or FAILURE_CODE, and isPINInputted is passed through
        // unchanged.
        InputPwdResult inputPwdResult = new InputPwdResult(isSuccess ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE, isPINInputted);
        EventBus.getDefault().post(inputPwdResult);
    }

    /**
     * Receive the cert verify result to eBus
     *
     * @param isSuccess : true if cert verify success
     */
    @Override
    public void onSetCertVerifyResponse(boolean isSuccess) {
        // Uses the same boolean-to-code mapping as the PIN result, but carries only the code.
        CerVerifyResult cerVerifyResult = new CerVerifyResult(isSuccess ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE);
        EventBus.getDefault().post(cerVerifyResult);
    }

    /**
     * Receive the confirm card no result to eBus
     *
     * @param isSuccess     : true if card no is confirmed
     */
    @Override
    public void onSetConfirmCardNoResponse(boolean isSuccess) {
        ConfirmCardNoResult confirmCardNoResult = new ConfirmCardNoResult(isSuccess ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE);
        EventBus.getDefault().post(confirmCardNoResult);
    }

    /**
     * Receive the select application result to eBus
     *
     * @param appIndex : application index
     */
    @Override
    public void onSetSelAppResponse(int appIndex) {
        // The posted value is appIndex plus one, so an index of 0 goes out as 1; the code is
        // always SUCCESS_CODE.
        PinTryResult pinTryResult = new PinTryResult(ResultBase.SUCCESS_CODE, (appIndex + 1));
        EventBus.getDefault().post(pinTryResult);
    }

    /**
     * request MAC calculation
     *
     * @param keyOwner          : key owner
     * @param macType           : mac algorithm
     * @param certificateFormat : certificate format
     * @param text              : byte of mac text
     */
    @Override
    public void requestCalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_CALCULATE_MAC;
        CalculationMAC calculationMAC = new CalculationMAC(keyOwner, macType, certificateFormat, text);
        // Body: key owner, MAC type and format (1 byte each), a 2-byte text length, then the text.
        // An 8-byte text gives 3 + 8 + 2 = 13 bytes.
        byte[] bodeTemp = new byte[3 + calculationMAC.getText().length + 2];
        bodeTemp[0] = (byte) calculationMAC.getKeyOwner();
        bodeTemp[1] = (byte) calculationMAC.getMacType();
        bodeTemp[2] = (byte) calculationMAC.getCertificateFormat();

        // Only the first two bytes of the length conversion are used.
        byte[] leno = ByteUtils.toBytes(calculationMAC.getText().length);
        bodeTemp[3] = leno[0];
        bodeTemp[4] = leno[1];

        System.arraycopy(calculationMAC.getText(), 0, bodeTemp, 5, calculationMAC.getText().length);

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request CheckCard
     *
     * @param cardType          : （1字节）支持的卡片类型
     * @param timeout           : （2字节）检测卡片超时时间
     * @param cyclicMode        : （1字节）循环模式
     * @param indication        : （1字节）指示方式
     */
    @Override
    public void requestCheckCard(int cardType, int timeout, int cyclicMode, int indication) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_CHECK_CARD;
        // The cast keeps the low 16 bits of timeout, which fill body bytes 1 and 2.
        byte[] timeLen = ByteUtils.toBytes((short) timeout);
        byte[] bodeTemp;
        bodeTemp = new byte[5];
        bodeTemp[0] = (byte) cardType;
        bodeTemp[1] = timeLen[0];
        bodeTemp[2] = timeLen[1];
        bodeTemp[3] = (byte) cyclicMode;
        bodeTemp[4] = (byte) indication;

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request CheckCard with extra text
     *
     * @param cardType    : the card type to be checked
     * @param timeout   : time out
     * @param cyclicMode      : cyclic mode
     * @param indication: indication
     * @param text      : extra text, preceded by its 1 byte length
     */
    @Override
    public void requestCheckCard(int cardType, int timeout, int cyclicMode, int indication, byte[] text) {
        //通过事件总线发送消息
        int len = 6 + text.length;
        // len counts the 5 fixed bytes, one length byte and the text, so a 10-byte text gives 16.
        byte[] headerTemp = PackageUtils.CMD_CHECK_CARD;
        byte[] timeLen = ByteUtils.toBytes((short) timeout);
        byte[] bodeTemp;
        bodeTemp = new byte[len];
        bodeTemp[0] = (byte) cardType;
        bodeTemp[1] = timeLen[0];
        bodeTemp[2] = timeLen[1];
        bodeTemp[3] = (byte) cyclicMode;
        bodeTemp[4] = (byte) indication;
        // The length byte is text.length cast to byte, so only its low 8 bits are sent.
        bodeTemp[5] = (byte) text.length;
        System.arraycopy(text, 0, bodeTemp, 6, text.length);

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request close CheckCard
     *
     * @param cardType : the card type will be closed
     */
    @Override
    public void requestCloseCheckCard(int cardType) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_CLOSE_CHECK_CARD;
        byte[] bodeTemp = new byte[1];
        bodeTemp[0] = (byte) cardType;

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request ic card track
     */
    public void requestIcTrack() {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_IC_TRACK;
        // The command is the header alone with an empty body.
        byte[] bodeTemp = new byte[0];

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request icc State
     */
    @Override
    public void requestIccState() {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_ICC_STATE;
        // Like requestIcTrack, the command has an empty body.
        byte[] bodeTemp = new byte[0];

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request end Option
     *
     * @param endOption         : end option type
     */
    @Override
    public void requestPbocEndOption(int endOption) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_PBOC_END;
        // A one-byte body; endOption is cast, keeping its low 8 bits.
        byte[] bodeTemp = new byte[1];
        bodeTemp[0] = (byte) endOption;

        writeData(headerTemp, bodeTemp);

    }

    /**
     * request second Authorize
     */
    @Override
    public void requestPbocSecondAuthorize(byte[] body) {

        byte[] headerTemp = PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;

        // PbocAttribute turns the raw body into TLV, which is sent after a 2-byte length of that
        // TLV.
        byte[] bodeTempTLV = new PbocAttribute(body).getTlv();
        byte[] bodeTemp = new byte[2 + bodeTempTLV.length];
        byte[] leno = ByteUtils.toBytes(bodeTempTLV.length);
        bodeTemp[0] = leno[0];
        bodeTemp[1] = leno[1];

        System.arraycopy(bodeTempTLV, 0, bodeTemp, 2, bodeTempTLV.length);
        log.debug("******", ByteUtils.formatBytes(bodeTemp));
        writeData(headerTemp, bodeTemp);

    }

    /**
     * request PbocSetPosTerminal
     */
    @Override
    public void requestPbocSetPosTerminal(byte[] body) {

        byte[] headerTemp = PackageUtils.CMD_PBOC_SET_TERMINAL;

        // Uses the same framing as requestPbocSecondAuthorize: a 2-byte TLV length, then the TLV.
        byte[] bodeTempTLV = new PbocAttribute(body).getTlv();
        byte[] bodeTemp = new byte[2 + bodeTempTLV.length];
        byte[] leno = ByteUtils.toBytes(bodeTempTLV.length);
        bodeTemp[0] = leno[0];
        bodeTemp[1] = leno[1];

        System.arraycopy(bodeTempTLV, 0, bodeTemp, 2, bodeTempTLV.length);

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request PbocStartOption
     */
    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute startPbocOptionAttribute) {
        // Without TEK2 text, the TLV is framed and sent to the device. With it, the PBOC start
        // runs through EmvL2 in this process and no command is posted.
        if (startPbocOptionAttribute.getTEK2_TEXT() == null) {
            //通过事件总线发送消息
            byte[] headerTemp = PackageUtils.CMD_PBOC_START;
            byte[] bodeTempTLV = startPbocOptionAttribute.getTlv();
            byte[] bodeTemp = new byte[2 + bodeTempTLV.length];
            byte[] leno = ByteUtils.toBytes(bodeTempTLV.length);
            bodeTemp[0] = leno[0];
            bodeTemp[1] = leno[1];

            System.arraycopy(bodeTempTLV, 0, bodeTemp, 2, bodeTempTLV.length);

            writeData(headerTemp, bodeTemp);
        } else {
            //调用pboc接口，结果通过事件总线发出
            EmvL2.setAppId("k100");
            // The result bytes are posted as a ByteArrayHolder for bus subscribers.
            byte[] sResult = EmvL2.startPBOC(startPbocOptionAttribute.getTlv(), startPbocOptionAttribute.getTlv().length, false, startPbocOptionAttribute.getTEK2_TEXT());
            EventBus.getDefault().post(new ByteArrayHolder(sResult));
        }
    }

    /**
     * request QPBOC Process Option
     */
    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute pbocQPBOCProcessAttribute) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_QPBOC_START;
        // Uses the same framing as the PBOC start: a 2-byte length, then the TLV.
        byte[] bodeTempTLV = pbocQPBOCProcessAttribute.getTlv();
        byte[] bodeTemp = new byte[2 + bodeTempTLV.length];
        byte[] leno = ByteUtils.toBytes(bodeTempTLV.length);
        bodeTemp[0] = leno[0];
        bodeTemp[1] = leno[1];

        System.arraycopy(bodeTempTLV, 0, bodeTemp, 2, bodeTempTLV.length);

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request powerOff Icc
     *
     * @param cardUnit       ：card Unit
     */
    @Override
    public void requestPowerOffIcc(int cardUnit) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_POWER_OFF_ICC;
        // A one-byte body holding the card unit.
        byte[] bodeTemp = new byte[1];
        bodeTemp[0] = (byte) cardUnit;

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request powerOn Icc
     *
     * @param cardUnit            : card unit
     * @param cardPowerOnVoltage : 上电电压
     * @param ATRReceiveTimeout   : ATR接收超时
     */
    @Override
    public void requestPowerOnIcc(int cardUnit, int cardPowerOnVoltage, int ATRReceiveTimeout) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_POWER_ON_ICC;
        // The timeout is written as eight decimal digits and packed as BCD, two digits per byte,
        // into 4 bytes. For example, 5 becomes 00000005 and then bytes 00 00 00 05.
        byte[] bodeTemp = ByteUtils.toBcd(String.format("000000%02d", ATRReceiveTimeout));
        byte[] bodeTemp1 = new byte[6];
        bodeTemp1[0] = (byte) cardUnit;
        bodeTemp1[1] = (byte) cardPowerOnVoltage;

        // Body: card unit, voltage, then the 4 BCD bytes, 6 bytes in all.
        System.arraycopy(bodeTemp, 0, bodeTemp1, 2, 4);
        writeData(headerTemp, bodeTemp1);
    }


    /**
     * request Reset
     */
    @Override
    public void requestReset() {
        byte[] headerTemp = PackageUtils.CMD_RESET;
        // Reset bypasses the bus and hands only the header, with no body, to DataHub.
        DataHub.getInstance().sendData(headerTemp);
    }

    /**
     * request SendApdu
     *
     * @param cardUnit    : card unit
     * @param apdu      : apdu body
     * @param apduLength: apdu length
     */
    @Override
    public void requestSendApdu(int cardUnit, byte[] apdu, int apduLength) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_SEND_APDU;
        // Body: card unit, a 2-byte length, then apduLength bytes of apdu. An apdu shorter than
        // apduLength makes arraycopy throw IndexOutOfBoundsException.
        byte[] bodeTemp = new byte[3 + apduLength];
        byte[] bodeTempLeno = ByteUtils.toBytes(apduLength);
        bodeTemp[0] = (byte) cardUnit;

        bodeTemp[1] = bodeTempLeno[0];
        bodeTemp[2] = bodeTempLeno[1];

        System.arraycopy(apdu, 0, bodeTemp, 3, apduLength);

        writeData(headerTemp, bodeTemp);
    }

    /**
     * Uses the same command header as requestSendApdu and adds a 2-byte length and the indication
     * bytes after the APDU. For example, apduLenth 5 and indication_length 3 give 3 + 5 + 2 + 3 =
     * 13 bytes.
     */
    public void requestSendApduEx(int cardUnit, byte[] apdu, int apduLenth, byte[] indication, int indication_length) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_SEND_APDU;

        byte[] bodeTemp = new byte[3 + apduLenth + 2 + indication_length];
        byte[] apduLeno = ByteUtils.toBytes(apduLenth);
        int index = 0;
        bodeTemp[index++] = (byte) cardUnit;

        bodeTemp[index++] = apduLeno[0];
        bodeTemp[index++] = apduLeno[1];

        System.arraycopy(apdu, 0, bodeTemp, index, apduLenth);
        index += apduLenth;

        byte[] followingLength = ByteUtils.toBytes(indication_length);
        bodeTemp[index++] = followingLength[0];
        bodeTemp[index++] = followingLength[1];

        System.arraycopy(indication, 0, bodeTemp, index, indication_length);

        writeData(headerTemp, bodeTemp);
    }

    /**
     * request CheckCard
     *
     * @param cardType          : （1字节）支持的卡片类型
     * @param timeout           : （2字节）检测卡片超时时间
     * @param cyclicMode        : （1字节）循环模式
     * @param indication        : （1字节）指示方式
     * @param extraData         : 第一段附加数据，前跟1字节长度
     * @param secondExtraData   : 第二段附加数据，前跟1字节长度
     */
    @Override
    public void request_CheckCard(int cardType, int timeout, int cyclicMode, int indication, byte[] extraData, byte[] secondExtraData) {
        //通过事件总线发送消息
        int len = 6 + 1 + extraData.length + secondExtraData.length;
        // len is 5 fixed bytes, 2 length bytes and both data arrays. With arrays of 8 and 4 bytes
        // this gives 19, with the length bytes at positions 5 and 14.
        log.debug("length, orderId length, random length {},{},{} ", len, extraData.length, secondExtraData.length);
        byte[] headerTemp = PackageUtils.CMD_CHECK_CARD;
        byte[] timeLen = ByteUtils.toBytes((short) timeout);
        byte[] bodeTemp;
        int index = 0;
        bodeTemp = new byte[len];
        bodeTemp[index++] = (byte) cardType;
        bodeTemp[index++] = timeLen[0];
        bodeTemp[index++] = timeLen[1];
        bodeTemp[index++] = (byte) cyclicMode;
        bodeTemp[index++] = (byte) indication;
        // Each data length is sent as one byte, element 1 of the conversion of that length.
        bodeTemp[index++] = ByteUtils.toBytes(extraData.length)[1];
        System.arraycopy(extraData, 0, bodeTemp, index, extraData.length);
        index += extraData.length;
        // index is not advanced here, so the second array starts at index + 1, after its length
        // byte.
        bodeTemp[index] = ByteUtils.toBytes(secondExtraData.length)[1];
        System.arraycopy(secondExtraData, 0, bodeTemp, index + 1, secondExtraData.length);

        log.debug("buffer length {} ", bodeTemp.length);
        writeData(headerTemp, bodeTemp);

    }

    /**
     * @param callback : the card callback
     *
     *                 set card callback
     */
    public void setCallback(CallBackCardInterface callback) {
        // A null callback detaches the shared dispatcher for every instance. A non-null one is set
        // on the dispatcher, which is registered again if it was detached.
        if (callback == null) unRegister();
        else {
            mCallBack.setCallback(callback);
            if (!EventBus.getDefault().isRegistered(mCallBack))
                EventBus.getDefault().register(mCallBack);
        }
    }



}
