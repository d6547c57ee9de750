/*
 * Drives ski jumping (sport 1, MapScreen) inside the running MIDlet through helpers inherited from
 * Driver, covering each Play mode and the in-game menu. The tests run in name order and share one
 * game, so t1 relies on tips still being on and on no saved championship. The @Before method
 * brings every test back to the main menu first. round plays a jump by tracking the direction
 * state through MapScreen.transitionTable, judges and ranking check the scores shown, and
 * standings snapshots sport 1's stored arrays so a test can compare them before and after a game.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;

/** Sport 1 (MapScreen, ski jump) through the running MIDlet: each mode of its Play menu, and the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkiJumpTest extends Driver {

    @Before // the main menu, also after a failed test
    public void home() {
        // While a game runs, it presses PAUSE at most 10 times until the settings menu is active.
        // It then quits if still playing, and presses BACK at most 6 times to reach the main menu.
        for (int i = 0; i < 10 && PLAYING.getAsBoolean() && g.activeMenu != g.settingsMenu; i++) {
            press(PAUSE); // pauses, or confirms a tip or a result
        }
        if (PLAYING.getAsBoolean()) {
            quit();
        }
        for (int i = 0; i < 6 && g.activeMenu != g.mainMenu; i++) {
            press(BACK);
        }
        assertSame(g.mainMenu, g.activeMenu);
    }

    @Test
    public void t1TournamentTipsContinueNew() {
        assertEquals("tips on", 1, GMIDlet.getFlags(64));
        int[] before = standings();
        sport(g.typeOneButton, g.cmdChampionship, at(g.cellPanel)); // none yet: straight to the characters
        character(1);
        key(FIRE, PLAYING);
        MapScreen m = map();
        assertEquals("tips in round 1 (level 0)", 1, m.phase);
        // confirm each tip (MapScreen.showFeedback), then press the one key it accepts
        int[][] tips = {{0, RIGHT}, {1, LEFT}, {2, UP}, {3, DOWN}, {4, DOWN}, {6, LEFT}, {7, FIRE}, {8, 0}};
        for (int[] t : tips) {
            // Each tip popup is recognised by its slot from findSlot(4, id, 0) and may take up to
            // 30 s to appear.
            check(() -> GameEngine.currentGroup == GameEngine.findSlot(4, t[0], 0), 30000, "tip " + t[0]);
            key(FIRE, () -> GameEngine.currentGroup == -1);
            if (t[1] != 0) {
                press(t[1]);
            }
        }
        check(() -> m.state == 2, 20000, "judges");
        assertFalse("landed", m.fell);
        assertTrue("L U good, D D L extra", MapScreen.matchFlags[1] && !MapScreen.matchFlags[2]);
        assertTrue("Perfect!", Arrays.asList(GameEngine.popupContent).contains(ArmyScreen.labelStrings[21]));
        // Rating 76 lets each judge give 68 to 83, since 76*9/10 is 68 and 76*11/10 is 83 in
        // integer division.
        judges(30 + 46);
        assertEquals("first place", 0, ranking(m, 1));
        key(FIRE, () -> m.state == 4); // standings
        int[] shown = GameEngine.optionResults.clone();
        key(FIRE, () -> AbstractGameCanvas.current != m); // returnToMenu starts round 2
        assertEquals("no tips in round 2", 0, map().phase);
        assertEquals(1, GameEngine.level);
        assertArrayEquals("standings as shown", shown, ArmyScreen.slotValues[1]);
        for (int i = 0; i < 6; i++) {
            int c = GameEngine.optionSlots[i]; // place i earns 5 - i
            // For example, first place adds 5 points and sixth place adds 0 to that character's
            // earlier total.
            assertEquals(Math.max(0, 5 - i) + before[c], shown[c]);
        }
        int[] after = standings();
        // These are indexes 6 to 10 of standings.
        assertArrayEquals(new int[] {1, 1, 5, 1, 1}, Arrays.copyOfRange(after, 6, 11)); // cursor max total flag character
        // The stored record must equal what writeSlot produces now, so the standings were saved at
        // once.
        assertSaved();
        quit();
        assertArrayEquals("quit adds nothing", after, standings());
        sport(g.typeOneButton, g.cmdChampionship, at(g.choicePanel));
        choose(g.choiceAlt, PLAYING); // Continue
        assertEquals(0, map().phase);
        assertEquals(1, GameEngine.level);
        assertEquals("same character", 1, GameEngine.playerIndex);
        quit();
        sport(g.typeOneButton, g.cmdChampionship, at(g.choicePanel));
        choose(g.choiceHeader, () -> g.activeMenu != g.choicePanel); // New: "Start a new championship?"
        key(FIRE, at(g.cellPanel));
        // Index 7, slotMax, keeps 1 so the level that was reached stays unlocked.
        assertArrayEquals("reset but slotMax", new int[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}, standings());
        key(FIRE, PLAYING);
        assertEquals("tips again", 1, map().phase);
        quit();
    }

    @Test
    public void t2OneLevel() {
        int[] before = standings();
        sport(g.typeOneButton, g.cmdSelectLevel, at(g.cellPanel));
        character(0);
        key(FIRE, at(g.dropdownPanel)); // the level list: the levels reached
        int levels = g.dropdownPanel.items.size();
        // One entry per level reached, but at most 4; for example, slotMax[1] of 1 gives 2
        // entries.
        assertEquals(Math.min(ArmyScreen.slotMax[1] + 1, 4), levels);
        choose((UiItem) g.dropdownPanel.items.lastElement(), PLAYING);
        MapScreen m = map();
        assertEquals(1, ArmyScreen.phase);
        assertEquals(levels - 1, GameEngine.level);
        assertEquals("no tips", 0, m.phase);
        byte[] seq = GameEngine.shapeData[GameEngine.level]; // its first trick, then a wrong one
        // The two keys are picked from the level's shapeData so that the first trick matches and
        // the second does not, as the matchFlags assertion checks.
        round(new int[] {seq[0] == 4 ? LEFT : RIGHT, seq[1] == 8 ? UP : DOWN}, true);
        assertTrue("good, bad", MapScreen.matchFlags[0] && !MapScreen.matchFlags[1]);
        assertTrue("Wrong!", Arrays.asList(GameEngine.popupContent).contains(ArmyScreen.labelStrings[41]));
        judges(30); // landed, sequence not copied
        ranking(m, 0);
        // After the ranking, FIRE returns to the level list with no game canvas current.
        key(FIRE, () -> g.activeMenu == g.dropdownPanel && AbstractGameCanvas.current == null);
        assertArrayEquals("no points", before, standings());
    }

    @Test
    public void t3SeveralPlayers() {
        int[] before = standings();
        sport(g.typeOneButton, g.cmdMultiplayer, at(g.levelPanel));
        UiItem p1 = (UiItem) g.levelPanel.items.elementAt(0), p2 = (UiItem) g.levelPanel.items.elementAt(1);
        choose(p1, () -> p1.index == 0); // FIRE turns "-" into Kai, then Nina
        choose(p2, () -> p2.index == 0);
        key(FIRE, () -> p2.index == 1);
        choose(g.unitEntry, PLAYING); // offered once two play
        MapScreen m = map();
        assertEquals(5, ArmyScreen.phase);
        round(new int[] {UP, DOWN, DOWN}, true); // Kai lands upright: 10 + 18 + 18
        assertEquals(0, GameEngine.playerIndex);
        judges(46);
        int total1 = MapScreen.totalValue;
        key(FIRE, () -> m.state == 5 && m.levelIndex == 1); // "Player 2"
        assertEquals(1, GameEngine.playerIndex);
        round(new int[0], false); // Nina falls: not upright
        judges(0);
        // playerScores keeps each player's judged total: the first player's sum and 0 for the
        // fall.
        assertArrayEquals(new int[] {total1, 0}, Arrays.copyOf(ArmyScreen.playerScores, 2));
        key(FIRE, () -> m.state == 3); // the players' ranking
        assertEquals(2, GameEngine.optionCount);
        assertArrayEquals(new int[] {0, 1}, Arrays.copyOf(GameEngine.optionSlots, 2));
        for (int i = 0; i < 2; i++) {
            // The ranking shows each player's total formatted by formatDecimal.
            assertEquals("player " + (i + 1) + "'s judged total", GameEngine.formatDecimal(ArmyScreen.playerScores[i]),
                    GameEngine.optionNames[i]);
        }
        key(FIRE, MAIN);
        assertArrayEquals(before, standings());
    }

    @Test
    public void t4FreeJump() {
        int[] before = standings();
        choose(g.cmdPlay, at(g.bottomPanel));
        choose(g.typeTwoButton, at(g.typeButtonsPanel));
        // The free-jump entry must be missing from the other sport's list.
        assertFalse("sport 1 only", g.typeButtonsPanel.items.contains(g.cmdFreeJump));
        // Called directly to get back to the main menu partway through the test.
        home();
        sport(g.typeOneButton, g.cmdFreeJump, at(g.cellPanel));
        character(1);
        key(FIRE, PLAYING);
        MapScreen m = map();
        assertEquals(4, ArmyScreen.phase);
        assertEquals("no sequence", 0, m.stepTotal);
        round(new int[] {UP, DOWN, DOWN}, true);
        judges(46);
        ranking(m, 1);
        key(FIRE, MAIN);
        assertArrayEquals("no points", before, standings());
    }

    @Test
    public void t5PauseMenu() {
        sport(g.typeOneButton, g.cmdFreeJump, at(g.cellPanel));
        key(FIRE, PLAYING);
        MapScreen m = map();
        pushOff(m);
        pauseMenu();
        assertFrozen(m);
        // The help and options screens each must return to the settings menu with BACK before play
        // resumes.
        choose(g.cmdHelp, at(AbstractGameCanvas.helpScreen)); // help
        key(BACK, at(g.settingsMenu));
        choose(g.cmdSelect, at(g.gameOptionsPanel)); // options
        key(BACK, at(g.settingsMenu));
        resume(m);
        GMIDlet.display.setCurrent(new Form("call")); // hides the canvas: hideNotify
        check(() -> GameEngine.closed, 5000, "hideNotify");
        assertFrozen(m);
        GMIDlet.display.setCurrent(GMIDlet.canvas); // showNotify: the in-game menu
        check(at(g.settingsMenu), 5000, "in-game menu");
        resume(m);
        pauseMenu();
        choose(g.cmdQuitToMenu, () -> g.activeMenu != g.settingsMenu); // "Quit to the main menu?"
        key(BACK, at(g.settingsMenu)); // no
        quit();
    }

    /** Plays the round to the judges: push off, tricks (+1 to be upright to land), FIRE held. */
    static void round(int[] tricks, boolean land) {
        int d = 3; // MapScreen.lastDir after the in-run
        for (int k : tricks) {
            // Each key moves the state through entry 8*d + 2*k of the table, with k being 0 for
            // LEFT, 1 for RIGHT, 2 for UP and 3 for any other key; for example, UP from d = 3
            // reads entry 28.
            d = MapScreen.transitionTable[8 * d + 2 * (k == LEFT ? 0 : k == RIGHT ? 1 : k == UP ? 2 : 3)];
        }
        // If d is not 0, one more key is appended to end upright: LEFT for d 1, DOWN for 2 and UP
        // for 3. A d outside 0..3 would overflow the key array.
        if (land && d != 0) {
            tricks = Arrays.copyOf(tricks, tricks.length + 1);
            tricks[tricks.length - 1] = new int[] {0, LEFT, DOWN, UP}[d];
        }
        MapScreen m = map();
        if (m.state == 5) {
            key(FIRE, () -> m.state == 0); // several players: "Player n"
        }
        pushOff(m);
        check(() -> m.moveState >= 2, 20000, "take-off");
        for (int k : tricks) {
            int n = m.matchCount;
            // Each trick is retried up to 10 times with 300 ms waits, and must add exactly one
            // match.
            for (int i = 0; i < 10 && m.matchCount == n; i++) {
                press(k); // taken between trick animations
                GameHarness.waitFor(() -> m.matchCount > n, 300);
            }
            assertEquals(n + 1, m.matchCount);
        }
        // FIRE goes through the display access as separate press and release calls, so it stays
        // down until touch-down is seen.
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(FIRE); // held to land
        check(() -> m.moveState >= 4, 20000, "touch-down");
        keys.keyReleased(FIRE);
        // A round meant to land must not fall, and one not meant to land must fall.
        assertEquals(land ? "fell" : "landed", !land, m.fell);
        check(() -> m.state == 2, 20000, "judges");
    }

    static void pushOff(MapScreen m) {
        // Presses RIGHT at most 60 times until the jumper moves, then allows 2 s more.
        for (int i = 0; i < 60 && m.moveState == 0; i++) {
            press(RIGHT); // the start opens after 2.5 s
        }
        check(() -> m.moveState >= 1, 2000, "push off");
    }

    /** The three judges: 90..110 % of the round's rating each. */
    static void judges(int rating) {
        int sum = 0;
        for (int v : MapScreen.optionValues) {
            // Integer bounds: rating 46 allows 41 to 50 from each judge.
            assertTrue(v + "/" + rating, v >= rating * 9 / 10 && v <= rating * 11 / 10);
            sum += v;
        }
        // totalValue must be exactly the sum of the three judges.
        assertEquals(sum, MapScreen.totalValue);
    }

    /** Judges -> ranking against MapScreen.stageData's rivals; returns the player's place. */
    static int ranking(MapScreen m, int character) {
        key(FIRE, () -> m.state == 3); // the box painted (drawFrameBorder)
        // The ranking box is detected by one pixel's colour, with alpha masked off, within 3 s.
        check(() -> (GameHarness.screen().getRGB(160, 185) & 0xFFFFFF) == 5424895, 3000, "ranking box");
        int me = m.selectedIndex;
        // The player's row carries the label chosen through typeOneLayout for that character.
        assertSame(ArmyScreen.labelStrings[ArmyScreen.typeOneLayout[4 * character]], GameEngine.optionLabels[me]);
        int[] s = GameEngine.rankScores, order = GameEngine.optionSlots;
        for (int i = 0; i < 6; i++) {
            // stageData holds three ints per rival: the label index at 3i and a reference rating
            // at 3i+2. A rival must score 80 to 120 % of it, so r = 100 allows 80 to 120.
            int r = MapScreen.stageData[3 * i + 2];
            assertSame(ArmyScreen.labelStrings[MapScreen.stageData[3 * i]], GameEngine.optionLabels[i]);
            assertTrue(i == me ? s[i] == MapScreen.totalValue : s[i] >= r * 4 / 5 && s[i] <= r * 6 / 5);
            assertEquals(GameEngine.formatDecimal(s[i]), GameEngine.optionNames[i]);
            // optionSlots must list the rows in descending score order.
            assertTrue(i == 0 || s[order[i - 1]] >= s[order[i]]);
        }
        // GameEngine.selectedIndex is the player's place, and order at that place must be the
        // player's row.
        assertEquals(me, order[GameEngine.selectedIndex]);
        return GameEngine.selectedIndex;
    }

    static MapScreen map() {
        // Waits up to 10 s for a MapScreen to be current in the playing phase.
        check(() -> AbstractGameCanvas.current instanceof MapScreen && AbstractGameCanvas.phase == 3, 10000, "MapScreen");
        return (MapScreen) AbstractGameCanvas.current;
    }

    static void resume(MapScreen m) {
        // Records the position, resumes through cmdLength and waits up to 5 s for it to change.
        int x = m.cursorFixedX;
        choose(g.cmdLength, () -> AbstractGameCanvas.phase == 3 && !GameEngine.closed);
        check(() -> m.cursorFixedX != x, 5000, "moving");
    }

    static void assertFrozen(MapScreen m) {
        // After 500 ms neither the jumper's position nor the elapsed time may change.
        int x = m.cursorFixedX, t = GameEngine.elapsed;
        GameHarness.pause(500);
        assertEquals(x, m.cursorFixedX);
        assertEquals(t, GameEngine.elapsed);
    }

    /** Sport 1's standings: slotValues, cursor, max, total, flag, character. */
    static int[] standings() {
        // Indexes 0 to 5 come from slotValues[1], padded with zeros to 11. Each of the five other
        // arrays then puts its element 1 into indexes 6 to 10. The copy keeps the snapshot fixed
        // while the game goes on.
        int[] s = Arrays.copyOf(ArmyScreen.slotValues[1], 11);
        int i = 6;
        for (int[] a : new int[][] {ArmyScreen.slotCursor, ArmyScreen.slotMax, ArmyScreen.slotTotals,
            ArmyScreen.slotFlags, ArmyScreen.slotRows}) {
            s[i++] = a[1];
        }
        return s;
    }

    static void assertSaved() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Serialises the active profile's slot, store 2 + nameIndex, and compares it with record 0
        // read from that store.
        g.writeSlot(2 + g.nameIndex, new DataOutputStream(b));
        assertArrayEquals(b.toByteArray(), GameEngine.readRecord("Disney Snow Sports" + (2 + g.nameIndex), 0));
    }

}
