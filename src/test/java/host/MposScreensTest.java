/*
 * Drives the magnetic-stripe, IC, key, PIN, device and file screens through their menus against an
 * attached Terminal, using ScreenTestBase to connect, open the screens that menus start, click and
 * wait. The tests act on the terminal by swiping, inserting, tapping, removing, cancelling or
 * pressing keys, then read the screen's text views or its last dialog. Some tests call the SDK
 * APIs from APIProxy directly, or use a proxy callback, to check EventBus registration, result
 * codes and the bytes the terminal receives. The update and download tests write files to external
 * storage and compare them with the terminal's firmware and files lists.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.mpos.DeviceAPI;
import com.dorvovan.oaf.mpos.OtherAPI;
import com.dorvovan.oaf.mpos.PeripheralAPI;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.activity.ICCardAutoSettingActivity;
import com.synerio.bluetoothble.qppble.activity.ICCardAutoStartNewActivity;
import com.synerio.bluetoothble.qppble.activity.ICcardManualActivity;
import com.synerio.bluetoothble.qppble.activity.IccardAutoActivity;
import com.synerio.bluetoothble.qppble.activity.KeyActivity;
import com.synerio.bluetoothble.qppble.activity.MagcardActivity;
import com.synerio.bluetoothble.qppble.activity.MagcardAutoActivity;
import com.synerio.bluetoothble.qppble.activity.MagcardAutoSettingActivity;
import com.synerio.bluetoothble.qppble.activity.MagcardAutoStartNewActivity;
import com.synerio.bluetoothble.qppble.activity.MagcardManualActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_CardActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_DeviceActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_KeyActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_OtherActivity;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_PinActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The card, key, PIN and file screens of the mPOS SDK, from their menus to the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class MposScreensTest extends ScreenTestBase {
    /**
     * A readable card with a different number and expiry, so it is read but does not match the
     * reference card.
     */
    private static final Terminal.Card OTHER = new Terminal.Card("6222020000000000001", "2612", false);
    /**
     * It has the same number and expiry as the default card, but the true flag makes its swipe
     * fail, which produces the check-failed message.
     */
    private static final Terminal.Card UNREADABLE = new Terminal.Card(Terminal.DEFAULT_PAN, Terminal.DEFAULT_EXPIRY, true);

    @Test
    public void manualMagstripeShowsTheSwipedCardAndAsksAgainAfterABadSwipe() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        MagcardActivity menu = open(MagcardActivity.class, null);
        // The menu button starts the manual screen, and started() opens the intent the menu sent.
        click(menu, R.id.manual_test, 0);
        MagcardManualActivity screen = started(menu, MagcardManualActivity.class);
        // Refresh arms the reader, and the swipe has to come after it, which the 200 ms wait
        // allows for.
        click(screen, R.id.bt_mag_refresh, 200);
        Terminal.attached.swipe(Terminal.Card.DEFAULT);
        passUntil(() -> !text(screen, R.id.magcard_num).isEmpty(), 3000);
        assertEquals(Terminal.DEFAULT_PAN, text(screen, R.id.magcard_num));
        // Track 2 is shown from the card number, through the d separator and the expiry 2512,
        // onward.
        assertTrue(text(screen, R.id.mag2).startsWith("6222021234567890123d2512201"));
        assertEquals("", text(screen, R.id.mag_error));
        // A second refresh after a good read still takes a swipe, and the failed one is reported
        // in the error view.
        click(screen, R.id.bt_mag_refresh, 200);
        Terminal.attached.swipe(UNREADABLE);
        passUntil(() -> !text(screen, R.id.mag_error).isEmpty(), 3000);
        assertEquals("检卡失败，请重试。", text(screen, R.id.mag_error));
    }

    @Test
    public void magstripeSettingCanBeSwipedAgainAfterABadSwipe() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        MagcardAutoSettingActivity setting = open(MagcardAutoSettingActivity.class, null);
        click(setting, R.id.mag_auto_setting_stand, 200);
        Terminal.attached.swipe(UNREADABLE);
        passUntil(() -> !text(setting, R.id.mag_error).isEmpty(), 3000);
        assertEquals("检卡失败，请重试。", text(setting, R.id.mag_error));
        // After the failed swipe the setting button is enabled again, so the reference card can be
        // swiped anew.
        assertTrue(setting.findViewById(R.id.mag_auto_setting_stand).isEnabled());
    }

    @Test
    public void autoMagstripeCountsEverySwipeAndTheOnesMatchingTheReferenceCard() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        MagcardAutoActivity menu = open(MagcardAutoActivity.class, null);
        // The setting screen takes the default card as its reference and 3 as the test count. Save
        // keeps both for the test screen that the menu starts.
        click(menu, R.id.set_param, 0);
        MagcardAutoSettingActivity setting = started(menu, MagcardAutoSettingActivity.class);
        click(setting, R.id.mag_auto_setting_stand, 200);
        Terminal.attached.swipe(Terminal.Card.DEFAULT);
        pass(600);
        type(setting, R.id.mag_setting_test_num, "3");
        click(setting, R.id.mag_auto_setting_save, 0);
        click(menu, R.id.start_new_test, 1500);
        MagcardAutoStartNewActivity test = started(menu, MagcardAutoStartNewActivity.class);
        // One matching, one different and one unreadable swipe give three tries and one success.
        Terminal.Card[] cards = {Terminal.Card.DEFAULT, OTHER, UNREADABLE};
        for (int i = 0; i < cards.length; i++) {
            Terminal.attached.swipe(cards[i]);
            // Copied into an effectively final local so the lambda can read it. Each loop waits
            // until its swipe is counted before the next swipe.
            String tries = String.valueOf(i + 1);
            passUntil(() -> text(test, R.id.already_num).equals(tries), 4000);
        }
        assertEquals("3", text(test, R.id.total_num));
        assertEquals("3", text(test, R.id.already_num));
        assertEquals("1", text(test, R.id.success_num));
    }

    @Test
    public void manualIcTestOnTheK100FindsTheCardAndShowsItsAtr() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        Terminal.attached.insert(Terminal.Card.DEFAULT);
        ICcardManualActivity screen = open(ICcardManualActivity.class, null);
        // The screen checks for a card as soon as it opens, so the test waits until the ATR,
        // starting 3b68, appears.
        passUntil(() -> text(screen, R.id.ic_error).contains("3b68"), 4000);
        assertEquals("\n找到IC卡。\n复位成功\n3b6800006222021234567890", text(screen, R.id.ic_error));
    }

    @Test
    public void manualIcTestCanBeRefreshedAfterAFailedCheck() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        ICcardManualActivity screen = open(ICcardManualActivity.class, null);
        // With no card inserted, cancelling at the terminal ends the check. The screen reports it
        // as failed and leaves refresh enabled.
        pass(300);
        Terminal.attached.cancel();
        passUntil(() -> !text(screen, R.id.ic_error).isEmpty(), 3000);
        assertEquals("\n检卡失败，请重试。", text(screen, R.id.ic_error));
        assertTrue(screen.findViewById(R.id.bt_ic_refresh).isEnabled());
    }

    @Test
    public void autoIcTestCountsEachPowerOnAndAFailedCheck() throws Exception {
        // Connects through the SPP button instead of the BLE one.
        connect(Terminal.Kind.K200, R.id.main_connect_spp);
        Terminal.attached.insert(Terminal.Card.DEFAULT);
        IccardAutoActivity menu = open(IccardAutoActivity.class, null);
        click(menu, R.id.set_param, 0);
        ICCardAutoSettingActivity setting = started(menu, ICCardAutoSettingActivity.class);
        type(setting, R.id.ic_setting_test_num, "3");
        click(setting, R.id.ic_setting_save, 0);
        click(menu, R.id.start_new_test, 0);
        ICCardAutoStartNewActivity test = started(menu, ICCardAutoStartNewActivity.class);
        // Two power-ons with the card inserted count as two successes.
        passUntil(() -> text(test, R.id.already_num).equals("2"), 8000);
        Terminal.attached.remove();
        pass(2500); // the next check reaches the terminal a second after the last power-on
        // With the card removed and then the check cancelled, the third attempt fails, leaving
        // three done and two successful.
        Terminal.attached.cancel();
        passUntil(() -> text(test, R.id.already_num).equals("3"), 4000);
        assertEquals("3", text(test, R.id.already_num));
        assertEquals("2", text(test, R.id.success_num));
    }

    @Test
    public void keyScreenShowsTheKeyCheckAndStoresAidCapkAndTerminalAttributes() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        KeyActivity keys = open(KeyActivity.class, null);
        click(keys, R.id.check_key, 600);
        // The key-check dialog begins with the TEK1 label, followed by its value.
        assertTrue(dialogText().startsWith("TEK1："));
        click(keys, R.id.pboc_set_aid, 600);
        assertEquals("设置AID成功！", dialogText());
        click(keys, R.id.pboc_set_rid, 600);
        assertEquals("设置公钥成功！", dialogText());
        click(keys, R.id.pboc_set_terminal, 600);
        assertEquals("设置终端属性成功！", dialogText());
        // On a K200 the AID and the CAPK are stored in the terminal's lists, not in ShadowEmvL2.
        assertEquals(1, Terminal.attached.aids.size());
        assertEquals(1, Terminal.attached.capks.size());
    }

    @Test
    public void keyScreenOnTheK100ShowsAnAidAndAKeyTheKernelRefused() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        KeyActivity keys = open(KeyActivity.class, null);
        // The key API is called directly with empty data. The kernel refuses both calls, and each
        // shows its failure dialog.
        APIProxy.getKey(keys).requestPbocSetAID(2, new byte[0]);
        assertEquals("设置AID失败！", dialogText());
        APIProxy.getKey(keys).requestPbocSetPublicKey(2, new byte[0]);
        assertEquals("设置公钥失败！", dialogText());
    }

    @Test
    public void fsKeyAndCardScreensLoadKeysReadTheCardRunPbocAndMac() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        FS_KeyActivity keys = open(FS_KeyActivity.class, null);
        click(keys, R.id.fs_update_master_key, 600);
        // The master-key and working-key updates each show result code 0.
        assertEquals("更新主密钥：0", dialogText());
        click(keys, R.id.fs_update_working_key, 600);
        assertEquals("更新工作密钥：0", dialogText());
        click(keys, R.id.fs_check_key, 600);
        assertTrue(dialogText().startsWith("密钥校验：tek1 "));

        FS_CardActivity card = open(FS_CardActivity.class, null);
        Terminal.attached.insert(Terminal.Card.DEFAULT);
        click(card, R.id.fs_checkCard, 600);
        assertEquals("读卡结果：\n 卡类型：IC卡", dialogText());
        // PIN digits are queued on the keypad before the start option, because the terminal's PBOC
        // waits for them.
        Terminal.attached.keys("654321");
        click(card, R.id.fs_pbocStartOption, 1500);
        String pboc = dialogText();
        // The dialog shows the result hex, then a sixteen-hex-digit encrypted PIN, then the track
        // 2 data.
        assertTrue(pboc, pboc.startsWith("PbocStartOption : df750101" + "5713" + "6222021234567890123d2512")
                && pboc.matches("(?s).* \n 加密密码：[0-9a-f]{16} \n 二磁道数据6222021234567890123d2512.*"));
        click(card, R.id.fs_pbocSecondAuthorize, 600);
        assertEquals("PbocSecondAuthorize : df750103", dialogText().trim());
        click(card, R.id.fs_pbocEndOption, 600);
        assertEquals("结束PBOC流程 done！", dialogText());
        click(card, R.id.fs_calculationMAC, 600);
        // The MAC comes back as sixteen hex digits, eight bytes.
        assertTrue(dialogText().matches("MAC值： [0-9a-f]{16}"));
        // Calling the result callback directly with code 2 shows the generic error text, trailing
        // space included.
        card.onReceiveSetPosTerminal(2); // a result with no text of its own
        assertEquals("其他错误！ ", dialogText());
        // Removing the inserted card and tapping the same one makes the flash-card button run the
        // contactless start option.
        Terminal.attached.remove();
        Terminal.attached.tap(Terminal.Card.DEFAULT);
        click(card, R.id.fs_flashCard, 600);
        Terminal.attached.keys("4321"); // the terminal's PBOC waits for the PIN
        assertTrue(dialogText().startsWith("QPbocStartOption : df750101"));
    }

    @Test
    public void fsPinScreenTakesThePinAndTheAmountFromTheKeypad() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        FS_PinActivity pin = open(FS_PinActivity.class, null);
        // Both the PIN and the amount are read from the terminal's keypad. The digits 1250 arrive
        // as 12.50, and the PIN as sixteen hex digits with result 0.
        click(pin, R.id.fs_setPIN, 300);
        Terminal.attached.keys("123456");
        pass(600);
        click(pin, R.id.fs_setMoney, 300);
        Terminal.attached.keys("1250");
        pass(600);
        String info = text(pin, R.id.tv_fs_pin_info);
        assertTrue(info, info.matches("接收到Pin ：结果:0   内容:[0-9a-f]{16}\n接收到金额：12\\.50\n"));
    }

    @Test
    public void unRegisterAfterASecondPeripheralApiLeavesNoHandlerReceivingTheKeypad() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        FS_PinActivity pin = open(FS_PinActivity.class, null);
        // A second PeripheralAPI followed by the static unRegister leaves no handler for the
        // keypad amount, so the info view stays empty.
        new PeripheralAPI();
        PeripheralAPI.unRegister();
        click(pin, R.id.fs_setMoney, 300);
        Terminal.attached.keys("1250");
        pass(600);
        assertEquals("", text(pin, R.id.tv_fs_pin_info));
    }

    @Test
    public void fsDeviceScreenShowsInformationMultiLineDisplayAndUpdateProgress() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        FS_DeviceActivity device = open(FS_DeviceActivity.class, null);
        click(device, R.id.fs_get_device_info, 600);
        // The device information includes the terminal's serial number.
        assertTrue(dialogText().contains("SN2026121200001"));
        click(device, R.id.fs_show_multiline, 600);
        assertEquals("show_multiline done!", dialogText());
        // The multi-line display writes at least one line to the terminal's screen list.
        assertTrue(Terminal.attached.screen.size() > 0);

        // its update buttons read fixed /sdcard files; the same update from external storage
        byte[] image = new byte[12000];
        // A seeded Random gives the same 12000 bytes on every run.
        new Random(3).nextBytes(image);
        File file = new File(Environment.getExternalStorageDirectory(), "K21App.bin");
        Files.write(file.toPath(), image);
        RequestDeviceInterface api = APIProxy.getDevice(device);
        // unRegister takes the API off the EventBus. Asking APIProxy again afterwards still gives
        // an API whose update reaches the terminal.
        DeviceAPI.unRegister();
        assertFalse(EventBus.getDefault().isRegistered(api));
        APIProxy.getDevice(device).onUpdatePosAppAndFirmware(file.getPath());
        pass(2500);
        // Progress reads 100.0% once every block is sent, and the terminal then holds the whole
        // image as its first firmware.
        assertEquals("更新进度：100.0%  ", text(device, R.id.update_process));
        assertArrayEquals(image, Terminal.attached.firmware.get(0));
        File core = new File(Environment.getExternalStorageDirectory(), "core.bin");
        Files.write(core.toPath(), Arrays.copyOf(image, 2048)); // two whole blocks, the last one marked last
        // A core update with 1 as its second argument sends the 2048 bytes and stores them as the
        // terminal's first file.
        APIProxy.getDevice(device).onUpdateCore(core.getPath(), 1);
        pass(1500);
        assertArrayEquals(Arrays.copyOf(image, 2048), Terminal.attached.files.get(0).data());
    }

    /** The device API, reporting the results of its app updates to the list, in order. */
    private static RequestDeviceInterface reportingUpdatesTo(List<Integer> results) {
        // A dynamic proxy implementing CallBackDeviceInterface serves as the callback for the
        // device API that APIProxy returns.
        return APIProxy.getDevice((CallBackDeviceInterface) Proxy.newProxyInstance(CallBackDeviceInterface.class.getClassLoader(),
                new Class<?>[] {CallBackDeviceInterface.class}, (proxy, method, args) -> {
                    // Object methods are passed to the list, so equals, hashCode and toString on
                    // the proxy answer properly. Returning null for hashCode's int result would
                    // throw.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(results, args);
                    // Only the first argument of the app-update result is recorded, in the order
                    // the results arrive.
                    if (method.getName().equals("onReceiveUpdatePosAppAndFirmware")) results.add((Integer) args[0]);
                    // Every other callback gets null and leaves no record.
                    return null;
                }));
    }

    @Test
    public void appUpdateUnderACommaLocaleSucceedsThenATooSmallImageFails() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        open(FS_DeviceActivity.class, null);
        List<Integer> results = new CopyOnWriteArrayList<>();
        RequestDeviceInterface api = reportingUpdatesTo(results);
        File file = new File(Environment.getExternalStorageDirectory(), "K21App.bin");
        Files.write(file.toPath(), new byte[12000]);
        // The default locale is switched to German, which writes decimal commas, and the finally
        // block restores it so later code sees the old locale even if the update throws.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            api.onUpdatePosAppAndFirmware(file.getPath());
            pass(2500);
        } finally {
            Locale.setDefault(locale);
        }
        // The 12000-byte image reaches the terminal despite the comma locale.
        assertEquals(1, Terminal.attached.firmware.size());
        // A 5000-byte image is under ten 1024-byte blocks. It is refused at once, with no wait,
        // and the list then holds a single 1.
        Files.write(file.toPath(), new byte[5000]);
        api.onUpdatePosAppAndFirmware(file.getPath());
        assertEquals(Arrays.asList(1), results);
        Files.write(file.toPath(), new byte[10240]); // ten whole blocks, the last one marked last
        api.onUpdatePosAppAndFirmware(file.getPath());
        pass(2500);
        // Exactly 10240 bytes, ten whole blocks, is accepted and becomes the terminal's second
        // firmware image.
        assertEquals(2, Terminal.attached.firmware.size());
    }

    @Test
    public void appUpdateEndsAsAFailureWhenTheTerminalRefusesABlock() throws Exception {
        // A Terminal subclass that answers instruction 0x1D09, when its body starts with byte 2,
        // with a 23-byte reply: state 2, code 03, then zeros. Every other request gets the normal
        // reply.
        connect(new Terminal(Terminal.Kind.K200) {
            @Override
            protected byte[] reply(int instr, byte[] body) {
                // state 2, code "03": the terminal has no room for the block
                return instr == 0x1D09 && body[0] == 2 ? Arrays.copyOf(new byte[] {2, '0', '3'}, 23) : super.reply(instr, body);
            }
        }, R.id.main_connect_ble);
        open(FS_DeviceActivity.class, null);
        List<Integer> results = new CopyOnWriteArrayList<>();
        RequestDeviceInterface api = reportingUpdatesTo(results);
        File file = new File(Environment.getExternalStorageDirectory(), "K21App.bin");
        Files.write(file.toPath(), new byte[12000]);
        api.onUpdatePosAppAndFirmware(file.getPath());
        pass(1500);
        // The refused block ends the update with one result, 1, and no further results.
        assertEquals(Arrays.asList(1), results);
    }

    @Test
    public void fileDownloadAfterAnAppUpdateAndARefusedOneSendsTheFileAlone() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        FS_DeviceActivity device = open(FS_DeviceActivity.class, null);
        File image = new File(Environment.getExternalStorageDirectory(), "K21App.bin");
        Files.write(image.toPath(), new byte[12000]);
        // One image sent and one refused come before the download. The file received must then
        // hold the 2000 file bytes and nothing from the image.
        APIProxy.getDevice(device).onUpdatePosAppAndFirmware(image.getPath());
        pass(2500);
        Files.write(image.toPath(), new byte[5000]); // under 10 blocks: not sent
        APIProxy.getDevice(device).onUpdatePosAppAndFirmware(image.getPath());
        FS_OtherActivity other = open(FS_OtherActivity.class, null);
        byte[] data = new byte[2000];
        new Random(5).nextBytes(data);
        File file = new File(Environment.getExternalStorageDirectory(), "logo.bin");
        Files.write(file.toPath(), data);
        // A 2000-byte file is downloaded with 1 as the first argument, and success is shown in a
        // dialog.
        APIProxy.getOther(other).requestDownloadFile(1, file.getPath());
        pass(1500);
        assertEquals("文件下载成功", dialogText());
        assertArrayEquals(data, Terminal.attached.files.get(0).data());
    }

    @Test
    public void fsOtherScreenDownloadsAPickedFileTwiceFromItsFirstBlock() throws Exception {
        connect(Terminal.Kind.K200, R.id.main_connect_ble);
        byte[] data = new byte[3000];
        new Random(7).nextBytes(data);
        File file = new File(Environment.getExternalStorageDirectory(), "app.bin");
        Files.write(file.toPath(), data);
        FS_OtherActivity other = open(FS_OtherActivity.class, null);
        OtherAPI api = (OtherAPI) APIProxy.getOther(other);
        // setCallback(null) takes the API off the EventBus. Setting the screen again restores the
        // result dialogs used below.
        api.setCallback(null);
        assertFalse(EventBus.getDefault().isRegistered(api));
        api.setCallback(other);
        click(other, R.id.download_file_btn1, 0);
        // The first button starts a picker for a result, and the test answers it with RESULT_OK
        // and the file's URI.
        ShadowActivity.IntentForResult picker = shadowOf(other).getNextStartedActivityForResult();
        shadowOf(other).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The same picked file is downloaded twice, each time whole from its first block, and
        // stored as files 0 and 1.
        for (int i = 0; i < 2; i++) {
            click(other, R.id.download_file_btn2, 1500);
            assertEquals("文件下载成功", dialogText());
            assertArrayEquals(data, Terminal.attached.files.get(i).data());
        }
        Files.write(file.toPath(), Arrays.copyOf(data, 2048)); // two whole blocks, the last one marked last
        // The file is read again on each download, so the shortened 2048 bytes are stored as file
        // 2.
        click(other, R.id.download_file_btn2, 1500);
        assertEquals("文件下载成功", dialogText());
        assertArrayEquals(Arrays.copyOf(data, 2048), Terminal.attached.files.get(2).data());
    }
}
