import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * Runs GMIDlet in MicroEmulator's Headless mode inside the test's JVM, with the system class
 * loader, so tests see the game's static fields. One start() per JVM (surefire forks per class).
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22;

    private GameHarness() {
    }

    /** Boots GMIDlet (startApp runs in this thread) with device/snowsports and an in-memory RMS. */
    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--classpath", new File("device").getAbsoluteFile().toURI().toString(),
                "--device", "snowsports/device.xml", "GMIDlet"});
        if (!"Snow Sports phone".equals(DeviceFactory.getDevice().getName())) {
            throw new IllegalStateException("device/snowsports/device.xml not loaded");
        }
        if (!waitFor(() -> GMIDlet.canvas != null, 10000)) {
            throw new IllegalStateException("GMIDlet did not start");
        }
    }

    /** Presses and releases a key through MicroEmulator's event thread, as a phone key would. */
    public static void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        settle();
        pause(60);
        display.keyReleased(keyCode);
        settle();
        pause(60);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the event thread has handled everything queued so far. */
    public static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        display().getDisplay().callSerially(() -> done.set(true));
        if (!waitFor(done::get, 5000)) {
            throw new IllegalStateException("MicroEmulator's event thread is stuck");
        }
    }

    /** Polls cond every 10 ms; true as soon as it holds, false after ms milliseconds. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(10);
        }
        return true;
    }

    /** The last frame painted (176x220). */
    public static BufferedImage screen() {
        NoUiDisplayComponent c = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        return (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) c.getDisplayImage()).getImage();
    }

    /** Calls the MIDlet's destroyApp(true). */
    public static void stop() {
        Common.dispose();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
