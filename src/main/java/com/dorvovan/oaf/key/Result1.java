package com.dorvovan.oaf.key;

/**
 * @ClassName: Result1
 * @Function: 主密钥管理，返回结果API
 */
public class Result1 {
    /**
     * 执行状态
     */
    public int state;

    public Result1(byte[] data) {
        super();
        // data must be non-empty; bytes above 0x7F give a negative state.
        this.state = data[0];
    }

    /**
     * 获取执行状态
     *
     * @return 执行状态
     */
    public int getState() {
        return state;
    }
}
