/*
 * Relays EventBus events raised during card processing to one CallBackCardInterface, and runs the
 * PIN pad loop for cardholder PIN entry. Each onEventMainThread handler checks the callback stored
 * by setCallback and passes the event's data to one callback method, so nothing is forwarded until
 * setCallback has been called. For a PIN request, the InputPwdInfo handler starts PIN pad input
 * and polls keys on a background thread. When 0x0D arrives, confirmpwd reads the card number from
 * EMV tag 5A or 57, builds the PAN field with getPan and stores the resulting PIN block in the
 * kernel's ICC configuration.
 */
package com.dorvovan.oaf.smartpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.AppInfo;
import com.dorvovan.libpboc.event.ByteArrayHolder;
import com.dorvovan.libpboc.event.ByteArrayPayload;
import com.dorvovan.libpboc.event.CardNoInfo;
import com.dorvovan.libpboc.event.CerInfo;
import com.dorvovan.libpboc.event.InputPwdInfo;
import com.dorvovan.libpboc.event.InputPwdResult;
import com.dorvovan.libpboc.event.StringHolder;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CheckCardBean;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result1LCard;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.obmelio.ddiinterface.Ddi;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

/**
 * Receives events only while registered with EventBus; greenrobot EventBus delivers
 * onEventMainThread methods on the main thread.
 */
public class CardAPICallBack {

    /**
     * Target for every forwarded event; while null, the handlers forward nothing.
     */
    CallBackCardInterface callback;

    /**
     * Returns true only when the PIN block was obtained and stored. A maximum PIN length of 1, the
     * same test the InputPwdInfo handler uses for its first onCardHolderInputPin argument, skips
     * the PIN pad request and leaves ret at 0, so the 8-byte buffer is stored still zero-filled. A
     * nonzero PIN pad result posts an InputPwdResult with FAILURE_CODE and stores nothing.
     */
    final boolean confirmpwd(InputPwdInfo pwdInfo) {
        byte[] pwd = new byte[8];
        boolean needPinBlock = pwdInfo.getPinMaxLength() != 1;
        // getPan returns null for card numbers outside 13 to 19 digits, and that value is passed
        // to the PIN pad call as it is.
        int ret = needPinBlock ? Ddi.ddi_pin_getonlinepinblock(0, 0x80, 8, getPan(getCardNo()), pwd) : 0;
        boolean isResult = false;
        if (ret != 0) {
            EventBus.getDefault().post(new InputPwdResult(ResultBase.FAILURE_CODE));
        } else {
            // store the PIN block under tag DF36
            EmvL2.setIccConfigTLV(new byte[]{(byte) 0xdf, 0x36}, pwd, pwd.length);
            isResult = true;
        }
        return isResult;
    }

    /**
     * Prefers the PAN in tag 5A and reads the track 2 data in tag 57 only when 5A is absent. For
     * 5A, a trailing F nibble that pads an odd digit count to whole bytes is removed in either
     * case, e.g. 123456789012345F becomes the 15 digits.
     */
    private String getCardNo() {
        String cardNo = null;
        int track = 0;

        byte[] pan = EmvL2.getIccReadTLV(new byte[]{0x5A}, false);
        if (pan == null) {
            pan = EmvL2.getIccReadTLV(new byte[]{0x57}, false);
            track = pan.length;
            // split takes a regular expression; [d] matches only a lowercase d, and element 0 is
            // everything before the first one.
            String track2 = ByteUtils.bcdToString(pan);
            // Card number is the part before the separator.
            cardNo = track2.split("[d]")[0];
        } else {
            cardNo = ByteUtils.bcdToString(pan);
            if (cardNo.toLowerCase().endsWith("f")) {
                cardNo = cardNo.substring(0, cardNo.length() - 1);

            }
        }
        return cardNo;
    }

    /**
     * Builds the 8-byte PAN field for the PIN block from the 12 digits just before the card
     * number's last digit, converted by stringToBcd and copied in at offset 2, so the first two
     * bytes stay zero. For a 16-digit number start is 3 and finish 15, so indices 3 to 14 are used
     * and the final digit is dropped. Returns null for a null number or one outside 13 to 19
     * digits.
     */
    private byte[] getPan(final String cardNo) {
        byte[] pan = null;
        if (cardNo != null && (cardNo.length() >= 13 && cardNo.length() <= 19)) {
            pan = new byte[8];
            int start = cardNo.length() - 13;
            int finish = start - 1 + 13;
            byte[] panTemp = ByteUtils.stringToBcd(cardNo.substring(start, finish));
            System.arraycopy(panTemp, 0, pan, 2, panTemp.length);
        }
        return pan;
    }


    public void onEventMainThread(AppInfo appInfo) {
        if (callback != null)
            callback.onSelApp(appInfo.getAids(), appInfo.isMultiApp());
    }

    /**
     * Both debug lines go to standard output; the first is printed even when no callback is set.
     */
    public void onEventMainThread(CardNoInfo cardNoInfo) {
        System.out.println("接到到确认卡号");
        if (callback != null) {
            System.out.println("1111111111111111111");
            callback.onConfirmCardNo(cardNoInfo.getCardNo());
        }
    }

    public void onEventMainThread(CerInfo cerInfo) {
        if (callback != null) {
            callback.onCertVerify(cerInfo.getCerData(), cerInfo.getCerKey());
        }
    }

    /**
     * Reports to the callback that a PIN is wanted, then starts PIN pad input. If that start
     * fails, a FAILURE_CODE result is posted and no polling thread is created. The polling thread
     * calls onInputKey from its own thread, not the main thread.
     */
    public void onEventMainThread(final InputPwdInfo pwdInfo) {
        if (callback != null) {
            callback.onCardHolderInputPin(pwdInfo.getPinMaxLength() == 1 ? false : true, pwdInfo.getPinMinLength());

            int test = Ddi.ddi_pin_input(0, 12, 0x1e, 0);
            if (test != 0) {
                EventBus.getDefault().post(new InputPwdResult(ResultBase.FAILURE_CODE));
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] psw_key = new byte[1];
                    long start = System.currentTimeMillis();

                    // poll the PIN pad every 20 ms, give up after 30 seconds
                    while (true) {
                        // ddi_pin_input_press results handled below: -3 keeps polling; 0 reports
                        // the key in psw_key[0], with 0x0D running confirmpwd and ending the loop;
                        // -5 reports 24 and -2 reports -1, both ending the loop; any other code is
                        // ignored.
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The deadline counts from the thread's start, not from the last key, so
                        // 30 000 ms in total ends entry with -1.
                        if (System.currentTimeMillis() >= start + 30 * 1000) {
                            callback.onInputKey((byte) -1);
                            break;
                        }
                        // Cleared before each read so a key byte from an earlier call cannot be
                        // reported again.
                        Arrays.fill(psw_key, (byte) 0);
                        int ret = Ddi.ddi_pin_input_press(psw_key);
                        if (ret == -3) {
                            continue;
                        }

                        if (ret == 0) {
                            if (psw_key[0] == 0x0D) {
                                // onInputKey(0x0D) is sent only when confirmpwd succeeds; on
                                // failure confirmpwd has already posted the failure result, and
                                // the loop ends either way.
                                if (confirmpwd(pwdInfo)) {
                                    callback.onInputKey((byte) 0x0D);
                                }
                                break;
                            }
                        } else if (ret == -5) {
                            callback.onInputKey((byte) 24);
                            break;
                        } else if (ret == -2) {
                            callback.onInputKey((byte) -1);
                            break;
                        } else {
                            continue;
                        }
                        // Reached only for result 0 with a key other than 0x0D; every other path
                        // has already continued or broken out.
                        callback.onInputKey(psw_key[0]);
                    }
                }

            }).start();
        }
    }

    public void onEventMainThread(ByteArrayHolder byteArrayHolder) {
        if (callback != null)
            callback.onReceivePbocStartOption(byteArrayHolder.getBytes());
    }

    /**
     * The event carries a hex string, converted to bytes before forwarding.
     */
    public void onEventMainThread(StringHolder string) {
        if (callback != null)
            callback.onReceivePbocSecondAuthorize(ByteUtils.hexStringToBytes(string.getValue()));
    }

    public void onEventMainThread(ByteArrayPayload byteArrayPayload) {
        if (callback != null)
            callback.onReceivePbocStartQPBOCOption(byteArrayPayload.getBytes());
    }

    public void onEventMainThread(ApduResult apduResult) {
        if (callback != null) {
            callback.onReceiveSendApdu(apduResult);
        }
    }

    /**
     * A card check error reaches onReceiveCheckCard as a MagCardInfo whose card type holds the
     * error code.
     */
    public void onEventMainThread(CheckCardError checkCardError) {
        if (callback != null) {

            MagCardInfo magCardInfo = new MagCardInfo();
            magCardInfo.setCardType(checkCardError.getCode());
            callback.onReceiveCheckCard(magCardInfo);

        }
    }

    public void onEventMainThread(ICCardState iccCardState) {
        if (callback != null) {
            callback.onReceiveIccState(iccCardState.getState());
        }
    }

    public void onEventMainThread(MagCardInfo magCardInfo) {
        if (callback != null) {
            callback.onReceiveCheckCard(new CheckCardBean(magCardInfo));
        }
    }

    public void onEventMainThread(PowerOnICCardBean powerOnBean) {
        if (callback != null) {
            callback.onReceivePower(powerOnBean);
        }
    }

    /**
     * Dispatches by the instruction the result belongs to; other instructions are dropped.
     */
    public void onEventMainThread(Result1LCard resultBase) {
        if (callback != null) {
            switch (resultBase.getInstruction()) {
                case CLOSE_CHECKCARD:
                    callback.onReceiveCloseCheckCard(resultBase.getResult());
                    break;
                case SET_POSTEMINAL:
                    callback.onReceiveSetPosTerminal(resultBase.getResult());
                    break;
            }
        }
    }

    public void onEventMainThread(ResultCalculationMAC resultCalculationMAC) {
        if (callback != null) {
            callback.onReceiveCalculationMAC(resultCalculationMAC);
        }
    }

    /**
     * Replaces the target for all later events; null stops forwarding.
     */
    public void setCallback(CallBackCardInterface callBackCardInterface) {
        this.callback = callBackCardInterface;
    }


}
