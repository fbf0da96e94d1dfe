/*
 * Event holding either a status code, handed to ResultBase, or a reply data string that getData
 * returns.
 */
package com.dorvovan.libpboc.fetchdata;

import com.dorvovan.libpboc.ResultBase;

public class ApduRecvEvent extends ResultBase {
    private String data;

    public ApduRecvEvent(int statusCode) {
        super(statusCode);
    }

    public ApduRecvEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
