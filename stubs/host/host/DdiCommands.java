/*
 * Host stand-in: the start command's "pos" commands, which act on the SmartPOS driver stand-in
 * (com.obmelio.ddiinterface.Ddi) as a person does at the terminal.
 */
package host;

import com.obmelio.ddiinterface.Ddi;

import java.util.Map;
import java.util.function.Consumer;

final class DdiCommands {
    private static final String USAGE = "pos swipe|insert|tap [pan] [yymm] | pos psam <1-3> | pos remove | pos keys <digits> | pos cancel | pos printed | pos status";

    private DdiCommands() {
    }

    static void install(Map<String, Consumer<String[]>> commands) {
        commands.put("pos", w -> {
            String[] a = w.length > 2 ? w[2].trim().split("\\s+") : new String[0];
            String what = w.length > 1 ? w[1] : "";
            boolean card = what.matches("swipe|insert|tap"), done = true;
            String pan = a.length > 0 ? a[0] : Ddi.Host.PAN, expiry = a.length > 1 ? a[1] : Ddi.Host.EXPIRY;
            if (card && (!pan.matches("\\d{12,19}") || !expiry.matches("\\d\\d(0[1-9]|1[0-2])"))) what = "";
            switch (what) {
                case "swipe": Ddi.Host.swipe(pan, expiry); break;
                case "insert": Ddi.Host.insert(pan, expiry); break;
                case "tap": Ddi.Host.tap(pan, expiry); break;
                case "psam":
                    done = a.length == 1 && a[0].matches("[1-3]");
                    if (done) Ddi.Host.psam(Integer.parseInt(a[0]));
                    break;
                case "remove": Ddi.Host.remove(); break;
                case "keys":
                    done = String.join("", a).matches("\\d+");
                    if (done) Ddi.Host.keys(String.join("", a));
                    break;
                case "cancel": Ddi.Host.cancel(); break;
                case "printed": System.out.println("printer: " + Ddi.Host.printed()); return;
                case "status": break;
                default: done = false;
            }
            System.out.println(done ? "pos: " + Ddi.Host.status() : USAGE);
        });
    }
}
