/*
 * Host stand-in: Robolectric's BluetoothLeScanner, which finds the attached stand-in terminal
 * shortly after a scan starts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Unlike Android, which applies the scan filters, this reports the attached terminal, filters
 * ignored, to the callback if it is still registered when the delayed task runs.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowTerminalScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        Terminal t = Terminal.attached;
        if (t == null) return;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(t.address);
        shadowOf(device).setName(t.name);
        Radio.later(100, () -> {
            if (getScanCallbacks().contains(callback))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, t.rssi, System.nanoTime()));
        });
    }
}
