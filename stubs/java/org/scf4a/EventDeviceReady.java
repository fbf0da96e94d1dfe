/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the terminal answers the protocol.
 */
package org.scf4a;

public class EventDeviceReady {
    private final String name;
    private final String address;

    public EventDeviceReady(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
