/*
 * Host stand-in: Robolectric's UsbDeviceConnection, a USB cable to the stand-in terminal. Bulk
 * OUT transfers reach the terminal; bulk IN transfers return its answers, one frame a transfer
 * (-1 when none comes within the timeout).
 */
package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowTerminalUsbConnection {
    private final LinkedBlockingDeque<byte[]> fromTerminal = new LinkedBlockingDeque<>();
    private volatile boolean open = true;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        open = false;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Terminal t = Terminal.attached;
        if (!open || t == null || !t.usbPlugged) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            t.pushTo(f -> Radio.later(15, () -> fromTerminal.add(f))); // answers given later
            List<byte[]> answers = t.receive(Arrays.copyOf(buffer, length));
            // the terminal takes a moment before it answers
            Radio.later(15, () -> fromTerminal.addAll(answers));
            return length;
        }
        try {
            // A timeout of 0 gives -1 at once here when nothing waits; Android treats 0 as no
            // limit.
            byte[] chunk = fromTerminal.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null) return -1;
            int n = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, 0, n);
            if (n < chunk.length) fromTerminal.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
