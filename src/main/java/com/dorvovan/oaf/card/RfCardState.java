package com.dorvovan.oaf.card;

import com.dorvovan.oaf.device.Status;

/**
 * the status result of searching the card.
 */
public class RfCardState extends Status {

    /**
     * none card
     */
    public final static int NONE_CARD = 0x01;
    /**
     * multiple cards
     */
    public final static int MULTIPLE_CARDS = 0x02;
    /**
     * Typea_cpu card
     */
    public final static int TYPEA_CPU_CARD = 0x03;
    /**
     * typeb_cpu card
     */
    public final static int TYPEB_CPU_CARD = 0x04;
    /**
     * Typea_memory card
     */
    public final static int TYPEA_MEMORY_CARD = 0x05;
    /**
     * typeb_memory card
     */
    public final static int TYPEB_MEMORY_CARD = 0x06;
    /**
     * multiple Felica Card
     */
    public final static int MULTIPLE_FELICA_CARD = 0x07;

    private int cardType;

    public RfCardState() {

    }

    /**
     * Always marks the status OK. cardType is expected to be one of the constants above, but this
     * is not checked.
     */
    public RfCardState(int cardType) {
        super(OK);
        this.cardType = cardType;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }
}
