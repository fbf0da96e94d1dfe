/*
 * Holds a single integer status that is fixed when the object is constructed.
 */
package com.dorvovan.oaf.device;

public class BtOp {
    private int status;
    public BtOp(int status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }

}
