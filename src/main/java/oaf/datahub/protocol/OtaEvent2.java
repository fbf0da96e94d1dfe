package oaf.datahub.protocol;

/**
 * Firmware-update progress: percent 0..100, speed in bytes per second, elapsed time in seconds.
 */
public class OtaEvent2 {
    private final int percent;
    private final int speed;
    private final int time;

    public OtaEvent2(int percent, int speed, int time) {
        this.percent = percent;
        this.speed = speed;
        this.time = time;
    }

    public int getPercent() {
        return percent;
    }

    /** Same as {@link #getPercent()}, under the name some screens call. */
    public int getPersent() {
        return percent;
    }

    public int getSpeed() {
        return speed;
    }

    public int getTime() {
        return time;
    }
}
