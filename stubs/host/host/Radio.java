/*
 * Host stand-in: the air between the app and the stand-in terminal. Delivers the terminal's
 * Bluetooth callbacks one at a time, in order, off the caller's thread, as a phone's stack does.
 */
package host;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Radio {
    private static final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "terminal-radio");
        t.setDaemon(true);
        return t;
    });

    private Radio() {
    }

    static void send(Runnable r) {
        later(0, r);
    }

    static void later(int ms, Runnable r) {
        air.schedule(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }
}
