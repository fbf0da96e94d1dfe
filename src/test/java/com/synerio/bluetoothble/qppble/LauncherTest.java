/*
 * Starts the app through its launcher intent and checks that the first screen copies a bundled
 * asset, byte for byte, into external storage.
 */
package com.synerio.bluetoothble.qppble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.synerio.bluetoothble.qppble.activity.MainActivityTemp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsAndCopiesTheBundledFirmware() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The package's launch intent must name MainActivityTemp, otherwise the test fails before
        // the activity is built.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertTrue(launch.getComponent().getClassName().endsWith(".activity.MainActivityTemp"));
        Activity a = Robolectric.buildActivity(MainActivityTemp.class, launch).setup().get();

        File copy = new File(Environment.getExternalStorageDirectory(), "V600000160419108_en.bin");
        // The copy can appear after setup returns, so the test polls up to 200 times 10 ms, about
        // two seconds. If the file never shows up, the read below throws.
        for (int i = 0; i < 200 && !copy.exists(); i++) Thread.sleep(10);
        // The file can exist before its last bytes are written, so the extra 50 ms lets the write
        // finish before the comparison.
        Thread.sleep(50);
        try (InputStream bundled = a.getAssets().open("V600000160419108_en.bin")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }
}
