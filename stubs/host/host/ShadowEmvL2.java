/*
 * Stand-in of the native EMV kernel (libpboc), which these machines lack: a Robolectric shadow of
 * EmvL2's native methods (listed in robolectric.properties). It keeps the tables it is given and
 * runs a plain transaction on the card presented (at the stand-in terminal, or on the SmartPOS
 * link in its driver's stand-in): it asks the app to confirm the card number and then for the PIN
 * through EmvL2's Java callbacks, as the native kernel does, waiting for each answer at most the
 * callback timeout (BF72 of the request, else callbackTimeoutSeconds); an unanswered callback
 * counts as refused. Its tables take an entry with 1 and refuse an empty one with 3. Its result
 * is a TLV (DF75 01 approved, 03 declined; DF36 only when a PIN was given); on the SmartPOS link it
 * comes as com.dorvovan.oaf.smartpos.CardAPI reads it: DF75's value and the TLV's length (2 bytes
 * each, big-endian), then the TLV.
 */
package host;

import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;
import com.dorvovan.libpboc.event.InputPwdResult;
import com.obmelio.ddiinterface.Ddi;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.scf4a.ConnectionManager;
import org.scf4a.Event;

@Implements(EmvL2.class)
public class ShadowEmvL2 {
    public static volatile int callbackTimeoutSeconds = 60;
    static volatile String appId;
    static volatile byte[] terminalAttributes, iccConfig;
    /** Whether the last transaction ran on the contactless card. */
    static volatile boolean rf;
    static final List<byte[]> aids = new CopyOnWriteArrayList<>(), capks = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        callbackTimeoutSeconds = 60;
        appId = null;
        terminalAttributes = iccConfig = null;
        rf = false;
        aids.clear();
        capks.clear();
    }

    @Implementation
    protected static void setAppId(String id) {
        appId = id;
    }

    @Implementation
    protected static int setTerminalAttribute(byte[] attributes, int len) {
        if (len <= 0) return 3;
        terminalAttributes = Arrays.copyOf(attributes, len);
        return 1;
    }

    @Implementation
    protected static int setAid(byte[] aid, int len) {
        if (len <= 0) return 3;
        aids.add(Arrays.copyOf(aid, len));
        return 1;
    }

    @Implementation
    protected static void delAllAid() {
        aids.clear();
    }

    @Implementation
    protected static int setCapk(byte[] capk, int len) {
        if (len <= 0) return 3;
        capks.add(Arrays.copyOf(capk, len));
        return 1;
    }

    @Implementation
    protected static void delAllCapk() {
        capks.clear();
    }

    @Implementation
    protected static int setIccConfigTLV(byte[] iccConfigData, byte[] emvParamAdv, int len) {
        iccConfig = Arrays.copyOf(emvParamAdv, len);
        return 0;
    }

    /** The card presented: on the SmartPOS link the one in its driver, else the one at the mPOS terminal. */
    private static Terminal.Card presented(boolean rf) {
        if (ConnectionManager.getInstance().getConnectType() == Event.ConnectType.SPI) {
            String[] c = Ddi.Host.presented(rf);
            return c == null ? null : new Terminal.Card(c[0], c[1], false);
        }
        Terminal t = Terminal.attached;
        return t == null ? null : t.presented(rf);
    }

    /** The PIN block the app handed over (setIccConfigTLV), else one of the digits typed at the terminal; null when none were. */
    private static byte[] pinBlock(Terminal.Card card) {
        Terminal t = Terminal.attached;
        return iccConfig != null || t == null ? iccConfig : t.typedPinBlock(card.pan());
    }

    /** The tag of the card of the last transaction: 5A its number, 57 its track 2 equivalent, 5F24 its expiry. */
    @Implementation
    protected static byte[] getIccReadTLV(byte[] tag, boolean isICVerifySuccess) {
        Terminal.Card card = presented(rf);
        if (card == null) return null;
        switch (HexFormat.of().withUpperCase().formatHex(tag)) {
            case "5A": return Terminal.nibbles(card.pan());
            case "57": return card.track2Equivalent();
            case "5F24": return Terminal.nibbles(card.expiry() + "31");
            default: return null;
        }
    }

    @Implementation
    protected static byte[] startPBOC(byte[] tags, int tagCount, boolean isRf, byte[] balance) {
        Map<String, byte[]> in = Terminal.tlvs(Arrays.copyOf(tags, tagCount));
        byte[] amount = in == null || in.get("9F02") == null ? new byte[6] : in.get("9F02");
        int timeout = in != null && in.get("BF72") != null ? in.get("BF72")[0] & 0xff : callbackTimeoutSeconds;
        rf = isRf;
        Terminal.Card card = presented(rf);
        if (card == null) return Terminal.cat(Terminal.tlv("DF75", new byte[] {3}), Terminal.tlv("9F02", amount));
        String confirmed = ask(() -> EmvL2.getInstance().jniConfirmCardNo(card.pan()),
                new ConfirmCardNoResult(ResultBase.FAILURE_CODE), timeout);
        String pin = !"1".equals(confirmed) ? "-1" : ask(() -> EmvL2.getInstance().jniInputPwd(card.pan(), 4, 12),
                new InputPwdResult(ResultBase.FAILURE_CODE, false), timeout);
        boolean ok = "1".equals(confirmed) && ("0".equals(pin) || "1".equals(pin));
        byte[] pinBlock = "1".equals(pin) ? pinBlock(card) : null;
        byte[] result = Terminal.cat(Terminal.tlv("DF75", new byte[] {(byte) (ok ? 1 : 3)}),
                Terminal.tlv("57", card.track2Equivalent()),
                pinBlock != null ? Terminal.tlv("DF36", pinBlock) : new byte[0],
                Terminal.tlv("9F02", amount));
        if (ConnectionManager.getInstance().getConnectType() != Event.ConnectType.SPI) return result;
        return Terminal.cat(new byte[] {0, (byte) (ok ? 1 : 3)}, Terminal.lv2(result));
    }

    /** DF75 01 when the issuer answered 00 (tag 8A "00" or "3030"), else 03. Data may carry a 2-byte length first. */
    @Implementation
    protected static byte[] secondAuthorize(byte[] data, int len) {
        byte[] tlv = Arrays.copyOf(data, len);
        if (len >= 2 && ((tlv[0] & 0xff) << 8 | (tlv[1] & 0xff)) == len - 2) tlv = Arrays.copyOfRange(tlv, 2, len);
        return Terminal.tlv("DF75", new byte[] {(byte) (Terminal.issuerApproved(tlv) ? 1 : 3)});
    }

    /** Calls back into the app; when no answer came within the timeout, posts the refusal the callback waits for. */
    private static String ask(Supplier<String> callback, Object refusal, int timeoutSeconds) {
        AtomicBoolean answered = new AtomicBoolean();
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!answered.get()) EventBus.getDefault().post(refusal);
            }
        }, timeoutSeconds * 1000L);
        try {
            return callback.get();
        } finally {
            answered.set(true);
            timer.cancel();
        }
    }
}
