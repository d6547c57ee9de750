/*
 * Drives the main menu's entries by key presses and checks their effects on the canvas's statics
 * and on the record stores. key waits after each press until the game loop has taken it and
 * painted, pick walks the focus to an item before firing, and backHome returns to the main menu
 * after a test while the canvas is in state 2. Tests lean on earlier ones: t01's profile record
 * feeds t02 and t03, and t07 needs tips off from t05 and cheat mode from t06.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the main menu's entries, driven by keys through the running MIDlet. One MIDlet for the
 * class, so the tests run in name order, each from the main menu; t12 ends the MIDlet, and t13 then
 * lays out and paints menu items by itself with the fonts and images the MIDlet loaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Key codes as GameHarness defines them; SL and SR are the left and right soft keys.
     */
    static final int UP = -1, DOWN = -6, FIRE = -20, SL = -21, SR = -22;

    static ArmyScreen g() {
        return (ArmyScreen) GMIDlet.canvas;
    }

    /** Presses keys; each one waits until the game loop took it and drew the next frame. */
    static void key(int... keys) {
        for (int k : keys) {
            GameHarness.press(k);
            // pendingKey returns to 0 once the loop has taken the key, and frameCount is read
            // after that, so the second wait ends with the next painted frame, or at once when
            // phase leaves 2; both waits give up silently after 3 s.
            GameHarness.waitFor(() -> AbstractGameCanvas.pendingKey == 0, 3000);
            int f = ArmyScreen.frameCount; // the frame after the key's handling
            GameHarness.waitFor(() -> AbstractGameCanvas.phase != 2 || ArmyScreen.frameCount > f, 3000);
        }
    }

    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            // Each char goes in as its key code, so '5' is keypad key 5 and '#' the hash key.
            key(c);
        }
    }

    static void shown(GameEngine menu) {
        assertTrue("menu not shown", GameHarness.waitFor(() -> g().activeMenu == menu, 5000));
    }

    /** Moves the focus of the shown menu to item and presses fire. */
    static void pick(UiItem item) {
        GameEngine m = g().activeMenu;
        // The focus moves one item per key, so the distance in items is the number of presses; the
        // assert catches any other behaviour.
        int d = m.items.indexOf(item) - m.focusIndex;
        for (int i = Math.abs(d); i > 0; i--) {
            key(d > 0 ? DOWN : UP);
        }
        assertSame(item, m.focused);
        key(FIRE);
    }

    static void home() {
        for (int i = 0; i < 6 && g().activeMenu != g().mainMenu; i++) {
            // The edit panel is left by its left soft key and every other screen by the right one,
            // with six tries at most.
            key(g().activeMenu == g().editPanel ? SL : SR);
        }
        shown(g().mainMenu);
    }

    static DataInputStream record(int n) throws Exception {
        // Record 1 of the numbered store; the bytes are copied out before the store is closed.
        RecordStore rs = RecordStore.openRecordStore("Disney Snow Sports" + n, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    @BeforeClass
    public static void firstRun() {
        GameHarness.start();
        assertTrue(GameHarness.waitFor(() -> AbstractGameCanvas.phase == 2 && g().activeMenu != null, 30000));
        // Flag 0x1000 marks the language menu and 0x2000 the sound question; SL answers each.
        assertNotEquals("language menu first", 0, g().activeMenu.flags & 0x1000);
        key(SL);
        shown(g().editPanel);
        // Key 5 once gives the name J, and SL takes it; answering the sound question with SL turns
        // sound on.
        key('5', SL);
        assertNotEquals("sound question", 0, g().activeMenu.flags & 0x2000);
        key(SL);
        shown(g().mainMenu);
        assertEquals("J", g().MenuItems[0]);
        assertTrue(GameEngine.soundEnabled);
    }

    @AfterClass
    public static void stop() {
        GameHarness.stop();
    }

    @After
    public void backHome() {
        // Only in state 2, so nothing is pressed after t12 has ended the MIDlet and left state 4.
        if (g().state == 2) {
            home();
        }
    }

    @Test
    public void t01ProfilesListNamesAndChoosingOneLoadsItsOwnRecord() throws Exception {
        // Three sports of 39 bytes each, 117 in all: a level short, a points int, a byte, a best
        // level int, a championship int and 24 zero bytes; only sport 2 has data: level 2, 154
        // points, best 2, championship 1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // profile 1 saved sleigh race progress
        DataOutputStream out = new DataOutputStream(bytes);
        for (int sport = 0; sport < 3; sport++) {
            int v = sport == 2 ? 2 : 0;
            out.writeShort(v); // level
            out.writeInt(77 * v); // points
            out.writeByte(0);
            out.writeInt(v); // best level
            out.writeInt(v / 2); // championship started
            out.write(new byte[24]);
        }
        // Store 3 holds profile 1's progress, as the asserts after choosing entry 1 show.
        RecordStore rs = RecordStore.openRecordStore("Disney Snow Sports3", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        pick(g().cmdProfiles);
        shown(g().namesPanel);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = (String) ((UiItem) g().namesPanel.items.elementAt(i)).data;
        }
        assertArrayEquals(new String[] {"J", "PLAYER1", "PLAYER2"}, names);
        pick((UiItem) g().namesPanel.items.elementAt(1));
        shown(g().actionPanel);
        pick(g().cmdStats);
        shown(g().mainMenu);
        // cmdStats makes profile 1 current and loads sport 2's fields from store 3, while sport 1
        // stays empty.
        assertEquals(1, g().nameIndex);
        assertEquals(2, ArmyScreen.slotCursor[2]);
        assertEquals(2, ArmyScreen.slotMax[2]);
        assertEquals(154, ArmyScreen.slotTotals[2]);
        assertEquals(0, ArmyScreen.slotMax[1]);
        DataInputStream saved = record(0);
        // Byte 3 of store 0's record holds the chosen profile.
        saved.skipBytes(3);
        assertEquals("choice saved", 1, saved.readUnsignedByte());
    }

    @Test
    public void t02ProfilesRenameWithKeypadEditor() throws Exception {
        pick(g().cmdProfiles);
        pick((UiItem) g().namesPanel.items.elementAt(1));
        pick(g().cmdRename);
        shown(g().editPanel);
        // The editor opens with the old name in inputChars up to inputIndex.
        assertTrue(new String(GameEngine.inputChars, 0, GameEngine.inputIndex + 1).startsWith("PLAYER1"));
        for (int i = 0; i < 7; i++) {
            key(SR); // delete
        }
        assertEquals(0, GameEngine.inputIndex);
        key('5');
        // A pause with no key commits the pending multi-tap letter.
        assertTrue("a pause commits the letter", GameHarness.waitFor(() -> GameEngine.inputIndex == 1, 4000));
        type("222"); // multi-tap: A, B, C
        key(SL);
        shown(g().namesPanel);
        assertEquals("JC", g().MenuItems[1]);
        assertEquals("JC", ((UiItem) g().namesPanel.items.elementAt(1)).data);
        DataInputStream saved = record(0);
        // From byte 4, store 0 holds the profile names as UTF strings.
        saved.skipBytes(4);
        assertEquals("J", saved.readUTF());
        assertEquals("JC", saved.readUTF());
    }

    @Test
    public void t03ProfilesResetOnlyAfterYesClearsTheChosenProfile() throws Exception {
        pick(g().cmdProfiles);
        pick((UiItem) g().namesPanel.items.elementAt(0));
        pick(g().cmdReset);
        // The question reads messages[34]; SR answers no and returns to the names.
        assertEquals(AbstractGameCanvas.messages[34], ((UiItem) g().activeMenu.items.elementAt(0)).data);
        key(SR); // No
        shown(g().namesPanel);
        pick((UiItem) g().namesPanel.items.elementAt(0));
        pick(g().cmdReset);
        key(SL); // Yes: profile 0 is reset, not the current profile 1
        shown(g().mainMenu);
        // Resetting profile 0 leaves the current profile's fields as they were.
        assertEquals("current player's progress", 2, ArmyScreen.slotCursor[2]);
        pick(g().cmdProfiles);
        pick((UiItem) g().namesPanel.items.elementAt(1));
        pick(g().cmdReset);
        key(SL);
        shown(g().mainMenu);
        // Resetting the current profile clears its fields at once and writes 117 zero bytes to
        // store 3, the size t01 wrote.
        assertEquals(0, ArmyScreen.slotCursor[2] + ArmyScreen.slotMax[2] + ArmyScreen.slotTotals[2]);
        byte[] left = new byte[117];
        record(3).readFully(left);
        assertArrayEquals("reset progress is saved", new byte[117], left);
    }

    @Test
    public void t04RecordsShowTheSportsTable() {
        pick(g().cmdHighScores);
        shown(g().rankPanel);
        // cmdFill2 opens the ski jump table, slot 1, with the entries it starts with.
        pick(g().cmdFill2); // ski jump
        shown(g().summaryPanel);
        assertEquals(1, g().activeSlot);
        assertArrayEquals(new String[] {"Ole", "Ida", "Sven"}, ArmyScreen.Menunames[1]);
        assertArrayEquals(new String[] {"40", "30", "20"}, ArmyScreen.ItemLabels[1]);
        key(SR);
        shown(g().rankPanel);
    }

    @Test
    public void t05OptionsSoundLevelsAndTipsAreSavedByDone() throws Exception {
        pick(g().cmdSelect);
        shown(g().optionsPanel);
        int[] levels = new int[5];
        for (int i = 0; i < 5; i++) {
            // Each fire on keyFire steps the sound level; the five readings show a cycle of four
            // levels.
            pick(g().keyFire);
            levels[i] = GameEngine.soundLevel();
        }
        assertArrayEquals(new int[] {2, 3, 0, 1, 2}, levels);
        pick(g().keyRight);
        // keyRight turns tips off, clearing flag 64.
        assertEquals("tips off", 0, GMIDlet.getFlags(64));
        key(SR); // Done
        shown(g().mainMenu);
        DataInputStream saved = record(0);
        // Done saves byte 0 without bit 64 and byte 2 as the sound level.
        assertEquals(0, saved.readByte() & 64);
        saved.readByte();
        assertEquals(2, saved.readByte());
    }

    @Test
    public void t06CheatCodeWorksOnlyInCheatMode() {
        pick(g().cmdPlay);
        pick(g().typeOneButton); // ski jump
        shown(g().typeButtonsPanel);
        // #79* is ignored outside cheat mode, #000* turns cheat mode on, and #79* then opens every
        // ski jump level.
        type("#79*");
        assertEquals(0, ArmyScreen.slotMax[1]);
        type("#000*");
        assertTrue(g().demoMode);
        type("#79*");
        int last = ArmyScreen.getSlotCount() - 1;
        assertEquals(last, ArmyScreen.slotCursor[1]);
        assertEquals(last, ArmyScreen.slotMax[1]);
        // Practice lists one entry per level, so all last + 1 appear.
        pick(g().cmdSelectLevel); // practice: the character, then the levels
        key(FIRE);
        shown(g().dropdownPanel);
        assertEquals(last + 1, g().dropdownPanel.items.size());
    }

    @Test
    public void t07RecordsTakeABetterChampionshipResult() throws Exception {
        assertTrue("cheat mode from t06", g().demoMode);
        assertEquals("tips off from t05", 0, GMIDlet.getFlags(64));
        pick(g().cmdPlay);
        pick(g().typeOneButton);
        pick(g().cmdChampionship);
        shown(g().cellPanel);
        // Fire pages through the championship screens until the ski jump screen runs, ten tries at
        // most.
        for (int i = 0; i < 10 && !(AbstractGameCanvas.current instanceof MapScreen); i++) {
            key(FIRE);
        }
        MapScreen jump = (MapScreen) AbstractGameCanvas.current;
        // RIGHT is pressed again on every poll of the wait until moveState leaves 0.
        assertTrue(GameHarness.waitFor(() -> {
            key(GameHarness.RIGHT);
            return jump.moveState > 0;
        }, 10000));
        assertTrue("take-off", GameHarness.waitFor(() -> jump.moveState >= 2, 20000));
        key(UP); // a trick that ends upright
        assertTrue(GameHarness.waitFor(() -> jump.lastDir == 0 && jump.stepCount == 1, 5000));
        // The display is called directly so FIRE stays down until the landing; GameHarness.press
        // would release it at once.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE); // hold 5: land upright
        assertTrue("landed", GameHarness.waitFor(() -> jump.moveState >= 4, 20000));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        assertFalse("upright", jump.fell);
        assertTrue("results", GameHarness.waitFor(() -> jump.state == 2, 20000));
        key(FIRE); // ranking
        type("#55*"); // 1000 more points for the round
        key(FIRE, FIRE); // standings, next round
        // slotCursor 1 shows that the next round has begun.
        assertTrue(GameHarness.waitFor(() -> ArmyScreen.slotCursor[1] == 1, 5000));
        int total = ArmyScreen.slotTotals[1];
        // The cheat's 1000 points put the total above 1000.
        assertTrue(total > 1000);
        String name = g().MenuItems[g().nameIndex];
        for (int i = 0; i < 10 && g().activeMenu != g().settingsMenu; i++) {
            // SL opens the pause menu when no menu is shown; FIRE confirms any panel in between.
            key(g().activeMenu == null ? SL : FIRE);
        }
        shown(g().settingsMenu);
        pick(g().cmdQuitToMenu);
        key(SL); // quit to the main menu: yes
        shown(g().mainMenu);
        pick(g().cmdHighScores);
        pick(g().cmdFill2);
        shown(g().summaryPanel);
        // The new total heads the table and the last old entry drops out.
        assertArrayEquals(new String[] {name, "Ole", "Ida"}, ArmyScreen.Menunames[1]);
        assertEquals(String.valueOf(total), ArmyScreen.ItemLabels[1][0]);
        DataInputStream saved = record(1);
        // Store 1 holds, per table, a count and then name and score pairs; table 0's pairs are
        // skipped to reach the ski jump table.
        for (int i = saved.readShort(); i > 0; i--) { // table 0: not a sport
            saved.readUTF();
            saved.readInt();
        }
        assertEquals(3, saved.readShort());
        assertEquals(name, saved.readUTF());
        assertEquals(total, saved.readInt());
    }

    @Test
    public void t08InGameMenuEntriesDoTheirJobs() {
        pick(g().cmdPlay);
        pick(g().typeOneButton);
        pick(g().cmdSelectLevel); // practice
        // Fire picks the character, fire again the level, and the canvas then reaches state 3.
        key(FIRE, FIRE); // character, level
        assertTrue(GameHarness.waitFor(() -> g().state == 3, 5000));
        GameEngine game = AbstractGameCanvas.current;
        key(SL);
        shown(g().settingsMenu);
        pick(g().cmdLength); // Resume
        assertTrue(GameHarness.waitFor(() -> g().state == 3 && g().activeMenu == null, 5000));
        key(SL);
        pick(g().cmdHelp);
        shown(AbstractGameCanvas.helpScreen);
        key(SR);
        shown(g().settingsMenu);
        pick(g().cmdSelect);
        shown(g().gameOptionsPanel);
        // The in-game options have no language choice.
        assertFalse(g().gameOptionsPanel.items.contains(g().choiceItem));
        key(SR);
        shown(g().settingsMenu);
        pick(g().cmdRestart); // Restart
        // Restart builds a new game object.
        assertTrue(GameHarness.waitFor(() -> g().state == 3 && AbstractGameCanvas.current != game, 5000));
        key(SL);
        pick(g().cmdQuitToMenu); // Main menu
        key(SR); // No
        shown(g().settingsMenu);
        pick(g().cmdQuitToMenu);
        key(SL);
        shown(g().mainMenu);
        assertNull(AbstractGameCanvas.current);
    }

    @Test
    public void t09OptionsLanguageSwitchesTextsAndMenus() throws Exception {
        // The same UiItem is read before and after, so its labels change in place.
        UiItem play = (UiItem) g().mainMenu.items.elementAt(0);
        assertEquals("Play", play.labels[play.labelIndexes[0]]);
        pick(g().cmdSelect);
        pick(g().choiceItem);
        assertTrue(GameHarness.waitFor(() -> AbstractGameCanvas.localeIndex == 1, 5000));
        key(SR);
        shown(g().mainMenu);
        assertEquals("Spielen", play.labels[play.labelIndexes[0]]);
        assertEquals("Deutsch", AbstractGameCanvas.messages[0]);
        DataInputStream saved = record(0);
        saved.readByte();
        // Byte 1 of store 0's record holds the locale.
        assertEquals(1, saved.readByte());
    }

    @Test
    public void t10HelpScrollsThroughTheText() {
        pick(g().cmdHelp);
        GameEngine help = AbstractGameCanvas.helpScreen;
        shown(help);
        assertTrue("longer than the screen", help.visibleCount < help.items.size());
        // Up to 30 presses down until the last line is in view, then up until the top.
        for (int i = 0; i < 30 && help.scrollTop + help.visibleCount < help.items.size(); i++) {
            key(DOWN);
        }
        assertEquals(help.items.size(), help.scrollTop + help.visibleCount);
        for (int i = 0; i < 30 && help.scrollTop > 0; i++) {
            key(UP);
        }
        assertEquals(0, help.scrollTop);
    }

    @Test
    public void t11AboutEndsWithTheVersion() {
        pick(g().cmdNext);
        GameEngine about = AbstractGameCanvas.aboutScreen;
        shown(about);
        // About opens with its last line in view, which ends with messages[15] and the version.
        assertEquals(about.items.size(), about.scrollTop + about.visibleCount);
        assertEquals(AbstractGameCanvas.messages[15] + ": 1.0.0",
                ((UiItem) about.items.lastElement()).data);
    }

    @Test
    public void t12ExitAsksNoKeepsRunningYesEndsTheMidlet() throws Exception {
        key(SR);
        // SR on the main menu asks to exit, and the question's back command is cmdNextSlot.
        assertSame(g().cmdNextSlot, g().activeMenu.back);
        key(SR); // No
        shown(g().mainMenu);
        int focus = g().mainMenu.focusIndex;
        // The main menu still moves its focus after No.
        key(focus == 0 ? DOWN : UP); // still served
        assertNotEquals(focus, g().mainMenu.focusIndex);
        key(SR);
        assertSame(g().cmdNextSlot, g().activeMenu.back);
        // Pressed without key's waits, since the game loop stops; state 4 holds once the thread
        // has ended.
        GameHarness.press(SL); // Yes
        AbstractGameCanvas.gameThread.join(5000);
        assertFalse(AbstractGameCanvas.gameThread.isAlive());
        assertEquals(4, g().state);
    }

    @Test
    public void t13MenuItemsOfEachFormMeasureAndPaint() {
        int n = 0;
        // The first loaded image; its index goes into the item's data below.
        while (GMIDlet.images[n] == null) {
            n++;
        }
        // The item built with 4 from a text and image data measures as tall as that image.
        UiItem labelled = new UiItem(4, -1, new Object[] {"OK", new byte[] {(byte) n, 20}});
        assertEquals("label and image", GMIDlet.images[n].getHeight(), labelled.measureHeight());

        Image[] shots = new Image[2];
        // The item built with 8 from message ids 43 and 33 and the one built from those message
        // strings must paint the same pixels.
        UiItem[] lines = {new UiItem(8, new int[] {43, 33}, null),
            new UiItem(8, -1, new String[] {AbstractGameCanvas.messages[43], AbstractGameCanvas.messages[33]})};
        for (int i = 0; i < 2; i++) {
            shots[i] = Image.createImage(176, 60);
            // Both statics point at the shot's Graphics so paint draws into it.
            GMIDlet.graphics = GameEngine.gfx = shots[i].getGraphics();
            lines[i].paint(GMIDlet.graphics, 20);
        }
        int[] captions = new int[176 * 60], strings = new int[176 * 60];
        shots[0].getRGB(captions, 0, 176, 0, 0, 176, 60);
        shots[1].getRGB(strings, 0, 176, 0, 0, 176, 60);
        assertArrayEquals("captions drawn as their strings", strings, captions);
        // More than one colour rules out two equally blank shots.
        assertTrue("drawn", Arrays.stream(strings).distinct().count() > 1);

        // The item built with 0 from a label of J, painted under a translation, must leave that
        // translation as it found it.
        UiItem nested = new UiItem(0, -1, AbstractGameCanvas.createLabel("J"));
        nested.labelIndex = 22;
        Graphics g = GMIDlet.graphics;
        g.translate(0, 5);
        nested.paint(g, 20);
        assertEquals("translation restored", 5, g.getTranslateY());
    }
}
