/*
 * Base class for result events. It holds a numeric code, only SUCCESS_CODE (0) counts as success,
 * and the no-argument constructor starts out successful.
 */
package com.dorvovan.libpboc;

public class ResultBase {
    public static int SUCCESS_CODE = 0;
    public static int FAILURE_CODE = 1;

    private int code;

    public ResultBase() {
        code = SUCCESS_CODE;
    }

    public ResultBase(int code) {
        this.code = code;
    }

    public boolean isSuccess(){
        return (code == SUCCESS_CODE);
    }
}
