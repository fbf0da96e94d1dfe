/*
 * Turns each request/response exchange with the device into typed EventBus events.
 * onEventBackgroundThread receives a RequestResponsePair and compares the first two bytes of the
 * request with command codes from PackageUtils. On a match, it passes the response bytes to a
 * private post helper or builds a result object inline, then posts that object to the default
 * EventBus for subscribers of its type. Apart from the logger, the handler keeps no state between
 * calls. A command whose two bytes match none of the checks is logged and then dropped without any
 * event.
 */
package oaf.datahub.protocol;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.event.ByteArrayPayload;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CardType;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.IcTrackInfo;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result0LLVar;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.ResultVar;
import com.dorvovan.oaf.device.AuthInfo;
import com.dorvovan.oaf.device.BatteryInfo;
import com.dorvovan.oaf.device.BtOp;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.EchoInfo;
import com.dorvovan.oaf.device.HWVer;
import com.dorvovan.oaf.device.ResultUpdateAppFirmware;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.oaf.device.Ryx_ResultVar;
import com.dorvovan.oaf.device.SetSNResult;
import com.dorvovan.oaf.device.ShowMultiLineResult;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolEventHandler {

    /**
     * Named after the simple class name, so log lines show "ProtocolEventHandler" and not the
     * package path.
     */
    private Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Only the first byte of the reply is used, so the buffer must hold at least one byte.
     */
    private void postBtOp(byte[] btOpBuffer) {
        BtOp btOp = new BtOp(btOpBuffer[0]);
        EventBus.getDefault().post(btOp);
    }

    private void postAuthInfo(byte[] authInfoBuffer) {
        AuthInfo authInfo = new AuthInfo(authInfoBuffer);
        EventBus.getDefault().post(authInfo);
    }

    private void postEchoInfo(byte[] echoInfoBuffer) {
        EchoInfo echoInfo = new EchoInfo(echoInfoBuffer);
        EventBus.getDefault().post(echoInfo);
    }

    /**
     * The serial-number write counts as successful only when the reply is exactly one byte equal
     * to 0. For example, {0x00} gives true, while {0x01}, {0x00, 0x00} or an empty reply give
     * false.
     */
    private void postSetSnResult(byte[] setSNResultBuffer) {
        SetSNResult setSNResult = null;
        if (setSNResultBuffer.length != 1)
            setSNResult = new SetSNResult(false);
        else {
            if (setSNResultBuffer[0] != 0)
                setSNResult = new SetSNResult(false);
            else
                setSNResult = new SetSNResult(true);
        }
        EventBus.getDefault().post(setSNResult);
    }

    private void postDeviceInfo(byte[] deviceInfoBuffer) {
        DeviceInfo deviceInfo = new DeviceInfo(deviceInfoBuffer);
        EventBus.getDefault().post(deviceInfo);
    }

    private void postDateTime(byte[] dateTimeBuffer) {
        DateTime dateTime = new DateTime(dateTimeBuffer);
        EventBus.getDefault().post(dateTime);
    }

    private void postBatteryInfo(byte[] batteryInfoBuffer) {
        BatteryInfo batteryInfo = new BatteryInfo();
        // The reply must be exactly three bytes: two voltage bytes combined by
        // ByteUtils.bytesToInt, then one state byte. Any other length, such as a two-byte reply,
        // posts 0 mV with state 1.
        if (batteryInfoBuffer.length != 3) {
            batteryInfo.setmV(0);
            batteryInfo.setState(1);
        } else {
            // 电池电压
            batteryInfo.setmV(ByteUtils.bytesToInt(batteryInfoBuffer[0], batteryInfoBuffer[1]));
            // 电池状态
            batteryInfo.setState(batteryInfoBuffer[2]);
        }
        EventBus.getDefault().post(batteryInfo);
    }

    private void postHwVer(byte[] buffer) {
        HWVer result = new HWVer(buffer);
        EventBus.getDefault().post(result);
    }

    private void postApduResult(byte[] iccData) {
        ApduResult result = new ApduResult(iccData);
        EventBus.getDefault().post(result);
    }

    /**
     * Responses to CMD_POWER_OFF_ICC are consumed here without posting any event.
     */
    private void handleNoOp(byte[] data) {
    }

    private void postPowerOnIcCard(byte[] iccData) {
        PowerOnICCardBean powerOnICCardBean = new PowerOnICCardBean(iccData);
        EventBus.getDefault().post(powerOnICCardBean);
    }

    private void postIcCardState(byte[] iccData) {
        ICCardState iCCardState = new ICCardState(iccData);
        EventBus.getDefault().post(iCCardState);
    }

    /**
     * The first byte decides what is posted: a CheckCardError for the listed error codes, or a
     * MagCardInfo for the others (an IC or RF card also posts its CardType). Unlisted codes post
     * nothing.
     */
    private void postMagCardInfo(byte[] receiveData) {
        // This object is built from the whole reply before the length is checked; the 0x02 and
        // 0x04 cases reuse it.
        MagCardInfo magCardInfo = new MagCardInfo(receiveData);
        // An empty reply is reported with the same 0x31 error code that the device itself can send
        // in its first byte.
        if (receiveData.length == 0) {
            CheckCardError checkCardError = new CheckCardError((byte) 0x31);
            EventBus.getDefault().post(checkCardError);
        } else {
            byte cardError = receiveData[0];
            switch (cardError) {
                // 检卡出错
                case 0x00:
                case 0x10:
                case 0x11:
                case 0x31:
                case 0x21:
                    CheckCardError checkCardError = new CheckCardError(cardError);
                    EventBus.getDefault().post(checkCardError);
                    break;
                // The 0x01 and 0x41 cases build a fresh MagCardInfo from the same bytes and post
                // only that object, with no CardType.
                case (byte) 0x01:
                    magCardInfo = new MagCardInfo(receiveData);
                    EventBus.getDefault().post(magCardInfo);
                    break;
                case (byte) 0x41:
                    magCardInfo = new MagCardInfo(receiveData);
                    EventBus.getDefault().post(magCardInfo);
                    break;
                // The 0x02 and 0x04 cases stamp the card type onto the object built above. They
                // then post two events in order: the MagCardInfo first, then a CardType carrying
                // the same first byte.
                case (byte) 0x02:
                    magCardInfo.setCardType(0x02);
                    EventBus.getDefault().post(magCardInfo);
                    EventBus.getDefault().post(new CardType(cardError));
                    break;
                case (byte) 0x04:
                    magCardInfo.setCardType(0x04);
                    EventBus.getDefault().post(magCardInfo);
                    EventBus.getDefault().post(new CardType(cardError));
                    break;
            }
        }
    }

    private void postIcTrackInfo(byte[] receiveData) {
        // The variable stays null if either decoding or construction throws, which is how the
        // check below decides whether to post.
        IcTrackInfo info = null;
        try {
            // Any exception from decode or from the IcTrackInfo constructor is caught. The handler
            // then posts a CheckCardError with code 0x11 in place of track data, so subscribers
            // get exactly one of the two events.
            byte[] bytes = ByteUtils.decode(receiveData);
            info = new IcTrackInfo(bytes);
        } catch (Exception e) {
            CheckCardError checkCardError = new CheckCardError((byte) 0x11);
            EventBus.getDefault().post(checkCardError);
        }

        if (info != null)
            EventBus.getDefault().post(info);
    }

    /**
     * Under the greenrobot EventBus 2 naming convention, a registered instance has this method
     * called for each posted RequestResponsePair on a background thread. The thread that posted
     * the pair is never the one that parses it.
     */
    public void onEventBackgroundThread(RequestResponsePair requestResponsePair) {
        byte[] instruction = requestResponsePair.getRequest();
        byte[] receiveData = requestResponsePair.getResponse();

        // The request is logged in full as hex.
        logger.debug("get instruction:{}", ByteUtils.toHexString(instruction));
        // 应答中可能含卡数据或密钥，只记录长度
        logger.debug("get receiveData length:{}", receiveData.length);

        // Each check is a separate if, not an else-if chain. If two PackageUtils constants shared
        // the same first two bytes, both handlers would run for one request, in the order written
        // here. The request must be at least two bytes long.
        if (instruction[0] == PackageUtils.CMD_CHECK_CARD[0] && instruction[1] == PackageUtils.CMD_CHECK_CARD[1])
            postMagCardInfo(receiveData);

        if (instruction[0] == PackageUtils.CMD_ICC_STATE[0] && instruction[1] == PackageUtils.CMD_ICC_STATE[1])
            postIcCardState(receiveData);
        if (instruction[0] == PackageUtils.CMD_POWER_ON_ICC[0] && instruction[1] == PackageUtils.CMD_POWER_ON_ICC[1])
            postPowerOnIcCard(receiveData);

        // The power-off reply is matched only so that it reaches a handler that ignores it.
        if (instruction[0] == PackageUtils.CMD_POWER_OFF_ICC[0] && instruction[1] == PackageUtils.CMD_POWER_OFF_ICC[1])
            handleNoOp(receiveData);

        if (instruction[0] == PackageUtils.CMD_SEND_APDU[0] && instruction[1] == PackageUtils.CMD_SEND_APDU[1])
            postApduResult(receiveData);

        if (instruction[0] == PackageUtils.GET_HW_VERSION_CMD[0] && instruction[1] == PackageUtils.GET_HW_VERSION_CMD[1])
            postHwVer(receiveData);

        if (instruction[0] == PackageUtils.GET_BATTERY_CMD[0] && instruction[1] == PackageUtils.GET_BATTERY_CMD[1])
            postBatteryInfo(receiveData);

        if (instruction[0] == PackageUtils.GET_DEVICE_INFO_CMD[0] && instruction[1] == PackageUtils.GET_DEVICE_INFO_CMD[1])
            postDeviceInfo(receiveData);

        if (instruction[0] == PackageUtils.SET_SN_CMD[0] && instruction[1] == PackageUtils.SET_SN_CMD[1])
            postSetSnResult(receiveData);

        if (instruction[0] == PackageUtils.SEND_DATA_CMD[0] && instruction[1] == PackageUtils.SEND_DATA_CMD[1])
            postEchoInfo(receiveData);

        if (instruction[0] == PackageUtils.AUTH_CMD[0] && instruction[1] == PackageUtils.AUTH_CMD[1])
            postAuthInfo(receiveData);
        if (instruction[0] == PackageUtils.CMD_SLOT_8[0] && instruction[1] == PackageUtils.CMD_SLOT_8[1])
            postBtOp(receiveData);

        if (instruction[0] == PackageUtils.GET_DATE_TIME_CMD[0] && instruction[1] == PackageUtils.GET_DATE_TIME_CMD[1])
            postDateTime(receiveData);

        if (instruction[0] == PackageUtils.CMD_IC_TRACK[0] && instruction[1] == PackageUtils.CMD_IC_TRACK[1])
            postIcTrackInfo(receiveData);

        // Success is always posted as true; the reply bytes are not read.
        if (instruction[0] == PackageUtils.SHOW_MULTI_LINE_CMD[0] && instruction[1] == PackageUtils.SHOW_MULTI_LINE_CMD[1]) {
            ShowMultiLineResult showMultiLineResult = new ShowMultiLineResult(true);
            EventBus.getDefault().post(showMultiLineResult);
        }

        if (instruction[0] == PackageUtils.UPDATE_APP_FIRMWARE_CMD[0] && instruction[1] == PackageUtils.UPDATE_APP_FIRMWARE_CMD[1]) {
            ResultUpdateAppFirmware resultUpdateAppFirmware = new ResultUpdateAppFirmware(receiveData);
            EventBus.getDefault().post(resultUpdateAppFirmware);
        }
        if (instruction[0] == PackageUtils.DOWNLOAD_FILE_CMD[0] && instruction[1] == PackageUtils.DOWNLOAD_FILE_CMD[1]) {
            ResultVarL0 resultVar = new ResultVarL0(receiveData);
            EventBus.getDefault().post(resultVar);
        }
        if (instruction[0] == PackageUtils.PBOC_SET_PUBLIC_KEY_CMD[0] && instruction[1] == PackageUtils.PBOC_SET_PUBLIC_KEY_CMD[1]) {
            // Each Result1LLVar receives the whole reply and its length, plus an INSTRUCTION tag.
            // Subscribers use the tag to tell the key, AID and terminal-setting results apart,
            // since they share one event type.
            Result1LLVar resultSetPubKey = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.SET_PUBLIC_KEY);
            EventBus.getDefault().post(resultSetPubKey);
        }

        if (instruction[0] == PackageUtils.PBOC_SET_AID_CMD[0] && instruction[1] == PackageUtils.PBOC_SET_AID_CMD[1]) {
            Result1LLVar aidSetResult = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.SET_AID);
            EventBus.getDefault().post(aidSetResult);
        }

        if (instruction[0] == PackageUtils.UPDATE_MASTER_KEY_CMD[0] && instruction[1] == PackageUtils.UPDATE_MASTER_KEY_CMD[1]) {
            Result1LLVar testMKResult = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY);
            EventBus.getDefault().post(testMKResult);
        }

        // This posts the same UPDATE_MASTER_KEY result as UPDATE_MASTER_KEY_CMD, so subscribers cannot tell
        // the two commands apart.
        if (instruction[0] == PackageUtils.UPDATE_ENC_MASTER_KEY_CMD[0] && instruction[1] == PackageUtils.UPDATE_ENC_MASTER_KEY_CMD[1]) {
            Result1LLVar testMKResult = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY);
            EventBus.getDefault().post(testMKResult);
        }

        if (instruction[0] == PackageUtils.UPDATE_WORKING_KEY_CMD[0] && instruction[1] == PackageUtils.UPDATE_WORKING_KEY_CMD[1]) {
            Result1LLVar testWKResult = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY);
            EventBus.getDefault().post(testWKResult);
        }

        if (instruction[0] == PackageUtils.CHECK_MAC_CMD[0] && instruction[1] == PackageUtils.CHECK_MAC_CMD[1]) {
            Result1LLVar r = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.DEVICE_CHECK_MAC);
            EventBus.getDefault().post(r);
        }

        if (instruction[0] == PackageUtils.SET_PK_CERTIFICATE_CMD[0] && instruction[1] == PackageUtils.SET_PK_CERTIFICATE_CMD[1]) {
            Result1LLVar testDukptResult = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.SET_PK_CERTIFICATE);
            EventBus.getDefault().post(testDukptResult);
        }

        if (instruction[0] == PackageUtils.CMD_DES_BY_TMS_KEY[0] && instruction[1] == PackageUtils.CMD_DES_BY_TMS_KEY[1]) {
            Result1LLVar testcbResult = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.DEVICE_DESBYTMSKEY);
            EventBus.getDefault().post(testcbResult);
        }

        // The PBOC start reply and the CMD_SLOT_14 reply below both post a plain ResultVar, so a
        // subscriber gets the same event type for both commands.
        if (instruction[0] == PackageUtils.CMD_PBOC_START[0] && instruction[1] == PackageUtils.CMD_PBOC_START[1]) {
            ResultVar resultIndex = new ResultVar(receiveData);
            EventBus.getDefault().post(resultIndex);
        }

        // The second-authorization reply is parsed as a Result0LLVar from the raw response bytes.
        if (instruction[0] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[0] && instruction[1] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[1]) {
            Result0LLVar resultTest = new Result0LLVar(receiveData);
            EventBus.getDefault().post(resultTest);
        }

        if (instruction[0] == PackageUtils.CMD_PBOC_SET_TERMINAL[0] && instruction[1] == PackageUtils.CMD_PBOC_SET_TERMINAL[1]) {
            Result1LLVar terminalSet = new Result1LLVar(receiveData, receiveData.length, Result1LLVar.INSTRUCTION.TERMINAL_SET_ATTRIBUTE);
            EventBus.getDefault().post(terminalSet);
        }

        // The MAC calculation reply and the CHECK_MAC_CMD reply above use different result types:
        // ResultCalculationMAC here, a tagged Result1LLVar there.
        if (instruction[0] == PackageUtils.CMD_CALCULATE_MAC[0] && instruction[1] == PackageUtils.CMD_CALCULATE_MAC[1]) {
            ResultCalculationMAC r = new ResultCalculationMAC(receiveData);
            EventBus.getDefault().post(r);
        }

        if (instruction[0] == PackageUtils.CMD_INPUT_PIN[0] && instruction[1] == PackageUtils.CMD_INPUT_PIN[1]) {
            ResultInputPIN resultInputPIN = new ResultInputPIN(receiveData);
            EventBus.getDefault().post(resultInputPIN);
        }

        if (instruction[0] == PackageUtils.CMD_INPUT_AMOUNT[0] && instruction[1] == PackageUtils.CMD_INPUT_AMOUNT[1]) {
            ResultInputAmount resultInputAmount = new ResultInputAmount(receiveData);
            EventBus.getDefault().post(resultInputAmount);
        }

        if (instruction[0] == PackageUtils.CHECK_KEY_CMD[0] && instruction[1] == PackageUtils.CHECK_KEY_CMD[1]) {
            CheckKeyResult checkKeyResult = new CheckKeyResult(receiveData);
            EventBus.getDefault().post(checkKeyResult);
        }

        // The qPBOC start reply is not parsed here: the raw bytes are wrapped in a
        // ByteArrayPayload and posted as they are.
        if (instruction[0] == PackageUtils.CMD_QPBOC_START[0] && instruction[1] == PackageUtils.CMD_QPBOC_START[1]) {
            ByteArrayPayload t = new ByteArrayPayload(receiveData);
            EventBus.getDefault().post(t);
        }

        // The PSAM-number and GETMAC replies share the Ryx_ResultVar type and are told apart only
        // by their INSTRUCTION tag.
        if (instruction[0] == PackageUtils.GET_PSAMNO_CMD[0] && instruction[1] == PackageUtils.GET_PSAMNO_CMD[1]) {
            Ryx_ResultVar rvr = new Ryx_ResultVar(receiveData, Ryx_ResultVar.INSTRUCTION.GET_PSAMNO);
            EventBus.getDefault().post(rvr);
        }

        if (instruction[0] == PackageUtils.GETMAC_CMD[0] && instruction[1] == PackageUtils.GETMAC_CMD[1]) {
            Ryx_ResultVar rvr = new Ryx_ResultVar(receiveData, Ryx_ResultVar.INSTRUCTION.GETMAC);
            EventBus.getDefault().post(rvr);
        }

        if (instruction[0] == PackageUtils.CMD_SLOT_14[0] && instruction[1] == PackageUtils.CMD_SLOT_14[1]) {
            ResultVar rv = new ResultVar(receiveData);
            EventBus.getDefault().post(rv);
        }
    }
}
