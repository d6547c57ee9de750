/*
 * Builds and runs the menus of a game with two play modes, chosen by the static index (1 or 2),
 * which selects the layout table, the level count from getSlotCount and the screen that
 * createInitialScreen returns. createGameScreen builds every panel and item once, and showScreen
 * then dispatches each chosen item by object identity, moving between panels with setActiveMenu
 * until a game is started. Progress for each mode lives in static parallel arrays indexed by mode,
 * and the three-entry score tables live in Menunames, scoreValues and ItemLabels. readSlot and
 * writeSlot persist these as record 0 (settings and names), record 1 (scores) and records 2 to 4
 * (one progress record per profile), using the same field order in both methods. returnToMenu
 * folds a finished game's results back into the arrays before it chooses the next panel, and tick
 * with onFirstFrame runs a two-stage intro.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArmyScreen extends AbstractGameCanvas {
    /**
     * Menu items are compared by reference in showScreen, so each field must keep the exact object
     * that was added to a panel.
     */
    public UiItem cmdPlay;
    public UiItem cmdExit;
    public UiItem cmdHelp;
    public UiItem cmdNext;
    public UiItem cmdHighScores;
    public UiItem cmdRestart;
    public UiItem cmdQuitToMenu;
    public UiItem drawData;
    public UiItem listLabel;
    public UiItem menuLabel;
    public UiItem cmdProfiles;
    public GameEngine namesPanel;
    public GameEngine actionPanel;
    public UiItem cmdReset;
    public UiItem cmdRename;
    public UiItem cmdStats;
    public UiItem cmdInsert;
    public GameEngine bottomPanel;
    public UiItem typeOneButton;
    public UiItem typeTwoButton;
    public GameEngine typeButtonsPanel;
    public UiItem cmdRandomLevel;
    public UiItem cmdSelectLevel;
    public UiItem cmdMultiplayer;
    public UiItem cmdFreeJump;
    public UiItem cmdChampionship;
    public UiItem unitEntry;
    public UiItem unitAlt;
    public GameEngine choicePanel;
    public UiItem choiceHeader;
    public UiItem choiceDefault;
    public UiItem choiceAlt;
    /**
     * Three-by-three score tables indexed by mode (activeSlot) and then by rank: Menunames holds
     * the names, scoreValues the scores and ItemLabels the scores as text; initNames seeds every
     * rank with 40, 30 and 20.
     */
    public static String[][] Menunames;
    public static int[][] scoreValues;
    public static String[][] ItemLabels;
    public GameEngine summaryPanel;
    /**
     * Selects which mode's score table drawRankList shows and insertRank updates; it is set to 2
     * by cmdRankNext, to 1 by cmdFill2 and to index by returnToMenu.
     */
    public int activeSlot;
    public GameEngine rankPanel;
    public UiItem cmdRankNext;
    public UiItem cmdFill2;
    public UiItem rankLabel;
    public UiItem cmdLength;
    public UiItem cmdConfirm;
    public UiItem cmdNextSlot;
    public UiItem cmdSelect;
    public GameEngine optionsPanel;
    public GameEngine gameOptionsPanel;
    public UiItem optionsDone;
    public UiItem keyFire;
    public UiItem choiceItem;
    public UiItem flagOption;
    public UiItem keyRight;
    public UiItem cmdRemove;
    public GameEngine messagePanel;
    public UiItem shortcutItem;
    public GameEngine shortcutPanel;
    public UiItem moreItem;
    public boolean optionsChanged;
    public static String[] labelStrings;
    public static String[] altStrings;
    /**
     * Current mode, 1 or 2; getSlotCount and createInitialScreen return 0 and null for any other
     * value, and every slot array is indexed by it.
     */
    public static int index = 2;
    /**
     * Set by showScreen to 1 for cmdSelectLevel, 2 for cmdRandomLevel, 3 for cmdChampionship and
     * the choice items, 4 for cmdFreeJump and 5 for cmdMultiplayer; returnToMenu reads it to
     * decide where to go after a game.
     */
    public static int phase;
    /**
     * Incremented on every drawScreen call; bit 4 makes focused items and the selected layout
     * label blink on and off every four frames.
     */
    public static int frameCount;
    /**
     * Filled from the record-0 byte that writeSlot takes from GameEngine.soundLevel(), and
     * reapplied, raised to at least 1, when a positive-tag item is chosen in a 0x2000-flagged
     * menu.
     */
    public int level = 1;
    public static GameEngine backdropArea;
    /**
     * drawBattleBackground wraps scrollOffset modulo scrollSpan, so onReady must set scrollSpan to
     * a non-zero value before any backdrop is drawn.
     */
    public static int scrollOffset;
    public static int scrollSpan;
    public static int groundColor = 13096959;
    public String selectedName;
    /**
     * Full-screen notice; handleMenuKey returns to lastPanel when it is set, otherwise it
     * dispatches popupPanel.back through showScreen.
     */
    public GameEngine popupPanel = new GameEngine(0, 0);
    public GameEngine lastPanel;
    /**
     * Drawn by drawStatus and driven by handlePhase through battleState rather than by ordinary
     * item selection.
     */
    public GameEngine confirmPanel = new GameEngine(0, 0);
    public GameEngine levelPanel;
    /**
     * filledSlots counts the non-"-" picks copied into chosenTypes from levelPanel; slotLabels
     * holds the three row captions that readExtras rebuilds after each string load.
     */
    public static int filledSlots;
    public static String[] slotLabels = new String[3];
    public static int[] playerScores = new int[3];
    public static int[] chosenTypes = new int[3];
    /**
     * Cursor position on listPanel, kept within 0 to GameEngine.groupKind.length - 1 by
     * moveSelection.
     */
    public int cursorIndex;
    public GameEngine listPanel;
    public GameEngine dropdownPanel;
    public UiItem cellColorAlt;
    public UiItem cellTextAlt;
    /**
     * Level chosen for the next game; it is copied to GameEngine.level just before startGame.
     */
    public int selectedCell;
    /**
     * selectedRow is the profile row being acted on in namesPanel; nameIndex is the active
     * profile, whose progress is stored in record 2 + nameIndex.
     */
    public int selectedRow;
    public int nameIndex;
    /**
     * The three profile names; onReady replaces empty ones, and writeSlot substitutes a default
     * for null.
     */
    public String[] MenuItems = new String[3];
    public GameEngine editPanel;
    /**
     * Per-mode progress, each indexed by mode: slotCursor is the next level, slotMax the highest
     * level reached, slotTotals the running score, slotRows the chosen layout row, slotFlags is
     * set after the first return in phase 3, and slotValues holds six accumulators.
     */
    public static int[] slotCursor;
    public static int[] slotMax;
    public static int[] slotFlags;
    public static int[] slotTotals;
    public static int[] slotRows;
    public static int[][] slotValues;
    /**
     * Each layout is groups of four values: a labelStrings index, a GameEngine.engineAt id, and
     * the variants drawTypeList selects when the row is unselected and when it is selected; eight
     * values give two rows.
     */
    public static final int[] typeOneLayout = {12, 14, 0, 17, 13, 15, 0, 18};
    public static final int[] typeTwoLayout = {15, 27, 2, 3, 14, 27, 0, 1};
    public GameEngine cellPanel;
    /**
     * Set by typeOneButton or typeTwoButton; buildChoices, drawTypeList, updateStroke and the
     * levelPanel handling all divide its length by 4, so it must be set before they run.
     */
    public int[] currentLayout;
    /**
     * Highlighted row in currentLayout, moved by updateStroke within 0 to length / 4 - 1.
     */
    public int focusIndex;
    /**
     * Groups of three; setupFormation matches the first value of each of the six groups against
     * the move table and stores the group number in rowStats.
     */
    public static final int[] statTable = {
            10, 10, 13, 11, 11, 13, 12, 14, 22, 13, 15, 22, 15, 27, 7, 14, 27, 6
    };
    public static final int[] rowStats = new int[3];
    /**
     * Holds a permutation of 0 to 5 ordered by slotValues of the current mode, rebuilt on each
     * setupFormation call.
     */
    public static final int[] orderBuffer = new int[6];
    /**
     * Steps of confirmPanel: 0 just after setupFormation, 1 after the second cursor move, and 3
     * once handlePhase has to go back to the main menu.
     */
    public static int battleState;
    public static int attackDir;
    /**
     * Which of the top three ordered entries matched the chosen row's label index; the last match
     * wins, and 5 means none matched.
     */
    public static int preferredSlot;
    public int introStartTime;
    public int introState;
    public Image introImage;
    /**
     * Four rows of the progress bar, top to bottom: gradientTop colours the filled part and
     * gradientBottom the empty part.
     */
    public static final int[] gradientTop = {13754623, 13754623, 11387111, 8824290};
    public static final int[] gradientBottom;

    static {
        gradientBottom = new int[]{0, 0, 0x404040, 0x808080};
    }

    /**
     * Rebuilds the score tables from defaults; labelStrings must already be loaded, and this must
     * run before readSlot(1), which writes into these arrays.
     */
    private static void initNames() {
        Menunames = new String[3][];
        scoreValues = new int[3][];
        ItemLabels = new String[3][];
        // Every row gets its own arrays so that insertRank's shifting in one mode never touches
        // another.
        for (int row = 0; row < 3; row++) {
            Menunames[row] = new String[3];
            scoreValues[row] = new int[3];
            ItemLabels[row] = new String[3];
        }

        for (int row = 0; row < 3; row++) {
            Menunames[row][0] = labelStrings[10];
            Menunames[row][1] = labelStrings[11];
            Menunames[row][2] = labelStrings[16];
            scoreValues[row][0] = 40;
            scoreValues[row][1] = 30;
            scoreValues[row][2] = 20;

            // The text column mirrors the numbers so that drawRankList needs no conversion while
            // painting.
            for (int col = 0; col < 3; col++) {
                ItemLabels[row][col] = Integer.toString(scoreValues[row][col]);
            }
        }
    }

    /**
     * Fills in default profile names, builds fresh tables and then overlays them with the stored
     * score record and the active profile's progress, before preparing the scrolling backdrop.
     */
    public void onReady() {
        // Default names are the upper-cased message followed by the row number, so row 2 becomes
        // that prefix with "2" appended.
        String slotNamePrefix = messages[49].toUpperCase();
        String slotName;
        for (int i = 0; i < 3; i++) {
            slotName = MenuItems[i];
            if (slotName == null || slotName.length() == 0) {
                MenuItems[i] = slotNamePrefix + i;
            }
        }

        // The allocation order matters: initNames and initArrays create the arrays that loadSlot's
        // readSlot then writes into.
        initNames();
        initArrays();
        loadSlot(1);
        loadSlot(2 + nameIndex);

        // The backdrop is split into four columns, and scrollSpan is a quarter of its orientation
        // value, which sets the wrap length used by drawBattleBackground.
        backdropArea = GameEngine.loadArea(screenWidth, screenHeight, GameEngine.sceneryId, 0);
        backdropArea.setBounds(0, 0, 4, 1);
        backdropArea.buildColumns();
        scrollSpan = backdropArea.orientation / 4;
    }

    /**
     * Handles typed key codes built from keysfire hexadecimal digits, returning true when the code
     * was consumed.
     */
    public boolean allowTransition(int keycode, int keysfire) {
        // a code whose leading digit is 9 selects the level given by the following two digits
        if (keycode >>> 4 * keysfire - 4 == 9) {
            // Example with keysfire 3 and keycode 0x912: the top digit is 9, low is 0x12, and the
            // slot becomes 10 * 1 + 2 - 1 = 11, clamped to the current mode's level range.
            int low = keycode & ((1 << 4 * keysfire - 4) - 1);
            int slot = GameEngine.clamp(10 * (low >> 4 & 0xf) + (low & 0xf) - 1, 0, getSlotCount() - 1);
            slotCursor[index] = slot;
            // Raising slotMax keeps refreshDataPanel offering the newly set level in the dropdown.
            slotMax[index] = Math.max(slotMax[index], slotCursor[index]);
            return true;
        }
        // Only two-digit codes reach the switch; any of them returns true even when no case
        // matches.
        if (keysfire != 2) {
            return false;
        }
        switch (keycode) {
            case 17:
                AbstractGameCanvas.deleteSave();
                GMIDlet.playBeep();
                break;

            case 84:
            case 85:
            case 86:
            case 87:
            case 89:
                // These codes are passed to the running game only while state is 3.
                if (state == 3) {
                    current.onKeyEvent(keycode);
                }
                break;

            case 121:
                // Moves progress to the last level of the current mode and raises slotMax to
                // match.
                slotCursor[index] = getSlotCount() - 1;
                slotMax[index] = Math.max(slotMax[index], slotCursor[index]);
                break;

            case 136:
                if (listPanel != null) {
                    GameEngine.setCursor(cursorIndex);
                    setActiveMenu(listPanel);
                }
                break;

            // Loads fixed accumulator values so that setupFormation orders entry 1 first and entry
            // 0 second, then shows the result screen.
            case 137: {
                int[] values = slotValues[index];
                values[1] = 1000;
                values[0] = 500;
                setupFormation();
                setActiveMenu(confirmPanel);
                break;
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Opens the name entry whose back item leads to the root menu, but first shows popupPanel when
     * GameEngine.findSlot(6, 0, 0) finds something.
     */
    public GameEngine createHomeMenu() {
        GameEngine.startInput(messages[50], screenWidth / 2, screenHeight / 2, "");
        editPanel.target = null;
        editPanel.back = new UiItem(3, 20, createRootMenu());
        editPanel.addEntry(2, messages[51]);
        // The entry is added on each call, and readExtras clears editPanel's items whenever
        // strings are reloaded.
        editPanel.init();

        int selection = GameEngine.findSlot(6, 0, 0);
        if (selection != -1) {
            GameEngine.setCursor(selection);
            GameEngine.showHint = false;
            GameEngine.showBackdrop = false;
            GameEngine.hasSubItems = false;

            popupPanel.back = null;
            // lastPanel makes handleMenuKey return to the name editor once the popup is dismissed.
            lastPanel = editPanel;
            return popupPanel;
        }

        return editPanel;
    }

    /**
     * Central dispatcher: each branch tests the chosen item, or the menu's flags, and returns
     * after switching panels or acting; the only fall-through paths are the dropdownPanel remap,
     * the levelPanel recount and the cmdChampionship and choiceHeader remaps.
     */
    public void showScreen(UiItem item, GameEngine menu) {
        if (item == null) {
            return;
        }
        // In a 0x1000-flagged menu the item's tag is the new locale; it is saved in record 0
        // before fonts and strings are reloaded, and then the name entry opens.
        if ((menu.flags & 0x1000) != 0) {
            localeIndex = item.tag;
            saveSlot(0);
            loadFont();
            loadStrings();
            setActiveMenu(createHomeMenu());
            return;
        }
        // In a 0x2000-flagged menu a positive tag turns sound on at the stored level, raised to at
        // least 1, and any other tag turns it off.
        if ((menu.flags & 0x2000) != 0) {
            if (item.tag > 0) {
                level = Math.max(1, level);
                applySoundSetting(level);
                return;
            }
            applySoundSetting(0);
            return;
        }
        if (item == cmdRemove) {
            // The portal address is kept in selectedName so the messagePanel branch below can open
            // it once the user confirms.
            selectedName = portalUrl;
            messagePanel = createTaggedButton(unitEntry, mainMenu, messages[26]);
            setActiveMenu(messagePanel);
            return;
        }
        if (item == shortcutItem) {
            setActiveMenu(shortcutPanel);
            return;
        }
        if (menu == messagePanel && item == messagePanel.back) {
            openUrl(selectedName);
            return;
        }
        if (item == cmdLength) {
            switchToPauseScreen();
            return;
        }
        if (item == cmdNext) {
            UiItem backItem;
            // listLabel returns to settingsMenu and drawData to the main panel, so help and about
            // screens go back to whichever menu opened them.
            if (menu != settingsMenu) {
                backItem = drawData;
            } else {
                backItem = listLabel;
            }
            showAboutScreen(backItem);
            return;
        }
        if (item == cmdHelp) {
            UiItem backItem;
            if (menu != settingsMenu) {
                backItem = drawData;
            } else {
                backItem = listLabel;
            }
            showHelpScreen(backItem);
            return;
        }
        if (item == cmdExit) {
            // Exit and quit both show a timed confirmation whose item, cmdNextSlot or cmdConfirm,
            // is handled by a later branch.
            setActiveMenu(createTimedButton(cmdNextSlot, mainMenu, messages[34]));
            return;
        }
        if (item == cmdNextSlot) {
            stopGame();
            return;
        }
        if (item == cmdQuitToMenu) {
            setActiveMenu(createTimedButton(cmdConfirm, settingsMenu, messages[11]));
            return;
        }
        if (item == cmdConfirm) {
            // pausedState 3 makes returnToMenu skip score updates and finish on the main menu.
            GameEngine.pausedState = 3;
            returnToMenu();
            return;
        }
        if (item == cmdSelect) {
            // The option items are synced with the live settings before they are shown, and
            // optionsChanged starts false so optionsDone saves only after a real change.
            applyValues();
            optionsChanged = false;
            // The in-game options panel omits the language choice, so the panel chosen depends on
            // whether a game is running.
            if (current == null) {
                setActiveMenu(optionsPanel);
                return;
            }
            setActiveMenu(gameOptionsPanel);
            return;
        }
        if (item == keyFire) {
            optionsChanged = true;
            applySoundSetting(keyFire.index);
            return;
        }
        if (item == choiceItem) {
            optionsChanged = true;
            // The language is applied at once, so the menus redraw in the new language while the
            // options stay open.
            localeIndex = (byte) choiceItem.index;
            loadFont();
            loadStrings();
            return;
        }
        if (item == flagOption) {
            optionsChanged = true;
            GMIDlet.setFlags(32, flagOption.index);
            return;
        }
        if (item == keyRight) {
            optionsChanged = true;
            GMIDlet.setFlags(64, keyRight.index);
            return;
        }
        if (item == optionsDone) {
            // Record 0 is written only after a change, saving storage writes when options were
            // just viewed.
            if (optionsChanged) {
                saveSlot(0);
            }
            if (choiceItem != null) {
                choiceItem.screenX = 0;
            }
            if (current == null) {
                setActiveMenu(mainMenu);
                return;
            }
            setActiveMenu(settingsMenu);
            return;
        }
        if (item == cmdHighScores) {
            setActiveMenu(rankPanel);
            return;
        }
        if (item == cmdRankNext) {
            activeSlot = 2;
            setActiveMenu(summaryPanel);
            return;
        }
        if (item == cmdFill2) {
            activeSlot = 1;
            setActiveMenu(summaryPanel);
            return;
        }
        if (menu == editPanel && item == editPanel.back) {
            // The text typed in the editor becomes the name of the row chosen in namesPanel, the
            // list labels are refreshed and record 0 is saved.
            MenuItems[selectedRow] = GameEngine.inputResult;
            drawSettings();
            saveSlot(0);
            return;
        }
        if (menu == namesPanel) {
            // indexOf gives -1 for items outside the name list, and those fall through to the
            // checks below.
            selectedRow = namesPanel.items.indexOf(item);
            if (selectedRow >= 0) {
                updateActionPanel();
                setActiveMenu(actionPanel);
                return;
            }
        }
        if (item == cmdStats) {
            // Switching profile saves the new nameIndex in record 0, clears progress in memory and
            // loads the chosen profile's record.
            nameIndex = selectedRow;
            saveSlot(0);
            initArrays();
            loadSlot(2 + nameIndex);
            setActiveMenu(mainMenu);
            return;
        }
        if (item == cmdRename) {
            // The editor is centred in the screen area below the panel's frame start, with 40
            // pixels reserved.
            int editorY = editPanel.frameStart + (screenHeight - 40) / 2;
            GameEngine.startInput(messages[50], screenWidth / 2, editorY, MenuItems[selectedRow]);
            editPanel.target = null;
            editPanel.back = new UiItem(3, 20, namesPanel);
            // Entries are added only when the list is empty, because createHomeMenu or a string
            // reload may have left them in place already.
            if (editPanel.items.isEmpty()) {
                editPanel.addEntry(2, messages[51]);
                editPanel.init();
            }
            setActiveMenu(editPanel);
            return;
        }
        if (item == cmdReset) {
            setActiveMenu(createTimedButton(cmdInsert, namesPanel, messages[34]));
            return;
        }
        if (item == cmdInsert) {
            // Clears all progress, writes the cleared arrays into the selected row's record, and
            // then reloads the active profile's record so memory again holds the active profile
            // rather than the cleared one.
            initArrays();
            saveSlot(2 + selectedRow);
            loadSlot(2 + nameIndex);
            setActiveMenu(mainMenu);
            return;
        }
        if (item == cmdProfiles) {
            drawSettings();
            setActiveMenu(namesPanel);
            return;
        }
        if (item == typeOneButton) {
            // The mode and its layout table are set together; every later step reads both.
            index = 1;
            currentLayout = typeOneLayout;
            updateTypePanel();
            setActiveMenu(typeButtonsPanel);
            return;
        }
        if (item == typeTwoButton) {
            index = 2;
            currentLayout = typeTwoLayout;
            updateTypePanel();
            setActiveMenu(typeButtonsPanel);
            return;
        }
        if (item == cmdPlay) {
            setActiveMenu(bottomPanel);
            return;
        }
        if (item == cmdRestart) {
            startGame();
            return;
        }
        if (item == cmdSelectLevel) {
            // In demo builds this start option shows a notice instead.
            if (hasDemo) {
                showUnitName(moreItem, drawData);
                return;
            }
            phase = 1;
            // The clamp keeps a level from another mode within range; with an empty mode the range
            // is 0 to -1 and the result depends on GameEngine.clamp.
            selectedCell = GameEngine.clamp(selectedCell, 0, getSlotCount() - 1);
            cellPanel.back = unitEntry;
            setActiveMenu(cellPanel);
            return;
        }
        if (item == cmdRandomLevel) {
            phase = 2;
            // Picks a level between 0 and the current progress, as GameEngine.randomRange defines
            // the bounds.
            selectedCell = GameEngine.randomRange(0, slotCursor[index]);
            cellPanel.back = unitEntry;
            setActiveMenu(cellPanel);
            return;
        }
        if (item == cmdFreeJump) {
            if (hasDemo) {
                showUnitName(moreItem, drawData);
                return;
            }
            phase = 4;
            selectedCell = getSlotCount() - 1;
            cellPanel.back = unitEntry;
            setActiveMenu(cellPanel);
            return;
        }
        if (menu == dropdownPanel) {
            // A dropdown pick sets selectedCell and is then handled as the dropdown's back item,
            // which starts the game below.
            selectedCell = dropdownPanel.items.indexOf(item);
            if (selectedCell == -1) {
                return;
            }
            item = dropdownPanel.back;
        }
        if (item == unitEntry) {
            // Mode 1 in phases 4 and 5 starts at level 0 right away; in other cases a choice made
            // outside the dropdown first opens the dropdown of reached levels.
            if (index == 1 && (phase == 5 || phase == 4)) {
                selectedCell = 0;
            } else if (menu != dropdownPanel) {
                selectedCell = GameEngine.clamp(selectedCell, 0, getSlotCount() - 1);
                refreshDataPanel();
                // Phase 5 sets the dropdown's target back to levelPanel (cellColorAlt); other
                // phases set it back to cellPanel (cellTextAlt).
                if (phase == 5) {
                    dropdownPanel.target = cellColorAlt;
                } else {
                    dropdownPanel.target = cellTextAlt;
                }
                setActiveMenu(dropdownPanel);
                return;
            }
            // The game receives the chosen level and the layout row highlighted in cellPanel.
            GameEngine.level = selectedCell;
            GameEngine.playerIndex = focusIndex;
            startGame();
            return;
        }
        if (item == cmdMultiplayer) {
            if (hasDemo) {
                showUnitName(moreItem, drawData);
                return;
            }
            phase = 5;
            buildChoices();
            setActiveMenu(levelPanel);
            return;
        }
        // This block does not return: after a levelPanel choice changes, it recounts the picks and
        // lets the later checks run.
        if (menu == levelPanel) {
            // the last choice of each row means "none"
            int noneIndex = currentLayout.length / 4;
            int count = 0;
            for (int i = 0; i < 3; i++) {
                short value = ((UiItem) levelPanel.items.elementAt(i)).index;
                if (value != noneIndex) {
                    chosenTypes[count++] = value;
                }
            }
            filledSlots = count;
            int size = levelPanel.items.size();
            // unitEntry, the start item, is appended as the fourth entry only when at least two
            // picks are set; for example, picks 0, "-" and 1 give filledSlots 2 and add it, and
            // clearing one removes it.
            if (count < 2) {
                if (size > 3) {
                    levelPanel.items.removeElementAt(3);
                    levelPanel.computeVisible();
                }
            } else if (size == 3) {
                levelPanel.items.addElement(unitEntry);
                levelPanel.computeVisible();
            }
        }
        if (item == cmdChampionship) {
            phase = 3;
            updateChoicePanel();
            // With saved progress the panel also offers choiceAlt, so the user chooses; with only
            // the header the reset path runs directly.
            if (choicePanel.items.size() > 1) {
                setActiveMenu(choicePanel);
                return;
            }
            item = choiceDefault;
        }
        // With no saved progress, the header acts like choiceDefault instead of asking for
        // confirmation.
        if (item == choiceHeader && choicePanel.items.size() < 2) {
            item = choiceDefault;
        }
        if (item == choiceDefault) {
            // Starting over clears the mode's progress but keeps slotMax, then opens cellPanel
            // with unitAlt as its back item.
            resetSlot(index);
            updateChoicePanel();
            cellPanel.back = unitAlt;
            setActiveMenu(cellPanel);
            return;
        }
        // Only unitAlt and choiceAlt start a game from here; the header, when progress exists,
        // asks for confirmation before resetting.
        if (item != unitAlt && item != choiceAlt) {
            if (item == choiceHeader) {
                setActiveMenu(createTimedButton(choiceDefault, choicePanel, messages[41]));
                return;
            }
            return;
        }
        // Demo builds stop after level 2 of continued play.
        if (hasDemo && slotCursor[index] > 2) {
            showUnitName(moreItem, drawData);
            return;
        }
        if (item == unitAlt) {
            // Coming from cellPanel, the highlighted row is stored as the mode's row.
            slotRows[index] = focusIndex;
        }
        // When the popup sends choiceAlt back here, menu is popupPanel, so autoAssignSlot is
        // skipped and the game starts instead of looping.
        if (menu != popupPanel && autoAssignSlot()) {
            return;
        }
        phase = 3;
        GameEngine.level = slotCursor[index];
        GameEngine.playerIndex = slotRows[index];
        startGame();
    }

    /**
     * Paints each visible menu item, hiding the focused one on alternate four-frame spans so it
     * blinks.
     */
    public void onMenuAction(GameEngine menu, UiItem item, int y) {
        // the focused item blinks in menus with both flags set
        if ((menu.flags & 0x20) != 0 && menu.focused == item && (menu.flags & 0x1000) != 0
                && (frameCount & 4) == 0) {
            return;
        }
        Graphics graphics = GMIDlet.graphics;
        item.paint(graphics, y);
    }

    /**
     * The first image is cut into four equal frames; frames 2 and 3 are drawn at the bottom
     * centre, either side of the screen midpoint.
     */
    public static void drawScrollArrows(GameEngine menu, boolean right, boolean left, boolean up, boolean down) {
        if (!right && !left && !up && !down) {
            return;
        }
        Image image = GMIDlet.images[0];
        int arrowWidth = image.getWidth() / 4;
        int height = image.getHeight();
        Graphics graphics = GMIDlet.graphics;
        int centerX = screenWidth / 2;
        int arrowY = screenHeight - height - 1;
        if (left) {
            // Anchor 24 is Graphics.TOP with RIGHT, so the left arrow ends one pixel left of the
            // centre.
            GameEngine.drawRegionAligned(graphics, image, 2 * arrowWidth, 0, arrowWidth, height, centerX - 1, arrowY, 24);
        }
        if (right) {
            // Anchor 20 is TOP with LEFT, so the right arrow starts one pixel right of the centre.
            GameEngine.drawRegionAligned(graphics, image, 3 * arrowWidth, 0, arrowWidth, height, centerX + 1, screenHeight - height, 20);
        }
    }

    /**
     * Allocates the per-mode arrays only once, then clears every mode including slotMax, which
     * resetSlot leaves alone.
     */
    private void initArrays() {
        if (slotCursor == null) {
            slotCursor = new int[3];
            slotMax = new int[3];
            slotTotals = new int[3];
            slotRows = new int[3];
            slotFlags = new int[3];
            slotValues = new int[3][];
            for (int i = 0; i < 3; i++) {
                slotValues[i] = new int[6];
            }
        }
        for (int i = 0; i < 3; i++) {
            resetSlot(i);
            slotMax[i] = 0;
        }
    }

    /**
     * Clears one mode's progress while keeping slotMax, so levels already reached stay selectable
     * in refreshDataPanel.
     */
    private static void resetSlot(int slot) {
        slotCursor[slot] = 0;
        slotTotals[slot] = 0;
        slotRows[slot] = 0;
        slotFlags[slot] = 0;
        for (int j = 0; j < 6; j++) {
            slotValues[slot][j] = 0;
        }
    }

    /**
     * choiceAlt is offered only after a first game in phase 3 (slotFlags set) and while levels
     * remain; choiceHeader is always present.
     */
    private void updateChoicePanel() {
        choicePanel.items.removeAllElements();
        if (slotFlags[index] != 0 && slotCursor[index] < getSlotCount()) {
            choicePanel.addItem(choiceAlt);
        }
        choicePanel.addItem(choiceHeader);
        choicePanel.init();
    }

    /**
     * Creates every menu item and panel, wiring each panel's target and back items, and returns
     * the main panel; onReady and later showScreen calls depend on these fields being set.
     */
    public GameEngine createGameScreen() {
        GameEngine newPanel = newPanel();
        newPanel.flags |= 513;

        cmdPlay = createChoice(43, messages);
        cmdHighScores = createChoice(33, messages);
        cmdSelect = createChoice(18, messages);
        cmdProfiles = createChoice(48, messages);
        cmdHelp = createChoice(2, messages);
        cmdNext = createChoice(3, messages);
        cmdExit = createChoice(1, messages);
        // The main panel's target is cmdExit, so its target action goes to the exit confirmation.
        newPanel.target = cmdExit;

        newPanel.addItem(cmdPlay);
        newPanel.addItem(cmdProfiles);
        newPanel.addItem(cmdHighScores);
        // The portal entry exists only when a portal address is configured, so cmdRemove stays
        // null otherwise.
        if (portalUrl != null) {
            cmdRemove = createChoice(25, messages);
            newPanel.addItem(cmdRemove);
        }

        newPanel.addItem(cmdSelect);
        newPanel.addItem(cmdHelp);
        newPanel.addItem(cmdNext);
        keyFire = new UiItem(0, -1, AbstractGameCanvas.slashes);
        keyFire.defaultAlign = 0;
        keyFire.altAlign = 1;
        keyFire.labelIndex = 22;

        // The language selector is built only when more than one locale exists; otherwise
        // choiceItem stays null, and applyValues and optionsDone check for that.
        if (localeCount > 1) {
            int[] enabled = new int[localeCount];
            for (int i = 0; i < localeCount; i++) {
                enabled[i] = 0;
            }

            choiceItem = new UiItem(0, enabled, null);
            choiceItem.labelIndex = 19;

            choiceItem.defaultAlign = 0;
            choiceItem.altAlign = 1;
        }

        keyRight = new UiItem(0, slotCounts, null);
        keyRight.labelIndex = 45;

        keyRight.defaultAlign = 0;
        keyRight.altAlign = 1;

        cmdLength = createChoice(14, messages);
        cmdRestart = createChoice(36, messages);
        cmdQuitToMenu = createChoice(4, messages);

        // cmdConfirm and cmdNextSlot are distinct objects with the same settings, so showScreen
        // can tell the quit confirmation from the exit confirmation.
        cmdConfirm = new UiItem(0, 9, newPanel);

        cmdNextSlot = new UiItem(0, 9, newPanel);
        new UiItem(0, 9, newPanel);
        new UiItem(3, 17, newPanel);
        drawData = new UiItem(3, 5, newPanel);
        new UiItem(3, 32, newPanel);

        typeOneButton = createChoice(5, labelStrings);
        typeTwoButton = createChoice(3, labelStrings);

        bottomPanel = newPanel();
        bottomPanel.flags |= 513;
        bottomPanel.target = drawData;
        bottomPanel.addItem(typeTwoButton);
        bottomPanel.addItem(typeOneButton);
        bottomPanel.init();

        settingsMenu = newPanel();
        settingsMenu.flags |= 513;
        settingsMenu.addItem(cmdLength);
        settingsMenu.addItem(cmdRestart);
        settingsMenu.addItem(cmdSelect);
        settingsMenu.addItem(cmdHelp);
        settingsMenu.addItem(cmdQuitToMenu);
        settingsMenu.init();

        // Help and about screens opened from the in-game menu use this item to return to
        // settingsMenu.
        listLabel = new UiItem(3, 5, settingsMenu);

        cmdSelectLevel = createChoice(9, labelStrings);
        cmdRandomLevel = createChoice(30, messages);
        cmdChampionship = createChoice(31, messages);
        cmdMultiplayer = createChoice(7, labelStrings);
        cmdFreeJump = createChoice(8, labelStrings);

        // Its items depend on the mode and are filled later by updateTypePanel.
        typeButtonsPanel = newPanel();
        typeButtonsPanel.flags |= 513;
        typeButtonsPanel.target = new UiItem(3, 5, bottomPanel);
        menuLabel = new UiItem(3, 5, typeButtonsPanel);

        namesPanel = newPanel();
        namesPanel.flags |= 65537;
        namesPanel.target = drawData;
        namesPanel = newPanel();
        namesPanel.flags |= 65537;
        namesPanel.target = drawData;
        cmdReset = createChoice(53, messages);
        cmdRename = createChoice(52, messages);
        cmdStats = createChoice(12, messages);
        cmdInsert = createChoice(9, messages);

        // updateActionPanel rebuilds these entries each time a profile row is chosen.
        actionPanel = newPanel();
        actionPanel.flags |= 1;
        actionPanel.target = new UiItem(3, 5, namesPanel);
        actionPanel.addItem(cmdStats);
        actionPanel.addItem(cmdRename);
        actionPanel.addItem(cmdReset);
        actionPanel.init();

        // buildChoices fills it; cellColorAlt leads back to it from the dropdown in phase 5.
        levelPanel = newPanel();
        levelPanel.flags |= 65537;
        levelPanel.target = menuLabel;
        cellColorAlt = new UiItem(3, 5, levelPanel);

        choicePanel = newPanel();
        choicePanel.flags |= 513;
        choicePanel.target = menuLabel;
        choicePanel.listener = this;
        choiceAlt = createChoice(32, messages);
        choiceHeader = createChoice(29, messages);
        choiceDefault = createChoice(9, messages);

        cmdRankNext = createChoice(3, labelStrings);
        cmdFill2 = createChoice(5, labelStrings);

        rankPanel = newPanel();
        rankPanel.flags |= 513;
        rankPanel.target = drawData;
        rankPanel.listener = this;
        rankPanel.addItem(cmdRankNext);
        rankPanel.addItem(cmdFill2);
        rankPanel.init();

        rankLabel = new UiItem(3, 5, rankPanel);

        summaryPanel = newPanel();
        summaryPanel.flags |= 1;
        summaryPanel.target = rankLabel;
        summaryPanel.listener = this;
        summaryPanel.init();

        new UiItem(0, 20);
        // unitEntry and unitAlt share a label but are separate objects, and showScreen treats them
        // differently.
        unitEntry = createChoice(32, messages);
        unitAlt = createChoice(32, messages);

        optionsPanel = createOptionsPanel(false);
        gameOptionsPanel = createOptionsPanel(true);
        // listPanel and cellPanel are full-screen engines that drawScreen draws itself, without
        // the standard menu frame.
        listPanel = new GameEngine(screenWidth, screenHeight);
        listPanel.listener = this;
        cellPanel = new GameEngine(screenWidth, screenHeight);
        cellPanel.target = menuLabel;
        cellPanel.back = unitEntry;
        cellPanel.listener = this;
        cellTextAlt = new UiItem(3, 5, cellPanel);

        dropdownPanel = newPanel();
        dropdownPanel.flags |= 1;
        dropdownPanel.target = cellTextAlt;
        dropdownPanel.back = unitEntry;
        dropdownPanel.listener = this;
        editPanel = newPanel();
        editPanel.needsLayout = false;
        editPanel.flags |= 65552;
        editPanel.target = null;
        // This back item is replaced whenever the editor is opened by createHomeMenu or cmdRename.
        editPanel.back = new UiItem(3, 17, newPanel);
        editPanel.listener = this;
        confirmPanel.back = drawData;
        newPanel.init();

        return newPanel;
    }

    /**
     * Creates the three name labels once and then refreshes their text, showing a placeholder for
     * empty names without changing MenuItems.
     */
    private void drawSettings() {
        if (namesPanel.items.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                UiItem newItem = AbstractGameCanvas.createLabel("");
                namesPanel.addItem(newItem);
            }
        }

        for (int i = 0; i < 3; i++) {
            UiItem item = (UiItem) namesPanel.items.elementAt(i);
            String name = MenuItems[i];
            if (name == null || name.length() == 0) {
                name = messages[46];
            }
            item.data = name;
        }

        namesPanel.init();
    }

    /**
     * Switching to the profile already active makes no sense, so cmdStats is left out for the
     * current row.
     */
    private void updateActionPanel() {
        actionPanel.items.removeAllElements();
        if (selectedRow != nameIndex) {
            actionPanel.addItem(cmdStats);
        }
        actionPanel.addItem(cmdRename);
        actionPanel.addItem(cmdReset);
        actionPanel.init();
    }

    /**
     * cmdFreeJump appears only in mode 1.
     */
    private void updateTypePanel() {
        typeButtonsPanel.items.removeAllElements();
        typeButtonsPanel.addItem(cmdChampionship);
        typeButtonsPanel.addItem(cmdSelectLevel);
        typeButtonsPanel.addItem(cmdMultiplayer);
        if (index == 1) {
            typeButtonsPanel.addItem(cmdFreeJump);
        }
        typeButtonsPanel.init();
    }

    /**
     * Fills levelPanel with three pickers, each offering every layout label plus "-"; for
     * typeOneLayout the names are labelStrings[12], labelStrings[13] and "-", at index 2.
     */
    private void buildChoices() {
        levelPanel.items.removeAllElements();
        int layoutCount = currentLayout.length / 4;
        String[] names = new String[layoutCount + 1];
        for (int i = 0; i < layoutCount; i++) {
            int labelIndex = currentLayout[4 * i + 0];
            names[i] = labelStrings[labelIndex];
        }
        names[layoutCount] = "-";

        for (int i = 0; i < 3; i++) {
            UiItem choice = new UiItem(0, -1, names);
            choice.labelIndex = (short) i;
            choice.labels = slotLabels;
            choice.defaultAlign = 0;
            choice.altAlign = 1;
            // Each picker starts on "-", so filledSlots is 0 until the user picks something.
            choice.setSelectedIndex(layoutCount);
            levelPanel.items.addElement(choice);
        }

        // Clearing back means the start item appears only through the count check in showScreen.
        levelPanel.back = null;
        levelPanel.init();
    }

    /**
     * Builds an options panel, either in-game without the language picker or from the menu with
     * it, sharing the item objects and one optionsDone.
     */
    private GameEngine createOptionsPanel(boolean inGame) {
        GameEngine menu = newPanel();
        menu.flags |= 65537;
        menu.addItem(keyFire);

        if (!inGame && localeCount > 1) {
            menu.addItem(choiceItem);
            menu.flags |= 64;
        }

        menu.addItem(keyRight);
        if (optionsDone == null) {
            optionsDone = new UiItem(0, 5);
        }

        menu.target = optionsDone;
        menu.listener = this;
        menu.init();
        return menu;
    }

    /**
     * Sets the option pickers to the live locale, sound level and flag 64 so the panel opens
     * showing current values.
     */
    private void applyValues() {
        if (choiceItem != null) {
            choiceItem.setSelectedIndex(localeIndex);
        }
        keyFire.setSelectedIndex(GameEngine.soundLevel());
        keyRight.setSelectedIndex(GMIDlet.getFlags(64));
    }

    /**
     * Restores one stored record into memory; the read order must match writeSlot exactly, and a
     * null stream leaves the current values in place.
     */
    public void readSlot(int index, DataInputStream input) {
        try {
            if (input == null) {
                return;
            }

            switch (index) {
                case 0:
                    GMIDlet.flagState = input.readByte();
                    localeIndex = input.readByte();
                    // This byte is written from GameEngine.soundLevel() and is kept in level.
                    level = input.readByte();
                    nameIndex = input.readUnsignedByte();
                    for (int i = 0; i < 3; i++) {
                        MenuItems[i] = input.readUTF();
                    }
                    return;

                case 1:
                    for (int i = 0; i < 3; i++) {
                        // A count above 3 would overflow the three-entry rows, and writeSlot never
                        // writes more than 3.
                        short count = input.readShort();
                        for (int k = 0; k < count; k++) {
                            Menunames[i][k] = input.readUTF();
                            scoreValues[i][k] = input.readInt();
                            // Labels show absolute values, matching insertRank, which compares
                            // absolute values.
                            ItemLabels[i][k] = Integer.toString(Math.abs(scoreValues[i][k]));
                        }
                    }
                    break;

                case 2:
                case 3:
                case 4:
                    // Records 2 to 4 share one layout and each fills the arrays of all three
                    // modes.
                    for (int i = 0; i < 3; i++) {
                        slotCursor[i] = input.readUnsignedShort();
                        slotTotals[i] = input.readInt();
                        slotRows[i] = input.readUnsignedByte();
                        slotMax[i] = input.readInt();
                        slotFlags[i] = input.readInt();
                        for (int j = 0; j < 6; j++) {
                            slotValues[i][j] = input.readInt();
                        }
                    }
                    return;

                default:
                    break;
            }
        } catch (Throwable t) {
            // Any stream failure is rethrown unchanged but unchecked, so the method needs no
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes one record in the same field order readSlot expects; writeByte keeps only the low 8
     * bits and writeShort the low 16, so stored values must fit those widths to read back
     * unchanged.
     */
    public void writeSlot(int index, DataOutputStream output) {
        try {
            switch (index) {
                case 0:
                    output.writeByte(GMIDlet.flagState);
                    output.writeByte(localeIndex);
                    output.writeByte(GameEngine.soundLevel());
                    output.writeByte(nameIndex);
                    for (int i = 0; i < 3; i++) {
                        String s = MenuItems[i];
                        if (s == null) {
                            // A null name is saved as the default prefix with the row number,
                            // matching the names onReady creates.
                            s = messages[49] + i;
                        }
                        output.writeUTF(s);
                    }
                    return;

                case 1:
                    for (int row = 0; row < 3; row++) {
                        int count = 0;
                        for (int j = 0; j < 3; j++) {
                            // Only the leading run of positive scores is saved: with scores 40, 0
                            // and 20 the count is 1, and the later entries are not stored.
                            if (scoreValues[row][j] <= 0) {
                                break;
                            }
                            count++;
                        }

                        output.writeShort(count);
                        for (int col = 0; col < count; col++) {
                            output.writeUTF(Menunames[row][col]);
                            output.writeInt(scoreValues[row][col]);
                        }
                    }
                    break;

                case 2:
                case 3:
                case 4:
                    for (int i = 0; i < 3; i++) {
                        output.writeShort(slotCursor[i]);
                        output.writeInt(slotTotals[i]);
                        output.writeByte(slotRows[i]);
                        output.writeInt(slotMax[i]);
                        output.writeInt(slotFlags[i]);
                        for (int j = 0; j < 6; j++) {
                            output.writeInt(slotValues[i][j]);
                        }
                    }
                    return;

                default:
                    break;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads the two game string tables after the shared messages, then drops panels built from old
     * strings so they are rebuilt in the new language.
     */
    public void readExtras(DataInputStream s) {
        labelStrings = AbstractGameCanvas.readMessages(labelStrings, s);
        altStrings = AbstractGameCanvas.readMessages(altStrings, s);

        messagePanel = null;
        if (editPanel != null) {
            editPanel.items.removeAllElements();
        }

        for (int i = 0; i < 3; i++) {
            // Row captions become messages[47] followed by a space and 1, 2 or 3.
            slotLabels[i] = messages[47] + " " + (i + 1);
        }
    }

    public void readSettings(DataInputStream s) {
        GameEngine.readData(s);
    }

    /**
     * Makes the panel's visible height equal to its content height before it recomputes its
     * layout.
     */
    public void layoutScreen(GameEngine menu) {
        menu.viewHeight = menu.maxOffset;
        menu.init();
    }

    /**
     * Fills the ground colour below the backdrop, then paints the scrolling scenery; advance moves
     * the scroll one step per call.
     */
    public static void drawBattleBackground(boolean advance, boolean isDead) {
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

        int baseY = backdropArea.frameStart - 50;
        int mixedY = screenHeight - baseY;
        if (mixedY > 0) {
            GMIDlet.graphics.setColor(groundColor);
            GMIDlet.graphics.fillRect(0, backdropArea.frameStart - 50, screenWidth, mixedY);
        }

        // The scroll wraps every scrollSpan steps, for example offset 250 with span 100 draws at
        // 50.
        int offset = scrollOffset % scrollSpan;
        backdropArea.scrollTo(offset, 50);
        backdropArea.paintView(offset, 50);
        backdropArea.drawColumns(scrollOffset, 50, 0, 4000);

        if (advance) {
            scrollOffset++;
        }
    }

    public void drawBackground(GameEngine menu, boolean result) {
        // Any of the three flag bits 0x38 puts the game or the backdrop behind the panel, with a
        // border sized to the panel's width and height.
        if ((menu.flags & 0x38) != 0) {
            if (current != null) {
                current.advanceFrame();
                current.drawFrame();
            } else {
                drawBattleBackground(true, false);
            }

            int startY = menu.frameStart - 2;
            int pillWidth = menu.minOffset;
            int pillHeight = menu.viewHeight + 2;
            GameEngine.drawFrameBorder((screenWidth - pillWidth) / 2, startY, pillWidth, pillHeight);
        }
    }

    /**
     * Draws the special panels completely and returns; other panels use the standard drawing,
     * after which bottomPanel and summaryPanel get extra content.
     */
    public void drawScreen(GameEngine menu) {
        // The counter advances even when there is no menu, so blinking keeps its pace.
        frameCount++;
        if (menu == null) {
            return;
        }
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (menu == this.listPanel) {
            ArmyScreen.drawBattleBackground(false, true);
            GameEngine.drawBox();
            GameEngine.drawText(messages[6], messages[39]);
            return;
        }

        if (menu == this.confirmPanel) {
            drawStatus();
            return;
        }

        if (menu == this.popupPanel) {
            ArmyScreen.drawBattleBackground(false, true);
            GameEngine.drawBox();
            String msg = messages[32];
            if (GameEngine.hasSubItems) {
                GameEngine.drawText(msg, messages[55]);
                return;
            }
            GameEngine.drawText(msg, null);
            return;
        }

        if (menu == this.cellPanel) {
            drawTypeList();
            GameEngine.drawText(menu.leftLabel, menu.rightLabel);
            return;
        }

        super.drawScreen(menu);
        if (menu == this.bottomPanel) {
            int startY = menu.frameStart - 2;
            int pillHeight = menu.viewHeight + 2;
            int labelHeight = GameEngine.lineHeight(3);
            // Anchor 33 is HCENTER with BOTTOM, so the caption ends at the bottom of the frame
            // minus one line, and the profile name sits on the line below it.
            int labelY = startY + (pillHeight - labelHeight);
            GameEngine.drawStringAt(3, labelStrings[47], screenWidth / 2, labelY, 33);
            GameEngine.drawStringAt(3, MenuItems[nameIndex], screenWidth / 2, labelY + labelHeight, 33);
            return;
        }

        if (menu == this.summaryPanel) {
            drawRankList();
            return;
        }

        if (menu == this.editPanel) {
            GameEngine.drawInput(this.editPanel);
            GameEngine.showInputSoftKeys();
            return;
        }
    }

    /**
     * Lists the active mode's scores in rank order, with names aligned left and scores right
     * inside the panel width, stopping at the first empty name.
     */
    private void drawRankList() {
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int startY = activeMenu.frameStart - 2;
        int panelWidth = activeMenu.minOffset;
        int startX = (screenWidth - panelWidth) / 2;
        GameEngine.drawStringAt(1, messages[33], screenWidth / 2, startY, 17);
        int textY = startY + (GameEngine.lineHeight(1) + 2);
        int rightX = startX + panelWidth;
        int rowHeight = GameEngine.lineHeight(0) + 2;
        for (int row = 0; row < 3; row++) {
            String name = Menunames[activeSlot][row];
            String score = ItemLabels[activeSlot][row];
            if (name != null) {
                if (score == null) {
                    return;
                }
                GameEngine.drawStringAt(0, name, startX, textY, 20);
                GameEngine.drawStringAt(0, score, rightX, textY, 24);
                textY += rowHeight;
            } else {
                break;
            }
        }
    }

    /**
     * Inserts a score into the active mode's table and returns its rank, or -1 when it ranks
     * nowhere or is not positive.
     */
    private int insertRank(int score) {
        if (score <= 0) {
            return -1;
        }

        for (int i = 0; i < 3; i++) {
            // Ties rank above the stored score; for example, table 40, 30, 20 and score 35 stops
            // at i = 1.
            if (score >= Math.abs(scoreValues[activeSlot][i])) {
                if (i != 2) {
                    // Lower entries move down one place and the last is dropped, so the example
                    // gives 40, 35, 30.
                    int entryCount = 3 - i - 1;
                    System.arraycopy(Menunames[activeSlot], i, Menunames[activeSlot], i + 1, entryCount);
                    System.arraycopy(scoreValues[activeSlot], i, scoreValues[activeSlot], i + 1, entryCount);
                    System.arraycopy(ItemLabels[activeSlot], i, ItemLabels[activeSlot], i + 1, entryCount);
                }

                String name = MenuItems[nameIndex];
                Menunames[activeSlot][i] = name;
                scoreValues[activeSlot][i] = score;
                ItemLabels[activeSlot][i] = Integer.toString(score);
                return i;
            }
        }

        return -1;
    }

    public void drawPause() {
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 36 is LEFT with BOTTOM, so the text sits in the bottom-left corner.
        GameEngine.drawStringAt(3, messages[16], 1, screenHeight - 1, 36);
    }

    /**
     * Sends keys to the panel-specific handlers first and falls back to the standard handling only
     * when none of them uses the key.
     */
    public void handleMenuKey(GameEngine menu, int keysFired) {
        if (menu == popupPanel) {
            // While GameEngine.isPressed accepts the key, the popup stays; any other key event
            // dismisses it.
            if (GameEngine.isPressed(keysFired)) {
                return;
            }

            if (lastPanel != null) {
                setActiveMenu(lastPanel);
                return;
            }
            showScreen(popupPanel.back, popupPanel);
            return;
        }

        if (menu == confirmPanel) {
            handlePhase(keysFired);
            return;
        }

        if (menu == cellPanel && updateStroke(keysFired)) {
            return;
        }

        if (menu == listPanel && moveSelection(keysFired)) {
            return;
        }

        if (menu == this.editPanel) {
            // The text editor takes every key and passes it to the standard handling only once
            // input is finished.
            GameEngine.handleInputKey(keysFired);
            if (GameEngine.inputDone) {
                super.handleMenuKey(menu, keysFired);
            }
            return;
        }

        super.handleMenuKey(menu, keysFired);
    }

    /**
     * Moves the listPanel cursor one step back or forward, or leaves to the main menu on key code
     * slot 11.
     */
    private boolean moveSelection(int keysFired) {
        if (keysFired == GMIDlet.keyCodes[11]) {
            GameEngine.setCursor(-1);
            setActiveMenu(mainMenu);
            return true;
        }

        int maxIndex = GameEngine.groupKind.length - 1;
        int command = AbstractGameCanvas.mapGameAction(keysFired);
        // A key event that isPressed rejects is handled as command 3 and moves the cursor forward.
        if (!GameEngine.isPressed(keysFired)) {
            command = 3;
        }

        switch (command) {
            case 2:
                cursorIndex--;
                cursorIndex = GameEngine.clamp(cursorIndex, 0, maxIndex);

                GameEngine.setCursor(cursorIndex);
                return true;

            case 3:
                cursorIndex++;
                cursorIndex = GameEngine.clamp(cursorIndex, 0, maxIndex);
                GameEngine.setCursor(cursorIndex);
                return true;

            default:
                return false;
        }
    }

    /**
     * Draws one column per layout row across the screen, each showing its engine variant and its
     * label, with the focused row using the selected variant and font 1.
     */
    private void drawTypeList() {
        drawBattleBackground(false, true);
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth / 2;
        GameEngine.drawStringAt(0, labelStrings[42], centerX, 2, 17);

        int count = currentLayout.length / 4;
        // Columns are evenly spaced: with a width of 240 and two rows, each is 120 wide and the
        // centres are 60 and 180.
        int length = screenWidth / count;
        int rowWidth = length / 2;
        int rowY = screenHeight - screenHeight / 8 - GameEngine.lineHeight(0);

        int rowGap = rowY + 4;
        for (int row = 0; row < count; row++) {
            int layoutBase = 4 * row;
            boolean selected = focusIndex == row;
            int labelIndex = currentLayout[layoutBase + 0];
            int labelY = currentLayout[layoutBase + 1];
            int labelX = currentLayout[layoutBase + 2];
            int labelW = currentLayout[layoutBase + 3];

            int stringLen = 0;
            int paintWidth = labelX;
            if (selected) {
                stringLen = 1;
                paintWidth = labelW;
            }

            // The engine picked by the layout's id is switched to the unselected or selected
            // variant, stepped once and drawn at the column centre.
            GameEngine panel = GameEngine.engineAt(labelY);
            panel.select(paintWidth);
            panel.step();
            panel.drawVariant(rowWidth, rowY);

            // the selected label blinks
            if (!selected || (frameCount & 4) != 0) {
                GameEngine.drawStringAt(stringLen, labelStrings[labelIndex], rowWidth, rowGap, 17);
            }

            rowWidth += length;
        }
    }

    /**
     * Left and right move focusIndex, clamped to the layout rows; other keys return false so the
     * standard handling runs.
     */
    private boolean updateStroke(int keysFired) {
        int maxIndex = currentLayout.length / 4 - 1;
        switch (AbstractGameCanvas.mapGameAction(keysFired)) {
            case 2:
                focusIndex = Math.max(focusIndex - 1, 0);
                return true;

            case 3:
                focusIndex = Math.min(focusIndex + 1, maxIndex);
                return true;

            default:
                return false;
        }
    }

    /**
     * Offers one entry per reached level, capped by the level count; for example, slotMax 3 with
     * 10 levels gives 4 entries.
     */
    private void refreshDataPanel() {
        int max = slotMax[index] + 1;
        int count = getSlotCount();
        max = Math.min(max, count);
        // The entries are rebuilt only when their count changes.
        if (dropdownPanel.items.size() != max) {
            dropdownPanel.items.removeAllElements();
            for (int i = 0; i < max; i++) {
                String text = messages[54] + " " + (i + 1);
                UiItem item = AbstractGameCanvas.createLabel(text);
                dropdownPanel.items.addElement(item);
            }
        }
        dropdownPanel.selectedIndex = selectedCell;
        dropdownPanel.init();
    }

    /**
     * Level count of the current mode, taken from the GameEngine table that belongs to that mode.
     */
    public static int getSlotCount() {
        switch (index) {
            case 1:
                return GameEngine.shapeArea.length;

            case 2:
                return GameEngine.slotType.length;

            default:
                return 0;
        }
    }

    /**
     * Orders the six accumulators of the current mode, then compares the first three against the
     * chosen row's label to set preferredSlot, rowStats and attackDir for the result screen.
     */
    private static void setupFormation() {
        for (int i = 0; i < orderBuffer.length; i++) {
            orderBuffer[i] = i;
        }

        int[] values = slotValues[index];
        // orderBuffer starts as 0 to 5, is sorted by slotValues through sortByKey and is then
        // reversed.
        GameEngine.sortByKey(orderBuffer, values, 6);
        GameEngine.reverseArray(orderBuffer, 6);
        int row = slotRows[index];
        int targetType = 0;
        int[] moveTable = null;
        switch (index) {
            case 1:
                targetType = typeOneLayout[4 * row + 0];
                moveTable = MapScreen.stageData;
                break;

            case 2:
                targetType = typeTwoLayout[4 * row + 0];
                moveTable = BowlingScreen.unitTable;
                break;

            default:
                break;
        }
        preferredSlot = 5;
        for (int i = 0; i < 3; i++) {
            // Move tables use a stride of three, and the first value of each group is compared.
            int idIndex = orderBuffer[i] * 3 + 0;
            int value = moveTable[idIndex];
            if (value == targetType) {
                preferredSlot = i;
            }
            // rowStats[i] keeps its previous value when no statTable group matches.
            for (int j = 0; j < 6; j++) {
                if (value == statTable[3 * j + 0]) {
                    rowStats[i] = j;
                    break;
                }
            }
        }

        battleState = 0;
        // An even group number for the first entry gives attackDir 1, and an odd one gives 0.
        attackDir = 1 - (rowStats[0] & 1);
        GameEngine.setCursor(GameEngine.findSlot(index, 99, attackDir));
        GameEngine.hasSubItems = false;
    }

    /**
     * Advances the result screen on key events that GameEngine.isPressed rejects: from state 0 it
     * shows a second position when the top entry matched, otherwise it ends; states 1 and 2 end
     * next.
     */
    private void handlePhase(int keysFired) {
        switch (battleState) {
            case 0: {
                // alt is 1 for row 0 and 0 for row 1, which selects the search variant 3 or 2.
                int alt = 1 - slotRows[index];
                if (!GameEngine.isPressed(keysFired)) {
                    if (preferredSlot == 0) {
                        GameEngine.setCursor(GameEngine.findSlot(index, 99, 2 + alt));
                        GameEngine.hasSubItems = false;
                        battleState = 1;
                        break;
                    }
                    battleState = 3;
                }
                break;
            }

            case 1:
                if (!GameEngine.isPressed(keysFired)) {
                    battleState = 3;
                }
                break;

            case 2:
                if (!GameEngine.isPressed(keysFired)) {
                    battleState = 3;
                }
                break;

            default:
                break;
        }

        if (battleState == 3) {
            setActiveMenu(super.mainMenu);
        }
    }

    /**
     * Draws the result screen the same way as popupPanel, over the still backdrop, adding the
     * second message only while hasSubItems is set.
     */
    private static void drawStatus() {
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        ArmyScreen.drawBattleBackground(false, true);
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        GameEngine.drawBox();
        String msg = messages[32];
        if (GameEngine.hasSubItems) {
            GameEngine.drawText(msg, messages[55]);
            return;
        }

        GameEngine.drawText(msg, null);
    }

    /**
     * Creates the game screen for the current mode, or returns null for any other mode.
     */
    public GameEngine createInitialScreen() {
        GameEngine panel = null;
        switch (index) {
            case 1:
                panel = new MapScreen();
                break;

            case 2:
                panel = new BowlingScreen();
                break;

            default:
                break;
        }

        return panel;
    }

    /**
     * After a game, records phase-3 results, saves only the records that changed and then picks
     * the next panel.
     */
    public void returnToMenu() {
        boolean unlockLevel = false;
        boolean updateScores = false;
        if (phase == 3) {
            // The first return in phase 3 sets slotFlags, which makes choiceAlt available and
            // forces the progress record to be saved.
            if (slotFlags[index] == 0) {
                updateScores = true;
                slotFlags[index] = 1;
            }

            // pausedState 1 means the level counts as done: progress advances, the level's score
            // is added to the total and the total is tried on the score table.
            if (GameEngine.pausedState == 1) {
                updateScores = true;
                slotCursor[index]++;
                slotMax[index] = Math.max(slotMax[index], slotCursor[index]);

                activeSlot = index;
                slotTotals[index] += GameEngine.levelOffset;
                int rank = insertRank(slotTotals[index]);
                unlockLevel = rank != -1;
                for (int i = 0; i < 6; i++) {
                    int idx = GameEngine.optionSlots[i];
                    // Each of the six per-game values is added to the accumulator that
                    // GameEngine.optionSlots maps it to.
                    slotValues[index][idx] += GameEngine.distanceScale(i);
                }
            }
        }

        // The base class handling runs before saving, and the panel choice below follows it.
        super.returnToMenu();
        if (unlockLevel || updateScores) {
            if (unlockLevel) {
                saveSlot(1);
            }
            if (updateScores) {
                saveSlot(2 + nameIndex);
            }
        }

        // Quitting goes to the main menu; phase 1 goes back to the level dropdown; phase 3 shows
        // the result screen once every level is done, otherwise it continues with choiceAlt.
        if (GameEngine.pausedState == 3) {
            setActiveMenu(super.mainMenu);
        } else if (phase == 1) {
            dropdownPanel.target = cellTextAlt;
            setActiveMenu(dropdownPanel);
        } else if (phase == 3 && slotCursor[index] >= getSlotCount()) {
            setupFormation();
            setActiveMenu(this.confirmPanel);
        } else if (phase == 3) {
            showScreen(choiceAlt, choicePanel);
        } else {
            setActiveMenu(super.mainMenu);
        }
    }

    /**
     * Looks for a slot for the next level, trying the other row's variant first and then variant
     * 0, and shows a popup about it when one is found.
     */
    private boolean autoAssignSlot() {
        int cursor = slotCursor[index];
        int alt = 1 - slotRows[index];
        int slotIndex = GameEngine.findSlot(index, cursor, alt);
        if (slotIndex == -1) {
            // When alt is already 0 the fallback would repeat the same search, so it returns false
            // at once.
            if (alt == 0) {
                return false;
            }
            slotIndex = GameEngine.findSlot(index, cursor, 0);
            if (slotIndex == -1) {
                return false;
            }
        }

        GameEngine.setCursor(slotIndex);
        // Dismissing the popup dispatches choiceAlt from popupPanel, and showScreen then starts
        // the game without searching again.
        this.popupPanel.back = choiceAlt;
        this.lastPanel = null;
        setActiveMenu(this.popupPanel);
        return true;
    }

    /**
     * Shows the locale's message, with an extra item when a locale link exists; selectedName is
     * what showScreen opens when messagePanel's back item is chosen.
     */
    private void showUnitName(UiItem item, UiItem backItem) {
        String link = localeUrls[localeIndex];
        String message = localeMessages[localeIndex];
        if (link != null) {
            if (moreItem == null) {
                moreItem = AbstractGameCanvas.createChoice(32, messages);
            }

            selectedName = link;

            messagePanel = createButton(message, moreItem, drawData);

            setActiveMenu(messagePanel);
            return;
        }

        setActiveMenu(createButton(message, null, drawData));
    }

    public void onLoaded() {
        introImage = null;
    }

    /**
     * Steps the intro once per call and returns true when it is finished: the image for 4000 ms,
     * then the progress bar for another 4000 ms.
     */
    public boolean tick() {
        int now = AbstractGameCanvas.nowMillis();
        // elapsed is measured before state 0 resets the start time, so the first wait starts
        // counting after the image has been painted.
        int elapsed = now - this.introStartTime;

        switch (introState) {
            case 0: {
                introState = 1;
                introImage = GameEngine.loadImage("/br");
                requestRepaintAndWait();
                introStartTime = AbstractGameCanvas.nowMillis();
                break;
            }
            case 1: {
                if (elapsed > 4000) {
                    introState = 2;
                    introStartTime = AbstractGameCanvas.nowMillis();
                }
                break;
            }
            case 2: {
                // Each tick moves the progress bar, which fills after 20 ticks.
                ticks++;
                requestRepaintAndWait();
                if (elapsed > 4000) {
                    return true;
                }
                break;
            }
            default:
                return true;
        }

        return false;
    }

    /**
     * Paints the intro stage: the image centred on white (anchor 3 is HCENTER with VCENTER), then
     * the progress bar near the bottom.
     */
    public void onFirstFrame() {
        if (introImage == null) {
            return;
        }

        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (introState) {
            case 1: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(introImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            }
            case 2: {
                // The bar spans 80 percent of the width; at width 240 it is 192 pixels, and after
                // 5 ticks 48 of them are filled.
                int total = (screenWidth * 80) / 100;
                int current = Math.min(total, (total * ticks) / 20);
                drawProgressBar(screenWidth / 2, screenHeight - 4, total, current);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a six-pixel black box, then four one-pixel lines, splitting each line into a filled
     * part up to current and an empty part after it.
     */
    public static void drawProgressBar(int cx, int y1, int total, int current) {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        int left = cx - (total + 2) / 2;
        int y = y1 - 6;
        g.setColor(0);
        g.fillRect(left - 1, y - 1, total + 2, 6);
        for (int i = 0; i < 4; i++) {
            // The filled part is drawn only once current exceeds 1, and the empty part only while
            // current is below total.
            if (current > 1) {
                g.setColor(gradientTop[i]);
                g.drawLine(left, y, left + current - 1, y);
            }
            if (current < total) {
                g.setColor(gradientBottom[i]);
                g.drawLine(left + current, y, left + total - 1, y);
            }
            y++;
        }
    }

    // rethrows checked stream exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original exception is thrown, while T is inferred
        // as RuntimeException at the call site and needs no declaration there.
        throw (T) thrown;
    }
}
