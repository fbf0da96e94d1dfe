/*
 * Parses one record from a reply buffer: byte 0 is the total, byte 1 this record's index, bytes
 * 2–3 a length decoded by ByteUtils.bytesToLength, and the record bytes follow from offset 4.
 */
package com.dorvovan.oaf.other;

import com.dorvovan.util.ByteUtils;

public class ResultRecord {

    private byte[] record;
    private int index;
    private int total;

    public ResultRecord(byte[] data) {
        init(data);
    }

    private void init(byte[] data) {
        total = data[0];
        index = data[1];
        int size = ByteUtils.bytesToLength(data[2], data[3]);
        byte[] buffer = new byte[size];
        // Throws if data holds fewer than 4 + size bytes.
        System.arraycopy(data, 4, buffer, 0, size);
        record = buffer;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getRecord() {
        return record;
    }

    public int getTotal() {
        return total;
    }
}
