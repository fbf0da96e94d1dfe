package oaf.datahub.protocol;

/**
 * Firmware-update progress: percent 0..100, speed in bytes per second, elapsed time in seconds;
 * also holds the firmware-update result codes.
 */
public class OtaEvent {
    private final int percent;
    private final int speed;
    private final int time;

    public OtaEvent(int percent, int speed, int time) {
        this.percent = percent;
        this.speed = speed;
        this.time = time;
    }

    public int getPercent() {
        return percent;
    }

    public int getSpeed() {
        return speed;
    }

    public int getTime() {
        return time;
    }

    public enum ResultCode {
        RESULT_SUCCESS,
        RESULT_UPDATING,
        ERR_FILE_NOT_EXIST,
        ERR_NOT_CONNECT,
        ERR_NOT_SUPPORT_OTA,
        ERR_OTHER
    }
}
