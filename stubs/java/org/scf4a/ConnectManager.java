/*
 * Replacement of the outside connection library org.scf4a, which can't be had: the connection
 * state under another name; it is the ConnectionManager's.
 */
package org.scf4a;

public class ConnectManager {
    public static ConnectionManager getInstance() {
        return ConnectionManager.getInstance();
    }
}
