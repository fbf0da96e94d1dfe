/*
 * Pairs a reply payload with the request it answers, either GET_PSAMNO or GETMAC; the payload
 * array is kept exactly as passed.
 */
package com.dorvovan.oaf.device;

public class Ryx_ResultVar {

    private int length;
    private byte[] data;
    private INSTRUCTION instruction;

    public Ryx_ResultVar(byte[] data,INSTRUCTION inst) {
        instruction = inst;
        this.data = data;
    }

    public INSTRUCTION getInstruction(){
        return instruction;
    }

    public byte[] getVar() {
        return data;
    }


    public enum INSTRUCTION {
        GET_PSAMNO,
        GETMAC
    }
}
