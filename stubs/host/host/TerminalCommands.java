/*
 * Host stand-in: the start command's commands for the stand-in terminal, as a person would act on
 * the device. The terminal attached at start is a K100, or the kind -Dterminal=k200 names.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

final class TerminalCommands {
    private static UsbDevice usbDevice;

    private TerminalCommands() {
    }

    static void install(Map<String, Consumer<String[]>> commands) {
        Terminal.attach("k200".equalsIgnoreCase(System.getProperty("terminal")) ? Terminal.Kind.K200 : Terminal.Kind.K100);
        commands.put("terminal", w -> {
            Terminal.attach(Terminal.Kind.valueOf(w[1].toUpperCase()));
            System.out.println("terminal " + Terminal.attached.kind + " " + Terminal.attached.address);
        });
        commands.put("battery", w -> {
            String[] v = w[2].split("\\s+");
            Terminal.attached.batteryMv = Integer.parseInt(w[1]);
            Terminal.attached.batteryState = Integer.parseInt(v[0]);
        });
        commands.put("sn", w -> Terminal.attached.sn = w[1]);
        commands.put("version", w -> {
            Terminal t = Terminal.attached;
            switch (w[1]) {
                case "app": t.appVersion = w[2]; break;
                case "fw": t.firmwareVersion = w[2]; break;
                case "boot": t.bootVersion = w[2]; break;
                case "hw": t.hardwareVersion = w[2]; break;
                default: System.out.println("version app|fw|boot|hw <text>");
            }
        });
        commands.put("date", w -> Terminal.attached.dateTime = LocalDateTime.parse(w[1]));
        commands.put("rssi", w -> Terminal.attached.rssi = Integer.parseInt(w[1]));
        commands.put("usb", w -> usb("plug".equals(w[1])));
        commands.put("kernel", w -> {
            ShadowEmvL2.callbackTimeoutSeconds = Integer.parseInt(w[2].trim());
            System.out.println("the EMV kernel waits " + ShadowEmvL2.callbackTimeoutSeconds + " s for each answer");
        });
        commands.put("ota", w -> System.out.println("OTA: " + Terminal.attached.otaReceived() + " bytes received, " + Terminal.attached.otaImages() + " images accepted"));
        commands.put("swipe", w -> say("swipe", Terminal.attached.swipe(w.length > 1 && w[1].equals("bad")
                ? new Terminal.Card(Terminal.DEFAULT_PAN, Terminal.DEFAULT_EXPIRY, true) : card(w))));
        commands.put("insert", w -> say("insert", Terminal.attached.insert(card(w))));
        commands.put("tap", w -> say("tap", Terminal.attached.tap(card(w))));
        commands.put("remove", w -> say("remove", Terminal.attached.remove()));
        commands.put("keys", w -> {
            String digits = String.join("", Arrays.copyOfRange(w, 1, w.length)).replaceAll("\\s", "");
            if (!digits.matches("\\d+")) throw new IllegalArgumentException("keys <digits>");
            say("keys", Terminal.attached.keys(digits));
        });
        commands.put("cancel", w -> say("cancel", Terminal.attached.cancel()));
        commands.put("status", w -> System.out.println(Terminal.attached.status()));
    }

    /** The card a command names: [pan] [yymm], else the default test card. */
    private static Terminal.Card card(String[] w) {
        String pan = w.length > 1 ? w[1] : Terminal.DEFAULT_PAN, expiry = w.length > 2 ? w[2].trim() : Terminal.DEFAULT_EXPIRY;
        if (!pan.matches("\\d{12,19}") || !expiry.matches("\\d\\d(0[1-9]|1[0-2])"))
            throw new IllegalArgumentException("card number of 12 to 19 digits, expiry YYMM");
        return new Terminal.Card(pan, expiry, false);
    }

    private static void say(String command, String what) {
        System.out.println(command + ": " + what);
    }

    /** Plugs the terminal's USB cable in (or pulls it out). */
    static void usb(boolean plug) {
        Terminal.attached.usbPlugged = plug;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        if (usbDevice == null) {
            UsbInterface intf = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
            UsbConfiguration config = new UsbConfiguration(1, "terminal", 0, 50);
            config.setInterfaces(new UsbInterface[] {intf});
            usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2fb8, 0x0100, 0, 0, 0, "stand-in",
                    "terminal", "1.0", new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            // Gives the same fixed serial for any package name and checks no
                            // permission; Android's own serial reader for a real device, for apps
                            // targeting Android 10 or later, throws a SecurityException unless the
                            // calling package has been granted permission for the device.
                            return "0001";
                        }
                    });
        }
        if (plug) shadowOf(manager).addOrUpdateUsbDevice(usbDevice, true);
        else shadowOf(manager).removeUsbDevice(usbDevice);
    }
}
