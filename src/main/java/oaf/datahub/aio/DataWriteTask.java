/*
 * Runnable that writes one fixed 15-byte frame to the target StreamWriter's output stream, logging
 * a hex dump first. It then reports the outcome on the EventBus: L0WriteDone when the write
 * returns, or L0WriteFail when anything in the try throws.
 */
package oaf.datahub.aio;

import de.greenrobot.event.EventBus;

import com.dorvovan.util.ByteUtils;

import org.scf4a.L0WriteDone;
import org.scf4a.L0WriteFail;

class DataWriteTask implements Runnable {
    final StreamWriter target;

    DataWriteTask(StreamWriter target) {
        this.target = target;
    }

    @Override
    public void run() {
        try {
            // fixed K200 frame carrying command {29, 8}
            byte[] cmd = new byte[]{4, 4, 4, 0, 2, 0, 0, 4, 0, 2, 29, 8, 3, 117, 107};
            target.logger.debug("send data: \n{}", ByteUtils.toHexDump(cmd));
            target.outputStream.write(cmd);
            EventBus.getDefault().post(new L0WriteDone());
        } catch (Exception e) {
            target.logger.error("write data fail");
            EventBus.getDefault().post(new L0WriteFail());
            e.printStackTrace();
        }

    }
}
