/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the signal strength read from the terminal.
 */
package org.scf4a;

public class RssiEvent {
    private final int rssi;

    public RssiEvent(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
