/*
 * Runs the app's device screens under Robolectric against a Terminal attached in process and
 * reached over the app's BLE, SPP and USB links. Tests connect from the launcher, set fields on
 * Terminal.attached, open a screen and poll the main looper until its text fills in. Some tests
 * look into the link itself: one checks that a second connect replaces the GATT connection and
 * unregisters the old one. Others cover the resend of an unacknowledged request, a USB write whose
 * transfer fails, and firmware updates across terminal restarts.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.activity.BTTestConnectActivity;
import com.synerio.bluetoothble.qppble.activity.BTTestSendReceiveActivity;
import com.synerio.bluetoothble.qppble.activity.BatActivity;
import com.synerio.bluetoothble.qppble.activity.MainActivityTemp;
import com.synerio.bluetoothble.qppble.activity.UpdateFirmworkActivity;
import com.synerio.bluetoothble.qppble.activity.UsbConnectActivity;
import com.synerio.bluetoothble.qppble.activity.VersionActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import oaf.datahub.DataHub;
import oaf.datahub.aio.UsbWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.scf4a.ConnectionManager;

/** The device jobs, from the launcher, over the app's own link layer to the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest extends ScreenTestBase {
    @Test
    public void bleConnectToTheK100AuthenticatesThenBatteryAndVersionShowItsState() throws Exception {
        // connect takes the terminal kind and the launcher button to press, and returns the
        // launcher, whose status then shows the terminal's name.
        MainActivityTemp main = connect(Terminal.Kind.K100, R.id.main_connect_ble);
        assertEquals("已连接 K100-TERMINAL", text(main, R.id.main_status));
        // Set before the screen opens, because the screen queries on opening and the reply arrives
        // later, hence the passUntil.
        Terminal.attached.batteryMv = 3712;
        Terminal.attached.batteryState = 2;
        BatActivity bat = open(BatActivity.class, null);
        passUntil(() -> !text(bat, R.id.bat_test_mv).isEmpty(), 3000);
        assertEquals("电池电压：3712\n电池状态2", text(bat, R.id.bat_test_mv));
        VersionActivity version = open(VersionActivity.class, null);
        // Waits for the first and last fields so that all four are filled before they are
        // compared.
        passUntil(() -> !text(version, R.id.ver_test_sn).isEmpty() && !text(version, R.id.ver_test_hw).isEmpty(), 3000);
        assertEquals("SN2026121200001", text(version, R.id.ver_test_sn));
        assertEquals("APP-1.0.3", text(version, R.id.ver_test_sw));
        assertEquals("FW-2.1.0", text(version, R.id.ver_test_fw));
        assertEquals("HW-V3", text(version, R.id.ver_test_hw));
    }

    @Test
    public void aSecondBleConnectTakesTheEarlierConnectionOffTheBus() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        // The private field is read by reflection so the instances before and after can be
        // compared.
        Field field = DataHub.class.getDeclaredField("gattConnection");
        field.setAccessible(true);
        Object first = field.get(DataHub.getInstance());
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        assertTrue(first != field.get(DataHub.getInstance()));
        // The old connection is no longer registered on EventBus, so it stops receiving link
        // events.
        assertFalse(EventBus.getDefault().isRegistered(first));
    }

    @Test
    public void connectDisconnectTestCountsEachSuccessAndShowsRssi() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        BTTestConnectActivity test = open(BTTestConnectActivity.class, null);
        pass(300);
        ((EditText) test.findViewById(R.id.bt_test_pack_num)).setText("3");
        // Invoked directly with a count of 3; the attempt count and the success count must both
        // reach 3.
        test.onTestStart(null);
        passUntil(() -> text(test, R.id.already_num).equals("3"), 8000);
        assertEquals("3", text(test, R.id.already_num));
        assertEquals("3", text(test, R.id.success_num));
        assertEquals("76%, RSSI:-62", text(test, R.id.rssi_strength));
    }

    @Test
    public void bluetoothTestsRefuseAnEmptyCountAndKeepTheirStartButton() {
        BTTestConnectActivity connect = open(BTTestConnectActivity.class, null);
        // An empty count gives a toast, and the start button stays visible, so no test begins.
        connect.findViewById(R.id.bt_start).performClick();
        assertEquals("请输入测试次数", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.bt_start).getVisibility());
        BTTestSendReceiveActivity sendReceive = open(BTTestSendReceiveActivity.class, null);
        sendReceive.findViewById(R.id.bt_start).performClick();
        assertEquals("请输入测试次数和包大小", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sendReceive.findViewById(R.id.bt_start).getVisibility());
    }

    @Test
    public void sendReceiveOverSppToTheK200EchoesEveryPacket() throws Exception {
        MainActivityTemp main = connect(Terminal.Kind.K200, R.id.main_connect_spp);
        assertEquals("已连接 K200-TERMINAL", text(main, R.id.main_status));
        BTTestSendReceiveActivity test = open(BTTestSendReceiveActivity.class, null);
        ((EditText) test.findViewById(R.id.bt_test_pack_num)).setText("4");
        ((EditText) test.findViewById(R.id.bt_test_pack_size)).setText("200");
        // Four packets of 200 bytes; each counts as a success only when it echoes back.
        test.onTestStart(null);
        passUntil(() -> text(test, R.id.already_num).equals("4"), 6000);
        assertEquals("4", text(test, R.id.already_num));
        assertEquals("4", text(test, R.id.success_num));

        // a second SPP connect, to another terminal, gets a link of its own
        main = connect(Terminal.Kind.K100, R.id.main_connect_spp);
        assertEquals("已连接 K100-TERMINAL", text(main, R.id.main_status));
        // Only the voltage is set on the new terminal, and the state shows 1.
        Terminal.attached.batteryMv = 3655;
        BatActivity bat = open(BatActivity.class, null);
        passUntil(() -> !text(bat, R.id.bat_test_mv).isEmpty(), 3000);
        assertEquals("电池电压：3655\n电池状态1", text(bat, R.id.bat_test_mv));
    }

    @Test
    public void aRequestTheTerminalDidNotAckIsSentAgainWithTheSamePid() throws Exception {
        List<byte[]> heard = new ArrayList<>();
        // The subclass records every chunk and gives no reply to the first, so that request goes
        // unacknowledged.
        connect(new Terminal(Terminal.Kind.K200) {
            @Override
            public synchronized List<byte[]> receive(byte[] chunk) {
                heard.add(chunk);
                return heard.size() == 1 ? new ArrayList<>() : super.receive(chunk);
            }
        }, R.id.main_connect_spp);
        BatActivity bat = open(BatActivity.class, null);
        passUntil(() -> !text(bat, R.id.bat_test_mv).isEmpty(), 4000);
        assertEquals("电池电压：3900\n电池状态1", text(bat, R.id.bat_test_mv));
        assertEquals(3, heard.size()); // the request, sent again after 1000 ms, then the app's ACK
        // The resent chunk matches the first byte for byte, pid included.
        assertArrayEquals(heard.get(0), heard.get(1));
        assertEquals(1, heard.get(2)[8]);
    }

    @Test
    public void usbConnectThenDeviceDate() throws Exception {
        MainActivityTemp main = open(MainActivityTemp.class, null);
        // The date is set on the terminal before USB is plugged in, so the screen reads it back
        // from the device.
        Terminal.attach(Terminal.Kind.K200).dateTime = LocalDateTime.of(2026, 12, 24, 10, 30, 5);
        TerminalCommands.usb(true);
        UsbConnectActivity usb = open(UsbConnectActivity.class, null);
        usb.findViewById(R.id.usb_connect).performClick();
        pass(300);
        assertEquals("设备连接成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("已连接 USB", text(main, R.id.main_status));
        usb.findViewById(R.id.get_device_date).performClick();
        pass(500);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog formats the terminal's time as year-month-day hours:minutes:seconds.
        assertEquals("POS now Date: 2026-12-24 10:30:05", message.getText().toString());
    }

    @Test
    public void aUsbTransferThatSentNothingIsNotReportedDone() {
        Terminal.attach(Terminal.Kind.K200);
        TerminalCommands.usb(true);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager.getDeviceList().values().iterator().next();
        UsbWriter writer = new UsbWriter();
        // The writer is built by hand from the first listed device, using endpoint 1 of interface
        // 0.
        writer.setConnection(manager.openDevice(device));
        writer.setOutEndpoint(device.getInterface(0).getEndpoint(1));
        writer.setData(new byte[]{1, 2, 3});
        TerminalCommands.usb(false); // the cable is pulled: the transfer returns -1
        // A transfer returning -1 makes write return false instead of reporting the data as sent.
        assertFalse(writer.write());
    }

    @Test
    public void firmwareUpdateOnceThenInLoopModeAcrossTheTerminalsRestarts() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        UpdateFirmworkActivity ota = open(UpdateFirmworkActivity.class, null);
        ota.findViewById(R.id.btn_search).performClick();
        ListView files = (ListView) ota.findViewById(R.id.lv_file);
        // The search lists the image file; only the end of its path is checked.
        assertTrue(((String) files.getItemAtPosition(0)).endsWith(File.separator + "V600000160419108_en.bin"));
        files.performItemClick(null, 0, 0);
        ota.findViewById(R.id.btn_load).performClick();
        pass(1500);
        assertEquals("更新成功", text(ota, R.id.tv_progress));
        assertEquals(1, Terminal.attached.otaImages());
        // After one image the terminal restarts and drops the link. A load pressed while
        // disconnected leaves the button enabled.
        passUntil(() -> !ConnectionManager.getInstance().isConnected(), 3000); // the terminal restarts
        ota.findViewById(R.id.btn_load).performClick();
        assertTrue(ota.findViewById(R.id.btn_load).isEnabled());

        // the terminal restarted with its new firmware: connect again, then run the loop
        ConnectionManager.getInstance().reconnect();
        pass(800);
        ((EditText) ota.findViewById(R.id.et_times)).setText("2");
        // Loop mode with 2 rounds, started after the reconnect has settled.
        ota.findViewById(R.id.btn_load_circle).performClick();
        // the restart, the reconnect 8 s later and the next run 12 s after it
        for (int i = 0; i < 200 && Terminal.attached.otaImages() < 3; i++) {
            // Each pass sleeps 50 ms of real time for background threads and advances the looper
            // 250 ms. Up to 200 passes cover 50 s of scheduled time, stopping at 3 images: the
            // earlier 1 plus 2.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        pass(500);
        assertEquals(3, Terminal.attached.otaImages());
        // The progress text reports 2 of 2 updates and no failures.
        assertEquals("更新次数：2/2失败次数:0", text(ota, R.id.tv_progress));
        // the loop ends with its last reconnect, 8 s after the terminal restarted
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            // 40 passes of 500 ms give 20 s of looper time, more than the 8 s reconnect delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(ConnectionManager.getInstance().isConnected());
    }
}
