/*
 * Holds single-byte fields for type, subtype, flags, channel, priority, retries and checksum, plus
 * a 10-byte data array. Every setter returns 0.
 */
package com.obmelio.ddiinterface.model;

public class Packet {
    /**
     * Loop counter for setData; reset to 0 on each call.
     */
    private	int	index;
    private	byte type;
    private	byte subtype;
    private	byte flags;
    private	byte channel;
    private	byte priority;
    private	byte retries;
    /**
     * Fixed 10-byte array; a 4-byte setData input changes bytes 0 to 3 and leaves bytes 4 to 9 as
     * they were.
     */
    private	byte[] data = new byte[10];
    private	byte checksum;

    public int setType(byte type) {this.type = type;return 0;}
    public int setSubtype(byte subtype) {this.subtype = subtype;return 0;}
    public int setFlags(byte flags) {this.flags = flags;return 0;}
    public int setChannel(byte channel) {this.channel = channel;return 0;}
    public int setPriority(byte priority) {this.priority = priority;return 0;}
    public int setRetries(byte retries) {this.retries = retries;return 0;}
    public int setChecksum(byte checksum) {this.checksum = checksum;return 0;}

    /**
     * Copies at most 10 bytes into the existing data array; longer input is cut at 10, and a null
     * input throws.
     */
    public int setData(byte[] data) {
        index = 0;
        while (index < data.length && index < 10) {
            this.data[index] = data[index];
            index ++;
        }
        return 0;
    }

    public byte getType() {
        return type;
    }
    public byte getSubtype() {
        return subtype;
    }
    public byte getFlags() {
        return flags;
    }
    public byte getChannel() {
        return channel;
    }
    public byte getPriority() {
        return priority;
    }
    public byte getRetries() {
        return retries;
    }
    /**
     * Returns the internal array itself, so writes through it change this packet.
     */
    public byte[] getData() {
        return data;
    }
    public byte getChecksum() {
        return checksum;
    }
}
