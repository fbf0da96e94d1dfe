/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a link error.
 */
package org.scf4a;

public class EventError {
    private final Event.ErrorCode errorCode;

    public EventError(Event.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Event.ErrorCode getErrorCode() {
        return errorCode;
    }
}
