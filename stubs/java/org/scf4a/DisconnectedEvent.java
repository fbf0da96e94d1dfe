/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the link is down; also an EventError, so the link layer tears down.
 */
package org.scf4a;

public class DisconnectedEvent extends EventError {
    public DisconnectedEvent(Event.ErrorCode errorCode) {
        super(errorCode);
    }
}
