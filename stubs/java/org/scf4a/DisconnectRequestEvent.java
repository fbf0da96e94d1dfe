/*
 * Replacement of the outside connection library org.scf4a, which can't be had: asks to disconnect: over USB with no arguments.
 */
package org.scf4a;

public class DisconnectRequestEvent {
    private final Event.ConnectType type;

    public DisconnectRequestEvent() {
        this(Event.ConnectType.USB);
    }

    public DisconnectRequestEvent(Event.ConnectType type) {
        this.type = type;
    }

    public Event.ConnectType getType() {
        return type;
    }
}
