/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the terminal is connected and ready.
 */
package org.scf4a;

public class ConnectedEvent {
}
