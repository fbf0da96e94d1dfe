/*
 * Replacement of the outside connection library org.scf4a, which can't be had: asks the L2 writer to drop the frame it writes.
 */
package org.scf4a;

public class CancelWrite {
}
