/*
 * Decodes two counts from a four-byte reply: bytes 0–1 give the online count and bytes 2–3 the
 * offline count, each via ByteUtils.bytesToCount.
 */
package com.dorvovan.oaf.other;

import com.dorvovan.util.ByteUtils;

public class ResultRecordCount {
    private int online;
    private int offline;

    public ResultRecordCount(byte[] data) {
        online = ByteUtils.bytesToCount(data[0], data[1]);
        offline = ByteUtils.bytesToCount(data[2], data[3]);
    }

    public int getOffline() {
        return offline;
    }

    public int getOnline() {
        return online;
    }


}
