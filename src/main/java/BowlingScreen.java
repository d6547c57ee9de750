/*
 * Runs one sleigh race and its result screens. reset and startLevel load the level's track
 * polyline and put the sleigh on its first vertex. Once the countdown to startTime is over, each
 * onUpdate calls race, which moves the sleigh in 1/1000 px, keeps it between the banks and counts
 * obstacle hits through checkObstacles. Past the last vertex, race stores the time and fills the
 * result rows in buildOptions. centerView scrolls the area every frame, prepare paints area,
 * sleigh and sprites, and drawUi lays the HUD and the panel of the current state over them.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Sport 2, the sleigh race: the sleigh of ArmyScreen.typeTwoLayout's chosen row runs down the level's
 * area; fire pushes off, left and right steer, banks and obstacles cost time, the fastest time wins.
 *
 * Level data ("/l", GameEngine.readData), one slot row and one frame row per level
 * (ArmyScreen.getSlotCount counts slotType.length):
 *   slotType  area of the level, "/a<slotType>": polyline 0 is the track's centre line from the start
 *             to the finish (y strictly rising); placed sprites on layer 0 are obstacles, on layer 1
 *             they are drawn over the sleigh
 *   slotSub   half width of the track, px
 *   slotA     speed one push adds, px/s
 *   slotB     top speed, px/s
 *   slotC     downhill acceleration, px/s^2
 *   slotD     length of the push-off zone below the start, px (fire pushes only there)
 *   slotE     steering speed, px/s
 *   slotF     speed kept after hitting an obstacle, percent
 *   slotG     time an obstacle costs, 1/10 s
 *   frameDelay  countdown before the start, ms (readData scales the stored value by 120/100)
 *   frameIndices[j], frameTimes[j] (j >= 2): the opponents' results, competitor id (unitTable column 1)
 *             and finishing time in 1/10 s (stored as increments, readData sums them)
 *   frameKind, frameTag, pointX, pointY: not used
 * unitTable rows: label (ArmyScreen.labelStrings), competitor id in the frame rows, spread of that
 * competitor's time in percent (GameEngine.scaleValue).
 * Sprite: ArmyScreen.typeTwoLayout's sprite, its riding anim (column 2) and pushing anim (column 3).
 */
public class BowlingScreen extends GameEngine {

    /**
     * Six rows of three, as the header describes; buildOptions reads row i's competitor id at
     * 3*i+1 and its spread at 3*i+2, so option i from setupOptions must match row i.
     */
    public static final int[] unitTable = {
            15, 0, 2, 14, 1, 2, 11, 2, 3, 10, 3, 3, 16, 4, 4,
            17, 5, 5 };
    // labelStrings of the result rows: penalty and total time
    public static final int[] rowLabels = { 22, 23 };
    // ranking scores are this less the time, so that higher is better
    public static final int MAX_TIME = 30000;
    // 0 race (countdown until startTime), 2 time rows, 3 ranking, 4 standings, 5 "Player n" (mode 5)
    public int state;
    /**
     * Sound event to play at the start of the next onUpdate, -1 for none; checkObstacles sets 5 on
     * a hit and race sets 4 at the finish, so on a frame with both the finish sound wins.
     */
    public int pendingSound;
    /**
     * Index of the current run in phase 5, into ArmyScreen.chosenTypes and playerScores; outside
     * phase 5 pressKey never raises it, so it stays 0.
     */
    public int levelIndex;
    /**
     * The player's row in the ranking as setupOptions returns it; -1 in phase 5, where every row
     * is a run.
     */
    public int selectedIndex;
    /**
     * Area of the current level: polyline 0 becomes pathX/pathY, its placed sprites are the
     * obstacles, and centerView uses its orientation and frameStart as the area's width and
     * height.
     */
    public GameEngine mapLayer;
    public GameEngine sleighSprite;
    /**
     * Animation shown at the sleigh when an obstacle is hit; it is stepped and drawn only while
     * active.
     */
    public GameEngine markerSprite;
    /**
     * Track centre line in area px, one entry per vertex; per the level data pathY rises strictly
     * from start to finish.
     */
    public int[] pathX;
    public int[] pathY;
    /**
     * Segment holding the sleigh's y, kept from frame to frame and handed back to findSegment with
     * each new y; pathX[trackIndex + 1] must exist.
     */
    public int trackIndex;
    // position in 1/1000 px, speed in px/s, times in 1/10 s
    public int posX;
    public int posY;
    public int speed;
    /**
     * Value of GameEngine.elapsed at which the countdown ends; race runs from then on and raceTime
     * is measured from it.
     */
    public int startTime;
    public int raceTime;
    /**
     * Sum of slotG over the counted hits, in 1/10 s.
     */
    public int penalty;
    /**
     * Placement index of the obstacle counted last; -1 after loadLevel, so the first hit of a run
     * always counts.
     */
    public int lastHit;
    /**
     * Top-left corner of the view in area px; prepare subtracts it to turn area positions into
     * screen positions.
     */
    public int originX;
    public int originY;
    public String levelTitle;

    public BowlingScreen() {
        super((byte) 0);
    }

    @Override
    public void onKeyEvent(final int key) {
        // With posY on the finish line, the next race call ends the run; the clock runs on as
        // usual.
        if (key == 85 && this.state == 0) {
            // cheat: straight to the finish
            this.posY = this.pathY[this.pathY.length - 1] * 1000;
        }
    }

    @Override
    public void pressKey(final int key) {
        switch (this.state) {
            case 2: {
                if (GameEngine.isConfirmKey(key)) {
                    // In phase 5 each player rides one run in turn: confirming the time rows of
                    // any run but the last starts the next; the ++ is evaluated only in phase 5.
                    if (ArmyScreen.phase == 5 && ++this.levelIndex < ArmyScreen.filledSlots) {
                        this.startLevel();
                        return;
                    }
                    this.state = 3;
                }
                return;
            }
            case 3: {
                // Key 12 of GMIDlet.keyCodes replays the level from the first run.
                if (key == GMIDlet.keyCodes[12]) {
                    this.levelIndex = 0;
                    this.startLevel();
                    return;
                }
                // This reads GameEngine's static selectedIndex, not this screen's field; while it
                // is 5 or more in phase 3 the ranking takes no key but the replay key, and drawUi
                // hides the confirm text for the same case.
                if (ArmyScreen.phase == 3 && GameEngine.selectedIndex >= 5) {
                    return;
                }
                if (GameEngine.isConfirmKey(key) && ArmyScreen.phase == 3) {
                    this.state = 4;
                    return;
                }
                // The ranking outside phase 3, and the standings in any phase, fall through to the
                // pause request on confirm.
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                if (GameEngine.isConfirmKey(key)) {
                    this.state = 0;
                    // The countdown restarts from this confirm, so time spent on the title screen
                    // is not counted.
                    this.startTime = GameEngine.elapsed + GameEngine.frameDelay[GameEngine.level];
                }
                return;
            }
            default: {
                super.pressKey(key);
                return;
            }
        }
        if (GameEngine.isConfirmKey(key)) {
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
        this.levelIndex = 0;
        this.startLevel();
    }

    @Override
    public void onStart() {
        this.mapLayer.mapData = null;
        this.mapLayer.clearImages();
    }

    @Override
    public void onUpdate() {
        // A sound asked for during the last frame plays here once.
        if (this.pendingSound != -1) {
            GameEngine.playSoundEvent(this.pendingSound);
            this.pendingSound = -1;
        }
        // keyIndex is read and cleared every frame, so a press counts for one frame only and each
        // push needs a new press; presses during the countdown or the result panels are dropped.
        final int pressed = GameEngine.keyIndex;
        GameEngine.keyIndex = 0;
        GameEngine.lastKey = 0;
        if (this.state == 0 && GameEngine.elapsed >= this.startTime) {
            this.race(pressed);
        }
        // The sleigh animates in every state, also during the countdown and the result panels.
        this.sleighSprite.step();
        if (this.markerSprite.isActive()) {
            this.markerSprite.step();
        }
        this.centerView();
        super.onUpdate();
    }

    private void startLevel() {
        super.mode = 0;
        GameEngine.clearPopups();
        if (ArmyScreen.phase == 5) {
            // In phase 5 the run's player rides the character chosen for that run.
            GameEngine.playerIndex = ArmyScreen.chosenTypes[this.levelIndex];
        }
        // typeTwoLayout has four columns per character: the label used for the result rows at 0,
        // the sprite at 1, the riding anim at 2, the pushing anim at 3.
        this.sleighSprite = GameEngine.engineAt(ArmyScreen.typeTwoLayout[4 * GameEngine.playerIndex + 1]);
        this.sleighSprite.frameStart = 1;
        this.sleighSprite.setAnimation(ArmyScreen.typeTwoLayout[4 * GameEngine.playerIndex + 2], false);
        this.markerSprite = GameEngine.engineAt(6);
        this.markerSprite.resetAnimation();
        // loadLevel must come before centerView, which reads mapLayer and posX/posY.
        this.loadLevel(GameEngine.level);
        this.centerView();
        GameEngine.showLevelText();
        GameEngine.keyIndex = 0;
        GameEngine.lastKey = 0;
        GameEngine.keyMask = 0;
        GameEngine.levelOffset = 0;
        this.state = 0;
        // The countdown lasts this level's frameDelay ms; in phase 5 state 5 comes first and its
        // confirm sets startTime again.
        this.startTime = GameEngine.elapsed + GameEngine.frameDelay[GameEngine.level];
        if (ArmyScreen.phase == 5) {
            this.state = 5;
            this.levelTitle = new StringBuffer().append(AbstractGameCanvas.messages[47]).append(" ").append(this.levelIndex + 1).toString();
        }
    }

    private void loadLevel(final int index) {
        GameEngine.clearPopups();
        (this.mapLayer = GameEngine.createArea(GameEngine.slotType[index], AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight, 0)).setBounds(0, 0, 1, 1);
        this.mapLayer.buildColumns();
        // animTracks[0] holds polyline 0 as x,y pairs: vertex i at 2i and 2i+1.
        final short[] v = this.mapLayer.animTracks[0];
        final int vCount = v.length / 2;
        this.pathX = new int[vCount];
        this.pathY = new int[vCount];
        for (int i = 0; i < vCount; ++i) {
            this.pathX[i] = v[2 * i + 0];
            this.pathY[i] = v[2 * i + 1];
        }
        this.trackIndex = 0;
        // The sleigh starts on the first vertex, scaled to 1/1000 px.
        this.posX = this.pathX[0] * 1000;
        this.posY = this.pathY[0] * 1000;
        this.speed = 0;
        this.raceTime = 0;
        this.penalty = 0;
        this.lastHit = -1;
    }

    private void race(final int pressed) {
        final int lvl = GameEngine.level;
        final int dt = GameEngine.tickDelta;
        final int[] layout = ArmyScreen.typeTwoLayout;
        // In the push-off zone, y below pathY[0] + slotD, a resting sleigh moves only by pushes;
        // without a press, gravity adds speed there only once the speed is above 0, while below
        // the zone it always does.
        final boolean pushing = this.posY / 1000 < this.pathY[0] + GameEngine.slotD[lvl];
        if (pushing && pressed == 1) {
            this.speed += GameEngine.slotA[lvl];
        }
        else if (this.speed > 0 || !pushing) {
            // slotC is px/s² and dt is ms, so the gain is slotC*dt/1000 px/s: slotC 250 and dt 40
            // add 10 px/s this frame.
            this.speed += GameEngine.slotC[lvl] * dt / 1000;
        }
        // Pushes and gravity are both capped at slotB.
        this.speed = Math.min(this.speed, GameEngine.slotB[lvl]);
        this.sleighSprite.select(layout[4 * GameEngine.playerIndex + (pushing ? 3 : 2)]);
        int steer = 0;
        // Bit 0x4 steers to smaller x and wins when 0x8 is held too; with neither bit set,
        // frameStart keeps the variant from the last steer.
        if ((GameEngine.keyMask & 0x4) != 0x0) {
            steer = -GameEngine.slotE[lvl];
            this.sleighSprite.frameStart = 3;
        }
        else if ((GameEngine.keyMask & 0x8) != 0x0) {
            steer = GameEngine.slotE[lvl];
            this.sleighSprite.frameStart = 1;
        }
        // The y before the move, kept for the swept test in checkObstacles.
        final int prevY = this.posY / 1000;
        this.posX += steer * dt;
        // px/s times ms gives 1/1000 px: speed 300 and dt 40 move the sleigh by 12000, that is 12
        // px.
        this.posY += this.speed * dt;
        // the banks: the sleigh rubs along them and slows down
        final int y = this.posY / 1000;
        this.trackIndex = GameEngine.findSegment(this.pathY, y, this.trackIndex);
        // The track's centre at y, interpolated along the current segment.
        final int centre = GameEngine.lerp(this.pathX[this.trackIndex], this.pathX[this.trackIndex + 1], GameEngine.segmentFraction(this.pathY, this.trackIndex, y));
        final int half = GameEngine.slotSub[lvl];
        final int x = this.posX / 1000;
        // Past the half width the sleigh goes back onto the bank, losing the sub-pixel part of
        // posX, and keeps 15/16 of its speed, so 320 px/s drops to 300; this repeats on every
        // frame whose move carries it past the bank.
        if (x < centre - half || x > centre + half) {
            this.posX = GameEngine.clamp(x, centre - half, centre + half) * 1000;
            this.speed -= this.speed / 16;
        }
        // Obstacles are checked before the finish, so a hit on the last frame still adds its
        // penalty.
        this.checkObstacles(lvl, prevY);
        if (y >= this.pathY[this.pathY.length - 1]) {
            // Milliseconds since the start in 1/10 s: 23456 ms gives 234; the penalty is added
            // only in buildOptions and the HUD.
            this.raceTime = Math.max(0, GameEngine.elapsed - this.startTime) / 100;
            this.state = 2;
            this.pendingSound = 4;
            this.sleighSprite.setAnimation(layout[4 * GameEngine.playerIndex + 2], false);
            this.buildOptions();
        }
    }

    // prevY: the sleigh's y before this frame's move, so that a fast sleigh does not skip an obstacle
    private void checkObstacles(final int lvl, final int prevY) {
        final GameEngine map = this.mapLayer;
        final GameEngine s = this.sleighSprite;
        final int x = this.posX / 1000;
        final int y = this.posY / 1000;
        int hit = -1;
        // The loop tests every placed sprite on layer 0 from the last placement down, so when
        // several overlap the lowest index is kept.
        for (int i = map.trackA.length - 1; i >= 0; --i) {
            if (map.layerTypes[i] == 0) {
                final GameEngine o = GameEngine.engines[map.layerIds[i]];
                // engines[layerIds[i]] is one engine shared by every placement with that id, so it
                // is set to this placement's variant and column before the test.
                o.frameStart = map.layerModes[i];
                o.seek(map.layerCols[i], 0);
                // The sleigh's box reaches from its top edge at prevY to its bottom edge at y,
                // covering the whole move of this frame.
                if (GameEngine.overlaps(o, map.trackA[i], map.trackB[i], x + s.leftEdge(), prevY + s.topEdge(), x + s.rightEdge(), y + s.bottomEdge())) {
                    hit = i;
                }
            }
        }
        // an obstacle counts once, however long the sleigh touches it
        if (hit != -1 && hit != this.lastHit) {
            // Only loadLevel clears lastHit, so leaving an obstacle and touching it again adds
            // nothing unless another obstacle was counted in between.
            this.lastHit = hit;
            this.penalty += GameEngine.slotG[lvl];
            // slotF is the percent kept: 400 px/s with slotF 60 becomes 240.
            this.speed = this.speed * GameEngine.slotF[lvl] / 100;
            this.markerSprite.setAnimation(0, false);
            this.pendingSound = 5;
            GameEngine.showTitle("+" + GameEngine.formatDecimal(GameEngine.slotG[lvl]));
        }
    }

    private void centerView() {
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        // The view keeps the sleigh centred across and a third of the way down, clamped to the
        // area; an area smaller than the screen gives 0. With a screen 176 wide and the sleigh at
        // x 100, originX is 12.
        this.originX = GameEngine.clamp(this.posX / 1000 - w / 2, 0, Math.max(0, this.mapLayer.orientation - w));
        this.originY = GameEngine.clamp(this.posY / 1000 - h / 3, 0, Math.max(0, this.mapLayer.frameStart - h));
        this.mapLayer.scrollTo(this.originX, this.originY);
    }

    private static int opponentTime(final int lvl, final int id) {
        final int[] ids = GameEngine.frameIndices[lvl];
        // Opponent columns start at 2; the search runs from the last column, so with a repeated id
        // the last column wins.
        for (int j = ids.length - 1; j >= 2; --j) {
            if (ids[j] == id) {
                return GameEngine.frameTimes[lvl][j];
            }
        }
        // An id with no column gets MAX_TIME / 3, that is 10000 tenths.
        return MAX_TIME / 3;
    }

    private void buildOptions() {
        final int total = this.raceTime + this.penalty;
        // Three rows: the character's label with the bare time, then the penalty, then the total.
        GameEngine.rowCount = 3;
        GameEngine.rowKeys[0] = ArmyScreen.typeTwoLayout[4 * GameEngine.playerIndex];
        GameEngine.rowValues[0] = GameEngine.formatDecimal(this.raceTime);
        GameEngine.rowKeys[1] = BowlingScreen.rowLabels[0];
        GameEngine.rowValues[1] = "+" + GameEngine.formatDecimal(this.penalty);
        GameEngine.rowKeys[2] = BowlingScreen.rowLabels[1];
        GameEngine.rowValues[2] = GameEngine.formatDecimal(total);
        if (ArmyScreen.phase == 5) {
            // Each run's score is stored, higher being better; the ranking is built only after the
            // last run.
            ArmyScreen.playerScores[this.levelIndex] = MAX_TIME - total;
            if (this.levelIndex + 1 < ArmyScreen.filledSlots) {
                return;
            }
            final int count = ArmyScreen.filledSlots;
            for (int i = 0; i < count; i++) {
                // Every row is one run, named like levelTitle; order and slot arrays start as the
                // identity before sorting.
                GameEngine.optionLabels[i] = new StringBuffer().append(AbstractGameCanvas.messages[47]).append(" ").append(i + 1).toString();
                GameEngine.rankScores[i] = ArmyScreen.playerScores[i];
                GameEngine.optionOrder[i] = i;
                GameEngine.optionSlots[i] = i;
            }
            GameEngine.optionCount = count;
            this.selectedIndex = -1;
        }
        else {
            // setupOptions fills the rows from unitTable and returns the player's row; every other
            // row takes its competitor's stored time, spread by that row's percent through
            // scaleValue.
            this.selectedIndex = GameEngine.setupOptions(BowlingScreen.unitTable, ArmyScreen.typeTwoLayout[4 * GameEngine.playerIndex]);
            for (int i = 0; i < GameEngine.optionCount; i++) {
                int time = total;
                if (i != this.selectedIndex) {
                    time = GameEngine.scaleValue(opponentTime(GameEngine.level, BowlingScreen.unitTable[3 * i + 1]), BowlingScreen.unitTable[3 * i + 2]);
                }
                // Score is MAX_TIME minus time: a total of 754 tenths scores 29246.
                GameEngine.rankScores[i] = MAX_TIME - time;
            }
        }
        for (int i = 0; i < GameEngine.optionCount; i++) {
            // The text shown is the time again, recovered from the score.
            GameEngine.optionNames[i] = GameEngine.formatDecimal(MAX_TIME - GameEngine.rankScores[i]);
        }
        // optionSlots is ordered by rankScores, then that order is reversed.
        GameEngine.sortByKey(GameEngine.optionSlots, GameEngine.rankScores, GameEngine.optionCount);
        GameEngine.reverseArray(GameEngine.optionSlots, GameEngine.optionCount);
        GameEngine.updateOptions(this.selectedIndex);
    }

    public void paintHud() {
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        GMIDlet.graphics.setClip(0, 0, w, h);
        // Speed is shown in tens of px/s.
        int n = GameEngine.intToChars(this.speed / 10, 10, GameEngine.charBuffer, 0);
        GameEngine.drawCharsAligned(GMIDlet.images[11], GameEngine.cachedLayout, 48, GameEngine.charBuffer, n, 2, 8, 6, 0);
        int time = this.raceTime + this.penalty;
        if (this.state == 0) {
            final int left = this.startTime - GameEngine.elapsed;
            if (left > 0) {
                // Seconds left, rounded up: 2001 ms shows 3 and 1000 ms shows 1.
                n = GameEngine.intToChars((left + 999) / 1000, 10, GameEngine.charBuffer, 0);
                GameEngine.drawCharsAligned(GMIDlet.images[11], GameEngine.cachedLayout, 48, GameEngine.charBuffer, n, w / 2, 2 * h / 3, 3, 0);
            }
            // While racing the clock is live: ms since startTime in 1/10 s plus the penalties so
            // far; during the countdown -left is negative, so only the penalty shows.
            time = Math.max(0, -left) / 100 + this.penalty;
        }
        // formatTime gets whole seconds, so the tenths are dropped.
        final String clock = GameEngine.formatTime(time / 10, false);
        n = clock.length();
        clock.getChars(0, n, GameEngine.charBuffer, 0);
        GameEngine.drawCharsAligned(GMIDlet.images[11], GameEngine.cachedLayout, 48, GameEngine.charBuffer, n, w - 2, 8, 10, 0);
    }

    @Override
    public void prepare() {
        final Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, AbstractGameCanvas.screenWidth, AbstractGameCanvas.screenHeight);
        // Paint order: area, layer 0 sprites, sleigh, hit marker at the sleigh's spot, then layer
        // 1 sprites over the sleigh.
        this.mapLayer.paintView(this.originX, this.originY);
        this.mapLayer.drawSprites(this.originX, this.originY, 0);
        final int x = this.posX / 1000 - this.originX;
        final int y = this.posY / 1000 - this.originY;
        this.sleighSprite.drawVariant(x, y);
        if (this.markerSprite.isActive()) {
            this.markerSprite.drawVariant(x, y);
        }
        this.mapLayer.drawSprites(this.originX, this.originY, 1);
    }

    @Override
    public void drawUi() {
        // The HUD is painted first in every state and the panels of states 2 to 5 go over it;
        // state 0 falls through to GameEngine's drawUi.
        this.paintHud();
        final int w = AbstractGameCanvas.screenWidth;
        final int h = AbstractGameCanvas.screenHeight;
        GMIDlet.graphics.setClip(0, 0, w, h);
        switch (this.state) {
            case 2: {
                GameEngine.drawRows();
                GameEngine.drawText(AbstractGameCanvas.messages[32], null);
                return;
            }
            case 3: {
                GameEngine.drawOptions(this.selectedIndex, GameEngine.optionSlots, GameEngine.optionNames, ArmyScreen.labelStrings[31]);
                // The confirm text is left out in the same case where pressKey ignores confirm.
                GameEngine.drawText((ArmyScreen.phase == 3 && GameEngine.selectedIndex >= 5) ? null : AbstractGameCanvas.messages[32], AbstractGameCanvas.messages[36]);
                return;
            }
            case 4: {
                GameEngine.drawOptions(this.selectedIndex, GameEngine.optionOrder, GameEngine.optionTexts, AbstractGameCanvas.messages[40]);
                GameEngine.drawText(AbstractGameCanvas.messages[32], null);
                return;
            }
            case 5: {
                GameEngine.drawStringAt(2, this.levelTitle, w / 2, h / 2, 3);
                GameEngine.drawText(AbstractGameCanvas.messages[32], null);
                return;
            }
        }
        super.drawUi();
    }
}
