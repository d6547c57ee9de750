import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.*;

/**
 * What the sport tests share: one MIDlet for the class, started in English with the name "J" and no
 * sound, and the menu moves a user makes. The tests run in name order, each from the main menu.
 */
public class Driver {
    /**
     * GameHarness's key codes; the two soft keys serve as pause and back.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, PAUSE = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;
    static ArmyScreen g;
    static final BooleanSupplier PLAYING = () -> AbstractGameCanvas.current != null,
            MAIN = () -> g.activeMenu == g.mainMenu && AbstractGameCanvas.current == null;

    @BeforeClass
    public static void boot() {
        GameHarness.start();
        g = (ArmyScreen) GMIDlet.canvas;
        check(() -> AbstractGameCanvas.phase == 2 && g.activeMenu != null, 30000, "menus");
        key(PAUSE, at(g.editPanel)); // English
        // 53 is the char code of '5', which the name editor takes as J.
        press(53); // name "J"
        key(PAUSE, () -> g.activeMenu != g.editPanel); // sound?
        key(BACK, at(g.mainMenu)); // no
    }

    @AfterClass
    public static void stop() {
        GameHarness.stop();
    }

    /** Play, then the sport's button (ArmyScreen.typeOneButton or typeTwoButton), then its mode. */
    static void sport(UiItem sport, UiItem mode, BooleanSupplier then) {
        choose(g.cmdPlay, at(g.bottomPanel));
        choose(sport, at(g.typeButtonsPanel));
        choose(mode, then);
    }

    static void character(int c) {
        // At most four moves toward c.
        for (int i = 0; i < 4 && g.focusIndex != c; i++) {
            press(c > g.focusIndex ? RIGHT : LEFT);
        }
        assertEquals(c, g.focusIndex);
    }

    /** The in-game menu, from the pause key (which first confirms a tip or a result screen). */
    static void pauseMenu() {
        // Up to five presses, since each may first only confirm a tip or a result.
        for (int i = 0; i < 5 && g.activeMenu != g.settingsMenu; i++) {
            press(PAUSE);
            GameHarness.waitFor(at(g.settingsMenu), 1000);
        }
        assertSame(g.settingsMenu, g.activeMenu);
        assertTrue(GameEngine.closed);
    }

    static void quit() {
        pauseMenu();
        choose(g.cmdQuitToMenu, () -> g.activeMenu != g.settingsMenu); // "Quit to the main menu?"
        key(FIRE, MAIN);
    }

    static void choose(UiItem item, BooleanSupplier then) {
        // Eight presses down, then eight up; the item must lie within that reach.
        for (int i = 0; i < 16 && g.activeMenu.focused != item; i++) {
            press(i < 8 ? DOWN : UP);
        }
        assertSame(item, g.activeMenu.focused);
        key(FIRE, then);
    }

    static BooleanSupplier at(GameEngine menu) {
        return () -> g.activeMenu == menu;
    }

    static void press(int code) {
        GameHarness.press(code);
    }

    static void type(String keys) {
        // Each char goes as its code, so digits, '#' and '*' act as keypad keys.
        keys.chars().forEach(GameHarness::press);
    }

    static void key(int code, BooleanSupplier then) {
        press(code);
        check(then, 5000, "after key " + code);
    }

    static void check(BooleanSupplier cond, long ms, String what) {
        assertTrue("timed out: " + what, GameHarness.waitFor(cond, ms));
    }
}
