/*
 * Reply whose result text becomes the return value of jniTRiskManage on success.
 */
package com.dorvovan.libpboc.event;

import com.dorvovan.libpboc.ResultBase;

public class TRiskManageResult extends ResultBase {

    private String result;

    public String getResult() {
        return result;
    }
}
