package com.dorvovan.libpboc.event;

/**
 * PBOC result bytes; subscribers to {@link ByteArrayHolder} receive it too.
 */
public class PbocDataEvent extends ByteArrayHolder {

    /**
     * Adds no state; the bytes go to the ByteArrayHolder constructor as given.
     */
    public PbocDataEvent(byte[] bytes) {
        super(bytes);
    }
}
