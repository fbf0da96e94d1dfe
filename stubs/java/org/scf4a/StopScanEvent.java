/*
 * Replacement of the outside connection library org.scf4a, which can't be had: asks to stop the scan.
 */
package org.scf4a;

public class StopScanEvent {
}
