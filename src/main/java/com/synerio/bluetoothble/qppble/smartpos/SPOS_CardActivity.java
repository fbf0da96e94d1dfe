/*
 * Drives a card reader and its PIN pad through a card request object and a peripheral request
 * object, and receives their answers through the card and peripheral callbacks it implements.
 * onClick sends one request per button, such as check card, power on, APDU, MAC, terminal setup or
 * a PBOC start. Each result callback turns its answer into a Message and posts it to the shared
 * handler; it does not update views directly. A card reported as type 2 or 4 by onReceiveCheckCard
 * starts a PBOC or QPBOC flow at once, and the app-selection and certificate callbacks reply to
 * the card request without asking the user. onCreate must run first because it sets both request
 * objects and calls EmvL2 init, which onDestroy undoes.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;
import com.dorvovan.oaf.smartpos.jni.SmartPOSJni;
import com.synerio.bluetoothble.qppble.R;

import java.util.List;

public class SPOS_CardActivity extends Activity implements CallBackCardInterface, CallBackPeripheralInterface {

    private boolean pbocStarted = false;
    private boolean confirmPending = false;
    private int     pendingAction = -1;
    int pinDigitCount = 0;
    AlertDialog pinDialog = null;

    RequestCardInterface cardRequest;
    private RequestPeripheralInterface peripheralRequest;
    EditText pinEditText;

    /**
     * Every callback posts to this handler. In the code shown, what 0 carries a status string in
     * obj, what 2 signals PIN entry, and what 3 carries a key code in arg1.
     */
    private Handler handler = new CardHandler(this);


    @Override
    public void onCardHolderInputPin(boolean haveConfirm, int remainCount) {
        // haveConfirm and remainCount are not read; the callback only posts what 2, the same
        // signal the sp_closecheck button sends.
        Message msg =  handler.obtainMessage();
        msg.what = 2;
        handler.sendMessage(msg);

    }

    @Override
    public void onCertVerify(String cardNo, String certInfo) {

        // Replies true to the card request at once; cardNo and certInfo are not examined.
        cardRequest.onSetCertVerifyResponse(true);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sp_checkCard:
                Toast.makeText(this, getResources().getText(R.string.pay_by_card), Toast.LENGTH_SHORT).show();
                // The result arrives later in onReceiveCheckCard, which may start a PBOC or QPBOC
                // flow by itself.
                cardRequest.requestCheckCard(0x07, 30, 0x00, 1);
                try {
                    // Blocks the calling thread for 100 ms. An interruption is only printed and
                    // does not stop the switch.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.sp_getcardstate:
                cardRequest.requestIccState();
                break;
            case R.id.sp_poweron:
                // The outcome comes back through onReceivePower.
                cardRequest.requestPowerOnIcc(0, 0, 0);
                break;
            case R.id.sp_apdu:
                byte[] command = {};
                // The length argument is taken from the array itself, so it always matches the
                // bytes sent. The reply comes back through onReceiveSendApdu.
                cardRequest.requestSendApdu(0, command, command.length);
                break;
            case R.id.sp_powerdown:
                cardRequest.requestPowerOffIcc(0);
                break;
            case R.id.sp_closecheck:
                // Requests PIN entry and then posts what 2 straight away, without waiting for any
                // callback.
                peripheralRequest.requestAppointInputPIN(30, 1, 0x00, 1, 1, "");
                Message msg =  handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                break;
            case R.id.sp_calmac:
                byte[] mac_data = {};
                // 0x00 | 0x03 evaluates to 0x03. The result comes back through
                // onReceiveCalculationMAC.
                cardRequest.requestCalculationMAC( 0x00, 0x00 | 0x03, 0, mac_data);
                break;
            case R.id.sp_setTermAribu:
                byte[] data = {};
                // The outcome comes back through onReceiveSetPosTerminal, where only state 1
                // counts as success.
                cardRequest.requestPbocSetPosTerminal(data);
                break;
            case R.id.sp_startPboc:
                    // The manual start uses trade type 1, while the automatic start in
                    // onReceiveCheckCard uses trade type 0. Both use process 0x06 and custom trade
                    // type 1.
                    StartPbocOptionAttribute attribute = new StartPbocOptionAttribute();
                    attribute.setAuthAccount(new String(""));
                    attribute.setTradeType(1);//设置交易类型
                    attribute.setPbocProcess(0x06);//设置pboc流程
                    attribute.setCustomTradeType(1);
                    cardRequest.requestPbocStartOption(attribute);
                    break;
            case R.id.sp_startQpboc:
                    // Uses the same settings as the PBOC button. It does not set the compulsory
                    // online id, which onReceiveCheckCard sets to 1.
                    PbocQPBOCProcessAttribute quickAttr = new PbocQPBOCProcessAttribute();
                    quickAttr.setAuthAccount("");
                    quickAttr.setTradeType(1);//设置交易类型
                    quickAttr.setPbocProcess(0x06);//设置pboc流程
                    quickAttr.setCustomTradeType(1);
                    cardRequest.requestPbocStartQPBOCOption(quickAttr);
                break;

        }
    }

    @Override
    public void onConfirmCardNo(String cardNo) {
        // The dialog cannot be cancelled, so the user must press one of its two buttons. Both
        // button listeners receive this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("111111111111111");
        builder.setMessage("");
        builder.setCancelable(false);
        builder.setPositiveButton("", new CardConfirmYes(this));
        builder.setNegativeButton("Cancel", new CardConfirmNo(this));
        builder.show();
    }

    @Override
    public void onInputKey(byte c) {
        Log.i("BABA", "onInputKey");
        Message msg =  handler.obtainMessage();
        msg.what = 3;
        // The byte is widened to int with its sign kept, so a key byte of -2 arrives in arg1 as
        // -2.
        msg.arg1 = c;
        handler.sendMessage(msg);
    }

    @Override
    public void onReceiveAppointInputAmount(ResultInputAmount resultInputAmount) {
    }

    @Override
    public void onReceiveAppointInputPIN(ResultInputPIN resultInputPIN) {
        // The ResultInputPIN is not read here; only a log line is written.
        Log.i("BABA", "onReceiveAppointInputPIN");
    }

    @Override
    public void onReceiveCalculationMAC(ResultCalculationMAC resultCalculationMAC) {

        // A null result is dropped and no message is posted.
        if (null != resultCalculationMAC) {
            Message msg =  handler.obtainMessage();
            msg.what = 0;
            // A negative state is shown as its number, for example -3 becomes "-3". Otherwise the
            // MAC bytes are shown as hex.
            if (resultCalculationMAC.getState() < 0){
                msg.obj = resultCalculationMAC.getState() + "";
            } else {
                msg.obj = "计算MAC成功，MAC数据为:" +
                        ByteUtils.toHexString(resultCalculationMAC.getMac());
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceiveCheckCard(MagCardInfo magCardInfo) {
        if (null != magCardInfo) {
            Message msg =  handler.obtainMessage();
            msg.what = 0;

            // The card type selects the path: 2 starts the PBOC option, 4 starts the QPBOC option,
            // 1 shows the magstripe data, and any other type gets a blank text. A message is
            // posted in every case.
            if (2 == magCardInfo.getCardType()) {

                msg.obj = "";
                pbocStarted = true;
                StartPbocOptionAttribute attribute = new StartPbocOptionAttribute();
                attribute.setAuthAccount(new String(""));
                attribute.setTradeType(0);//设置交易类型
                attribute.setPbocProcess(0x06);//设置pboc流程
                attribute.setCustomTradeType(1);
                cardRequest.requestPbocStartOption(attribute);
            }
            else if (4 == magCardInfo.getCardType()) {
                msg.obj = "";

                    pbocStarted = true;
                    PbocQPBOCProcessAttribute quickAttr = new PbocQPBOCProcessAttribute();
                    quickAttr.setAuthAccount("");
                    quickAttr.setTradeType(0);//设置交易类型
                    quickAttr.setPbocProcess(0x06);//设置pboc流程
                    quickAttr.setCustomTradeType(1);
                    // Only this automatic QPBOC start sets the compulsory online id.
                    quickAttr.setCompulsoryOnlineId(1);
                    cardRequest.requestPbocStartQPBOCOption(quickAttr);

            }
            else if (1 == magCardInfo.getCardType())
            {
                // Builds the card number followed by the three track texts, each on its own line.
                msg.obj = "" + magCardInfo.getCardNumber() +
                        "\n 磁道一数据：" + (magCardInfo.getTrack1().isEmpty() ? "": magCardInfo.getTrack1())+
                        "\n 磁道二数据：" + (magCardInfo.getTrack2().isEmpty() ? "": magCardInfo.getTrack2())+
                        "\n 磁道三数据：" + (magCardInfo.getTrack3().isEmpty() ? "": magCardInfo.getTrack3());

                // pbocStarted is cleared here, while the type 2 and type 4 branches set it to
                // true.
                pbocStarted = false;
            }
            else
            {
                msg.obj = "";
            }

            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceiveCloseCheckCard(int i) {
        Message msg =  handler.obtainMessage();
        msg.what = 0;
        // Code 0 gets a fixed success text; any other code is shown as its number.
        if (i == 0) {
            msg.obj = "结束读卡成功";
        } else {
            msg.obj = i + "";
        }
        handler.sendMessage(msg);

    }

    @Override
    public void onReceiveIccState(byte[] bytes) {
        // An empty state array posts nothing. Otherwise bytes[0] selects the text: 1 means no
        // card, 2 means a card that is not powered, 3 means a card that is powered, and any other
        // value gets a blank text.
        if (0 != bytes.length) {
            Message msg =  handler.obtainMessage();
            msg.what = 0;

            if (bytes[0] == 2 ) {
                msg.obj = "卡状态：有卡未上电";
            } else if (bytes[0] == 3) {
                msg.obj = "卡状态：有卡已上电";
            } else if(bytes[0] == 1) {
                msg.obj = "卡状态：无卡";
            }
            else
            {
                msg.obj = "";
            }

            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceivePbocSecondAuthorize(byte[] bytes) {
        // Reads an int from the start of the reply; this value alone selects the case. A message
        // is posted for every value.
        int result = ByteUtils.getInt(bytes,0);
        Message msg =  handler.obtainMessage();
        msg.what = 0;
        switch (result) {
            case 1:
                msg.obj = "";
                break;
            case 2:
                msg.obj = "";
                break;
            case 4:
                msg.obj = "";
                break;
            default:
                msg.obj = "";
                break;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onReceivePbocStartOption(byte[] bytes) {
        // The reply is only printed as hex to standard output, and the handler gets no message.
        System.out.println("data:" + ByteUtils.toHexString(bytes));
    }

    @Override
    public void onReceivePbocStartQPBOCOption(byte[] bytes) {
        // Reads an int from the start of the reply. The cases 1, -1, 211 and -220 are listed, and
        // all other values use the default.
        int result = ByteUtils.getInt(bytes,0);
        Message msg =  handler.obtainMessage();
        msg.what = 0;
        switch (result) {
            case 1:
                msg.obj = "";
                break;
            case -1:
                msg.obj = "";
                break;
            case 211:
                msg.obj = "";
                break;
            case -220:
                msg.obj = "";
                break;
            default:
                msg.obj = "";
                break;
        }

        handler.sendMessage(msg);
    }

    @Override
    public void onReceivePower(PowerOnICCardBean powerOnICCardBean) {
        if (null != powerOnICCardBean) {
            Message msg =  handler.obtainMessage();
            msg.what = 0;
            // State 0 means success. On success, card type 7 gets a fixed activation text and
            // other types show their trimmed ATR. On failure, type 7 gets a blank text and other
            // types get a fixed reset-failure text.
            if (powerOnICCardBean.getState() == 0 ) {
                if(powerOnICCardBean.getIcCardType() == 7)
                {
                    msg.obj = "非接CPU卡激活成功 ";
                }
                else
                {
                    msg.obj =  "" + powerOnICCardBean.getAtrData().trim();
                }
            } else {
                if(powerOnICCardBean.getIcCardType() == 7)
                {
                    msg.obj = "";
                }
                else
                {
                    msg.obj =  "IC卡复位上电失败";
                }
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceiveReset() {
    }

    @Override
    public void onReceiveSendApdu(ApduResult apduResult) {

        if (null != apduResult) {
            Message msg =  handler.obtainMessage();
            msg.what = 0;
            // A negative state is shown as its number. Otherwise the response bytes are shown as
            // hex.
            if (apduResult.getState() < 0){
                msg.obj = apduResult.getState() + "";
            } else {
                msg.obj =  "" + ByteUtils.toHexString(apduResult.getRespondData());
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceiveSetPosTerminal(int state) {
        Message msg =  handler.obtainMessage();
        msg.what = 0;
        // Only state 1 produces the success text; any other state leaves the text blank.
        if(state == 1)
        {
            msg.obj = "设置终端属性成功";
        }
        else
        {
            msg.obj = "";
        }

        handler.sendMessage(msg);
    }

    //ic app selected
    @Override
    public void onSelApp(List applist, boolean isFirstSel) {
        // Replies with 1 during the callback itself, whatever applist holds and whatever
        // isFirstSel is.
        cardRequest.onSetSelAppResponse(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spos__card);

        // Both request objects get this activity as their callback target, which is why the
        // results arrive in the methods above.
        cardRequest = APIProxy.getCard(this);
        peripheralRequest = APIProxy.getPeripheral(this);
        // Called before EmvL2 init; its return value is not kept.
        SmartPOSJni.getInstance();
        EmvL2.getInstance().init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the EmvL2 init made in onCreate.
        EmvL2.getInstance().uninit();
    }
}
