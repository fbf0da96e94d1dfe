/*
 * Holds a header byte array and a body byte array together, keeping the references it is given.
 */
package oaf.datahub.protocol;

public class HeaderBodyPair {

    private byte[] header;
    private byte[] body;

    public HeaderBodyPair(byte[] header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }
}
