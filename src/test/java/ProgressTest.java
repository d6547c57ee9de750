/*
 * Runs a fresh game through first-run setup, renames and selects the second profile, changes the
 * sound level, tips and language, and unlocks the last level of a championship with a typed key
 * sequence. It then restarts the game and checks that each of these values is still set. The
 * focus, choose and type helpers turn these steps into key presses on the current session. The
 * local value last carries over from the first run to the final level-list check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Issue 4 item 7: a renamed and chosen profile, changed options (sound level, tips, language) and a
 * level unlocked in a championship are still there after the game is started again.
 */
public class ProgressTest {
    /**
     * Replaced by restart partway through, so the helpers read it on every call.
     */
    private GameHarness.Session s;

    /** Moves the active menu's focus to the entry in the canvas's field item. */
    private void focus(String item) {
        Object target = s.game(item);
        List<?> items = (List<?>) s.game("activeMenu.items");
        // The direction is chosen again before each press by comparing list positions; if the
        // target is later in items the test presses DOWN, otherwise UP. The cap of 12 turns an
        // unreachable target into the assertion failure below instead of an endless loop.
        for (int i = 0; i < 12 && s.game("activeMenu.focused") != target; i++) {
            s.press(items.indexOf(target) > items.indexOf(s.game("activeMenu.focused")) ? GameHarness.DOWN : GameHarness.UP);
        }
        assertSame(item, target, s.game("activeMenu.focused"));
    }

    /**
     * Focuses the entry, then activates it with FIRE.
     */
    private void choose(String item) {
        focus(item);
        s.press(GameHarness.FIRE);
    }

    /**
     * Each character is sent as its own key press, so digits act as phone keypad keys.
     */
    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            s.press(c);
        }
    }

    /**
     * Unboxes the reflected value; a null or non-Integer field makes it throw.
     */
    private int getInt(String cls, String field) {
        return (Integer) s.get(cls, field);
    }

    @Test
    public void changesAreKeptAcrossStarts() {
        s = GameHarness.start();
        assertTrue("language menu", GameHarness.waitFor(() -> AbstractGameCanvas.phase == 2, 20000));
        s.press(GameHarness.FIRE); // English
        s.await("editPanel");
        type("33888"); // E V
        s.press('2'); // A
        s.press(GameHarness.SOFT_LEFT);
        assertTrue("sound question", GameHarness.waitFor(() -> {
            Object m = s.game("activeMenu"); // null for a moment while it changes
            // The loop waits for the active menu to have flag bit 0x2000 set, which the test takes
            // as the sound question.
            return m != null && ((Integer) s.get(m, "flags") & 0x2000) != 0;
        }, 5000));
        s.press(GameHarness.SOFT_LEFT);
        s.await("mainMenu");

        // Profiles: rename the second one, then play as it
        choose("cmdProfiles");
        s.await("namesPanel");
        s.press(GameHarness.DOWN);
        s.press(GameHarness.FIRE);
        s.await("actionPanel");
        choose("cmdRename");
        s.await("editPanel");
        // Deleting starts only once keyRepeat reads 0. SOFT_RIGHT is then pressed until inputIndex
        // is 0, which empties the default name one character per press.
        assertTrue(GameHarness.waitFor(() -> getInt("GameEngine", "keyRepeat") == 0, 5000));
        while (getInt("GameEngine", "inputIndex") > 0) {
            s.press(GameHarness.SOFT_RIGHT);
        }
        type("552444"); // K A I over "PLAYER1"
        s.press(GameHarness.SOFT_LEFT);
        s.await("namesPanel");
        // The rename must show both in the names array and in the row's data.
        assertEquals("KAI", ((String[]) s.game("MenuItems"))[1]);
        Object row = ((List<?>) s.game("namesPanel.items")).get(1);
        assertEquals("KAI", s.get(row, "data"));
        // At most 3 DOWN presses move the focus onto the renamed row.
        for (int i = 0; i < 3 && s.game("activeMenu.focused") != row; i++) {
            s.press(GameHarness.DOWN);
        }
        s.press(GameHarness.FIRE);
        s.await("actionPanel");
        choose("cmdStats");
        s.await("mainMenu");
        // Choosing cmdStats from the action panel returns to the main menu with profile index 1
        // active.
        assertEquals(1, s.game("nameIndex"));

        // Options: loudest sound, no tips, German
        choose("cmdSelect");
        s.await("optionsPanel");
        focus("keyFire");
        // Each FIRE press steps the sound level; after at most 4 presses the assertion requires it
        // to be 3.
        for (int i = 0; i < 4 && (Integer) s.call("GameEngine", "soundLevel") != 3; i++) {
            s.press(GameHarness.FIRE);
        }
        assertEquals(3, s.call("GameEngine", "soundLevel"));
        choose("keyRight");
        // A getFlags(64) result of 0 is the tips-off state; SkiJumpTest expects 1 while tips are
        // on.
        assertEquals(0, s.call("GMIDlet", "getFlags", 64));
        choose("choiceItem");
        assertEquals(1, getInt("AbstractGameCanvas", "localeIndex"));
        s.press(GameHarness.SOFT_RIGHT);
        s.await("mainMenu");

        // a ski-jump championship, where the cheat #79* moves on to the last level, then quit
        choose("cmdPlay");
        s.await("bottomPanel");
        choose("typeOneButton");
        s.await("typeButtonsPanel");
        choose("cmdChampionship");
        s.await("cellPanel");
        type("#000*#79*");
        // last is the index of the final level; the level-list check after the restart reuses it.
        int last = (Integer) s.call("ArmyScreen", "getSlotCount") - 1;
        assertTrue(last > 0);
        // Index 1 of slotCursor is this sport's championship cursor; the typed sequence must move
        // it to last within 5 s.
        assertTrue(GameHarness.waitFor(() -> ((int[]) s.get("ArmyScreen", "slotCursor"))[1] == last, 5000));
        s.press(GameHarness.FIRE);
        assertTrue("match", GameHarness.waitFor(() -> getInt("AbstractGameCanvas", "phase") == 3, 10000));
        s.press(GameHarness.SOFT_LEFT);
        s.await("settingsMenu");
        choose("cmdQuitToMenu");
        s.press(GameHarness.SOFT_LEFT); // yes
        s.await("mainMenu");
        // Quitting mid-championship leaves slotFlags[1] at 1, which the restart later reads as a
        // championship to continue.
        assertEquals(1, ((int[]) s.get("ArmyScreen", "slotFlags"))[1]);

        // Restarting without a resource directory reuses the saved records, so every value below
        // must come from storage.
        s = GameHarness.restart();
        assertTrue("sound question", GameHarness.waitFor(() -> getInt("AbstractGameCanvas", "phase") == 2, 20000));
        s.press(GameHarness.SOFT_LEFT);
        s.await("mainMenu");
        assertEquals(3, s.call("GameEngine", "soundLevel"));
        assertEquals(0, s.call("GMIDlet", "getFlags", 64));
        assertEquals(1, getInt("AbstractGameCanvas", "localeIndex"));
        // Entry 43 of the reloaded message table must be the German text, which shows that the
        // language choice was reloaded and not just the index.
        assertEquals("Spielen", ((String[]) s.get("AbstractGameCanvas", "messages"))[43]);
        assertEquals(1, s.game("nameIndex"));
        assertEquals("KAI", ((String[]) s.game("MenuItems"))[1]);

        // the championship goes on, and practice offers every level
        choose("cmdPlay");
        s.await("bottomPanel");
        choose("typeOneButton");
        s.await("typeButtonsPanel");
        choose("cmdChampionship");
        // Because a championship is saved, choicePanel opens in place of the character cells.
        s.await("choicePanel");
        assertEquals(s.game("choiceAlt"), ((List<?>) s.game("choicePanel.items")).get(0)); // Continue
        s.press(GameHarness.SOFT_RIGHT);
        s.await("typeButtonsPanel");
        choose("cmdSelectLevel");
        s.await("cellPanel");
        s.press(GameHarness.FIRE);
        s.await("dropdownPanel");
        // The level list holds one entry per level from 0 to last, so the unlocked final level is
        // offered.
        assertEquals(last + 1, ((List<?>) s.game("dropdownPanel.items")).size());
        s.stop();
    }
}
