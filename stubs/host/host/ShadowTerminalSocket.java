/*
 * Host stand-in: Robolectric's BluetoothSocket, an RFCOMM link to the attached stand-in terminal.
 * What the app writes reaches the terminal; each of its answers is one read. Each
 * createRfcommSocketToServiceRecord hands out a socket of its own (Robolectric's shares one), so a
 * closed link never ends a later one.
 */
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Unlike Android's socket, connect opens no link: it succeeds whenever a terminal is attached,
 * whatever the device or UUID, and reads take the terminal's answers from a queue.
 */
@Implements(BluetoothSocket.class)
public class ShadowTerminalSocket {
    private static final byte[] CLOSED = new byte[0];
    private final LinkedBlockingDeque<byte[]> fromTerminal = new LinkedBlockingDeque<>();
    private volatile Terminal terminal;

    @Implementation
    protected void connect() throws IOException {
        terminal = Terminal.attached;
        if (terminal == null) throw new IOException("no terminal in reach");
    }

    @Implementation
    protected boolean isConnected() {
        return terminal != null;
    }

    @Implementation
    protected void close() {
        terminal = null;
        fromTerminal.add(CLOSED);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Terminal t = terminal;
                if (t == null) throw new IOException("socket closed");
                t.pushTo(f -> Radio.later(15, () -> fromTerminal.add(f))); // answers given later
                List<byte[]> answers = t.receive(Arrays.copyOfRange(b, off, off + len));
                // the terminal takes a moment before it answers
                Radio.later(15, () -> fromTerminal.addAll(answers));
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    byte[] chunk = fromTerminal.take();
                    if (chunk == CLOSED) {
                        fromTerminal.addFirst(CLOSED);
                        return -1;
                    }
                    // One read never joins two answer frames, as a byte stream may; whatever
                    // exceeds len goes back to the front of the queue.
                    int n = Math.min(len, chunk.length);
                    System.arraycopy(chunk, 0, b, off, n);
                    if (n < chunk.length) fromTerminal.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
                    return n;
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    /** A new socket for each RFCOMM connect. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }
}
