/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the terminal acknowledged a frame.
 */
package org.scf4a;

public class EventAckReceived {
}
