import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements PlayerListener, but playerUpdate ignores every event, so playback state lives only in
 * currentSound, players and playerVolumes.
 */
public class GameEngine implements PlayerListener {
    /**
     * Zero-based level number; showLevelText shows it plus one.
     */
    public static int level;
    public static int playerIndex;
    /**
     * Game time in milliseconds, built from clamped tick deltas in updateTick, so it stops while
     * closed and never jumps more than 125 ms per tick; pause copies it into mode and resume
     * copies it back.
     */
    public static int elapsed;
    /**
     * Counted up once per advanceFrame; drawOptions tests bit 2 of it, so blinking rows change
     * state every four frames.
     */
    public static int frameNo;
    /**
     * Length of the last tick after clamping to 0..125 ms.
     */
    public static int tickDelta;
    public int mode;
    public int orientation;
    /**
     * Last key code seen by pressKey; hint and input code clears it to 0 so that a key already
     * used is not acted on again.
     */
    public static int lastKey;
    public static int keyIndex;
    /**
     * One bit per logical slot from keyToSlot, set on press and cleared on release; bit 0 collects
     * every key that keyToSlot does not map.
     */
    public static int keyMask;
    /**
     * Any nonzero value makes waitFrame return true; set through setPause and cleared by reset.
     */
    public static int pausedState;
    /**
     * While true, update does nothing and redraw draws nothing; set by pause or by the key at
     * GMIDlet.keyCodes[11].
     */
    public static boolean closed;
    public static int version;
    public static int sceneryId;
    /**
     * Point coordinates read as signed bytes by readData, so each lies in -128..127.
     */
    public static int[] pointX;
    public static int[] pointY;
    public static int[] shapeType;
    public static int[] shapeGroup;
    public static int[] shapeFlag;
    public static int[] shapeW;
    public static int[] shapeH;
    public static int[] shapeOffX;
    public static int[] shapeOffY;
    public static int[] shapeArea;
    public static byte[][] shapeData;
    /**
     * Parallel arrays with one row per record from readData; slotType and slotSub are signed bytes
     * and slotA..slotG signed shorts.
     */
    public static int[] slotType;
    public static int[] slotSub;
    public static int[] slotA;
    public static int[] slotB;
    public static int[] slotC;
    public static int[] slotD;
    public static int[] slotE;
    public static int[] slotF;
    public static int[] slotG;
    /**
     * Per-record frame tables: frameIndices and frameTimes keep two fixed leading entries, with
     * the file's steps from index 2 and times stored as running sums.
     */
    public static int[] frameKind;
    public static int[] frameDelay;
    public static int[] frameTag;
    public static int[][] frameIndices;
    public static int[][] frameTimes;
    /**
     * Rows searched by findSlot: each row maps a (linkA, linkB) pair to linkTarget, and a pair may
     * repeat, told apart by order of appearance.
     */
    public static int[] linkA;
    public static int[] linkB;
    public static int[] linkTarget;
    /**
     * Hint groups used by setCursor and loadStep: groupParam is the base index into
     * ArmyScreen.altStrings, and groupX/groupY give, per step, the item the box points at and the
     * text offset.
     */
    public static int[] groupKind;
    public static int[] groupParam;
    public static byte[][] groupData;
    public static int[][] groupX;
    public static int[][] groupY;
    /**
     * selectedIndex is the row of the chosen option in optionSlots (-1 if absent) and levelOffset
     * is distanceScale of it.
     */
    public static int selectedIndex;
    public static int levelOffset;
    public static char[] charBuffer = new char[32];
    /**
     * Column boundaries of GMIDlet.images[11], built once in reset by buildFrameTable with cells 8
     * pixels wide.
     */
    public static int[] cachedLayout;
    /**
     * Triples indexed by 3*sub: engine id, animation and fixed orientation for each item setCursor
     * places in a kind-0 hint group.
     */
    public static final int[] slotTable = {10, 12, 3, 11, 12, 3, 27, 4, 3, 27, 5, 3, 14, 21, 1, 15, 21, 1, 39, 1, 1, 40,
            0, 1, 10, 12, 1, 11, 12, 1, 40, 0, 3};
    /**
     * Index of the open hint group, or -1 when none is open; drawBox, drawUi and isPressed all
     * check it first.
     */
    public static int currentGroup = -1;
    public static int groupStep;
    /**
     * showHint selects the framed hint style in drawBox; showBackdrop makes drawBox also draw and
     * animate the items; hasSubItems is true when the group has more than one step.
     */
    public static boolean showHint;
    public static boolean showBackdrop;
    public static boolean hasSubItems;
    public static int itemCount;
    /**
     * Positions and engines of the items a hint box may point at; the arrays hold two entries, so
     * kind-0 group data must list at most two items.
     */
    public static int[] itemXs = new int[2];
    public static int[] itemYs = new int[2];
    public static GameEngine[] itemEngines = new GameEngine[2];
    /**
     * Hint box geometry computed by layoutBox: boxX/boxY are the top-left of the text, boxWidth
     * 80% of the screen, boxTextH the height of all wrapped lines, and boxTop the x of the item
     * pointed at.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxTextH;
    public static int boxTop;
    public static String[] boxLines;
    /**
     * Eight popup slots; a timer of -1 marks a free slot. The arrays start at 0, so clearPopups
     * must run once before addPopup can find a free slot.
     */
    public static int activePopups;
    public static short[] popupX = new short[8];
    public static short[] popupY = new short[8];
    public static int[] popupTimer = new int[8];
    public static int[] popupDuration = new int[8];
    public static Object[] popupContent = new Object[8];
    /**
     * Scratch rectangle (x, y, width, height in the source image) filled by fragmentCoords and
     * read right away by drawFrameBorder.
     */
    public static final int[] fragmentRect = new int[4];
    /**
     * In a menu the top y of the list, in a sprite a fixed orientation (-1 means chosen by
     * motion), in a map the map height in pixels.
     */
    public int frameStart;
    /**
     * In a sprite the x offset added to the draw position, in a map the map width in tiles;
     * updateRange treats frameStart/frameCount as a window into a sorted array.
     */
    public int frameCount;
    /**
     * Key/value rows for drawRows; key entries index ArmyScreen.labelStrings, and only eight rows
     * fit.
     */
    public static int rowCount;
    public static int[] rowKeys = new int[8];
    public static String[] rowValues = new String[8];
    /**
     * Option rows built by setupOptions, at most six: labels, costs, rank scores, results, and two
     * index arrays, optionOrder for display order and optionSlots for row-to-slot mapping.
     */
    public static int optionCount;
    public static String[] optionLabels = new String[6];
    public static int[] optionCosts = new int[6];
    public static int[] optionResults = new int[6];
    public static int[] rankScores = new int[6];
    public static int[] optionSlots = new int[6];
    public static int[] optionOrder = new int[6];
    public static String[] optionNames = new String[6];
    public static String[] optionTexts = new String[6];
    /**
     * Receives showScreen when an entry is chosen and onMenuAction to paint each row; when null,
     * rows paint themselves.
     */
    public AbstractGameCanvas listener;
    /**
     * Canvas that menus repaint after each key and whose setActiveMenu opens submenus.
     */
    public static AbstractGameCanvas canvas;
    /**
     * In a menu this blocks up/down navigation and the right soft key; in a sprite, drawVariant
     * draws only while it is true; in a map it selects the cached-image path in scrollTo and
     * paintView.
     */
    public boolean active;
    /**
     * back is the left soft-key entry, chosen by the confirm keys, and target the right soft-key
     * entry, chosen by keyCodes[12]; updateLabels takes the soft-key texts from them.
     */
    public UiItem back;
    public UiItem target;
    public String leftLabel;
    public String rightLabel;
    public Image leftIcon;
    public Image rightIcon;
    /**
     * Menu rows in display order; focusIndex and scrollTop index into it.
     */
    public Vector items;
    public Vector[] itemPages;
    public int pageIndex;
    /**
     * In a sprite, step does nothing while this is false; stopLoop clears it. engineAt sets it
     * again.
     */
    public boolean visible;
    public boolean dirty;
    /**
     * In a menu, soft-key labels are painted only while this is set; in a sprite it forces select
     * to restart the animation.
     */
    public boolean needsLayout;
    public UiItem focused;
    public int focusIndex;
    /**
     * In a menu scrollTop is the first shown row and visibleCount the number that fit; in a sprite
     * they are the x and y velocity added to the offset on each step; in a map they are the left
     * scroll shift and the minimum column.
     */
    public int scrollTop;
    public int visibleCount;
    /**
     * In a menu minOffset is the wrap width and maxOffset the height available; in a sprite
     * maxOffset counts steps and minOffset, when positive, is the lifetime after which the sprite
     * stops.
     */
    public int minOffset;
    public int maxOffset;
    /**
     * Overrides the available menu height when positive; in a sprite it selects the alternative
     * image set for each fragment, and in a map it is the maximum row.
     */
    public int viewHeight;
    /**
     * Menu option bits: 2 forces alignment 3 on focusable rows, 0x20 lets focus move past the
     * shown window, 0x4000 drops the focus-based left label. A sprite stores its current animation
     * here and a map the number of tile columns in the sheet.
     */
    public int flags;
    /**
     * Multi-tap letters for keys 0..9 in order; keyLetterCounts gives each key's group length and
     * startInput turns those into starting offsets. Key 2 owns "ABC2" from offset 2.
     */
    public static String keyLetters = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
    public static int[] keyLetterCounts = {1, 1, 4, 4, 4, 4, 4, 5, 4, 5};
    public static int[] keyLetterStarts;
    public static int inputX;
    public static int inputY;
    public static int inputIndex;
    /**
     * Up to eight typed characters; inputIndex never goes beyond 7, and '-' marks an empty cursor
     * position.
     */
    public static char[] inputChars = new char[9];
    public static int blinkCounter;
    public static String inputTitle;
    public static String inputResult;
    public static boolean inputDone;
    public static int lastDigit;
    /**
     * lastKeyTime is when a digit was last pressed, used for the 1500 ms auto-advance; keyRepeat
     * counts taps on the same digit.
     */
    public static int lastKeyTime;
    public static int keyRepeat;
    /**
     * Lookup for atan2Angle, indexed by the smaller vector component over the larger scaled to
     * 0..128, giving an offset of 0..32 from a quadrant base.
     */
    public static byte[] atanTable;
    /**
     * Digit characters for bases up to 36, used by intToChars.
     */
    public static final char[] hexDigits;
    /**
     * 33 characters: room for 32 binary digits and a sign. intToChars builds numbers right-aligned
     * in it and formatDecimal reuses it, so results must be copied out before the next call.
     */
    public static final char[] digitBuffer;
    /**
     * Room for "hh:mm:ss"; formatTime copies from it into a new String.
     */
    public static char[] timeBuffer;
    /**
     * State of the 48-bit generator behind nextRandom; seeded from the clock.
     */
    public static long randomSeed;
    /**
     * Volumes for sound options 1..3; soundLevel maps volume back to its option.
     */
    public static final byte[] soundLevels;
    /**
     * MIME subtypes under "audio/", picked by the last byte of each sound's data in
     * createPlayerFor.
     */
    public static final String[] audioTypes;
    public static int volume;
    public static boolean soundEnabled;
    /**
     * Added to an event id before indexing soundEvents.
     */
    public static int soundEventOffset;
    /**
     * Event id to sound index; sound indices start at 1, so an unassigned event maps to 0.
     */
    public static int[] soundEvents;
    public static int[] soundLoops;
    /**
     * Per-sound data, loop counts, players and last applied volume, indexed from 1; a sound's data
     * becomes null once it fails to play, so it is not retried.
     */
    public static Object[] soundData;
    public static Player[] players;
    public static int[] playerVolumes;
    /**
     * Index of the playing sound, or -1.
     */
    public static int currentSound;
    /**
     * Images per fragment index, with bit 7 of fragmentFlags marking a mirrored copy in the next
     * slot and the low 7 bits counting alternative sets; fragmentLoaded marks indices used by
     * fragmentTable and fragmentRefs counts variant parts that need them.
     */
    public static Image[] fragmentImages;
    public static byte[] fragmentFlags;
    public static boolean[] fragmentLoaded;
    public static int[] fragmentRefs;
    /**
     * Per-animation arrays with a 9-entry header: [0] read position (9 = first step, 0 or -1 =
     * stopped), [1] countdown, [2] finished loops, [3] loop limit, [4] type, [5] end flags. Steps
     * start at index 9.
     */
    public short[][] animTracks;
    /**
     * The track driving motion and variant (trackA) and a second one set with setAnimation(...,
     * true); both advance in step. A map reuses these arrays for sprite positions.
     */
    public short[] trackA;
    public short[] trackB;
    /**
     * Per variant a 5-byte header (type, left, top, right, bottom) followed by 4-byte parts (x
     * offset, y offset, fragment id as a big-endian short).
     */
    public byte[][] variantData;
    /**
     * Part mask used when variantFrames has no entry for the current frame; -1 sets every bit, so
     * every part is drawn. In a map it holds the view width in pixels.
     */
    public int fallbackFrame;
    /**
     * Optional per-variant list of part masks, one per frame, chosen by variantIndex; in a map
     * variantIndex holds the view height in pixels.
     */
    public int[][] variantFrames;
    public int variantIndex;
    /**
     * Shared sprite engines by type id; engineInit marks types whose fragment references were
     * counted by initEngine.
     */
    public static GameEngine[] engines;
    public static int[] engineInit;
    /**
     * Five bytes per fragment: source x, y, width, height and image index, filled by
     * readFragments.
     */
    public static byte[] fragmentTable;
    /**
     * In a sprite a count of steps since the animation was set; in a map the leftmost tile column
     * drawn.
     */
    public int viewCol;
    /**
     * Target for font and soft-key drawing; other drawing uses GMIDlet.graphics.
     */
    public static Graphics gfx;
    public static int fontCount;
    /**
     * Font images with their copy counts, as filled by readFrame in readFont.
     */
    public static Image[] fontImages;
    public static byte[] fontSizes;
    /**
     * Character code ranges of the current script's capital and small letters; the counts are end
     * minus start, one less than the number of letters.
     */
    public static int upperStart;
    public static int upperEnd;
    public static int lowerStart;
    public static int lowerEnd;
    public static int upperCount;
    public static int lowerCount;
    public static int letterCount;
    /**
     * charFrom[j] is drawn as letter charTo[j] with accent charKern[j] on top.
     */
    public static String charFrom;
    public static String charTo;
    public static byte[] charKern;
    /**
     * Per font: extra characters after the letter blocks, the glyph table (5 bytes per glyph),
     * line height, paddings for accents, case folding, letter spacing and space width.
     */
    public static String[] fontGlyphs;
    public static byte[] glyphExtra;
    public static byte[] glyphAdvance;
    public static byte[] glyphLeftPad;
    public static byte[] glyphBasePad;
    public static byte[] glyphTopPad;
    public static byte[][] glyphData;
    public static boolean[] glyphCaseMode;
    public static boolean[] glyphFlags;
    public static byte[] spaceWidth;
    public static byte[] glyphSpacing;
    /**
     * Resource path of the loaded font; selectFont compares against it to tell whether the images
     * must be dropped.
     */
    public static String fontPath;
    /**
     * 1 makes characters wobble vertically through wobbleTable; 2 squeezes x positions toward
     * shadowMin by shadowScale/256.
     */
    public static int textMode;
    public static final int[] wobbleTable;
    public static int wobbleOffset;
    public static int shadowMin;
    public static int shadowScale;
    /**
     * Scratch characters for drawStringAt, grown by copyChars to fit the longest text.
     */
    public static char[] wrapBuffer;
    /**
     * Map tiles row by row, frameCount wide and focusIndex high; 0 is empty.
     */
    public byte[] mapData;
    public byte[] tileLookup;
    public byte[] tileLookup2;
    /**
     * Sheet position, minus 2, of each tile id from 3 up.
     */
    public int[] tileSteps;
    /**
     * Graphics the tiles are drawn into; paintView sets it to the screen when drawing tiles
     * directly.
     */
    public Graphics tileGfx;
    public int viewRow;
    /**
     * Ring-buffer origin, in tiles, inside the cached map image, so small scrolls redraw only one
     * row or column.
     */
    public int offsetPX;
    public int offsetPY;
    /**
     * Cache size in tiles; setBounds makes it one or two tiles wider and taller than the view.
     */
    public int viewW;
    public int viewH;
    /**
     * Rows each horizontal repeat of the map is shifted down by.
     */
    public int wrapRows;
    /**
     * Tile sheet shared by every area, loaded once from "/bg0".
     */
    public static Image bgImage;
    /**
     * Per placed sprite: draw layer, orientation (1 or 3), animation, engine id, number of frames
     * and current frame.
     */
    public byte[] layerTypes;
    public byte[] layerModes;
    public byte[] layerCols;
    public byte[] layerIds;
    public int[] layerCycles;
    public int[] layerPhases;
    /**
     * For each map column, the tileLookup value of its topmost nonempty tile, filled by
     * buildColumns.
     */
    public short[] columnTops;

    static {
        // Ratio-to-offset table for atan2Angle; its last index is 128, the largest ratio that
        // function produces.
        atanTable = new byte[]{
                0, 0,
                1, 1, 1,
                2, 2, 2,
                3, 3, 3, 3,
                4, 4, 4,
                5, 5, 5,
                6, 6, 6,
                7, 7, 7,
                8, 8, 8, 8,
                9, 9, 9,
                10, 10, 10,
                11, 11, 11, 11,
                12, 12, 12,
                13, 13, 13, 13,
                14, 14, 14,
                15, 15, 15, 15,
                16, 16, 16,
                17, 17, 17, 17,
                18, 18, 18, 18,
                19, 19, 19, 19,
                20, 20, 20, 20,
                21, 21, 21, 21,
                22, 22, 22, 22,
                23, 23, 23, 23, 23,
                24, 24, 24, 24,
                25, 25, 25, 25, 25,
                26, 26, 26, 26, 26,
                27, 27, 27, 27, 27,
                28, 28, 28, 28, 28,
                29, 29, 29, 29, 29, 29,
                30, 30, 30, 30, 30,
                31, 31, 31, 31, 31, 31,
                32, 32, 32, 32, 32};
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
                'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        digitBuffer = new char[33];
        timeBuffer = new char[8];
        // Any run therefore gets a different random sequence unless randomSeed is set again.
        randomSeed = System.currentTimeMillis();
        int[] darkColors = {8323072, 8355584, 32512};
        int[] brightColors = {16711680, 16776960, 65280};
        // Three volume steps; option n uses soundLevels[n - 1].
        soundLevels = new byte[]{33, 66, 100};
        audioTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
        volume = 100;
        soundEnabled = true;
        currentSound = -1;
        // Defaults match the Latin ranges selectFont picks for locales other than Greek and
        // Russian.
        upperStart = 65;
        upperEnd = 90;
        lowerStart = 97;
        lowerEnd = 122;
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        letterCount = upperCount + lowerCount;
        // Eight vertical offsets that mapY walks through by character index, so neighbouring
        // characters sit at different heights.
        wobbleTable = new int[]{0, 1, 2, 1, 0, -1, -2, -1};
        wrapBuffer = new char[64];
    }

    /**
     * Records the key, then either closes the screen or sets the key's slot bit in keyMask for the
     * game to poll.
     */
    public void pressKey(int keyCode) {
        GameEngine.lastKey = keyCode;
        // The key at GMIDlet.keyCodes[11] only sets closed, so update and redraw stop until
        // resume.
        if (keyCode == GMIDlet.keyCodes[11]) {
            GameEngine.closed = true;
        } else {
            GameEngine.keyIndex = GameEngine.keyToSlot(keyCode);
            GameEngine.keyMask |= 1 << GameEngine.keyIndex;
        }
    }

    public void releaseKey(int keyCode) {
        keyMask &= ~(1 << keyToSlot(keyCode));
    }

    /**
     * Maps number keys 2, 4, 5, 6 and 8 to slots 4, 2, 1, 3 and 5, and other keys through
     * AbstractGameCanvas.mapKey codes 3, 7, 8, 9 and 10; anything else gives slot 0. KEY_NUM6, for
     * example, sets bit 1 << 3 = 8.
     */
    private static int keyToSlot(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return 4;
            case Canvas.KEY_NUM4: return 2;
            case Canvas.KEY_NUM5: return 1;
            case Canvas.KEY_NUM6: return 3;
            case Canvas.KEY_NUM8: return 5;
            default:
                switch (AbstractGameCanvas.mapKey(keyCode)) {
                    case 3: return 1;
                    case 7: return 4;
                    case 8: return 5;
                    case 9: return 2;
                    case 10: return 3;
                    default: return 0;
                }
        }
    }

    /**
     * Cuts the clock to int; differences between two such values are still right after a wrap,
     * because int subtraction wraps the same way.
     */
    private static int currentMillis() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Keeps the game time in mode so resume can restore it, and clears the key mask so no key
     * stays held.
     */
    public void pause() {
        closed = true;
        keyMask = 0;
        mode = elapsed;
    }

    /**
     * Taking a new timestamp means the first tick after resuming measures from now and not from
     * the pause.
     */
    public void resume() {
        keyMask = 0;
        elapsed = mode;
        orientation = currentMillis();
        closed = false;
    }

    public void onKeyEvent(int keyCode) {
    }

    /**
     * Paces frames to about 100 ms: if the repaint took 30 ms it sleeps 70, and if it took 120 it
     * only yields. Exceptions while waiting are dropped. It returns true while pausedState is
     * nonzero.
     */
    public static boolean waitFrame() {
        try {
            int startMs = currentMillis();
            AbstractGameCanvas.requestRepaintAndWait();
            int remaining = 100 - (currentMillis() - startMs);
            if (remaining > 0) {
                Thread.sleep(Math.min(100, remaining));
            } else {
                Thread.yield();
            }
        } catch (Exception e) {
        }
        if (pausedState != 0) {
            return true;
        }
        return false;
    }

    /**
     * orientation holds the previous timestamp here. The delta is clamped, so a 400 ms stall
     * advances elapsed by only 125 ms, and a clock going backwards adds nothing.
     */
    private void updateTick() {
        int now = currentMillis();
        int delta = now - orientation;
        orientation = now;
        tickDelta = GameEngine.clamp(delta, 0, 125);
        elapsed += tickDelta;
    }

    /**
     * Synchronized, so key handling on other threads in this engine can't run between its steps.
     * Order: time, frame counter, game logic, drawing.
     */
    public synchronized void update() {
        if (closed) {
            return;
        }
        updateTick();
        advanceFrame();
        // closed can be set while advanceFrame runs, and then onUpdate and redraw are skipped for
        // this frame.
        if (closed) {
            return;
        }
        onUpdate();
        redraw();
    }

    public void onUpdate() {
    }

    public static void setPause(int value) {
        pausedState = value;
    }

    /**
     * Starts game time and frame count at zero; the randomRange call only advances the seed once.
     */
    public void reset() {
        pausedState = 0;
        orientation = currentMillis();
        mode = 0;
        elapsed = 0;
        frameNo = 0;
        randomRange(0, 100);
        // Built once and kept for later resets.
        if (cachedLayout == null) {
            cachedLayout = buildFrameTable(GMIDlet.images[11], 8);
        }
    }

    /**
     * Splits an image strip into ten cells step pixels wide and a last cell holding the rest.
     * Width 100 with step 8 gives 0, 8, ..., 72, then 80 and 100.
     */
    public static int[] buildFrameTable(Image img, int step) {
        int rest = img.getWidth() - 10 * step;
        int[] table = new int[12];
        int pos = 0;
        for (int i = 0; i < 10; i++) {
            table[i] = pos;
            pos += step;
        }
        table[10] = pos;
        table[11] = pos + rest;
        return table;
    }

    public void onStart() {
    }

    public void advanceFrame() {
        frameNo++;
    }

    public GameEngine(byte marker) {
    }

    /**
     * Reads the level tables in a fixed order: version, points, shapes, slot records, frame
     * tables, links and hint groups. Each block starts with a signed short count, and a stream
     * error is thrown unchecked through rethrow.
     */
    public static void readData(DataInputStream in) {
        try {
            version = in.readByte();
            int n = in.readShort();
            pointX = new int[n];
            pointY = new int[n];
            for (int i = 0; i < n; i++) {
                pointX[i] = in.readByte();
                pointY[i] = in.readByte();
            }
            int numShapes = in.readShort();
            shapeType = new int[numShapes];
            shapeGroup = new int[numShapes];
            shapeFlag = new int[numShapes];
            shapeW = new int[numShapes];
            shapeH = new int[numShapes];
            shapeOffX = new int[numShapes];
            shapeOffY = new int[numShapes];
            shapeArea = new int[numShapes];
            shapeData = new byte[numShapes][];
            for (int i = 0; i < numShapes; i++) {
                shapeType[i] = in.readUnsignedByte();
                shapeFlag[i] = in.readUnsignedByte();
                shapeW[i] = in.readUnsignedShort();
                shapeH[i] = in.readUnsignedShort();
                shapeOffX[i] = in.readUnsignedShort();
                shapeOffY[i] = in.readUnsignedShort();
                shapeArea[i] = in.readUnsignedShort();
                // Shape data has its own short length prefix, read by readByteArray.
                shapeData[i] = GameEngine.readByteArray(in);
                shapeGroup[i] = in.readUnsignedByte();
            }
            int numSegs = in.readShort();
            slotType = new int[numSegs];
            slotSub = new int[numSegs];
            slotA = new int[numSegs];
            slotB = new int[numSegs];
            slotC = new int[numSegs];
            slotD = new int[numSegs];
            slotE = new int[numSegs];
            slotF = new int[numSegs];
            slotG = new int[numSegs];
            for (int i = 0; i < numSegs; i++) {
                slotType[i] = in.readByte();
                slotSub[i] = in.readByte();
                slotA[i] = in.readShort();
                slotB[i] = in.readShort();
                slotC[i] = in.readShort();
                slotD[i] = in.readShort();
                slotE[i] = in.readShort();
                slotF[i] = in.readShort();
                slotG[i] = in.readShort();
            }
            int numFx = in.readShort();
            frameKind = new int[numFx];
            frameTag = new int[numFx];
            frameDelay = new int[numFx];
            frameIndices = new int[numFx][];
            frameTimes = new int[numFx][];
            for (int i = 0; i < numFx; i++) {
                frameKind[i] = in.readUnsignedByte();
                frameDelay[i] = in.readUnsignedShort();
                frameTag[i] = in.readUnsignedByte();
                // Stored delays are stretched by 20%: 250 becomes 300.
                frameDelay[i] = frameDelay[i] * 120 / 100;
                int m = in.readShort();
                // Two extra entries are kept in front of the file's steps.
                frameIndices[i] = new int[m + 2];
                frameTimes[i] = new int[m + 2];
                int accum = 0;
                int[] indices = frameIndices[i];
                int[] times = frameTimes[i];
                for (int j = 0; j < m; j++) {
                    indices[j + 2] = in.readUnsignedByte();
                    // Times are stored as running sums: durations 10, 20, 5 become 10, 30, 35.
                    accum += in.readUnsignedShort();
                    times[j + 2] = accum;
                }
                // The two leading entries point at index 0 with times 1 and 20.
                indices[0] = 0;
                times[0] = 1;
                indices[1] = 0;
                times[1] = 20;
            }
            int numLinks = in.readShort();
            linkA = new int[numLinks];
            linkB = new int[numLinks];
            linkTarget = new int[numLinks];
            for (int i = 0; i < numLinks; i++) {
                linkA[i] = in.readUnsignedByte();
                linkB[i] = in.readUnsignedByte();
                linkTarget[i] = in.readUnsignedByte();
            }
            int len = in.readShort();
            groupKind = new int[len];
            groupParam = new int[len];
            groupData = new byte[len][];
            groupX = new int[len][];
            groupY = new int[len][];
            for (int i = 0; i < len; i++) {
                groupKind[i] = in.readUnsignedByte();
                groupParam[i] = in.readUnsignedByte();
                groupData[i] = GameEngine.readByteArray(in);
                int v = in.readShort();
                groupX[i] = new int[v];
                groupY[i] = new int[v];
                for (int k = 0; k < v; k++) {
                    groupX[i][k] = in.readUnsignedByte();
                    groupY[i][k] = in.readUnsignedByte();
                }
            }
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    public void redraw() {
        if (!closed) {
            drawFrame();
        }
    }

    /**
     * Popups first, then the hint box, then the soft keys, so the soft keys stay on top.
     */
    public void drawFrame() {
        prepare();
        drawPopups();
        drawBox();
        drawUi();
    }

    public void prepare() {
    }

    /**
     * With a hint box open the left soft key shows messages[32], and the right shows messages[55]
     * only when the group has more steps; otherwise the image soft key is drawn.
     */
    public void drawUi() {
        GMIDlet.graphics.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        if (currentGroup != -1) {
            String right = null;
            if (hasSubItems) {
                right = AbstractGameCanvas.messages[55];
            }
            drawText(AbstractGameCanvas.messages[32], right);
            return;
        }
        drawBackSoftKey(null);
    }

    private static void drawBackSoftKey(String right) {
        drawSoftKeys(GMIDlet.images[21], null);
        drawText(null, right);
    }

    /**
     * Sets active and visible again on every fetch, because step and drawVariant skip engines that
     * have stopped.
     */
    public static GameEngine engineAt(int idx) {
        GameEngine eng = engines[idx];
        eng.active = true;
        eng.visible = true;
        return eng;
    }

    /**
     * Returns linkTarget of the nth (0-based) row whose pair matches, or -1. count++ runs only
     * when kind and sub match, so with matches at rows 2 and 5, nth 1 returns linkTarget[5].
     */
    public static int findSlot(int kind, int sub, int nth) {
        int count = 0;
        int rows = GameEngine.linkA.length;
        int[] kinds = GameEngine.linkA;
        int[] subs = GameEngine.linkB;
        for (int i = 0; i < rows; i++) {
            if (kinds[i] == kind && subs[i] == sub && count++ == nth) {
                return linkTarget[i];
            }
        }
        return -1;
    }

    /**
     * Opens hint group index (-1 closes it). Pending key state is cleared so the key that opened
     * the hint does not also move it on. Kind-0 groups first place their items evenly along the
     * bottom of the screen.
     */
    public static void setCursor(int index) {
        if (index == -1) {
            currentGroup = -1;
            return;
        }
        AbstractGameCanvas.pendingKey = 0;
        lastKey = 0;
        int width = AbstractGameCanvas.screenWidth;
        int height = AbstractGameCanvas.screenHeight;
        currentGroup = index;
        showHint = true;
        showBackdrop = true;
        // A group with more than one step gets the skip key in drawUi and isPressed.
        if (groupX[currentGroup].length - 1 != 0) {
            hasSubItems = true;
        } else {
            hasSubItems = false;
        }
        int kind = groupKind[currentGroup];
        byte[] data = groupData[currentGroup];
        if (kind == 0) {
            int n = data.length;
            // Items are centred in equal columns: width 240 with two items puts them at x 60 and
            // 180, and height 320 puts y at 280.
            int step = width / n;
            int x = step / 2;
            int y = height - height / 8;
            for (int i = 0; i < n; i++) {
                byte sub = data[i];
                int engineId = slotTable[3 * sub + 0];
                int animation = slotTable[3 * sub + 1];
                int fixedOrientation = slotTable[3 * sub + 2];
                // engineAt makes each engine active and visible again before it is posed; one step
                // call brings it to its first frame.
                GameEngine eng = GameEngine.engineAt(engineId);
                eng.frameStart = fixedOrientation;
                eng.select(animation);
                eng.step();
                itemXs[i] = x;
                itemYs[i] = y;
                itemEngines[i] = eng;
                x += step;
            }
            itemCount = n;
        }
        groupStep = 0;
        loadStep();
    }

    /**
     * Opens a hint that points at one given engine at (x, y) without drawing items behind it;
     * index still picks the group text.
     */
    public static void startSingle(int index, GameEngine eng, int x, int y, boolean hint) {
        AbstractGameCanvas.pendingKey = 0;
        lastKey = 0;
        GameEngine.showHint = hint;
        showBackdrop = false;
        currentGroup = index;
        itemXs[0] = x;
        itemYs[0] = y;
        itemEngines[0] = eng;
        itemCount = 1;
        groupStep = 0;
        loadStep();
    }

    /**
     * Lays out the current step's text, taken from altStrings at the group's base index plus the
     * step's offset.
     */
    private static void loadStep() {
        int style = groupParam[currentGroup];
        int itemIdx = groupX[currentGroup][groupStep];
        int stepIdx = groupY[currentGroup][groupStep];
        layoutBox(itemIdx, ArmyScreen.altStrings[style + stepIdx]);
    }

    /**
     * Wraps the text into a box 80% of the screen wide, centred, 12 pixels above the top of the
     * item it points at, raised further if another item is taller, but never above y 6. With width
     * 240, item at y 280, topEdge -40 and three 12-pixel lines, boxY is 280-40-36-12 = 192.
     */
    private static void layoutBox(int itemIdx, String text) {
        int windowW = AbstractGameCanvas.screenWidth;
        boxWidth = 80 * windowW / 100;
        boxLines = wrapText(text, boxWidth, 3);
        boxTextH = boxLines.length * lineHeight(3);
        GameEngine eng = itemEngines[itemIdx];
        // Any item index other than 0 uses item 1.
        if (itemIdx == 0) {
            boxTop = itemXs[0];
            boxX = (windowW - boxWidth) / 2;
            boxY = itemYs[0] + eng.topEdge() - boxTextH - 12;
        } else {
            boxTop = itemXs[1];
            boxX = (windowW - boxWidth) / 2;
            boxY = itemYs[1] + eng.topEdge() - boxTextH - 12;
        }
        for (int i = 0; i < itemCount; i++) {
            GameEngine other = itemEngines[i];
            boxY = Math.min(boxY, itemYs[i] + other.topEdge() - boxTextH - 12);
        }
        boxY = Math.max(6, boxY);
    }

    /**
     * Draws the open hint: optionally the items, animated one step per frame, then the framed box
     * and its centred lines.
     */
    public static void drawBox() {
        if (currentGroup == -1) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        int width = AbstractGameCanvas.screenWidth;
        int height = AbstractGameCanvas.screenHeight;
        if (showBackdrop) {
            g.setClip(0, 0, width, height);
            for (int i = 0; i < itemCount; i++) {
                int x = itemXs[i];
                int y = itemYs[i];
                GameEngine eng = itemEngines[i];
                // Restarts the engine's stored animation only if it was changed or flagged for
                // layout.
                eng.select(eng.flags);
                eng.drawVariant(x, y);
                eng.step();
            }
        }
        if (showHint) {
            drawFramed(boxX, boxY, boxWidth, boxTextH, boxTop);
        } else {
            drawFramed(boxX, boxY, boxWidth, boxTextH, -1);
        }
        g.setClip(0, 0, width, height);
        int textX = boxX + boxWidth / 2;
        int y = boxY;
        int lines = boxLines.length;
        int lineH = lineHeight(3);
        for (int j = 0; j < lines; j++) {
            drawStringAt(3, boxLines[j], textX, y, 17);
            y += lineH;
        }
    }

    /**
     * Handles a key while a hint is open and returns true while the hint stays open, so the caller
     * treats the key as used. The skip key closes a multi-step group; a confirm key moves to the
     * next step or closes after the last.
     */
    public static boolean isPressed(int key) {
        if (currentGroup == -1) {
            return false;
        }
        if (hasSubItems && key == GMIDlet.keyCodes[12]) {
            GameEngine.keyIndex = 0;
            GameEngine.lastKey = 0;
            AbstractGameCanvas.pendingKey = 0;
            currentGroup = -1;
        }
        if (GameEngine.isConfirmKey(key)) {
            GameEngine.keyIndex = 0;
            GameEngine.lastKey = 0;
            AbstractGameCanvas.pendingKey = 0;
            int last = groupX[currentGroup].length - 1;
            if (groupStep < last) {
                groupStep++;
                loadStep();
            } else {
                currentGroup = -1;
            }
        }
        if (currentGroup == -1) {
            return false;
        }
        return true;
    }

    /**
     * Confirm keys are the ones at keyCodes[11] and keyCodes[3], and the number key 5.
     */
    public static boolean isConfirmKey(int key) {
        if (key != GMIDlet.keyCodes[11] && key != GMIDlet.keyCodes[3] && key != Canvas.KEY_NUM5) {
            return false;
        }
        return true;
    }

    /**
     * Shows "label n" for 20 frames only in ArmyScreen phase 3, with a different label when
     * ArmyScreen.index is 1.
     */
    public static void showLevelText() {
        if (ArmyScreen.phase == 3) {
            String label = AbstractGameCanvas.messages[38];
            if (ArmyScreen.index == 1) {
                label = AbstractGameCanvas.messages[54];
            }
            String value = label + " " + (level + 1);
            GameEngine.showMessage(20, value);
        }
    }

    /**
     * Placed at one third of the height, and skipped while any popup is showing, so titles never
     * stack.
     */
    public static void showTitle(String text) {
        if (activePopups == 0) {
            GameEngine.addPopup(AbstractGameCanvas.screenWidth / 2, AbstractGameCanvas.screenHeight / 3, 20, text);
        }
    }

    public static void showMessage(int duration, Object content) {
        GameEngine.addPopup(AbstractGameCanvas.screenWidth / 2, AbstractGameCanvas.screenHeight / 2, duration, content);
    }

    /**
     * Takes the first free slot; when all eight are busy the popup is silently dropped.
     */
    public static void addPopup(int x, int y, int duration, Object content) {
        byte slot = -1;
        int i = 0;
        while (i < 8) {
            if (popupTimer[i] == -1) {
                slot = (byte) i;
                break;
            }
            i++;
        }
        if (slot == -1) {
            return;
        }
        popupX[slot] = (short) x;
        popupY[slot] = (short) y;
        popupTimer[slot] = 0;
        popupDuration[slot] = duration;
        popupContent[slot] = content;
        activePopups++;
    }

    /**
     * Ages the popups before drawing, so one that expires this frame is not drawn. Only String
     * contents are drawn.
     */
    public static void drawPopups() {
        if (activePopups == 0) {
            return;
        }
        GMIDlet.graphics.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        GameEngine.updatePopups();
        for (int i = 0; i < 8; i++) {
            if (popupTimer[i] != -1) {
                short x = popupX[i];
                short y = popupY[i];
                Object content = popupContent[i];
                if (content instanceof String) {
                    drawStringAt(2, (String) content, x, y, 17);
                }
            }
        }
    }

    /**
     * Each frame a popup rises one pixel until its timer reaches duration: duration 20 shows it
     * for 19 frames. activePopups is recounted from the live slots.
     */
    private static void updatePopups() {
        int n = 0;
        for (int i = 0; i < 8; i++) {
            if (popupTimer[i] != -1) {
                int duration = popupDuration[i];
                if (++popupTimer[i] < duration) {
                    popupY[i]--;
                    n++;
                } else if (popupTimer[i] >= duration) {
                    popupTimer[i] = -1;
                }
            }
        }
        activePopups = n;
    }

    public static void clearPopups() {
        activePopups = 0;
        for (int j = 0; j < 8; j++) {
            popupTimer[j] = -1;
            popupContent[j] = null;
        }
    }

    /**
     * Passes the arguments on in loadArea's order.
     */
    public static GameEngine createArea(int areaId, int width, int height, int depth) {
        return GameEngine.loadArea(width, height, areaId, depth);
    }

    /**
     * Fills the rectangle with a solid colour and surrounds it with a border cut from engine 0's
     * first frame: parts 1 and 6 tile along top and bottom, 3 and 4 along the sides, and 2, 0, 7
     * and 5 are the corners, all from the image of part 0.
     */
    public static void drawFrameBorder(int x, int y, int w, int h) {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        GameEngine eng = GameEngine.engineAt(0);
        eng.seek(0, 0);
        Image tiles = eng.fragmentImage(0);
        g.setColor(5424895);
        g.fillRect(x, y, w, h);
        eng.fragmentCoords(1, fragmentRect);
        int topH = fragmentRect[3];
        drawTiledRegion(x, y - topH, w, topH, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2], fragmentRect[3]);
        eng.fragmentCoords(6, fragmentRect);
        drawTiledRegion(x, y + h, w, fragmentRect[3], tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2],
                fragmentRect[3]);
        eng.fragmentCoords(3, fragmentRect);
        int leftW = fragmentRect[2];
        drawTiledRegion(x - leftW, y, leftW, h, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2], fragmentRect[3]);
        eng.fragmentCoords(4, fragmentRect);
        drawTiledRegion(x + w, y, fragmentRect[2], h, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2],
                fragmentRect[3]);
        eng.fragmentCoords(2, fragmentRect);
        int cornerW = fragmentRect[2];
        int cornerH = fragmentRect[3];
        // Corners are placed using the size of part 2, so all four corners are assumed to match
        // it.
        drawRegionAligned(g, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2], fragmentRect[3], x - cornerW,
                y - cornerH, 0);
        eng.fragmentCoords(0, fragmentRect);
        drawRegionAligned(g, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2], fragmentRect[3], x + w, y - cornerH,
                0);
        eng.fragmentCoords(7, fragmentRect);
        drawRegionAligned(g, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2], fragmentRect[3], x - cornerW, y + h,
                0);
        eng.fragmentCoords(5, fragmentRect);
        drawRegionAligned(g, tiles, fragmentRect[0], fragmentRect[1], fragmentRect[2], fragmentRect[3], x + w, y + h, 0);
    }

    /**
     * Fills the box, grown by a 4-pixel margin on each side, and outlines it.
     */
    public static void drawFramed(int x, int y, int w, int h, int pointerX) {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        GameEngine.fillBox(g, x, y, w, h, 4, 16777215, 0);
    }

    /**
     * Moves the window [frameStart, frameStart+frameCount) over the sorted frameStarts: leading
     * entries below pos are dropped and entries up to pos+len-1 are added. With {0,5,10,15,20},
     * start 0, count 2, pos 5, len 11, the window becomes start 1, count 3.
     */
    public void updateRange(int[] frameStarts, int pos, int len) {
        int start = frameStart;
        int count = frameCount;
        int skipped = 0;
        for (int k = 0; k < count && frameStarts[start + k] < pos; k++) {
            skipped++;
        }
        int newStart = start + skipped;
        int newCount = count - skipped;
        int total = frameStarts.length;
        int limit = pos + len - 1;
        for (int i = newStart + newCount; i < total && frameStarts[i] <= limit; i++) {
            newCount++;
        }
        frameStart = newStart;
        frameCount = newCount;
    }

    /**
     * Gives 5 for row 0 down to 1 for row 4, 0 from row 5 on, and 6 for -1.
     */
    public static int distanceScale(int idx) {
        return 1 * Math.max(0, 5 - idx);
    }

    /**
     * Scales by a random percentage: value 200 with spread 10 gives 180..220.
     */
    public static int scaleValue(int value, int spread) {
        return value * randomRange(100 - spread, 100 + spread) / 100;
    }

    /**
     * In phase 3, each row's result is the army's stored value for its slot plus a bonus that
     * shrinks with row position; optionOrder then lists slots from highest to lowest result. The
     * selected row and its bonus are always updated.
     */
    public static void updateOptions(int baseValue) {
        if (ArmyScreen.phase == 3) {
            for (int row = 0; row < 6; row++) {
                int slot = optionSlots[row];
                optionResults[slot] = ArmyScreen.slotValues[ArmyScreen.index][slot] + distanceScale(row);
                optionTexts[slot] = String.valueOf(optionResults[slot]);
            }
            // Sorting ascending and reversing gives descending order.
            sortByKey(optionOrder, optionResults, 6);
            reverseArray(optionOrder, 6);
        }
        levelOffset = GameEngine.distanceScale(selectedIndex = findOption(baseValue, optionSlots, 0, 6));
    }

    /**
     * Same frame as drawOptions, with the last row pinned to the bottom of the box. On 240x320 the
     * box is 220x280, rows are 46 pixels high, and the first row sits at y 66.
     */
    public static void drawRows() {
        Graphics g = GMIDlet.graphics;
        int width = AbstractGameCanvas.screenWidth;
        int height = AbstractGameCanvas.screenHeight;
        g.setClip(0, 0, width, height);
        int boxW = width - 20;
        int boxH = height - 10 - 30;
        drawFrameBorder(10, 10, boxW, boxH);
        g.setClip(0, 0, width, height);
        int rowH = boxH / 6;
        int y = 10 + rowH;
        int titleY = 10 + rowH / 2;
        drawStringAt(1, ArmyScreen.labelStrings[30], 10 + boxW / 2, titleY + 3, 33);
        y += 10;
        int i = 0;
        while (i < rowCount) {
            if (i == rowCount - 1) {
                y = 10 + boxH - rowH / 2;
            }
            String key = ArmyScreen.labelStrings[rowKeys[i]];
            String valText = rowValues[i];
            int rowY = y + 0;
            drawStringAt(3, key, 12, rowY, 36);
            drawStringAt(1, valText, 10 + boxW, rowY, 40);
            i++;
            y += rowH;
        }
    }

    /**
     * Loads rows from triples (label index, cost, rank score) and resets both index arrays to
     * identity. It returns the row whose label is the same String object as
     * labelStrings[selectedLabel], or 0.
     */
    public static int setupOptions(int[] config, int selectedLabel) {
        int rows = config.length / 3;
        for (int i = 0; i < rows; i++) {
            optionLabels[i] = ArmyScreen.labelStrings[config[3 * i + 0]];
            optionCosts[i] = config[3 * i + 1];
            rankScores[i] = config[3 * i + 2];
            optionOrder[i] = i;
            optionSlots[i] = i;
        }
        optionCount = rows;
        String target = ArmyScreen.labelStrings[selectedLabel];
        for (int i = 0; i < rows; i++) {
            if (target == optionLabels[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Draws at most five options in the given order with their value texts; the row whose slot
     * equals hidden blinks. The title sits in the first row's band.
     */
    public static void drawOptions(int hidden, int[] order, String[] values, String title) {
        Graphics g = GMIDlet.graphics;
        int width = AbstractGameCanvas.screenWidth;
        int height = AbstractGameCanvas.screenHeight;
        g.setClip(0, 0, width, height);
        int boxW = width - 20;
        int boxH = height - 10 - 30;
        drawFrameBorder(10, 10, boxW, boxH);
        g.setClip(0, 0, width, height);
        int rowH = boxH / 6;
        int y = 10 + rowH;
        int titleY = 10 + rowH / 2;
        drawStringAt(1, title, 10 + boxW / 2, titleY + 3, 33);
        y += 10;
        int shown = Math.min(optionCount, 5);
        int i = 0;
        while (i < shown) {
            int slot = order[i];
            // Vybrana polozka blika
            boolean blinkOff = hidden == slot && (frameNo & 4) == 0;
            if (!blinkOff) {
                int rowY = y + 0;
                drawStringAt(3, optionLabels[slot], 12, rowY, 36);
                drawStringAt(1, values[slot], 10 + boxW, rowY, 40);
            }
            i++;
            y += rowH;
        }
    }

    /**
     * The image holds five equal cells side by side; index picks the cell.
     */
    public static void drawArrow(int x, int y, int index, int anchor) {
        Graphics g = GMIDlet.graphics;
        Image image = GMIDlet.images[20];
        int cellW = image.getWidth() / 5;
        drawRegionAligned(g, image, index * cellW, 0, cellW, image.getHeight(), x, y, anchor);
    }

    /**
     * Menu constructor: mode 17 centres rows horizontally in paint; width is the wrap width for
     * text and height the space for rows.
     */
    public GameEngine(int width, int height) {
        mode = 17;
        items = new Vector();
        needsLayout = true;
        focusIndex = -1;
        visibleCount = -1;
        viewHeight = -1;
        this.minOffset = width;
        this.maxOffset = height;
    }

    /**
     * Gives the item its position in the list as its index.
     */
    public void addItem(UiItem item) {
        item.index = (short) items.size();
        items.addElement(item);
    }

    public UiItem addEntry(int type, Object content) {
        return addEntry(type, content, 3);
    }

    /**
     * Type 2 text is split on newlines and each line is wrapped to the menu width into type-1
     * rows, with an empty string giving one blank row and a String[] adding each element; these
     * return null. Any other type adds one row and returns it.
     */
    public UiItem addEntry(int type, Object content, int align) {
        if (type == 2 && content != null) {
            if (content instanceof String) {
                String body = (String) content;
                if (body.length() == 0) {
                    UiItem entry = new UiItem(1, null, " ");
                    entry.align = (byte) align;
                    entry.y = 2;
                    items.addElement(entry);
                    return null;
                }
                int start = 0;
                int pos = body.indexOf("\n");
                if (pos < 0) {
                    pos = body.length();
                }
                while (start < pos) {
                    String[] lines = GameEngine.wrapText(body.substring(start, pos), minOffset, align);
                    for (int j = 0; j < lines.length; j++) {
                        UiItem entry = new UiItem(1, null, lines[j]);
                        entry.align = (byte) align;
                        entry.y = 2;
                        items.addElement(entry);
                    }
                    start = pos + 1;
                    pos = body.indexOf("\n", start);
                    if (pos < 0) {
                        pos = body.length();
                    }
                }
            } else {
                int count = ((String[]) content).length;
                for (int i = 0; i < count; i++) {
                    addEntry(2, ((String[]) content)[i], align);
                }
            }
            return null;
        }
        UiItem target = new UiItem(type, null, content);
        target.align = (byte) align;
        items.addElement(target);
        return target;
    }

    /**
     * Scrolls to the top and focuses the first selectable row that fits on screen, or the last
     * fitting row if none is selectable.
     */
    public void init() {
        scrollTop = 0;
        focusIndex = -1;
        computeVisible();
        int limit = Math.min(visibleCount, items.size());
        while (++focusIndex < limit && !((UiItem) items.elementAt(focusIndex)).isSelectable()) {
        }
        if (focusIndex == limit) {
            focusIndex = limit - 1;
        }
        if (focusIndex >= 0) {
            focused = (UiItem) items.elementAt(focusIndex);
        }
        updateLabels();
    }

    /**
     * Counts rows from scrollTop whose heights plus gaps fit. With 100 pixels free and rows of 30
     * plus a 2-pixel gap, three fit and the fourth makes 128.
     */
    public void computeVisible() {
        int sum = 0;
        int size = items.size();
        int available = maxOffset - frameStart;
        if (viewHeight > 0) {
            available = viewHeight;
        }
        int i = scrollTop;
        if (!items.isEmpty()) {
            for (; i < size; i++) {
                UiItem item = (UiItem) items.elementAt(i);
                if ((sum += item.measureHeight() + item.y) > available) {
                    break;
                }
            }
        }
        visibleCount = i - scrollTop;
    }

    /**
     * Moves focus to the next selectable row, stopping at the bound even on an unselectable row.
     * Without flag 0x20, focus moves at most one row beyond the shown window, then the list
     * scrolls to keep it visible.
     */
    private void moveFocus(boolean up) {
        if (items.isEmpty()) {
            return;
        }
        if (up) {
            int min = Math.max(0, scrollTop - 1);
            if ((flags & 0x20) != 0) {
                min = 0;
            }
            while (focusIndex > min) {
                focusIndex--;
                if (((UiItem) items.elementAt(focusIndex)).isSelectable()) {
                    break;
                }
            }
            if (focusIndex < scrollTop) {
                scrollTop = focusIndex;
                computeVisible();
            }
        } else {
            int last = scrollTop + visibleCount - 1;
            int max = Math.min(items.size() - 1, last + 1);
            if ((flags & 0x20) != 0) {
                max = items.size() - 1;
            }
            while (focusIndex < max) {
                focusIndex++;
                if (((UiItem) items.elementAt(focusIndex)).isSelectable()) {
                    break;
                }
            }
            // Scrolls one row at a time, recomputing what fits, because rows differ in height.
            for (; focusIndex > last; last = scrollTop + visibleCount - 1) {
                scrollTop++;
                computeVisible();
            }
        }
        focused = (UiItem) items.elementAt(focusIndex);
        updateLabels();
    }

    /**
     * The left label comes from back when it is a picture (type 4) or text (type 1), otherwise
     * from the focused row; the right label comes from target unless the focused row forbids it.
     */
    public void updateLabels() {
        leftLabel = null;
        rightLabel = null;
        if (focused != null && (flags & 0x4000) == 0) {
            if (back != null && back.type == 4) {
                leftLabel = AbstractGameCanvas.messages[20];
                leftIcon = (Image) back.data;
            } else if (back != null && back.type == 1) {
                leftLabel = (String) back.data;
            } else if (focused.type == 0) {
                // Precedence makes this (not a String, not a UiItem, no label list) or a label
                // index other than -1.
                if (!(focused.data instanceof String) && !(focused.data instanceof UiItem)
                        && focused.labelIndexes == null || focused.labelIndex != -1) {
                    leftLabel = AbstractGameCanvas.messages[13];
                } else {
                    leftLabel = AbstractGameCanvas.messages[12];
                }
            } else if (focused.type == 8) {
                leftLabel = AbstractGameCanvas.messages[12];
            }
        }
        if (leftLabel == null) {
            leftLabel = labelOf(back);
        }
        if (rightLabel == null && (focused == null || !focused.noBack)) {
            rightLabel = labelOf(target);
        }
    }

    /**
     * Text items give their String or first message; type-3 items give their first message; others
     * give null.
     */
    private static String labelOf(UiItem item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.data instanceof String) {
                    return (String) item.data;
                }
                return AbstractGameCanvas.messages[item.labelIndexes[0]];
            }
            if (item.type == 3) {
                return AbstractGameCanvas.messages[item.labelIndexes[0]];
            }
        }
        return null;
    }

    /**
     * Up/down move focus unless active. Select keys on a value row cycle its choices, keyCodes[9]
     * backwards and the others forwards. Confirm keys fall back to back and keyCodes[12] to
     * target. A type-3 choice opens its submenu, any other goes to the listener.
     */
    public void handleAction(int key) {
        UiItem selected = null;
        if ((key == GMIDlet.keyCodes[8] || key == Canvas.KEY_NUM8) && !active) {
            moveFocus(false);
            canvas.repaint();
        } else if ((key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2) && !active) {
            moveFocus(true);
            canvas.repaint();
        } else if (focused != null && (focused.type == 0 || focused.type == 8)) {
            // Single | evaluates every comparison, with the same result as ||.
            if (key == GMIDlet.keyCodes[3] | key == Canvas.KEY_NUM5 | key == GMIDlet.keyCodes[9] | key == GMIDlet.keyCodes[10]
                    | (key == GMIDlet.keyCodes[11] && (flags & 0x4000) == 0)) {
                selected = focused;
                if (focused.data instanceof Object[] && focused.type == 0) {
                    if (key == GMIDlet.keyCodes[9]) {
                        // Choices wrap at both ends: backward from 0 goes to the last.
                        if (--focused.index < 0) {
                            focused.index = (short) (((Object[]) focused.data).length - 1);
                        }
                    } else if (++focused.index == ((Object[]) focused.data).length) {
                        focused.index = 0;
                    }
                } else if (focused.labelIndexes != null && focused.labelIndexes.length > 1 && focused.type == 0) {
                    if (key == GMIDlet.keyCodes[9]) {
                        if (--focused.index < 0) {
                            focused.index = (short) (focused.labelIndexes.length - 1);
                        }
                    } else if (++focused.index >= focused.labelIndexes.length) {
                        focused.index = 0;
                    }
                } else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
                    selected = null;
                }
            }
            canvas.repaint();
        }
        if (selected == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4]
                || !active && key == Canvas.KEY_NUM5) && back != null) {
            selected = back;
        }
        if (selected == null && key == GMIDlet.keyCodes[12] && target != null && !active
                && (focused == null || !focused.noBack)) {
            selected = target;
        }
        // Type-3 items hold the submenu in data; the listener still hears of the choice first.
        if (selected != null && selected.type == 3) {
            if (listener != null) {
                listener.showScreen(selected, this);
            }
            canvas.setActiveMenu((GameEngine) selected.data);
            selected = null;
        }
        if (selected != null && listener != null) {
            listener.showScreen(selected, this);
        }
    }

    /**
     * Paints the soft-key labels (swapped to the other corners when keyCodes[11] equals
     * keyCodes[1]), the scroll arrows and the shown rows. Each row's screen rectangle is stored on
     * the item before painting.
     */
    public void paint(Graphics g) {
        if (needsLayout && (leftLabel != null || rightLabel != null)) {
            int leftX = -g.getTranslateX() + 1;
            int leftAnchor = 36;
            int rightX = -g.getTranslateX() + AbstractGameCanvas.screenWidth - 1;
            int rightAnchor = 40;
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                int swap = leftX;
                leftX = rightX;
                rightX = swap;
                leftAnchor = 40;
                rightAnchor = 36;
            }
            if (leftIcon != null) {
                g.drawImage(leftIcon, leftX, AbstractGameCanvas.screenHeight + 1 - leftIcon.getHeight(), leftAnchor);
            } else if (leftLabel != null) {
                drawStringAt(0, leftLabel, leftX, AbstractGameCanvas.screenHeight - 1, leftAnchor);
            }
            if (rightIcon != null) {
                g.drawImage(rightIcon, rightX, AbstractGameCanvas.screenHeight + 1 - rightIcon.getHeight(), rightAnchor);
            } else if (rightLabel != null) {
                drawStringAt(0, rightLabel, rightX, AbstractGameCanvas.screenHeight - 1, rightAnchor);
            }
        }
        ArmyScreen.drawScrollArrows(this, canScrollDown(), canScrollUp(), visible, dirty);
        // The list origin is (orientation, frameStart); each row moves the translation down by its
        // gap and height, and the translation is left applied on return.
        g.translate(orientation, frameStart);
        int remaining = visibleCount;
        for (int i = scrollTop; i < items.size(); i++) {
            UiItem item = (UiItem) items.elementAt(i);
            if (item.type == 0 || item.type == 8 || item.type == 9) {
                if (i == focusIndex) {
                    if ((flags & 2) != 0) {
                        item.align = 3;
                    } else {
                        item.align = item.altAlign;
                    }
                } else if ((flags & 2) != 0) {
                    item.align = 3;
                } else {
                    item.align = item.defaultAlign;
                }
            }
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
            int width = item.measureWidth();
            int height = item.measureHeight();
            item.screenX = (short) (g.getTranslateX() + item.x);
            item.screenY = (short) (g.getTranslateY() + item.y);
            item.width = (short) width;
            item.height = (short) height;
            // Bits 1 and 8 of mode centre or right-align each row, and bit 32 moves it up by its
            // height.
            int hAlign = mode & 0xd;
            int vAlign = mode & 0x70;
            switch (hAlign) {
                case 1:
                    item.screenX -= item.width / 2;
                    break;
                case 8:
                    item.screenX -= item.width;
                    break;
                default:
                    break;
            }
            switch (vAlign) {
                case 32:
                    item.screenY -= item.height;
                    break;
                default:
                    break;
            }
            if (listener != null) {
                listener.onMenuAction(this, item, mode);
            } else {
                item.paint(g, mode);
            }
            g.translate(0, item.y + item.measureHeight());
            if (--remaining == 0) {
                return;
            }
        }
    }

    /**
     * Text that fits is returned as one line without wrapping.
     */
    public static String[] wrapText(String text, int width, int font) {
        if (stringWidth(font, text) > width) {
            return wrapInto(new Vector(), text, width, font);
        }
        return new String[]{text};
    }

    /**
     * Greedy wrap: end moves forward a word at a time and cut keeps the previous boundary. Once
     * start..end reaches width, line start..cut is emitted, and cut is first shortened a character
     * at a time if even that is too wide, which splits a word longer than the line. When no space
     * follows cut, the break moves back to just after the last space in the line, if any.
     */
    public static String[] wrapInto(Vector lines, String text, int width, int font) {
        int start = 0;
        int end = 1;
        int cut = 1;
        while (start < end) {
            if (stringWidth(font, text.substring(start, end)) >= width) {
                for (; stringWidth(font, text.substring(start, cut)) >= width; cut--) {
                }
                if (text.indexOf(' ', cut + 1) == -1) {
                    int k = cut;
                    while (k > start) {
                        k--;
                        if (text.charAt(k) == ' ') {
                            break;
                        }
                    }
                    if (k > start + 1) {
                        cut = k + 1;
                    }
                    lines.addElement(text.substring(start, cut));
                    start = cut;
                } else {
                    lines.addElement(text.substring(start, cut));
                    start = cut + 1;
                }
            } else if (end == text.length()) {
                lines.addElement(text.substring(start, end));
                break;
            }
            cut = end;
            if ((end = text.indexOf(' ', end + 1)) == -1) {
                cut = end = text.length();
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private boolean canScrollUp() {
        if (scrollTop > 0) {
            return true;
        }
        return false;
    }

    private boolean canScrollDown() {
        if (scrollTop + visibleCount < items.size()) {
            return true;
        }
        return false;
    }

    // Zadavani textu klavesami telefonu
    public static void startInput(String title, int x, int y, String initial) {
        inputTitle = title;
        inputDone = false;
        inputX = x;
        inputY = y;
        if (initial != null && initial.length() != 0) {
            int count = Math.min(8, initial.length());
            for (int i = 0; i < count; i++) {
                char ch = Character.toUpperCase(initial.charAt(i));
                if ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
                    ch = 'A';
                }
                inputChars[i] = ch;
            }
            inputIndex = Math.max(0, count - 1);
        } else {
            inputChars[0] = '-';
            inputIndex = 0;
        }
        lastKeyTime = (int) System.currentTimeMillis() - 1500;
        keyRepeat = 0;
        int accum = 0;
        keyLetterStarts = new int[keyLetterCounts.length];
        // Running sums of the group lengths: 0, 1, 2, 6, 10, 14, 18, 22, 27, 31.
        for (int i = 0; i < keyLetterStarts.length; i++) {
            keyLetterStarts[i] = accum;
            accum += keyLetterCounts[i];
        }
    }

    /**
     * Digit keys do multi-tap: pressing 2 gives A, B, C, 2, then A again. A different digit after
     * a tap first moves the cursor on. Left or back game actions move the cursor back, and action
     * 6 accepts the text without a trailing placeholder. Every key counts as used.
     */
    public static boolean handleInputKey(int key) {
        if (key >= 48 && key <= 57) {
            lastKeyTime = (int) System.currentTimeMillis();
            // After a timeout drawInput has already moved the cursor on and reset keyRepeat, so
            // this skips the second advance.
            if (GameEngine.lastDigit != key && keyRepeat > 0) {
                keyRepeat = 0;
                if (inputIndex < 7) {
                    inputIndex++;
                    inputChars[inputIndex] = '-';
                }
            }
            GameEngine.lastDigit = key;
            int digit = key - 48;
            int letter = keyLetterStarts[digit] + keyRepeat % keyLetterCounts[digit];
            inputChars[inputIndex] = keyLetters.charAt(letter);
            keyRepeat++;
            return true;
        }
        switch (AbstractGameCanvas.mapGameAction(key)) {
            case 2:
            case 7:
                if (inputIndex > 0) {
                    inputIndex--;
                }
                return true;
            case 6: {
                int length = inputIndex + 1;
                if (inputChars[inputIndex] == '-') {
                    length--;
                }
                // An empty entry is not accepted.
                if (length > 0) {
                    inputResult = new String(inputChars, 0, length);
                    inputDone = true;
                }
                return true;
            }
            default:
                return true;
        }
    }

    public static void showInputSoftKeys() {
        String left = AbstractGameCanvas.messages[20];
        // The left soft key is hidden until something is typed.
        if (inputIndex == 0 && inputChars[inputIndex] == '-') {
            left = null;
        }
        drawText(left, AbstractGameCanvas.messages[21]);
    }

    /**
     * Commits the pending letter after 1500 ms without a key, by moving the cursor on. The
     * character under the cursor shows on five of every eight frames. The text is centred on
     * inputX by the width up to the cursor.
     */
    public static void drawInput(GameEngine engine) {
        int sinceKey = (int) System.currentTimeMillis() - GameEngine.lastKeyTime;
        if (GameEngine.keyRepeat > 0 && sinceKey > 1500 && GameEngine.inputIndex < 7) {
            inputIndex++;
            GameEngine.keyRepeat = 0;
            inputChars[inputIndex] = '-';
        }
        blinkCounter++;
        int centerX = AbstractGameCanvas.screenWidth / 2;
        drawStringAt(0, inputTitle, centerX, 2, 17);
        int shown;
        if ((blinkCounter & 7) > 2) {
            shown = inputIndex + 1;
        } else {
            shown = inputIndex;
        }
        int startX = inputX - measureRange(0, inputChars, 0, inputIndex + 1) / 2;
        drawText(0, inputChars, 0, shown, startX, inputY, 36);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * t runs 0..256: lerp(10, 20, 128) is 15.
     */
    public static int lerp(int from, int to, int t) {
        return from + t * (to - from) / 256;
    }

    // Uhel 0..255 podle vektoru (dx, dy)
    public static int atan2Angle(int dx, int dy) {
        // 0 points along +y, 64 along +x, 128 along -y and 192 along -x.
        if (dx == 0) {
            if (dy < 0) {
                return 128;
            }
            return 0;
        }
        if (dy == 0) {
            if (dx <= 0) {
                return 192;
            }
            return 64;
        }
        int ax;
        if (dx >= 0) {
            ax = dx;
        } else {
            ax = -dx;
        }
        int ay;
        if (dy >= 0) {
            ay = dy;
        } else {
            ay = -dy;
        }
        if (ax <= ay) {
            // Index = 128 * smaller / larger, rounded by adding half the divisor, so 0..128.
            byte b = atanTable[((ax << 7) + (ay >> 1)) / ay];
            if (dy > 0) {
                if (dx > 0) {
                    return b;
                }
                return 256 - b;
            }
            if (dx > 0) {
                return 128 - b;
            }
            return 128 + b;
        }
        // Here x dominates, so the offset is taken from the x axis (64 or 192).
        byte b = atanTable[((ay << 7) + (ax >> 1)) / ax];
        if (dy > 0) {
            if (dx > 0) {
                return 64 - b;
            }
            return 192 + b;
        }
        if (dx > 0) {
            return 64 + b;
        }
        return 192 - b;
    }

    /**
     * Builds floor(sqrt(x)) a bit at a time from 2^15 down: for 10 it keeps 2 and 1 and returns 3.
     * Negative input gives -1.
     */
    public static int isqrt(int x) {
        if (x < 0) {
            return -1;
        }
        if (x == 0) {
            return 0;
        }
        int bit;
        // Inputs 1 and 2 start from a smaller bit.
        if (x <= 2) {
            bit = 2;
        } else {
            bit = 1 << 15;
        }
        int root = 0;
        for (; bit != 0; bit >>= 1) {
            int square;
            if ((square = (root + bit) * (root + bit)) <= x) {
                root += bit;
            }
            if (square == x) {
                return root;
            }
        }
        return root;
    }

    // Linearni kongruentni generator (48 bitu)
    private static int nextRandom(int bits) {
        // Same multiplier and increment as java.util.Random, keeping 48 bits and returning the top
        // bits requested.
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 48 - bits);
    }

    /**
     * Inclusive range: min 0, max 100 gives 0..100. 31 bits keep the value non-negative, so max
     * must not be below min.
     */
    public static int randomRange(int min, int max) {
        return min + nextRandom(31) % (max - min + 1);
    }

    /**
     * Writes number in base 2..36 (others fall back to 10) at out[outStart] and returns the
     * character count. -255 in base 16 gives "-ff".
     */
    public static int intToChars(int number, int base, char[] out, int outStart) {
        if (base < 2 || base > 36) {
            base = 10;
        }
        int pos = 33;
        boolean negative = false;
        if (number < 0) {
            negative = true;
            // Only Integer.MIN_VALUE stays negative when negated; its last digit is written first,
            // so in base 10 the result is "-2147483648".
            if ((number = -number) < 0) {
                pos--;
                digitBuffer[32] = hexDigits[-(number + base) % base];
                number = -(number / base);
            }
        }
        do {
            pos--;
            digitBuffer[pos] = hexDigits[number % base];
        } while ((number /= base) > 0);
        if (negative) {
            pos--;
            digitBuffer[pos] = '-';
        }
        int length = 33 - pos;
        // The digits are built at the end of digitBuffer; arraycopy handles the overlap when out
        // is digitBuffer itself.
        System.arraycopy(digitBuffer, pos, out, outStart, length);
        return length;
    }

    /**
     * Formats mm:ss, or hh:mm:ss with hours taken modulo 24: 3725 with hours gives "01:02:05".
     */
    public static String formatTime(int seconds, boolean withHours) {
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        int pos = 0;
        if (withHours) {
            int hours = seconds / 3600 % 24;
            timeBuffer[pos++] = (char) (48 + hours / 10);
            timeBuffer[pos++] = (char) (48 + hours % 10);
            timeBuffer[pos++] = ':';
        }
        timeBuffer[pos++] = (char) (48 + minutes / 10);
        timeBuffer[pos++] = (char) (48 + minutes % 10);
        timeBuffer[pos++] = ':';
        timeBuffer[pos++] = (char) (48 + secs / 10);
        timeBuffer[pos++] = (char) (48 + secs % 10);
        return new String(GameEngine.timeBuffer, 0, pos);
    }

    /**
     * Treats value as tenths: 123 gives "12.3" and 7 gives "0.7".
     */
    public static String formatDecimal(int value) {
        int len = GameEngine.intToChars(value, 10, GameEngine.digitBuffer, 0);
        if (len == 1) {
            GameEngine.digitBuffer[2] = GameEngine.digitBuffer[0];
            GameEngine.digitBuffer[1] = '.';
            GameEngine.digitBuffer[0] = '0';
            len = 2;
        } else {
            GameEngine.digitBuffer[len] = GameEngine.digitBuffer[len - 1];
            GameEngine.digitBuffer[len - 1] = '.';
        }
        return new String(GameEngine.digitBuffer, 0, len + 1);
    }

    /**
     * Reads count image slots through GMIDlet.readFrame; a slot whose size entry is above 1 stands
     * for that many slots, and the extra records are read with slot 0 as their target.
     */
    public static void readFrames(DataInputStream in, Image[] images, byte[] sizes, int count) {
        int i = 0;
        while (i < count) {
            GMIDlet.readFrame(in, images, sizes, i, -1);
            int copies = sizes[i];
            i += Math.max(1, copies);
            for (; copies > 1; copies--) {
                GMIDlet.readFrame(in, images, sizes, 0, -1);
            }
        }
    }

    /**
     * Returns null when the resource is absent or can't be decoded.
     */
    public static Image loadImage(String path) {
        InputStream in = GMIDlet.midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        return GameEngine.createImageFromStream(in);
    }

    /**
     * Pauses 50 ms after each successful decode. Any failure gives null, and the stream is closed
     * either way.
     */
    private static Image createImageFromStream(InputStream in) {
        Image image;
        try {
            image = Image.createImage(in);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return image;
    }

    /**
     * For ascending boundaries, finds i with segments[i] <= value < segments[i+1], clamped to the
     * first and last segment and starting at guess. For {0,10,20,30}, 25 with guess 0 gives 2.
     */
    public static int findSegment(int[] segments, int value, int guess) {
        int last = segments.length - 1;
        if (value >= segments[last]) {
            return last - 1;
        }
        if (value <= segments[0]) {
            return 0;
        }
        int low = 0;
        int high = last;
        while (true) {
            if (value < segments[guess]) {
                high = guess;
            } else {
                if (value < segments[guess + 1]) {
                    return guess;
                }
                low = guess;
            }
            guess = (low + high) / 2;
        }
    }

    /**
     * Position inside segment index on a 0..256 scale: 25 in [20,30] gives 128.
     */
    public static int segmentFraction(int[] segments, int index, int value) {
        int start = segments[index + 0];
        return 256 * (value - start) / (segments[index + 1] - start);
    }

    public static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * index is zero-based; record ids are taken to run from 1 with no gaps. A missing store, a
     * missing record or any error gives null.
     */
    public static byte[] readRecord(String name, int index) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() < index + 1) {
                return null;
            }
            return store.getRecord(1 + index);
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * If the store has too few records, it is padded with one-byte records taken from data's first
     * byte, then data is added: with one record and index 3, two pads become ids 2 and 3 and data
     * id 4. Errors are dropped.
     */
    public static void writeRecord(String name, byte[] data, int index) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords < index + 1) {
                for (int i = 0; i < index - numRecords; i++) {
                    recordStore.addRecord(data, 0, 1);
                }
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(index + 1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Signed short length, then that many bytes.
     */
    public static byte[] readByteArray(DataInputStream in) {
        try {
            int n = in.readShort();
            byte[] data = new byte[n];
            if (n > 0) {
                in.readFully(data);
            }
            return data;
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    public static String[] readStrings(DataInputStream in) {
        try {
            int n = in.readShort();
            String[] strs = new String[n];
            for (int i = 0; i < n; i++) {
                strs[i] = in.readUTF();
            }
            return strs;
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int margin, int fill, int stroke) {
        int left = x - margin;
        int top = y - margin;
        int width = w + 2 * margin;
        int height = h + 2 * margin;
        g.setColor(fill);
        g.fillRect(left, top, width, height);
        g.setColor(stroke);
        g.drawRect(left, top, width - 1, height - 1);
    }

    /**
     * Anchor bits 8/1 move x left by the full or half width and 32/2 move y up. The clip is
     * replaced by the target rectangle, so the caller's clip is lost.
     */
    public static void drawRegionAligned(Graphics g, Image image, int srcX, int srcY, int w, int h, int x, int y,
            int anchor) {
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w / 2;
        }
        if ((anchor & 32) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h / 2;
        }
        g.setClip(x, y, w, h);
        g.drawRegion(image, srcX, srcY, w, h, 0, x, y, 20);
    }

    public static void drawTiled(int x, int y, int w, int h, Image image) {
        GameEngine.drawTileRegion(x, y, x, y, w, h, image, 0, 0, image.getWidth(), image.getHeight());
    }

    public static void drawTiledRegion(int x, int y, int w, int h, Image image, int srcX, int srcY, int srcW, int srcH) {
        GameEngine.drawTileRegion(x, y, x, y, w, h, image, srcX, srcY, srcW, srcH);
    }

    /**
     * Repeats the source tile from (startX, startY) until past the clip. A 50-pixel width with
     * 16-pixel tiles draws at 0, 16, 32 and 48, and the last is cut to 2 pixels.
     */
    public static void drawTileRegion(int startX, int startY, int clipX, int clipY, int clipW, int clipH, Image image,
            int srcX, int srcY, int srcW, int srcH) {
        Graphics g = GMIDlet.graphics;
        g.setClip(clipX, clipY, clipW, clipH);
        int right = clipX + clipW;
        int bottom = clipY + clipH;
        for (int ty = startY; ty < bottom; ty += srcH) {
            for (int tx = startX; tx < right; tx += srcW) {
                g.drawRegion(image, srcX, srcY, srcW, srcH, 0, tx, ty, 20);
            }
        }
    }

    /**
     * Left icon is anchored bottom-left and right icon bottom-right on the last screen row.
     */
    public static void drawSoftKeys(Image left, Image right) {
        Graphics g = gfx;
        g.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        int y = AbstractGameCanvas.screenHeight - 1;
        if (left != null) {
            g.drawImage(left, 1, y, 36);
        }
        if (right != null) {
            g.drawImage(right, AbstractGameCanvas.screenWidth - 1, y, 40);
        }
    }

    public static void drawText(String left, String right) {
        gfx.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        int y = AbstractGameCanvas.screenHeight - 1;
        if (left != null) {
            drawStringAt(0, left, 1, y, 36);
        }
        if (right != null) {
            drawStringAt(0, right, AbstractGameCanvas.screenWidth - 1, y, 40);
        }
    }

    /**
     * offsets holds each character's left edge in a strip image, so offsets[g+1] - offsets[g] is
     * its width. Returns the x after the last character plus gap.
     */
    public static int drawCharsAligned(Image image, int[] offsets, int firstChar, char[] chars, int count, int x, int y,
            int anchor, int gap) {
        int height = image.getHeight();
        if ((anchor & 8) != 0) {
            x -= measureChars(offsets, firstChar, chars, count, gap);
        } else if ((anchor & 1) != 0) {
            x -= measureChars(offsets, firstChar, chars, count, gap) / 2;
        }
        if ((anchor & 32) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        Graphics g = GMIDlet.graphics;
        for (int i = 0; i < count; i++) {
            int glyph = chars[i] - firstChar;
            int w = offsets[glyph + 1] - offsets[glyph];
            drawRegionAligned(g, image, offsets[glyph], 0, w, height, x, y, 0);
            x += w + gap;
        }
        return x;
    }

    public static int drawGlyphAligned(Image image, int[] offsets, int index, int x, int y, int anchor) {
        int w = offsets[index + 1] - offsets[index];
        return drawAligned(image, offsets[index], w, x, y, anchor);
    }

    /**
     * Returns the right edge of the drawn piece after anchoring.
     */
    public static int drawAligned(Image image, int srcX, int w, int x, int y, int anchor) {
        int height = image.getHeight();
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w / 2;
        }
        if ((anchor & 32) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        drawRegionAligned(GMIDlet.graphics, image, srcX, 0, w, height, x, y, 0);
        return x + w;
    }

    /**
     * Adds gap between characters but not after the last; a count of 0 gives -gap.
     */
    public static int measureChars(int[] offsets, int firstChar, char[] chars, int count, int gap) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            int glyph = chars[i] - firstChar;
            sum += offsets[glyph + 1] - offsets[glyph] + gap;
        }
        return sum - gap;
    }

    /**
     * Space below top that keeps at least minGap, or one line of font 0 plus a pixel, free at the
     * bottom.
     */
    public static int bottomOffset(int top, int minGap) {
        int gap = Math.max(minGap, lineHeight(0) + 1);
        return AbstractGameCanvas.screenHeight - top - gap;
    }

    /**
     * Cuts cell (col, row) from an image split into cols by rows equal cells.
     */
    public static void drawCell(Image image, int x, int y, int cols, int rows, int col, int row) {
        Graphics g = GMIDlet.graphics;
        int cellW = image.getWidth() / cols;
        int cellH = image.getHeight() / rows;
        g.drawRegion(image, col * cellW, row * cellH, cellW, cellH, 0, x, y, 20);
    }

    public static boolean charsEqual(char[] a, int aStart, char[] b, int bStart, int count) {
        for (int i = 0; i < count; i++) {
            if (a[aStart + i] != b[bStart + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the offset from start of the first match, or -1.
     */
    public static int findOption(int value, int[] array, int start, int count) {
        for (int i = 0; i < count; i++) {
            if (array[start + i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Insertion sort of indices by ascending keys[index]; the >= test moves an item ahead of
     * earlier equal ones.
     */
    public static void sortByKey(int[] indices, int[] keys, int length) {
        for (int x = 0; x < length; x++) {
            int key = keys[indices[x]];
            for (int y = x; y >= 1 && keys[indices[y - 1]] >= key; y--) {
                int temp = indices[y];
                indices[y] = indices[y - 1];
                indices[y - 1] = temp;
            }
        }
    }

    /**
     * Swaps the first length/2 pairs; the middle of an odd length stays put.
     */
    public static void reverseArray(int[] array, int length) {
        int low = 0;
        int half = length >> 1;
        int high = length - 1;
        while (low < half) {
            int temp = array[low];
            array[low] = array[high];
            array[high] = temp;
            low++;
            high--;
        }
    }

    public static void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns the option 1..3 for the volume (66 gives 2), or 0 when sound is off.
     */
    public static int soundLevel() {
        if (!soundEnabled) {
            return 0;
        }
        for (int i = 0; i < soundLevels.length; i++) {
            if (volume <= soundLevels[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Option 0 turns sound off and stops the current sound; 1..3 turn it on at that volume and
     * apply it to the playing sound at once.
     */
    public static void setSoundOption(int level) {
        new StringBuffer().append("illegal sound option ").append(level).toString();
        if (level == 0) {
            if (soundEnabled) {
                soundEnabled = false;
                stopAll();
            }
            return;
        }
        soundEnabled = true;
        volume = soundLevels[level - 1];
        if (currentSound >= 0) {
            setVolume(currentSound, volume);
        }
    }

    /**
     * Event ids are shifted by soundEventOffset. A different sound stops the current one first. A
     * sound that can't be created or started has its data cleared so it is never tried again.
     */
    public static void playSoundEvent(int eventId) {
        if (!soundEnabled) {
            return;
        }
        int index = eventId + soundEventOffset;
        int sound = soundEvents[index];
        if (soundData[sound] == null) {
            return;
        }
        if (currentSound >= 0 && sound != currentSound) {
            stopAll();
        }
        Player player;
        if ((player = createPlayerFor(sound)) == null) {
            soundData[sound] = null;
            return;
        }
        try {
            player.start();
        } catch (Exception ex) {
            soundData[sound] = null;
            return;
        }
        currentSound = sound;
    }

    /**
     * A cached player is prefetched again and brought to the current volume; otherwise one is
     * built from the data without its last byte, which picks the MIME type, and kept in players.
     */
    private static Player createPlayerFor(int id) {
        Player player;
        if ((player = players[id]) != null) {
            try {
                player.prefetch();
                setVolume(id, volume);
                return player;
            } catch (Exception ex) {
                return null;
            }
        }
        byte[] data = (byte[]) soundData[id];
        try {
            (player = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length - 1),
                    "audio/" + audioTypes[data[data.length - 1]])).realize();
            player.prefetch();
            player.setLoopCount(soundLoops[id]);
            players[id] = player;
            setVolume(id, volume);
        } catch (Exception ex) {
            if (player != null) {
                try {
                    player.close();
                } catch (Exception e) {
                }
                player = null;
            }
        }
        return player;
    }

    public static void stopAll() {
        if (currentSound >= 0) {
            releasePlayer(currentSound);
            currentSound = -1;
        }
    }

    /**
     * Each teardown step is tried on its own so one failure doesn't skip the rest; a volume of -1
     * makes the next setVolume apply again.
     */
    private static void releasePlayer(int id) {
        Player player;
        if ((player = players[id]) == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        try {
            player.deallocate();
        } catch (Exception e) {
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        players[id] = null;
        playerVolumes[id] = -1;
    }

    /**
     * Only touches the VolumeControl when the level differs from the last one applied.
     */
    private static void setVolume(int id, int level) {
        if (playerVolumes[id] != level) {
            playerVolumes[id] = level;
            VolumeControl control;
            if ((control = (VolumeControl) players[id].getControl("VolumeControl")) != null) {
                control.setLevel(level);
            }
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Per sound: one skipped byte, a short length, the data plus a type byte, a list of event ids
     * and a trailing short. Events 0 and 1 set a loop count of -1, which MMAPI treats as endless.
     */
    public static void readSounds(DataInputStream in) {
        try {
            soundEvents = new int[6];
            int count = in.readShort();
            soundData = new Object[count + 1];
            soundLoops = new int[count + 1];
            playerVolumes = new int[count + 1];
            players = new Player[count + 1];
            for (int i = 1; i <= count; i++) {
                in.readByte();
                byte[] data = new byte[in.readShort() + 1];
                in.readFully(data);
                soundData[i] = data;
                soundLoops[i] = 1;
                playerVolumes[i] = -1;
                int events = in.readShort();
                while (events-- > 0) {
                    byte id = in.readByte();
                    new StringBuffer().append("illegal eventId = ").append(id).toString();
                    soundEvents[id] = i;
                    int loops;
                    if (id >= 0 && id <= 1) {
                        loops = -1;
                    } else {
                        loops = 1;
                    }
                    soundLoops[i] = loops;
                }
                in.readShort();
            }
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    /**
     * Sprite constructor: no fixed orientation, no lifetime, all parts drawn by default, no
     * animation chosen.
     */
    public GameEngine() {
        orientation = 1;
        frameStart = -1;
        minOffset = -1;
        active = true;
        visible = true;
        flags = -1;
        fallbackFrame = -1;
        variantIndex = -1;
    }

    /**
     * Reads variants, then tracks. Bit 0 of the header long says whether each variant stores
     * per-frame part masks after its 5-byte header.
     */
    public void readAnimations(DataInputStream in) {
        try {
            in.readShort();
            in.readShort();
            boolean hasFrames = (in.readLong() & 1L) != 0L;
            int numVariants = in.readShort();
            variantData = new byte[numVariants][];
            for (int i = 0; i < numVariants; i++) {
                int parts = in.readShort();
                byte[] data = new byte[5 + parts * 4];
                if (hasFrames) {
                    in.readFully(data, 0, 5);
                    int frames;
                    if ((frames = in.readShort()) > 0) {
                        if (variantFrames == null) {
                            variantFrames = new int[numVariants][];
                        }
                        variantFrames[i] = new int[frames];
                        for (int k = 0; k < frames; k++) {
                            variantFrames[i][k] = in.readInt();
                        }
                    }
                    if (parts > 0) {
                        in.readFully(data, 5, data.length - 5);
                    }
                } else {
                    in.readFully(data);
                }
                variantData[i] = data;
            }
            animTracks = new short[in.readShort()][];
            for (int j = 0; j < animTracks.length; j++) {
                int steps = in.readShort();
                byte type = in.readByte();
                // Type-4 steps take two shorts (duration, variant); other types take four
                // (duration, dx, dy, variant).
                short[] track = new short[9 + (type == 4 ? 2 : 4) * steps];
                track[4] = type;
                track[3] = in.readByte();
                track[5] = in.readByte();
                track[0] = -1;
                track[1] = -1;
                for (int m = 9; m < track.length; m++) {
                    track[m] = in.readShort();
                }
                track[6] = 32767;
                animTracks[j] = track;
            }
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    private void stopLoop() {
        visible = false;
    }

    /**
     * Tests the sprite's box, at (x, y) plus its own offset, against an inclusive rectangle.
     */
    public static boolean overlaps(GameEngine source, int x, int y, int left, int top, int right, int bottom) {
        int x1 = x + source.frameCount + source.leftEdge();
        int x2 = x + source.frameCount + source.rightEdge();
        int y1 = y + source.focusIndex + source.topEdge();
        int y2 = y + source.focusIndex + source.bottomEdge();
        if (x2 >= left && x1 <= right && y2 >= top && y1 <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Draws the parts of the current variant selected by the part mask, mirrored for facing 3 and
     * flipped for facing 2 on variant types 2, 4 and 8. Among the op values only 2 changes
     * drawing.
     */
    public boolean drawVariant(int posX, int posY) {
        if (!active) {
            return false;
        }
        int startX = posX + frameCount;
        int startY = posY + focusIndex;
        orientation = pickOrientation();
        int op = 0;
        byte[] data = variantData[mode];
        byte type = data[0];
        switch (orientation) {
            case 1:
                if (type == 4) {
                    op = 270;
                }
                break;
            case 2:
                if (type == 3) {
                    op = 1;
                    break;
                }
                if (type == 4) {
                    op = 180;
                }
                break;
            case 3:
                if (type == 2) {
                    op = 2;
                    break;
                }
                if (type == 4) {
                    op = 90;
                }
                break;
            default:
                break;
        }
        int mask;
        if (variantIndex >= 0 && variantFrames != null && variantFrames[mode] != null
                && variantIndex < variantFrames[mode].length) {
            mask = variantFrames[mode][variantIndex];
        } else {
            mask = fallbackFrame;
        }
        // Kazdy bit masky zapina jeden fragment
        int bit = 1;
        int i = 5;
        while (i < data.length) {
            if ((mask & bit) == 0) {
                i += 4;
                bit <<= 1;
                continue;
            }
            bit <<= 1;
            int ix = data[i++];
            int iy = data[i++];
            // Fragment id, big-endian, times five to reach its fragmentTable entry.
            int idx = ((short) ((data[i++] & 255) << 8) | (data[i++] & 255)) * 5;
            int x = fragmentTable[idx++] & 255;
            int y = fragmentTable[idx++] & 255;
            int imgWidth = fragmentTable[idx++] & 255;
            int imgHeight = fragmentTable[idx++] & 255;
            int index = fragmentTable[idx] & 255;
            byte cat = fragmentFlags[index];
            int offset;
            // The low 7 bits count alternative image sets; viewHeight picks one only if it exists.
            // With 2 sets and viewHeight 1, the image moves from index to index + 1.
            if (viewHeight < (cat & 127)) {
                offset = viewHeight;
            } else {
                offset = 0;
            }
            int imgIndex = index + offset;
            // With mirrored copies each set takes two slots, so the offset counts twice.
            if ((cat & 128) != 0) {
                imgIndex += offset;
            }
            Image image;
            if (op == 2 && (cat & 128) != 0) {
                // The mirrored copy is the next image, so the source x is reflected across its
                // width.
                x = (image = fragmentImages[++imgIndex]).getWidth() - x - imgWidth;
            } else {
                image = fragmentImages[imgIndex];
            }
            if (type == 2 || type == 4 || type == 8) {
                switch (orientation) {
                    case 2:
                        iy = -iy - imgHeight;
                        break;
                    case 3:
                        ix = -ix - imgWidth;
                        break;
                    default:
                        break;
                }
            }
            GMIDlet.graphics.drawRegion(image, x, y, imgWidth, imgHeight, 0, ix + startX, iy + startY, 20);
        }
        dirty = false;
        return false;
    }

    /**
     * A fixed orientation wins. Type-2 variants face by horizontal velocity: positive gives 1,
     * negative gives 3; when still they keep 1 or 3, else 3.
     */
    private int pickOrientation() {
        if (frameStart >= 0) {
            return orientation = frameStart;
        }
        int result = orientation;
        if (variantData[mode][0] == 2) {
            if (scrollTop != 0) {
                if (scrollTop >= 0) {
                    result = 1;
                } else {
                    result = 3;
                }
            } else if (result != 1 && result != 3) {
                result = 3;
            }
        }
        return result;
    }

    /**
     * One step: advance both tracks, move by velocity and age. With a positive lifetime the sprite
     * stops once its age passes it.
     */
    public void step() {
        if (!visible) {
            return;
        }
        viewCol++;
        advanceTrack(trackA);
        advanceTrack(trackB);
        frameCount += scrollTop;
        focusIndex += visibleCount;
        maxOffset++;
        if (minOffset > 0 && maxOffset > minOffset) {
            active = false;
            stopLoop();
        }
    }

    /**
     * Clearing flags makes the next select restart even the same animation.
     */
    public void resetAnimation() {
        needsLayout = true;
        flags = -1;
        if (trackA != null) {
            trackA[0] = -1;
        }
    }

    public void select(int animation) {
        if (needsLayout || flags != animation) {
            setAnimation(animation, false);
        }
    }

    /**
     * Restarts the track. The track's state lives in the shared animTracks array, so restarting an
     * animation restarts it for every use on this engine.
     */
    public void setAnimation(int animation, boolean secondary) {
        viewCol = 0;
        needsLayout = false;
        short[] track = animTracks[animation];
        track[0] = 9;
        track[2] = 0;
        track[1] = 0;
        if (secondary) {
            trackB = track;
            return;
        }
        trackA = track;
        flags = animation;
    }

    public static boolean hasTrack(short[] track) {
        if (track != null && track[0] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the variant to frame frame's, without playing the track; tracks without variants leave
     * it unchanged.
     */
    public void seek(int animation, int frame) {
        short[] track = animTracks[animation];
        if ((track[4] & 16) > 0 || track[4] == 4) {
            int pos;
            if (track[4] != 4) {
                pos = 3 + frame * 4;
            } else {
                pos = 1 + frame * 2;
            }
            mode = track[9 + pos];
        }
    }

    /**
     * Number of steps for tracks that carry variants, 0 for others.
     */
    public int trackLength(int animation) {
        short[] track = animTracks[animation];
        if ((track[4] & 16) <= 0 && track[4] != 4) {
            return 0;
        }
        int length = track.length;
        if (track[4] != 4) {
            return 1 + (length - 9 - 3) / 4;
        }
        return 1 + (length - 9 - 1) / 2;
    }

    /**
     * Counts down the step's duration and loads the next step when it passes below 0, so a step of
     * duration d lasts d+1 calls and duration 0 falls straight through. At the end a track loops
     * until its loop limit, then end flags 2, 4 and 16 deactivate, hide or stop trackB.
     */
    private void advanceTrack(short[] track) {
        if (track != null && track[0] > 0) {
            while (--track[1] == -1) {
                if (track[0] == track.length) {
                    if (++track[2] >= track[3] && track[3] > 0) {
                        track[0] = 0;
                        if ((track[5] & 2) > 0) {
                            active = false;
                        }
                        if ((track[5] & 4) > 0) {
                            stopLoop();
                        }
                        if ((track[5] & 16) > 0) {
                            stopTrack(trackB);
                        }
                        needsLayout = true;
                        return;
                    }
                    track[0] = 9;
                    // On wrap, types other than 2 and 3 reset the countdown and load the first
                    // step in the same call.
                    if (track[4] != 2 && track[4] != 3) {
                        track[1] = 0;
                    }
                    continue;
                }
                track[1] = track[track[0]++];
                int dx = 0;
                short dy = 0;
                if (track[4] != 4) {
                    dx = track[track[0]++];
                    dy = track[track[0]++];
                }
                if ((track[4] & 16) > 0 || track[4] == 4) {
                    mode = track[track[0]++];
                }
                // Motion is mirrored for sprites facing left.
                if (variantData[mode][0] == 2 && pickOrientation() == 3) {
                    dx = -dx;
                }
                // Low bits 0 set the velocity, 1 add to it.
                switch (track[4] & 15) {
                    case 0:
                        scrollTop = dx;
                        visibleCount = dy;
                        continue;
                    case 1:
                        scrollTop += dx;
                        visibleCount += dy;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public static void stopTrack(short[] track) {
        if (track != null) {
            track[0] = -1;
        }
    }

    public boolean isActive() {
        if (flags >= 0) {
            return hasTrack(animTracks[flags]);
        }
        return false;
    }

    public int leftEdge() {
        if (mode >= variantData.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(mode).toString();
            return 0;
        }
        // Facing 3 mirrors the box, so left and right swap and change sign.
        if ((frameStart != -1 ? frameStart : orientation) == 3) {
            return -variantData[mode][3];
        }
        return variantData[mode][1];
    }

    public int topEdge() {
        if (mode >= variantData.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(mode).toString();
            return 0;
        }
        return variantData[mode][2];
    }

    public int rightEdge() {
        if (mode >= variantData.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(mode).toString();
            return 0;
        }
        if ((frameStart != -1 ? frameStart : orientation) == 3) {
            return -variantData[mode][1];
        }
        return variantData[mode][3];
    }

    public int bottomEdge() {
        if (mode >= variantData.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(mode).toString();
            return 0;
        }
        // Minus 1 makes the bottom inclusive, matching overlaps.
        return variantData[mode][4] - 1;
    }

    public static void createEngines(int count) {
        engines = new GameEngine[count];
        engineInit = new int[count];
    }

    public static void createFragments(int fragmentCount) {
        fragmentImages = new Image[fragmentCount];
        fragmentLoaded = new boolean[fragmentCount];
        fragmentRefs = new int[fragmentCount];
        fragmentFlags = new byte[fragmentCount];
    }

    /**
     * Fragment count first, then groups of fragments sharing one image; each entry gets the
     * group's image index and marks that image as used.
     */
    public static void readFragments(DataInputStream in) {
        try {
            fragmentTable = new byte[5 * in.readShort()];
            int pos = 0;
            for (int numGroups = in.readShort(); numGroups > 0; numGroups--) {
                int numFragments = in.readShort();
                int index = in.readUnsignedByte();
                for (int m = numFragments; m > 0; m--) {
                    in.readFully(fragmentTable, pos, 4);
                    pos += 4;
                    fragmentTable[pos++] = (byte) index;
                    fragmentLoaded[index] = true;
                }
            }
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    public int spanX() {
        return rightEdge() - leftEdge();
    }

    public int spanY() {
        return bottomEdge() - topEdge();
    }

    /**
     * Image of part part in the current variant, with the set offset but without mirroring.
     */
    public Image fragmentImage(int part) {
        byte[] data = variantData[mode];
        int pos = 5 + 4 * part;
        new StringBuffer().append("illegal fragmentId ").append(data.length).toString();
        pos += 2;
        int idx = ((short) ((data[pos++] & 255) << 8) | (data[pos] & 255)) * 5;
        int image = fragmentTable[idx + 4] & 255;
        return fragmentImages[image + viewHeight];
    }

    public void fragmentCoords(int part, int[] coords) {
        byte[] data = variantData[mode];
        int pos = 5 + 4 * part;
        new StringBuffer().append("illegal fragmentId ").append(data.length).toString();
        pos += 2;
        int idx = ((short) ((data[pos++] & 255) << 8) | (data[pos] & 255)) * 5;
        coords[0] = fragmentTable[idx + 0] & 255;
        coords[1] = fragmentTable[idx + 1] & 255;
        coords[2] = fragmentTable[idx + 2] & 255;
        coords[3] = fragmentTable[idx + 3] & 255;
    }

    /**
     * Counts the fragment images of engine typeId once, so loadFragments keeps them loaded.
     */
    public static void initEngine(int typeId) {
        if (engineInit[typeId] == 0) {
            engineInit[typeId]++;
            engines[typeId].applyCounts(1);
        }
    }

    private void applyCounts(int value) {
        for (int i = 0; i < variantData.length; i++) {
            applyCountsTo(i, value);
        }
    }

    /**
     * Steps over each 4-byte part, skipping its offsets and adding value to the count of the
     * fragment's image.
     */
    private void applyCountsTo(int variant, int value) {
        byte[] array = variantData[variant];
        int pos = 5;
        while (pos < array.length) {
            pos += 2;
            int fragment = (short) ((array[pos++] & 255) << 8) | (array[pos++] & 255);
            int image = fragmentTable[5 * fragment + 4] & 255;
            fragmentRefs[image] += value;
        }
    }

    /**
     * First frees used images that no engine refers to, along with their set and mirror copies,
     * then loads referenced images from "/s" plus the index. Every fourth load calls tickInstance;
     * an I/O error skips that image.
     */
    public static void loadFragments() {
        int numFragments = fragmentRefs.length;
        for (int i = 0; i < numFragments; i++) {
            if (fragmentLoaded[i] && fragmentRefs[i] == 0 && fragmentImages[i] != null) {
                fragmentImages[i] = null;
                int cnt = fragmentFlags[i] & 127;
                if ((fragmentFlags[i] & 128) != 0) {
                    cnt *= 2;
                }
                fragmentFlags[i] = 0;
                for (int j = 0; j < cnt; j++) {
                    fragmentImages[i + j] = null;
                }
            }
        }
        int loaded = 0;
        Class cls = GMIDlet.midlet.getClass();
        for (int i = 0; i < numFragments; i++) {
            if (fragmentLoaded[i] && fragmentRefs[i] > 0 && fragmentImages[i] == null) {
                try {
                    DataInputStream in = new DataInputStream(cls.getResourceAsStream("/s" + i));
                    GMIDlet.readFrame(in, fragmentImages, fragmentFlags, i, -1);
                    in.close();
                    loaded++;
                    if ((loaded & 3) == 0) {
                        AbstractGameCanvas.tickInstance();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sets the letter ranges for the locale (Greek, Russian or Latin) and returns true when the
     * font resource changes, dropping the old images so they are loaded again.
     */
    public static boolean selectFont() {
        String path;
        String lang = AbstractGameCanvas.localeCodes[AbstractGameCanvas.localeIndex].toLowerCase();
        if (lang.equals("el")) {
            path = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (lang.equals("ru")) {
            path = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        letterCount = upperCount + lowerCount;
        boolean changed;
        if ((changed = !path.equals(fontPath)) && fontImages != null && fontImages.length > 0) {
            for (int j = fontImages.length - 1; j > -1; --j) {
                fontImages[j] = null;
            }
        }
        fontPath = path;
        return changed;
    }

    /**
     * Reads font images, the accent map and then per-font settings as tagged commands; a font
     * whose size entry is n fills n slots sharing the same settings. Line height is the first
     * glyph's height plus its offset, unless tag 4 overrides it.
     */
    public static void readFont(DataInputStream in) {
        try {
            selectFont();
            fontImages = new Image[fontCount = in.readShort()];
            fontSizes = new byte[fontCount];
            for (int i = 0; i < fontCount; i += fontSizes[i]) {
                GMIDlet.readFrame(in, fontImages, fontSizes, i, -1);
            }
            charFrom = in.readUTF();
            charTo = in.readUTF();
            charKern = new byte[in.readShort()];
            if (charKern.length > 0) {
                in.readFully(charKern, 0, charKern.length);
            }
            in.readShort();
            fontGlyphs = new String[fontCount];
            glyphAdvance = new byte[fontCount];
            glyphExtra = new byte[fontCount];
            glyphLeftPad = new byte[fontCount];
            glyphBasePad = new byte[fontCount];
            glyphTopPad = new byte[fontCount];
            glyphCaseMode = new boolean[fontCount];
            glyphFlags = new boolean[fontCount];
            glyphData = new byte[fontCount][];
            glyphSpacing = new byte[fontCount];
            spaceWidth = new byte[fontCount];
            in.readShort();
            for (int i = 0; i < fontCount; i++) {
                int copies = fontSizes[i];
                fontGlyphs[i] = in.readUTF();
                glyphCaseMode[i] = false;
                glyphData[i] = null;
                glyphSpacing[i] = 0;
                int cmd = in.readShort();
                while (--cmd >= 0) {
                    switch (in.readByte()) {
                        case 0:
                            glyphCaseMode[i] = in.readBoolean();
                            break;
                        case 1: {
                            short length = in.readShort();
                            glyphData[i] = new byte[length];
                            if (length > 0) {
                                in.readFully(glyphData[i]);
                            }
                            glyphAdvance[i] = (byte) (glyphData[i][3] + glyphData[i][4]);
                            break;
                        }
                        case 2:
                            glyphSpacing[i] = in.readByte();
                            break;
                        case 3:
                            glyphTopPad[i] = in.readByte();
                            break;
                        case 4:
                            glyphAdvance[i] = in.readByte();
                            break;
                        case 5:
                            glyphLeftPad[i] = in.readByte();
                            break;
                        case 6:
                            glyphBasePad[i] = in.readByte();
                            break;
                        case 7:
                            glyphFlags[i] = in.readByte() != 0;
                            break;
                        case 8:
                            spaceWidth[i] = in.readByte();
                            break;
                        default:
                            break;
                    }
                }
                // Without an explicit space width, the first glyph's width is used.
                if (spaceWidth[i] <= 0) {
                    spaceWidth[i] = glyphData[i][2];
                }
                for (; copies > 1; copies--) {
                    i++;
                    fontGlyphs[i] = fontGlyphs[i - 1];
                    glyphAdvance[i] = glyphAdvance[i - 1];
                    glyphExtra[i] = glyphExtra[i - 1];
                    glyphCaseMode[i] = glyphCaseMode[i - 1];
                    glyphData[i] = glyphData[i - 1];
                    glyphSpacing[i] = glyphSpacing[i - 1];
                    spaceWidth[i] = spaceWidth[i - 1];
                    glyphLeftPad[i] = glyphLeftPad[i - 1];
                    glyphBasePad[i] = glyphBasePad[i - 1];
                    glyphTopPad[i] = glyphTopPad[i - 1];
                    glyphFlags[i] = glyphFlags[i - 1];
                }
            }
        } catch (Throwable thrown) {
            throw GameEngine.rethrow(thrown);
        }
    }

    /**
     * Glyph order in a font: capitals from 0, small letters after upperCount + 1 (or folded to
     * capitals in case mode), then the extras, with accents in the last ten entries. Each
     * character is drawn at its own advance plus spacing, with an accent on top if it has one.
     */
    public static void drawText(int font, char[] chars, int charStart, int charCount, int x, int y, int anchor) {
        if (glyphData != null && font < glyphData.length) {
            Image img = fontImages[font];
            byte leftPad = glyphLeftPad[font];
            byte basePad = glyphBasePad[font];
            byte topPad = glyphTopPad[font];
            boolean useCaseTable = glyphCaseMode[font];
            int total = glyphData[font].length / 5;
            if ((anchor & 8) != 0) {
                x -= measureRange(font, chars, 0, charCount);
            } else if ((anchor & 1) != 0) {
                x -= measureRange(font, chars, 0, charCount) >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= glyphAdvance[font];
            } else if ((anchor & 2) != 0) {
                // Vertical centring and top anchors use the height of the table's last entry plus
                // topPad.
                y = y - (glyphAdvance[font] >> 1) + (glyphData[font][(total - 10 + 9) * 5 + 3] + topPad);
            } else if ((anchor & 16) != 0) {
                y += glyphData[font][(total - 10 + 9) * 5 + 3] + topPad;
            }
            byte space = spaceWidth[font];
            int glyph = 0;
            byte spacing = glyphSpacing[font];
            int altRow = letterCount + 2;
            if (useCaseTable) {
                altRow = lowerCount + 1;
            }
            int end = charStart + charCount;
            for (int i = charStart; i < end; i++) {
                char ch = chars[i];
                // Case mode folds letters to capitals; in non-Latin scripts Latin a-z are folded
                // too, since their range is not the script's small letters.
                if (useCaseTable && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd
                        || lowerStart != 97 && ch >= 'a' && ch <= 'z')) {
                    ch = toAlt(ch);
                } else if (lowerStart != 97 && ch >= 'a' && ch <= 'z') {
                    ch = toAlt(ch);
                }
                byte accent = 0;
                boolean useUpperTable = ch >= upperStart && ch <= upperEnd;
                boolean useLowerTable = false;
                if (!useUpperTable && !useCaseTable) {
                    useLowerTable = ch >= lowerStart && ch <= lowerEnd;
                }
                if (!useUpperTable && !useLowerTable) {
                    int n = charFrom.length();
                    for (int j = 0; j < n; j++) {
                        if (charFrom.charAt(j) == ch) {
                            ch = charTo.charAt(j);
                            accent = charKern[j];
                            if (useCaseTable) {
                                ch = toAlt(ch);
                            }
                            break;
                        }
                    }
                    useUpperTable = ch >= upperStart && ch <= upperEnd;
                    useLowerTable = false;
                    if (!useUpperTable && !useCaseTable) {
                        useLowerTable = ch >= lowerStart && ch <= lowerEnd;
                    }
                }
                if (useUpperTable) {
                    glyph = ch - upperStart;
                } else if (!useLowerTable) {
                    // Spaces draw nothing and only advance.
                    if (ch == ' ' || ch == '\u00a0') {
                        x += space + spacing;
                        continue;
                    }
                    int n = fontGlyphs[font].length();
                    char alt = ch;
                    if (useCaseTable) {
                        if (ch == '\u00e7') {
                            alt = '\u00c7';
                        } else if (ch == '\u0105') {
                            alt = '\u0104';
                        } else if (ch == '\u0119') {
                            alt = '\u0118';
                        } else if (ch == '\u0142') {
                            alt = '\u0141';
                        }
                    }
                    for (int k = 0; k < n; k++) {
                        char candidate = fontGlyphs[font].charAt(k);
                        // In case mode these four small letters also match their capital forms in
                        // the extras.
                        if (candidate == ch || useCaseTable && candidate == alt) {
                            glyph = k + altRow;
                            break;
                        }
                    }
                } else {
                    glyph = ch - lowerStart + upperCount + 1;
                    // A plain i gets accent 10, drawn from the last table entry.
                    if (ch == 'i' && accent == 0) {
                        accent = 10;
                    }
                }
                int stride = glyph * 5;
                int srcX = glyphData[font][stride++] & 255;
                int srcY = glyphData[font][stride++] & 255;
                byte charWidth = glyphData[font][stride++];
                byte charHeight = glyphData[font][stride++];
                byte offset = glyphData[font][stride];
                int prevX = x;
                int prevY = y;
                int mx = mapX(i, x);
                int my = mapY(i, y);
                gfx.drawRegion(img, srcX, srcY, charWidth, charHeight, 0, mx, my + offset, 20);
                if (accent > 0) {
                    int accentX = charWidth >> 1;
                    if (accent == 2) {
                        accentX += charWidth >> 1;
                    }
                    if (accent > 1) {
                        accent--;
                    }
                    // Accents 2 and above are shifted down one slot, so accents 2 and 3 share an
                    // entry, and the accent is centred on the glyph.
                    int accentStride = (total - 10 + accent) * 5;
                    int accentSrcX = glyphData[font][accentStride++] & 255;
                    int accentSrcY = glyphData[font][accentStride++] & 255;
                    byte accentWidth = glyphData[font][accentStride++];
                    byte accentHeight = glyphData[font][accentStride];
                    int kx = accentX + leftPad;
                    if (accent == 1) {
                        kx += accentWidth >> 1;
                    } else if (accent == 2) {
                        kx -= accentWidth >> 1;
                    }
                    int ky;
                    if (useLowerTable) {
                        ky = offset + basePad;
                    } else {
                        ky = offset + topPad;
                    }
                    gfx.drawRegion(img, accentSrcX, accentSrcY, accentWidth, accentHeight, 0, mx + kx,
                            my + ky - accentHeight, 17);
                }
                y = prevY;
                x = prevX + (charWidth + spacing);
            }
        }
    }

    public static void drawStringAt(int font, String text, int x, int y, int anchor) {
        int len = GameEngine.copyChars(text);
        GameEngine.drawText(font, wrapBuffer, 0, len, x, y, anchor);
    }

    /**
     * Sum of advances minus one spacing, so no trailing gap is counted.
     */
    public static int stringWidth(int font, String text) {
        if (glyphData != null && font < glyphData.length) {
            int width = 0;
            int n = text.length();
            for (int k = 0; k < n; k++) {
                width += GameEngine.measureChar(font, text.charAt(k));
            }
            return width - glyphSpacing[font];
        }
        return -1;
    }

    /**
     * end is exclusive; a start past the array gives 0.
     */
    public static int measureRange(int font, char[] chars, int start, int end) {
        if (start > chars.length) {
            return 0;
        }
        int width = 0;
        for (int i = start; i < end; i++) {
            width += GameEngine.measureChar(font, chars[i]);
        }
        return width;
    }

    /**
     * Finds the glyph the same way drawText does; a character with no glyph falls back to glyph
     * 0's width.
     */
    public static int measureChar(int font, char c) {
        if (glyphData != null && font < glyphData.length) {
            boolean useCaseTable = glyphCaseMode[font];
            int glyph = 0;
            boolean useUpperTable = c >= upperStart && c <= upperEnd;
            boolean useLowerTable = false;
            if (!useUpperTable && !useCaseTable) {
                useLowerTable = c >= lowerStart && c <= lowerEnd;
            }
            if (!useUpperTable && !useLowerTable) {
                int n = charFrom.length();
                for (int j = 0; j < n; j++) {
                    if (charFrom.charAt(j) == c) {
                        c = charTo.charAt(j);
                        break;
                    }
                }
            }
            if (useCaseTable && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd
                    || lowerStart != 97 && c >= 'a' && c <= 'z')) {
                c = GameEngine.toAlt(c);
            }
            if (c >= upperStart && c <= upperEnd) {
                glyph = c - upperStart;
            } else {
                if (c < lowerStart || c > lowerEnd) {
                    if (c != ' ' && c != '\u00a0') {
                        int n = fontGlyphs[font].length();
                        for (int k = 0; k < n; k++) {
                            if (fontGlyphs[font].charAt(k) == c) {
                                if (useCaseTable) {
                                    glyph = k + letterCount - lowerCount + 1;
                                    return glyphData[font][glyph * 5 + 2] + glyphSpacing[font];
                                }
                                glyph = k + letterCount + 2;
                                return glyphData[font][glyph * 5 + 2] + glyphSpacing[font];
                            }
                        }
                        return glyphData[font][glyph * 5 + 2] + glyphSpacing[font];
                    }
                    return spaceWidth[font] + glyphSpacing[font];
                }
                glyph = c - lowerStart + upperCount + 1;
                if (useCaseTable) {
                    glyph -= upperCount + 1;
                }
            }
            return glyphData[font][glyph * 5 + 2] + glyphSpacing[font];
        }
        return -1;
    }

    /**
     * Moves a small letter to its capital by the range difference: Cyrillic 1073 becomes 1041. The
     * final sigma has its own case.
     */
    public static char toAlt(char src) {
        if (src >= upperStart && src <= upperEnd) {
            return src;
        }
        if (src == '\u03c2') {
            return '\u03a3';
        }
        return (char) (src + upperStart - lowerStart);
    }

    public static int lineHeight(int font) {
        if (glyphAdvance != null && font < glyphAdvance.length) {
            return glyphAdvance[font];
        }
        return -1;
    }

    private static int mapX(int i, int x) {
        switch (textMode) {
            case 1:
                return x;
            case 2:
                return shadowMin + (shadowScale * (x - shadowMin) >> 8);
            default:
                return x;
        }
    }

    private static int mapY(int i, int y) {
        if (textMode == 1) {
            return y + wobbleTable[(wobbleOffset + i) % wobbleTable.length];
        }
        return y;
    }

    /**
     * Grows wrapBuffer when needed and copies the text into it.
     */
    private static int copyChars(String text) {
        int len = text.length();
        if (wrapBuffer.length < len) {
            wrapBuffer = new char[len];
        }
        text.getChars(0, len, wrapBuffer, 0);
        return len;
    }

    public void clearImages() {
        rightIcon = null;
        tileGfx = null;
    }

    /**
     * Wraps into 0..max-1, with max above 0: -3 and 23 with max 10 give 7 and 3.
     */
    public static int wrapIndex(int val, int max) {
        for (; val < 0; val += max) {
        }
        if (val >= max) {
            val %= max;
        }
        return val;
    }

    /**
     * Map constructor: 24-pixel tiles until readMap; width and height are the view size in pixels.
     */
    private GameEngine(int width, int height, byte marker) {
        mode = 24;
        fallbackFrame = width;
        variantIndex = height;
    }

    /**
     * Moves the view's top-left tile to (x + scrollTop, y) in pixels, clamped to the bounds. A
     * one-tile move shifts the ring buffer and redraws only the new row or column; a longer jump
     * redraws the whole cache. Returns whether anything moved.
     */
    public boolean scrollTo(int x, int y) {
        if (active) {
            int targetX = x + scrollTop;
            int oldCol = this.viewCol;
            int oldRow = viewRow;
            this.viewCol = targetX / mode;
            viewRow = y / mode;
            if (this.viewCol < visibleCount) {
                this.viewCol = visibleCount;
            }
            if (viewRow < minOffset) {
                viewRow = minOffset;
            }
            if (this.viewCol > maxOffset) {
                this.viewCol = maxOffset;
            }
            if (viewRow > viewHeight) {
                viewRow = viewHeight;
            }
            int dx = this.viewCol - oldCol;
            int dy = viewRow - oldRow;
            if (dx == 0 && dy == 0) {
                return false;
            }
            int endCol = this.viewCol + viewW;
            int endRow = viewRow + viewH;
            if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
                offsetPX = wrapIndex(offsetPX + dx, viewW);
                offsetPY = wrapIndex(offsetPY + dy, viewH);
                if (dy > 0) {
                    for (int col = this.viewCol; col < endCol; col++) {
                        drawTile(col, endRow - 1);
                    }
                }
                if (dy < 0) {
                    for (int col = this.viewCol; col < endCol; col++) {
                        drawTile(col, viewRow);
                    }
                }
                if (dx > 0) {
                    for (int row = viewRow; row < endRow; row++) {
                        drawTile(endCol - 1, row);
                    }
                }
                if (dx < 0) {
                    for (int row = viewRow; row < endRow; row++) {
                        drawTile(this.viewCol, row);
                    }
                }
                return true;
            }
            offsetPX = 0;
            offsetPY = 0;
            for (int col = this.viewCol; col < endCol; col++) {
                for (int row = viewRow; row < endRow; row++) {
                    drawTile(col, row);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Clears to a flat colour. When active, the cached image is blitted in up to four pieces
     * because the ring buffer's origin may sit inside it; otherwise the tiles are drawn straight
     * to the screen.
     */
    public void paintView(int x, int y) {
        Graphics dstGfx = GMIDlet.graphics;
        dstGfx.setColor(8897534);
        dstGfx.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        dstGfx.fillRect(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        int targetX = x + scrollTop;
        if (active) {
            int offX = targetX - this.viewCol * mode;
            int offY = y - viewRow * mode;
            // With a 240-pixel view, 24-pixel tiles, 11 cached columns, offsetPX 3 and offX 5, the
            // first piece is min(240, 8*24-5) = 187 wide and the wrapped piece 53.
            int clipW = Math.min(fallbackFrame, (viewW - offsetPX) * mode - offX);
            int clipH = Math.min(variantIndex, (viewH - offsetPY) * mode - offY);
            int leftW = fallbackFrame - clipW;
            int leftH = variantIndex - clipH;
            if (clipW > 0 && clipH > 0) {
                dstGfx.setClip(0, 0, clipW, clipH);
                dstGfx.drawImage(rightIcon, -(offX + offsetPX * mode), -(offY + offsetPY * mode), 20);
            }
            if (leftW > 0 && clipH > 0) {
                dstGfx.setClip(clipW, 0, leftW, clipH);
                dstGfx.drawImage(rightIcon, clipW, -(offY + offsetPY * mode), 20);
            }
            if (clipW > 0 && leftH > 0) {
                dstGfx.setClip(0, clipH, clipW, leftH);
                dstGfx.drawImage(rightIcon, -(offX + offsetPX * mode), clipH, 20);
            }
            if (leftW > 0 && leftH > 0) {
                dstGfx.setClip(clipW, clipH, leftW, leftH);
                dstGfx.drawImage(rightIcon, clipW, clipH, 20);
            }
            return;
        }
        this.viewCol = targetX / mode;
        viewRow = y / mode;
        if (this.viewCol < visibleCount) {
            this.viewCol = visibleCount;
        }
        if (viewRow < minOffset) {
            viewRow = minOffset;
        }
        if (this.viewCol > maxOffset) {
            this.viewCol = maxOffset;
        }
        if (viewRow > viewHeight) {
            viewRow = viewHeight;
        }
        int endCol = this.viewCol + viewW;
        int endRow = viewRow + viewH;
        tileGfx = dstGfx;
        offsetPX = 0;
        offsetPY = 0;
        int offX = targetX - this.viewCol * mode;
        int offY = y - viewRow * mode;
        dstGfx.translate(-offX, -offY);
        for (int col = this.viewCol; col < endCol; col++) {
            for (int row = viewRow; row < endRow; row++) {
                drawTile(col, row);
            }
        }
        dstGfx.translate(offX, offY);
    }

    /**
     * Repeats the map horizontally, moving each copy down by wrapRows: localRow = row - (col /
     * width) * wrapRows. Id 0 is empty, ids 1 and 2 are sheet cells 0 and 1, and later ids come
     * from tileSteps.
     */
    private void drawTile(int col, int row) {
        int localRow;
        if ((localRow = row - col / frameCount * wrapRows) < 0) {
            return;
        }
        int tileId = mapData[wrapIndex(col, frameCount) + wrapIndex(localRow, focusIndex) * frameCount] & 255;
        if (!active && tileId == 0) {
            return;
        }
        // Tiles land at their ring-buffer place in the cache, not at screen position.
        int screenX = wrapIndex(col - viewCol + offsetPX, viewW) * this.mode;
        int screenY = wrapIndex(row - viewRow + offsetPY, viewH) * this.mode;
        int tileIndex = tileId - 1;
        if (tileId == 0) {
            return;
        }
        if (tileId > 2) {
            tileIndex = tileSteps[tileId - 3] + 2;
        }
        Graphics g = tileGfx;
        int size = this.mode;
        g.setClip(screenX, screenY, size, size);
        tileGfx.drawImage(leftIcon, screenX - tileIndex % flags * this.mode, screenY - tileIndex / flags * this.mode, 20);
    }

    /**
     * Header bytes, tile size, map size, tiles, then id mappings and two per-tile lookup tables.
     */
    private void readMap(DataInputStream in) throws IOException {
        in.readByte();
        mode = in.readByte();
        in.readByte();
        frameCount = in.readShort();
        focusIndex = in.readShort();
        mapData = new byte[frameCount * focusIndex];
        in.readFully(mapData);
        int stepCount = in.readByte() & 255;
        int maxIndex = (in.readByte() & 255) + 1;
        tileSteps = new int[maxIndex];
        for (; stepCount > 0; stepCount--) {
            // Each entry is a sheet position (stored as position - 3) for a tile id of 3 or more.
            int pos = in.readShort() - 3;
            tileSteps[(in.readByte() & 255) - 3] = pos;
        }
        // Every id starts with the default type, except ids 0 to 2, then explicit pairs override
        // it.
        byte defaultType = in.readByte();
        tileLookup = new byte[maxIndex + 3];
        tileLookup2 = new byte[maxIndex + 3];
        for (int i = tileLookup.length - 1; i >= 0; i--) {
            tileLookup[i] = defaultType;
        }
        tileLookup[0] = 0;
        tileLookup[1] = 0;
        tileLookup[2] = 0;
        int count = in.readShort();
        while (count-- > 0) {
            tileLookup[in.readByte() & 255] = in.readByte();
        }
        count = in.readShort();
        while (count-- > 0) {
            tileLookup2[in.readByte() & 255] = in.readByte();
        }
        in.readShort();
    }

    /**
     * Sets the scroll range in tiles from chunk bounds and sizes the cache one tile past the view.
     * 240 pixels with 24-pixel tiles gives 11 columns, and 250 gives 12.
     */
    public void setBounds(int startCol, int startRow, int endCol, int endRow) {
        int absWidth = (endCol - startCol) * frameCount;
        int absHeight = (endRow - startRow) * focusIndex;
        orientation = absWidth * mode;
        frameStart = absHeight * mode;
        int extraCol = fallbackFrame % mode != 0 ? 1 : 0;
        viewW = fallbackFrame / mode + 1 + extraCol;
        int extraRow = variantIndex % mode != 0 ? 1 : 0;
        viewH = variantIndex / mode + 1 + extraRow;
        if (viewW > absWidth) {
            viewW = absWidth;
        }
        if (viewH > absHeight) {
            viewH = absHeight;
        }
        visibleCount = startCol * frameCount;
        minOffset = startRow * focusIndex;
        maxOffset = endCol * frameCount - viewW;
        viewHeight = endRow * focusIndex - viewH;
        // A far-off column makes the first scrollTo a long jump, so the whole cache is drawn.
        viewCol = -0x40000000;
    }

    /**
     * Reads area "/a" + areaId: map, a skipped byte, tracks and sprites. Read errors leave
     * whatever was read. flags becomes the number of tile columns in the shared sheet.
     */
    public static GameEngine loadArea(int width, int height, int areaId, int depth) {
        GameEngine eng = new GameEngine(width, height, (byte) 0);
        InputStream in = GMIDlet.midlet.getClass().getResourceAsStream("/a" + areaId);
        new StringBuffer().append("missing area: ").append(areaId).toString();
        try {
            DataInputStream data = new DataInputStream(in);
            eng.readMap(data);
            data.readUnsignedByte();
            eng.readTracks(data);
            eng.readSprites(data);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        if (bgImage == null) {
            bgImage = GameEngine.loadImage("/bg0");
        }
        if ((eng.leftIcon = bgImage) != null) {
            eng.flags = eng.leftIcon.getWidth() / eng.mode;
        }
        return eng;
    }

    /**
     * Each entry's length counts pairs of shorts.
     */
    private void readTracks(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        animTracks = new short[n][];
        for (int i = 0; i < n; i++) {
            int len = 2 * in.readUnsignedShort();
            short[] seq = new short[len];
            for (int j = 0; j < len; j++) {
                seq[j] = in.readShort();
            }
            animTracks[i] = seq;
        }
    }

    /**
     * Sprite placements; trackA and trackB hold each sprite's x and y in map pixels, and a zero
     * flag byte gives orientation 1, anything else 3.
     */
    private void readSprites(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        trackA = new short[n];
        trackB = new short[n];
        layerTypes = new byte[n];
        layerModes = new byte[n];
        layerCols = new byte[n];
        layerIds = new byte[n];
        layerCycles = new int[n];
        layerPhases = new int[n];
        for (int i = 0; i < n; i++) {
            trackA[i] = in.readShort();
            trackB[i] = in.readShort();
            layerTypes[i] = in.readByte();
            if (in.readByte() == 0) {
                layerModes[i] = 1;
            } else {
                layerModes[i] = 3;
            }
            layerCols[i] = in.readByte();
            layerIds[i] = in.readByte();
        }
    }

    /**
     * Sets each sprite's frame count from its engine's animation (sprites whose engine lacks it
     * keep 0 and are never drawn) and finds the top tile of each column.
     */
    public void buildColumns() {
        int count = trackA.length;
        for (int i = 0; i < count; i++) {
            GameEngine eng = GameEngine.engineAt(layerIds[i]);
            byte sub = layerCols[i];
            if (eng.animTracks != null && eng.animTracks.length != 0 && sub < eng.animTracks.length) {
                layerCycles[i] = eng.trackLength(sub);
                layerPhases[i] = 0;
            }
        }
        columnTops = new short[frameCount];
        for (int iCol = 0; iCol < frameCount; iCol++) {
            int pos = iCol;
            for (int iRow = 0; iRow < focusIndex; iRow++) {
                int tile;
                if ((tile = mapData[pos] & 255) != 0) {
                    columnTops[iCol] = tileLookup[tile];
                    break;
                }
                pos += frameCount;
            }
        }
    }

    public void drawSprites(int x, int y, int layer) {
        GMIDlet.graphics.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        int n = trackA.length;
        for (int i = 0; i < n; i++) {
            if (layer == layerTypes[i]) {
                drawSprite(i, x, y);
            }
        }
    }

    /**
     * Draws layer sprites for a map that repeats every repeat pixels. With repeat 1000 and x 1900,
     * sprites are drawn at local x 900, and since a 240-pixel view crosses the seam a second copy
     * is drawn at -100, one wrap lower.
     */
    public void drawColumns(int x, int y, int layer, int repeat) {
        GMIDlet.graphics.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        int localX = x % repeat;
        int localY = y - mode * wrapRows * (x / repeat);
        int n = trackA.length;
        for (int i = 0; i < n; i++) {
            if (layer == layerTypes[i]) {
                drawSprite(i, localX, localY);
            }
        }
        if (localX + fallbackFrame < repeat) {
            return;
        }
        int nextX = localX - repeat;
        int nextY = localY - mode * wrapRows;
        for (int i = 0; i < n; i++) {
            if (layer == layerTypes[i]) {
                drawSprite(i, nextX, nextY);
            }
        }
    }

    /**
     * Poses the engine at the sprite's orientation and current frame, and only draws and advances
     * the frame when it overlaps the view, so off-screen sprites hold their frame.
     */
    private void drawSprite(int i, int x, int y) {
        int cycle = layerCycles[i];
        if (cycle == 0) {
            return;
        }
        int sx = trackA[i] - x;
        int sy = trackB[i] - y;
        byte fixedOrientation = layerModes[i];
        byte animation = layerCols[i];
        byte id = layerIds[i];
        int phase = layerPhases[i];
        GameEngine eng = engines[id];
        eng.frameStart = fixedOrientation;
        eng.seek(animation, phase);
        if (!GameEngine.overlaps(eng, sx, sy, 0, 0, fallbackFrame, variantIndex)) {
            return;
        }
        layerPhases[i] = (phase + 1) % cycle;
        eng.drawVariant(sx, sy);
    }

    /**
     * Throws any Throwable, checked or not, unchanged; the RuntimeException return type only lets
     * callers write throw rethrow(e), and it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
