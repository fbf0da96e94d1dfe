package host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.activity.MainActivityTemp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Opens the app's screens as a person does, against the stand-in terminal. */
abstract class ScreenTestBase {
    /**
     * The newest controller comes first, because open inserts at index 0.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    /** Closes the screens, then lets the messages they left come due with no terminal in reach. */
    @After
    public void close() throws InterruptedException {
        // Screens are closed newest first.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Detach before idling, so delayed messages the screens left find no terminal.
        Terminal.detach();
        ShadowEmvL2.reset();
        // Sixty seconds of looper time let every pending delayed message come due now, then 300 ms
        // lets background work end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        pass(300);
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(0, c);
        return c.get();
    }

    static void pass(int ms) throws InterruptedException {
        LaunchApp.settle(ms);
    }

    /** Lets time pass until the condition holds, at most ms milliseconds. */
    static void passUntil(BooleanSupplier condition, int ms) throws InterruptedException {
        // The condition is checked before each 50 ms step, so there is no wait if it already
        // holds. Nothing fails on timeout; the caller's asserts do.
        for (int waited = 0; waited < ms && !condition.getAsBoolean(); waited += 50) pass(50);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The launcher's connect button: the device list finds the terminal, picking it connects. */
    MainActivityTemp connect(Terminal.Kind kind, int button) throws Exception {
        return connect(new Terminal(kind), button);
    }

    MainActivityTemp connect(Terminal terminal, int button) throws Exception {
        // The terminal is attached before the main screen opens, so the device list can find it.
        Terminal.attached = terminal;
        MainActivityTemp main = open(MainActivityTemp.class, null);
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity list = open(Class.forName(pick.intent.getComponent().getClassName()).asSubclass(Activity.class), pick.intent);
        ListView devices = (ListView) list.findViewById(R.id.list);
        passUntil(() -> devices.getCount() > 0, 3000);
        // Exactly one device must be listed, the attached terminal.
        assertEquals(1, devices.getCount());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // The list's result is handed back to the main screen, as Android would on its finish.
        shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        passUntil(() -> text(main, R.id.main_status).startsWith("已连接"), 5000);
        return main;
    }

    /** Clicks a view of the activity, closes the screens that finished, lets the app and the terminal answer. */
    void click(Activity a, int id, int ms) throws InterruptedException {
        a.findViewById(id).performClick();
        // Iterate over a copy, because removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (ActivityController<?> c : new ArrayList<>(opened))
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                opened.remove(c);
            }
        pass(ms);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The activity the given one started last. */
    <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** The message of the dialog shown last (waiting for one to show), which is then closed. */
    static String dialogText() throws InterruptedException {
        // A dismissed dialog no longer counts, so each call waits for a new one. If none shows
        // within 3 s, the lookup below fails.
        passUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }
}
