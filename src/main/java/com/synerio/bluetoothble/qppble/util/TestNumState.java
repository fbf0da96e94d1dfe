/*
 * Holds one shared test count behind synchronized accessors and logs each value set at debug
 * level.
 */
package com.synerio.bluetoothble.qppble.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNumState {

    private Logger logger = LoggerFactory
            .getLogger(getClass().getSimpleName());

    private static TestNumState instance = new TestNumState();

    /**
     * Stored apart from CardData's test count; setting one does not change the other.
     */
    private int testNum;

    private TestNumState() {
    }

    public static TestNumState getInstance() {
        return instance;
    }

    public synchronized void setTestNum(int testNum) {
        logger.debug("setmTestNum:{}", testNum);
        this.testNum = testNum;
    }

    public synchronized int getTestNum() {
        return testNum;
    }

}
