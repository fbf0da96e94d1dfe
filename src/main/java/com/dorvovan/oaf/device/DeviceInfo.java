package com.dorvovan.oaf.device;

import com.dorvovan.common.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * 设备上所有版本信息类
 */
public class DeviceInfo extends Status {

    //终端是否个性化
    //0 - 已个性化,1 - 未个性化
    private Boolean personalized;
    //当前设备硬件配置信息
    // bit0-磁道类型 1-ANSIIS2/ISOTR2 0-ANSIIS1/ISOTR1
    // bit1-磁道加密类型 1-DES3, 0-DES
    // bit2-是否支持明文磁道 1-支持明文磁道0-不支持明文磁道
    // bit3-是否使用安全芯片 1-使用安全芯片0-不使用安全芯片
    // bit4-终端主密钥类型 1-HSM主密钥0-业务主密钥
    // bit5-是否授权软件 1-授权0-未授权
    // bit6:
    // 设备授权模式 1-没锁定模式0-标准模式
    // bit7:
    // 统一使用DUKPT明文支持模式0-不关心(使用DUKPT磁道在 ISO1/2 卡号连续0时,将导致卡号和二磁道错乱)
    // 1-输出明文(将使用c3命令读取卡号数据,不使用ISO1/2拼接能力)
    private String deviceConfig;
    //终端sn号
    private String sn;
    //当前应用版本
    private String appVersion;
    //当前中间件版本
    private String firmwareVersion;
    //当前boot固件版本
    private String bootVersion;
    //只有6个或者8个字节
    private String terminalNum;
    //的三方CA的配置状态
    private int theThirdCAConfig;
    //的三方CA的序列号，
    private String theThirdCASN;
    //b 个性化密钥类型 0x01 表示DES 0x02 表示DUKPT
    private int encryKeyType;
    //① 公钥(8byte)与②私钥(8byte)的异或校验码(8byte)
    private String randomNum;

    /**
     * Parses a fixed layout of at least 116 bytes: flag, config byte, sn 16, app 20, firmware 20,
     * boot 20, terminal 8, CA config 1, CA serial 20, key type 1, check 8.
     */
    public DeviceInfo(byte[] result) {
        // A first byte of 0 means personalized, matching the 0/1 note above.
        this.personalized = result[0] == 0;

        // The single config byte is converted with byteToBits; its bits are listed above.
        this.deviceConfig = ByteUtils.byteToBits(result[1]);

        byte[] snbuf = new byte[16];
        // fwbuf is reused for each 20-byte field; each copy overwrites all 20 bytes before it is
        // read.
        byte[] fwbuf = new byte[20];
        byte[] termbuf = new byte[8];
        System.arraycopy(result, 2, snbuf, 0, 16);
        try {
            sn = new String(snbuf, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, 18, fwbuf, 0, 20);
        try {
            appVersion = new String(fwbuf, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, 38, fwbuf, 0, 20);
        try {
            firmwareVersion = new String(fwbuf, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, 58, fwbuf, 0, 20);
        try {
            bootVersion = new String(fwbuf, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, 78, termbuf, 0, 8);
        // The terminal number and CA serial go through bytesToString and the check value through
        // toHexString, not a UTF-8 decode like the version strings.
        terminalNum = ByteUtils.bytesToString(termbuf);
        theThirdCAConfig = result[86];
        System.arraycopy(result, 87, fwbuf, 0, 20);
        theThirdCASN = ByteUtils.bytesToString(fwbuf);
        encryKeyType = result[107];
        System.arraycopy(result, 108, termbuf, 0, 8);
        randomNum = ByteUtils.toHexString(termbuf);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    public String getDeviceConfig() {
        return deviceConfig;
    }

    public int getEncryKeyType() {
        return encryKeyType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public Boolean getPersonalized() {
        return personalized;
    }

    public String getRandomNum() {
        return randomNum;
    }

    public String getSn() {
        return sn;
    }

    public String getTerminalNum() {
        return terminalNum;
    }

    public int getTheThirdCAConfig() {
        return theThirdCAConfig;
    }

    public String getTheThirdCASN() {
        return theThirdCASN;
    }


}
