package com.synerio.bluetoothble.qppble.util;

/**
 * Event that starts the IC card auto test cycle; CheckCardHandler posts it after a delay.
 */
public class TestStartEvent {
}
