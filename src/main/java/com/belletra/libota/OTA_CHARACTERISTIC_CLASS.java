package com.belletra.libota;

import java.util.UUID;

/**
 * UUIDs of the terminal's OTA GATT service and its two characteristics.
 */
public final class OTA_CHARACTERISTIC_CLASS {
    /**
     * Same value as OtaConstants.OTA_SERVICE_UUID, so both names look up the same GATT service.
     */
    public static final UUID SERVICE_UUID = OtaConstants.OTA_SERVICE_UUID;
    /** The device notifies progress and the final result here. */
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /** The app writes the start header and the file here. */
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * Holds only constants and is never instantiated.
     */
    private OTA_CHARACTERISTIC_CLASS() {
    }
}
