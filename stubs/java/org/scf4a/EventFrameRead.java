/*
 * Replacement of the outside connection library org.scf4a, which can't be had: one whole frame, reassembled by FrameReader (not an EventRead, which FrameReader reads).
 */
package org.scf4a;

public class EventFrameRead {
    private final byte[] data;

    public EventFrameRead(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
