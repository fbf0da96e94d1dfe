/*
 * Host stand-in: runs the app under Robolectric as a person would use it. Starts the launcher,
 * prints the visible screen (dialogs and toasts included), follows the activities a click
 * starts, and reads commands: click <id> [n] (item n of a list; on a spinner, selects it),
 * type <id> <text>, back, show, wait <ms>, pick <path>, file <path> <size>, quit, and those the
 * terminal stand-ins register in COMMANDS.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// the SmartPOS classes load their native libraries (blank names too): a no-op when instrumented
@Config(instrumentedPackages = {"com.dorvovan.oaf.smartpos", "com.synerio.bluetoothble.qppble.smartpos"})
public class LaunchApp {

    /** Commands added by the stand-ins: name -> action on the command's words. */
    public static final Map<String, Consumer<String[]>> COMMANDS = new LinkedHashMap<>();

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> resultRequests = new ArrayDeque<>();
    private int toastsSeen;
    private ShadowActivity.IntentForResult picker;

    @Test
    public void run() throws Exception {
        TerminalCommands.install(COMMANDS);
        DdiCommands.install(COMMANDS);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), -1);
        settle(300);
        show();
        String script = System.getProperty("app.cmds");
        Deque<String> cmds = script == null ? null : new ArrayDeque<>(Arrays.asList(script.split(";")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (!stack.isEmpty()) {
            System.out.print("> ");
            System.out.flush();
            String line = cmds != null ? cmds.poll() : in.readLine();
            if (line == null || line.trim().equals("quit")) break;
            if (cmds != null) System.out.println(line);
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) continue;
            try {
                if (!command(w)) {
                    System.out.println("commands: click <id> [item] | type <id> <text> | back | show | wait <ms> | pick <path> | file <path> <size> | quit"
                            + (COMMANDS.isEmpty() ? "" : " | " + String.join(" | ", COMMANDS.keySet())));
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            settle(w[0].equals("wait") ? Integer.parseInt(w[1]) : 300);
            follow();
            show();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private boolean command(String[] w) {
        switch (w[0]) {
            case "click":
                if (w.length < 2) return false;
                View v = find(w[1]);
                if (v instanceof AbsSpinner && w.length > 2) {
                    ((AbsSpinner) v).setSelection(Integer.parseInt(w[2].trim()));
                } else if (v instanceof AdapterView && w.length > 2) {
                    AdapterView<?> list = (AdapterView<?>) v;
                    int pos = Integer.parseInt(w[2].trim());
                    list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
                } else if (v != null) v.performClick();
                return true;
            case "type":
                if (w.length < 2) return false;
                View e = find(w[1]);
                if (e instanceof EditText) ((EditText) e).setText(w.length > 2 ? w[2] : "");
                else if (e != null) System.out.println("@id/" + w[1] + " is not a text field");
                return true;
            case "back":
                Dialog d = dialog();
                if (d != null) d.dismiss();
                else top().onBackPressed();
                return true;
            case "show":
                return true;
            case "pick":
                if (w.length < 2 || picker == null) return false;
                Intent picked = new Intent().setData(Uri.fromFile(file(w[1])));
                shadowOf(top()).receiveResult(picker.intent, Activity.RESULT_OK, picked);
                picker = null;
                return true;
            case "file":
                if (w.length < 3) return false;
                byte[] data = new byte[Integer.parseInt(w[2].trim())];
                new Random(data.length).nextBytes(data);
                try {
                    File f = file(w[1]);
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), data);
                    System.out.println("file " + f + " (" + data.length + " bytes)");
                } catch (IOException failed) {
                    throw new UncheckedIOException(failed);
                }
                return true;
            case "wait":
                return w.length > 1;
            default:
                Consumer<String[]> c = COMMANDS.get(w[0]);
                if (c == null) return false;
                c.accept(w);
                return true;
        }
    }

    /** A path on the device: absolute, or under its external storage. */
    private static File file(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(Environment.getExternalStorageDirectory(), path);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View find(String name) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        for (String pkg : new String[] {top().getPackageName(), "android"}) {
            int id = top().getResources().getIdentifier(name, "id", pkg);
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null) return v;
        }
        System.out.println("no view @id/" + name);
        return null;
    }

    /**
     * Lets ms milliseconds pass: the main looper's clock moves on with real time, so background
     * threads can post to it and delayed messages come due.
     */
    static void settle(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    private void start(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        resultRequests.push(requestCode >= 0 ? intent : new Intent());
    }

    /** Starts what the top activity asked for, and closes finished activities, handing on results. */
    private void follow() throws Exception {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            ShadowActivity s = shadowOf(top());
            ShadowActivity.IntentForResult forResult = s.getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getComponent() == null) {
                picker = forResult;
                System.out.println("(a file is asked for: pick <path>)");
            } else if (forResult != null) {
                start(forResult.intent, forResult.requestCode);
                changed = true;
            } else if (top().isFinishing()) {
                Activity done = top();
                ShadowActivity sd = shadowOf(done);
                stack.pop().pause().stop().destroy();
                Intent request = resultRequests.pop();
                if (!stack.isEmpty() && request.getComponent() != null)
                    shadowOf(top()).receiveResult(request, sd.getResultCode(), sd.getResultIntent());
                changed = true;
            }
            if (changed) settle(100);
        }
    }

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("(app closed)");
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
        show(top().getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("== dialog");
            show(d.getWindow().getDecorView(), "  ");
        }
        int shown = ShadowToast.shownToastCount();
        if (shown > toastsSeen) System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toastsSeen = shown;
    }

    private static void show(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID || v.getId() < 0 ? "" : " @id/" + v.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView) {
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + state + (v.isEnabled() ? "" : " (disabled)")
                    + " \"" + ((TextView) v).getText() + "\"");
        } else if (v instanceof AdapterView && !id.isEmpty()) {
            AdapterView<?> list = (AdapterView<?>) v;
            System.out.println(indent + v.getClass().getSimpleName() + id + " (" + list.getCount() + " items)");
            for (int i = 0; i < list.getCount(); i++)
                System.out.println(indent + "  " + i + (v instanceof AbsSpinner && i == list.getSelectedItemPosition() ? " [x]" : "")
                        + " \"" + list.getItemAtPosition(i) + "\"");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
