/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a whole frame failed.
 */
package org.scf4a;

public class EventWriteFail {
}
