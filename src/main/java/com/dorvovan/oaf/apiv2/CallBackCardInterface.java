/*
 * Card-side results for the listener that APIProxy.getCard or getRYXCard passes to setCallback.
 * They cover card checks, IC power-on, PBOC steps, APDU replies and MAC results. They also cover
 * prompts for PIN entry, card-number confirmation, certificate checks and application choice.
 * Results arrive as byte arrays, int codes or result beans, depending on the method.
 */
package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;

import java.util.List;

public interface CallBackCardInterface {
    void onReceiveCheckCard(MagCardInfo cardInfo);

    void onReceivePower(PowerOnICCardBean bean);

    void onReceivePbocStartOption(byte[] bytes);

    void onReceivePbocSecondAuthorize(byte[] bytes);

    void onReceiveSendApdu(ApduResult apduResult);

    void onReceiveCalculationMAC(ResultCalculationMAC resultCalculationMAC);

    void onReceiveIccState(byte[] allICCardState);

    void onReceiveReset();

    void onReceiveCloseCheckCard(int nResult);

    void onReceivePbocStartQPBOCOption(byte[] bytes);

    void onCardHolderInputPin(boolean isOnLineInputPin, int state);

    void onInputKey(byte key);

    void onConfirmCardNo(String cardNo);

    void onCertVerify(String certType, String certNo);

    void onSelApp(List<String> appNames, boolean isFirstSel);

    void onReceiveSetPosTerminal(int result);

}
