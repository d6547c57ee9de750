import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen extends GameEngine {

    public static boolean debugGridOn;
    public static final int[] transitionTable;
    public static final int[] colorTable;
    public static final int[] stageData;
    public static int[] optionKeys;
    public static int[] optionValues;
    public static String[] optionLabels;
    public static int totalValue;
    public int phase;
    public int phaseMask;
    public int savedFillX;
    public int savedFillY;
    public int phaseThreshold;
    public int state;
    public int pendingSound;
    public int rightEdge;
    public int bottomEdge;
    public int lastTick;
    public int originY;
    public int wrapWidth;
    public int tileWidth;
    public int moveState;
    public int cursorFixedX;
    public int cursorFixedY;
    public int cursorOffset;
    public int trackIndex;
    public int fillX;
    public int fillY;
    public int nextTrackX;
    public int selectedIndex;
    public boolean fell;
    public GameEngine hudOverlay;
    public GameEngine mapLayer;
    public int originX;
    public int speedScale;
    public int decel;
    public int matchCount;
    public int stepCount;
    public int topMargin;
    public int bottomMargin;
    public int[] pathX;
    public int[] pathY;
    public int[] pathSlope;
    public int pathLength;
    public int baseCurve;
    public int levelIndex;
    public int stepTotal;
    public char[] expectedSteps = new char[16];
    public int lastDir;
    public static char[] stepSeq;
    public static boolean[] matchFlags;
    public int drawState;
    public int drawIndex;
    public int drawX;
    public int flashUntil;
    public static int[] goodLayout;
    public static int[] badLayout;
    public static int[] neutralLayout;
    public static final int[] wobbleTable;
    public String levelTitle;
    public GameEngine cursorSprite;
    public GameEngine markerSprite;
    
    static {
        transitionTable = new int[] { 
            1, 4, 1, 4, 3, 5, 2, 6, 0, 7, 0, 7, 2, 8, 3, 9, 
            3, 10, 3, 10, 1, 11, 0, 12, 2, 13, 2, 13, 0, 14, 1, 15 };
        colorTable = new int[] { 
            1, 1, 1, 1, 1, 1, 1, 2, 1, 3, 1, 3, 1, 3 };
        stageData = new int[] { 
            12, 2, 160, 13, 3, 140, 11, 4, 120, 10, 0, 100, 16, 7, 80, 
            17, 5, 60 };
        MapScreen.optionKeys = new int[3];
        MapScreen.optionValues = new int[3];
        MapScreen.optionLabels = new String[3];
        MapScreen.stepSeq = new char[16];
        MapScreen.matchFlags = new boolean[16];
        wobbleTable = new int[] { 0, 2, 0, -2 };
        int[] it=new int[] {6,3,4,5,7,9,31,30};
    }
    
    public MapScreen() {
        super((byte) 0);
        
    }
    
    @Override
    public void onKeyEvent(final int key) {
        switch (key) {
            case 84: {
                return;
            }
            case 85: {
                GameEngine.levelOffset += 1000;
                return;
            }
            case 86: {
                return;
            }
            default: {
                return;
            }
        }
    }
    
    @Override
    public void pressKey(final int key) {
        switch (this.state) {
            case 1: {
                if (!GameEngine.isPressed(key)) {
                    this.state = 0;
                }
                return;
            }
            case 2: {
                if (GameEngine.isConfirmKey(key)) {
                    if (ArmyScreen.phase == 5) {
                        this.levelIndex++;
                        if (this.levelIndex < ArmyScreen.filledSlots) {
                            this.startLevel();
                            return;
                        }
                    }
                    this.state = 3;
                }
                return;
            }
            case 3: {
                if (key == GMIDlet.keyCodes[12]) {
                    this.levelIndex = 0;
                    this.startLevel();
                    return;
                }
                if (ArmyScreen.phase == 3 && GameEngine.selectedIndex >= 5) {
                    return;
                }
                if (GameEngine.isConfirmKey(key) && ArmyScreen.phase == 3) {
                    this.state = 4;
                    return;
                }
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                if (GameEngine.isConfirmKey(key)) {
                    this.state = 0;
                    this.lastTick = GameEngine.elapsed;
                    this.moveState = 0;
                }
                return;
            }
            default: {
                super.pressKey(key);
                return;
            }
        }
        if (GameEngine.isConfirmKey(key)) {
            this.state = 0;
            GameEngine.setPause(1);
        }
    }
    
    @Override
    public void resume() {
        super.resume();
        GameEngine.playSoundEvent(1);
    }
    
    @Override
    public void reset() {
        super.reset();
        this.pendingSound = -1;
        GameEngine.loadFragments();
        this.phase = 0;
        if (GMIDlet.getFlags(64) == 1 && ArmyScreen.phase == 3 && GameEngine.level == 0) {
            this.phase = 1;
            this.phaseMask = 0;
        }
        this.startLevel();
    }
    
    @Override
    public void onStart() {
        this.clearLayer(false);
    }
    
    @Override
    public void onUpdate() {
        if (this.pendingSound != -1) {
            GameEngine.playSoundEvent(this.pendingSound);
            this.pendingSound = -1;
        }
        this.endFrame();
        super.onUpdate();
    }
    
    private void startLevel() {
        super.frameStart = 0;
        super.mode = 0;
        GameEngine.clearPopups();
        if (ArmyScreen.phase == 5) {
            GameEngine.playerIndex = ArmyScreen.chosenTypes[this.levelIndex];
        }
        this.cursorSprite = GameEngine.engineAt(ArmyScreen.typeOneLayout[4 * GameEngine.playerIndex + 1]);
        this.cursorSprite.frameStart = 1;
        this.cursorSprite.setAnimation(1, false);
        this.markerSprite = GameEngine.engineAt(6);
        this.markerSprite.resetAnimation();
        if (MapScreen.goodLayout == null) {
            MapScreen.goodLayout = GameEngine.buildFrameTable(GMIDlet.images[2], 14);
            MapScreen.badLayout = GameEngine.buildFrameTable(GMIDlet.images[3], 14);
            MapScreen.neutralLayout = GameEngine.buildFrameTable(GMIDlet.images[4], 9);
        }
        this.loadLevel(GameEngine.level);
        this.resetCounters(GameEngine.playerIndex);
        this.centerView();
        this.moveState = 0;
        this.cursorSprite.setAnimation(0, false);
        this.resetLabels();
        (this.hudOverlay = GameEngine.engineAt(30)).setAnimation(0, false);
        this.hudOverlay.step();
        this.lastTick = GameEngine.elapsed;
        GameEngine.showLevelText();
        GameEngine.keyIndex = 0;
        GameEngine.lastKey = 0;
        this.state = 0;
        GameEngine.levelOffset = 0;
        if (ArmyScreen.phase == 5) {
            this.state = 5;
            this.levelTitle = new StringBuffer().append(AbstractGameCanvas.messages[47]).append(" ").append(this.levelIndex + 1).toString();
        }
    }
    
    private void loadLevel(final int index) {
        this.clearLayer(true);
        GameEngine.clearPopups();
        final int width = AbstractGameCanvas.screenWidth;
        final int height = AbstractGameCanvas.screenHeight;
        (this.mapLayer = GameEngine.createArea(GameEngine.shapeArea[index], width, height, 0)).setBounds(0, 0, 1, 1);
        this.wrapWidth = this.mapLayer.orientation;
        this.mapLayer.buildColumns();
        final short[] v = this.mapLayer.animTracks[0];
        final int vCount = v.length / 2;
        this.pathX = new int[vCount];
        this.pathY = new int[vCount];
        for (int i = 0; i < vCount; ++i) {
            final int x = v[2 * i + 0] & 0xFFFF;
            final int y = v[2 * i + 1] & 0xFFFF;
            this.pathX[i] = x;
            this.pathY[i] = y;
        }
        this.pathSlope = new int[vCount];
        for (int i = 0; i < vCount - 1; ++i) {
            final int dx = this.pathX[i + 1] - this.pathX[i];
            int angle = GameEngine.atan2Angle(-(this.pathY[i + 1] - this.pathY[i]), dx);
            if (angle > 127) {
                angle -= 256;
            }
            this.pathSlope[i] = angle;
        }
        this.pathSlope[vCount - 1] = this.pathSlope[vCount - 2];
        this.speedScale = toFixed(GameEngine.shapeW[index]);
        this.decel = toFixed(GameEngine.shapeH[index]);
        this.decel = this.decel * 3 / 2;
        this.baseCurve = GameEngine.shapeOffX[index];
        this.pathLength = toFixed(GameEngine.shapeOffY[index]);
        this.cursorFixedX = 10 * width / 100 << 16;
        this.cursorFixedY = this.toLevelIndex(this.cursorFixedX >> 16) << 16;
        this.cursorOffset = 0;
        this.trackIndex = 0;
        this.topMargin = 50 * width / 100;
        this.bottomMargin = 60 * height / 100;
        this.rightEdge = (this.cursorFixedX >> 16) + 48;
        this.bottomEdge = (this.cursorFixedY >> 16) - 16;
        this.stepTotal = 0;
        if (ArmyScreen.phase != 4 && ArmyScreen.phase != 5) {
            final byte[] seq = GameEngine.shapeData[index];
            this.stepTotal = seq.length;
            for (int i = 0; i < seq.length; ++i) {
                int code = 0;
                switch (seq[i] & 0xFF) {
                    case 4: {
                        code = 0;
                        break;
                    }
                    case 6: {
                        code = 1;
                        break;
                    }
                    case 2: {
                        code = 2;
                        break;
                    }
                    case 8: {
                        code = 3;
                        break;
                    }
                }
                this.expectedSteps[i] = (char)code;
            }
        }
    }
    
    private void resetCounters(final int max) {
        this.matchCount = 0;
        this.stepCount = 0;
    }
    
    // converts a level value to 16.16 fixed point
    private static int toFixed(final int v) {
        return (16 * v << 16) / 1000;
    }
    
    private static void applyTrack(final GameEngine actor, final int[] data, final int idx) {
        final int anim = data[2 * idx + 0];
        actor.variantIndex = data[2 * idx + 1];
        if (actor.needsLayout || actor.flags != anim) {
            actor.setAnimation(anim, false);
        }
    }
    
    private static void applyFrame(final GameEngine actor, final int anim) {
        if (actor.needsLayout || actor.flags != anim) {
            actor.setAnimation(anim, false);
        }
    }
    
    private void endFrame() {
        final int pressed = GameEngine.keyIndex;
        GameEngine.keyIndex = 0;
        GameEngine.lastKey = 0;
        if (GameEngine.currentGroup != -1) {
            return;
        }
        this.checkInput();
        this.updateStroke(pressed);
        this.centerView();
    }
    
    private void checkInput() {
        if (this.state == 1 && GameEngine.isPressed(GameEngine.lastKey)) {
            return;
        }
    }
    
    private void centerView() {
        this.originX = Math.max(0, (this.cursorFixedX >> 16) - this.topMargin);
        this.originY = (this.cursorFixedY >> 16) - this.bottomMargin;
        this.mapLayer.scrollTo(this.originX, this.originY);
        final int maxY = this.mapLayer.frameStart - AbstractGameCanvas.screenHeight;
        Math.max(1, maxY);
    }
    
    private void updateStroke(int pressed) {
        final int slope = this.pathSlope[this.trackIndex];
        final int worldX = this.cursorFixedX >> 16;
        if (this.phase != 0) {
            // during the tutorial only the keys in the current mask count
            if ((1 << pressed & this.phaseMask) == 0x0) {
                pressed = 0;
            }
            this.phaseMask &= ~(1 << pressed);
        }
        switch (this.phase) {
            case 1: {
                if (GameEngine.activePopups == 0) {
                    this.phase = 2;
                    this.phaseMask = 8;
                    this.showFeedback(0);
                    this.lastTick = GameEngine.elapsed - 2500;
                    break;
                }
                break;
            }
            case 2: {
                if (pressed == 3) {
                    this.phaseMask = 0;
                }
                if (this.moveState == 2) {
                    this.phase = 3;
                    this.phaseThreshold = worldX + 160;
                    break;
                }
                break;
            }
            case 3: {
                if (worldX > this.phaseThreshold) {
                    this.savedFillX = this.fillX;
                    this.savedFillY = this.fillY;
                    this.phase = 4;
                    this.phaseMask = 4;
                    this.phaseThreshold = worldX;
                    this.fillX = 0;
                    this.fillY = 0;
                    this.pathLength = 0;
                    this.showFeedback(1);
                    break;
                }
                break;
            }
            case 4: {
                if (this.stepCount > 0 && MapScreen.stepSeq[this.stepCount - 1] == '\0' && this.cursorSprite.needsLayout) {
                    this.phase = 5;
                    this.phaseMask = 16;
                    this.showFeedback(2);
                    break;
                }
                break;
            }
            case 5: {
                if (this.cursorSprite.needsLayout && MapScreen.stepSeq[this.stepCount - 1] == '\u0002') {
                    this.phase = 6;
                    this.phaseMask = 32;
                    this.showFeedback(3);
                    break;
                }
                break;
            }
            case 6: {
                if (this.cursorSprite.needsLayout && MapScreen.stepSeq[this.stepCount - 1] == '\u0003') {
                    this.phase = 7;
                    this.phaseMask = 32;
                    this.showFeedback(4);
                    break;
                }
                break;
            }
            case 7: {
                if (this.cursorSprite.needsLayout && MapScreen.stepSeq[this.stepCount - 1] == '\u0003' && MapScreen.stepSeq[this.stepCount - 2] == '\u0003') {
                    this.phase = 9;
                    this.phaseMask = 12;
                    this.showFeedback(6);
                    break;
                }
                break;
            }
            case 8: {
                if (this.cursorSprite.needsLayout && MapScreen.stepSeq[this.stepCount - 1] == '\u0002') {
                    this.phase = 9;
                    this.phaseMask = 12;
                    this.showFeedback(6);
                    break;
                }
                break;
            }
            case 9: {
                if (pressed == 2 || pressed == 3) {
                    this.phaseMask = 0;
                }
                if (this.cursorSprite.needsLayout && (MapScreen.stepSeq[this.stepCount - 1] == '\0' || MapScreen.stepSeq[this.stepCount - 1] == '\u0001')) {
                    this.phaseMask = 0;
                    this.phase = 10;
                    this.fillX = this.savedFillX;
                    this.fillY = this.savedFillY;
                    this.pathLength = toFixed(GameEngine.shapeOffY[GameEngine.level]);
                    break;
                }
                break;
            }
            case 10: {
                GameEngine.keyMask = 0;
                if ((this.cursorFixedX >> 16) / 16 > GameEngine.shapeType[GameEngine.level] + 5) {
                    this.phaseMask = 2;
                    this.phase = 11;
                    this.savedFillX = this.fillX;
                    this.savedFillY = this.fillY;
                    this.fillX = 0;
                    this.fillY = 0;
                    this.pathLength = 0;
                    this.showFeedback(7);
                    break;
                }
                break;
            }
            case 11: {
                if (pressed == 1) {
                    this.phaseMask = 0;
                    this.phase = 12;
                    this.fillX = this.savedFillX;
                    this.fillY = this.savedFillY;
                    this.pathLength = toFixed(GameEngine.shapeOffY[GameEngine.level]);
                    break;
                }
                break;
            }
            case 12: {
                GameEngine.keyMask |= 0x2;
                if (this.moveState == 6) {
                    this.phase = 13;
                    this.showFeedback(8);
                    break;
                }
                break;
            }
            case 13: {
                if (GameEngine.currentGroup == -1) {
                    this.phase = 0;
                    break;
                }
                break;
            }
        }
        switch (this.moveState) {
            case 0: {
                if (this.state == 5) {
                    break;
                }
                applyFrame(this.cursorSprite, 0);
                this.cursorFixedY = this.toLevelIndex(this.cursorFixedX >> 16) << 16;
                if (GameEngine.elapsed - this.lastTick >= 2500) {
                    this.hudOverlay.select(1);
                    if (pressed == 3) {
                        this.moveState = 1;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                this.lastDir = 3;
                final int speedPush = this.speedScale * Math.min(-20, slope) / 8;
                this.cursorOffset -= speedPush;
                final int curveBank = this.baseCurve * this.cursorOffset / 100;
                final int worldXNext = (this.cursorFixedX + this.cursorOffset >> 16) % this.wrapWidth;
                if (slope > 0 && this.pathSlope[this.trackIndex + 1] < 0 && worldXNext >= this.pathX[this.trackIndex + 1]) {
                    this.moveState = 2;
                    final int fdirX = this.pathX[this.trackIndex + 1] - this.pathX[this.trackIndex];
                    final int fdirY = this.pathY[this.trackIndex + 1] - this.pathY[this.trackIndex];
                    final int flen2 = 1024 * (fdirX * fdirX + fdirY * fdirY);
                    final int flen3 = GameEngine.isqrt(flen2);
                    final int fscale = 32 * curveBank / flen3;
                    this.fillX = fscale * fdirX;
                    this.fillY = fscale * fdirY;
                    this.fillX /= 3;
                    this.fillY /= 3;
                    this.cursorSprite.setAnimation(2, false);
                }
                else {
                    final int tileSlope = toLevelIndex2(slope);
                    final int k = GameEngine.clamp(tileSlope, -3, 3) + 3;
                    applyTrack(this.cursorSprite, MapScreen.colorTable, k);
                }
                this.cursorFixedX += this.cursorOffset;
                this.nextTrackX = this.toLevelIndex(this.cursorFixedX >> 16);
                this.cursorFixedY = this.nextTrackX << 16;
                break;
            }
            case 2:
            case 3: {
                int dx = this.fillX;
                int dy = this.fillY;
                int gravity = this.pathLength;
                // past the level end everything moves at half speed
                if ((this.cursorFixedX >> 16) / 16 > GameEngine.shapeType[GameEngine.level]) {
                    dx /= 2;
                    dy /= 2;
                    gravity /= 2;
                }
                this.cursorFixedX += dx;
                this.nextTrackX = this.toLevelIndex(this.cursorFixedX >> 16);
                this.cursorFixedY += dy;
                this.fillY += gravity;
                final int nextPixelY = this.nextTrackX << 16;
                if (this.cursorFixedY > nextPixelY) {
                    this.cursorFixedY = nextPixelY;
                    this.fell = false;
                    this.fell |= (this.lastDir != 0);
                    this.fell |= (this.moveState != 3);
                    if (this.fell) {
                        this.moveState = 5;
                        this.cursorOffset = 0;
                        this.cursorSprite.setAnimation(3, false);
                        this.markerSprite.setAnimation(0, false);
                        this.pendingSound = 5;
                        break;
                    }
                    this.moveState = 4;
                    this.pendingSound = 4;
                    break;
                }
                else {
                    if (this.moveState == 3) {
                        if (!((GameEngine.keyMask & 0x2) != 0x0)) {
                            this.moveState = 2;
                            this.cursorSprite.variantIndex = -1;
                            this.cursorSprite.setAnimation(20, false);
                            break;
                        }
                    }
                    else if (this.matchCount < 16 && this.stepCount == this.matchCount) {
                        if ((GameEngine.keyMask & 0x2) != 0x0 && this.lastDir == 0) {
                            this.moveState = 3;
                            this.cursorSprite.variantIndex = 1;
                            this.cursorSprite.setAnimation(19, false);
                            break;
                        }
                        char seq = '\uffff';
                        switch (pressed) {
                            case 2: {
                                seq = '\0';
                                break;
                            }
                            case 3: {
                                seq = '\u0001';
                                break;
                            }
                            case 4: {
                                seq = '\u0002';
                                break;
                            }
                            case 5: {
                                seq = '\u0003';
                                break;
                            }
                        }
                        if (seq != '\uffff') {
                            MapScreen.stepSeq[this.matchCount] = seq;
                            boolean good = this.matchCount < this.stepTotal && this.expectedSteps[this.matchCount] == seq;
                            if (this.matchCount > 0) {
                                good &= MapScreen.matchFlags[this.matchCount - 1];
                            }
                            MapScreen.matchFlags[this.matchCount] = good;
                            ++this.matchCount;
                            if (good && this.matchCount == this.stepTotal) {
                                GameEngine.addPopup(AbstractGameCanvas.screenWidth / 2, AbstractGameCanvas.screenHeight / 3, 20, ArmyScreen.labelStrings[21]);
                            }
                            if (!good && this.matchCount <= this.stepTotal && (this.matchCount == 1 || MapScreen.matchFlags[this.matchCount - 2])) {
                                GameEngine.addPopup(AbstractGameCanvas.screenWidth / 2, AbstractGameCanvas.screenHeight / 3, 20, ArmyScreen.labelStrings[41]);
                            }
                        }
                        if (this.moveState == 3) {
                            break;
                        }
                    }
                    if (this.stepCount < this.matchCount && !this.cursorSprite.isActive()) {
                        final char trans = MapScreen.stepSeq[this.stepCount++];
                        final int state = this.lastDir * 2 * 4 + 2 * trans;
                        final int spriteIdx = MapScreen.transitionTable[state + 0];
                        final int animId = MapScreen.transitionTable[state + 1];
                        this.lastDir = spriteIdx;
                        this.cursorSprite.setAnimation(animId, false);
                        break;
                    }
                    break;
                }
            }
            case 4: {
                this.cursorOffset = Math.max(0, this.cursorOffset - this.decel);
                this.cursorFixedX += this.cursorOffset;
                this.cursorFixedY = this.toLevelIndex(this.cursorFixedX >> 16) << 16;
                final int multiplier = toLevelIndex2(slope);
                this.cursorSprite.variantIndex = 1;
                if (multiplier == 0) {
                    this.cursorSprite.variantIndex = 2;
                }
                this.cursorSprite.select(19);
                if (this.cursorOffset == 0) {
                    this.moveState = 6;
                    this.cursorSprite.setAnimation(16, false);
                    break;
                }
                break;
            }
            case 5: {
                this.markerSprite.step();
                if (this.cursorSprite.needsLayout) {
                    this.moveState = 4;
                    this.cursorSprite.setAnimation(0, false);
                    break;
                }
                break;
            }
            case 6: {
                if (this.cursorSprite.needsLayout) {
                    this.moveState = 7;
                    this.state = 2;
                    this.buildOptions();
                    break;
                }
                break;
            }
        }
        this.cursorSprite.step();
    }
    
    private void showFeedback(final int idx) {
        final int sprId = GameEngine.findSlot(4, idx, 0);
        final int sx = (this.cursorFixedX >> 16) - this.originX;
        final int sy = (this.cursorFixedY >> 16) - this.originY;
        GameEngine.startSingle(sprId, this.cursorSprite, sx, sy, false);
        this.state = 1;
    }
    
    private void buildOptions() {
        MapScreen.optionKeys[0] = 18;
        MapScreen.optionKeys[1] = 19;
        MapScreen.optionKeys[2] = 20;
        int ratingVal;
        if (ArmyScreen.phase == 4 || ArmyScreen.phase == 5) {
            int raw = this.scoreFrom(0);
            ratingVal = Math.min(99, raw);
            if (this.fell) {
                ratingVal /= 3;
            }
        }
        else {
            ratingVal = this.computeRating();
        }

        MapScreen.totalValue = 0;
        for (int i = 0; i < 3; ++i) {
            final int var = GameEngine.randomRange(90, 110);
            MapScreen.optionValues[i] = Math.min(99, var * ratingVal / 100);
            MapScreen.optionLabels[i] = GameEngine.formatDecimal(MapScreen.optionValues[i]);
            totalValue += MapScreen.optionValues[i];
        }

        if (ArmyScreen.phase == 5) {
            ArmyScreen.playerScores[this.levelIndex] = totalValue;
            if (this.levelIndex + 1 < ArmyScreen.filledSlots) {
                return;
            }

            // Build leaderboard for all collected stages
            int count = ArmyScreen.filledSlots;
            for (int i = 0; i < count; i++) {
                int stg = ArmyScreen.chosenTypes[i];
                GameEngine.optionCosts[i] = MapScreen.stageData[3 * stg + 1];
                GameEngine.optionLabels[i] = new StringBuffer().append(AbstractGameCanvas.messages[47]).append(" ").append(i + 1).toString();
                GameEngine.rankScores[i] = ArmyScreen.playerScores[i];
                GameEngine.optionOrder[i] = i;
                GameEngine.optionSlots[i] = i;
            }
            GameEngine.optionCount = count;
            this.selectedIndex = -1;
        } else {

            this.selectedIndex = GameEngine.setupOptions(MapScreen.stageData, ArmyScreen.typeOneLayout[4 * GameEngine.playerIndex]);
            GameEngine.rankScores[this.selectedIndex] = MapScreen.totalValue;

        }

        for (int i = 0; i < GameEngine.rankScores.length; i++) {
            if (i != this.selectedIndex && ArmyScreen.phase != 5) {
                GameEngine.rankScores[i] = GameEngine.scaleValue(GameEngine.rankScores[i], 20);
            }
            GameEngine.optionNames[i] = GameEngine.formatDecimal(GameEngine.rankScores[i]);
        }
        GameEngine.sortByKey(GameEngine.optionSlots, GameEngine.rankScores, GameEngine.optionCount);
        GameEngine.reverseArray(GameEngine.optionSlots, GameEngine.optionCount);
        GameEngine.updateOptions(this.selectedIndex);
    }
    
    private static int toLevelIndex2(final int v) {
        return (v + 5 + 2560) / 10 - 256;
    }
    
    public void paintHud() {
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        GMIDlet.graphics.setClip(0, 0, w, h);
        if (ArmyScreen.phase != 4 && ArmyScreen.phase != 5) {
            GameEngine.drawCharsAligned(GMIDlet.images[4], MapScreen.neutralLayout, 0, this.expectedSteps, this.stepTotal, 30, 8, 6, 1);
        }
        final int overflow = this.cursorOffset;
        final int speed = Math.max(0, (overflow * 1024 / 16 >> 16) / 10);
        final int barFill = GameEngine.intToChars(speed, 10, GameEngine.charBuffer, 0);
        GameEngine.drawCharsAligned(GMIDlet.images[11], GameEngine.cachedLayout, 48, GameEngine.charBuffer, barFill, 2, 8, 6, 0);
        this.drawLabels();
    }
    
    private void resetLabels() {
        this.drawState = 0;
        this.drawIndex = 0;
        this.drawX = 0;
    }
    
    private void drawLabels() {
        final Graphics g = GMIDlet.graphics;
        final int w = AbstractGameCanvas.screenWidth;
        g.setClip(0, 0, w, AbstractGameCanvas.screenHeight);
        final int cx = w / 2;
        int x = cx;
        boolean advance;
        do {
            advance = false;
            switch (this.drawState) {
                case 0: {
                    if (this.matchCount > this.drawIndex) {
                        this.drawState = 1;
                        this.drawX = w;
                        advance = true;
                        break;
                    }
                    break;
                }
                case 1: {
                    final char val = MapScreen.stepSeq[this.drawIndex];
                    this.drawX -= 6;
                    if (this.drawX <= cx + 16) {
                        this.drawState = 3;
                        x = this.drawX;
                        ++this.drawIndex;
                        if (this.drawIndex > 1) {
                            this.flashUntil = GameEngine.frameNo + 15;
                        }
                        break;
                    }
                    GameEngine.drawGlyphAligned(GMIDlet.images[3], MapScreen.badLayout, val, this.drawX, 25, 3);
                    break;
                }
                case 2: {
                    advance = true;
                    x = this.drawX;
                    this.drawState = 3;
                    ++this.drawIndex;
                    break;
                }
                case 3: {
                    x = (this.drawX -= 6);
                    if (x <= cx) {
                        advance = true;
                        x = cx;
                        this.drawState = 0;
                        break;
                    }
                    break;
                }
            }
        } while (advance);
        int wobble = 0;
        for (int i = this.drawIndex - 1; i >= 0; --i) {
            if (GameEngine.frameNo < this.flashUntil) {
                wobble = MapScreen.wobbleTable[(GameEngine.frameNo + i) % MapScreen.wobbleTable.length];
            }
            final char val = MapScreen.stepSeq[i];
            if (MapScreen.matchFlags[i]) {
                GameEngine.drawGlyphAligned(GMIDlet.images[2], MapScreen.goodLayout, val, x, 25 + wobble, 3);
            }
            else {
                GameEngine.drawGlyphAligned(GMIDlet.images[3], MapScreen.badLayout, val, x, 25 + wobble, 3);
            }
            x -= 16;
            if (x < -16) {
                return;
            }
        }
    }
    
    @Override
    public void prepare() {
        final Graphics g = GMIDlet.graphics;
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        this.mapLayer.drawSprites(this.originX, this.originY, 0);
        this.mapLayer.paintView(this.originX, this.originY);
        this.mapLayer.drawSprites(this.originX, this.originY, 0);
        if (MapScreen.debugGridOn) {
            this.drawDebugGrid();
        }
        this.moveCursor();
        final int hudX = this.rightEdge - this.originX;
        final int hudY = this.bottomEdge - this.originY;
        if (hudX > -this.hudOverlay.spanX()) {
            g.setClip(0, 0, w, h);
            this.hudOverlay.drawVariant(hudX, hudY);
            this.hudOverlay.step();
        }
        if (this.phase != 0) {
            this.drawHint();
        }
        this.mapLayer.drawSprites(this.originX, this.originY, 1);
    }
    
    private void drawHint() {
        if ((GameEngine.frameNo & 0x4) == 0x0 || GameEngine.currentGroup != -1) {
            return;
        }
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        GMIDlet.graphics.setClip(0, 0, w, h);
        final int x = (this.cursorFixedX >> 16) - this.originX;
        final int y = (this.cursorFixedY >> 16) - this.originY + 8;
        switch (this.phase) {
            case 2: {
                if (this.phaseMask != 0) {
                    GameEngine.drawArrow(x, y, 0, 17);
                    break;
                }
                break;
            }
            case 4: {
                GameEngine.drawArrow(x, y, 1, 17);
                break;
            }
            case 5:
            case 8: {
                GameEngine.drawArrow(x, y, 2, 17);
                break;
            }
            case 6:
            case 7: {
                GameEngine.drawArrow(x, y, 3, 17);
                break;
            }
            case 9: {
                GameEngine.drawArrow(x - 2, y, 1, 24);
                GameEngine.drawArrow(x + 2, y, 0, 20);
                break;
            }
            case 11: {
                GameEngine.drawArrow(x, y, 4, 17);
                break;
            }
        }
    }
    
    @Override
    public void drawUi() {
        this.paintHud();
        GameEngine.drawPopups();
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        GMIDlet.graphics.setClip(0, 0, w, h);
        switch (this.state) {
            case 2: {
                drawOptions();
                GameEngine.drawText(AbstractGameCanvas.messages[32], null);
                return;
            }
            case 5: {
                GameEngine.drawStringAt(2, this.levelTitle, w / 2, h / 2, 3);
                GameEngine.drawText(AbstractGameCanvas.messages[32], null);
                return;
            }
            case 1: {
                GameEngine.drawBox();
                break;
            }
            case 3: {
                GameEngine.drawOptions(this.selectedIndex, GameEngine.optionSlots, GameEngine.optionNames, ArmyScreen.labelStrings[31]);
                GameEngine.drawText((ArmyScreen.phase == 3 && GameEngine.selectedIndex >= 5) ? null : AbstractGameCanvas.messages[32], AbstractGameCanvas.messages[36]);
                return;
            }
            case 4: {
                GameEngine.drawOptions(this.selectedIndex, GameEngine.optionOrder, GameEngine.optionTexts, AbstractGameCanvas.messages[40]);
                GameEngine.drawText(AbstractGameCanvas.messages[32], null);
                return;
            }
        }
        super.drawUi();
    }
    
    private static void drawOptions() {
        final Graphics g = GMIDlet.graphics;
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        final int margin = 10;
        final int left = 10;
        final int rowH = 30;
        final int boxW = w - margin * 2;
        final int boxH = h - margin - rowH;
        GameEngine.drawFrameBorder(left, margin, boxW, boxH);
        g.setClip(0, 0, w, h);
        Image barSheet = GMIDlet.images[12];
        final int barWidth = barSheet.getWidth();
        final int barHeight = barSheet.getHeight();
        final int rowHeight = GameEngine.lineHeight(3);
        final int segmentH = boxH / 3;
        int rowY = margin + segmentH / 3;
        GameEngine.drawStringAt(1, ArmyScreen.labelStrings[33], left + boxW / 2, margin + segmentH / 4 + 3, 33);
        for (int i = 0; i < 3; ++i) {
            final String label = ArmyScreen.labelStrings[MapScreen.optionKeys[i]];
            final int barStep = 6;
            final int barLen = barStep * MapScreen.optionValues[i] / 100;
            final int barY = rowY - 2 + rowHeight / 2 + 2;
            GameEngine.drawTiled(left, barY, barLen * barWidth, barHeight, barSheet);
            g.setClip(0, 0, w, h);
            GameEngine.drawStringAt(3, label, left, barY, 36);
            GameEngine.drawStringAt(1, MapScreen.optionLabels[i], left + boxW, barY, 10);
            rowY += segmentH;
        }
    }
    
    private void moveCursor() {
        final Graphics g = GMIDlet.graphics;
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        final int x = (this.cursorFixedX >> 16) - this.originX;
        final int y = (this.cursorFixedY >> 16) - this.originY;
        this.cursorSprite.drawVariant(x, y);
        if (this.markerSprite.isActive()) {
            this.markerSprite.drawVariant(x, y);
        }
    }
    
    private void drawDebugGrid() {
        final Graphics g = GMIDlet.graphics;
        final int w = AbstractGameCanvas.screenWidth;
        g.setClip(0, 0, w, AbstractGameCanvas.screenHeight);
        g.setColor(16711680);
        g.fillRect((this.cursorFixedX >> 16) - this.originX - 2, (this.cursorFixedY >> 16) - this.originY - 2, 5, 5);
        
        final int savedIdx = this.trackIndex;
        final int scrollLeft = this.originX;
        final int scrollRight = this.originX + w;
        final int step = 10;
        int prevX = scrollLeft;
        int prevWx = prevX;
        int prevY = this.toLevelIndex(prevWx);
        while (prevX < scrollRight) {
            final int nextX = prevX + step;
            final int nextWx = nextX;
            final int nextY = this.toLevelIndex(nextWx);
            g.drawLine(prevX - this.originX, prevY - this.originY, nextX - this.originX, nextY - this.originY);
            prevX = nextX;
            prevY = nextY;
        }
        this.trackIndex = savedIdx;
    }
    
    private int toLevelIndex(final int x) {
        final int wraps = x / this.wrapWidth;
        final int localX = x % this.wrapWidth;
        final int offset = this.tileWidth * wraps;
        this.trackIndex = GameEngine.findSegment(this.pathX, localX, this.trackIndex);
        return GameEngine.lerp(offset + this.pathY[this.trackIndex + 0], offset + this.pathY[this.trackIndex + 1], GameEngine.segmentFraction(this.pathX, this.trackIndex, localX));
    }
    
    private int scoreFrom(final int startStep) {
        int sum = 0;
        for (int i = startStep; i < this.stepCount; ++i) {
            char direction;
            switch (direction = MapScreen.stepSeq[i]) {
                case '\0': {
                    sum += 10;
                    break;
                }
                case '\u0001': {
                    sum += 10;
                    direction = '\0';
                    break;
                }
                case '\u0002': {
                    sum += 10;
                    break;
                }
                case '\u0003': {
                    sum += 18;
                    break;
                }
            }
            // three equal steps in a row cost points
            if (i > 1) {
                char prev1 = MapScreen.stepSeq[i - 1];
                char prev2 = MapScreen.stepSeq[i - 2];
                if (prev1 == '\u0001') {
                    prev1 = '\0';
                }
                if (prev2 == '\u0001') {
                    prev2 = '\0';
                }
                if (direction == prev1 && direction == prev2) {
                    sum -= 15;
                }
            }
        }
        return Math.max(0, sum);
    }
    
    private int computeRating() {
        final boolean correct = GameEngine.charsEqual(MapScreen.stepSeq, 0, this.expectedSteps, 0, this.stepTotal);
        if (!this.fell) {
            if (correct) {
                return Math.min(99, 30 + this.scoreFrom(this.stepTotal));
            }
            return 30;
        }
        return 15;
    }
    
    private void clearLayer(final boolean keepAnim) {
        if (!keepAnim) {
            this.mapLayer.mapData = null;
            this.mapLayer.clearImages();
        }
    }
}
