/*
 * Plays the first start with a fresh record store (loading screen, progress bar, language choice,
 * name entry, sound question) and then a restart, which asks only the sound question and keeps the
 * name. The first session reads the game's static fields directly. The restarted session reads its
 * state only through Session.get with class names and field paths. mainMenu() serves both
 * sessions: it waits until every entry's box is drawn and then returns the labels shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Issue 3: the first start (loading, language, name, sound question, main menu) and a later start. */
public class StartTest {
    /**
     * German labels, since DOWN then FIRE on the language menu picks the second locale, de.
     */
    private static final String[] MAIN_MENU = {"Spielen", "Profile", "Bestenliste", "Optionen", "Hilfe", "Info"};

    private static ArmyScreen game() {
        return (ArmyScreen) GMIDlet.canvas;
    }

    private static boolean barFilledAt(int x) {
        // ArmyScreen.drawProgressBar: 140 px from x 17, top row y 210 in 0xD1E0FF, in a black frame
        BufferedImage s = GameHarness.screen();
        // Both the fill colour at column x of row 210 and black at (16, 214) must be present.
        return (s.getRGB(x, 210) & 0xFFFFFF) == 0xD1E0FF && (s.getRGB(16, 214) & 0xFFFFFF) == 0;
    }

    /** The main menu's entries, once each is drawn on the screen (more than one colour in its box). */
    static String[] mainMenu(GameHarness.Session s) {
        List<?> items = (List<?>) s.get("GMIDlet", "canvas.mainMenu.items");
        assertTrue("entries drawn", GameHarness.waitFor(() -> items.stream().allMatch(item -> {
            // Position and size are read as Short fields of each item, from whichever session is
            // passed in.
            int x0 = (Short) s.get(item, "screenX"), y0 = (Short) s.get(item, "screenY");
            BufferedImage screen = s.screen();
            Set<Integer> colours = new HashSet<>();
            for (int x = x0; x < x0 + (Short) s.get(item, "width"); x++) {
                for (int y = y0; y < y0 + (Short) s.get(item, "height"); y++) {
                    colours.add(screen.getRGB(x, y));
                }
            }
            return colours.size() > 1;
        }), 3000));
        // Each entry shows the label chosen by the first of its labelIndexes.
        return items.stream().map(item -> ((String[]) s.get(item, "labels"))[((int[]) s.get(item, "labelIndexes"))[0]])
                .toArray(String[]::new);
    }

    @Test
    public void firstStartThenSecondStart() {
        GameHarness.Session first = GameHarness.start();
        assertTrue("loading", GameHarness.waitFor(() -> AbstractGameCanvas.phase == 1, 5000));
        assertTrue("fresh record store", AbstractGameCanvas.firstRun);
        assertTrue("splash /br on white", GameHarness.waitFor(() -> game().introState == 1
                && (GameHarness.screen().getRGB(0, 0) & 0xFFFFFF) == 0xFFFFFF, 5000));
        assertTrue("progress bar", GameHarness.waitFor(() -> barFilledAt(17), 10000));
        // Filled at x 17 and later at x 60 shows the bar growing to the right.
        assertTrue("progress bar grows", GameHarness.waitFor(() -> barFilledAt(60), 10000));

        assertTrue("language menu", GameHarness.waitFor(() -> AbstractGameCanvas.phase == 2, 15000));
        GameEngine languages = game().activeMenu;
        // The restart later expects 0x1000, set here, to be clear while 0x2000 is set.
        assertTrue((languages.flags & 0x1000) != 0);
        assertEquals(2, AbstractGameCanvas.localeCount);
        assertEquals(2, languages.items.size());
        assertEquals("en", AbstractGameCanvas.localeCodes[0]);
        assertEquals("de", AbstractGameCanvas.localeCodes[1]);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, AbstractGameCanvas.localeIndex);

        assertTrue("name entry", GameHarness.waitFor(() -> game().activeMenu == game().editPanel, 5000));
        assertEquals("Gib deinen Namen ein", GameEngine.inputTitle);
        // Multi-tap entry: one 8 gives T, three 6s cycle M, N, O to O, the pause commits it, and a
        // fresh 6 starts M, giving TOM.
        GameHarness.press('8');
        for (int i = 0; i < 3; i++) {
            GameHarness.press('6'); // M N O
        }
        // inputIndex 2 means two letters have been committed.
        assertTrue("a pause commits the letter", GameHarness.waitFor(() -> GameEngine.inputIndex == 2, 5000));
        GameHarness.press('6');
        GameHarness.press(GameHarness.SOFT_LEFT);

        assertTrue("sound question", GameHarness.waitFor(() -> {
            GameEngine m = game().activeMenu; // null for a moment while it changes
            return m != null && (m.flags & 0x2000) != 0;
        }, 5000));
        assertEquals("Ton einschalten?", ((UiItem) game().activeMenu.items.elementAt(0)).data);
        // SOFT_LEFT answers yes, so sound is on when the main menu appears.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("main menu", GameHarness.waitFor(() -> game().activeMenu == game().mainMenu, 5000));
        assertTrue("sound on", GameEngine.soundLevel() > 0);
        assertEquals("TOM", game().MenuItems[game().nameIndex]);
        assertArrayEquals(MAIN_MENU, mainMenu(first));
        assertEquals("Beenden", game().mainMenu.rightLabel);

        // The restart keeps the record store, so firstRun is false and the language and name steps
        // are skipped.
        GameHarness.Session second = GameHarness.restart();
        assertTrue(GameHarness.waitFor(() -> (Integer) second.get("AbstractGameCanvas", "phase") == 2, 20000));
        assertFalse((Boolean) second.get("AbstractGameCanvas", "firstRun"));
        assertTrue("only the sound question", ((Integer) second.get("GMIDlet", "canvas.activeMenu.flags") & 0x3000) == 0x2000);
        second.press(GameHarness.SOFT_LEFT);
        assertTrue("main menu", GameHarness.waitFor(() -> second.get("GMIDlet", "canvas.activeMenu") == second.get("GMIDlet", "canvas.mainMenu"), 5000));
        assertArrayEquals(MAIN_MENU, mainMenu(second));
        // Profile is the second entry of the main menu.
        second.press(GameHarness.DOWN);
        second.press(GameHarness.FIRE);
        assertTrue("profiles", GameHarness.waitFor(() -> second.get("GMIDlet", "canvas.activeMenu") == second.get("GMIDlet", "canvas.namesPanel"), 5000));
        // The profiles panel focuses the name entered at the first start.
        assertEquals("TOM", second.get("GMIDlet", "canvas.namesPanel.focused.data"));
        second.stop();
    }
}
