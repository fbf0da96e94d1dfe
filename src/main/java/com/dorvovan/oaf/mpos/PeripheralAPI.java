package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds PIN and amount entry requests for the device and posts them as HeaderBodyPair on the
 * event bus; the replies go to a static PeripheralEventHandler.
 */
public class PeripheralAPI implements RequestPeripheralInterface {

    /**
     * Static and created once, so the handler is shared by all instances and unRegister detaches
     * it.
     */
    private static PeripheralEventHandler peripheralApiCallBack;
    Logger logger = LoggerFactory.getLogger(PeripheralAPI.class);

    private CallBackPeripheralInterface callBackPeripheralInterface;

    public PeripheralAPI() {
        if (peripheralApiCallBack == null)
            peripheralApiCallBack = new PeripheralEventHandler();

        // Registered once; after unRegister the next instance registers it again.
        if (!EventBus.getDefault().isRegistered(peripheralApiCallBack))
            EventBus.getDefault().register(peripheralApiCallBack);
    }

    /**
     * unregister event bus
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(peripheralApiCallBack);
    }

    private void writeData(byte[] head, byte[] body) {
        EventBus.getDefault().post(new HeaderBodyPair(head, body));
    }

    /**
     * 请求输入金额
     * @param title 标题
     * @param minLenth 最小长度
     * @param maxLenth 最大长度
     * @param inputTimeOut 输入超时
     */
    @Override
    public void requestAppointInputAmount(int title, int minLenth, int maxLenth, int inputTimeOut, int undefinedArgument) {
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_INPUT_AMOUNT;
        // Amount body, 5 bytes: a 2-byte title, a 1-byte minimum length, a 1-byte maximum length
        // and a 1-byte timeout, with the values cast to bytes so they wrap above 255.
        // undefinedArgument is not sent.
        byte[] bodeTemp = new byte[5];
        byte[] titleBytes = ByteUtils.toBytes((short)title);
        bodeTemp[0] = titleBytes[0];
        bodeTemp[1] = titleBytes[1];
        bodeTemp[2] = (byte)minLenth;
        bodeTemp[3] = (byte)maxLenth;
        bodeTemp[4] = (byte)inputTimeOut;
        logger.info("msg send--->" + ByteUtils.toHexString(bodeTemp));
        writeData(headerTemp,bodeTemp);
    }

    /**
     * with a string of cardNumber
     * @param title
     * @param minLenth
     * @param maxLenth
     * @param inputTimeOut
     * @param undefinedArgument
     * @param cardNumberStr
     */
    @Override
    public void requestAppointInputPIN(int title, int minLenth, int maxLenth, int inputTimeOut, int undefinedArgument, String cardNumberStr){
        byte[] cardNumberByteTemp = ByteUtils.toBytes(cardNumberStr);
        logger.info("cardnumber change to bytes, length----> " + cardNumberByteTemp.length);
        requestAppointInputPIN(title, minLenth, maxLenth, inputTimeOut, undefinedArgument, cardNumberByteTemp);
    }

    /**
     * 请求输入联机密码
     * @param title 标题
     * @param minLenth 最小长度
     * @param maxLenth 最大长度
     * @param inputTimeOut 输入超时
     * @param cardNumberByte 卡号，最多取20字节
     */
    @Override
    public void requestAppointInputPIN(int title, int minLenth, int maxLenth, int inputTimeOut, int undefinedArgument, byte[] cardNumberByte)  {

        /**
         * data package : 5B + 20B
         */
        //通过事件总线发送消息
        byte[] headerTemp = PackageUtils.CMD_INPUT_PIN;
        // PIN body is 25 bytes: the same 5 header bytes as the amount request, followed by the
        // 20-byte card number field.
        byte[] bodeTemp = new byte[25];
        byte[] titleBytes = ByteUtils.toBytes((short)title);

        /**
         * index order
         */
        int index = 0;

        bodeTemp[index++] = titleBytes[0];
        bodeTemp[index++] = titleBytes[1];
        bodeTemp[index++] = (byte)minLenth;
        bodeTemp[index++] = (byte)maxLenth;
        bodeTemp[index++] = (byte)inputTimeOut;

        // The card number goes into a fixed 20-byte field: longer input is cut to 20 bytes and
        // shorter input is padded with zeros. A null array throws.
        byte[] cardNumberTemp = new byte[20];
        System.arraycopy(cardNumberByte,0,cardNumberTemp,0,Math.min(20, cardNumberByte.length));
        System.arraycopy(cardNumberTemp,0,bodeTemp,index,20);

        logger.info("Peripheralapi send ---> " + bodeTemp.length + " bytes");
        writeData(headerTemp,bodeTemp);
    }

    /**
     * request manageCallBack
     * @param callBack         : manageCallBack
     */
    public void setCallback(CallBackPeripheralInterface callBack) {

        // A null callback unregisters the shared handler.
        if (callBack == null) unRegister();
        else {
            callBackPeripheralInterface = callBack;
            peripheralApiCallBack.setCallback(callBack);
            if (!EventBus.getDefault().isRegistered(peripheralApiCallBack))
                EventBus.getDefault().register(peripheralApiCallBack);
        }
    }
}
