/*
 * Drives sport 2, the sleigh race, through the running game by pressing keys and checking the
 * game's state fields after each step. Demo mode is switched on once for the class, and before
 * each test home() returns to the main menu. Tests run in name order, so t1 runs first. A race
 * runs through the helpers in turn: sleigh() waits for the race screen, pushOff() waits for the
 * start and pushes, toFinish() jumps to the end, results() checks the time rows and ranking()
 * checks the standings against each opponent's reference time. progress() snapshots sport 2's
 * counters so a test can compare them before and after.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Sport 2 (BowlingScreen, sleigh race) through the running MIDlet: each mode of its menu, obstacle and bank. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SleighRaceTest extends Driver {

    /**
     * Runs once for the whole class, so demo mode stays on for every test, and the assertion fails
     * the class at once if typing the code did not set it.
     */
    @BeforeClass
    public static void cheatMode() {
        type("#000*"); // for '#55*' (to the finish) in a race
        assertTrue("cheats", g.demoMode);
    }

    @Before // the main menu, also after a failed test
    public void home() {
        // Releasing first covers a t4 that failed between pressing and releasing RIGHT; otherwise
        // the next test would keep steering right.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT); // held in t4
        if (PLAYING.getAsBoolean()) {
            quit();
        }
        // At most six BACK presses, so a stuck menu fails the assertion below instead of looping
        // forever.
        for (int i = 0; i < 6 && g.activeMenu != g.mainMenu; i++) press(BACK);
        assertSame(g.mainMenu, g.activeMenu);
    }

    @Test
    public void t1TournamentRound() {
        sport(g.typeTwoButton, g.cmdChampionship, at(g.cellPanel)); // no championship yet: straight to the characters
        character(1);
        key(FIRE, PLAYING);
        BowlingScreen b = sleigh();
        // The three modes give phase 3 here, 1 for a single level in t2 and 5 for several players
        // in t3.
        assertEquals(3, ArmyScreen.phase);
        assertEquals(0, GameEngine.level);
        // The returned time is when pushing began, the base for the wall-clock bound checked after
        // the finish.
        long start = pushOff(b, 40);
        check(() -> b.state == 2, 40000, "finish"); // a real run, no steering
        long ms = System.currentTimeMillis() - start;
        results(b, 1);
        // least is the track length times 10 over top speed, in tenths of a second; e.g. 3000 px
        // at 300 px/s gives 100, that is ten seconds.
        int least = (b.pathY[b.pathY.length - 1] - b.pathY[0]) * 10 / GameEngine.slotB[0]; // at top speed
        // raceTime counts tenths of a second: it cannot beat top speed, and times 100 it may
        // exceed the measured milliseconds by at most 500 ms of slack.
        assertTrue(b.raceTime + " vs " + ms, b.raceTime >= least && b.raceTime * 100 <= ms + 500);
        int place = ranking(b, 1);
        assertTrue("beats the slowest", place < 5);
        // Place 0 earns 5, place 4 earns 1, so levelOffset holds the points of this round.
        assertEquals(5 - place, GameEngine.levelOffset);
        key(FIRE, () -> b.state == 4); // standings: none before, place i earns 5 - i
        // optionSlots maps a standing position to a competitor, so the one placed i-th holds 5 -
        // i.
        for (int i = 0; i < 6; i++) assertEquals(5 - i, GameEngine.optionResults[GameEngine.optionSlots[i]]);
        int[] shown = GameEngine.optionResults.clone();
        key(FIRE, () -> AbstractGameCanvas.current != b); // returnToMenu starts round 2
        assertEquals(1, GameEngine.level);
        assertArrayEquals("standings as shown", shown, ArmyScreen.slotValues[2]);
        int[] after = {1, 1, 5 - place, 1, 1}; // cursor max total flag character
        assertArrayEquals(after, progress());
        assertEquals("no record yet", 20, ArmyScreen.scoreValues[2][2]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The profile's slot is written out and must match byte for byte the record read back from
        // the store, which shows it was saved; the record number is nameIndex plus 2.
        int r = 2 + g.nameIndex;
        g.writeSlot(r, new DataOutputStream(out));
        assertArrayEquals("saved", out.toByteArray(), GameEngine.readRecord("Disney Snow Sports" + r, 0));
        quit();
        assertArrayEquals("quit adds nothing", after, progress());
    }

    @Test
    public void t2OneLevel() {
        // A single level must leave sport 2's progress exactly as it was.
        int[] before = progress();
        sport(g.typeTwoButton, g.cmdSelectLevel, at(g.cellPanel));
        character(0);
        key(FIRE, at(g.dropdownPanel)); // the levels reached
        // One entry per level reached, slotMax + 1, capped at four, so the last entry is the
        // highest level reached.
        assertEquals(Math.min(ArmyScreen.slotMax[2] + 1, 4), g.dropdownPanel.items.size());
        choose((UiItem) g.dropdownPanel.items.lastElement(), PLAYING);
        BowlingScreen b = sleigh();
        assertEquals(1, ArmyScreen.phase);
        assertEquals(ArmyScreen.slotMax[2], GameEngine.level);
        pushOff(b, 3);
        toFinish(b);
        results(b, 0);
        ranking(b, 0);
        // After the ranking, FIRE returns to the level list rather than to the main menu.
        key(FIRE, () -> g.activeMenu == g.dropdownPanel && !PLAYING.getAsBoolean());
        assertArrayEquals("no points", before, progress());
    }

    @Test
    public void t3SeveralPlayers() {
        // values is cloned so the comparison at the end is not made against the same array.
        int[] before = progress(), values = ArmyScreen.slotValues[2].clone();
        sport(g.typeTwoButton, g.cmdMultiplayer, at(g.levelPanel));
        UiItem p1 = (UiItem) g.levelPanel.items.elementAt(0), p2 = (UiItem) g.levelPanel.items.elementAt(1);
        choose(p1, () -> p1.index == 0); // FIRE turns "-" into the first character, then the second
        choose(p2, () -> p2.index == 0);
        // Ends with player 2 on index 1 and player 1 on index 0.
        key(FIRE, () -> p2.index == 1);
        choose(g.unitEntry, at(g.dropdownPanel)); // offered once two play; then the level
        choose((UiItem) g.dropdownPanel.items.firstElement(), PLAYING);
        BowlingScreen b = sleigh();
        assertEquals(5, ArmyScreen.phase);
        int[] total = new int[2];
        for (int p = 0; p < 2; p++) {
            int n = p;
            // Each player's turn opens in state 5 with levelIndex naming them; FIRE then moves to
            // state 0 before the push-off.
            check(() -> b.state == 5 && b.levelIndex == n, 5000, "Player " + (p + 1));
            assertEquals(p, GameEngine.playerIndex);
            key(FIRE, () -> b.state == 0);
            pushOff(b, 3);
            toFinish(b);
            results(b, p);
            total[p] = b.raceTime + b.penalty;
            // playerScores hold MAX_TIME minus the total, so a lower time scores higher.
            assertEquals(BowlingScreen.MAX_TIME - total[p], ArmyScreen.playerScores[p]);
            press(FIRE);
        }
        check(() -> b.state == 3, 5000, "the players' ranking");
        assertEquals(2, GameEngine.optionCount);
        // first is the faster player; on a tie, player 1 ranks first.
        int first = total[1] < total[0] ? 1 : 0;
        assertArrayEquals(new int[] {first, 1 - first}, Arrays.copyOf(GameEngine.optionSlots, 2));
        for (int i = 0; i < 2; i++) {
            // Each label is message 47 with the player's number, and each name shows that player's
            // total time.
            assertEquals(AbstractGameCanvas.messages[47] + " " + (i + 1), GameEngine.optionLabels[i]);
            assertEquals(GameEngine.formatDecimal(total[i]), GameEngine.optionNames[i]);
        }
        key(FIRE, MAIN);
        assertArrayEquals(before, progress());
        assertArrayEquals(values, ArmyScreen.slotValues[2]);
    }

    @Test
    public void t4ObstacleOnceAndBank() {
        sport(g.typeTwoButton, g.cmdSelectLevel, at(g.cellPanel));
        key(FIRE, at(g.dropdownPanel));
        choose((UiItem) g.dropdownPanel.items.firstElement(), PLAYING);
        BowlingScreen b = sleigh();
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(RIGHT); // held: along the right bank, into the first rock (centre + 32)
        pushOff(b, 40);
        check(() -> b.penalty > 0, 20000, "a hit");
        // lastHit indexes the obstacle layers: here a type 0 obstacle whose penalty at level 0 is
        // slotG[0].
        int hit = b.lastHit, y = b.mapLayer.trackB[hit];
        assertEquals(0, b.mapLayer.layerTypes[hit]);
        assertEquals(GameEngine.slotG[0], b.penalty);
        // posY is in thousandths of a pixel; waiting until the sleigh is 60 px beyond the rock
        // shows that the same rock adds no second penalty.
        check(() -> b.posY / 1000 > y + 60, 20000, "past it");
        assertEquals("counted once", GameEngine.slotG[0], b.penalty);
        int v = b.speed; // free it gains slotC px/s a second; rubbing the bank costs 1/16 a frame
        GameHarness.pause(1000);
        // After a second against the bank, speed may not exceed the larger of v and 63, and the
        // bank adds no penalty.
        assertTrue(v + " -> " + b.speed, b.speed <= Math.max(v, 63));
        assertEquals(GameEngine.slotG[0], b.penalty);
        keys.keyReleased(RIGHT);
        quit();
    }

    /** Waits for the start, pushes (FIRE, n times at most) in the push-off zone; returns when it started. */
    static long pushOff(BowlingScreen b, int n) {
        check(() -> GameEngine.elapsed >= b.startTime, 10000, "start");
        long start = System.currentTimeMillis();
        // FIRE is pressed only while the sleigh is inside the push-off zone, pathY[0] +
        // slotD[level], and at most n times; the assertion needs only some speed.
        for (int i = 0; i < n && b.posY / 1000 < b.pathY[0] + GameEngine.slotD[GameEngine.level]; i++) press(FIRE);
        assertTrue("pushed off", b.speed > 0);
        return start;
    }

    static void toFinish(BowlingScreen b) {
        type("#55*"); // cheat: BowlingScreen.onKeyEvent(85)
        check(() -> b.state == 2, 5000, "finish");
    }

    /** The time rows: the character, penalty, total. */
    static void results(BowlingScreen b, int character) {
        assertEquals(3, GameEngine.rowCount);
        assertEquals(ArmyScreen.typeTwoLayout[4 * character], GameEngine.rowKeys[0]);
        assertEquals(GameEngine.formatDecimal(b.raceTime), GameEngine.rowValues[0]);
        // The penalty is a whole number of hits at this level's slotG.
        assertEquals(0, b.penalty % GameEngine.slotG[GameEngine.level]);
        assertEquals("+" + GameEngine.formatDecimal(b.penalty), GameEngine.rowValues[1]);
        assertEquals(GameEngine.formatDecimal(b.raceTime + b.penalty), GameEngine.rowValues[2]);
        assertTrue(b.raceTime > 0);
        // Waits for the results box to be drawn, judged by one pixel's colour.
        check(() -> (GameHarness.screen().getRGB(160, 185) & 0xFFFFFF) == 5424895, 3000, "results box");
    }

    /** Time rows -> ranking against BowlingScreen.unitTable's competitors; returns the player's place. */
    static int ranking(BowlingScreen b, int character) {
        key(FIRE, () -> b.state == 3);
        int me = b.selectedIndex, lvl = GameEngine.level;
        int[] t = BowlingScreen.unitTable, s = GameEngine.rankScores, order = GameEngine.optionSlots;
        assertEquals(ArmyScreen.typeTwoLayout[4 * character], t[3 * me]);
        for (int i = 0; i < 6; i++) {
            assertSame(ArmyScreen.labelStrings[t[3 * i]], GameEngine.optionLabels[i]);
            // rankScores store MAX_TIME minus the time, as playerScores do.
            int time = BowlingScreen.MAX_TIME - s[i], ref = -1;
            // Columns from 2 on pair an opponent id with a reference time; the last match wins,
            // and ref stays -1 if none matches.
            for (int j = 2; j < GameEngine.frameIndices[lvl].length; j++) // the opponent's time
                ref = GameEngine.frameIndices[lvl][j] == t[3 * i + 1] ? GameEngine.frameTimes[lvl][j] : ref;
            // The player's time is their total; an opponent's lies within t[3i+2] percent of its
            // reference, e.g. ref 600 at 5 allows 570 to 630.
            assertTrue(time + "/" + ref, i == me ? time == b.raceTime + b.penalty
                    : time >= ref * (100 - t[3 * i + 2]) / 100 && time <= ref * (100 + t[3 * i + 2]) / 100);
            assertEquals(GameEngine.formatDecimal(time), GameEngine.optionNames[i]);
            // A higher score, meaning a lower time, comes first.
            assertTrue("fastest first", i == 0 || s[order[i - 1]] >= s[order[i]]);
        }
        assertEquals(me, order[GameEngine.selectedIndex]);
        return GameEngine.selectedIndex;
    }

    static BowlingScreen sleigh() {
        // Polls for up to 10 s until the race screen is current and in phase 3.
        check(() -> AbstractGameCanvas.current instanceof BowlingScreen && AbstractGameCanvas.phase == 3, 10000, "");
        return (BowlingScreen) AbstractGameCanvas.current;
    }

    /**
     * Returns a new array of sport 2's five counters, so before and after compare with
     * assertArrayEquals.
     */
    static int[] progress() { // sport 2's
        return new int[] {ArmyScreen.slotCursor[2], ArmyScreen.slotMax[2], ArmyScreen.slotTotals[2],
            ArmyScreen.slotFlags[2], ArmyScreen.slotRows[2]};
    }

}
