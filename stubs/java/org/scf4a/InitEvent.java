/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the SmartPOS link is up.
 */
package org.scf4a;

public class InitEvent {
}
