/*
 * Card request interface plus one extended check-card call; APIProxy.getRYXCard returns its
 * implementation.
 */
package com.dorvovan.oaf.apiv2;

public interface RYX_RequestCardInterface extends RequestCardInterface {

    void request_CheckCard(int cardType, int slotType, int rfuTmpIdx,
                           int maxElapsedTime, byte[] aucCardTypeMask, byte[] rfu);
}
