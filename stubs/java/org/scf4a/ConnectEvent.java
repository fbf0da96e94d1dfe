/*
 * Replacement of the outside connection library org.scf4a, which can't be had: asks to connect, under its other name.
 */
package org.scf4a;

public class ConnectEvent extends ConnectRequestEvent {
    public ConnectEvent(String mac, Event.ConnectType type, boolean ble) {
        super(mac, type, ble);
    }
}
