/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the SPP socket is open.
 */
package org.scf4a;

import java.io.OutputStream;

public class EventStreamConnected {
    private final OutputStream outputStream;

    public EventStreamConnected(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
