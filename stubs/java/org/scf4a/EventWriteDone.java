/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a whole frame written.
 */
package org.scf4a;

public class EventWriteDone {
    public final EventWrite.TYPE type;

    public EventWriteDone(EventWrite.TYPE type) {
        this.type = type;
    }
}
