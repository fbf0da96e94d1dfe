/*
 * Turns card-reader requests into driver calls and EMV kernel calls. Every result goes out as an
 * event posted to the default EventBus, not as a return value. Card detection and both PBOC
 * transaction starts run on new background threads; the other requests run on the caller's thread.
 * The flag isCloseCheck is shared between the polling loop in requestCheckCard and
 * requestCloseCheckCard, which ends that loop by setting it. The constructor registers a
 * CardAPICallBack on the same bus, and setCallback later gives that object the caller's
 * CallBackCardInterface.
 */
package com.dorvovan.oaf.smartpos;

import android.text.TextUtils;
import android.util.Log;

import com.dorvovan.util.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.ByteArrayHolder;
import com.dorvovan.libpboc.event.ByteArrayPayload;
import com.dorvovan.libpboc.event.CerVerifyResult;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;
import com.dorvovan.libpboc.event.InputPwdResult;
import com.dorvovan.libpboc.event.PinTryResult;
import com.dorvovan.libpboc.event.StringHolder;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result1LCard;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.obmelio.ddiinterface.Ddi;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;

public class CardAPI implements RequestCardInterface {

    Logger log = LoggerFactory.getLogger(getClass().getSimpleName());

    private int ret;
    boolean isCloseCheck = true;

    /**
     * Static, so all instances share one subscriber. Each construction replaces it, so unRegister
     * detaches only the most recently created one.
     */
    private static CardAPICallBack mCallBack;
    private CallBackCardInterface callback;

    /**
     * Pairs with the constructor's register call. If no instance was ever built, the reference is
     * still null.
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(mCallBack);
    }

    /**
     * Builds a new subscriber and registers it at once, so events posted by any later request can
     * reach it.
     */
    public CardAPI() {
        mCallBack = new CardAPICallBack();
        EventBus.getDefault().register(mCallBack);
    }

    /**
     * Writes two output bytes per input byte, high nibble first, so the result is always twice the
     * input length. For digit nibbles the ASCII code is the nibble plus 0x30; for example 0x12
     * becomes 0x31 0x32, which is "12".
     */
    public static byte[] bcd2Ascii(byte[] bytes) {
        byte[] ascii = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            if (((bytes[i] & 0xF0) >> 4) <= 9) {
                ascii[i * 2] = (byte) (((bytes[i] >> 4) & 0x0F) + 0x30);
            } else {
                // Reached only when the high nibble is ten or more.
                ascii[i * 2] = (byte) ((bytes[i] >> 4) & 0x46);
            }
            // The low nibble is offset by 0x30 whatever its value, unlike the high nibble.
            ascii[i * 2 + 1] = (byte) ((bytes[i] & 0x0F) + 0x30);
        }

        return ascii;
    }

    /**
     * Returns true only when the marker string is found at a position from 13 to 19 inclusive and
     * the month parsed after it lies from 0 to 12. Any other case returns false, including a blank
     * input. A null input throws at trim. Non-digit characters in the parsed positions throw
     * NumberFormatException.
     */
    public boolean Iftrack2valid(String strtrack2) {
        boolean booloptional_data = false;
        boolean bool_valid = false;
        if (TextUtils.isEmpty(strtrack2.trim())) {
            return false;
        }
        if (-1 != strtrack2.indexOf("")) {
            int start_id2 = strtrack2.indexOf("");
            // The marker position must fall in 13..19; anything outside that range makes the
            // method return false.
            if (start_id2 > 19 || start_id2 < 13) {
                booloptional_data = false;
            } else {
                booloptional_data = true;
            }

            if (booloptional_data) {
                int start_valid_date = start_id2 + 1;
                // The two characters right after the marker are read as the year. For a marker at
                // index 16, the year comes from 17..18 and the month from 19..20.
                int valid_year = Integer.parseInt(strtrack2.substring(start_valid_date, start_valid_date + 2));
                if (valid_year < 0) {
                    bool_valid = false;
                } else {
                    // A negative month cannot get past this check because parseInt of two
                    // characters yields a negative only for input like "-1".
                    int valid_month = Integer.parseInt(strtrack2.substring(start_valid_date + 2, start_valid_date + 4));
                    if (valid_month < 0 || valid_month > 12) {
                        bool_valid = false;
                    } else {
                        bool_valid = true;
                    }
                }
                return bool_valid;
            } else {
                return bool_valid;
            }

        }
        return false;
    }

    /**
     * Stops at the first zero byte and widens each earlier byte to a char. For example {0x41,
     * 0x42, 0x00, 0x43} gives "AB". A byte array with no zero is converted in full.
     */
    public String bytearrayToCharString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x00)
                break;
            else
                sb.append((char) bytes[i]);
        }
        return sb.toString();
    }

    /**
     * Converts the PIN entry outcome into an InputPwdResult event. The cancel flag is passed along
     * whether or not entry succeeded.
     */
    @Override
    public void onCardHolderInputPinResult(boolean result, boolean isCancelPressed) {

        if (result) {
            EventBus.getDefault().post(new InputPwdResult(ResultBase.SUCCESS_CODE, isCancelPressed));
        } else {
            EventBus.getDefault().post(new InputPwdResult(ResultBase.FAILURE_CODE, isCancelPressed));
        }

    }

    /**
     * Posts the certificate check outcome as a success or failure code so that whoever waits on
     * CerVerifyResult can go on.
     */
    @Override
    public void onSetCertVerifyResponse(boolean isPassed) {
        if (isPassed) {
            EventBus.getDefault().post(new CerVerifyResult(ResultBase.SUCCESS_CODE));
        } else {
            EventBus.getDefault().post(new CerVerifyResult(ResultBase.FAILURE_CODE));
        }
    }

    /**
     * Posts the card-number confirmation outcome as a success or failure code in a
     * ConfirmCardNoResult event.
     */
    @Override
    public void onSetConfirmCardNoResponse(boolean isConfirmed) {
        if (isConfirmed) {
            EventBus.getDefault().post(new ConfirmCardNoResult(ResultBase.SUCCESS_CODE));
        } else {
            EventBus.getDefault().post(new ConfirmCardNoResult(ResultBase.FAILURE_CODE));
        }
    }

    /**
     * An index of 1 or more counts as success; zero or a negative index is posted as failure. The
     * index itself goes into the event in both cases.
     */
    @Override
    public void onSetSelAppResponse(int index) {
        if (index > 0) {
            EventBus.getDefault().post(new PinTryResult(ResultBase.SUCCESS_CODE, index));
        } else {
            EventBus.getDefault().post(new PinTryResult(ResultBase.FAILURE_CODE, index));
        }
    }

    /**
     * Only ECB MACs are computed here. Any other algorithm gets the four-byte reply {0xFF, 0, 0,
     * 0}, and a null input gets an empty array. On success the full 1024-byte buffer is posted
     * with this layout: a zero byte, the MAC length, the MAC, a two-byte signature length, then
     * the signature.
     */
    @Override
    public void requestCalculationMAC(int keyIndex, int macAlgorithm, int calcType, byte[] macInputData) {

        // Stays all zero past the written data, so the unused tail and any skipped signature
        // length read as zero.
        byte[] out_put = new byte[1024];

        if (macInputData == null) {
            EventBus.getDefault().post(new ResultCalculationMAC(new byte[]{}));
        } else {
            if (CalculationMAC.MAC_ECB == macAlgorithm) {

                // The MAC is computed by KeyAPI with the key at keyIndex over the whole input. A
                // null result posts an empty array.
                byte[] byteMac = new KeyAPI().umMacEcb(macInputData, macInputData.length, keyIndex);

                if (byteMac != null) {
                    out_put[0] = 0;
                    // The MAC length is kept in a single byte. For an 8-byte MAC, byte 1 is 8, the
                    // MAC fills bytes 2..9, and the signature section starts at byte 10.
                    out_put[1] = (byte) byteMac.length;
                    System.arraycopy(byteMac, 0, out_put, 2, byteMac.length);
                    /**
                     *  0：自动计算时，只返回MAC值。
                     1：自动计算时，返回MAC值和签名。
                     */
                    if (calcType == CalculationMAC.CERTIFICATE_NONE) {
                        //只返回mac
                        out_put[byteMac.length + 2] = 0;
                        // These two zero bytes are the signature length, which marks that no
                        // signature follows the MAC.
                        out_put[byteMac.length + 3] = 0;

                    } else if (CalculationMAC.CERTIFICATE_X509 == calcType) {

                        // The signature covers the original input followed by the MAC, in that
                        // order.
                        byte[] nexmac = new byte[byteMac.length + macInputData.length];

                        //拷贝原始的数据
                        System.arraycopy(macInputData, 0, nexmac, 0, macInputData.length);

                        //拷贝mac
                        System.arraycopy(byteMac, 0, nexmac, macInputData.length, byteMac.length);

                        //需要返回签名的数据
                        try {
                            log.debug("签名前的数据{}", ByteUtils.bytesToHexString(nexmac));
                            byte[] sign = KeyAPI.jlSign(nexmac);
                            log.debug("签名后的数据{}", ByteUtils.bytesToHexString(sign));
                            //拷贝签名Len
                            byte[] signlen = ByteUtils.intToTwoBytes(sign.length);
                            // The signature length comes from ByteUtils.intToTwoBytes. With an
                            // 8-byte MAC it lands in bytes 10..11 and the signature starts at byte
                            // 12.
                            System.arraycopy(signlen, 0, out_put, 2 + byteMac.length, 2);
                            //拷贝签名
                            System.arraycopy(sign, 0, out_put, 2 + byteMac.length + 2, sign.length);
                        } catch (Exception e) {
                            // If signing throws, the signature length bytes stay zero and the
                            // buffer holding only the MAC is still posted below.
                            log.debug("requestCalculationMAC 签名异常");
                            e.printStackTrace();
                        }

                    } else {
                        // A calcType that matches neither constant gets an empty result. This
                        // return skips the post of the buffer.
                        EventBus.getDefault().post(new ResultCalculationMAC(new byte[]{}));
                        return;
                    }

                    // Reached by both the no-signature path and the signature path, including a
                    // signature attempt that failed.
                    EventBus.getDefault().post(new ResultCalculationMAC(out_put));

                } else {
                    // No MAC came back from KeyAPI, so the caller gets an empty result.
                    EventBus.getDefault().post(new ResultCalculationMAC(new byte[]{}));
                    return;
                }
            } else {
                EventBus.getDefault().post(new ResultCalculationMAC(new byte[]{(byte) 0xFF, 0x00, 0x00, 0x00}));
                return;
            }
        }
    }

    /*
     *
     * @param operationCode   选择操作类型
     *        bit0: 检测磁条卡   bit1: 检测IC卡   bit2: 检测非接触卡
     * @param time            超时时间（秒）
     */
    @Override
    public void requestCheckCard(int operationCode, int time, int pbocTransType, int terminalId) {

        // The polling runs on its own thread so the caller is not blocked. The only way out of the
        // loop is a posted event or a cleared flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] tk1 = new byte[104];
                byte[] tk2 = new byte[104];
                byte[] tk3 = new byte[104];
                boolean magFlag = false;
                boolean icFlag = false;
                boolean rfFlag = false;
                // Must be cleared before the loop starts; requestCloseCheckCard sets it again to
                // stop polling from another thread.
                isCloseCheck = false;
                // Starts at -2, so an operationCode with none of the three bits set fails the
                // check below and posts READ_ERROR.
                int ret = -2;

                // Bit 0 selects magnetic stripe, bit 1 the contact IC slot, and bit 2 contactless.
                // For example, operationCode 0x05 enables magnetic stripe and contactless.
                if ((operationCode & 0x01) == 1) {
                    magFlag = true;
                }
                if ((operationCode & 0x02) == 2) {
                    icFlag = true;
                }
                if ((operationCode & 0x04) == 4) {
                    rfFlag = true;
                }

                // Each reader is closed before it is opened so that a session left over from an
                // earlier call does not block the open.
                if (magFlag) {
                    Ddi.ddi_mag_close();
                    ret = Ddi.ddi_mag_open();
                    Ddi.ddi_mag_clear();
                    log.debug("ddi_mag_open return:{}", ret);
                }

                // Contact detection always uses slot ICSlOT1.
                if (icFlag) {
                    Ddi.ddi_iccpsam_close(IccReaderSlot.ICSlOT1);
                    ret = Ddi.ddi_iccpsam_open(IccReaderSlot.ICSlOT1);
                    log.debug("", ret);
                }

                if (rfFlag) {
                    Ddi.ddi_rf_close();
                    ret = Ddi.ddi_rf_open();
                    log.debug("ddi_rf_open return:{}", ret);
                }

                // ret holds the result of whichever open ran last. A negative value other than -3
                // aborts with READ_ERROR after the RF reader is closed.
                if (ret < 0 && ret != -3) {
                    if (rfFlag) {
                        Ddi.ddi_rf_close();
                        log.debug("ddi_rf_open return:{}", ret);
                    }
                    EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.READ_ERROR));
                    return;
                }

                // The timeout is measured from here; time is in seconds, so time = 30 gives up
                // 30000 ms after this point.
                long start_time = System.currentTimeMillis();

                // Each pass tries the enabled readers in a fixed order: magnetic stripe, then IC,
                // then contactless. Polling goes on until a card is found, an error or the timeout
                // occurs, or isCloseCheck is set.
                while (!isCloseCheck) {

                    // On timeout the RF reader is closed and a TIMEOUT error is posted.
                    if (System.currentTimeMillis() >= start_time + time * 1000) {
                        if (rfFlag) {
                            Ddi.ddi_rf_close();
                            log.debug("ddi_rf_open return:{}", ret);
                        }
                        EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.TIMEOUT));
                        return;
                    }

                    // A read result of 0 means the tracks were read, and -1 means no swipe yet, so
                    // polling goes on. Any other value ends detection with READ_ERROR.
                    if (magFlag) {
                        ret = Ddi.ddi_mag_read(tk1, tk2, tk3);
                        log.debug("ddi_mag_read return:{}", ret);
                        // The magnetic reader is closed right away once tracks are in hand.
                        if (ret == 0) {
                            Ddi.ddi_mag_close();
                            MagCardInfo magCardInfo = new MagCardInfo();
                            String strtk1 = ByteUtils.bytesToString(tk1);
                            String strtk2 = ByteUtils.bytesToString(tk2);
                            String strtk3 = ByteUtils.bytesToString(tk3);

                            // A track 2 that fails Iftrack2valid is rejected before any parsing,
                            // which keeps the substring calls below within bounds.
                            if (!Iftrack2valid(strtk2)) {
                                EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.READ_ERROR));
                                if (rfFlag) {
                                    Ddi.ddi_rf_close();
                                    log.debug("ddi_rf_open return:{}", ret);
                                }
                                return;
                            }

                            // The position of '=' splits track 2: the card number lies before it
                            // and the fields checked below lie after it.
                            int index = strtk2.indexOf("=");
                            // Takes the three characters that start five places after '='. For '='
                            // at index 16 these are characters 21..23.
                            char[] cardType = strtk2.substring(index + 5, index + 8).toCharArray();

                            // A first character of '6' or '2' rejects the swipe with error code 18
                            // and posts no card data.
                            if (cardType[0] == '6' || cardType[0] == '2') {
                                EventBus.getDefault().post(new CheckCardError((byte) 18));
                                if (rfFlag) {
                                    Ddi.ddi_rf_close();
                                    log.debug("ddi_rf_open return:{}", ret);
                                }
                                return;
                            } else {
                                // The card number is capped at 19 characters, and an '=' at index
                                // 0 leaves it empty.
                                if (index >= 19) {
                                    index = 19;
                                }
                                String cardNo = "";
                                if (index > 0) {
                                    cardNo = strtk2.substring(0, index);
                                }
                                magCardInfo.setCardNumber(cardNo);
                                // The encrypted result packs lengths and data: byte 0 is the
                                // length of the encrypted track 2, that many bytes follow, and the
                                // next byte is the length of the encrypted track 3.
                                byte[] enResult = new KeyAPI().umTrackDataEncrypt(strtk2.trim(), strtk3.trim(), 0);
                                magCardInfo.setTrack1(strtk1.trim());
                                // Keeps the track 2 length so the track 3 length byte can be found
                                // right after the track 2 data.
                                int index3 = enResult[0];
                                // A length of zero or less means nothing was encrypted, so the
                                // plain track 2 is stored instead.
                                if (enResult[0] > 0) {
                                    byte[] buf2 = new byte[enResult[0]];
                                    System.arraycopy(enResult, 1, buf2, 0, enResult[0]);
                                    magCardInfo.setTrack2(ByteUtils.bytesToHexString(buf2).trim());
                                } else {
                                    magCardInfo.setTrack2(strtk2.trim());
                                }
                                if (!TextUtils.isEmpty(strtk3.trim())) {
                                    // Moves past the track 2 data to its track 3 length byte. For
                                    // enResult[0] = 24 the length byte is at 25 and the track 3
                                    // data starts at 26.
                                    index3++;
                                    // 三磁道数据紧跟在其长度字节之后
                                    if (enResult[index3] > 0) {
                                        // If that length byte is zero or negative, track 3 is left
                                        // unset even though the card had a third track.
                                        byte[] buf3 = new byte[enResult[index3]];
                                        System.arraycopy(enResult, index3 + 1, buf3, 0, enResult[index3]);
                                        magCardInfo.setTrack3(ByteUtils.bytesToHexString(buf3).trim());
                                    }
                                } else {
                                    // An empty track 3 is stored as is, not encrypted.
                                    magCardInfo.setTrack3(strtk3.trim());
                                }
                                // Card type 1 marks a magnetic stripe result; the IC and
                                // contactless paths use 2 and 4, the same values as the
                                // operationCode bits.
                                magCardInfo.setCardType(1);
                            }
                            // The RF reader is closed after posting, since the other readers are
                            // no longer needed once a swipe has been read.
                            EventBus.getDefault().post(magCardInfo);

                            if (rfFlag) {
                                Ddi.ddi_rf_close();
                                log.debug("ddi_rf_open return:{}", ret);
                            }
                            return;
                        } else if (ret != -1) {
                            // Any read failure other than "no card yet" (-1) ends detection here.
                            EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.READ_ERROR));
                            if (rfFlag) {
                                Ddi.ddi_rf_close();
                                log.debug("ddi_rf_open return:{}", ret);
                            }
                            return;
                        }
                    }

                    // A status of 1 means keep polling, a negative status is a read error, and any
                    // other status is posted as card type 2.
                    if (icFlag) {
                        MagCardInfo magCardInfo = new MagCardInfo();
                        ret = Ddi.ddi_iccpsam_get_status(IccReaderSlot.ICSlOT1);
                        log.debug("", ret);
                        if (ret < 0) {
                            log.debug("get icc status err");
                            EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.READ_ERROR));
                            if (rfFlag) {
                                Ddi.ddi_rf_close();
                                log.debug("ddi_rf_open return:{}", ret);
                            }
                            return;
                        } else if (ret != 1) {
                            // The posted IC result carries only the card type; no card number or
                            // tracks are read on this path.
                            magCardInfo.setCardType(2);
                            EventBus.getDefault().post(magCardInfo);

                            if (rfFlag) {
                                Ddi.ddi_rf_close();
                                log.debug("ddi_rf_open return:{}", ret);
                            }
                            return;
                        }
                    }

                    // The contactless poll has two steps: power-on, then a status check that
                    // decides whether a card is reported.
                    if (rfFlag) {
                        ret = Ddi.ddi_rf_poweron(0x07);
                        log.debug("", ret);
                        // -1 from power-on means no card in the field, so the loop starts another
                        // pass.
                        if (ret == -1) {
                            continue;
                        } else if (ret < 0) {
                            // Any other negative power-on result is a read error and closes the RF
                            // reader.
                            EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.READ_ERROR));
                            if (rfFlag) {
                                Ddi.ddi_rf_close();
                                log.debug("ddi_rf_open return:{}", ret);
                            }
                            return;
                        } else {
                            MagCardInfo magCardInfo = new MagCardInfo();
                            // The power-on succeeded, so the status now decides the outcome:
                            // negative is an error, 1 is another poll, anything else is a card.
                            ret = Ddi.ddi_rf_get_status();
                            log.debug("ddi_rf_get_status = {}", ret);
                            if (ret < 0) {
                                EventBus.getDefault().post(new CheckCardError((byte) CheckCardError.READ_ERROR));
                                if (rfFlag) {
                                    Ddi.ddi_rf_close();
                                    log.debug("ddi_rf_open return:{}", ret);
                                }
                                return;
                            } else if (ret != 1) {
                                // Card type 4 marks a contactless card. Unlike the other exit
                                // paths, this one returns without closing the RF reader.
                                magCardInfo.setCardType(4);
                                EventBus.getDefault().post(magCardInfo);
                                return;
                            } else {
                                // A status of 1 sends the loop round again with the RF reader
                                // still open.
                                continue;
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void requestCheckCard(int i1, int i2, int i3, int i4, byte[] appTagList) {

    }

    /**
     * Sets isCloseCheck first, so a polling loop in requestCheckCard stops on its next pass, then
     * closes each reader selected by the same bit layout. The posted value has bit 0, 1 or 2 set
     * for each close that failed; for example, code 0x07 with only the RF close failing posts 4.
     */
    @Override
    public void requestCloseCheckCard(int code) {

        int temp = 0;
        isCloseCheck = true;
        boolean icFlag = (code & 0x02) == 2;
        boolean rfFlag = (code & 0x04) == 4;

        boolean magFlag = (code & 0x01) == 1;

        // Plain assignment is used for the first bit, which is the same as |= here because temp is
        // still 0.
        if (magFlag)
            if (Ddi.ddi_mag_close() < 0)
                temp = 1;

        if (icFlag)
            if (Ddi.ddi_iccpsam_close(IccReaderSlot.ICSlOT1) < 0)
                temp |= 2;

        if (rfFlag)
            if (Ddi.ddi_rf_close() < 0)
                temp |= 4;

        EventBus.getDefault().post(new Result1LCard(temp, Result1LCard.INSTRUCTION.CLOSE_CHECKCARD));

    }

    /**
     * Posts the raw slot 1 status as a single byte. Negative statuses are logged as errors, but
     * the posted event has the same form as for a good status.
     */
    @Override
    public void requestIccState() {
        int ret = Ddi.ddi_iccpsam_get_status(IccReaderSlot.ICSlOT1);
        if (ret < 0) {
            log.debug("get icc status err");
            EventBus.getDefault().post(new ICCardState(new byte[]{(byte) ret}));
        } else
            EventBus.getDefault().post(new ICCardState(new byte[]{(byte) ret}));
    }

    @Override
    public void requestPbocEndOption(int i1) {

    }

    /**
     * The issuer authentication data goes to the EMV kernel's second authorization. The returned
     * bytes are turned into hex, passed through ByteUtils.formatString and posted as a
     * StringHolder. A null argument throws before anything is posted.
     */
    @Override
    public void requestPbocSecondAuthorize(byte[] issuerAuthData) {

        byte pbocSecondAuthorizeData[] = EmvL2.secondAuthorize(issuerAuthData, issuerAuthData.length);


        String temp = ByteUtils.bytesToHexString(pbocSecondAuthorizeData);

        temp = ByteUtils.formatString(temp, "");

        EventBus.getDefault().post(new StringHolder(temp));
    }

    /**
     * Passes the terminal attribute TLV to the EMV kernel and posts its return code as a
     * SET_POSTEMINAL result.
     */
    @Override
    public void requestPbocSetPosTerminal(byte[] data) {

        int ret = EmvL2.setTerminalAttribute(data, data.length);

        EventBus.getDefault().post(new Result1LCard(ret, Result1LCard.INSTRUCTION.SET_POSTEMINAL));

    }

    /**
     * Runs a contact PBOC start on slot ICSlOT1 in a background thread and posts a 512-byte
     * ByteArrayHolder. On an open or power-on failure, only byte 7 carries the error code and the
     * rest stays zero.
     */
    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute pbocTransType) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] sPreProcessdata = new byte[16];
                byte[] sPblocResultData = new byte[512];
                byte[] sPblocResultData1 = new byte[128];
                int ret = 0;
                Arrays.fill(sPreProcessdata, (byte) 0);

                // Closing first lets the open succeed even if an earlier request left the slot
                // open.
                Ddi.ddi_iccpsam_close(IccReaderSlot.ICSlOT1);

                ret = Ddi.ddi_iccpsam_open(IccReaderSlot.ICSlOT1);

                if (ret != 0) {
                    byte[] tranSendRet = new byte[0];

                    System.arraycopy(tranSendRet, 0, sPblocResultData, 0, tranSendRet.length);
                    // The copy just before this writes nothing because the source is empty, so the
                    // error code at byte 7 is the only non-zero byte.
                    sPblocResultData[7] = (byte) ret;

                    EventBus.getDefault().post(new ByteArrayHolder(sPblocResultData));
                } else {

                    // The buffer receives the card's answer to reset, which this method does not
                    // read further.
                    ret = Ddi.ddi_iccpsam_poweron(IccReaderSlot.ICSlOT1, sPblocResultData1);
                    if (ret != 0) {
                        byte[] tranSendRet = new byte[0];
                        System.arraycopy(tranSendRet, 0, sPblocResultData, 0, tranSendRet.length);
                        sPblocResultData[7] = (byte) ret;
                        EventBus.getDefault().post(new ByteArrayHolder(sPblocResultData));
                    } else {
                        // false selects the contact flow here; requestPbocStartQPBOCOption passes
                        // true for contactless.
                        byte[] buf = EmvL2.startPBOC(pbocTransType.getTlv(), pbocTransType.getTlv().length, false, sPreProcessdata);
                        // Tag 57 is EMV Track 2 Equivalent Data. If the kernel has none, the raw
                        // kernel output is posted unchanged.
                        byte[] tag = EmvL2.getIccReadTLV(new byte[]{0x57}, false);
                        if (tag != null) {
                            byte tempByte[] = new byte[tag.length];
                            System.arraycopy(tag, 0, tempByte, 0, tag.length);
                            // A trailing 0xF nibble is cleared to 0 before the data is converted
                            // to hex, so the value passed for encryption ends in 0 and not F.
                            if ((tempByte[tempByte.length - 1] & 0x0F) == 0x0F)
                                tempByte[tempByte.length - 1] &= 0xF0;
                            String track2 = ByteUtils.bytesToHexString(tempByte);

                            byte[] enResult = new KeyAPI().umTrackDataEncrypt(track2, null, 0);

                            // Bytes 2..3 of the kernel output hold the length of the data that
                            // follows them.
                            int index3 = ByteUtils.twoBytesToInt(buf[2], buf[3]);
                            // With encrypted data, the output is a two-byte length, the encrypted
                            // track 2, then the kernel output from byte 2 onward. For enResult[0]
                            // = 16 and a kernel length of 32, the output is bytes 0..1 = 16,
                            // encrypted data in 2..17, and 34 kernel bytes starting at 18.
                            if (enResult.length > 0 && enResult[0] > 0) {
                                // The encrypted length is read from a single signed byte, so only
                                // lengths 1..127 take this path.
                                System.arraycopy(ByteUtils.intToTwoBytes(enResult[0]), 0, sPblocResultData, 0, 2);
                                System.arraycopy(enResult, 1, sPblocResultData, 2, enResult[0]);
                                // Copies the kernel's own two-byte length as well as its body,
                                // which is why index3 + 2 bytes are taken.
                                System.arraycopy(buf, 2, sPblocResultData, 2 + enResult[0], index3 + 2);
                            } else
                                System.arraycopy(buf, 0, sPblocResultData, 0, buf.length);
                        } else
                            System.arraycopy(buf, 0, sPblocResultData, 0, buf.length);
                        // The whole 512-byte buffer is posted with its unused tail left as zeros.
                        EventBus.getDefault().post(new ByteArrayHolder(sPblocResultData));

                    }

                }
            }
        }).start();
    }

    /**
     * The contactless version of requestPbocStartOption: it activates the RF card, not the contact
     * slot, builds the same output layout and posts it as a ByteArrayPayload. The RF reader is
     * closed once the result has been posted, whether or not the activation succeeded.
     */
    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute pbocTransType) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] sPreProcessdata = new byte[16];
                byte[] sPblocResultData = new byte[512];
                int ret = 0;
                Arrays.fill(sPreProcessdata, (byte) 0);
                // Activates the card already in the RF field. Nothing is opened first, so the RF
                // reader has to be open already, as requestCheckCard leaves it when it reports a
                // contactless card.
                ret = Ddi.ddi_rf_activate();
                if (ret != 0) {
                    byte[] tranSendRet = new byte[0];
                    System.arraycopy(tranSendRet, 0, sPblocResultData, 0, tranSendRet.length);
                    sPblocResultData[7] = (byte) ret;
                    EventBus.getDefault().post(new ByteArrayPayload(sPblocResultData));
                    // On activation failure the error is posted at byte 7 before the reader is
                    // closed.
                    Ddi.ddi_rf_close();
                } else {
                    // true selects the contactless (QPBOC) flow in the EMV kernel.
                    byte buf[] = EmvL2.startPBOC(pbocTransType.getTlv(), pbocTransType.getTlv().length, true, sPreProcessdata);
                    byte tag[] = EmvL2.getIccReadTLV(new byte[]{0x57}, false);
                    if (tag != null) {
                        byte[] tempByte = new byte[tag.length];
                        System.arraycopy(tag, 0, tempByte, 0, tag.length);
                        if ((tempByte[tempByte.length - 1] & 0x0F) == 0x0F)
                            tempByte[tempByte.length - 1] &= 0xF0;
                        String track2 = ByteUtils.bytesToHexString(tempByte);

                        byte[] enResult = new KeyAPI().umTrackDataEncrypt(track2, null, 0);

                        // As in the contact version, bytes 2..3 of the kernel output give the data
                        // length used to size the copy below.
                        int index3 = ByteUtils.twoBytesToInt(buf[2], buf[3]);
                        if (enResult.length > 0 && enResult[0] > 0) {
                            System.arraycopy(ByteUtils.intToTwoBytes(enResult[0]), 0, sPblocResultData, 0, 2);
                            System.arraycopy(enResult, 1, sPblocResultData, 2, enResult[0]);
                            System.arraycopy(buf, 2, sPblocResultData, 2 + enResult[0], index3 + 2);
                        } else
                            System.arraycopy(buf, 0, sPblocResultData, 0, buf.length);
                    } else
                        System.arraycopy(buf, 0, sPblocResultData, 0, buf.length);
                    EventBus.getDefault().post(new ByteArrayPayload(sPblocResultData));
                    // Closed after the post, so a later contactless request must open the reader
                    // again.
                    Ddi.ddi_rf_close();
                }
            }
        }).start();
    }

    /**
     * RFSlOT powers off and closes the contactless reader; any other value powers off that contact
     * slot and then closes ICSlOT1.
     */
    @Override
    public void requestPowerOffIcc(int which) {

        if (which == IccReaderSlot.RFSlOT) {
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
        } else {
            Ddi.ddi_iccpsam_poweroff(which);
            Ddi.ddi_iccpsam_close(IccReaderSlot.ICSlOT1);
        }

    }

    /**
     * RFSlOT only activates the card. Contact slots 0..3 are reopened and powered on, and any
     * other slot gets error code -2. Every failure posts the three bytes {code, 0, icCardType}.
     */
    @Override
    public void requestPowerOnIcc(int which, int voltage, int icCardType) {
        byte[] sPblocResultData1 = new byte[128];
        int ret;
        // No open is done on the RF path, so the contactless reader must already be open, as
        // requestCheckCard leaves it when it reports a contactless card.
        if (which == IccReaderSlot.RFSlOT) {
            ret = Ddi.ddi_rf_activate();
            log.debug("ddi_rf_activate return:{}", ret);
            EventBus.getDefault().post(new PowerOnICCardBean(new byte[]{(byte) ret, 0x00, (byte) icCardType}));
        } else if (which >= 0 && which <= 3) {
            // Closing first lets the open succeed even if the slot was left open before.
            Ddi.ddi_iccpsam_close(which);
            ret = Ddi.ddi_iccpsam_open(which);
            log.debug("", ret);
            // A negative open result is posted and the power-on is skipped.
            if (ret < 0) {
                EventBus.getDefault().post(new PowerOnICCardBean(new byte[]{(byte) ret, 0x00, (byte) icCardType}));
                return;
            }

            // On success the buffer holds the ATR: byte 0 is its length and the ATR bytes follow.
            ret = Ddi.ddi_iccpsam_poweron(which, sPblocResultData1);
            log.debug("", ret);
            if (ret < 0)
                EventBus.getDefault().post(new PowerOnICCardBean(new byte[]{(byte) ret, 0x00, (byte) icCardType}));
            else {
                // For a length byte of 11, bytes 1..11 are copied and posted as a hex string
                // together with the power-on state and card type.
                byte[] atrData = new byte[sPblocResultData1[0]];
                System.arraycopy(sPblocResultData1, 1, atrData, 0, sPblocResultData1[0]);
                PowerOnICCardBean powerOnIccBean = new PowerOnICCardBean();
                powerOnIccBean.setState(ret);
                powerOnIccBean.setAtrData(ByteUtils.bytesToHexString(atrData));
                powerOnIccBean.setIcCardType(icCardType);
                EventBus.getDefault().post(powerOnIccBean);
            }

        } else {
            // -2 is used for a slot outside RFSlOT and 0..3, and no driver call is made.
            EventBus.getDefault().post(new PowerOnICCardBean(new byte[]{-2, 0x00, (byte) icCardType}));
        }

    }

    @Override
    public void requestReset() {

    }

    /**
     * A slot from 0 to 3 goes to that contact slot; any other value is sent over the contactless
     * reader. On success the posted result is a status byte of 0, a two-byte big-endian response
     * length, then the response. Any other status posts {ret, 0, 0, 0}.
     */
    @Override
    public void requestSendApdu(final int which, byte[] data, int length) {
        // Values outside 0..3 all take the contactless path, not only RFSlOT.
        if (which < 0 || which > 3) {
            byte[] send_result = new byte[259];
            byte[] ptrres = new byte[256];
            int[] resultlen = new int[1];
            int ret = 0;
            try {
                // The response is limited to 255 bytes, one less than the buffer.
                ret = Ddi.ddi_rf_exchange_apdu(data, length, ptrres, resultlen, ptrres.length - 1);
            } catch (Exception e) {
                // If the exchange throws, the error is logged and no ApduResult is posted.
                log.error(e.toString());
                return;
            }

            if (ret == 0) {
                log.debug("", ByteUtils.bytesToHexString(data));
                send_result[0] = (byte) ret;
                // The length is split big-endian. An 18-byte response starts the result with 0, 0,
                // 18, and the response follows from byte 3.
                send_result[1] = (byte) (resultlen[0] / 256);
                send_result[2] = (byte) (resultlen[0] % 256);
                System.arraycopy(ptrres, 0, send_result, 3, resultlen[0]);
                EventBus.getDefault().post(new ApduResult(send_result));
                log.debug("", ByteUtils.bytesToHexString(ptrres));
            } else
                EventBus.getDefault().post(new ApduResult(new byte[]{(byte) ret, 0x00, 0x00, 0x00}));

        } else {
            // Same exchange and result layout as the contactless branch, except that the slot
            // number is passed to the driver.
            byte[] send_result = new byte[259];
            byte[] ptrres = new byte[256];
            int[] resultlen = new int[1];
            int ret = 0;

            try {
                ret = Ddi.ddi_iccpsam_exchange_apdu(which, data, length, ptrres,
                        resultlen, ptrres.length - 1);
            } catch (Exception e) {
                log.error(e.toString());
                return;
            }
            if (ret == 0) {
                log.debug("", ByteUtils.bytesToHexString(data));
                send_result[0] = (byte) ret;
                send_result[1] = (byte) (resultlen[0] / 256);
                send_result[2] = (byte) (resultlen[0] % 256);
                System.arraycopy(ptrres, 0, send_result, 3, resultlen[0]);
                EventBus.getDefault().post(new ApduResult(send_result));
                log.debug("", ByteUtils.bytesToHexString(ptrres));
            } else
                EventBus.getDefault().post(new ApduResult(new byte[]{(byte) ret, 0x00, 0x00, 0x00}));
        }
    }

    /**
     * Stores the callback here and also gives it to the shared static subscriber. A CardAPI must
     * have been constructed first, or mCallBack is still null.
     */
    public void setCallback(CallBackCardInterface callback) {
        this.callback = callback;
        mCallBack.setCallback(callback);
    }
}
