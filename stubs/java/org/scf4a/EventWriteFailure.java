/*
 * Replacement of the outside connection library org.scf4a, which can't be had: one low-level write failed, as the transports post it.
 */
package org.scf4a;

public class EventWriteFailure extends L0WriteFail {
}
