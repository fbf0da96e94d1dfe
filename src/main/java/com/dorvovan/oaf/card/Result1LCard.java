/*
 * Pairs an integer result with an INSTRUCTION, either closing card reading or setting POS terminal
 * data; both are fixed at construction.
 */
package com.dorvovan.oaf.card;

public class Result1LCard {

    private INSTRUCTION instruction;
    private int result;

    public Result1LCard(int result, INSTRUCTION instruction) {
        this.instruction = instruction;
        this.result = result;
    }

    public INSTRUCTION getInstruction() {
        return instruction;
    }

    public int getResult() {
        return result;
    }

    public enum INSTRUCTION {
        /**
         * close reading card
         */
        CLOSE_CHECKCARD,
        /**
         * set POS terminal data
         */
        SET_POSTEMINAL
    }
}
