package com.dorvovan.oaf.card;

/**
 * Result of a check-card request that found a magnetic card; carries a copy of its data.
 */
public class CheckCardBean extends MagCardInfo {

    /**
     * Adds no fields; all data comes through the MagCardInfo constructor.
     */
    public CheckCardBean(MagCardInfo info) {
        super(info);
    }
}
