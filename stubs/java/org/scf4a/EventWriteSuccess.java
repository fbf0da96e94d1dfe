/*
 * Replacement of the outside connection library org.scf4a, which can't be had: one low-level write done, as the transports post it.
 */
package org.scf4a;

public class EventWriteSuccess extends L0WriteDone {
}
