/*
 * Single no-argument action with no result, invoked through execute.
 */
package oaf.datahub.aio;

public interface Callback {
    void execute();
}
