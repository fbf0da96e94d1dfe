package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;

/**
 * Card, IC card and PBOC requests; replies come through CallBackCardInterface. The answers to
 * the kernel's questions (PIN, certificate, card number, application) go back through the
 * on...Result / on...Response methods.
 */
public interface RequestCardInterface {
    /**
     * Answers the kernel's PIN question; whether the PIN block is empty is passed apart from
     * result.
     */
    void onCardHolderInputPinResult(boolean result, boolean pinblockEmpty);

    void onSetCertVerifyResponse(boolean ret);

    void onSetConfirmCardNoResponse(boolean ret);

    /**
     * Answers the kernel's application question with an index.
     */
    void onSetSelAppResponse(int index);

    void requestCalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text);

    /**
     * Sends no main application id; the overload below adds one.
     */
    void requestCheckCard(int cardType, int timeout, int isFallback, int isCheckICC);

    /**
     * mainAppId is sent after its one-byte length.
     */
    void requestCheckCard(int cardType, int timeout, int isFallback, int isCheckICC, byte[] mainAppId);

    void requestCloseCheckCard(int cardType);

    void requestIccState();

    void requestPbocEndOption(int reason);

    void requestPbocSecondAuthorize(byte[] inputData);

    void requestPbocSetPosTerminal(byte[] inputData);

    void requestPbocStartOption(StartPbocOptionAttribute startPbocOptionAttribute);

    void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute qpbocProcessAttribute);

    void requestPowerOffIcc(int slot);

    void requestPowerOnIcc(int slot, int bitmap, int bitval);

    void requestReset();

    /**
     * commandLen is passed alongside command rather than taken from its length.
     */
    void requestSendApdu(int slot, byte[] command, int commandLen);
}
