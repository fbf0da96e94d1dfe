/*
 * Replacement of the outside connection library org.scf4a, which can't be had: asks for a BLE scan.
 */
package org.scf4a;

public class StartScanEvent {
}
