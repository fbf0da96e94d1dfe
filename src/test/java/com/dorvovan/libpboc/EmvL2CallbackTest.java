/*
 * Drives the kernel's confirm-card-number and input-PIN callbacks in three setups: with no init
 * and no listener, and with an App listener giving fixed answers. answering initializes the kernel
 * and registers the App, and stop undoes both in reverse order after each test. The asserted
 * strings link each answer to a return value: a confirmed card gives "1" and a refused one "-1";
 * an entered PIN gives "1" and a bypassed one "0".
 */
package com.dorvovan.libpboc;

import static org.junit.Assert.assertEquals;

import com.dorvovan.libpboc.event.CardNoInfo;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;
import com.dorvovan.libpboc.event.InputPwdInfo;
import com.dorvovan.libpboc.event.InputPwdResult;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The kernel's callbacks into the app: each waits for the app's answer event. */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: the screen tests leave the SDK's card callbacks registered on the bus
@Config(instrumentedPackages = "com.dorvovan.libpboc")
public class EmvL2CallbackTest {
    /** Answers the kernel's questions as a screen does: confirms card numbers, PIN as given. */
    public static class App {
        /**
         * Fixed for each instance, so a test's answers stay the same for every question the kernel
         * asks.
         */
        final boolean confirm;
        final boolean bypassPin;

        App(boolean confirm, boolean bypassPin) {
            this.confirm = confirm;
            this.bypassPin = bypassPin;
        }

        public void onEvent(CardNoInfo info) {
            // Answers by posting a result event on the same default bus the question came from.
            EventBus.getDefault().post(new ConfirmCardNoResult(confirm ? ResultBase.SUCCESS_CODE : ResultBase.FAILURE_CODE));
        }

        public void onEvent(InputPwdInfo info) {
            EventBus.getDefault().post(new InputPwdResult(ResultBase.SUCCESS_CODE, bypassPin));
        }
    }

    private App app;

    private void answering(App a) {
        app = a;
        EmvL2.getInstance().init();
        EventBus.getDefault().register(app);
    }

    @After
    public void stop() {
        // app is null when the test never called answering; in that case nothing was initialized
        // or registered.
        if (app == null) return;
        EventBus.getDefault().unregister(app);
        EmvL2.getInstance().uninit();
    }

    @Test
    public void withNobodyToAskEveryCallbackRefusesAtOnce() {
        assertEquals("-1", EmvL2.getInstance().jniConfirmCardNo("6222021234567890123"));
        assertEquals("-1", EmvL2.getInstance().jniInputPwd("6222021234567890123", 4, 12));
    }

    @Test
    public void theAnswersOfTheAppAreReturnedToTheKernel() {
        answering(new App(true, false));
        assertEquals("1", EmvL2.getInstance().jniConfirmCardNo("6222021234567890123"));
        assertEquals("1", EmvL2.getInstance().jniInputPwd("6222021234567890123", 4, 12));
    }

    @Test
    public void aRefusedCardAndABypassedPin() {
        answering(new App(false, true));
        assertEquals("-1", EmvL2.getInstance().jniConfirmCardNo("6222021234567890123"));
        assertEquals("0", EmvL2.getInstance().jniInputPwd("6222021234567890123", 4, 12));
    }
}
