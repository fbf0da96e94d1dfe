/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a frame for the L2 writer.
 */
package org.scf4a;

public class WriteRequest {
    public final byte[] data;
    public final EventWrite.TYPE type;

    public WriteRequest(byte[] data, EventWrite.TYPE type) {
        this.data = data;
        this.type = type;
    }
}
