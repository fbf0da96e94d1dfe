/*
 * Screen that drives a card reader. Each button in onClick sends one request through the card
 * interface, and the reader answers later through the callback methods this activity implements.
 * Callbacks with something to show build a Message with what 0 and a text in obj, then pass it to
 * handler rather than touching the views. The icCardPresent flag links the steps: a contact-IC
 * result from a card check sets it, and the PBOC start button refuses to run until it is set. The
 * EMV kernel is initialised in onCreate and released in onDestroy, so its use is paired with this
 * activity's lifetime.
 */
package com.synerio.bluetoothble.qppble.feishuai_activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.UpdateProgress;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passed to APIProxy as the callback for both card and device requests; deviceRequest is fetched
 * in onCreate, but no button here sends anything through it.
 */
public class FS_CardActivity extends Activity implements CallBackCardInterface, CallBackDeviceInterface {

    /**
     * Assigned in onCreate; the callbacks log through it, so it has to be set before any request
     * can produce a reply.
     */
    private Logger logger ;

    // 刷卡功能接口
    private RequestCardInterface cardRequest;
    // 设备功能接口
    private RequestDeviceInterface deviceRequest;

    /**
     * Set true only when a card check reports type 2. Types 1 and 4 and a non-null PBOC start
     * reply clear it, and an unknown card type leaves it as it was. It is read only by the PBOC
     * start button.
     */
    private boolean icCardPresent = false;

    // 消息处理器(将消息交给主线程处理)
    private Handler handler = new CardHandler(this);

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // layout
        setContentView(R.layout.fs_activity_card);

        // the EMV kernel's answers reach it only while it is registered, as AmountActivity does
        EmvL2.getInstance().init();
        // 刷卡相关接口
        cardRequest = APIProxy.getCard(this);
        //设备相关接口
        deviceRequest = APIProxy.getDevice(this);
    	
    	logger =  LoggerFactory.getLogger(FS_DeviceActivity.class);
    }

    /**
     * 处理点击事件
     */
    public void onClick(View v) {

        // Each case only sends a request and returns; results come back through the callbacks
        // below, so nothing here waits for the reader.
        switch (v.getId()) {

            //刷卡
            case R.id.fs_checkCard:

                // MS_IC_RF_CARD - 0x07
                // 超时时间30秒
                cardRequest.requestCheckCard(0x07, 30, 0,1);

                // The toast shows as soon as the request is sent, not when a card has been read.
                Toast.makeText(FS_CardActivity.this, getResources().getText(R.string.pay_by_magcard), Toast.LENGTH_SHORT).show();

                break;

            case R.id.fs_checkCard_V2:
            	// Builds a 16-byte field: the card number bytes go first, then the bytes of a
            	// space fill each remaining slot.
            	byte []to = new byte[16];//TO卡号键盘码				
				byte [] cardNo =  ByteUtils.stringToBytes("1111111111111111");//指定卡号
				// A card number longer than 16 bytes would make arraycopy throw
				// IndexOutOfBoundsException here.
				System.arraycopy(cardNo, 0, to, 0, cardNo.length);//TO卡号键盘码
				
            	// Padding starts at index cardNo.length and runs to 15; if cardNo were 12 bytes
            	// long, the loop would run 4 times and fill indexes 12 to 15.
            	if(cardNo.length<16){
		    		for(int ii=0;ii<16-cardNo.length;ii++)
		    		{
		    			byte []space = ByteUtils.stringToBytes(" ");
		    			System.arraycopy(space, 0, to, cardNo.length+ii, space.length);//用来拼至16位
		    		}	    		
		    	}
            	
            	// MS_IC_RF_CARD - 0x07
                // 超时时间60秒
                cardRequest.requestCheckCard(0x07, 60, 0,3,to);

                Toast.makeText(FS_CardActivity.this, getResources().getText(R.string.pay_by_magcard), Toast.LENGTH_SHORT).show();

                break;

            case R.id.fs_pbocStartOption:

                // Refuses to start the PBOC flow until a card check has reported an IC card;
                // otherwise a dialog asks the user to read the card first.
                if(icCardPresent){
                    StartPbocOptionAttribute pbocStartOptionAttribute = new StartPbocOptionAttribute();
                    pbocStartOptionAttribute.setAuthAccount("000000000001");
                    pbocStartOptionAttribute.setAuthAccountOther("000000000000");
                    pbocStartOptionAttribute.setPbocProcess(6);
                    cardRequest.requestPbocStartOption(pbocStartOptionAttribute);
                }
                else{
                    DialogUtils.showMessage(FS_CardActivity.this,getString(R.string.fs_result), "请先读卡！");
                }

                break;

            case R.id.fs_pbocSecondAuthorize:
                // A new 1024-byte buffer is handed to the request; what the user sees comes from
                // onReceivePbocSecondAuthorize, not from this array.
                byte[] pOutData = new byte[1024];
                cardRequest.requestPbocSecondAuthorize(pOutData);
                break;
            case R.id.fs_pbocEndOption:
                cardRequest.requestPbocEndOption(0);

                // The dialog appears right after the end request is sent; no callback here
                // confirms the outcome.
                DialogUtils.showMessage(FS_CardActivity.this,getString(R.string.fs_result), "结束PBOC流程 done！");

                break;
            case R.id.fs_pbocSetPosTerminal:
                // The outcome comes back as an int in onReceiveSetPosTerminal.
                byte[] updateData = new byte[1024];
                cardRequest.requestPbocSetPosTerminal(updateData);
                break;

            case R.id.fs_calculationMAC:
                // Six fixed bytes are the MAC input; the computed MAC comes back through
                // onReceiveCalculationMAC.
                byte[] macData = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
                cardRequest.requestCalculationMAC(0x00, 0x03, 0x01, macData);
                break;

            case R.id.fs_reset:
                // onReceiveReset, which answers this request, is empty, so the screen shows
                // nothing for it.
                cardRequest.requestReset();
                break;

            case R.id.fs_flashCard:
                // Sent with a default attribute object and without checking icCardPresent; the hex
                // reply appears through onReceivePbocStartQPBOCOption.
                PbocQPBOCProcessAttribute pbocQPBOCProcessAttribute = new PbocQPBOCProcessAttribute();
                cardRequest.requestPbocStartQPBOCOption(pbocQPBOCProcessAttribute);
                break;

            default:
                break;
        }
    }
    

    /**
     * 检卡回调
     */
    @Override
    public void onReceiveCheckCard(MagCardInfo info) {

        // Logged before the null check, so a null result still leaves a log line.
        logger.info("CheckCard info {}" , info);

        // A null result sends no message and leaves icCardPresent unchanged.
        if(info != null) {
            Message msg = Message.obtain();
            msg.what = 0;

            // 1 - 磁条卡
            if(1 == info.getCardType()){

                // For a magnetic stripe card the text lists the card number and all three tracks,
                // each on its own line.
                msg.obj = "读卡结果：" + "\n "
                        + "卡号：" + info.getCardNumber() + "\n "
                        + "磁道一数据：" + ( info.getTrack1().isEmpty() ? "" :  info.getTrack1() ) + "\n "
                        + "磁道二数据："  + ( info.getTrack2().isEmpty() ? "" :  info.getTrack2() ) + "\n "
                        + "磁道三数据："  + ( info.getTrack3().isEmpty() ? "" :  info.getTrack3() );

                icCardPresent = false;
            }
            // 2 - IC卡
            else if(2 == info.getCardType()){

                msg.obj = "读卡结果：" + "\n "
                        + "卡类型：" + "IC卡";

                // This is the one place the flag is set, which unlocks the PBOC start button.
                icCardPresent = true;
            }
            // 4 - 非接卡
            else if(4 == info.getCardType()){

                msg.obj = "读卡结果：" + "\n "
                        + "卡类型：" + "非接卡";

                icCardPresent = false;
            }
            else{

                // Any other type is reported as unknown and leaves icCardPresent as it was.
                msg.obj = "未知卡类型";
            }

            // Sent for every non-null result, whatever the card type.
            handler.sendMessage(msg);
        }
    }

    /**
     * 关闭检卡回调
     */
    @Override
    public void onReceiveCloseCheckCard(int result) {

    }

    /**
     * 确认卡号回调
     */
    @Override
    public void onConfirmCardNo(String s) {

    }

    /**
     * 密码输入回调
     */
    @Override
    public void onPinPress(byte key) {

    }

    /**
     * 卡PIN回调
     */
    @Override
    public void onCardHolderInputPin(boolean b, int i) {

    }

    /**
     * 复位回调
     */
    @Override
    public void onReceiveReset() {

    }

    /**
     * ic卡上电
     */
    @Override
    public void onReceivePower(PowerOnICCardBean powerOnICCardBean) {

    }

    /**
     * 发送APDU指令回调
     */
    @Override
    public void onReceiveSendApdu(ApduResult apduResult) {

    }

    /**
     * 证书验证回调
     */
    @Override
    public void onCertVerify(String s, String s1) {

    }

    /**
     * 电池状态回调
     */
    @Override
    public void onReceiveBatteryState(int i) {

    }

    /**
     * Monitor the state of IC card slot
     */
    @Override
    public void onReceiveIccState(byte[] bytes) {

    }

    /**
     * 获取设备sn号回调
     */
    @Override
    public void onReceiveGetSn(String sn, String s1) {

    }

    /**
     * 设置设备sn号回调
     */
    @Override
    public void onReceiveSetSn(int i) {

    }

    /**
     * 获取设备信息回调
     */
    @Override
    public void onReceiveDeviceInfo(DeviceInfo deviceInfo) {

    }

    /**
     * 更新pos app和固件回调
     */
    @Override
    public void onReceiveUpdatePosAppAndFirmware(int i) {

    }

    /**
     * 更新核心回调
     */
    @Override
    public void onReceiveUpdateCore(int i) {

    }

    /**
     * 获取设备当前日期和时间回调
     */
    @Override
    public void onReceivePosDataAndTime(DateTime dateTime) {

    }

    /**
     * 设置文本显示内容回调
     */
    @Override
    public void onReceiveSetWriteTextContent(int i) {

    }

    /**
     * 设置位图显示内容回调
     */
    @Override
    public void onReceiveSetWriteBitmapContent(int i) {

    }

    /**
     * 设置默认显示内容回调
     */
    @Override
    public void onReceiveSetDefaultDisplay(int i) {

    }

    /**
     * 多行显示回调
     */
    @Override
    public void onReceiveShowMultiLine(boolean b) {

    }

    /**
     * 启动打印机回调
     */
    @Override
    public void onReceiveStartPrint(int i) {

    }

    /**
     * 设置字线设置回调
     */
    @Override
    public void onReceivePrintSetSpacingOfLine(int i) {

    }

    /**
     * 设置打印机浓度回调
     */
    @Override
    public void onReceivePrintSetConcentration(int i) {

    }

    /**
     * 打印初始化回调
     */
    @Override
    public void onReceviePrintInit() {

    }

    /**
     * 获取设备打印状态回调
     */
    @Override
    public void onReceivePrintState(int i) {

    }

    /**
     * 更换打印机纸张回调
     */
    @Override
    public void onReceivePrintMovingPaper() {

    }

    /**
     * 打印机资源回调
     */
    @Override
    public void onReceivePrintWriteContent(int i) {

    }

    /**
     * 下载文件回调
     */
    @Override
    public void onReceiveDownLoadFile(int i) {

    }

    /**
     * 进度回调
     */
    @Override
    public void onReceiveProcess(UpdateProgress updateProgress) {

    }

    /**
     * PBOC流程开始回调
     */
    @Override
    public void onReceivePbocStartOption(byte[] data) {

        // The raw reply is logged as hex before it is checked for null.
        logger.info("PbocStartOption result: {}", ByteUtils.toHexString(data));

        if(data != null) {


            // Pulls tag "DF36" (the PIN block) and tag "57" (track 2 equivalent) from the TLV
            // response with the given lengths, for display only.
            byte[] pinBlock = ByteUtils.findTlv("DF36",8, data);
            byte[] track2 = ByteUtils.findTlv("57",19, data);

            Message msg = Message.obtain();
            msg.what = 0;
            // Shows the whole reply and the two extracted values, all in hex.
            msg.obj = "PbocStartOption : " + ByteUtils.toHexString(data) + " \n "
                    + "加密密码：" + ByteUtils.toHexString(pinBlock) + " \n "
                    + "二磁道数据" + ByteUtils.toHexString(track2);

            handler.sendMessage(msg);

            // Cleared after each non-null reply, so a new card check is needed before the PBOC
            // flow can be started again.
            icCardPresent = false;
        }

    }

    /**
     * QPBOC流程回调
     */
    @Override
    public void onReceivePbocStartQPBOCOption(byte[] data) {

        logger.info("QPbocStartOption result: {}", ByteUtils.toHexString(data));

        if(data != null){

            Message msg = Message.obtain();
            msg.what = 0;
            // Only the raw reply is shown, with no tags extracted, and icCardPresent is left
            // untouched.
            msg.obj = "QPbocStartOption : " + ByteUtils.toHexString(data);

            handler.sendMessage(msg);
        }

    }

    /**
     * 二次授权回调
     */
    @Override
    public void onReceivePbocSecondAuthorize(byte[] data) {

        logger.info("PbocSecondAuthorize result: {}", ByteUtils.toHexString(data));

        if(data != null) {

            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "PbocSecondAuthorize : "
                    + ByteUtils.toHexString(data);

            handler.sendMessage(msg);
        }

    }

    /**
     * 更新Pos终端参数回调
     */
    @Override
    public void onReceiveSetPosTerminal(int result) {

        logger.info("SetPosTerminal Result : {}", result);

        // Unlike the array callbacks, this one sends a message on every call, because an int
        // result cannot be null.
        Message msg = Message.obtain();
        msg.what = 0;


        // Results 0 and 1 get their own text; 3 and any other value are shown as other errors.
        if(0 == result){

            msg.obj = "操作成功！ " ;
        }
        else if(1 == result){

            msg.obj = "参数错误！";
        }
        else{

            msg.obj = "其他错误！ ";
        }

        handler.sendMessage(msg);

    }

    /**
     * 计算MAC回调
     */
    @Override
    public void onReceiveCalculationMAC(ResultCalculationMAC result) {

        // A null result is neither logged nor shown.
        if(result != null){

            logger.info("CalculationMAC  Result : {}", ByteUtils.toHexString(result.getMac()));

            Message msg = Message.obtain();
            msg.what = 0;

            msg.obj = "MAC值： " + ByteUtils.toHexString(result.getMac());

            handler.sendMessage(msg);
        }

    }

    /**
     * Application selection, key input and cardholder PIN callbacks are received but ignored here.
     */
    @Override
    public void onSelApp(List list, boolean b) {

    }

    @Override
    public void onInputKey(byte key) {

    }

    @Override
    public void onReceiveCardHolderInputPin(boolean b, int i) {

    }

    @Override
    protected void onDestroy() {
        // Releases the EMV kernel that onCreate initialised, before the activity is torn down.
        EmvL2.getInstance().uninit();
        super.onDestroy();
    }
}
