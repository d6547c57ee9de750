/*
 * Writes a language resource that carries a portalURL entry, restarts the game on that resource
 * directory and checks that the canvas picked up the URL. It then swaps the emulator for a dynamic
 * proxy that records each platformRequest argument and forwards every call to the real emulator.
 * Finally it drives the menu: leaving the portal dialog with the back key must record nothing,
 * while confirming it must record exactly that URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Issue 4 item 6: a "/lang" that names a portalURL adds the portal entry; its dialog opens the link. */
public class PortalLinkTest {
    /**
     * Set by restart; each later step talks to the restarted game through it.
     */
    private GameHarness.Session s;

    @Test
    public void portalEntryOpensTheLinkThroughPlatformRequest() throws Exception {
        GameHarness.start();
        // The first start must reach the menus before the resource directory is made under HOME;
        // it waits up to 20 s.
        assertTrue("menus", GameHarness.waitFor(() -> AbstractGameCanvas.phase == 2, 20000));
        File dir = Files.createTempDirectory(GameHarness.HOME.toPath(), "res").toFile();
        // Each writeUTF string carries its own length prefix; the last pair is the portalURL key
        // and the value that the test later expects back unchanged.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "lang")))) {
            out.writeShort(2);
            out.writeUTF("en");
            out.writeUTF("de");
            out.writeUTF("portalURL");
            out.writeUTF("http://localhost/");
        }
        // The restarted game runs in s.loader, so its fields are read through s.get and s.call
        // rather than through the classes this test links against.
        s = GameHarness.restart(dir);
        assertTrue("sound question", GameHarness.waitFor(() -> (Integer) s.get("AbstractGameCanvas", "phase") == 2, 20000));
        s.press(GameHarness.SOFT_LEFT);
        s.await("mainMenu");
        assertEquals("http://localhost/", s.get("AbstractGameCanvas", "portalUrl"));
        List<String> requests = new ArrayList<>();
        Class<?> bridge = s.loader.loadClass("org.microemu.MIDletBridge");
        Object emulator = s.call("org.microemu.MIDletBridge", "getMicroEmulator");
        Class<?> api = s.loader.loadClass("org.microemu.MicroEmulator");
        // Every method is forwarded to the captured emulator so the game keeps working, and
        // platformRequest arguments are recorded before they are passed on.
        bridge.getMethod("setMicroEmulator", api).invoke(null, Proxy.newProxyInstance(s.loader, new Class<?>[] {api},
            (proxy, method, args) -> {
                if (method.getName().equals("platformRequest")) {
                    requests.add((String) args[0]);
                }
                return method.invoke(emulator, args);
            }));

        // Tries at most 8 DOWN presses; the assertion below fails if cmdRemove was never focused.
        for (int i = 0; i < 8 && s.game("activeMenu.focused") != s.game("cmdRemove"); i++) {
            s.press(GameHarness.DOWN);
        }
        assertSame("portal entry in the main menu", s.game("cmdRemove"), s.game("activeMenu.focused"));
        s.press(GameHarness.FIRE);
        s.await("messagePanel");
        s.press(GameHarness.SOFT_RIGHT); // back: nothing opened
        s.await("mainMenu");
        assertTrue(requests.isEmpty());
        s.press(GameHarness.FIRE);
        s.await("messagePanel");
        s.press(GameHarness.SOFT_LEFT);
        // The request may arrive after the key press returns, so this polls for up to 5 s.
        assertTrue("link opened", GameHarness.waitFor(() -> !requests.isEmpty(), 5000));
        assertEquals("http://localhost/", requests.get(0));
        s.await("mainMenu");
        s.stop();
    }
}
