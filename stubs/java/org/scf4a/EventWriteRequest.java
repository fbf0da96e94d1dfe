/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a frame for the L2 writer, as Session posts it.
 */
package org.scf4a;

public class EventWriteRequest extends WriteRequest {
    public EventWriteRequest(byte[] data, EventWrite.TYPE type) {
        super(data, type);
    }
}
