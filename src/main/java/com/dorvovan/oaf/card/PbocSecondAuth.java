package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * IC Card 2nd authorization
 */
public class PbocSecondAuth {

    private String authorizationResponse = "3030";
    private final String authorizationResponseTag = "8a";

    private String authorizationCode = "";
    private final String authorizationCodeTag = "89";

    private String script1 = "";
    private final String scriptTag1 = "71";

    private String script2 = "";
    private final String scriptTag2 = "72";

    private String authenticate = "0012910AB8FFD0E6C054917E3030";
    private final String authenticateTag = "91";

    public PbocSecondAuth() {

    }

    public String getAuthenticate() {
        return authenticate;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getAuthorizationResponse() {
        return authorizationResponse;
    }

    public String getScript1() {
        return script1;
    }

    public String getScript2() {
        return script2;
    }

    /**
     * The authorization response (tag 8a) is always written. Tag 89 is added only when
     * authorizationCode is non-empty, and tags 71 and 72 only when script 1 or 2 is set.
     */
    public byte[] getTLVData() {
        int offset = 0;
        int len = 0;
        byte[] datas = new byte[1024];
        byte[] tag = ByteUtils.hexToBytes(authorizationResponseTag);
        byte[] temp = ByteUtils.hexToBytes(authorizationResponse);

        System.arraycopy(tag, 0, datas, offset, tag.length);
        offset += tag.length;

        datas[offset++] = (byte) temp.length;
        System.arraycopy(temp, 0, datas, offset, temp.length);
        offset += temp.length;

        if (!authorizationCode.equals("")) {
            tag = ByteUtils.hexToBytes(authorizationCodeTag);
            temp = ByteUtils.hexToBytes(authorizationCode);
            System.arraycopy(tag, 0, datas, offset, tag.length);
            offset += tag.length;

            // A one-byte length caps each value at 255 bytes.
            datas[offset++] = (byte) temp.length;
            System.arraycopy(temp, 0, datas, offset, temp.length);
            offset += temp.length;
        }

        // authenticate is appended as-is, with no tag or length added here, so its string must
        // already carry its own header bytes.
        temp = ByteUtils.hexToBytes(authenticate);
        System.arraycopy(temp, 0, datas, offset, temp.length);
        offset += temp.length;

        // Issuer scripts 1 and 2 follow under tags 71 and 72 when set.
        String[][] scripts = {{scriptTag1, script1}, {scriptTag2, script2}};
        for (String[] script : scripts) {
            if (!script[1].equals("")) {
                temp = ByteUtils.buildTlv(script[0], ByteUtils.hexToBytes(script[1]));
                System.arraycopy(temp, 0, datas, offset, temp.length);
                offset += temp.length;
            }
        }
        len = offset;
        // Trimmed copy of the scratch buffer, sized to exactly the bytes written.
        byte[] send_data = new byte[len];
        System.arraycopy(datas, 0, send_data, 0, len);

        return send_data;
    }

    /**
     * Set the third party authentication data information
     * <p> note: the first four characters of the given string are dropped
     *
     * @param authenticate third party authentication data information
     */
    public void setAuthenticate(String authenticate) {
        // The setter drops the first four characters, so callers pass the value with that prefix
        // still attached. Input shorter than four characters throws
        // StringIndexOutOfBoundsException.
        this.authenticate = authenticate.substring(4);
    }

    /**
     * Set authorization response code
     *
     * @param authorizationCode authorization response code
     */
    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * Set authorization response
     *
     * @param authorizationResponse authorization response
     */
    public void setAuthorizationResponse(String authorizationResponse) {
        this.authorizationResponse = authorizationResponse;
    }

    /**
     * set script 1
     *
     * @param script1 script1
     */
    public void setScript1(String script1) {
        this.script1 = script1;
    }

    /**
     * set script 2
     *
     * @param script2 script 2
     */
    public void setScript2(String script2) {
        this.script2 = script2;
    }
}
