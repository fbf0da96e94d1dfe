/*
 * Eager singleton that turns each device request into a HeaderBodyPair, made of a two-byte command
 * code from PackageUtils and a body, and posts it on the EventBus for whatever subscriber frames
 * and sends it. Query requests send an empty body. startOta bypasses the bus and hands the text to
 * OtaManager.
 */
package oaf.datahub.protocol;

import de.greenrobot.event.EventBus;

import android.util.Log;

import com.dorvovan.util.ByteUtils;

import oaf.datahub.aio.OtaManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageSender {
    private static PackageSender instance = new PackageSender();
    private Logger logger;

    private PackageSender() {
        logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
    }

    public static PackageSender getInstance() {
        return instance;
    }

    private void dispatch(byte[] header, byte[] body) {
        EventBus.getDefault().post(new HeaderBodyPair(header, body));
    }

    public void sendText(String msg) {
        // getBytes() uses the platform default charset, so non-ASCII text can encode differently
        // across devices.
        dispatch(PackageUtils.SET_SN_CMD, msg.getBytes());
    }

    public void sendData(byte[] data) {
        dispatch(PackageUtils.SEND_DATA_CMD, data);
    }

    public void requestDeviceInfo() {
        dispatch(PackageUtils.GET_DEVICE_INFO_CMD, new byte[0]);
    }

    // the argument is not used; a fixed identifier is sent
    public void authenticate(String appId) {
        byte[] data = ByteUtils.stringToBytes("XGDPOS-K100");
        // Logs the hex dump through Android's log at error level in addition to sending it.
        Log.e("Auth", ByteUtils.toHexDump(data));
        dispatch(PackageUtils.AUTH_CMD, data);
    }

    public void requestHwVersion() {
        dispatch(PackageUtils.GET_HW_VERSION_CMD, new byte[0]);
    }

    public void startOta(String plain) {
        OtaManager.getInstance().startOta(plain);
    }

    public void requestBattery() {
        dispatch(PackageUtils.GET_BATTERY_CMD, new byte[0]);
    }

    public void requestDateTime() {
        dispatch(PackageUtils.GET_DATE_TIME_CMD, new byte[0]);
    }
}
