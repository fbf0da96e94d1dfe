/*
 * Adds a record payload and a type to the tag-only GetRecord request; the type is stored as given,
 * with TYPE_OFFLINE 1 and TYPE_ONLINE 2 defined for it.
 */
package com.dorvovan.oaf.other;

public class WriteRecord extends GetRecord {
    private byte[] record;
    private int type;
    public static final int TYPE_ONLINE = 2;
    public static final int TYPE_OFFLINE = 1;

    public WriteRecord(String tag, int type, byte[] record) {
        super(tag);
        this.type = type;
        this.record = record;
    }

    public byte[] getRecord() {
        return record;
    }

    public int getType() {
        return type;
    }
}
