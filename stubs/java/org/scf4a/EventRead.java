/*
 * Replacement of the outside connection library org.scf4a, which can't be had: bytes received from the terminal, in chunks of any size.
 */
package org.scf4a;

public class EventRead {
    private final byte[] data;

    public EventRead(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
