/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the link's shared enums.
 */
package org.scf4a;

public class Event {
    public enum ConnectType { SPP, BLE, USB, SPI }

    public enum ErrorCode { ConnectInvokeFail, DeviceDisConnected }
}
