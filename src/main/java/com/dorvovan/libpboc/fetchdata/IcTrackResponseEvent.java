/*
 * Same shape as ApduRecvEvent: a status code passed to ResultBase, or a data string read back
 * through getData.
 */
package com.dorvovan.libpboc.fetchdata;

import com.dorvovan.libpboc.ResultBase;

public class IcTrackResponseEvent extends ResultBase {
    private String data;

    public IcTrackResponseEvent(int statusCode) {
        super(statusCode);
    }

    public IcTrackResponseEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
