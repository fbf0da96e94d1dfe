/*
 * Wraps a device reply whose first byte is the status: zero maps to Status.OK, any other value to
 * Status.ERROR, and an empty array throws.
 */
package com.dorvovan.oaf.device;

public class AuthInfo extends Status{
    private byte[] authdata;
    private byte[] macdata;

    public AuthInfo(byte[] status){
        super(Status.OK);
        if (status[0]==0){
            setStatus(Status.OK);
        }
        else {
            setStatus(Status.ERROR);
        }
    }

    public byte[]getAuthdata(){
        return authdata;
    }

    public byte[]getMacdata(){
        return macdata;
    }
}
