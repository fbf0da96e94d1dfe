/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the kinds of frame written.
 */
package org.scf4a;

public class EventWrite {
    public enum TYPE { Data, Ack }
}
