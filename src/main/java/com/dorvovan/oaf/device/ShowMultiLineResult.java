package com.dorvovan.oaf.device;

/**
 *
 * 大字体，多行显示，结果
 *
 */

public class ShowMultiLineResult {
    /**
     * Set only by the constructor, so a result never changes after creation.
     */
    private boolean ok;

    /**
     * 大字体，多行显示，结果
     *
     * @param isOk 是否执行成功
     */
    public ShowMultiLineResult(boolean isOk) {
        ok = isOk;
    }

    /**
     * 是否执行成功
     * @return 成功为true
     */
    public boolean isOK() {
        return ok;
    }

}
