/*
 * Parses a PIN-entry reply into a result code, a codec byte and a data block; the no-argument
 * constructor and setters fill one by hand instead.
 */
package com.dorvovan.oaf.peripheral;

import android.util.Log;

import com.dorvovan.util.ByteUtils;

public class ResultInputPIN {
    private int result;
    private int codec;
    private byte[] data;

    public ResultInputPIN() {

    }

    public ResultInputPIN(byte[] data) {
        init(data);
    }

    private void init(byte[] data) {
        // Fewer than two bytes leaves every field at its default, and exactly two leaves data
        // null.
        if (data.length >= 2) {
            result = data[0];
            codec = data[1];
            if (data.length >= 3) {
                // The buffer spans all bytes after the length byte and at most the decoded length
                // is copied: {r, c, 3, x, y, z, w} with a length decoding to 3 gives x y z 0.
                byte[] buffer = new byte[data.length - 3];
                int len = ByteUtils.bytesToLength((byte) 0, data[2]);
                Log.e("len","len:"+len);
                System.arraycopy(data, 3, buffer, 0, Math.min(len, data.length - 3));
                this.data = buffer;
            }
        }
    }

    public int getCodec() {
        return codec;
    }

    public byte[] getData() {
        return data;
    }

    public int getResult() {
        return result;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
