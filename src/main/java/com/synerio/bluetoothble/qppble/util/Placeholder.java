package com.synerio.bluetoothble.qppble.util;

/**
 * An empty class with no members.
 */
public class Placeholder {
}
