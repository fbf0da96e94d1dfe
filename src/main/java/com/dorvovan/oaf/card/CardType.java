/*
 * Holds a card type byte next to the constants MAG, IC and RF, which are distinct powers of two.
 */
package com.dorvovan.oaf.card;

public class CardType {
    /**
     * Magnetic card
     */
    public final static int MAG = 1;
    /**
     * IC card
     */
    public final static int IC = 2;
    /**
     * RF card
     */
    public final static int RF = 4;

    private byte type;

    public CardType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
