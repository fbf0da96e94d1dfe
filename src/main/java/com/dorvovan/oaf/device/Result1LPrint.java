/*
 * Pairs an int result with the printer step that produced it. The step is one of the INSTRUCTION
 * values, which run from initialization and state queries through paper, spacing and concentration
 * settings to content setting and starting the print.
 */
package com.dorvovan.oaf.device;

public class Result1LPrint {
    private INSTRUCTION instruction;
    private int result;

    public Result1LPrint(int result,INSTRUCTION inst){
        instruction =inst;
        this.result = result;
    }

    public int getResult(){
        return result;
    }

    public INSTRUCTION getInstruction(){
        return  instruction;
    }
    public enum INSTRUCTION {
         PRINT_INIT,
         PRINT_STATE,
         PRINT_MOVING_PAPER,
         PRINT_WRITE_CONTENT,
         PRINT_SET_SPACING_OFLINE,
         PRINT_SET_CONCENTRATION,
         PRINT_START_PRINT,
         PRINT_SET_TEXT_CONTENT,
         PRINT_SET_BITMAP_CONTENT
    }
}
