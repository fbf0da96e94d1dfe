/*
 * Splits a 32-byte key-check response into four 8-byte values, in order tek1, tek2, tdk, tek0, and
 * logs each one in hex.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckKeyResult {
    /**
     * Each array is preallocated, so a response of any length other than 32 leaves all four as
     * eight zero bytes rather than null.
     */
    private byte[] enc_tek1 = new byte[8];
    private byte[] enc_tek2 = new byte[8];
    private byte[] enc_tdk = new byte[8];
    private byte[] enc_tek0 = new byte[8];
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    public CheckKeyResult(byte[] data) {
        super();
        this.init(data);
    }

    private void init(byte[] data) {
        // Logging reads data.length first, so a null response fails here.
        logger.debug("checkkey length, result: {},{}", data.length, ByteUtils.toHexString(data));
        int len = data.length;
        // Only an exact 32-byte response is split; shorter or longer input is ignored without
        // error.
        if (len == 32) {
            System.arraycopy(data, 0, this.enc_tek1, 0, 8);
            logger.debug("enc_tek1: {}", ByteUtils.toHexString(this.enc_tek1));
            System.arraycopy(data, 8, this.enc_tek2, 0, 8);
            logger.debug("enc_tek2: {}", ByteUtils.toHexString(this.enc_tek2));
            System.arraycopy(data, 16, this.enc_tdk, 0, 8);
            logger.debug("enc_tdk: {}", ByteUtils.toHexString(this.enc_tdk));
            System.arraycopy(data, 24, this.enc_tek0, 0, 8);
            logger.debug("enc_tek0: {}", ByteUtils.toHexString(this.enc_tek0));
        }
    }

    public byte[] getEnc_tdk() {
        return enc_tdk;
    }

    public byte[] getEnc_tek0() {
        return enc_tek0;
    }

    public byte[] getEnc_tek1() {
        return enc_tek1;
    }

    public byte[] getEnc_tek2() {
        return enc_tek2;
    }

}
