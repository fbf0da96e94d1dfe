/*
 * Host stand-in: the start command. Boots Robolectric (the Android host this app runs on here),
 * starts the manifest's launcher and runs the commands typed on standard input (or given as
 * -Dapp.cmds="cmd;cmd;..."). See README.md for the commands.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
