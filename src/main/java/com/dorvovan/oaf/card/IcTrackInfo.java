package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.device.Status;

/**
 * IC track reply: byte 0 is the status (0 = success), the rest is the track, kept as lower-case
 * hex ("0000" when the card gave none). An empty reply throws.
 */
public class IcTrackInfo extends Status {

    private String track;

    public IcTrackInfo(byte[] data) {
        // Masked so a status byte above 0x7F stays positive.
        super(data[0] & 0xff);
        // The data.length - 1 bytes after the status byte.
        this.track = ByteUtils.toHexString(data, 1, data.length - 1);
    }

    public String getTrack() {
        return track;
    }
}
