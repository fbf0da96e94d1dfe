package com.dorvovan.oaf.card;

/**
 * error information
 */
public class CheckCardError {
    /**
     * user cancelled
     */
    public static final int CANCELED = 0;

    /**
     * timeout
     */
    public static final int TIMEOUT = 0x10;

    /**
     * read card fail
     */
    public static final int READ_ERROR = 0x11;

    /**
     * unknown key
     */
    public static final int KEY_UNKNOW = 0x21;

    /**
     * other errors
     */
    public static final int OTHERS = 0x31;

    private byte code;

    /**
     * The code is kept as a byte. Every listed constant fits in one byte, so compare with
     * getCode() directly.
     */
    public CheckCardError(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
