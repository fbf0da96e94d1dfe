/*
 * Reply to PIN entry. The code decides success, and bypass picks the text jniInputPwd returns: "0"
 * when bypassed and "1" otherwise. The no-argument constructor means success without bypass.
 */
package com.dorvovan.libpboc.event;

import com.dorvovan.libpboc.ResultBase;

public class InputPwdResult extends ResultBase {

    private boolean bypass;

    public InputPwdResult(){

    }

    public InputPwdResult(int code) {
        super(code);
    }

    public InputPwdResult(int code, boolean bypass) {
        this(code);
        this.bypass = bypass;
    }

    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    public boolean isBypass() {
        return bypass;
    }
}
