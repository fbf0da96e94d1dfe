package com.belletra.libota;

import java.util.UUID;

/**
 * Firmware-update (OTA) constants: the terminal's OTA GATT service and the transfer results.
 */
public final class OtaConstants {
    /** The OTA service; a terminal without it does not support OTA. */
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");

    /**
     * Holds only constants and is never instantiated.
     */
    private OtaConstants() {
    }

    /**
     * OtaTransfer.start and queryProgress return these. From queryProgress, SUCCESS means running
     * or complete; any other value means the transfer has ended.
     */
    public enum OtaResult {
        /** Started, or (queryProgress) running or complete. */
        OTA_RESULT_SUCCESS,
        /** The file is missing, unreadable or empty. */
        OTA_RESULT_FILE_ERROR,
        /** No gatt bound. */
        OTA_RESULT_NOT_CONNECTED,
        /** The OTA service lacks the write characteristic. */
        OTA_RESULT_NOT_SUPPORTED,
        /** A write could not be queued. */
        OTA_RESULT_WRITE_FAILED,
        /** The device's final notification reports a failure, or a size or CRC mismatch. */
        OTA_RESULT_DEVICE_ERROR,
        /** No write completion and no notification for OtaTransfer.TIMEOUT_MS. */
        OTA_RESULT_TIMEOUT,
        /** queryProgress with no transfer started (or after stop). */
        OTA_RESULT_NOT_STARTED
    }
}
