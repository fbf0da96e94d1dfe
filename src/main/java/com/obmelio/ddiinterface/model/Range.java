/*
 * Exposes an int start and end through getters only.
 */
package com.obmelio.ddiinterface.model;

public class Range {
    private int start;

    private int end;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
