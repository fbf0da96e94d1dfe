/*
 * Writer that sends its stored bytes to a USB device in one bulk transfer on the configured OUT
 * endpoint. It reports the result on the EventBus as L0WriteDone or L0WriteFail, posted before
 * write returns. setConnection and setOutEndpoint must both have been called before write;
 * otherwise write posts L0WriteFail and returns false.
 */
package oaf.datahub.aio;

import de.greenrobot.event.EventBus;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.dorvovan.util.ByteUtils;

import org.scf4a.L0WriteDone;
import org.scf4a.L0WriteFail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbWriter implements Writer {
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private byte[] data;
    private Logger logger;

    public UsbWriter() {
        outEndpoint = null;
        connection = null;
        logger = LoggerFactory.getLogger("aio.write.l0.stream");
    }

    public void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
        logger.info("connection = {} ", connection);
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
        logger.info("outEndpoint ", outEndpoint);
    }

    @Override
    public void setData(byte[] b) {
        data = b;
        logger.info("post data = {} ", ByteUtils.toHexString(data));
    }

    /**
     * The returned flag matches the posted event; L1NextAction uses it only for logging.
     */
    @Override
    public boolean write() {
        boolean succ = false;

        // If setData was never called, data.length throws inside the try and is reported as
        // L0WriteFail.
        if (connection != null && outEndpoint != null) {
            try {
                // A 50 ms timeout. A short or negative count is reported as a failed transfer.
                int out = connection.bulkTransfer(outEndpoint, data, data.length, 50);
                logger.info("out length = {} ", out);
                succ = out == data.length;
                EventBus.getDefault().post(succ ? new L0WriteDone() : new L0WriteFail());
            } catch (Exception e) {
                logger.error("USBWriteL0", e);
                EventBus.getDefault().post(new L0WriteFail());
            }
        } else {
            EventBus.getDefault().post(new L0WriteFail());
        }

        return succ;
    }
}
