/*
 * Request event asking a subscriber to confirm a card number; the answer is a ConfirmCardNoResult.
 */
package com.dorvovan.libpboc.event;

public class CardNoInfo {
    private String cardNo;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
