/*
 * Reply to a certificate check; code 0 means accepted and any other code means rejected.
 */
package com.dorvovan.libpboc.event;

import com.dorvovan.libpboc.ResultBase;

public class CerVerifyResult extends ResultBase {
    public CerVerifyResult(int code) {
        super(code);
    }
}
