/*
 * Lowest write layer: setData stores the bytes, and write sends them and returns success.
 */
package oaf.datahub.aio;

public interface Writer {
    void setData(byte[] data);

    boolean write();
}
