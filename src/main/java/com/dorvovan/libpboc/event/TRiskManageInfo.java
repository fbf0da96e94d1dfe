/*
 * Request event from jniTRiskManage that keeps its pdol and caps strings as riskData and
 * riskParam.
 */
package com.dorvovan.libpboc.event;

public class TRiskManageInfo {
    private String riskData;
    private String riskParam;

    public TRiskManageInfo(String riskData, String riskParam) {
        this.riskData = riskData;
        this.riskParam = riskParam;
    }
}
