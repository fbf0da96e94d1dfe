/*
 * Carries a command sent to the device together with the reply bytes received for it.
 * ProtocolEventHandler reads these.
 */
package oaf.datahub.protocol;

public class RequestResponsePair {

    private byte[] request;
    private byte[] response;

    public RequestResponsePair(byte[] request, byte[] response) {
        this.request = request;
        this.response = response;
    }

    /**
     * The handler treats the first two bytes of this array as the command identifier.
     */
    public byte[] getRequest() {
        return request;
    }

    public byte[] getResponse() {
        return response;
    }
}
