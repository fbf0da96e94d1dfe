/*
 * Drives AmountAutoActivity's automatic card test from the card reader's callbacks. A detected IC
 * card is powered on, and a power-on result of state 0 starts the PBOC flow. Any other card type,
 * or any other power-on state, is recorded as a pass instead. During PBOC the app selection, card
 * number, PIN and certificate prompts are answered at once with fixed replies, so the flow runs
 * without a user. The other callbacks do nothing.
 */
package com.synerio.bluetoothble.qppble.activity;

import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CardType;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;

import java.util.List;

class CardCallbackListener implements CallBackCardInterface {

    final AmountAutoActivity amountAutoActivity;

    CardCallbackListener(AmountAutoActivity amountAutoActivity) {
	this.amountAutoActivity = amountAutoActivity;
    }

    @Override
    public void onReceiveCheckCard(MagCardInfo magCardInfo) {
	// card type 2: IC card, power it on before running PBOC
	if (magCardInfo.getCardType() == CardType.IC) {
	    // The outcome of this request comes back through onReceivePower, which decides whether
	    // PBOC starts.
	    amountAutoActivity.card.requestPowerOnIcc(0, 0, 1);
	} else {
	    amountAutoActivity.recordPass();
	}
    }

    @Override
    public void onReceiveCloseCheckCard(int type) {

    }

    @Override
    public void onReceivePower(PowerOnICCardBean result) {
	// Only state 0 counts as a successful power-on; any other value ends this card's test as a
	// pass.
	if (result.getState() == 0) {
	    amountAutoActivity.startPbocFlow();
	} else {
	    amountAutoActivity.recordPass();
	}
    }

    @Override
    public void onReceiveReset() {

    }

    @Override
    public void onReceiveIccState(byte[] data) {

    }

    @Override
    public void onReceiveSendApdu(ApduResult result) {

    }

    @Override
    public void onReceiveSetPosTerminal(int state) {

    }

    // PBOC
    @Override
    public void onReceivePbocStartQPBOCOption(byte[] data) {

    }

    @Override
    public void onReceivePbocStartOption(byte[] data) {

    }

    @Override
    public void onSelApp(List<String> appList, boolean isFirstSelect) {
	amountAutoActivity.logger.error("应用列表 {}", appList.toString());
	// Always answers 1, whatever the list holds, so the prompt never waits for a choice.
	amountAutoActivity.card.onSetSelAppResponse(1);
    }

    @Override
    public void onReceivePbocSecondAuthorize(byte[] data) {

    }

    @Override
    public void onReceiveCalculationMAC(ResultCalculationMAC mac) {

    }

    @Override
    public void onConfirmCardNo(String cardNo) {
	amountAutoActivity.logger.error("卡号 {}", cardNo);
	// Confirms every card number unchecked so the flow goes on.
	amountAutoActivity.card.onSetConfirmCardNoResponse(true);
    }

    @Override
    public void onCardHolderInputPin(boolean flag, int code) {
	amountAutoActivity.logger.error("密码 {},{}", flag, code);
	// Replies with fixed flags at once, so no PIN is ever typed during the automatic test.
	amountAutoActivity.card.onCardHolderInputPinResult(true, false);
    }

    @Override
    public void onCertVerify(String certType, String certNo) {
	amountAutoActivity.logger.error("证书 {},{}", certType, certNo);
	amountAutoActivity.card.onSetCertVerifyResponse(true);
    }

    @Override
    public void onInputKey(byte keyCode) {

    }
}
