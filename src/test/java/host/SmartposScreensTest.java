/*
 * Drives the app's point-of-sale screens under Robolectric against the Ddi.Host driver, checking
 * what each screen shows, toasts or prints. Each test starts from a reset driver and an opened
 * main menu. It then feeds the driver cards, keystrokes or keys and lets time pass so that
 * callbacks reach the screens. Keys go in through APIProxy.getKey in the form a host sends them.
 * The expected PIN blocks, MACs and check values are recomputed locally with des3 and xor. The PIN
 * tests reach the PIN pad through pinPad, whose callbacks write into one-element arrays that the
 * test polls.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.key.WorkingKeys.WorkingKey;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;
import com.dorvovan.oaf.smartpos.BmpUtils;
import com.dorvovan.oaf.smartpos.KeyAPI;
import com.obmelio.ddiinterface.Ddi;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.activity.MagcardManual870SActivity;
import com.synerio.bluetoothble.qppble.activity.MainG870SActivity;
import com.synerio.bluetoothble.qppble.activity.PsamCardActivity;
import com.synerio.bluetoothble.qppble.smartpos.SPOS_CardActivity;
import com.synerio.bluetoothble.qppble.smartpos.SPOS_DeviceActivity;
import com.synerio.bluetoothble.qppble.smartpos.SPOS_KeyActivity;
import com.synerio.bluetoothble.qppble.smartpos.SPOS_OtherActivity;
import com.synerio.bluetoothble.qppble.smartpos.SPOS_PrintActivity;
import com.synerio.bluetoothble.qppble.smartpos.SmartposMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.scf4a.ConnectionManager;
import org.scf4a.Event;

/** The SmartPOS (G870S) menu and screens on the driver stand-in, through the smartpos SDK classes. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorvovan.oaf.smartpos", "com.synerio.bluetoothble.qppble.smartpos"}) // System.loadLibrary
public class SmartposScreensTest extends ScreenTestBase {
    // One shared formatter; formatHex gives lowercase digits, which is why the expected hex
    // strings here are lowercase and the MAC test uppercases on purpose.
    private static final HexFormat HEX = HexFormat.of();
    // Double-length 16-byte keys that des3 widens to 24 bytes. workingKey encrypts under MK, so
    // its keys fit only a key group whose master key was loaded as MK.
    private static final byte[] MK = HEX.parseHex("0123456789ABCDEFFEDCBA9876543210"), PIK = HEX.parseHex("11111111111111112222222222222222"),
            MAK = HEX.parseHex("33333333333333334444444444444444"), TDK = HEX.parseHex("55555555555555556666666666666666");

    // The main menu, opened afresh before each test by start.
    private MainG870SActivity menu;

    @Before
    public void start() {
        // Reset comes before opening the menu, so cards, keys and printed output from an earlier
        // test do not carry over. The key check test expects no keys loaded at its start.
        Ddi.Host.reset();
        menu = open(MainG870SActivity.class, null);
    }

    @Test
    public void theMenuBringsUpTheSmartposLinkAndItsPrintSelfTestToastsItsResult() throws Exception {
        // Opening the menu has already chosen the SPI link and made APIProxy hand out the smartpos
        // CardAPI, so both are checked before any button is pressed.
        assertEquals(Event.ConnectType.SPI, ConnectionManager.getInstance().getConnectType());
        assertTrue(APIProxy.getCard(null) instanceof com.dorvovan.oaf.smartpos.CardAPI);
        // The 500 ms wait lets the self-test print finish before its toast and the driver's print
        // log are read.
        click(menu, R.id.g870s_print_test, 500);
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Ddi.Host.printed().endsWith("240 dot lines: self-test page"));
        // This button only launches the next screen; started checks that this activity was the one
        // started.
        click(menu, R.id.g870s_smartpos, 0);
        started(menu, SmartposMainActivity.class);
    }

    @Test
    public void magstripeScreenShowsTheSwipedCardElseTimesOut() throws Exception {
        click(menu, R.id.g870s_magcard, 0);
        MagcardManual870SActivity mag = started(menu, MagcardManual870SActivity.class);
        // Puts a swiped card, built from PAN and the expiry 2612, in the driver for the next
        // refresh to read.
        Ddi.Host.swipe(Ddi.Host.PAN, "2612");
        click(mag, R.id.bt_mag_refresh, 100);
        assertEquals(Ddi.Host.PAN, text(mag, R.id.magcard_num));
        assertEquals("6222021234567890123=26122010000000000", text(mag, R.id.mag2));
        assertEquals("996222021234567890123=156156000000000026120000000000", text(mag, R.id.mag3));
        // Track 1 is shown as the hex of its ASCII bytes, so the expected prefix is built with
        // formatHex and only the prefix is compared.
        assertTrue(text(mag, R.id.mag1).startsWith(HEX.formatHex("B6222021234567890123^TEST/CARD^2612".getBytes())));
        // A second refresh with no new swipe empties the number field and toasts the timeout text.
        click(mag, R.id.bt_mag_refresh, 100);
        assertEquals("", text(mag, R.id.magcard_num));
        assertEquals("超时", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void psamScreenExchangesTheTypedApduWithTheCardInTheChosenSlot() throws Exception {
        click(menu, R.id.g870s_psam, 0);
        PsamCardActivity psam = started(menu, PsamCardActivity.class);
        type(psam, R.id.psam_apdu, "00A404000E315041592E5359532E4444463031");
        // With no card present, power-on fails and the response field shows the failure text
        // instead of an exchange.
        click(psam, R.id.psam_exchange, 0);
        assertEquals("上电失败", text(psam, R.id.psam_response));
        // Once a card is inserted, the default slot powers it up and the screen shows its reset
        // answer and then the APDU reply, which ends in status 9000.
        Ddi.Host.insert(Ddi.Host.PAN, Ddi.Host.EXPIRY);
        click(psam, R.id.psam_exchange, 0);
        assertTrue(text(psam, R.id.psam_response).startsWith("复位返回:\n0c3b6800006222021234567890000000"));
        assertEquals("apdu返回:\n6f21840e315041592e5359532e4444463031a50f500a50424f43204445424954870101" + "9000", text(psam, R.id.psam_apdu_response));
        type(psam, R.id.psam_apdu, "00B2010C00");
        click(psam, R.id.psam_exchange, 0);
        assertEquals("apdu返回:\n7027" + "57136222021234567890123d25122010000000000f" + "5a0a6222021234567890123f" + "5f2403251231" + "9000",
                text(psam, R.id.psam_apdu_response));
        // Selecting no1 switches to the other slot, whose card gives a different reset answer.
        psam.findViewById(R.id.no1).performClick();
        type(psam, R.id.psam_apdu, "0084000008");
        click(psam, R.id.psam_exchange, 0);
        assertTrue(text(psam, R.id.psam_response).startsWith("复位返回:\n0c3b6800009156000014010001"));
        // This reply varies from run to run, so only its form is checked: 8 bytes as 16 hex
        // digits, then 9000.
        assertTrue(text(psam, R.id.psam_apdu_response).matches("apdu返回:\n[0-9a-f]{16}9000"));
        type(psam, R.id.psam_apdu, "80CA9F7F00");
        click(psam, R.id.psam_exchange, 0);
        // This card rejects the command, so the reply is a bare status word with no data.
        assertEquals("apdu返回:\n6d00", text(psam, R.id.psam_apdu_response));
    }

    @Test
    public void deviceAndPrintScreensShowTheirResults() throws Exception {
        // Screens are opened directly rather than through the menu, since only their own buttons
        // are under test.
        SPOS_DeviceActivity device = open(SPOS_DeviceActivity.class, null);
        click(device, R.id.getDevInfo, 0);
        assertTrue(text(device, R.id.textView2).contains("G870S151223203"));
        SPOS_PrintActivity print = open(SPOS_PrintActivity.class, null);
        // Each pair holds a button's resource name and the dialog text expected after it. Ids are
        // resolved by name with getIdentifier, and each click gets 1500 ms for its print job.
        String[][] steps = {{"sp_print_init", "初始化完成"}, {"sp_print_state", "打印机状态为：0"}, {"sp_print_feed", "走纸结束"},
                {"sp_set_linespace", "设置成功"}, {"sp_set_concentration", "设置成功"}, {"sp_print", "打印成功"}, {"sp_print_xp", "打印成功"}};
        for (String[] step : steps) {
            click(print, print.getResources().getIdentifier(step[0], "id", print.getPackageName()), 1500);
            // The step name is the assertion message, so a failure names the button that went
            // wrong.
            assertEquals(step[0], step[1], dialogText());
        }
        String printed = Ddi.Host.printed();
        // The print log records density, line spacing, feed and both bitmaps in order. The regex
        // fixes the width at 380 and lets the heights and feed length vary.
        assertTrue(printed, printed.matches("density 0, line spacing 10, fed \\d+, \\d+ dot lines: bitmap 380x\\d+ \\(.*b\\.bmp\\); bitmap 380x\\d+ .*"));
    }

    @Test
    public void bmpUtilsWritesAOneBitBmpWithItsRowsBottomUpWhiteAsOneThatThePrinterTakes() throws Exception {
        // A 10x2 bitmap: row 1 is all white and row 0 is black except pixel 0.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int x = 0; x < 10; x++) bitmap.setPixel(x, 1, Color.WHITE);
        bitmap.setPixel(0, 0, Color.WHITE);
        // Worked numbers: 10 pixels at 1 bit take 2 bytes, padded to 4 per row, so 2 rows take 8
        // bytes and the file is 14+40+8+8 = 70 bytes (0x46). Rows go bottom-up, so row 1 comes
        // first as ffc00000 (ten 1 bits), then row 0 as 80000000, with white as palette entry 1.
        File file = new BmpUtils().writeToSDCardFromBitmap(bitmap, "", "t.bmp");
        // file header, info header (10x2, 1 bit, 8 bytes of rows), palette black and white, then the rows
        assertEquals("424d4600000000000000" + "3e000000" + "28000000" + "0a000000" + "02000000" + "0100" + "0100" + "00000000"
                + "08000000" + "00".repeat(16) + "000000ff" + "ffffffff" + "ffc0000080000000", HEX.formatHex(Files.readAllBytes(file.toPath())));
        // The driver call takes the path as bytes plus their length. Result 0 means it printed,
        // and the log shows 2 dot lines, one per bitmap row.
        byte[] path = file.getPath().getBytes();
        Ddi.ddi_thmprn_open();
        assertEquals(0, Ddi.ddi_thmprn_print_oneBitBMPImage(path, path.length));
        assertTrue(Ddi.Host.printed().endsWith("2 dot lines: bitmap 10x2 (" + file.getPath() + ")"));
    }

    @Test
    public void keysLoadedOnTheKeyScreenEncryptThePinOnTheOtherScreenAndTheMacOnTheCardScreen() throws Exception {
        SPOS_KeyActivity keyScreen = open(SPOS_KeyActivity.class, null);
        click(keyScreen, R.id.pbocSetPubKey, 0);
        assertTrue(text(keyScreen, R.id.textView2).startsWith("---------设置公钥失败！----------")); // its key data is blank: the kernel refuses it
        // its key buttons carry blank key data: the keys come through the same SDK calls
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(0, 1, MK);
        // Group 0 receives three working keys, flags 1 to 3, each encrypted under MK with its
        // check value. pass(100) lets both results reach the screen.
        APIProxy.getKey(keyScreen).requestUpdateWorkingKey(0, 3, new WorkingKey[] {workingKey(1, PIK), workingKey(2, MAK), workingKey(3, TDK)});
        pass(100);
        // The working-key line comes before the master-key line even though the master key was
        // sent first, so the newest result is placed on top.
        assertTrue(text(keyScreen, R.id.textView2).startsWith("---------工作密钥更新成功！----------\n---------主密钥更新成功！"));

        SPOS_OtherActivity other = open(SPOS_OtherActivity.class, null);
        // Starts PIN entry on the other screen; the keys 1234 follow, and 600 ms lets entry finish
        // and the toast appear.
        click(other, R.id.sp_getpin, 100);
        Ddi.Host.keys("1234");
        pass(600);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("pinblock:"));
        // substring(9) drops the 9-character "pinblock:" prefix. Decrypting under PIK gives length
        // 04, digits 1234 and F padding with nothing xored in, so this screen's block is not mixed
        // with a card number.
        assertEquals("041234ffffffffff", HEX.formatHex(des3(Cipher.DECRYPT_MODE, PIK, HEX.parseHex(toast.substring(9)))));

        SPOS_CardActivity card = open(SPOS_CardActivity.class, null);
        // No card has been inserted yet.
        click(card, R.id.sp_getcardstate, 0);
        assertEquals("卡状态：无卡", dialogText());
        Ddi.Host.insert(Ddi.Host.PAN, Ddi.Host.EXPIRY);
        click(card, R.id.sp_poweron, 0);
        // Power-on shows the reset answer as hex.
        assertEquals("3b6800006222021234567890", dialogText());
        card.onReceivePower(new PowerOnICCardBean(new byte[] {0, 2, 0x3b, 0x68, 1})); // a card type other than 0 and 7
        assertEquals("3b68", dialogText());
        click(card, R.id.sp_getcardstate, 0);
        // After power-on the state reports a powered card.
        assertEquals("卡状态：有卡已上电", dialogText());
        click(card, R.id.sp_apdu, 0);
        assertEquals("-6", dialogText()); // its command is a blank literal
        click(card, R.id.sp_calmac, 0);
        // These are ASCII '0' characters (0x30 each), not zero bytes.
        byte[] zeros = "00000000".getBytes();
        // The expected MAC is a two-block chain under MAK: encrypt the first block, xor in the
        // second, encrypt again.
        byte[] mac = des3(Cipher.ENCRYPT_MODE, MAK, xor(des3(Cipher.ENCRYPT_MODE, MAK, zeros), zeros));
        // The screen shows the first 8 uppercase hex characters of the MAC, re-encoded as the hex
        // of their ASCII bytes, so the expected text has 16 lowercase hex digits.
        String macHex = HEX.formatHex(HEX.formatHex(mac).toUpperCase().substring(0, 8).getBytes());
        assertEquals("计算MAC成功，MAC数据为:" + macHex, dialogText());
    }

    @Test
    public void keyScreenChecksTheKeysOfGroupOneAndEncryptsWithTheTmsMasterKeyElseShowsTheDriversFailure() throws Exception {
        SPOS_KeyActivity keyScreen = open(SPOS_KeyActivity.class, null);
        click(keyScreen, R.id.fs_check_key, 100);
        // With no keys loaded, the check shows 48 zeros: three 8-byte check values as 16 hex
        // digits each.
        assertEquals("0".repeat(48), dialogText());
        click(keyScreen, R.id.fs_desByTmsKey, 300);
        // With no master key for this operation, no result dialog is left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        byte[] tmk = HEX.parseHex("0123456789ABCDEF");
        // Group 0 gets the 8-byte tmk as its master key, and group 1 gets MK plus the three
        // working keys. The check button reads group 1.
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(0, 1, tmk);
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(1, 1, MK);
        APIProxy.getKey(keyScreen).requestUpdateWorkingKey(1, 3, new WorkingKey[] {workingKey(1, PIK), workingKey(2, MAK), workingKey(3, TDK)});
        pass(100);
        click(keyScreen, R.id.fs_check_key, 100);
        // The screen shows the full 8-byte encryption of a zero block under each of PIK, MAK and
        // TDK, not the 4-byte check values that were sent.
        assertEquals(HEX.formatHex(ByteUtils.concat(des3(Cipher.ENCRYPT_MODE, PIK, new byte[8]), des3(Cipher.ENCRYPT_MODE, MAK, new byte[8]),
                des3(Cipher.ENCRYPT_MODE, TDK, new byte[8]))), dialogText());
        click(keyScreen, R.id.fs_desByTmsKey, 100);
        // Single DES ECB of the ASCII text "12345678" under tmk, so the TMS encryption uses group
        // 0's master key.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tmk, "DES"));
        assertEquals(HEX.formatHex(des.doFinal("12345678".getBytes())), dialogText());
    }

    @Test
    public void keyScreenShowsTheFailureOfAnRsaMasterKeyItCannotDecryptAndOfAWorkingKeyWithAWrongCheckValue() throws Exception {
        SPOS_KeyActivity keyScreen = open(SPOS_KeyActivity.class, null);
        click(keyScreen, R.id.pbocSetCipherMk, 100);
        // The screen text is checked only by its prefix; new result lines are placed on top.
        assertTrue(text(keyScreen, R.id.textView2).startsWith("-1)----------\n---------设置RSA加密主密钥"));
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(0, 1, MK);
        // A check value of four zero bytes does not match the key, so this working-key update is
        // expected to fail.
        APIProxy.getKey(keyScreen).requestUpdateWorkingKey(0, 1, new WorkingKey[] {new WorkingKey(1, 0, des3(Cipher.ENCRYPT_MODE, MK, PIK), new byte[4])});
        pass(100);
        // The master-key success line sits directly under a line ending in -1), the failed
        // working-key result.
        assertTrue(text(keyScreen, R.id.textView2).startsWith("-1)----------\n---------主密钥更新成功！"));
    }

    @Test
    public void trackDataIsEncryptedWithoutItsSeparatorUnderTheDataKey() throws Exception {
        Ddi.ddi_innerkey_open();
        // The key goes in through the driver directly, at index 130, with no screen involved.
        Ddi.ddi_innerkey_inject(1, 130, TDK); // the data key of key group 0
        // The expected value is track 2's digits without '=' packed two per byte: 36 digits become
        // 18 bytes.
        byte[] track = HEX.parseHex("622202123456789012325122010000000000");
        // Bytes 9 to 16 (8 bytes) are replaced by their 3DES encryption under TDK; the first 9
        // bytes stay in the clear.
        System.arraycopy(des3(Cipher.ENCRYPT_MODE, TDK, Arrays.copyOfRange(track, 9, 17)), 0, track, 9, 8);
        // A length byte of 18 is prepended to the packed track.
        byte[] encrypted = ByteUtils.concat(new byte[] {18}, track);
        String track2 = Ddi.Host.PAN + "=25122010000000000";
        // The same track is passed twice, so the result is two encrypted copies back to back.
        assertArrayEquals(ByteUtils.concat(encrypted, encrypted), new KeyAPI().umTrackDataEncrypt(track2, track2, 0));
    }

    @Test
    public void pbocOnTheInsertedCardAndQpbocOnTheTappedCardReachTheirResults() throws Exception {
        SPOS_KeyActivity keyScreen = open(SPOS_KeyActivity.class, null);
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(0, 1, MK);
        APIProxy.getKey(keyScreen).requestUpdateWorkingKey(0, 3, new WorkingKey[] {workingKey(1, PIK), workingKey(2, MAK), workingKey(3, TDK)});
        SPOS_CardActivity card = open(SPOS_CardActivity.class, null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The screen reports its result only on standard output, so that output is captured with
        // autoflush. It is restored in finally so a failure cannot leave it redirected for later
        // tests.
        System.setOut(new PrintStream(printed, true));
        String withPin, withoutPin;
        try {
            Ddi.Host.insert(Ddi.Host.PAN, Ddi.Host.EXPIRY);
            confirmAndType(card, R.id.sp_startPboc, "1234");
            passUntil(() -> printed.toString().contains("data:"), 3000);
            withPin = printed.toString();
            // The buffer is cleared so the second wait cannot match the first run's "data:".
            printed.reset();
            // An empty PIN sends no digits to the pad.
            confirmAndType(card, R.id.sp_startPboc, "");
            passUntil(() -> printed.toString().contains("data:"), 3000);
            withoutPin = printed.toString();
        } finally {
            System.setOut(out);
        }
        // the screen prints it: the encrypted track 2, then the kernel's TLV with the card's track 2 and the PIN block
        assertTrue(withPin, withPin.contains("df750101" + "5713" + "6222021234567890123d2512" + "2010000000000f" + "df3608"));
        // the next PIN entry on the screen, with no digits, goes on without a PIN block
        assertTrue(withoutPin, withoutPin.contains("df750101" + "5713" + "6222021234567890123d2512" + "2010000000000f" + "9f02"));

        Ddi.Host.remove();
        // The card is removed and then tapped, so qPBOC takes the contactless path.
        Ddi.Host.tap(Ddi.Host.PAN, Ddi.Host.EXPIRY);
        confirmAndType(card, R.id.sp_startQpboc, "1234");
        // qPBOC ends with a dialog titled 结果.
        passUntil(() -> title().equals("结果"), 3000);
        assertEquals("", dialogText()); // its result texts are blank literals
    }

    /** Starts the card screen's transaction, confirms the card number and types the PIN on the PIN pad. */
    private void confirmAndType(SPOS_CardActivity card, int button, String pin) throws InterruptedException {
        // title() is polled until the confirmation dialog shows the expected title. Its positive
        // button is then pressed, and the keys go in only once the PIN prompt is up.
        click(card, button, 0);
        passUntil(() -> title().equals("111111111111111"), 3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        passUntil(() -> title().equals("请输入卡密码"), 3000);
        Ddi.Host.keys(pin);
    }

    @Test
    public void thePinDialogShowsAStarForEachDigitLeftAndClosesOnCancel() throws Exception {
        SPOS_CardActivity card = open(SPOS_CardActivity.class, null);
        // This button opens the PIN dialog, whose view holds one star per digit.
        click(card, R.id.sp_closecheck, 100);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        for (byte key : new byte[] {42, 42, 42, 8}) card.onInputKey(key); // three digits, backspace
        pass(100);
        // Three digits minus one backspace leaves two stars.
        assertEquals("**", ((EditText) shadowOf(pin).getView()).getText().toString());
        card.onInputKey((byte) -2); // clear
        pass(100);
        assertEquals("", ((EditText) shadowOf(pin).getView()).getText().toString());
        // The driver's cancel closes the dialog on the main looper, so the test polls for it.
        Ddi.Host.cancel();
        passUntil(() -> !pin.isShowing(), 3000);
        assertFalse(pin.isShowing());
    }

    private static String title() {
        // Returns "" when no dialog exists yet, so the passUntil predicates can call equals before
        // the first dialog appears.
        return ShadowDialog.getLatestDialog() == null ? "" : String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void thePinBlockOfACardNumberIsFormatZeroOverTheTwelveDigitsBeforeTheCheckDigit() throws Exception {
        SPOS_KeyActivity keyScreen = open(SPOS_KeyActivity.class, null);
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(0, 1, MK);
        // Group 0 with PIK as its only working key.
        APIProxy.getKey(keyScreen).requestUpdateWorkingKey(0, 1, new WorkingKey[] {workingKey(1, PIK)});
        // A one-element holder that the callback fills in.
        ResultInputPIN[] got = new ResultInputPIN[1];
        // The card number is passed as a string, with key group 0.
        pinPad(got, new byte[1]).requestAppointInputPIN(30, 4, 0, 1, 1, Ddi.Host.PAN);
        Ddi.Host.keys("987654");
        pass(600);
        assertEquals(0, got[0].getResult());
        byte[] plain = des3(Cipher.DECRYPT_MODE, PIK, got[0].getData());
        // Worked example: PAN 6222021234567890123 without its check digit 3 gives
        // 622202123456789012, whose last 12 digits padded with four zeros give 0000123456789012.
        // Xoring that out of the decrypted block recovers 06, 987654 and F padding.
        assertArrayEquals(HEX.parseHex("06987654ffffffff"), xor(plain, HEX.parseHex("0000123456789012")));
    }

    @Test
    public void thePinBlockOfAByteCardNumberIsEncryptedWithThePinKeyOfTheKeyGroupAsked() throws Exception {
        SPOS_KeyActivity keyScreen = open(SPOS_KeyActivity.class, null);
        APIProxy.getKey(keyScreen).requestUpdateMasterKey(1, 1, MK);
        // Keys are loaded into group 1 only, so a correct decrypt under PIK shows the pad used
        // group 1.
        APIProxy.getKey(keyScreen).requestUpdateWorkingKey(1, 1, new WorkingKey[] {workingKey(1, PIK)});
        ResultInputPIN[] got = new ResultInputPIN[1];
        // Card number bytes 6222021234567890 without the last digit 0 leave 622202123456789, whose
        // last 12 digits give 0000202123456789 below.
        pinPad(got, new byte[1]).requestAppointInputPIN(30, 4, 1, 1, 1, HEX.parseHex("6222021234567890"));
        Ddi.Host.keys("1234");
        passUntil(() -> got[0] != null, 3000);
        assertEquals(0, got[0].getResult());
        assertArrayEquals(HEX.parseHex("041234ffffffffff"), xor(des3(Cipher.DECRYPT_MODE, PIK, got[0].getData()), HEX.parseHex("0000202123456789")));
    }

    @Test
    public void pinEntryForAStringCardNumberEndsAtTheTimeoutAsked() throws Exception {
        byte[] key = new byte[1];
        // The first argument is 1 here against 30 in the other PIN tests. When entry ends, the pad
        // reports key -1, which the 10 s wait looks for.
        pinPad(new ResultInputPIN[1], key).requestAppointInputPIN(1, 4, 0, 1, 1, Ddi.Host.PAN);
        passUntil(() -> key[0] == -1, 10000);
        assertEquals(-1, key[0]);
    }

    /** The SDK's PIN pad, keeping the PIN result and the last key it reports. */
    private static RequestPeripheralInterface pinPad(ResultInputPIN[] pin, byte[] key) {
        // The callback stores into the caller's arrays because an anonymous class can capture only
        // effectively final locals; the amount result is ignored.
        return APIProxy.getPeripheral(new CallBackPeripheralInterface() {
            public void onReceiveAppointInputPIN(ResultInputPIN result) { pin[0] = result; }
            public void onReceiveAppointInputAmount(ResultInputAmount result) { }
            public void onInputKey(byte k) { key[0] = k; }
        });
    }

    /** A working key as a host sends it: under the master key (3DES ECB), with its check value. */
    private static WorkingKey workingKey(int flag, byte[] key) throws Exception {
        // The check value is the first 4 bytes of the key encrypting 8 zero bytes under itself.
        return new WorkingKey(flag, 0, des3(Cipher.ENCRYPT_MODE, MK, key), Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, key, new byte[8]), 4));
    }

    private static byte[] des3(int mode, byte[] key16, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        // A 16-byte key K1K2 is widened to the 24 bytes K1K2K1 by appending its first 8 bytes.
        // NoPadding needs data in multiples of 8 bytes.
        c.init(mode, new SecretKeySpec(ByteUtils.concat(key16, Arrays.copyOf(key16, 8)), "DESede"));
        return c.doFinal(data);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        // The result has a's length; b must be at least that long, or the loop throws an index
        // exception.
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) r[i] ^= b[i];
        return r;
    }
}
