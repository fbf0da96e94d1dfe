/*
 * Runs a card transaction from the amount screen: the card SDK reports events back through the
 * callback methods below, and this activity reacts to each one. A card check that finds an IC card
 * leads to a power-on request. A successful power-on starts the PBOC flow once, on a worker
 * thread, behind a dialog that cannot be cancelled. The start-option result closes the dialog and
 * shows its bytes on the main thread, while a second-authorize result is judged by the DF75 tag in
 * its hex payload. EmvL2 is initialised in onCreate and released in onDestroy, around the
 * activity's card calls.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.common.OAFParser;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.event.InputPwdInfo;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CardType;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.AmountFormatter;
import com.synerio.bluetoothble.qppble.util.DialogUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmountActivity extends Activity implements CallBackCardInterface {

  Logger logger;
  EditText amountInput;
  RequestCardInterface card;
  private Button submitButton;
  private Button secondAuthButton;
  private Dialog progressDialog;
  TextView responseView;

  /**
   * Lets PBOC start at most once per activity, even if several successful power-on reports arrive.
   */
  boolean started = false;
  /**
   * Holds the last start-option result bytes; onDestroy clears it.
   */
  byte[] startOption = null;

  /**
   * 启动PBOC流程
   */
  public void startPboc() {
    // A new dialog is made on each call; onReceivePbocStartOption dismisses it when the flow
    // result arrives.
    progressDialog = new Dialog(this);
    progressDialog.setTitle(R.string.pboc_running);
    progressDialog.setCancelable(false);
    progressDialog.show();

    // 异步开启PBOC流程
    new Thread(new PbocStartRunnable(this)).start();
  }

  @Override
  public void onInputKey(byte b) {

  }

  @Override
  public void onCardHolderInputPin(boolean bypassEnabled, int retryCount) {
    InputPwdInfo pwdInfo = new InputPwdInfo();
    pwdInfo.setCardNo(AmountFormatter.getInstance().getAmount());

    // The retry count and bypass flag reach PinInputDialog through the length fields: a PIN that
    // may be bypassed gives max length 0, otherwise 1.
    pwdInfo.setPinMinLength(retryCount);
    if (bypassEnabled) {
      pwdInfo.setPinMaxLength(0);
    } else {
      pwdInfo.setPinMaxLength(1);
    }

    new PinInputDialog(this, pwdInfo).show();
  }

  @Override
  public void onCertVerify(String certType, String certNo) {
    // no-op
  }

  @Override
  public void onSelApp(List lstString, boolean isFirstSel) {
    // 此处应该完成选择AID操作
  }

  @Override
  public void onConfirmCardNo(String cardNo) {
    logger.debug("onConfirmCardNo cardNo:{}", cardNo);
    // 应用返回true，表示进入后续流程
    if (null != card) {
      // Every card number is confirmed at once; nothing is sent if the card object has not been
      // created yet.
      card.onSetConfirmCardNoResponse(true);
    }
  }

  @Override
  public void onReceiveIccState(byte[] bytes) {
    // do nothing
  }

  @Override
  public void onReceiveCheckCard(MagCardInfo magCardInfo) {
    logger.debug("CardType {}", magCardInfo.getCardType());
    // Only an IC result leads on to power-on; the listed error results just show a toast, and any
    // card type not listed is ignored.
    if (magCardInfo.getCardType() == CardType.IC) {
      // 已读到IC卡，执行上电指令
      card.requestPowerOnIcc(0, 0, 1);
    } else if (magCardInfo.getCardType() == 65) {
      Toast.makeText(this, "IC卡请插卡", Toast.LENGTH_SHORT).show();
    } else if (magCardInfo.getCardType() == CheckCardError.CANCELED) {
      Toast.makeText(this, "刷卡被取消", Toast.LENGTH_SHORT).show();
    } else if (magCardInfo.getCardType() == CheckCardError.TIMEOUT) {
      Toast.makeText(this, "刷卡超时", Toast.LENGTH_SHORT).show();
    } else if (magCardInfo.getCardType() == CheckCardError.READ_ERROR) {
      Toast.makeText(this, "读卡错误", Toast.LENGTH_SHORT).show();
    } else if (magCardInfo.getCardType() == CheckCardError.KEY_UNKNOW) {
      Toast.makeText(this, "密钥不存在", Toast.LENGTH_SHORT).show();
    } else if (magCardInfo.getCardType() == CheckCardError.OTHERS) {
      Toast.makeText(this, "其它错误", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onReceiveCloseCheckCard(int i) {
    // do nothing
  }

  @Override
  public void onReceivePower(PowerOnICCardBean powerOnICCardBean) {
    logger.debug("onReceivePower result: {}", powerOnICCardBean.getState());
    // IC卡上电成功，执行PBOC流程
    if (powerOnICCardBean.getState() == 0 && !started) {
      startPboc();
      started = true;
    }
  }

  @Override
  public void onReceiveSendApdu(ApduResult apduResult) {

  }

  @Override
  public void onReceiveCalculationMAC(ResultCalculationMAC resultCalculationMAC) {

  }

  @Override
  public void onReceivePbocStartQPBOCOption(byte[] bytes) {

  }


  @Override
  public void onReceivePbocStartOption(byte[] result) {
    startOption = result;
    logger.debug("onReceivePbocStartOption：{}", OAFParser.toDebugString(result));
    // PBOC流程完成
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    // The bytes are shown by ShowBytesRunnable posted to the main looper, because views may only
    // be updated on the UI thread.
    logger.debug("PbocResult = {}", OAFParser.toHexString(result));

    // 主线程显示内容
    new Handler(Looper.getMainLooper()).post(new ShowBytesRunnable(this, result));

  }

  @Override
  public void onReceivePbocSecondAuthorize(byte[] result) {
    logger.debug("onReceivePbocSecondAuthorize data:{}", OAFParser.toDebugString(result));
    String hexData = OAFParser.toHexString(result);
    // The DF75 tag in the hex payload carries the second-authorize result code.
    String tag = "DF75";
    String auth2Result = OAFParser.getPayload(hexData, tag);
    logger.debug("二次授权结果 :{}", auth2Result);
    if (TextUtils.isEmpty(auth2Result)) {
      DialogUtils.showMessage(this, R.string.fs_result, "二次授权失败");
    } else {
      // A payload of "01" or "04" counts as success; a missing tag or any other code is shown as
      // failure.
      if ("01".equals(auth2Result) || "04".equals(auth2Result)) {
        DialogUtils.showMessage(this, R.string.fs_result, "二次授权成功");
      } else {
        DialogUtils.showMessage(this, R.string.fs_result, "二次授权失败");
      }
    }

  }

  @Override
  public void onReceiveReset() {

  }

  @Override
  public void onReceiveSetPosTerminal(int i) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_amount);

    // The logger is named after the simple class name and is created before the card object, so it
    // exists for every callback.
    logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    // 交易前初始化
    EmvL2.getInstance().init();
    amountInput = (EditText) findViewById(R.id.input_amount);
    submitButton = (Button) findViewById(R.id.amount_submit);
    secondAuthButton = (Button) findViewById(R.id.pboc_second_auth);
    responseView = (TextView) findViewById(R.id.show_response);
    responseView.setText("");

    // 调用SDK获取卡对象
    card = APIProxy.getCard(this);

    // Each listener is given this activity when it is created.
    amountInput.addTextChangedListener(new AmountTextWatcher(this));
    submitButton.setOnClickListener(new AmountSubmitListener(this));
    secondAuthButton.setOnClickListener(new PbocSecondAuthListener(this));
  }

  @Override
  protected void onDestroy() {
    // 交易后终止
    EmvL2.getInstance().uninit();

    // 复位
    startOption = null;

    // The stored start option is dropped before the activity is torn down.
    super.onDestroy();
  }
}
