/*
 * Drives the PBOC amount, automatic, key and card screens against an attached Terminal of kind
 * K100 or K200, using ScreenTestBase to connect, open screens, click and wait. On a K100 the tests
 * check what ShadowEmvL2 records and the PIN dialog the app shows. On a K200 they feed PIN digits
 * to the terminal's keypad instead. Results are read as hex strings from the response view or from
 * the last dialog and compared with expected TLV runs.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.activity.AmountActivity;
import com.synerio.bluetoothble.qppble.activity.AmountAutoActivity;
import com.synerio.bluetoothble.qppble.activity.KeyActivity;
import com.synerio.bluetoothble.qppble.activity.PinInputDialog;
import com.synerio.bluetoothble.qppble.feishuai_activity.FS_CardActivity;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PBOC screens: on a K100 through the EMV kernel's stand-in, on a K200 in the terminal. */
@RunWith(RobolectricTestRunner.class)
public class EmvScreensTest extends ScreenTestBase {
    /**
     * Tag byte 57 with length 0x13, then the start of the default card's track data. Each PBOC
     * result here begins with a df7501 entry followed by this prefix.
     */
    private static final String TRACK2 = "57136222021234567890123d2512";

    /**
     * Connects the given kind, inserts the default card, types the amount and submits it, then
     * waits 1.5 s. The screen is returned so callers can read its response view.
     */
    private AmountActivity amount(Terminal.Kind kind, String value) throws Exception {
        connect(kind, R.id.main_connect_ble);
        Terminal.attached.insert(Terminal.Card.DEFAULT);
        AmountActivity screen = open(AmountActivity.class, null);
        type(screen, R.id.input_amount, value);
        click(screen, R.id.amount_submit, 1500);
        return screen;
    }

    @Test
    public void pbocOnTheK100AsksForThePinShowsTheResultAndAuthorisesAgain() throws Exception {
        // An empty amount is rejected with a prompt toast and 0 with a format-error toast, so only
        // a positive amount starts the transaction.
        AmountActivity screen = amount(Terminal.Kind.K100, "");
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_amount, "0");
        click(screen, R.id.amount_submit, 0);
        assertEquals("金额格式错误", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_amount, "12.5");
        click(screen, R.id.amount_submit, 0);
        // On a K100 the PIN is asked for in the app's own PinInputDialog, which can take up to
        // five seconds to appear.
        passUntil(() -> ShadowDialog.getLatestDialog() instanceof PinInputDialog, 5000);

        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(pin), pin instanceof PinInputDialog);
        pin.onBackPressed(); // the kernel waits for an answer: Back leaves the dialog open
        assertTrue(pin.isShowing());
        // The amount 12.5 is shown with two decimals.
        assertEquals("金额:12.50", ((TextView) pin.findViewById(R.id.amount)).getText().toString());
        ((TextView) pin.findViewById(R.id.pwd)).setText("123456");
        pin.findViewById(R.id.positiveButton).performClick();
        passUntil(() -> !text(screen, R.id.show_response).isEmpty(), 5000);
        // The result ends with 9f02 06 000000001250, which is 12.50 written as twelve digits in
        // minor units.
        String result = text(screen, R.id.show_response);
        // the digits typed in the app's dialog stay there: the kernel has no PIN block
        assertEquals("df750101" + TRACK2 + "2010000000000f" + "9f0206000000001250", result);
        // A second authorisation, made after the first result, ends in the success dialog.
        click(screen, R.id.pboc_second_auth, 600);
        assertEquals("二次授权成功", dialogText());
    }

    @Test
    @Config(qualifiers = "de") // a locale that writes a decimal comma: the amount still goes in digits
    public void pbocOnTheK200RunsInTheTerminal() throws Exception {
        // The amount 8 goes out as 9f0206000000000800, or 800 minor units, even though the locale
        // writes decimal commas.
        AmountActivity screen = amount(Terminal.Kind.K200, "8");
        assertEquals("", text(screen, R.id.show_response)); // it waits for the PIN at the terminal
        // Only once PIN digits are entered at the terminal's keypad does the transaction finish
        // and the result appear.
        Terminal.attached.keys("1234");
        passUntil(() -> !text(screen, R.id.show_response).isEmpty(), 3000);
        String result = text(screen, R.id.show_response);
        // The K200 result also carries an eight-byte df36 entry, which the K100 result above does
        // not have.
        assertTrue(result, result.startsWith("df750101" + TRACK2) && result.contains("df3608") && result.endsWith("9f0206000000000800"));
        click(screen, R.id.pboc_second_auth, 600);
        assertEquals("二次授权成功", dialogText());
        // The second authorisation passes issuer data on to the terminal, and those bytes must
        // contain this 9f26 entry.
        assertTrue(HexFormat.of().formatHex(Terminal.attached.issuerData).contains("9f26086bbe1a80699c6b04"));
    }

    @Test
    public void autoPbocRunsEveryTransactionAndCountsTheFailed() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        Terminal.attached.insert(Terminal.Card.DEFAULT);
        AmountAutoActivity auto = open(AmountAutoActivity.class, null);
        opened.get(0).pause().resume(); // a dialog-style screen covers it for a moment
        type(auto, R.id.input_num, "3");
        // With a count of 3 and the default card, 3 s is enough for all runs. All three count as
        // done and none as successful, the elapsed time shows as a number of milliseconds, and a
        // completion toast appears.
        click(auto, R.id.start_submit, 3000);
        assertEquals("3", text(auto, R.id.already_num));
        assertEquals("0", text(auto, R.id.success_num));
        assertTrue(text(auto, R.id.total_timecnt_num).matches("\\d+ms"));
        assertEquals("测试完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyScreenOnTheK100LoadsAidCapkAndTerminalAttributesIntoTheKernel() throws Exception {
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        KeyActivity keys = open(KeyActivity.class, null);
        // Each button loads one kind of data and shows its own success dialog. Afterwards
        // ShadowEmvL2 holds exactly one AID, one CAPK and the terminal attributes.
        click(keys, R.id.pboc_set_aid, 300);
        assertEquals("设置AID成功！", dialogText());
        click(keys, R.id.pboc_set_rid, 300);
        assertEquals("设置公钥成功！", dialogText());
        click(keys, R.id.pboc_set_terminal, 300);
        assertEquals("设置终端属性成功！", dialogText());
        assertEquals(1, ShadowEmvL2.aids.size());
        assertEquals(1, ShadowEmvL2.capks.size());
        assertNotNull(ShadowEmvL2.terminalAttributes);
    }

    @Test
    public void fsCardOnTheK100RunsPbocThroughTheKernelWhichRefusesAnUnconfirmedCard() throws Exception {
        // Shortens the kernel's callback wait to one second, so the refusal of the unconfirmed
        // card arrives within dialogText's three-second wait.
        ShadowEmvL2.callbackTimeoutSeconds = 1;
        connect(Terminal.Kind.K100, R.id.main_connect_ble);
        FS_CardActivity card = open(FS_CardActivity.class, null);
        Terminal.attached.insert(Terminal.Card.DEFAULT);
        click(card, R.id.fs_checkCard, 600);
        assertEquals("读卡结果：\n 卡类型：IC卡", dialogText());
        click(card, R.id.fs_pbocStartOption, 300);
        // The start option reports df750103 before the track prefix, where a confirmed PIN gives
        // df750101.
        assertTrue(dialogText().startsWith("PbocStartOption : df750103" + TRACK2));
        click(card, R.id.fs_pbocSecondAuthorize, 300);
        // The second authorisation returns only the df750103 entry and no other data.
        assertEquals("PbocSecondAuthorize : df750103", dialogText().trim());
    }
}
