/*
 * Holds a name array of up to 10 bytes, data and key arrays of up to 32 bytes each, and key index
 * and key type bytes. The byte-array setters copy into arrays created with the object. The getters
 * return those same arrays, so a caller's writes to a returned array change this object.
 */
package com.obmelio.ddiinterface.model;

public class CertInfo {
    private byte[] certName = new byte[10];
    byte keyIndex;
    byte keyType;
    private byte[] certData = new byte[32];
    private byte[] certKey = new byte[32];
    private byte[] certSign;

    /**
     * Loop counter shared by the copy setters; each one resets it to 0 before copying.
     */
    private int index;

    /**
     * Both byte setters always return 0, as do the array setters.
     */
    public int setKeyIndex( byte keyIndex) {this.keyIndex = keyIndex;return 0;}
    public int setKeyType( byte keyType) {this.keyType = keyType;return 0;}

    /**
     * Copies at most 10 bytes of the name; a null array throws.
     */
    public int setCertName(byte[] CertName) {
        System.err.println("CertName.length: " + CertName.length + "\n");
        index = 0;
        while ( index < CertName.length && index < 10) {
            this.certName[index] = CertName[index];
            index ++;
        }
        return 0;
    }

    public byte[] getCertName() {
        return certName;
    }

    /**
     * Copies min(length, 32) bytes; a 5-byte input changes bytes 0 to 4 and leaves bytes 5 to 31
     * as earlier calls left them. A null array throws.
     */
    public int setCertData( byte[] CertData) {
        index = 0;
        while ( index < CertData.length && index < 32) {
            this.certData[index] = CertData[index];
            index ++;
        }
        return 0;
    }

    public byte[] getCertData() {
        return certData;
    }

    /**
     * Same 32-byte limit as setCertData: longer keys are cut and shorter ones leave the tail
     * unchanged.
     */
    public int setCertKey( byte[] key) {
        index = 0;
        while ( index < key.length && index < 32) {
            this.certKey[index] = key[index];
            index ++;
        }
        return 0;
    }

    public byte[] getCertKey() {
        return certKey;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte[] getCertSign() {
        return certSign;
    }
}
