/*
 * Request event carrying certificate data and key text from jniCerVerify. The subscriber replies
 * with a CerVerifyResult, whose success decides between "1" and "-1".
 */
package com.dorvovan.libpboc.event;

public class CerInfo {
    private String cerData;
    private String cerKey;

    public String getCerData() {
        return cerData;
    }

    public void setCerData(String cerData) {
        this.cerData = cerData;
    }

    public String getCerKey() {
        return cerKey;
    }

    public void setCerKey(String cerKey) {
        this.cerKey = cerKey;
    }
}
