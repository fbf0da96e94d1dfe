/*
 * Parses a firmware update reply of at least 23 bytes in the constructor: byte 0 is the state,
 * bytes 1 and 2 form the response code, and bytes 3 to 22 are copied as the 20-byte content.
 */
package com.dorvovan.oaf.device;

import com.dorvovan.common.ByteUtils;

public class ResultUpdateAppFirmware {
    private int respondState;//表示状态，00：更新成功，01：更新失败，其他：网络异常
    private String respondCode;//错误码
    private byte[] content; //表示更新信息, 更新失败返回20个字节错误说明，更新成功，byte0最高位，表示FIRM是否有效，1从APP更新，0：网更

    public ResultUpdateAppFirmware(byte[] result) {
        init(result);
    }

    private void init(byte[] result) {

        // The state byte is sign-extended into the int, so a byte of 0xFF reads as -1 rather than
        // 255.
        this.respondState = result[0];
        byte[] codes = new byte[2];
        codes[0] = result[1];
        codes[1] = result[2];
        // The two code bytes are converted together with bytesToString.
        this.respondCode = ByteUtils.bytesToString(codes);
        byte[] contentBytes = new byte[20];
        System.arraycopy(result,3,contentBytes,0,20);
        this.content = contentBytes;
    }

    public byte[] getContent() {
        return content;
    }

    public String getRespondCode() {
        return respondCode;
    }

    public int getRespondState() {
        return respondState;
    }
}
