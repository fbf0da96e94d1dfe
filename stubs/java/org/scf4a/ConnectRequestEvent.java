/*
 * Replacement of the outside connection library org.scf4a, which can't be had: asks to connect: over USB with no arguments, else to the device at
 * mac (ble: true for BLE, false for SPP, as the type says).
 */
package org.scf4a;

public class ConnectRequestEvent {
    private final String mac;
    private final Event.ConnectType type;
    private final boolean autoConnect;

    public ConnectRequestEvent() {
        this(null, Event.ConnectType.USB, false, false);
    }

    public ConnectRequestEvent(String mac, Event.ConnectType type, boolean ble) {
        this(mac, type, ble, false);
    }

    public ConnectRequestEvent(String mac, Event.ConnectType type, boolean ble, boolean autoConnect) {
        this.mac = mac;
        this.type = type;
        this.autoConnect = autoConnect;
    }

    public String getMac() {
        return mac;
    }

    public Event.ConnectType getType() {
        return type;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }
}
