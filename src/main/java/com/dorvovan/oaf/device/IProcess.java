package com.dorvovan.oaf.device;

/**
 * Receives the progress of a firmware or file download.
 */
public interface IProcess {

    /**
     * Takes the same UpdateProgress type as CallBackDeviceInterface.onReceiveProcess.
     */
    void updateProgress(UpdateProgress progress);
}
