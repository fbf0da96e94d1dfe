package com.dorvovan.oaf.device;

import com.dorvovan.common.ByteUtils;

/**
 * Terminal date and time: 7 BCD bytes yyyyMMddHHmmss, e.g. 20 24 05 31 13 45 09 gives
 * "2024-05-31" and "13:45:09". A reply shorter than 7 bytes leaves both null.
 */
public class DateTime {

    private String date;
    private String time;

    public DateTime(byte[] data) {
        if (data != null && data.length >= 7) {
            // Bytes 0 to 6 inclusive give 14 digits; any later bytes are ignored.
            String d = ByteUtils.bcdToString(data, 0, 6);
            // The digits are cut by position, e.g. "20240531134509".
            date = d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
            time = d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
        }
    }

    /** yyyy-MM-dd */
    public String getDate() {
        return date;
    }

    /** HH:mm:ss */
    public String getTime() {
        return time;
    }
}
