/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the gap between two frames.
 */
package org.scf4a;

public class EventGapTime {
    private final int gapTime;

    public EventGapTime(int gapTime) {
        this.gapTime = gapTime;
    }

    public int getGapTime() {
        return gapTime;
    }
}
