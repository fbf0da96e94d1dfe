/*
 * Turns card-related result events into calls on the one CallBackCardInterface given to
 * setCallback. Each onEventMainThread overload takes one event type. It forwards that event's
 * fields, or a wrapper built from it, to the matching callback method, and drops the event while
 * no callback is set. The callback field is the only shared state, so events that arrive before
 * setCallback are lost, and a later setCallback redirects all events that follow. ByteArrayHolder
 * and ResultVar both end in onReceivePbocStartOption, and CheckCardError and MagCardInfo both end
 * in onReceiveCheckCard.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.libpboc.event.AppInfo;
import com.dorvovan.libpboc.event.ByteArrayHolder;
import com.dorvovan.libpboc.event.ByteArrayPayload;
import com.dorvovan.libpboc.event.CardNoInfo;
import com.dorvovan.libpboc.event.CerInfo;
import com.dorvovan.libpboc.event.InputPwdInfo;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CheckCardBean;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result0LLVar;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.ResultVar;
import com.dorvovan.oaf.key.Result1LLVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 卡操作回调的事件分发。
 */
public class CardCallbackDispatcher {
    private CallBackCardInterface cardCallback;
    private Logger logger = LoggerFactory.getLogger(CardCallbackDispatcher.class.getSimpleName());

    public void setCallback(CallBackCardInterface cb){
        logger.error("CardAPICallBack={}" , cb);

        // Null is accepted here and makes every handler below a no-op, because each one checks
        // cardCallback first.
        this.cardCallback = cb;
    }

    public void onEventMainThread(AppInfo appInfo){
        if (cardCallback != null){
            cardCallback.onSelApp(appInfo.getAids(),appInfo.isMultiApp());
        }
    }

    public void onEventMainThread(CardNoInfo cardNoInfo){
        if (cardCallback != null){
            if (cardNoInfo!= null){
                cardCallback.onConfirmCardNo(cardNoInfo.getCardNo());
            }
        }
    }

    public void onEventMainThread(CerInfo cerInfo){
        if (cardCallback != null){
            cardCallback.onCertVerify(cerInfo.getCerData(),cerInfo.getCerKey());
        }
    }

    public void onEventMainThread(InputPwdInfo inputPwdInfo){
        if (cardCallback != null){
            // The first argument is true for any maximum length other than 1: a maximum of 6 gives
            // true, and a maximum of 1 gives false. The minimum length is passed unchanged.
            cardCallback.onCardHolderInputPin(inputPwdInfo.getPinMaxLength() != 1,inputPwdInfo.getPinMinLength());
        }
    }

    public void onEventMainThread(ByteArrayHolder arrayHolder){
        if (cardCallback != null){
            if (arrayHolder != null){
                cardCallback.onReceivePbocStartOption(arrayHolder.getBytes());
            }

        }
    }

    public void onEventMainThread(ByteArrayPayload arrayPayload){
        if (cardCallback != null){
            if (arrayPayload != null){
                cardCallback.onReceivePbocStartQPBOCOption(arrayPayload.getBytes());
            }

        }
    }

    public void onEventMainThread(CheckCardError checkCardError){
        if (cardCallback != null){
            // A failed card check goes to the same onReceiveCheckCard as a successful read, as a
            // fresh MagCardInfo whose card type field holds the error code instead of a card type.
            MagCardInfo errorInfo = new MagCardInfo();
            errorInfo.setCardType(checkCardError.getCode());
            cardCallback.onReceiveCheckCard(errorInfo);
        }
    }

    public void onEventMainThread(MagCardInfo magCard){
        logger.error("callback= {},magCard={}" ,cardCallback,magCard.getCardType());
        if (cardCallback != null){

            // A successful read is wrapped in a CheckCardBean, while an error is passed as a bare
            // MagCardInfo, so the callback can receive either form.
            CheckCardBean checkCardBean = new CheckCardBean(magCard);
            cardCallback.onReceiveCheckCard(checkCardBean);
        }
    }

    public void onEventMainThread(ICCardState icCardState){
        if (cardCallback != null){
            cardCallback.onReceiveIccState(icCardState.getState());
        }
    }

    public void onEventMainThread(ApduResult apduResult){
        if (cardCallback != null){
            cardCallback.onReceiveSendApdu(apduResult);
        }
    }

    public void onEventMainThread(PowerOnICCardBean powerOnICCardBean){
        if (cardCallback != null  && powerOnICCardBean != null){
            cardCallback.onReceivePower(powerOnICCardBean);
        }
    }

    public void onEventMainThread(Result0LLVar result0LLVar){
        if (cardCallback != null ){
            cardCallback.onReceivePbocSecondAuthorize(result0LLVar.getVar());
        }
    }

    public void onEventMainThread(ResultCalculationMAC resultCalculationMAC) {
        if (cardCallback != null && resultCalculationMAC != null) {
            cardCallback.onReceiveCalculationMAC(resultCalculationMAC);

        }
    }

    public void onEventMainThread(ResultVar resultVar) {
        if (cardCallback != null) {
            cardCallback.onReceivePbocStartOption(resultVar.getVar());
        }
    }


    public void onEventMainThread(Result1LLVar result1LLVar) {
        if (cardCallback != null && result1LLVar != null) {
            // Only TERMINAL_SET_ATTRIBUTE is handled here, and other instructions are ignored.
            // KeyEventHandler switches on other instructions of this same event type.
            switch (result1LLVar.getInstruction()) {
                case TERMINAL_SET_ATTRIBUTE:
                    cardCallback.onReceiveSetPosTerminal(result1LLVar.getState());
                    break;
            }
        }
    }


}
