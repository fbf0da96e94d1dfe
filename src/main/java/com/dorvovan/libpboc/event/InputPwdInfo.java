/*
 * Request event that jniInputPwd posts with the card number and the minimum and maximum PIN
 * lengths it was given. The subscriber answers with an InputPwdResult or a PinTryResult, and
 * either one releases the waiting callback.
 */
package com.dorvovan.libpboc.event;

public class InputPwdInfo {
    private String cardNo;
    private int pinMinLength;
    private int pinMaxLength;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setPinMinLength(int pinMinLength) {
        this.pinMinLength = pinMinLength;
    }

    public int getPinMinLength() {
        return pinMinLength;
    }

    public void setPinMaxLength(int pinMaxLength) {
        this.pinMaxLength = pinMaxLength;
    }

    public int getPinMaxLength() {
        return pinMaxLength;
    }
}
