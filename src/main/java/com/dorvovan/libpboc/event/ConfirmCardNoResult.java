/*
 * Reply to a card-number confirmation; the no-argument constructor defaults to success.
 */
package com.dorvovan.libpboc.event;

import com.dorvovan.libpboc.ResultBase;

public class ConfirmCardNoResult extends ResultBase {
    public ConfirmCardNoResult() {
    }

    public ConfirmCardNoResult(int code) {
        super(code);
    }
}
