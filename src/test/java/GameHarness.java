import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs GMIDlet in MicroEmulator's Headless mode inside the test's JVM. start() uses the system class
 * loader, so tests read the game's statics directly; restart() stops it and boots emulator and game
 * again in a class loader of their own (all statics fresh), reached through Session by reflection.
 * Record stores are files in this JVM's own user.home, target/homes/run.../.microemulator/suite-null/
 * (Config reads user.home once per class loader; a suite started by class name has no name).
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22;
    public static final File HOME;
    private static Session session;

    static {
        try {
            // A fresh directory per run, so record stores of earlier runs are never read.
            HOME = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "homes")), "run").toFile();
            // ALSA's null device as the sound card, in the HOME that surefire gives this JVM
            Files.write(Files.createDirectories(Paths.get("target", "home")).resolve(".asoundrc"),
                    "pcm.!default { type null }\n".getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set in the static block, before any emulator class reads user.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    private GameHarness() {
    }

    /** Boots GMIDlet (startApp runs in this thread) with device/snowsports. */
    public static Session start() {
        // The game's statics are then the same ones the tests read.
        return session = new Session(ClassLoader.getSystemClassLoader());
    }

    /** Stops the running MIDlet and boots a fresh one; folders given go first on its class path. */
    public static Session restart(File... first) {
        session.stop();
        List<URL> path = new ArrayList<>();
        try {
            for (File f : first) {
                path.add(f.toURI().toURL());
            }
            // The emulator and game come after the given folders, so classes and resources found
            // there win.
            for (Class<?> c : new Class<?>[] {org.microemu.app.Headless.class, GMIDlet.class}) {
                path.add(c.getProtectionDomain().getCodeSource().getLocation());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // With the platform loader as parent, the class path's copies of the game stay out of the
        // new loader.
        ClassLoader platform = ClassLoader.getSystemClassLoader().getParent(); // JDK 9+
        return session = new Session(new URLClassLoader(path.toArray(new URL[0]), platform));
    }

    /** Presses and releases a key through MicroEmulator's event thread, as a phone does. */
    public static void press(int keyCode) {
        session.press(keyCode);
    }

    /** Waits until the event thread has handled everything queued so far. */
    public static void settle() {
        session.settle();
    }

    /** The last frame painted (176x220; black before the first). */
    public static BufferedImage screen() {
        return session.screen();
    }

    /** Calls the MIDlet's destroyApp(true) and waits for the game's thread to end. */
    public static void stop() {
        session.stop();
    }

    /** Polls cond every 10 ms: true once it holds, false after ms milliseconds. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Checked before the deadline, so cond is tried at least once even for ms 0.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(10);
        }
        return true;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One emulator with the game, in one class loader. */
    public static final class Session {
        public final ClassLoader loader;

        Session(ClassLoader loader) {
            this.loader = loader;
            call("org.microemu.app.Headless", "main", (Object) new String[] {"--usesystemclassloader", "--rms",
                "file", "--classpath", new File("device").getAbsoluteFile().toURI().toString(), "--device",
                "snowsports/device.xml", "GMIDlet"});
            // Fails at once if MicroEmulator fell back to another device.
            if (!"Snow Sports phone".equals(call(call("org.microemu.device.DeviceFactory", "getDevice"), "getName"))) {
                throw new IllegalStateException("device/snowsports/device.xml not loaded");
            }
            if (!waitFor(() -> get("GMIDlet", "canvas") != null, 10000)) {
                throw new IllegalStateException("GMIDlet did not start");
            }
        }

        /** A field of root (static where root is a class name); dots go on: "canvas.activeMenu". */
        public Object get(Object root, String path) {
            Object value = root instanceof String ? null : root;
            try {
                Class<?> c = root instanceof String ? loader.loadClass((String) root) : root.getClass();
                for (String name : path.split("\\.")) {
                    Field f = null;
                    // Walks up the superclasses; a name found nowhere ends in a
                    // NullPointerException past Object, reported with the path.
                    for (Class<?> k = c; f == null; k = k.getSuperclass()) {
                        for (Field x : k.getDeclaredFields()) {
                            f = x.getName().equals(name) ? x : f;
                        }
                    }
                    f.setAccessible(true);
                    value = f.get(value);
                    // A null on the way also ends in that exception at the next name.
                    c = value == null ? null : value.getClass();
                }
                return value;
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new IllegalStateException(path, e);
            }
        }

        /** A field of the running canvas (the ArmyScreen): game("activeMenu.focused"). */
        public Object game(String path) {
            return get("GMIDlet", "canvas." + path);
        }

        /** Waits until the canvas shows the menu held in its field of that name. */
        public void await(String menu) {
            if (!waitFor(() -> game("activeMenu") == game(menu), 5000)) {
                throw new AssertionError(menu + " not shown");
            }
        }

        /** Calls a method of target (static where target is a class name). */
        public Object call(Object target, String method, Object... args) {
            try {
                Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
                // The first declared method with that name and fitting arguments wins, subclass
                // before superclass.
                for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                    for (Method m : k.getDeclaredMethods()) {
                        if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                            m.setAccessible(true);
                            return m.invoke(target instanceof String ? null : target, args);
                        }
                    }
                }
                throw new NoSuchMethodException(c.getName() + "." + method);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(method, e);
            }
        }

        private static boolean fits(Class<?>[] types, Object[] args) {
            boolean fits = types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                // Primitive types are boxed for the test: an int parameter takes an Integer.
                fits = args[i] == null || MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
            }
            return fits;
        }

        private Object display() {
            // Looked up on each call, so it follows the MIDlet running now.
            return call(call("org.microemu.MIDletBridge", "getMIDletAccess"), "getDisplayAccess");
        }

        public void press(int keyCode) {
            for (String event : new String[] {"keyPressed", "keyReleased"}) {
                call(display(), event, keyCode);
                // Each event is handled before the next is sent, with 60 ms between them.
                settle();
                pause(60);
            }
        }

        public void settle() {
            AtomicBoolean done = new AtomicBoolean();
            // callSerially runs after the events queued before it, so done means those are
            // handled.
            call(call(display(), "getDisplay"), "callSerially", (Runnable) () -> done.set(true));
            if (!waitFor(done::get, 5000)) {
                throw new IllegalStateException("MicroEmulator's event thread is stuck");
            }
        }

        public BufferedImage screen() {
            Object context = call("org.microemu.device.impl.DeviceImpl", "getEmulatorContext");
            Object image = call(call(context, "getDisplayComponent"), "getDisplayImage");
            // Type 1 is TYPE_INT_RGB, all black.
            return image == null ? new BufferedImage(176, 220, 1) : (BufferedImage) call(image, "getImage");
        }

        public void stop() {
            call("org.microemu.app.Common", "dispose");
            // Read after dispose; waitFor's result is not checked, so stop returns after at most 5
            // s either way.
            Thread game = (Thread) get("AbstractGameCanvas", "gameThread");
            waitFor(() -> !game.isAlive(), 5000);
        }
    }
}
