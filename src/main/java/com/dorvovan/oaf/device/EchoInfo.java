/*
 * Starts as ERROR and switches to OK, storing the Arrays.hashCode of the reply, only when the
 * reply is non-empty.
 */
package com.dorvovan.oaf.device;

import java.util.Arrays;

public class EchoInfo extends Status {
    int hash;
    public EchoInfo(byte[] status){
        super(ERROR);
        if(status.length>0){
            setStatus(Status.OK);
            hash = Arrays.hashCode(status);
        }
    }
    public int getHash() {
        return hash;
    }
}
