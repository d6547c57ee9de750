/*
 * Runs a MIDP game's main thread as a small state machine. State 0 falls into loading (1), which
 * reads locale, image, sprite, font and string resources and picks the first menu; it then falls
 * into the menu loop (2), which alternates with the in-game loop (3) until state 4 ends the
 * MIDlet. The platform's UI thread delivers key and paint calls while the game thread drives
 * frames. The two share the static phase, pendingKey and frameRequested fields, and
 * requestRepaintAndWait and paint form a handshake for each frame. Subclasses plug in through
 * hooks such as createGameScreen, createInitialScreen, readSlot/writeSlot, readSettings and tick,
 * while helpers build panels, buttons and localized help and about screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class AbstractGameCanvas
extends Canvas
implements Runnable
{
    /**
     * Monitor shared by loadStrings, while it replaces images and strings, and drawScreen, for
     * panels with flag 0x40, so such a panel is not painted halfway through a reload.
     */
    public final Object lock = new Object();
    /**
     * Set by showNotify and cleared by hideNotify on the UI thread; waitIfPaused polls it on the
     * game thread, which is why it is volatile.
     */
    public volatile boolean repaintNeeded;
    public volatile boolean paused;
    public static AbstractGameCanvas instance;
    /**
     * Run loop state: 0 start, 1 loading, 2 menu, 3 in game, 4 stop; setting 4 ends runLoop and
     * run then destroys the MIDlet.
     */
    public int state;
    public static GameEngine current;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Entered digits packed one per 4-bit nibble, newest in the low nibble; with at most four
     * digits it fits in 16 bits.
     */
    public int cheatCode;
    public int cheatDigits;
    public boolean demoMode;
    public boolean cheatEntry;
    public boolean demoToggled;
    public boolean keysLocked;
    public static int ticks;
    public GameEngine activeMenu;
    public static Thread gameThread;
    public GameEngine settingsMenu;
    public GameEngine mainMenu;
    public static boolean firstRun;
    /**
     * Selects what paint draws and where keys go: 1 loading, 2 menu, 3 game (keys go straight to
     * current), 4 pause frame drawn by drawPause.
     */
    public static int phase;
    public static int localeIndex;
    public static int localeCount;
    public static String[] localeCodes;
    public static String[] localeUrls;
    public static String[] localeMessages;
    public static GameEngine helpScreen;
    public static GameEngine aboutScreen;
    public static boolean hasDemo;
    public static final int[] slotCounts;
    public static String portalUrl;
    /**
     * Frame handshake flag: requestRepaintAndWait sets it and waits, paint draws only while it is
     * set and clears it when done.
     */
    public static volatile boolean frameRequested;
    public static String[] messages;
    public static String[] slashes;
    /**
     * Single-slot key buffer for the menu loop; a second press before the loop reads it overwrites
     * the first.
     */
    public static int pendingKey;
    
    /**
     * Lets outside code advance the loading hook; it does nothing outside state 1 or before a
     * canvas has been constructed.
     */
    public static void tickInstance() {
        if (instance != null && instance.state == 1) {
            instance.tick();
        }
    }
    
    /**
     * Paces the game thread to about 12 frames a second: 1000 / 12 is 83 ms in integer math, so if
     * a frame took 30 ms it sleeps 53 ms. Sleep is capped at 100 ms, and with 10 ms or less left
     * it only yields.
     */
    private static void waitFrame() {
        int start = nowMillis();
        requestRepaintAndWait();
        int c;
        if ((c = 1000 / 12 - (nowMillis() - start)) > 10) {
            GameEngine.sleep(Math.min(100, c));
        } else {
            Thread.yield();
        }
    }
    
    public void startThread() {
        AbstractGameCanvas.gameThread = new Thread(this);
        AbstractGameCanvas.gameThread.start();
    }
    
    /**
     * Stops sounds and sets state 4; runLoop sees it at its next check and run then calls
     * notifyDestroyed.
     */
    public void stopGame() {
        this.state = 4;
        GameEngine.stopAll();
    }
    
    /**
     * Clearing repaintNeeded together with setting paused makes waitIfPaused block until the next
     * showNotify, not just for one poll.
     */
    public void hideNotify() {
        this.paused = true;
        this.repaintNeeded = false;
        GameEngine.stopAll();
        if (AbstractGameCanvas.current != null) {
            AbstractGameCanvas.current.pause();
        }
    }
    
    public void showNotify() {
        this.repaintNeeded = true;
    }
    
    /**
     * Returns false at once when not paused. Otherwise it clears paused and sleeps in 100 ms steps
     * until showNotify sets repaintNeeded; the outer loop repeats if another hide set paused again
     * during the wait. True tells callers that a pause was waited out.
     */
    private boolean waitIfPaused() {
        if (this.paused) {
            while (this.paused) {
                this.paused = false;
                while (true) {
                    GameEngine.sleep(100);
                    if (this.repaintNeeded) {
                        break;
                    }
                    continue;
                }
            }
            return true;
        }
        return false;
    }
    
    public void keyPressed(int n) {
        // Negative key codes are folded to positive so both signs hit the same cases here and in
        // mapKey.
        if (n < 0) {
            n = -n;
        }
        // Code entry: '*' (42) ends it, digits 0-9 append a nibble while fewer than four are
        // entered, and any other key or a fifth digit just cancels. Typing #000* gives code 0 with
        // 3 digits and toggles demoMode; any other code copies demoMode into demoToggled so the
        // run loop passes the code to allowTransition.
        if (this.cheatEntry) {
            if (n == 42) {
                if (this.cheatCode == 0 && this.cheatDigits == 3) {
                    if (!this.demoMode) {
                        this.demoMode = true;
                    } else {
                        this.demoMode = false;
                    }
                } else {
                    this.demoToggled = this.demoMode;
                }
                this.cheatEntry = false;
                return;
            }
            if (this.cheatDigits != 4 && n >= 48 && n <= 57) {
                this.cheatCode = (this.cheatCode << 4 | n - 48);
                ++this.cheatDigits;
                return;
            }
            this.cheatEntry = false;
            return;
        }
        else {
            // '#' is handled before the phase check, so it never reaches the game; it starts entry
            // only in demo mode or when no game exists.
            if (n == 35 && !this.keysLocked) {
                if (this.demoMode || AbstractGameCanvas.current == null) {
                    this.cheatDigits = (this.cheatCode = 0);
                    this.cheatEntry = true;
                }
                return;
            }
            if (AbstractGameCanvas.phase == 3) {
                AbstractGameCanvas.current.pressKey(n);
                return;
            }
            // Written under this object's monitor, matching the synchronized read-and-clear in the
            // menu loop.
            synchronized (this) {
                AbstractGameCanvas.pendingKey = n;
            }
            return;
        }
    }
    
    public void keyReleased(int n) {
        if (n < 0) {
            n = -n;
        }
        if (AbstractGameCanvas.phase == 3) {
            AbstractGameCanvas.current.releaseKey(n);
        }
    }
    
    /**
     * Translates folded key codes into small indices; unlisted codes give -1, which mapGameAction
     * then turns into 0.
     */
    public static int mapKey(int n) {
        switch (n) {
            case 48: {
                return 14;
            }
            case 22: {
                return 1;
            }
            case 21: {
                return 0;
            }
            case 20: {
                return 3;
            }
            case 1: {
                return 7;
            }
            case 6: {
                return 8;
            }
            case 5: {
                return 10;
            }
            case 2: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Digit keys 2, 4, 5, 6 and 8 (codes 50-56) map directly; other codes go through mapKey and a
     * second table. For example code 48 becomes 14 in mapKey, which has no case here, so it yields
     * 0.
     */
    public static int mapGameAction(int n) {
        switch (n) {
            case 50: {
                return 4;
            }
            case 54: {
                return 3;
            }
            case 52: {
                return 2;
            }
            case 56: {
                return 5;
            }
            case 53: {
                return 1;
            }
            default: {
                switch (mapKey(n)) {
                    case 0: {
                        return 6;
                    }
                    case 1: {
                        return 7;
                    }
                    case 3: {
                        return 1;
                    }
                    case 7: {
                        return 4;
                    }
                    case 8: {
                        return 5;
                    }
                    case 9: {
                        return 2;
                    }
                    case 10: {
                        return 3;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }
    
    /**
     * Truncated to int; differences of close times still come out right because int subtraction
     * wraps the same way.
     */
    public static int nowMillis() {
        return (int)System.currentTimeMillis();
    }
    
    /**
     * Any exception escaping the loop still ends the MIDlet through notifyDestroyed.
     */
    public void run() {
        try {
            this.runLoop();
        }
        catch (Exception ex) {}
        GMIDlet.midlet.notifyDestroyed();
    }
    
    private void runLoop() {
        if (GMIDlet.display.getCurrent() != this) {
            GMIDlet.display.setCurrent(this);
        }
        AbstractGameCanvas.screenWidth = this.getWidth();
        AbstractGameCanvas.screenHeight = this.getHeight();
        // listRecordStores returns null when the suite owns no record stores, so a missing save
        // marks the first run.
        if (RecordStore.listRecordStores() == null) {
            AbstractGameCanvas.firstRun = true;
        }
        else {
            AbstractGameCanvas.firstRun = false;
        }
        GameEngine.canvas = this;
        // Cases 0 and 1 have no break and fall through on purpose: start flows into loading and
        // loading into the menu loop in one pass.
        while (this.state != 4) {
            switch (this.state) {
                case 0: {
                    this.state = 1;
                    AbstractGameCanvas.phase = 1;
                }
                case 1: {
                    // Slot 0 is read before loadLocales so a locale index already in range stays
                    // in force there.
                    if (!AbstractGameCanvas.firstRun) {
                        this.loadSlot(0);
                    }
                    final boolean chooseLanguage = loadLocales();
                    this.tick();
                    this.loadFrames();
                    this.tick();
                    this.loadSprites();
                    this.loadFont();
                    this.tick();
                    this.loadStrings();
                    this.tick();
                    // Loading waits here in 200 ms steps until the tick hook returns true; the
                    // base version always does at once.
                    while (!this.tick()) {
                        GameEngine.sleep(200);
                    }
                    this.onReady();
                    this.mainMenu = this.createGameScreen();
                    if (AbstractGameCanvas.firstRun) {
                        if (chooseLanguage) {
                            this.setActiveMenu(this.createLanguageMenu());
                        }
                        else {
                            this.setActiveMenu(this.createHomeMenu());
                        }
                    }
                    else {
                        this.setActiveMenu(this.createRootMenu());
                    }
                    this.onLoaded();
                    // Writing slot 0 creates a record store, so later launches are no longer
                    // treated as first runs.
                    if (AbstractGameCanvas.firstRun) {
                        this.saveSlot(0);
                    }
                    this.state = 2;
                    AbstractGameCanvas.phase = 2;
                    // Drops any key pressed during loading so it does not act on the first menu.
                    AbstractGameCanvas.pendingKey = 0;
                }
                case 2: {
                    while (this.state == 2) {
                        // After a pause, sound event 0 is played unless the settings menu is
                        // showing.
                        if (this.waitIfPaused() && this.activeMenu != this.settingsMenu) {
                            GameEngine.playSoundEvent(0);
                        }
                        if (this.demoToggled) {
                            this.demoToggled = false;
                            this.allowTransition(this.cheatCode, this.cheatDigits);
                        }
                        final int pendingKey;
                        // Read and clear in one monitor block so a key pressed in between is
                        // neither lost nor handled twice.
                        synchronized (this) {
                            pendingKey = AbstractGameCanvas.pendingKey;
                            AbstractGameCanvas.pendingKey = 0;
                        }
                        if (pendingKey != 0) {
                            this.handleMenuKey(this.activeMenu, pendingKey);
                            // The key may have started a game, for example through startGame
                            // setting state 3; leaving here lets the outer switch run the new
                            // state.
                            if (this.state != 2) {
                                break;
                            }
                        }
                        waitFrame();
                    }
                    continue;
                }
                case 3: {
                    while (this.state == 3) {
                        // In game keys go straight to current through keyPressed, so anything left
                        // in the buffer is discarded.
                        AbstractGameCanvas.pendingKey = 0;
                        final boolean b2 = this.waitIfPaused();
                        final boolean b = GameEngine.closed;
                        if (!b2 && !b) {
                            if (this.demoToggled) {
                                this.demoToggled = false;
                                this.allowTransition(this.cheatCode, this.cheatDigits);
                            }
                            // GameEngine.waitFrame returning true ends the game and returns to the
                            // menu; otherwise the loop runs another frame.
                            if (GameEngine.waitFrame()) {
                                this.returnToMenu();
                                continue;
                            }
                            continue;
                        }
                        else {
                            // A pause or a closed engine drops to the settings menu in state 2; a
                            // closed engine also pauses current, and without a pause sounds are
                            // stopped too.
                            if (b) {
                                AbstractGameCanvas.current.pause();
                            }
                            this.state = 2;
                            this.settingsMenu.init();
                            this.setActiveMenu(this.settingsMenu);
                            if (!b2) {
                                GameEngine.stopAll();
                                break;
                            }
                            break;
                        }
                    }
                    continue;
                }
            }
        }
    }
    
    public void onFirstFrame() {
    }
    
    public void onReady() {
    }
    
    public void onLoaded() {
    }
    
    /**
     * Loading hook called between steps and polled until true; the base version only counts calls.
     */
    public boolean tick() {
        ++AbstractGameCanvas.ticks;
        return true;
    }
    
    /**
     * Reads the font only if selectFont reports one is needed; read and close failures are
     * ignored, leaving whatever font state readFont reached.
     */
    public void loadFont() {
        if (!GameEngine.selectFont()) {
            return;
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(GameEngine.fontPath);
        new StringBuffer().append("missing font file: ").append(GameEngine.fontPath).toString();
        try {
            GameEngine.readFont(new DataInputStream(resourceAsStream));
        }
        catch (Exception ex) {}
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Returns true only when the index had to be picked automatically and more than one usable
     * locale exists, which makes a first run open the language menu. Without a /lang resource it
     * leaves no locales and returns false.
     */
    private boolean loadLocales() {
        final InputStream resourceAsStream;
        if ((resourceAsStream = this.getClass().getResourceAsStream("/lang")) == null) {
            AbstractGameCanvas.localeCount = 0;
            AbstractGameCanvas.localeCodes = null;
            return false;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            AbstractGameCanvas.localeCodes = GameEngine.readStrings(dataInputStream);
            AbstractGameCanvas.localeCount = 0;
            // keep only the locales that ship a string table
            for (int i = 0; i < AbstractGameCanvas.localeCodes.length; ++i) {
                // Compacts usable codes to the front: for codes [en, xx, fr] with no table for xx
                // the array ends as [en, fr, fr] with count 2, so only the first localeCount
                // entries are valid.
                final String path = "/l18n__".concat(AbstractGameCanvas.localeCodes[i]);
                final InputStream table;
                if ((table = this.getClass().getResourceAsStream(path)) == null) {
                    AbstractGameCanvas.localeCodes[i] = null;
                }
                else {
                    table.close();
                    AbstractGameCanvas.localeCodes[AbstractGameCanvas.localeCount] = AbstractGameCanvas.localeCodes[i];
                    ++AbstractGameCanvas.localeCount;
                }
            }
            AbstractGameCanvas.localeUrls = new String[AbstractGameCanvas.localeCount];
            AbstractGameCanvas.localeMessages = new String[AbstractGameCanvas.localeCount];
            // read key/value pairs until the end of the stream
            while (true) {
                final String utf = dataInputStream.readUTF();
                // "demo" is a lone key with no value; every other key is followed by its value
                // string.
                if ("demo".equals(utf)) {
                    AbstractGameCanvas.hasDemo = true;
                    continue;
                }
                final String utf2 = dataInputStream.readUTF();
                final int length = utf.length();
                if ("portalURL".equals(utf)) {
                    AbstractGameCanvas.portalUrl = resolveUrl(utf2);
                }
                if ("bonusURL".equals(utf)) {
                    resolveUrl(utf2);
                }
                if ("communityURL".equals(utf)) {
                    resolveUrl(utf2);
                }
                // Locale-specific keys end in a two-character code compared at offset length - 2,
                // so demoURL__fr fills the URL slot of the locale whose code is fr.
                if (utf.startsWith("demoURL__") && length == "demoURL__".length() + 2) {
                    for (int j = 0; j < AbstractGameCanvas.localeCount; ++j) {
                        if (utf.startsWith(AbstractGameCanvas.localeCodes[j], length - 2)) {
                            AbstractGameCanvas.localeUrls[j] = resolveUrl(utf2);
                        }
                    }
                }
                if (!utf.startsWith("demoMsg__") || length != "demoMsg__".length() + 2) {
                    continue;
                }
                for (int k = 0; k < AbstractGameCanvas.localeCount; ++k) {
                    if (utf.startsWith(AbstractGameCanvas.localeCodes[k], length - 2)) {
                        AbstractGameCanvas.localeMessages[k] = utf2;
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
        // An index already in range is kept. Otherwise the first code that the microedition.locale
        // property starts with is chosen, so fr-FR matches fr, and index 0 is used when nothing
        // matches or the property is absent.
        if (AbstractGameCanvas.localeIndex < 0 || AbstractGameCanvas.localeIndex >= AbstractGameCanvas.localeCount) {
            final String property;
            if ((property = System.getProperty("microedition.locale")) == null) {
                AbstractGameCanvas.localeIndex = 0;
            }
            else {
                AbstractGameCanvas.localeIndex = 0;
                while (AbstractGameCanvas.localeIndex < AbstractGameCanvas.localeCount && !property.startsWith(AbstractGameCanvas.localeCodes[AbstractGameCanvas.localeIndex])) {
                    ++AbstractGameCanvas.localeIndex;
                }
                if (AbstractGameCanvas.localeIndex >= AbstractGameCanvas.localeCount) {
                    AbstractGameCanvas.localeIndex = 0;
                }
            }
            if (AbstractGameCanvas.localeCount > 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the /l resource: a short that is skipped, the key code table filling GMIDlet.keyCodes,
     * a skipped byte, an unsigned image count, the images, the sounds and finally the subclass
     * settings. Read failures are ignored and leave what was read so far.
     */
    private void loadFrames() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/l");
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.readShort();
            dataInputStream.readFully(GMIDlet.keyCodes);
            this.tick();
            dataInputStream.readByte();
            final int n = dataInputStream.readByte() & 0xFF;
            GMIDlet.allocateImages(22);
            int i = 0;
            while (i < n) {
                GMIDlet.readFrame(dataInputStream, GMIDlet.images, GMIDlet.imageFlags, i, -1);
                // A slot's flag value counts its frames, so a value of 3 reads two more frames and
                // advances the index by 3; values of 0 or 1 advance by one.
                int frameCounts = GMIDlet.imageFlags[i];
                i += Math.max(1, frameCounts);
                for (; frameCounts > 1; --frameCounts) {
                    GMIDlet.readFrame(dataInputStream, GMIDlet.images, GMIDlet.imageFlags, 0, -1);
                }
                this.tick();
            }
            GameEngine.readSounds(dataInputStream);
            this.readSettings(dataInputStream);
        }
        catch (Exception ex) {
        }
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    public void readSettings(final DataInputStream dataInputStream) {
    }
    
    /**
     * Reads the /spr resource: fragment count and data, then an engine count and that many sprite
     * definitions, stored in GameEngine.engines in order.
     */
    private void loadSprites() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/spr");
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            GameEngine.createFragments(dataInputStream.readShort());
            GameEngine.readFragments(dataInputStream);
            final short n;
            GameEngine.createEngines(n = dataInputStream.readShort());
            GameEngine emptySprite = null;
            for (int i = 0; i < n; ++i) {
                GameEngine sprite;
                (sprite = new GameEngine()).readAnimations(dataInputStream);
                // sprites without frames all share the first such instance
                if (sprite.variantData.length == 0) {
                    if (emptySprite == null) {
                        emptySprite = sprite;
                    }
                    else {
                        sprite = emptySprite;
                    }
                }
                GameEngine.engines[i] = sprite;
            }
            // Initialization starts only after every engine slot is filled, so initEngine can see
            // the whole table.
            for (int j = 0; j < n; ++j) {
                GameEngine.initEngine(j);
            }
            GameEngine.loadFragments();
        }
        catch (Exception ex) {}
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * The order matters: sounds stop, one pause frame is drawn through runDemo, the new game is
     * built, reset and resumed, and only then does state 3 and phase 3 hand keys and painting to
     * it.
     */
    public void startGame() {
        GameEngine.stopAll();
        runDemo();
        (AbstractGameCanvas.current = this.createInitialScreen()).reset();
        AbstractGameCanvas.current.resume();
        this.state = 3;
        this.setActiveMenu(null);
        AbstractGameCanvas.phase = 3;
    }
    
    /**
     * Subclasses that start games must override this; the base version always throws.
     */
    public GameEngine createInitialScreen() {
        throw new IllegalArgumentException();
    }
    
    /**
     * current.onStart runs before current is cleared, so the finished game can still act on
     * itself.
     */
    public void returnToMenu() {
        GameEngine.stopAll();
        this.state = 2;
        AbstractGameCanvas.phase = 2;
        AbstractGameCanvas.current.onStart();
        AbstractGameCanvas.current = null;
        GameEngine.playSoundEvent(0);
    }
    
    /**
     * Clears the menu and resumes the existing current game without resetting it, returning keys
     * and painting to it.
     */
    public void switchToPauseScreen() {
        this.setActiveMenu(null);
        AbstractGameCanvas.current.resume();
        this.state = 3;
        AbstractGameCanvas.phase = 3;
    }
    
    public synchronized void paint(final Graphics graphics) {
        // Graphics references are stored even when no frame was requested, but system-triggered
        // repaints draw nothing.
        GameEngine.gfx = graphics;
        GMIDlet.graphics = graphics;
        if (!AbstractGameCanvas.frameRequested) {
            return;
        }
        try {
            // Resets any translation left from the previous paint so every phase draws from the
            // screen origin.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            switch (AbstractGameCanvas.phase) {
                case 1: {
                    AbstractGameCanvas.screenWidth = this.getWidth();
                    AbstractGameCanvas.screenHeight = this.getHeight();
                    this.onFirstFrame();
                    break;
                }
                case 2: {
                    this.drawScreen(this.activeMenu);
                    break;
                }
                case 3: {
                    AbstractGameCanvas.current.update();
                    break;
                }
                case 4: {
                    this.drawPause();
                    break;
                }
            }
            // In demo mode a green (0x00FF00) marker C is drawn at the top left, followed during
            // code entry by # and the digits. For digits 1 and 2, cheatCode is 0x12, so the shift
            // starts at 4 and prints '1', then '2'.
            if (this.demoMode) {
                final char[] textBuffer = GameEngine.charBuffer;
                int length = 1;
                textBuffer[0] = 'C';
                if (this.cheatEntry) {
                    textBuffer[length++] = '#';
                    // each entered digit is stored in its own 4-bit nibble
                    for (int i = 4 * this.cheatDigits - 4, j = 0; j < this.cheatDigits; ++j) {
                        textBuffer[length++] = (char)(48 + (this.cheatCode >> i & 0xF));
                        i -= 4;
                    }
                }
                graphics.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
                graphics.setColor(65280);
                graphics.drawChars(textBuffer, 0, length, 0, 0, 0);
            }
        }
        catch (Exception ex) {}
        // Cleared even after a drawing exception so requestRepaintAndWait never waits forever.
        AbstractGameCanvas.frameRequested = false;
    }
    
    /**
     * Selecting the menu already active does nothing. Passing null only clears the menu and leaves
     * phase alone; a real menu switches phase 3 back to 2 and refreshes its labels.
     */
    public void setActiveMenu(final GameEngine activeMenu) {
        if (this.activeMenu == activeMenu) {
            return;
        }
        this.activeMenu = null;
        if (activeMenu != null) {
            this.activeMenu = activeMenu;
            if (AbstractGameCanvas.phase == 3) {
                AbstractGameCanvas.phase = 2;
            }
            this.activeMenu.updateLabels();
        }
    }
    
    /**
     * Builds a panel 20 pixels narrower than the screen, centred, with this canvas's single
     * instance as listener; height comes from bottomOffset(20, 30).
     */
    public static GameEngine newPanel() {
        final int pickHeight = GameEngine.bottomOffset(20, 30);
        final GameEngine gameEngine = new GameEngine(AbstractGameCanvas.screenWidth - 20, pickHeight);
        gameEngine.orientation = AbstractGameCanvas.screenWidth / 2;
        gameEngine.frameStart = 20;
        gameEngine.viewHeight = gameEngine.maxOffset;
        gameEngine.mode = 17;
        gameEngine.flags = 32;
        gameEngine.listener = AbstractGameCanvas.instance;
        return gameEngine;
    }
    
    public static UiItem createChoice(final int n, final String[] array) {
        final UiItem uiItem;
        (uiItem = new UiItem(0, n)).defaultAlign = 0;
        uiItem.altAlign = 1;
        uiItem.labels = array;
        return uiItem;
    }
    
    public static UiItem createLabel(final String s) {
        final UiItem uiItem;
        (uiItem = new UiItem(0, s)).defaultAlign = 0;
        uiItem.altAlign = 1;
        return uiItem;
    }
    
    /**
     * Wraps a UiItem of kind 3 with code 9 and tag 1 pointing at the given screen into a timed
     * button labelled messages[37], with flag 0x2000 added.
     */
    private GameEngine createBackButton(final GameEngine gameEngine) {
        final UiItem selectAction;
        (selectAction = new UiItem(3, 9, gameEngine)).tag = 1;
        final GameEngine button;
        (button = this.createTimedButton(selectAction, gameEngine, AbstractGameCanvas.messages[37])).flags |= 0x2000;
        return button;
    }
    
    /**
     * The first UiItem goes to back and the second to target; the width is the screen less 10 and
     * the anchor is just left of the centre.
     */
    public GameEngine createButton(final String s, final UiItem uiItem, final UiItem uiItem2) {
        final GameEngine gameEngine;
        (gameEngine = new GameEngine(AbstractGameCanvas.screenWidth - 10, GameEngine.bottomOffset(12, 22))).flags |= 0x10;
        gameEngine.orientation = AbstractGameCanvas.screenWidth >> 1;
        gameEngine.frameStart = 12;
        gameEngine.mode = 17;
        gameEngine.orientation -= 2;
        gameEngine.minOffset -= 6;
        gameEngine.addEntry(2, s, 3);
        gameEngine.back = uiItem;
        gameEngine.target = uiItem2;
        gameEngine.init();
        gameEngine.listener = this;
        return gameEngine;
    }
    
    /**
     * Differs from createTaggedButton only in the code of the extra item (10 here, 5 there); a
     * null screen leaves target null.
     */
    public GameEngine createTimedButton(final UiItem selectAction, final GameEngine gameEngine, final String s) {
        UiItem backAction = null;
        if (gameEngine != null) {
            backAction = new UiItem(3, 10, gameEngine);
        }
        return this.createButton(s, selectAction, backAction);
    }
    
    public GameEngine createTaggedButton(final UiItem selectAction, final GameEngine gameEngine, final String s) {
        UiItem backAction = null;
        if (gameEngine != null) {
            backAction = new UiItem(3, 5, gameEngine);
        }
        return this.createButton(s, selectAction, backAction);
    }
    
    /**
     * Shared base for the help and about screens: flags 264, mode 20, left offset 5, frame start
     * 12.
     */
    private static GameEngine createDemoPanel() {
        final GameEngine gameEngine;
        (gameEngine = new GameEngine(AbstractGameCanvas.screenWidth - 10, GameEngine.bottomOffset(12, 20))).flags = 264;
        gameEngine.mode = 20;
        gameEngine.orientation = 5;
        gameEngine.frameStart = 12;
        return gameEngine;
    }
    
    /**
     * With a stream, items come from it as one page; without one, they come from section 0 of the
     * current locale's string table.
     */
    private GameEngine loadScreen(final DataInputStream dataInputStream, final UiItem backAction) {
        GameEngine gameEngine = createDemoPanel();
        gameEngine.target = backAction;
        if (dataInputStream != null) {
            gameEngine = this.readScreenItems(gameEngine, dataInputStream, 1);
        }
        else {
            this.loadLocalizedStrings(gameEngine, 0, 1);
        }
        return gameEngine;
    }
    
    /**
     * Uses section 1 of the locale table when no stream is given, adds a DEMO line first when
     * /lang declared demo, and ends with a blank line and a version line labelled with
     * messages[15].
     */
    private GameEngine loadVersionScreen(final DataInputStream dataInputStream, final UiItem backAction) {
        GameEngine gameEngine = createDemoPanel();
        gameEngine.target = backAction;
        if (AbstractGameCanvas.hasDemo) {
            gameEngine.addEntry(2, "DEMO");
        }
        if (dataInputStream != null) {
            gameEngine = this.readScreenItems(gameEngine, dataInputStream, 1);
        }
        else {
            this.loadLocalizedStrings(gameEngine, 1, 1);
        }
        gameEngine.addEntry(2, "");
        gameEngine.addEntry(2, AbstractGameCanvas.messages[15].concat(": ").concat("1.0.0"));
        return gameEngine;
    }
    
    /**
     * Skips three length-prefixed blocks, then n more, then a two-byte value, before reading n2
     * pages of items; n = 1 skips four blocks in all. Read failures keep the panel as it was.
     */
    private GameEngine loadLocalizedStrings(GameEngine readScreenItems, final int n, final int n2) {
        String s = "/l18n";
        if (AbstractGameCanvas.localeCodes != null) {
            s = "/l18n__".concat(AbstractGameCanvas.localeCodes[AbstractGameCanvas.localeIndex]);
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        new StringBuffer().append("missing ").append(s).toString();
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            for (int i = 0; i < n; ++i) {
                dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            }
            dataInputStream.readUnsignedShort();
            readScreenItems = this.readScreenItems(readScreenItems, dataInputStream, n2);
        }
        catch (Exception ex) {}
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
        return readScreenItems;
    }
    
    private GameEngine readScreenItems(final GameEngine gameEngine, final DataInputStream dataInputStream, final int n) {
        try {
            // One page is added directly. Several pages each fill a fresh Vector, and the panel is
            // left on page 0 with visible false and dirty true, the flags handleMenuKey uses for
            // backward and forward paging.
            if (n == 1) {
                int n2 = dataInputStream.readShort();
                while (n2-- > 0) {
                    this.addMenuItem(gameEngine, dataInputStream.readUTF());
                }
            }
            else {
                final Vector[] pages = new Vector[n];
                for (int i = 0; i < n; ++i) {
                    int n3 = dataInputStream.readShort();
                    while (n3-- > 0) {
                        this.addMenuItem(gameEngine, dataInputStream.readUTF());
                    }
                    pages[i] = gameEngine.items;
                    if (i + 1 < n) {
                        gameEngine.items = new Vector();
                    }
                }
                gameEngine.itemPages = pages;
                gameEngine.pageIndex = 0;
                gameEngine.visible = false;
                gameEngine.dirty = true;
                gameEngine.items = pages[0];
            }
        }
        catch (Exception ex) {}
        // init runs even after a read failure, so a partly read list is still laid out.
        gameEngine.init();
        return gameEngine;
    }
    
    private void addMenuItem(final GameEngine gameEngine, final String s) {
        // "@I<n>[text]" adds icon n, optionally followed by a text label
        if (s.startsWith("@I")) {
            // Up to two digits form the icon number, then an optional single space; whatever
            // follows is the text. So @I12Hello is icon 12 with Hello, @I3 Go is icon 3 with Go,
            // @I123 is icon 12 with text 3, @I7 is an icon only, and @Ix is ignored.
            int i = 2;
            final int length = s.length();
            if (2 >= length) {
                return;
            }
            int n;
            if ((n = s.charAt(2) - 48) < 0 || n > 9) {
                return;
            }
            ++i;
            if (3 < length) {
                final char char1;
                if ((char1 = s.charAt(3)) == ' ') {
                    ++i;
                }
                else if (char1 >= '0' && char1 <= '9') {
                    n = 10 * n + char1 - 48;
                    ++i;
                }
            }
            final UiItem singleton;
            if (i < length) {
                final String substring = s.substring(i);
                singleton = gameEngine.addEntry(9, new UiItem[] { createIconRef(gameEngine, n), new UiItem(1, -1, substring) });
            }
            else {
                singleton = createIconRef(gameEngine, n);
                gameEngine.addItem(singleton);
            }
            // Icon lines, with or without text, can never be selected.
            singleton.selectable = false;
        }
        else {
            gameEngine.addEntry(2, s);
        }
    }
    
    /**
     * Packs the icon number, at most 99, and the panel's mode into two bytes.
     */
    private static UiItem createIconRef(final GameEngine gameEngine, final int n) {
        return new UiItem(4, -1, new byte[] { (byte)n, (byte)gameEngine.mode });
    }
    
    /**
     * Lists one entry per usable locale: the /lp__<code> image if it loads, or else the code as
     * text, tagged with the locale index. A failure on one locale only skips that entry.
     */
    private GameEngine createLanguageMenu() {
        final GameEngine gameEngine;
        (gameEngine = new GameEngine(AbstractGameCanvas.screenWidth - 10, GameEngine.bottomOffset(20, 30))).flags |= 0x1220;
        gameEngine.mode = 20;
        gameEngine.orientation = AbstractGameCanvas.screenWidth / 8;
        gameEngine.frameStart = 20;
        int n = 0;
        for (int i = 0; i < AbstractGameCanvas.localeCount; ++i) {
            UiItem uiItem = null;
            try {
                Image image;
                if ((image = GameEngine.loadImage("/lp__".concat(AbstractGameCanvas.localeCodes[i]))) != null) {
                    n = Math.max(n, image.getHeight());
                    uiItem = gameEngine.addEntry(0, image, 0);
                }
                else {
                    uiItem = gameEngine.addEntry(0, AbstractGameCanvas.localeCodes[i], 0);
                }
                uiItem.tag = (byte)i;
            }
            catch (Exception ex) {}
        }
        gameEngine.back = new UiItem(4, null, GameEngine.loadImage("lpok"));
        gameEngine.listener = this;
        gameEngine.init();
        return gameEngine;
    }
    
    /**
     * Base home menu is the same as the root menu; subclasses may override.
     */
    public GameEngine createHomeMenu() {
        return this.createRootMenu();
    }
    
    public void showAboutScreen(final UiItem backAction) {
        AbstractGameCanvas.aboutScreen.target = backAction;
        this.setActiveMenu(AbstractGameCanvas.aboutScreen);
    }
    
    public void showHelpScreen(final UiItem backAction) {
        AbstractGameCanvas.helpScreen.target = backAction;
        this.setActiveMenu(AbstractGameCanvas.helpScreen);
    }
    
    public void layoutScreen(final GameEngine gameEngine) {
        gameEngine.viewHeight = gameEngine.maxOffset - gameEngine.frameStart;
        gameEngine.init();
    }
    
    /**
     * A negative viewHeight means layout has not been done, so the first draw lays the panel out.
     */
    public void drawScreen(final GameEngine gameEngine) {
        if (gameEngine == null) {
            return;
        }
        if (gameEngine.viewHeight < 0) {
            this.layoutScreen(gameEngine);
        }
        this.drawBackground(gameEngine, false);
        final Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        if ((gameEngine.flags & 0x40) != 0x0) {
            synchronized (this.lock) {
                gameEngine.paint(graphics);
            }
        }
        else {
            gameEngine.paint(graphics);
        }
        // Drops the translation the panel left behind so later drawing in the same paint starts at
        // the origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }
    
    /**
     * Both arguments are ignored; the whole screen is filled with one fixed color.
     */
    public void drawBackground(final GameEngine gameEngine, final boolean b) {
        GMIDlet.graphics.setColor(8897534);
        GMIDlet.graphics.fillRect(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
    }
    
    /**
     * Deletes the store under the base name alone, while loadSlot and saveSlot append the slot
     * number to it.
     */
    public static void deleteSave() {
        GameEngine.deleteRecordStore("Disney Snow Sports");
    }
    
    /**
     * Reads record 0 of the store named base name plus slot number. A missing record passes a null
     * stream to readSlot, which must then apply defaults; exceptions from readSlot are ignored.
     */
    public void loadSlot(final int n) {
        final byte[] record;
        DataInputStream dataInputStream = null;
        if ((record = GameEngine.readRecord(new StringBuffer().append("Disney Snow Sports").append(n).toString(), 0)) != null) {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
        }
        try {
            this.readSlot(n, dataInputStream);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Serializes the slot through writeSlot into memory (150 bytes to start, growing as needed)
     * and stores it as record 0; any failure leaves the old record.
     */
    public void saveSlot(final int n) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(150);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            this.writeSlot(n, dataOutputStream);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            GameEngine.writeRecord(new StringBuffer().append("Disney Snow Sports").append(n).toString(), byteArray, 0);
        }
        catch (Exception ex) {}
    }
    
    public void readSlot(final int n, final DataInputStream dataInputStream) {
    }
    
    public void writeSlot(final int n, final DataOutputStream dataOutputStream) {
    }
    
    public void loadStrings() {
        String s = "/l18n";
        if (AbstractGameCanvas.localeCodes != null) {
            s = "/l18n__".concat(AbstractGameCanvas.localeCodes[AbstractGameCanvas.localeIndex]);
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        new StringBuffer().append("missing ").append(s).toString();
        try {
            // Holds the lock while images and messages are replaced so locked panels are not
            // painted from half-loaded data.
            synchronized (this.lock) {
                this.readResources(new DataInputStream(resourceAsStream));
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
        GameEngine gameEngine;
        // The active menu may show strings that were just replaced, so its labels are rebuilt.
        if ((gameEngine = this.activeMenu) != null) {
            gameEngine.updateLabels();
        }
    }
    
    /**
     * Table layout: a skipped short, an image count and images, then messages, extras, help screen
     * and about screen, each after a skipped short. The image arrays are allocated only the first
     * time with that first count and are cleared before each load.
     */
    private void readResources(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readShort();
        final int n = dataInputStream.readUnsignedShort();
        if (GMIDlet.extraImages == null) {
            GMIDlet.extraImages = new Image[n];
            GMIDlet.extraFlags = new byte[n];
        }
        for (int i = 0; i < n; ++i) {
            GMIDlet.extraImages[i] = null;
            GMIDlet.extraFlags[i] = 0;
        }
        GameEngine.readFrames(dataInputStream, GMIDlet.extraImages, GMIDlet.extraFlags, n);
        dataInputStream.readShort();
        AbstractGameCanvas.messages = readMessages(AbstractGameCanvas.messages, dataInputStream);
        AbstractGameCanvas.slashes[0] = AbstractGameCanvas.messages[8];
        if (AbstractGameCanvas.slashes.length == 2) {
            AbstractGameCanvas.slashes[1] = AbstractGameCanvas.messages[7];
        }
        dataInputStream.readShort();
        this.readExtras(dataInputStream);
        dataInputStream.readShort();
        AbstractGameCanvas.helpScreen = this.loadScreen(dataInputStream, null);
        dataInputStream.readShort();
        AbstractGameCanvas.aboutScreen = this.loadVersionScreen(dataInputStream, null);
    }
    
    public void readExtras(final DataInputStream dataInputStream) {
    }
    
    /**
     * The first call adopts the new array. Later calls copy into the existing array so holders of
     * it see the new text; the new table must not be longer than the old one or the copy throws.
     */
    public static String[] readMessages(String[] messages, final DataInputStream dataInputStream) {
        final String[] strings = GameEngine.readStrings(dataInputStream);
        if (messages == null) {
            messages = strings;
        }
        else {
            new StringBuffer().append("illegal messages: old=").append(messages.length).append(" new=").append(strings.length).toString();
            for (int i = 0; i < strings.length; ++i) {
                messages[i] = strings[i];
            }
        }
        return messages;
    }
    
    /**
     * Blocks the caller, polling every 10 ms, until paint has drawn a frame and cleared
     * frameRequested; it needs a constructed instance.
     */
    public static void requestRepaintAndWait() {
        AbstractGameCanvas.frameRequested = true;
        final AbstractGameCanvas instance = AbstractGameCanvas.instance;
        instance.repaint();
        instance.serviceRepaints();
        while (AbstractGameCanvas.frameRequested) {
            GameEngine.sleep(10);
        }
    }
    
    public void handleMenuKey(final GameEngine gameEngine, final int n) {
        if (gameEngine == null) {
            return;
        }
        // Paged panels use the forward key (keyCodes[10] or '6') and the back key (keyCodes[9] or
        // '4'); other keys go to the panel. With three pages: forward from 0 gives 1 with dirty
        // and visible true, forward again gives 2 with dirty false and further forwards are
        // ignored, back gives 1, and back again gives 0 with visible false.
        if (gameEngine.itemPages != null) {
            if (n != GMIDlet.keyCodes[10] && n != GMIDlet.keyCodes[9] && n != 52 && n != 54) {
                gameEngine.handleAction(n);
                return;
            }
            if (n == GMIDlet.keyCodes[10] || n == 54) {
                if (gameEngine.dirty) {
                    gameEngine.visible = true;
                    ++gameEngine.pageIndex;
                    if (gameEngine.pageIndex == gameEngine.itemPages.length - 1) {
                        gameEngine.dirty = false;
                    }
                    else {
                        gameEngine.dirty = true;
                    }
                }
            }
            else if (gameEngine.visible) {
                gameEngine.dirty = true;
                --gameEngine.pageIndex;
                if (gameEngine.pageIndex == 0) {
                    gameEngine.visible = false;
                }
                else {
                    gameEngine.visible = true;
                }
            }
            // The page list and layout are refreshed even when the key changed no page.
            gameEngine.items = gameEngine.itemPages[gameEngine.pageIndex];
            gameEngine.init();
            return;
        }
        gameEngine.handleAction(n);
    }
    
    /**
     * Draws one frame in phase 4, so paint calls drawPause, then restores the previous phase.
     */
    private static void runDemo() {
        final int phase = AbstractGameCanvas.phase;
        AbstractGameCanvas.phase = 4;
        requestRepaintAndWait();
        AbstractGameCanvas.phase = phase;
    }
    
    public void drawPause() {
    }
    
    /**
     * Receives the code and digit count from code entry; runLoop ignores the result.
     */
    public boolean allowTransition(final int n, final int n2) {
        return true;
    }
    
    /**
     * Root menu is a single button whose select action leads to mainMenu.
     */
    public GameEngine createRootMenu() {
        return this.createBackButton(this.mainMenu);
    }
    
    public abstract GameEngine createGameScreen();
    
    public abstract void showScreen(final UiItem p0, final GameEngine p1);
    
    public void onMenuAction(final GameEngine gameEngine, final UiItem uiItem, final int n) {
    }
    
    /**
     * Sound event 0 plays only when the setting turns sound from off to on while no game is
     * running.
     */
    public static void applySoundSetting(final int soundMode) {
        final boolean soundEnabled = GameEngine.soundEnabled;
        GameEngine.setSoundOption(soundMode);
        if (!soundEnabled && GameEngine.soundEnabled && AbstractGameCanvas.current == null) {
            GameEngine.playSoundEvent(0);
        }
    }
    
    /**
     * Sounds stop before the platform request and failures are ignored; after a 300 ms pause the
     * main menu is shown again.
     */
    public void openUrl(final String s) {
        GameEngine.stopAll();
        try {
            GMIDlet.midlet.platformRequest(s);
        }
        catch (Exception ex) {}
        GameEngine.sleep(300);
        this.setActiveMenu(this.mainMenu);
    }
    
    // "jad:<property>[|<prefix>]" takes the URL from an application property
    private static String resolveUrl(final String s) {
        // Non-jad strings pass through. For jad:P|Q with a non-blank Q and property P set to a b,
        // the result is Q&url=a+b, or just the raw value if that exceeds 128 characters; an unset
        // P gives null. Without a non-blank part after the bar, the property named before the bar
        // is returned.
        if (!s.startsWith("jad:")) {
            return s;
        }
        String substring;
        final String s2 = substring = s.substring("jad:".length());
        final int lastIndex;
        if ((lastIndex = s2.lastIndexOf(124)) != -1 && s2.substring(lastIndex + 1).trim().length() != 0) {
            final String s3 = s2.substring(0, lastIndex);
            final String substring2 = s2.substring(lastIndex + 1);
            String s4;
            if ((s4 = GMIDlet.midlet.getAppProperty(s3)) == null) {
                return null;
            }
            if ((substring = String.valueOf(substring2).concat("&url=").concat(urlEncode(String.valueOf(s4)))).length() > 128) {
                substring = s4;
            }
        }
        else {
            String s5;
            if (lastIndex == -1) {
                s5 = s2;
            }
            else {
                s5 = s2.substring(0, lastIndex);
            }
            substring = GMIDlet.midlet.getAppProperty(s5);
        }
        return substring;
    }
    
    /**
     * Spaces become +, letters, digits, '-', '_' and '.' stay as they are, and any other character
     * becomes % plus its code in upper-case hex, so '/' gives %2F and '&' gives %26.
     */
    private static String urlEncode(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char char1;
            if ((char1 = s.charAt(i)) == ' ') {
                sb.append("+");
            }
            else if ((char1 >= '0' && char1 <= '9') || (char1 >= 'A' && char1 <= 'Z') || (char1 >= 'a' && char1 <= 'z')) {
                sb.append(char1);
            }
            else if (char1 == '-' || char1 == '_' || char1 == '.') {
                sb.append(char1);
            }
            else {
                sb.append("%");
                sb.append(Integer.toHexString(char1).toUpperCase());
            }
        }
        return sb.toString();
    }
    
    /**
     * Stores the single instance that requestRepaintAndWait, newPanel and tickInstance rely on,
     * and starts with sound off. slashes[0] stays null until readResources fills it from messages.
     */
    public AbstractGameCanvas() {
        AbstractGameCanvas.instance = this;
        new Random(System.currentTimeMillis());
        GMIDlet.setFlags(32, 1);
        GMIDlet.setFlags(64, 1);
        GameEngine.soundEnabled = false;
        final String[] slashes = new String[4];
        slashes[1] = "//";
        slashes[2] = "////";
        slashes[3] = "//////";
        AbstractGameCanvas.slashes = slashes;
    }
    
    static {
        // A locale index of -1 is out of range, so loadLocales picks one unless loading has set a
        // valid index first.
        AbstractGameCanvas.localeIndex = -1;
        AbstractGameCanvas.localeCount = -1;
        slotCounts = new int[] { 8, 7 };
    }
}
