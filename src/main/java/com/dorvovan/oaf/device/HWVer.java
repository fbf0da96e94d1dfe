/*
 * Decodes a hardware version reply as UTF-8 text with surrounding whitespace trimmed, falling back
 * to an empty string if the charset is rejected.
 */
package com.dorvovan.oaf.device;

import java.io.UnsupportedEncodingException;

public class HWVer {
    private String hwver;

    public HWVer(byte[] hwVer) {
        try {
            this.hwver = new String(hwVer, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.hwver = "";
        }
    }

    public String getHWVer() {
        return this.hwver;
    }
}
