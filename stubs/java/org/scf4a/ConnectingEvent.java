/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a connect has started.
 */
package org.scf4a;

public class ConnectingEvent {
}
