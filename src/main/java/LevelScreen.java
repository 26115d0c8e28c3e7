/*
 * Runs one level of a rotating-board colour-matching game. startLevel loads resources and builds
 * one board, or two linked boards, and setupBoard fills them with Walker units. After that, tick()
 * drives an integer state machine: units fall, groups of three or more of one palette are found
 * and held for a short delay, then scored and removed, and the emptied units are refilled.
 * updateFrame() steps unit and slot animations. paint() draws boards, units, popups, message bands
 * and the HUD. handleKey() turns keys into board rotations or state changes. The mode field picks
 * the rule tables (mode 4 runs a scripted sequence of sub-states), and save/load write the level
 * fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the units, boards, scoring and timers of the running level, and calls back into its
 * GameScreen for resources, text, sound, commands and persistence. The popup arrays, now,
 * boardChanged and the bar widths are static, so they are shared by every instance.
 */
public final class LevelScreen {

    public GameScreen game = null;
    /**
     * State code read by tick, paint and handleKey. Values 1 to 4 are the play states tested by
     * isPlayState. The other values select message, fade, clear, tutorial, result and waiting
     * phases.
     */
    public int state;
    /**
     * Selects the rule tables. Modes 0 and 4 read the campaign tables, modes 1 and 3 read the
     * per-level tables, mode 2 counts elapsed time and checks for a solved board, and mode 4 runs
     * the scripted sub-states.
     */
    public int mode;
    public int type;
    public int world;
    public int level;
    /**
     * Set by advanceLevel when this world's type raises game.unlockedLevel. handleKey reads it
     * after the clear sequence to decide which command to post before moving on.
     */
    private boolean beatRecord = false;
    public Board primaryBoard;
    public Board secondaryBoard;
    private int centerX;
    private int centerY;
    /**
     * Consumed at the start of the next tick. That tick stamps stateStart, lastTickTime and the
     * board stamp with the current clock, so time spent loading or in menus is not counted.
     */
    private boolean clockResetPending = false;
    /**
     * Either a clock stamp or one of two sentinels. -2 means no delay is running and state 4
     * should look for groups. -1 means the highlight delay has run out and state 4 should remove
     * the groups found.
     */
    public long stateStart;
    /**
     * Set by handleKey when a board turns. State 4 uses it to drop back to state 1 so the boards
     * are flushed before matching resumes.
     */
    public boolean tapPending = false;
    /**
     * True while the previous resolveMatches removed something. While it holds, assignUnitsToSlots
     * keeps matchCount, so chained clears multiply their points.
     */
    private boolean chainActive = false;
    /**
     * Set after a removal outside mode 4. It pins stateStart at -2 so that, once units have
     * settled, state 4 refills the emptied units instead of waiting for a delay.
     */
    private boolean releasePending = false;
    /**
     * True while any unit animates or the line effect runs. tick skips its game logic while this
     * is set, so rules only run on a settled board.
     */
    private boolean unitsActive = false;
    /**
     * Set by moveSelection when a unit is blocked. advanceUnits then leaves active units alone,
     * and it reports one extra unsettled pass when the lock is released.
     */
    private boolean matchLocked = false;
    /**
     * Counts up by 2 per tick in state 30. Reaching 8 takes four ticks and ends the fade.
     */
    public int fadeCounter = 0;
    public int score = 0;
    public int placedCount = 0;
    /**
     * Highest single-call bonus in mode 3. It is shown in the HUD as the best result.
     */
    public int comboScore = 0;
    /**
     * Latched by isGoalReached once the score meets the level's score goal. After that, mode 0
     * stops draining time and refills only partial colours.
     */
    private boolean goalReached = false;
    private boolean goalFlashing = false;
    private int flashTick = 0;
    private long flashStart = 0L;
    /**
     * Set by fillEmptySlots when nothing remains to top up and every unit has been removed.
     * isGoalReached needs it together with goalReached.
     */
    private boolean waveFinished = false;
    /**
     * Chain multiplier. Each group found adds one, and resolveMatches multiplies every group's
     * points by it.
     */
    public int matchCount = 0;
    /**
     * Groups are built at groupIndex in groupSizes, groupKinds and groupUnits. Six groups fit, and
     * each group holds up to twice the unit count.
     */
    public int groupIndex = 0;
    public int[] groupSizes = new int[6];
    public int[] groupKinds = new int[6];
    public Walker[][] groupUnits;
    /**
     * Largest group size from the previous detection pass, captured before the sizes are cleared.
     * A group sound plays only when a new group beats it or the board changed.
     */
    private int largestGroup = 0;
    /**
     * Time remaining on a 0 to 1000 scale. Bar widths are proportional to it, so 500 fills half
     * the bar.
     */
    private int timeLeft = 0;
    /**
     * Time just added by resolveMatches. The bar draws it as a separate animated segment, then
     * sets it back to 0.
     */
    private int timeBonus = 0;
    private int bonusStep = 0;
    private long bonusStart = 0L;
    /**
     * Cycles 0 to 5 while time is low and picks bar frames 0, 1, 2, 3, 2, 1 in turn.
     */
    private int shakeIndex = 0;
    private long lastTickTime = 0L;
    /**
     * Selection stamp. -1 means none, and checkTimeout only ends the level while it is -1.
     */
    public long selectTime = -1L;
    /**
     * Start of the current removal animation, or -1. checkTimeout moves lastTickTime forward by
     * the time elapsed since this stamp, so the clock stands still during combos.
     */
    public long comboStart = -1L;
    /**
     * Milliseconds played in mode 2, accumulated by tick except in the result states.
     */
    public long elapsedTime = 0L;
    /**
     * Off-screen copies of the background, built on the first painted frame. frameImage covers the
     * bottom 14 rows and backImage sits behind the time bar.
     */
    private Image frameImage = null;
    private Image backImage = null;
    /**
     * Fixed pool of six floating score texts shared by all instances. Kind 0 marks a free entry,
     * and popupCount is one past the highest entry in use.
     */
    private static int[] popupKinds = new int[6];
    private static int[] popupX = new int[6];
    private static int[] popupY = new int[6];
    private static int[] popupValues = new int[6];
    private static long[] popupStarts = new long[6];
    private static String[] popupTexts = new String[6];
    private static int popupCount = 0;
    /**
     * Last input or activity time. After 4000 ms of idle play, updateFrame starts a diagonal pulse
     * over the units.
     */
    private long lastInputTime = 0L;
    /**
     * pulseY is the unit diagonal (x + y) reached by the idle sweep. pulseStep is the slot
     * diagonal reached by the sweep that pulseActive runs after a game over.
     */
    private int pulseY = 0;
    private boolean pulsing = false;
    private int pulseStep = 0;
    private boolean pulseActive = false;
    public boolean needsPaint = false;
    public boolean firstFrame = false;
    public boolean hudDirty = false;
    public boolean playable = false;
    /**
     * Every unit of the level, including removed ones, which have direction 2. slotUnits and the
     * groups refer to units by index or by reference.
     */
    public Walker[] units;
    public int[] unitCounts;
    public int[] groupCounts;
    public int[][] waveGoals;
    public int[][] slotCounts;
    public int[][] slotTypes;
    public int[][][] unlockDelays;
    public int[][] timeCosts;
    public int[] waveTargets;
    public int[] startTypes;
    public int[][] scoreGoals;
    public int[] levelTimes;
    public int[] rewardPoints;
    public int[] countGoals;
    public int[][] campaignSlotCounts;
    public int[][] campaignSlotTypes;
    public int[][] allowedMasks;
    /**
     * Per world and level, the special kind whose first appearance triggers a hint command. -1
     * means none.
     */
    public int[][] hintUnits;
    private boolean hintShown = false;
    private boolean hintPending = false;
    /**
     * For each of the four special kinds (bits 1, 2, 4 and 8 map to indices 0 to 3), the index in
     * units of the special on the board, or -1 if there is none.
     */
    public int[] slotUnits = new int[4];
    public int[][][] campaignUnlockDelays = null;
    /**
     * placedCount at the moment each special kind was last cleared, or -1 if it never was.
     * canUseSlot compares against it to enforce unlock delays.
     */
    public int[] slotCooldowns = new int[4];
    /**
     * Next index nextUnit hands out. restartLevel zeroes it before restoring a snapshot.
     */
    public int unitCursor = 0;
    /**
     * Copy of game.clock taken at the start of each tick. Static, so popups and all other timing
     * in this class use one value per tick.
     */
    public static long now = 0L;
    /**
     * Set by queueUnitsOfColor when it newly highlights a unit. assignUnitsToSlots clears it
     * around each detection phase to decide whether a sound plays.
     */
    public static boolean boardChanged = false;
    /**
     * Step of the mode 4 script. 0 is the intro message, 1, 2, 4 and 5 are board exercises, 6
     * follows the last step, 10 is a failure flash, and 11 to 13 wait on posted commands.
     */
    public int subState = 0;
    private int savedSub = 0;
    private int subCounter = 0;
    private int blinkPhase = 0;
    private long blinkStart = 0L;
    private boolean waveDone = false;
    private boolean showKeyIcons = true;
    /**
     * Set during the failure replay and during step 5. While set, updateSubState turns the board
     * by itself, and handleKey ignores rotation keys in states 1, 2 and 4.
     */
    private boolean timedMode = false;
    private long timedStart = 0L;
    /**
     * Parallel arrays for the mode 4 layouts. The slot arrays give board slot indices and the
     * colour arrays give the value passed as the third startAction argument for the same unit.
     */
    private int[] step2Colors = new int[]{0, 0, 0, 1, 1};
    private int[] step2Slots = new int[]{11, 8, 6, 10, 7};
    private int[] step4Colors = new int[]{0, 0, 1, 0, 1, 1, 0, 1};
    private int[] step4Slots = new int[]{1, 3, 2, 12, 10, 11, 6, 7};
    private int[] step5Colors = new int[]{1, 1, 1, 1};
    private int[] step5Slots = new int[]{3, 10, 12, 6};
    private boolean pauseRequested = false;
    private boolean effectActive = false;
    private int effectStep = 0;
    private int effectX = 0;
    private int effectY = 0;
    private int tutorialStep = 0;
    private int clearStep = 0;
    private int waitCounter = 0;
    private long stepTimer = 0L;
    private int spawnTotal = 0;
    private int spawnDone = 0;
    /**
     * Four band heights as percentages of half the screen height, with matching fill colours.
     * drawClear steps through them to open and close the band.
     */
    private int[] effectSizes = new int[]{1, 5, 31, 100};
    private int[] effectColors = new int[]{5433087, 65535, 13434879, 16777215};
    private int messageKind;
    private int messageStep = 0;
    private String messageText = "";
    private long messageStart = 0L;
    /**
     * Time bar width and inner fill width, computed lazily from the screen width. -1 means not yet
     * computed.
     */
    public static int barWidth = -1;
    public static int barFillWidth = -1;

    public LevelScreen(GameScreen gs) {
        game = gs;
    }

    /**
     * world_level packs world times 100 plus level, so 305 gives world 3, level 5. Mode 0 takes
     * the board type from startTypes and other modes use the world number as the type. loadShared
     * adds 54 to every style number and afterwards loads three extra resources.
     */
    public final void startLevel(int world_level, int mode, boolean loadShared) {
        this.mode = mode;
        world = world_level / 100;
        level = world_level % 100;
        score = 0;
        playable = true;
        if (mode == 0) {
            type = startTypes[world];
        } else {
            type = world;
        }
        int sharedItems = 0;
        if (loadShared) {
            sharedItems = 54;
        }
        if (type == 0) {
            game.setStyle(7 + sharedItems);
            game.loadResource(13, false);
        } else if (type == 1) {
            game.setStyle(7 + sharedItems);
            game.loadResource(15, false);
        } else if (type == 2) {
            game.setStyle(7 + sharedItems);
            game.loadResource(14, false);
        } else if (type == 4) {
            game.setStyle(7 + sharedItems);
            game.loadResource(19, false);
        } else if (type == 3) {
            int layer;
            // Type 3 loads one of two extra layers: 18 for any level above 0 or for world 10,
            // otherwise 17. retryLevel reloads 17 when it returns to level 0.
            if (level > 0 || world == 10) {
                layer = 18;
            } else {
                layer = 17;
            }
            game.setStyle(10 + sharedItems + 1);
            game.loadResource(16, false);
            game.loadResource(layer, false);
        } else if (type == 5) {
            game.setStyle(7 + sharedItems);
            game.loadResource(20, false);
        } else if (type == 6) {
            game.setStyle(13 + sharedItems);
            game.loadResource(21, false);
        } else if (type == 7) {
            game.setStyle(0 + sharedItems);
            game.loadResource(-1, false);
        }
        if (loadShared) {
            game.loadResource(22, false);
            game.loadResource(23, false);
            game.loadResource(0, false);
        }
        // Both boards are centred on the screen. Type 6 adds a second board of type 8, and the two
        // are linked to each other through partner.
        primaryBoard = new Board(this, type);
        centerX = GameBase.screenWidth >> 1;
        centerY = (GameBase.screenHeight >> 1) - 0;
        primaryBoard.setPosition(centerX, centerY);
        if (type == 6) {
            secondaryBoard = new Board(this, 8);
            secondaryBoard.setPosition(centerX, centerY);
            primaryBoard.partner = secondaryBoard;
            secondaryBoard.partner = primaryBoard;
        } else {
            secondaryBoard = null;
        }
    }

    /**
     * Rebuilds the level after a stored snapshot is brought back, then re-enters whatever phase
     * the restored state code names. Units from unitCursor to the end are marked removed and
     * refilled: fillEmptySlots once the goal is reached, otherwise spreadUnits.
     */
    public final void restartLevel() {
        applyTypeFrames(type);
        firstFrame = true;
        for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            slotUnits[slotIndex] = -1;
            slotCooldowns[slotIndex] = -1;
        }
        unitCursor = 0;
        game.restoreSnapshot();
        // The refill is skipped in mode 4 and in the intro and fade states, which rebuild the
        // board themselves.
        if (mode != 4 && state != 37 && state != 31 && state != 28 && state != 29 && state != 30
                && unitCursor < units.length) {
            for (int slotIndex = unitCursor; slotIndex < units.length; ++slotIndex) {
                units[slotIndex].direction = 2;
            }
            if (!goalReached) {
                spreadUnits();
            } else {
                fillEmptySlots();
            }
        }
        // A campaign level restored with its goal already met and an empty cursor skips straight
        // to the next wave.
        if (mode == 0 && goalReached && unitCursor == 0) {
            advanceLevel();
        }
        // -1 lets the first play tick resolve matches at once instead of waiting for a fresh
        // delay.
        stateStart = -1L;
        clockResetPending = true;
        lastTickTime = game.clock;
        groupIndex = 0;
        needsPaint = true;
        chainActive = false;
        releasePending = false;
        pulsing = false;
        pulseActive = false;
        pulseStep = 0;
        lastInputTime = game.clock;
        if (mode == 4) {
            setSubState(subState);
        }
        if (state == 33) {
            startClear();
        }
        if (state == 35) {
            game.postCommand(117, 0, null);
        }
        if (state == 36) {
            game.postCommand(119, hintUnits[world][level], null);
        }
        // State 37 is turned into the normal intro message state 31 on restore.
        if (state == 37 || state == 31) {
            setMessage(0);
            state = 31;
        }
        if (state == 41) {
            setMessage(5);
        }
        if (state == 17) {
            enterResultScreen();
        }
        if (state == 42) {
            resumeWaiting();
        }
    }

    /**
     * Hands out units in array order. Each call advances the cursor, so more calls than
     * units.length since the last reset would index past the array.
     */
    public final Walker nextUnit() {
        Walker unit = units[unitCursor];
        ++unitCursor;
        return unit;
    }

    /**
     * Board types above 5 use frame type - 2 (6 gives 4, 7 gives 5); types 0 to 5 use their own
     * number. The same frame is set on the three frame sprites.
     */
    private void applyTypeFrames(int type_i) {
        int frame = type_i > 5 ? type_i - 2 : type_i;
        loadSprite(97).setFrame(0 + frame);
        loadSprite(100).setFrame(0 + frame);
        loadSprite(98).setFrame(0 + frame);
    }

    /**
     * Modes 0 and 4 index the campaign table by level directly. Mode 1 uses level - 1. Other modes
     * clamp level - 1 to 7, so level 12 in mode 3 reads column 7.
     */
    private int slotCountFor(int level_i) {
        return mode == 0 || mode == 4 ? campaignSlotCounts[world][level_i] : (mode == 1 ? slotCounts[world][level_i - 1] : slotCounts[world][level_i - 1 >= 8 ? 7 : level_i - 1]);
    }

    private int slotTypeFor(int level_i) {
        return mode == 0 || mode == 4 ? campaignSlotTypes[world][level_i] : (mode == 1 ? slotTypes[world][level_i - 1] : slotTypes[world][level_i - 1 >= 8 ? 7 : level_i - 1]);
    }

    /**
     * Returns to state 1 with stateStart at -2, so no highlight delay runs, and restamps the
     * clocks.
     */
    public final void markStarted() {
        state = 1;
        stateStart = -2L;
        lastTickTime = now;
        selectTime = -1L;
        primaryBoard.stamp = now;
    }

    /**
     * Clears both boards and every per-level counter, then creates a fresh unit array sized by
     * unitCounts in mode 2 or by slotCountFor otherwise. It then branches into the mode's opening
     * phase.
     */
    public final void setupBoard() {
        applyTypeFrames(type);
        primaryBoard.reset();
        if (secondaryBoard != null) {
            secondaryBoard.reset();
        }
        firstFrame = true;
        hintShown = false;
        unitsActive = false;
        placedCount = 0;
        comboScore = 0;
        effectActive = false;
        pauseRequested = false;
        primaryBoard.clear();
        if (secondaryBoard != null) {
            secondaryBoard.clear();
        }
        // groupUnits gets twice the unit count per group so queueUnit has room even when the same
        // units show up in several passes.
        int unitCount = mode == 2 ? unitCounts[world] : slotCountFor(level);
        units = new Walker[unitCount];
        groupUnits = new Walker[6][unitCount * 2];
        groupIndex = 0;
        matchCount = 0;
        for (int slot = 0; slot < 4; ++slot) {
            slotUnits[slot] = -1;
            slotCooldowns[slot] = -1;
        }
        for (int i = 0; i < unitCount; ++i) {
            units[i] = new Walker(this);
            if (mode == 2) {
                // Mode 2 deals units out evenly to groups by integer division. With 12 units and 3
                // groups, units 0 to 3 go to group 0, units 4 to 7 to group 1, and units 8 to 11
                // to group 2.
                int group = i / (unitCount / groupCounts[world]);
                Slot slot;
                if ((slot = primaryBoard.slotAt(group)) != null) {
                    units[i].startAction(slot, 0, group);
                    units[i].setState(3, -1);
                    unitsActive = true;
                    slot.reserve(units[i]);
                }
            } else {
                // Outside mode 2, units start removed (direction 2) and are placed later by
                // buildSlots or a refill.
                units[i].direction = 2;
            }
        }
        if (mode == 0) {
            // The first campaign start, while game.musicOn is still false, goes to state 37 and
            // posts a command. The flag is then set and saved, so this happens only once per save.
            if (!game.musicOn) {
                state = 37;
                game.postCommand(121, 0, null);
                game.musicOn = true;
                game.saveToStore(RollGameScreen.getSaveName());
            } else {
                goalReached = false;
                goalFlashing = false;
                waveFinished = false;
                timeLeft = 1000;
                state = 31;
                setMessage(0);
            }
            clockResetPending = true;
        } else if (mode == 4) {
            enterTimedLevel();
        } else if (mode != 2) {
            buildSlots();
            timeLeft = 1000;
            stateStart = game.clock;
            state = 2;
            clockResetPending = true;
            // The first run of mode 1 and the first run of mode 3 each pause in state 42 behind a
            // posted command. Each flag is saved immediately so the pause happens once.
            if (mode == 1 && !game.tutorialDone) {
                state = 42;
                game.tutorialDone = true;
                game.saveToStore(RollGameScreen.getSaveName());
                game.postCommand(130, 0, null);
            }
            if (mode == 3 && !game.bonusUnlocked) {
                state = 42;
                game.bonusUnlocked = true;
                game.saveToStore(RollGameScreen.getSaveName());
                game.postCommand(131, 0, null);
            }
        } else {
            // Mode 2 starts from a settled board. advanceUnits in fast mode is repeated until it
            // reports that nothing moved, then the level waits in state 18.
            do {
            } while (!advanceUnits(true, false));
            state = 18;
            primaryBoard.setPhase(-1);
            stateStart = game.clock;
            elapsedTime = 0L;
            clockResetPending = true;
        }
        needsPaint = true;
        releasePending = false;
        comboStart = -1L;
        pulsing = false;
        pulseActive = false;
        pulseStep = 0;
        lastInputTime = game.clock;
    }

    /**
     * Builds cumulative per-colour counts, then fills the removed units. With 12 slots and 3
     * colours the array becomes 4, 8, 12. matchCount is zeroed afterwards, so the fill starts a
     * new chain.
     */
    private void buildSlots() {
        int[] targets = new int[this.slotTypeFor(level)];
        for (int i = 0; i < targets.length; ++i) {
            targets[i] = this.slotCountFor(level) / this.slotTypeFor(level);
            if (i > 0) {
                targets[i] += targets[i - 1];
            }
        }
        this.assignSlotTargets(targets);
        this.matchCount = 0;
    }

    /**
     * Called from state 20. It returns to state 2 with the clocks restamped on the next tick and
     * no delay pending.
     */
    private void resetTimers() {
        clockResetPending = true;
        state = 2;
        stateStart = -2L;
    }

    /**
     * Only event 0 (a key code) is handled. Other events are ignored.
     */
    public final void handleCommand(int event, int parm) {
        switch (event) {
            case 0:
                this.handleKey(parm);
                break;
            default:
                break;
        }
    }

    private boolean isPlayState() {
        return state == 1 || state == 2 || state == 3 || state == 4;
    }

    /**
     * Runs once per frame, separately from tick. It advances the idle and game-over sweeps,
     * expires popups, steps every unit and slot animation, and recomputes unitsActive, which gates
     * tick's game logic.
     */
    public final void updateFrame() {
        int i;
        int diagonal;
        int lowest;
        // After 4000 ms without input, a play state starts the idle sweep. Any other state just
        // restarts the idle timer.
        if (!pulsing && now - lastInputTime > 4000L) {
            if (isPlayState()) {
                pulsing = true;
                pulseY = 0;
            } else {
                lastInputTime = now;
                pulsing = false;
            }
        }
        // Kind 1 and 2 popups expire 1000 ms after they were pushed.
        for (i = 0; i < popupCount; ++i) {
            switch (popupKinds[i]) {
                case 1:
                case 2:
                    if (now - popupStarts[i] > 1000L) {
                        removePopup(i);
                    }
                    break;
                default:
                    break;
            }
        }
        if (pulsing) {
            // Each frame the sweep moves to the next larger diagonal x + y among present units,
            // with 10000 as the empty result. For units on diagonals 40, 55 and 70 it visits 40,
            // 55 and 70, then ends and resets the idle timer.
            lowest = 10000;
            for (i = 0; i < units.length; ++i) {
                if (units[i].direction != 2 && (diagonal = units[i].getX() + units[i].getY()) > pulseY && diagonal < lowest) {
                    lowest = diagonal;
                }
            }
            pulseY = lowest;
            if (pulseY == 10000) {
                pulsing = false;
                pulseY = 0;
                lastInputTime = now;
            } else {
                for (i = 0; i < units.length; ++i) {
                    if (units[i].direction != 2 && (diagonal = units[i].getX() + units[i].getY()) == pulseY &&
                            (units[i].kind == 0 || units[i].kind == 101)) {
                        units[i].setState(1, 0);
                    }
                }
            }
        }
        // Same diagonal sweep over usable slots of both boards, marking each slot reached.
        // checkTimeout starts it when the level is lost.
        if (pulseActive) {
            lowest = 10000;
            Slot[] slots = primaryBoard.slots;
            for (i = 0; i < slots.length; ++i) {
                if (slots[i].type != -1 && slots[i].type != -2 && primaryBoard.isUsable(slots[i]) && (diagonal = slots[i].offsetX(false) + slots[i].offsetY(false)) > pulseStep && diagonal < lowest) {
                    lowest = diagonal;
                }
            }
            if (secondaryBoard != null) {
                Slot[] otherSlots = secondaryBoard.slots;
                for (i = 0; i < otherSlots.length; ++i) {
                    if (otherSlots[i].type != -1 && otherSlots[i].type != -2 && secondaryBoard.isUsable(otherSlots[i]) && (diagonal = otherSlots[i].offsetX(false) + otherSlots[i].offsetY(false)) > pulseStep && diagonal < lowest) {
                        lowest = diagonal;
                    }
                }
            }
            pulseStep = lowest;
            if (pulseStep == 10000) {
                pulseActive = false;
                pulseStep = 0;
            } else {
                slots = primaryBoard.slots;
                for (i = 0; i < slots.length; ++i) {
                    if (slots[i].type != -1 && slots[i].type != -2 && primaryBoard.isUsable(slots[i]) && (diagonal = slots[i].offsetX(false) + slots[i].offsetY(false)) == pulseStep) {
                        slots[i].setMark(1);
                    }
                }
                if (secondaryBoard != null) {
                    Slot[] otherSlots = secondaryBoard.slots;
                    for (i = 0; i < otherSlots.length; ++i) {
                        if (otherSlots[i].type != -1 && otherSlots[i].type != -2 && secondaryBoard.isUsable(otherSlots[i]) && (diagonal = otherSlots[i].offsetX(false) + otherSlots[i].offsetY(false)) == pulseStep) {
                            otherSlots[i].setMark(1);
                        }
                    }
                }
            }
        }
        boolean anyMoving = false;
        for (i = 0; i < units.length; ++i) {
            if (units[i].tickState(false)) {
                anyMoving = true;
            }
        }
        // The kind-4 special (slotUnits[2]) finishes its tile move when its action 7 reaches step
        // 3.
        if (slotUnits[2] != -1) {
            int actor = slotUnits[2];
            if (units[actor].actionState == 7 && units[actor].stepCounter == 3) {
                units[actor].tile.finishMove();
            }
        }
        if (effectActive) {
            this.updateEffect();
        }
        // When nothing moves any more, comboStart is cleared so checkTimeout drains time again.
        unitsActive = anyMoving || effectActive;
        if (!unitsActive && comboStart != -1L) {
            comboStart = -1L;
        }
        Slot[] slots = primaryBoard.slots;
        for (i = 0; i < slots.length; ++i) {
            slots[i].update();
        }
        if (secondaryBoard != null) {
            Slot[] otherSlots = secondaryBoard.slots;
            for (i = 0; i < otherSlots.length; ++i) {
                otherSlots[i].update();
            }
        }
    }

    /**
     * One game-logic step per frame. It refreshes the static clock, handles the timed intro, fade,
     * message, clear and tutorial phases, then runs the play-state switch only once no unit is
     * animating.
     */
    public final void tick() {
        now = game.clock;
        // A pending reset moves all timers to now, so waiting before this tick costs no time.
        if (clockResetPending) {
            stateStart = now;
            lastTickTime = now;
            selectTime = -1L;
            primaryBoard.stamp = now;
            clockResetPending = false;
        }
        if (mode == 2) {
            // Mode 2 counts time in every state except the result and solved states 18, 19, 22 and
            // 23.
            if (state != 18 && state != 19 && state != 22 && state != 23) {
                elapsedTime += now - lastTickTime;
            }
            lastTickTime = now;
        }
        if (isScoringMode() && isPlayState()) {
            this.checkTimeout();
        }
        try {
            // Transition after the intro of level 1: wait 1000 ms in 28, fade in 30 by 2 per tick
            // up to 8, wait 1000 ms in 29, then build the wave in 32.
            if (state == 28) {
                if (now - stateStart > 1000L) {
                    fadeCounter = 0;
                    state = 30;
                }
                return;
            }
            if (state == 30) {
                fadeCounter += 2;
                if (fadeCounter >= 8) {
                    state = 29;
                    stateStart = now;
                    if (type == 3 && level == 1) {
                        game.loadResource(18, true);
                        return;
                    }
                }
                return;
            }
            if (state == 29) {
                if (now - stateStart > 1000L) {
                    fadeCounter = 0;
                    state = 32;
                }
                return;
            }
            if (state == 31 || state == 41) {
                updateMessage();
                return;
            }
            if (state == 32) {
                finishWave();
                return;
            }
            // The clear and tutorial sequences do not return here, so popups and the rest of the
            // tick still run behind them.
            if (state == 33) {
                updateClear();
            }
            if (state == 34) {
                updateTutorial();
            }
            if (this.isPlayState()) {
                // Highlight delay before found groups are removed: 500 ms, or 800 ms in mode 4
                // step 5. A pending release keeps the timer parked at -2. Otherwise it turns to -1
                // once the delay passes.
                int delay = 500;
                if (mode == 4 && subState == 5) {
                    delay = 800;
                }
                if (releasePending) {
                    stateStart = -2L;
                } else if (stateStart != -2L && now - stateStart > delay) {
                    stateStart = -1L;
                }
            } else if (state == 18) {
                // One second after entering state 18, a one-time command may be shown, guarded by
                // a saved game flag. Otherwise the level moves to result state 19.
                if (now - stateStart > 1000L) {
                    if (!game.cheatUsed && playable) {
                        game.cheatUsed = true;
                        game.saveToStore(RollGameScreen.getSaveName());
                        game.postCommand(125, 0, null);
                        state = 17;
                    } else if (world == 6 && !game.finished && playable) {
                        game.finished = true;
                        game.saveToStore(RollGameScreen.getSaveName());
                        game.postCommand(126, 0, null);
                        state = 17;
                    } else {
                        stateStart = -2L;
                        state = 19;
                    }
                }
            } else {
                if (state == 22) {
                    if (now - stateStart > 1000L) {
                        setMessage(6);
                        state = 23;
                    }
                    return;
                }
                if (state == 20 || state == 23) {
                    updateMessage();
                }
            }
            if (state == 24) {
                updateMessage();
                return;
            }
            // No rule runs while units animate or a pause is requested, so detection always sees
            // settled positions.
            if (unitsActive || pauseRequested) {
                return;
            }
            // A hint queued by assignSlotTargets is shown only here, once the board is idle.
            if (hintPending) {
                hintPending = false;
                state = 36;
                game.postCommand(119, hintUnits[world][level], null);
                return;
            }
            if (mode == 4 && !waveDone && this.updateSubState()) {
                return;
            }
            // Play states: 1 flushes the boards, 2 lets units fall until settled, 3 falls and
            // flushes after a turn, 4 checks goals, then detects or removes groups, and 19
            // reshuffles colours on the result screen.
            switch (state) {
                case 1:
                    this.flushBoards();
                    return;
                case 2:
                    lastInputTime = now;
                    pulsing = false;
                    // A settled board moves to state 4 for evaluation. Mode 4 may instead hand
                    // control to its script.
                    if (this.advanceUnits(false, false)) {
                        if (mode == 4 && waveDone) {
                            this.updateSubState();
                            return;
                        }
                        // In step 5's demonstration, each settle bumps subCounter (up to 5).
                        // updateSubState turns the board again on even values.
                        if (mode == 4 && subState == 5 && timedMode && subCounter < 5) {
                            ++subCounter;
                            this.updateSubState();
                            return;
                        }
                        state = 4;
                        if (releasePending) {
                            stateStart = -2L;
                            return;
                        }
                    }
                    return;
                case 3: {
                    lastInputTime = now;
                    pulsing = false;
                    this.advanceUnits(false, false);
                    this.flushBoards();
                    tapPending = false;
                    return;
                }
                case 4:
                    lastInputTime = now;
                    pulsing = false;
                    if (mode == 2) {
                        if (this.tryCompleteWave()) {
                            return;
                        }
                        state = 1;
                        return;
                    }
                    if (mode == 0 && this.isGoalReached()) {
                        this.advanceLevel();
                        return;
                    }
                    if (mode == 1 && this.isWaveTargetMet()) {
                        this.advanceLevel();
                        return;
                    }
                    if (mode == 3 && this.isExtraGoalMet()) {
                        this.advanceLevel();
                        return;
                    }
                    // With stateStart -2, this is a detection pass. If a chain was running and
                    // nothing new matched, or a release is pending, the pass either removes again
                    // or refills before units fall. Otherwise it starts the highlight delay.
                    if (stateStart == -2L) {
                        boolean found = this.assignUnitsToSlots(true);
                        if (chainActive && !found || releasePending) {
                            if (found) {
                                chainActive = this.resolveMatches();
                                if (!chainActive) {
                                    releasePending = false;
                                }
                            } else if (mode == 0 && goalReached) {
                                this.fillEmptySlots();
                                releasePending = false;
                            } else {
                                this.spreadUnits();
                                releasePending = false;
                            }
                            state = 2;
                            return;
                        }
                        stateStart = now;
                        releasePending = false;
                        state = 2;
                        return;
                    }
                    // A turn during the highlight delay cancels it. State 1 flushes the boards and
                    // detection starts over.
                    if (tapPending) {
                        if (selectTime != -1L) {
                            selectTime = -1L;
                        }
                        state = 1;
                        lastInputTime = now;
                        stateStart = -2L;
                        tapPending = false;
                        return;
                    }
                    // The delay has run out, so the highlighted groups are removed. A removal
                    // outside mode 4 sets releasePending so the next detection pass refills.
                    if (stateStart == -1L) {
                        stateStart = -2L;
                        chainActive = this.resolveMatches();
                        if (chainActive) {
                            if (mode == 4) {
                                // In step 4, a removal before four units are cleared counts as a
                                // failure and replays the step. Any other removal in mode 4
                                // completes the step.
                                if (subState == 4 && placedCount < 4) {
                                    this.setSubState(10);
                                } else {
                                    waveDone = true;
                                }
                            } else {
                                releasePending = true;
                            }
                            state = 2;
                            return;
                        }
                        if (mode == 4) {
                            // A turn that clears nothing in steps 1, 2 or 4 also fails the step.
                            // break leaves the switch without setting state 1.
                            if (subState != 1 && subState != 4 && subState != 2) {
                                break;
                            }
                            this.setSubState(10);
                            break;
                        }
                        releasePending = false;
                        if (selectTime != -1L) {
                            selectTime = -1L;
                        }
                        state = 1;
                    }
                    return;
                case 19:
                    lastInputTime = now;
                    this.flushBoards();
                    this.swapUnitColors();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both boards are flushed with the same true argument.
     */
    private void flushBoards() {
        if (primaryBoard != null) {
            primaryBoard.flush(true);
        }
        if (secondaryBoard != null) {
            secondaryBoard.flush(true);
        }
    }

    /**
     * Swaps the palettes of two units at indices from GameScreen.randomInt(unitCounts[world]).
     * When both draws agree, nothing changes.
     */
    private void swapUnitColors() {
        int count = unitCounts[world];
        int first = GameScreen.randomInt(count);
        int second = GameScreen.randomInt(count);
        int palette = units[first].palette;
        units[first].palette = units[second].palette;
        units[second].palette = palette;
    }

    /**
     * Positions are taken relative to a rotation: a unit's column is offset + from_y, wrapped once
     * at the board width. With width 8, offset 6 and from_y 3 the column is 9 - 8 = 1. Because
     * only one width is subtracted, offset + from_y must stay below twice the width.
     */
    public final void moveSelection(int from_x, int from_y, int axis, int piece_type) {
        int actor;
        int column;
        int slotType;
        // With a nonzero axis, units at column 2 are only flagged: done becomes true when the
        // piece type and the tile type are both 1 or both 2, and false otherwise.
        if (axis != 0) {
            for (actor = 0; actor < units.length; ++actor) {
                column = units[actor].tile.offset;
                slotType = units[actor].tile.type;
                int pos;
                if ((pos = column + from_y) >= primaryBoard.width) {
                    pos -= primaryBoard.width;
                }
                if (pos == 2) {
                    if (piece_type == 2 && slotType == 2 || piece_type == 1 && slotType == 1) {
                        units[actor].done = true;
                    } else {
                        units[actor].done = false;
                    }
                }
            }
            return;
        }
        boolean found = false;
        // The first unit on a type-4 tile at column 1, or any unit on a type-5 tile, becomes
        // blocked and sets matchLocked.
        for (actor = 0; actor < units.length; ++actor) {
            column = units[actor].tile.offset;
            if ((slotType = units[actor].tile.type) == 4) {
                int pos;
                if ((pos = column + from_y) >= primaryBoard.width) {
                    pos -= primaryBoard.width;
                }
                if (pos == 1) {
                    found = true;
                    units[actor].blocked = true;
                    matchLocked = true;
                    break;
                }
            } else if (slotType == 5) {
                found = true;
                units[actor].blocked = true;
                matchLocked = true;
                break;
            }
        }
        if (found) {
            for (actor = 0; actor < units.length; ++actor) {
                column = units[actor].tile.offset;
                slotType = units[actor].tile.type;
                int pos;
                if ((pos = column + from_y) >= primaryBoard.width) {
                    pos -= primaryBoard.width;
                }
                if (pos == 1) {
                    // Only when such a blocker exists do units at column 1 move. Same-type tiles
                    // shift forward, and tiles of the other type (1 against 2) shift back.
                    if (piece_type == 2 && slotType == 2 || piece_type == 1 && slotType == 1) {
                        units[actor].tile.shiftForward(from_x, from_y, axis);
                    }
                    if (piece_type == 2 && slotType == 1 || piece_type == 1 && slotType == 2) {
                        units[actor].tile.shiftBack(from_x, from_y, axis);
                    }
                }
            }
        }
    }

    /**
     * One falling pass. fast and preview are forwarded to the units. Returns true only when no
     * unit moved or needs to move. preview computes targets and marks, then undoes the planned
     * moves.
     */
    public final boolean advanceUnits(boolean fast, boolean preview) {
        boolean settled = true;
        int[] order = new int[units.length];
        int i;
        for (i = 0; i < units.length; ++i) {
            order[i] = i;
        }
        // lower units are handled first
        for (i = 0; i < order.length - 1; ++i) {
            // Bubble sort by tile.offsetY(true), largest first. Only adjacent pairs where both
            // units are present are swapped, so removed units stay in place.
            for (int j = 0; j < order.length - 1 - i; ++j) {
                if (units[order[j]].direction != 2 && units[order[j + 1]].direction != 2 && units[order[j]].tile.offsetY(true) < units[order[j + 1]].tile.offsetY(true)) {
                    int swap = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = swap;
                }
            }
        }
        for (i = 0; i < units.length; ++i) {
            int idx = order[i];
            // Active units stay put while matchLocked is set. Otherwise the flag is cleared and
            // the unit is handled normally.
            if (units[idx].active) {
                if (matchLocked) {
                    continue;
                }
                units[idx].active = false;
            }
            Walker unit;
            // A unit at rest looks for a free target. moveState 2 means a target is chosen but not
            // yet claimed. In preview, marks 2 and 3 on the target turn showTarget on or off.
            if ((unit = units[idx]).direction != 2 && unit.moveState == 0) {
                if ((unit.target = unit.tile.findTarget()) != null) {
                    if (preview) {
                        if (unit.target.mark == 2) {
                            unit.showTarget = true;
                        } else if (unit.target.mark == 3) {
                            unit.showTarget = false;
                        }
                        unit.moveState = 2;
                    } else {
                        unit.showTarget = false;
                        unit.moveState = 2;
                    }
                } else {
                    unit.showTarget = false;
                    if (preview) {
                        unit.moveState = 0;
                    }
                }
            }
            // moveState 1 units step their move. A nonzero result means still moving. Zero means
            // arrived, and --i repeats this position so the unit can pick its next target in the
            // same pass.
            if (!preview && unit.moveState == 1) {
                if (unit.updateMove(fast) != 0) {
                    settled = false;
                } else {
                    if (unit.kind == 2) {
                        unit.isPaused = true;
                    }
                    --i;
                }
            }
        }
        if (!preview) {
            boolean moved = false;
            for (i = 0; i < units.length; ++i) {
                int idx = order[i];
                Walker unit;
                // Moves are claimed in sort order. The old tile is released before the target is
                // reserved, so a unit lower down frees its tile before one above claims it.
                if ((unit = units[idx]).moveState == 2) {
                    unit.tile.release(unit);
                    unit.target.reserve(unit);
                    unit.moveTo(unit.target);
                    settled = false;
                    unit.moveState = 1;
                    moved = true;
                } else if (unit.moveState == 0 && unit.blocked) {
                    unit.blocked = false;
                }
            }
            // After any move outside mode 2, groups are detected again so highlights follow the
            // new positions.
            if (moved && mode != 2) {
                this.assignUnitsToSlots(false);
            }
            // Releasing the lock reports one more unsettled pass, so the units skipped while
            // locked are handled before the board counts as settled.
            if (settled && matchLocked) {
                matchLocked = false;
                settled = false;
            }
        } else {
            // Preview undoes every planned move: target marks 2 and 3 go back to -1 and 0, the
            // unit's own tile mark to 0, and moveState to 0.
            for (i = 0; i < units.length; ++i) {
                int idx = order[i];
                Walker unit;
                if ((unit = units[idx]).direction != 2 && unit.moveState == 2) {
                    if (unit.target != null) {
                        if (unit.target.mark == 2) {
                            unit.target.mark = -1;
                        } else if (unit.target.mark == 3) {
                            unit.target.mark = 0;
                        }
                    }
                    unit.tile.mark = 0;
                    unit.moveState = 0;
                }
            }
        }
        return settled;
    }

    /**
     * Rebuilds the match groups from scratch and returns true when any group was found. fromTimer
     * is true only for the detection pass that comes from the play-state timer, which also lets
     * kind-4 specials spend a life.
     */
    private boolean assignUnitsToSlots(boolean fromTimer) {
        boolean found = false;
        boardChanged = false;
        // matchCount carries over while chainActive, so a chained removal keeps raising the
        // multiplier.
        if (!chainActive) {
            matchCount = 0;
        }
        groupIndex = 0;
        largestGroup = 0;
        int i;
        // Before the sizes are zeroed, the largest size from the last pass is kept in
        // largestGroup.
        for (i = 0; i < 6; ++i) {
            if (groupSizes[i] > largestGroup) {
                largestGroup = groupSizes[i];
            }
            groupSizes[i] = 0;
        }
        for (i = 0; i < units.length; ++i) {
            units[i].dirty = false;
        }
        for (i = 0; i < primaryBoard.slots.length; ++i) {
            primaryBoard.slots[i].visited = false;
        }
        for (i = 0; i < units.length; ++i) {
            if (units[i].direction != 2) {
                // A paused kind-4 unit on a movable tile loses one life, starts action 7 and
                // starts the combo clock, so the time drain pauses.
                if (fromTimer && units[i].kind == 4 && units[i].isPaused && units[i].actionState != 7 && units[i].tile.canMove()) {
                    --units[i].lives;
                    units[i].setState(7, -1);
                    if (comboStart == -1L) {
                        comboStart = now;
                    }
                }
                if (units[i].kind == 1 && units[i].direction == 1) {
                    units[i].direction = 3;
                }
            }
        }
        int keyUnit;
        // The kind-8 special forms its own group when countMatched reports neighbours. It turns
        // highlighted (state 5, direction 1) when it matches and back (state 6, direction 0) when
        // it stops.
        if ((keyUnit = slotUnits[3]) != -1 && units[keyUnit].isPaused) {
            int matched;
            if ((matched = units[keyUnit].tile.countMatched()) > 0) {
                this.queueUnit(units[keyUnit]);
                ++groupIndex;
                ++matchCount;
                found = true;
                if (boardChanged) {
                    if (matched == 0) {
                        GameScreen.playSound(-1);
                    } else if (matched == 1) {
                        GameScreen.playSound(-1);
                    } else if (matched >= 2) {
                        GameScreen.playSound(-1);
                    }
                }
                if (units[keyUnit].direction != 1) {
                    units[keyUnit].setState(5, 0);
                    units[keyUnit].direction = 1;
                }
            } else if (units[keyUnit].direction == 1) {
                units[keyUnit].setState(6, 0);
                units[keyUnit].direction = 0;
            }
        }
        boardChanged = false;
        for (i = 0; i < units.length; ++i) {
            // Each present, not yet grouped unit of kind 0 or 2 whose countAt(palette, true)
            // reaches 3 opens a group. The group size is read back from groupSizes after the call.
            if (!units[i].dirty && units[i].direction != 2 && (units[i].kind == 0 || units[i].kind == 2) && units[i].tile.countAt(units[i].palette, true) >= 3) {
                ++matchCount;
                int size = groupSizes[groupIndex];
                groupKinds[groupIndex] = 0;
                ++groupIndex;
                found = true;
                // A sound plays only when something was newly highlighted or the group is bigger
                // than any in the previous pass, so a group that stays the same does not replay
                // its sound.
                if (boardChanged || size > largestGroup) {
                    if (size == 3) {
                        GameScreen.playSound(-1);
                    } else if (size == 4) {
                        GameScreen.playSound(-1);
                    } else if (size >= 5) {
                        GameScreen.playSound(-1);
                    }
                }
            }
        }
        int bombUnit;
        // A kind-1 special left at direction 3 goes back to direction 0 with state 6.
        if ((bombUnit = slotUnits[0]) != -1 && units[bombUnit].direction == 3) {
            units[bombUnit].direction = 0;
            units[bombUnit].setState(6, 0);
        }
        return found;
    }

    /**
     * Adds every present, ungrouped kind-0 unit of the given palette to the current group and
     * highlights it. dirty keeps a unit from being added twice in one pass.
     */
    public final void queueUnitsOfColor(int color) {
        for (int u = 0; u < units.length; ++u) {
            if (!units[u].dirty && units[u].kind == 0 && units[u].palette == color && units[u].direction != 2) {
                queueUnit(units[u]);
                if (units[u].direction != 1) {
                    boardChanged = true;
                    units[u].setState(5, 0);
                    units[u].direction = 1;
                }
                units[u].dirty = true;
            }
        }
    }

    /**
     * Adds the unit to the group at groupIndex unless it is already there. The linear scan keeps
     * each group free of duplicates.
     */
    public final void queueUnit(Walker unit) {
        for (int i = 0; i < groupSizes[groupIndex]; ++i) {
            if (groupUnits[groupIndex][i] == unit) {
                return;
            }
        }
        groupUnits[groupIndex][groupSizes[groupIndex]] = unit;
        ++groupSizes[groupIndex];
    }

    /**
     * Specials are offered only when this returns true, so at most one special is on the board at
     * a time.
     */
    private boolean allSlotsFree() {
        boolean free = true;
        for (int i = 0; i < 4; ++i) {
            if (slotUnits[i] != -1) {
                free = false;
                break;
            }
        }
        return free;
    }

    /**
     * Says whether a special kind may appear, from how many units were cleared since that kind was
     * last cleared. In mode 0 with cooldown 20 and delay 15, it becomes available when placedCount
     * reaches 35. A delay of -1 disables the kind in mode 0.
     */
    private boolean canUseSlot(int slot_id) {
        if (mode == 0) {
            if (campaignUnlockDelays[world][level][slot_id] == -1) {
                return false;
            }
            if ((slotCooldowns[slot_id] == -1) || ((placedCount - slotCooldowns[slot_id]) >= (campaignUnlockDelays[world][level][slot_id]))) {
                return true;
            }
            return false;
        }
        if (mode == 1) {
            if (slotCooldowns[slot_id] != -1 &&
                    placedCount - slotCooldowns[slot_id] < unlockDelays[world][level - 1][slot_id]) {
                return false;
            }
            return true;
        }
        if (mode == 3) {
            int amt = 0;
            // Mode 3 levels past 8 take the level-8 delay plus 3 per extra level. Level 11 adds 3
            // * 3 = 9.
            if (level - 1 < 8) {
                amt = unlockDelays[world][level - 1][slot_id];
            } else {
                amt += unlockDelays[world][8 - 1][slot_id];
                amt += 3 * ((level - 1) - 8 + 1);
            }
            if (slotCooldowns[slot_id] != -1) {
                if (placedCount - slotCooldowns[slot_id] < amt) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fills every removed unit with a new colour, or with one special. The colour variety grows
     * with the number of free units: with more than two colours, fewer than 4 free units get one
     * colour, 4 to 6 get two, and 7 or more get three.
     */
    private void assignSlotTargets(int[] targets) {
        boolean specialPlaced = false;
        int free = 0;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].direction == 2) {
                free++;
            }
        }
        int colorCount = slotTypeFor(level);
        int uniqueCount = 1;
        if (colorCount <= 2) {
            uniqueCount = colorCount;
        } else if (free >= 4 && free <= 6) {
            uniqueCount = 2;
        } else if (free >= 7) {
            uniqueCount = 3;
        }

        int[] colorChoices = new int[uniqueCount];
        for (int i = 0; i < colorChoices.length; ++i) {
            // Draws distinct colours by retrying until a value differs from the earlier ones.
            // uniqueCount never exceeds colorCount, so the loop can finish.
            while (true) {
                colorChoices[i] = GameScreen.randomInt(colorCount);
                boolean match = false;
                for (int j = 0; j < i; ++j) {
                    if (colorChoices[i] == colorChoices[j]) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    break;
                }
            }
        }
        for (int i = 0; i < units.length; ++i) {
            if (units[i].direction != 2) {
                continue;
            }
            int attempts = 0;
            boolean forcedFill = false;
            while (true) {
                // From the tenth attempt on, forcedFill draws from all colours and lets
                // tryPlaceUnit accept a placement that completes a group, so the fill cannot loop
                // forever.
                if (++attempts >= 10) {
                    forcedFill = true;
                }
                Slot candidate = primaryBoard.nextFreeSlot();
                int color = 0;
                int chosenKind = 0;
                int accessMask;
                if (mode == 0) {
                    // Mode 0 reads the allowed special kinds from allowedMasks by unitTypeCount;
                    // other modes allow all four bits.
                    accessMask = allowedMasks[world][unitTypeCount()];
                } else {
                    accessMask = 15;
                }
                int[] specials = new int[4];
                int specialCount = 0;
                // Specials are offered only while none was placed in this call and none is on the
                // board, and only for kinds whose unlock delay has passed.
                if (accessMask != 0 && !specialPlaced && allSlotsFree()) {
                    if ((accessMask & 1) != 0 && canUseSlot(0)) {
                        specials[0] = 1;
                        specialCount++;
                    }
                    if ((accessMask & 2) != 0 && canUseSlot(1)) {
                        specials[specialCount] = 2;
                        specialCount++;
                    }
                    if ((accessMask & 4) != 0 && canUseSlot(2)) {
                        specials[specialCount] = 4;
                        specialCount++;
                    }
                    if ((accessMask & 8) != 0 && canUseSlot(3)) {
                        specials[specialCount] = 8;
                        specialCount++;
                    }
                }
                if (specialCount == 0 || GameScreen.randomInt(100) >= 100) {
                    if (forcedFill) {
                        color = GameScreen.randomInt(colorCount);
                    } else {
                        color = colorChoices[GameScreen.randomInt(colorChoices.length)];
                    }
                } else {
                    int chosen = specials[GameScreen.randomInt(specialCount)];
                    // Kinds 1 and 8 carry palettes -1 and -2, so they never join colour groups.
                    // Kinds 2 and 4 take a normal colour.
                    if (chosen == 1) {
                        chosenKind = 1;
                        color = -1;
                    } else if (chosen == 2) {
                        chosenKind = 2;
                        if (forcedFill) {
                            color = GameScreen.randomInt(colorCount);
                        } else {
                            color = colorChoices[GameScreen.randomInt(colorChoices.length)];
                        }
                    } else if (chosen == 8) {
                        chosenKind = 8;
                        color = -2;
                    } else if (chosen == 4) {
                        chosenKind = 4;
                        if (forcedFill) {
                            color = GameScreen.randomInt(colorCount);
                        } else {
                            color = colorChoices[GameScreen.randomInt(colorChoices.length)];
                        }
                    }
                }
                if (!tryPlaceUnit(candidate, units[i], color, chosenKind, forcedFill)) {
                    continue;
                }
                if (chosenKind != 0) {
                    specialPlaced = true;
                    // The hint fires once per level, when the placed kind equals 1 shifted by the
                    // level's hint entry.
                    if (mode == 0 && hintUnits[world][level] > -1 && !hintShown && (chosenKind == 1 << hintUnits[world][level])) {
                        hintShown = true;
                        hintPending = true;
                    }
                    if (chosenKind == 2) {
                        slotUnits[1] = i;
                        units[i].isPaused = false;
                    } else if (chosenKind == 4) {
                        slotUnits[2] = i;
                        // The kind-4 special gets three lives. assignUnitsToSlots spends one each
                        // time it triggers.
                        units[i].lives = 3;
                        units[i].isPaused = false;
                    } else if (chosenKind == 1) {
                        slotUnits[0] = i;
                    } else if (chosenKind == 8) {
                        slotUnits[3] = i;
                        units[i].isPaused = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Puts a unit on a reserved slot with the given palette and kind. Without force it refuses
     * when the slot would already join three or more of that palette, and then releases the
     * reservation. The dirty and visited flags are cleared first so countAt counts from scratch.
     */
    private boolean tryPlaceUnit(Slot slot, Walker unit, int palette, int kind, boolean force) {
        int i;
        for (i = 0; i < units.length; ++i) {
            units[i].dirty = false;
        }
        for (i = 0; i < primaryBoard.slots.length; ++i) {
            primaryBoard.slots[i].visited = false;
        }
        unit.palette = palette;
        unit.kind = kind;
        slot.reserve(unit);
        int count = slot.countAt(palette, false);
        if (!force && count >= 3) {
            slot.release(unit);
            return false;
        }
        unit.tile = slot;
        unit.direction = 0;
        unit.isPaused = false;
        unit.setState(3, -1);
        unitsActive = true;
        return true;
    }

    /**
     * Scores and removes every group found at or below groupIndex and updates time, cooldowns and
     * the combo record. Returns true if any unit was removed.
     */
    private boolean resolveMatches() {
        boolean removed = false;
        int points = 0;
        int bonusPoints = 0;
        int total = 0;
        int clearedSlot = -1;
        for (int g = 0; g < groupIndex; ++g) {
            int size = groupSizes[g];
            total += groupSizes[g];
            if (groupKinds[g] == 0) {
                if (mode != 1 && mode != 3) {
                    // A colour group scores 10 * size * sumUpTo(size), and in modes 1 and 3 this
                    // is also multiplied by the level. A special group scores 50 per unit, so 4
                    // units in mode 1 at level 3 give 50 * 3 * 4 = 600.
                    points = 10 * groupSizes[g] * GameScreen.sumUpTo(groupSizes[g]);
                } else {
                    points = 10 * level * groupSizes[g] * GameScreen.sumUpTo(groupSizes[g]);
                }
            } else if (groupKinds[g] == 2) {
                if (mode != 1 && mode != 3) {
                    points = 50 * groupSizes[g];
                } else {
                    points = 50 * level * groupSizes[g];
                }
            } else if (groupKinds[g] == 1) {
                if (mode != 1 && mode != 3) {
                    points = 50 * groupSizes[g];
                } else {
                    points = 50 * level * groupSizes[g];
                }
            }

            // The group is sorted by x, so the -1 - j argument of setState(4, ...) below follows
            // left-to-right order.
            for (int i = 0; i < size; ++i) {
                for (int j = 0; j < size - 1 - i; ++j) {
                    if (groupUnits[g][j].getX() > groupUnits[g][j + 1].getX()) {
                        Walker swap = groupUnits[g][j];
                        groupUnits[g][j] = groupUnits[g][j + 1];
                        groupUnits[g][j + 1] = swap;
                    }
                }
            }

            // The popup sits at the centre of the group's bounding box. Its colour comes from a
            // member's palette other than -1 or -2, and a suffix such as x2 appears when the
            // multiplier is above 1. The 600 points above with matchCount 2 add 1200.
            if (isScoringMode() || mode == 3) {
                int minX = 1000;
                int maxX = -1000;
                int minY = 1000;
                int maxY = -1000;
                int color = -1;
                for (int j = 0; j < groupSizes[g]; ++j) {
                    int x = groupUnits[g][j].getX();
                    int y = groupUnits[g][j].getY();
                    if (groupUnits[g][j].palette != -1 && groupUnits[g][j].palette != -2) {
                        color = groupUnits[g][j].palette;
                    }
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
                if (matchCount == 1) {
                    pushPopup(1, minX + (maxX - minX >> 1), minY + (maxY - minY >> 1), color, "" + points);
                } else {
                    pushPopup(1, minX + (maxX - minX >> 1), minY + (maxY - minY >> 1), color, "" + points + "x" + matchCount);
                }
                score += points * matchCount;
                bonusPoints += points * matchCount;
            }

            // Clearing a special records which kind was cleared. Clearing a kind-2 special also
            // starts the line effect at its position.
            for (int j = 0; j < size; ++j) {
                if (groupUnits[g][j].kind != 0) {
                    switch (groupUnits[g][j].kind) {
                        case 1:
                            clearedSlot = 0;
                            break;
                        case 2:
                            clearedSlot = 1;
                            this.startEffect(units[slotUnits[1]].getX(), units[slotUnits[1]].getY());
                            GameScreen.playSound(145);
                            break;
                        case 4:
                            clearedSlot = 2;
                            break;
                        case 8:
                            clearedSlot = 3;
                            break;
                        default:
                            break;
                    }
                }
                // Kind-2 units stay on their tile here. updateEffect removes them at its step 6.
                if (groupUnits[g][j].kind != 2) {
                    groupUnits[g][j].direction = 2;
                    groupUnits[g][j].setState(4, -1 - j);
                    groupUnits[g][j].tile.release(groupUnits[g][j]);
                }
                removed = true;
                unitsActive = true;
            }
            GameScreen.playSound(144);
        }

        // At most one bonus per call: three or more groups give +2000, clearing every unit gives
        // +1500 (9 or more) or +500, and one group of 6 or more gives +1000.
        if (total > 0 && mode != 4) {
            if (groupIndex >= 3) {
                pushPopup(2, centerX, centerY, 0, this.getText(107) + " +" + 2000);
                score += 2000;
            } else if (total == this.slotCountFor(this.level)) {
                if (total >= 9) {
                    pushPopup(2, centerX, centerY, 0, this.getText(108) + " +" + 1500);
                    score += 1500;
                } else {
                    pushPopup(2, centerX, centerY, 0, this.getText(108) + " +" + 500);
                    score += 500;
                }
            } else if (groupIndex == 1 && total >= 6) {
                pushPopup(2, centerX, centerY, 0, this.getText(106) + " +" + 1000);
                score += 1000;
            }
            if (comboStart == -1L) {
                comboStart = now;
            }
        }

        placedCount += total;
        // Cooldowns start from the new placedCount. Kind 2 is handled in updateEffect, which
        // resets its slot after the line effect.
        if (clearedSlot != -1 && clearedSlot != 1) {
            slotUnits[clearedSlot] = -1;
            slotCooldowns[clearedSlot] = placedCount;
        }

        if (isScoringMode() && total > 0) {
            hudDirty = true;
            // Each removed unit adds 40 time, capped at 1000. With timeLeft 950 and 3 units, the
            // bonus of 120 is cut to 50.
            timeBonus = 4 * total * 10;
            if (timeLeft + timeBonus > 1000) {
                timeBonus = 1000 - timeLeft;
            }
            bonusStep = 0;
            bonusStart = now;
            timeLeft += timeBonus;
        }

        if (mode == 3 && bonusPoints > 0) {
            if (comboScore < bonusPoints) {
                comboScore = bonusPoints;
            }
            if (game.levelStars[world] < bonusPoints) {
                game.levelStars[world] = bonusPoints;
            }
        }
        return removed;
    }

    /**
     * Column used in allowedMasks: 0 in mode 2, otherwise level capped at 2.
     */
    public final int unitTypeCount() {
        if (mode == 2) {
            return 0;
        } else {
            return level <= 2 ? level : 2;
        }
    }

    /**
     * Refills favouring the colours that are rarest on the board. Counts start at 1 and each
     * present unit adds one, then each becomes highest - count + 1, accumulated. Counts 3, 1, 2
     * become 1, 3, 2 and then 1, 4, 6.
     */
    private void spreadUnits() {
        chainActive = false;
        matchCount = 0;
        int[] counts = new int[slotTypeFor(level)];
        for (int i = 0; i < counts.length; ++i) {
            counts[i] = 1;
        }
        int highest = 1;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].direction != 2 && units[i].palette >= 0) {
                ++counts[units[i].palette];
                if (counts[units[i].palette] > highest) {
                    highest = counts[units[i].palette];
                }
            }
        }
        for (int i = 0; i < counts.length; ++i) {
            counts[i] = highest - counts[i] + 1;
            if (i > 0) {
                counts[i] += counts[i - 1];
            }
        }
        assignSlotTargets(counts);
    }

    /**
     * Campaign refill after the goal: only colours with one or two units are topped up to three,
     * so every group can still be finished. Counts 2, 0, 1 need 1 + 2 = 3 units.
     */
    private void fillEmptySlots() {
        chainActive = false;
        matchCount = 0;
        int[] counts = new int[slotTypeFor(level)];
        for (int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
        }
        int removedCount = 0;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].direction != 2) {
                if (units[i].palette >= 0) {
                    ++counts[units[i].palette];
                }
            } else {
                ++removedCount;
            }
        }
        int needed = 0;
        for (int i = 0; i < counts.length; ++i) {
            if (counts[i] != 0 && counts[i] < 3) {
                needed += 3 - counts[i];
            }
        }
        // While a kind-4 special is present, the first colour other than its palette is treated as
        // holding 2 units if it is absent, so one unit of that colour is added. The loop stops at
        // that first colour either way.
        if (slotUnits[2] != -1) {
            int holder = slotUnits[2];
            int holderColor = units[holder].palette;
            for (int i = 0; i < counts.length; ++i) {
                if (i != holderColor) {
                    if (counts[i] == 0) {
                        counts[i] = 2;
                        ++needed;
                    }
                    break;
                }
            }
        }
        // When nothing needs topping up but a kind-1 or kind-8 special remains, a random colour is
        // seeded so two more units are placed.
        if (needed == 0) {
            if (slotUnits[0] != -1) {
                counts[GameScreen.randomInt(counts.length - 1)] = 1;
                needed = 2;
            }
            if (slotUnits[3] != -1) {
                counts[GameScreen.randomInt(counts.length - 1)] = 2;
                needed = 2;
            }
        }
        // Nothing to place and every unit removed means the wave is cleared, which isGoalReached
        // waits for.
        if (needed == 0 && removedCount == slotCountFor(level)) {
            waveFinished = true;
            return;
        }
        for (int i = 0; i < units.length; ++i) {
            // Once enough units are placed, the removed units left over get actionState -1.
            if (needed <= 0) {
                for (int j = i; j < units.length; ++j) {
                    if (units[j].direction == 2) {
                        units[j].actionState = -1;
                    }
                }
                return;
            }
            if (units[i].direction == 2) {
                boolean force = false;
                int attempts = 0;
                while (!force) {
                    if (++attempts >= 10) {
                        force = true;
                    }
                    Slot slot = primaryBoard.nextFreeSlot();
                    int color = 0;
                    // Each unit takes the first colour that still has one or two units. After ten
                    // attempts force is set and the placement is accepted.
                    for (int k = 0; k < counts.length; ++k) {
                        if (counts[k] != 0 && counts[k] < 3) {
                            color = k;
                            break;
                        }
                    }
                    if (tryPlaceUnit(slot, units[i], color, 0, force)) {
                        --needed;
                        ++counts[color];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fills the first free entry below popupCount, else appends. When all six entries are busy and
     * none is free, idx stays 0 and entry 0 is overwritten.
     */
    private static void pushPopup(int type, int x, int y, int value, String text) {
        int idx = 0;
        boolean found = false;

        for (int j = 0; j < popupCount; ++j) {
            if (popupKinds[j] == 0) {
                idx = j;
                found = true;
                break;
            }
        }

        if (!found && popupCount < popupKinds.length) {
            idx = popupCount;
            ++popupCount;
        }

        popupKinds[idx] = type;
        popupX[idx] = x;
        popupY[idx] = y;
        switch (type) {
            case 1:
                popupTexts[idx] = text;
                popupValues[idx] = value;
                popupStarts[idx] = now;
                break;
            case 2:
                popupTexts[idx] = text;
                popupValues[idx] = 0;
                popupStarts[idx] = now;
                break;
            default:
                break;
        }
    }

    /**
     * Frees the entry. When it was the last one, popupCount shrinks to just past the highest entry
     * still in use, or to 0.
     */
    private static void removePopup(int idx) {
        popupKinds[idx] = 0;
        if (idx >= popupCount - 1) {
            boolean found = false;

            for (int k = popupCount - 1; k >= 0; --k) {
                if (popupKinds[k] != 0) {
                    popupCount = k + 1;
                    found = true;
                    break;
                }
            }

            if (!found) {
                popupCount = 0;
            }
        }
    }

    private void drawPopups(Graphics g) {
        for (int i = 0; i < popupCount; ++i) {
            switch (popupKinds[i]) {
                case 1: {
                    // popupStarts - now is negative, so texts rise: kind 1 moves 20 px per second
                    // and kind 2 moves 40. After 500 ms a kind-1 text is 20 * -500 / 1000 = -10 px
                    // up.
                    int y = popupY[i] + 20 * (int) (popupStarts[i] - now) / 1000;
                    game.getFont(128).drawString(g, popupTexts[i], popupX[i], y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 2: {
                    int y = popupY[i] + 40 * (int) (popupStarts[i] - now) / 1000;
                    TextRenderer font = game.getFont(1);
                    font.setPalette(3);
                    font.drawString(g, popupTexts[i], popupX[i], y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Mode 4 entry: clears the activity flags, enters state 40 and starts the intro message as
     * sub-state 0.
     */
    private void enterTimedLevel() {
        clockResetPending = true;
        needsPaint = true;
        releasePending = false;
        waveDone = false;
        unitsActive = false;
        pauseRequested = false;
        pulsing = false;
        pulseActive = false;
        pulseStep = 0;
        lastInputTime = game.clock;
        state = 40;
        showKeyIcons = true;
        timedMode = false;
        setSubState(0);
    }

    /**
     * Called once the command posted by step 11, 12 or 13 is done. It moves on to step 1, 2 or 5.
     */
    public final void onSubStateDone() {
        switch (subState) {
            case 11:
                setSubState(1);
                break;
            case 12:
                setSubState(2);
                break;
            case 13:
                setSubState(5);
                break;
            default:
                break;
        }
        needsPaint = true;
    }

    /**
     * Replays the current step with automatic turning off.
     */
    private void restartSubState() {
        timedMode = false;
        needsPaint = true;
        setSubState(subState);
    }

    /**
     * Builds the fixed board for a scripted step, or starts a flash or command. subState is
     * assigned only at the end, so case 10 can save the step it interrupts.
     */
    private void setSubState(int newSubState) {
        tapPending = false;
        subCounter = 0;
        switch (newSubState) {
            case 0:
                setMessage(4);
                break;
            case 1: {
                showKeyIcons = true;
                // Step 1 places three units on slots 3, 10 and 12, each with 0 as the third
                // startAction argument.
                primaryBoard.prepare();
                primaryBoard.reset();
                blinkPhase = 0;
                blinkStart = now;
                units = new Walker[3];
                units[0] = new Walker(this);
                Slot first = primaryBoard.slotByIndex(3);
                units[0].startAction(first, 0, 0);
                units[0].setState(3, -1);
                first.reserve(units[0]);
                units[1] = new Walker(this);
                Slot second = primaryBoard.slotByIndex(10);
                units[1].startAction(second, 0, 0);
                units[1].setState(3, -1);
                second.reserve(units[1]);
                units[2] = new Walker(this);
                Slot third = primaryBoard.slotByIndex(12);
                units[2].startAction(third, 0, 0);
                units[2].setState(3, -1);
                third.reserve(units[2]);
                state = 1;
                waveDone = false;
                stateStart = -2L;
                chainActive = false;
                break;
            }
            case 2:
                showKeyIcons = true;
                primaryBoard.prepareVariant();
                primaryBoard.reset();
                blinkPhase = 0;
                blinkStart = now;
                units = new Walker[5];
                for (int i = 0; i < 5; i++) {
                    units[i] = new Walker(this);
                    Slot slot = primaryBoard.slotByIndex(step2Slots[i]);
                    units[i].startAction(slot, 0, step2Colors[i]);
                    units[i].setState(3, -1);
                    slot.reserve(units[i]);
                }
                state = 1;
                waveDone = false;
                chainActive = false;
                break;
            case 4:
                showKeyIcons = true;
                primaryBoard.prepare();
                primaryBoard.reset();
                units = new Walker[8];
                for (int i = 0; i < 8; i++) {
                    units[i] = new Walker(this);
                    Slot slot = primaryBoard.slotByIndex(step4Slots[i]);
                    units[i].startAction(slot, 0, step4Colors[i]);
                    units[i].setState(3, -1);
                    slot.reserve(units[i]);
                }
                placedCount = 0;
                state = 1;
                waveDone = false;
                chainActive = false;
                break;
            case 5:
                primaryBoard.prepare();
                primaryBoard.reset();
                placedCount = 0;
                units = new Walker[4];
                for (int i = 0; i < 4; i++) {
                    units[i] = new Walker(this);
                    Slot slot = primaryBoard.slotByIndex(step5Slots[i]);
                    units[i].startAction(slot, 0, step5Colors[i]);
                    units[i].setState(3, -1);
                    slot.reserve(units[i]);
                }
                state = 1;
                waveDone = false;
                chainActive = false;
                // Step 5 starts in demonstration mode, with updateSubState turning the board.
                timedMode = true;
                timedStart = now;
                break;
            case 10:
                timedMode = true;
                savedSub = this.subState;
                blinkStart = now;
                blinkPhase = 0;
                break;
            case 11:
                game.postCommand(122, 0, null);
                break;
            case 12:
                game.postCommand(122, 1, null);
                break;
            case 13:
                game.postCommand(122, 2, null);
                break;
            default:
                break;
        }
        this.subState = newSubState;
    }

    /**
     * Advances the script for the current step. Returns true when it took over this tick, so the
     * play switch is skipped.
     */
    private boolean updateSubState() {
        boolean handled = false;
        switch (subState) {
            case 0:
                updateMessage();
                break;
            case 1:
                // timedMode is set by step 10 before replaying, so the timed branches replay the
                // step with the board turning by itself. The untimed branches wait for the
                // player's clear, then move on.
                if (timedMode) {
                    if (subCounter == 0) {
                        if (now - timedStart > 1000L) {
                            primaryBoard.turnRight();
                            showKeyIcons = false;
                            subCounter = 1;
                            timedStart = now;
                        }
                    } else if (waveDone) {
                        restartSubState();
                    }
                } else if (waveDone) {
                    setSubState(12);
                    handled = true;
                }
                // Key icons blink every 200 ms.
                if (now - blinkStart > 200L) {
                    blinkPhase ^= 1;
                    blinkStart = now;
                }
                return handled;
            case 2:
                if (timedMode) {
                    // The first automatic turn comes after 1000 ms, later ones after 500 ms.
                    int delay = 500;
                    if (subCounter == 0) {
                        delay = 1000;
                    }
                    if (subCounter <= 1) {
                        if (now - timedStart > delay) {
                            primaryBoard.turnLeft();
                            subCounter++;
                            timedStart = now;
                        }
                    } else if (waveDone) {
                        restartSubState();
                    }
                } else if (waveDone) {
                    setSubState(4);
                    handled = true;
                }
                if (now - blinkStart > 200L) {
                    blinkPhase++;
                    if (blinkPhase >= 4) {
                        // Blinking cycles phases 0 to 3. On wrap it restarts at subCounter * 2, so
                        // keys already pressed stop blinking.
                        blinkPhase = subCounter << 1;
                    }
                    blinkStart = now;
                }
                return handled;
            case 4:
                if (timedMode) {
                    int delay = 500;
                    if (subCounter == 0) {
                        delay = 1000;
                    }
                    if (subCounter <= 2) {
                        if (now - timedStart > delay) {
                            primaryBoard.turnRight();
                            subCounter++;
                            timedStart = now;
                        }
                    } else if (waveDone) {
                        restartSubState();
                    }
                } else if (waveDone) {
                    setSubState(13);
                    handled = true;
                }
                if (now - blinkStart > 200L) {
                    blinkPhase++;
                    if (blinkPhase >= 6) {
                        blinkPhase = subCounter << 1;
                    }
                    blinkStart = now;
                }
                return handled;
            case 5:
                if (timedMode) {
                    if (waveDone) {
                        timedMode = false;
                        needsPaint = true;
                        game.postCommand(113, 0, new Integer(2));
                        subState = 6;
                        break;
                    }
                    // The demonstration turns right whenever subCounter is even and 1000 ms have
                    // passed. tick's state 2 makes subCounter odd again after the board settles.
                    if (subCounter % 2 == 0 && now - timedStart > 1000L) {
                        primaryBoard.turnRight();
                        state = 1;
                        subCounter++;
                    }
                    return handled;
                }
                if (waveDone) {
                    // Clearing all four units finishes the script. Anything less replays the step.
                    if (placedCount == 4) {
                        game.postCommand(121, 0, null);
                    } else {
                        setSubState(10);
                    }
                    handled = true;
                }
                return handled;
            case 10:
                // The failure flash lasts 500 ms and alternates blinkPhase every 200 ms. Then the
                // saved step is replayed in timed mode.
                if (now - blinkStart > 500L) {
                    timedMode = true;
                    setSubState(savedSub);
                    timedStart = now;
                    break;
                }
                blinkPhase = (int) ((now - blinkStart) / 200L % 2L);
                break;
            default:
                return handled;
        }
        handled = true;
        return handled;
    }

    private void drawFooter(Graphics g) {
        g.setColor(12648448);
        // A 12-pixel bar across the bottom. Its text is hidden on odd blink phases during step 10.
        g.fillRect(0, GameBase.screenHeight - 12 - 0, GameBase.screenWidth, 12);
        if (subState != 10 || blinkPhase % 2 == 0) {
            TextRenderer font = game.getFont(1);
            font.setPalette(3);
            font.drawString(g, getText(88), GameBase.screenWidth >> 1, GameBase.screenHeight - 6 - 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawTitle(Graphics g) {
        g.setColor(25791);
        g.fillRect(0, 0, GameBase.screenWidth, 17);
        g.fillRect(0, GameBase.screenHeight - 17 - 0, GameBase.screenWidth, 17);
        TextRenderer font = game.getFont(1);
        font.setPalette(3);
        font.drawString(g, getText(100), GameBase.screenWidth >> 1, 8, Graphics.HCENTER | Graphics.VCENTER);
        if (subState == 5) {
            int y = GameBase.screenHeight - 8;
            String label = getText(92);
            Sprite icon = loadSprite(118);
            icon.setFrame(1);
            // The label is followed by 3 px and four 10-pixel icons (40 px). Shift binds looser
            // than minus, so x = (screenWidth - width) / 2.
            int width = font.stringWidth(label) + 3 + 40;
            int x = GameBase.screenWidth - width >> 1;
            font.drawString(g, label, x, y, Graphics.VCENTER | Graphics.LEFT);
            int iconX = x + (font.stringWidth(label) + 3);
            for (int i = 0; i < 4; i++) {
                icon.drawRegionAnchored(g, iconX, y, 40, 0, 10, 10, Graphics.VCENTER | Graphics.LEFT);
                iconX += 10;
            }
            return;
        }
        font.drawString(g, getText(101), GameBase.screenWidth >> 1, GameBase.screenHeight - 8, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawKeyHint(Graphics g) {
        int y = GameBase.screenHeight - 12;
        g.setColor(2766151);
        g.fillRect(0, y, GameBase.screenWidth, 12);
        TextRenderer font = game.getFont(1);
        font.setPalette(3);
        // Steps 1 and 12 show the short hint. Step 2 and steps 4 and 13 show longer prefixes with
        // different key variants. Each hint is centred as prefix, key sprite and suffix with
        // 3-pixel gaps.
        if (subState != 1 && subState != 12) {
            if (subState == 2) {
                String prefix = getText(56) + " " + getText(91);
                String suffix = getText(90);
                Sprite key = loadSprite(139);
                key.setVariant(1);
                int width = font.stringWidth(prefix) + 3 + key.width + 3 + font.stringWidth(suffix);
                int x = GameBase.screenWidth - width >> 1;
                font.drawString(g, prefix, x, y + 2, Graphics.TOP | Graphics.LEFT);
                int keyX = x + (font.stringWidth(prefix) + 3);
                key.drawAnchored(g, keyX, y + 0, Graphics.TOP | Graphics.LEFT);
                font.drawString(g, suffix, keyX + (key.width + 3), y + 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (subState == 4 || subState == 13) {
                String prefix = getText(56) + " " + getText(93);
                String suffix = getText(89);
                Sprite key = loadSprite(139);
                int width = font.stringWidth(prefix) + 3 + key.width + 3 + font.stringWidth(suffix);
                int x = GameBase.screenWidth - width >> 1;
                font.drawString(g, prefix, x, y + 2, Graphics.TOP | Graphics.LEFT);
                int keyX = x + (font.stringWidth(prefix) + 3);
                key.drawAnchored(g, keyX, y + 0, Graphics.TOP | Graphics.LEFT);
                font.drawString(g, suffix, keyX + (key.width + 3), y + 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        String prefix = getText(56);
        String suffix = getText(89);
        Sprite key = loadSprite(139);
        int width = font.stringWidth(prefix) + 3 + key.width + 3 + font.stringWidth(suffix);
        int x = GameBase.screenWidth - width >> 1;
        font.drawString(g, prefix, x, y + 2, Graphics.TOP | Graphics.LEFT);
        int keyX = x + (font.stringWidth(prefix) + 3);
        key.drawAnchored(g, keyX, y + 0, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, suffix, keyX + (key.width + 3), y + 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSubState(Graphics g) {
        switch (subState) {
            case 0:
                drawMessageBar(g);
                return;
            case 1:
                if (showKeyIcons) {
                    Sprite key = loadSprite(139);
                    key.setVariant(0);
                    Sprite press = loadSprite(140);
                    // The key is drawn 2 px lower without the press sprite on the pressed phase,
                    // and with the press sprite below it on the other phase.
                    if (blinkPhase == 0) {
                        key.draw(g, centerX - 44, centerY + 14 + 2);
                    } else {
                        key.draw(g, centerX - 44, centerY + 14);
                        press.draw(g, centerX - 44, centerY + 14 + key.height - 1);
                    }
                }
                if (timedMode) {
                    drawTitle(g);
                    return;
                }
                drawKeyHint(g);
                return;
            case 2:
                if (showKeyIcons) {
                    Sprite key = loadSprite(139);
                    key.setVariant(1);
                    Sprite press = loadSprite(140);
                    if (subCounter <= 0) {
                        if (blinkPhase == 1) {
                            key.draw(g, centerX + 19, centerY - 29 + 2);
                        } else {
                            key.draw(g, centerX + 19, centerY - 29);
                            press.draw(g, centerX + 19, centerY - 29 + key.height - 1);
                        }
                    }
                    if (subCounter <= 1) {
                        if (blinkPhase == 3) {
                            key.draw(g, centerX + 34, centerY - 29 + 2);
                        } else {
                            key.draw(g, centerX + 34, centerY - 29);
                            press.draw(g, centerX + 34, centerY - 29 + key.height - 1);
                        }
                    }
                }
                if (timedMode) {
                    drawTitle(g);
                    return;
                }
                drawKeyHint(g);
                return;
            case 4:
                if (showKeyIcons) {
                    Sprite key = loadSprite(139);
                    key.setVariant(0);
                    Sprite press = loadSprite(140);
                    if (subCounter <= 0) {
                        if (blinkPhase == 1) {
                            key.draw(g, centerX - 23, centerY - 49 + 2);
                        } else {
                            key.draw(g, centerX - 23, centerY - 49);
                            press.draw(g, centerX - 23, centerY - 49 + key.height - 1);
                        }
                    }
                    if (subCounter <= 1) {
                        if (blinkPhase == 3) {
                            key.draw(g, centerX - 8, centerY - 49 + 2);
                        } else {
                            key.draw(g, centerX - 8, centerY - 49);
                            press.draw(g, centerX - 8, centerY - 49 + key.height - 1);
                        }
                    }
                    if (subCounter <= 2) {
                        if (blinkPhase == 5) {
                            key.draw(g, centerX + 7, centerY - 49 + 2);
                        } else {
                            key.draw(g, centerX + 7, centerY - 49);
                            press.draw(g, centerX + 7, centerY - 49 + key.height - 1);
                        }
                    }
                }
                if (timedMode) {
                    drawTitle(g);
                    return;
                }
                drawKeyHint(g);
                return;
            case 5:
                drawTitle(g);
                return;
            case 10:
                drawFooter(g);
                break;
            case 11:
            case 12:
            case 13:
                drawKeyHint(g);
                return;
            default:
                break;
        }
    }

    /**
     * Starts the line effect at the kind-2 special's position and vibrates.
     */
    private void startEffect(int x, int y) {
        effectActive = true;
        effectX = x;
        effectY = y;
        effectStep = 0;
        game.vibrate();
    }

    /**
     * Runs one step per frame. The special is hidden at step 2. Step 6 turns its line into a
     * kind-2 group and scores it. Steps 6 to 8 move the boards by -2, +4 and -2, a shake that ends
     * where it began.
     */
    private void updateEffect() {
        switch (effectStep) {
            case 0:
            case 1:
                effectStep++;
                return;
            case 2:
                units[slotUnits[1]].direction = 2;
                effectStep++;
                return;
            case 3:
            case 4:
            case 5:
                effectStep++;
                return;
            case 6: {
                units[slotUnits[1]].direction = 2;
                // The group arrays are reset first, so markLine fills group 0 and resolveMatches
                // scores only the line.
                groupIndex = 0;
                for (int i = 0; i < 6; i++) {
                    groupSizes[i] = 0;
                }
                units[slotUnits[1]].tile.markLine();
                matchCount++;
                groupKinds[groupIndex] = 2;
                groupIndex++;
                resolveMatches();
                units[slotUnits[1]].tile.release(units[slotUnits[1]]);
                slotUnits[1] = -1;
                slotCooldowns[1] = placedCount;
                moveBoards(0, -2);
                effectStep++;
                return;
            }
            case 7:
                moveBoards(0, 4);
                effectStep++;
                return;
            case 8:
                moveBoards(0, -2);
                needsPaint = true;
                effectActive = false;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the frame of the line effect for the current step. Step 5 covers the whole screen and
     * asks for a full repaint.
     */
    private void drawEffect(Graphics g) {
        switch (effectStep) {
            case 1:
                loadSprite(125).drawRegionAnchored(g, effectX, effectY, 0, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 2:
                loadSprite(125).drawRegionAnchored(g, effectX, effectY, 20, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 3:
                g.setColor(16777215);
                g.fillRect(0, effectY - 2, GameBase.screenWidth, 5);
                g.setColor(16776960);
                g.drawLine(0, effectY - 2 - 1, GameBase.screenWidth, effectY - 2 - 1);
                g.drawLine(0, effectY + 2 + 1, GameBase.screenWidth, effectY + 2 + 1);
                needsPaint = true;
                return;
            case 4:
                g.setColor(16777215);
                g.drawLine(0, effectY, GameBase.screenWidth, effectY);
                g.setColor(16776960);
                g.drawLine(0, effectY - 1, GameBase.screenWidth, effectY - 1);
                g.drawLine(0, effectY + 1, GameBase.screenWidth, effectY + 1);
                return;
            case 5:
                g.setColor(16777215);
                g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                needsPaint = true;
                return;
            case 6:
                loadSprite(125).drawRegionAnchored(g, effectX, effectY, 40, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 7:
                loadSprite(125).drawRegionAnchored(g, effectX, effectY, 20, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 8:
                loadSprite(125).drawRegionAnchored(g, effectX, effectY, 0, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * State 34 shows the final-world sequence: a short wait, then the boards fill one unit every
     * other tick, then an idle sweep, then command 108.
     */
    private void startTutorial() {
        tutorialStep = 0;
        stepTimer = 0L;
        state = 34;
    }

    private void updateTutorial() {
        switch (tutorialStep) {
            case 0:
                stepTimer += 1L;
                if (stepTimer >= 4L) {
                    tutorialStep++;
                    return;
                }
                break;
            case 1:
                tutorialStep++;
                needsPaint = true;
                return;
            case 2:
                prepareSpawn();
                stepTimer = 0L;
                GameScreen.playSound(-1);
                tutorialStep++;
                return;
            case 3: {
                stepTimer += 1L;
                // stepTimer alternates 1, 0, 1, 0, so spawnNext runs on every second tick.
                if (stepTimer > 1L) {
                    stepTimer = 0L;
                }
                boolean done = false;
                if (stepTimer == 0L) {
                    done = spawnNext(100);
                }
                if (done && !unitsActive) {
                    tutorialStep++;
                    pulsing = true;
                    pulseY = 0;
                    return;
                }
                waitCounter++;
                return;
            }
            case 4:
                if (!pulsing) {
                    tutorialStep++;
                    game.postCommand(108, 0, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 33: a band opens, the boards fill unit by unit, the band closes, and a message
     * appears. It ends at step 9, where handleKey waits for fire.
     */
    private void startClear() {
        primaryBoard.reset();
        clearStep = 0;
        stepTimer = 0L;
        state = 33;
    }

    private void updateClear() {
        switch (clearStep) {
            case 0:
                stepTimer += 1L;
                // After four ticks the break falls through to clearStep++ below.
                if (stepTimer >= 4L) {
                    break;
                }
                return;
            case 1:
                clearStep++;
                needsPaint = true;
                return;
            case 2:
                clearStep++;
                waitCounter = 0;
                prepareSpawn();
                stepTimer = 0L;
                GameScreen.playSound(-1);
                game.vibrate();
                return;
            case 3: {
                stepTimer += 1L;
                if (stepTimer > 1L) {
                    stepTimer = 0L;
                }
                boolean done = false;
                if (stepTimer == 0L) {
                    done = spawnNext(100);
                }
                if (done && !unitsActive) {
                    break;
                }
                waitCounter++;
                return;
            }
            case 4:
                needsPaint = true;
                clearStep++;
                stepTimer = 0L;
                return;
            case 5:
                needsPaint = true;
                stepTimer += 1L;
                if (stepTimer >= 4L) {
                    // stepTimer is reused as a clock stamp for the 1000 ms wait in step 6.
                    stepTimer = now;
                    break;
                }
                return;
            case 6:
                needsPaint = true;
                if (now - stepTimer > 1000L) {
                    clearStep++;
                    setMessage(3);
                    GameScreen.playSound(143);
                    return;
                }
                return;
            case 7:
                // Message kind 3 ends at its step 4, so updateMessage returns true there and the
                // sequence goes on.
                if (updateMessage()) {
                    clearStep++;
                    stepTimer = now;
                    return;
                }
                return;
            case 8:
                break;
            default:
                return;
        }
        clearStep++;
    }

    /**
     * Makes one removed unit per slot across both boards, ready for spawnNext.
     */
    private void prepareSpawn() {
        int capacity = primaryBoard.unitCapacity();
        if (secondaryBoard != null) {
            capacity += secondaryBoard.unitCapacity();
        }
        units = new Walker[capacity];
        spawnTotal = capacity;
        spawnDone = 0;
        for (int i = 0; i < units.length; i++) {
            units[i] = new Walker(this);
            units[i].direction = 2;
        }
    }

    /**
     * Places the next unit on the next spawn slot of the primary board, then of the secondary
     * board. Returns true on the call that handles the last remaining unit. If no slot is free,
     * the unit is not counted.
     */
    private boolean spawnNext(int action) {
        boolean finished = false;
        int batch = 1;
        if (1 >= spawnTotal - spawnDone) {
            batch = spawnTotal - spawnDone;
            finished = true;
        }
        for (int i = 0; i < batch; i++) {
            Slot slot;
            if ((slot = primaryBoard.nextSpawnSlot()) == null && secondaryBoard != null) {
                slot = secondaryBoard.nextSpawnSlot();
            }
            if (slot != null) {
                slot.reserve(units[spawnDone]);
                units[spawnDone].startAction(slot, action, -2);
                units[spawnDone].setState(3, -1);
                units[spawnDone].direction = 0;
                spawnDone++;
            }
        }
        return finished;
    }

    /**
     * Both boards follow the shared centre, so they stay aligned.
     */
    private void moveBoards(int dx, int dy) {
        centerX += dx;
        centerY += dy;
        primaryBoard.setPosition(centerX, centerY);
        if (secondaryBoard != null) {
            secondaryBoard.setPosition(centerX, centerY);
        }
    }

    private void drawClear(Graphics g) {
        switch (clearStep) {
            case 0: {
                // Band half-height is a percentage of half the screen height, taken from
                // effectSizes. Step 5 reads the tables backwards (index 3 down to 0) to close the
                // band.
                int half = (GameBase.screenHeight >> 1) * effectSizes[(int) stepTimer] / 100;
                g.setColor(effectColors[(int) stepTimer]);
                g.fillRect(0, (GameBase.screenHeight >> 1) - half, GameBase.screenWidth, half * 2);
                return;
            }
            case 1:
            case 4:
                g.setColor(16777215);
                g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                return;
            case 2:
            case 3:
                return;
            case 5: {
                int half = (GameBase.screenHeight >> 1) * effectSizes[4 - (int) stepTimer - 1] / 100;
                g.setColor(effectColors[4 - (int) stepTimer - 1]);
                g.fillRect(0, (GameBase.screenHeight >> 1) - half, GameBase.screenWidth, half * 2);
                return;
            }
            case 6:
                return;
            case 7:
            case 8:
                drawMessageBar(g);
                return;
            case 9: {
                drawMessageBar(g);
                int y = GameBase.screenHeight - 12;
                g.setColor(2766151);
                g.fillRect(0, y, GameBase.screenWidth, 12);
                String prefix = getText(56);
                String suffix = getText(57);
                Sprite key = loadSprite(138);
                TextRenderer font = game.getFont(1);
                font.setPalette(3);
                int width = font.stringWidth(prefix) + 3 + key.width + 3 + font.stringWidth(suffix);
                int x = GameBase.screenWidth - width >> 1;
                font.drawString(g, prefix, x, y + 2, Graphics.TOP | Graphics.LEFT);
                int keyX = x + (font.stringWidth(prefix) + 3);
                key.drawAnchored(g, keyX, y + 0, Graphics.TOP | Graphics.LEFT);
                font.drawString(g, suffix, keyX + (key.width + 3), y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares the text for a message band and resets its animation. Kind 0 numbers worlds by
     * range: worlds 0 to 5 show world-level, and worlds 6 to 9 and 10 to 13 restart at 1, so world
     * 7 shows 2.
     */
    private void setMessage(int kind) {
        messageKind = kind;
        messageStep = 0;
        switch (messageKind) {
            case 0:
                if (world < 6) {
                    messageText = getText(102) + " " + (world + 1) + "-" + (level + 1);
                    return;
                }
                if (world < 10) {
                    messageText = getText(103) + " " + (world + 1 - 6);
                    return;
                }
                if (world < 14) {
                    messageText = getText(104) + " " + (world + 1 - 10);
                    return;
                }
                messageText = getText(105);
                return;
            case 1:
                game.vibrate();
                messageText = getText(54);
                return;
            case 2:
                game.vibrate();
                messageText = getText(53);
                return;
            case 3:
                messageText = getText(55);
                return;
            case 4:
                messageText = getText(83);
                return;
            case 5:
                game.vibrate();
                messageText = "-" + rewardPoints[world] + " " + getText(60);
                break;
            case 6:
                messageText = getText(117);
                return;
            default:
                break;
        }
    }

    /**
     * Steps a message: band opens for 500 ms, sound plays for the intro, text holds for 1000 ms.
     * Kinds 1 and 3 return true at step 4. The others close the band over 500 ms and act at step
     * 6, where the step no longer advances.
     */
    private boolean updateMessage() {
        boolean finished = false;
        switch (messageStep) {
            case 0:
                messageStep++;
                messageStart = now;
                break;
            case 1:
                if (now - messageStart > 500L) {
                    messageStep++;
                }
                break;
            case 2:
                messageStep++;
                messageStart = now;
                if (messageKind == 0) {
                    GameScreen.playSound(146);
                }
                break;
            case 3:
                if (now - messageStart > 1000L) {
                    messageStep++;
                    messageStart = now;
                }
                break;
            case 4:
                if (messageKind != 0 && messageKind != 2 && messageKind != 4 && messageKind != 5 && messageKind != 6) {
                    finished = true;
                    break;
                }
                messageStep++;
                break;
            case 5:
                if (now - messageStart > 500L) {
                    messageStep++;
                }
                needsPaint = true;
                break;
            case 6:
                needsPaint = true;
                if (messageKind == 0) {
                    // The level 1 intro runs the fade states 28 to 30. Other intros go straight to
                    // state 32.
                    if (level == 1) {
                        stateStart = now;
                        state = 28;
                        break;
                    }
                    state = 32;
                    break;
                }
                if (messageKind == 2) {
                    game.recordScore(world, score);
                    game.postCommand(115, 0, null);
                    break;
                }
                if (messageKind == 4) {
                    setSubState(11);
                    break;
                }
                // The campaign penalty message refills the time and resumes play.
                if (messageKind == 5) {
                    timeLeft = 1000;
                    hudDirty = true;
                    markStarted();
                    break;
                }
                if (messageKind == 6) {
                    game.postCommand(129, 0, null);
                }
                break;
            default:
                break;
        }
        return finished;
    }

    /**
     * Draws the band for the current message step. It is a thin line at steps 0 and 6, grows to a
     * half-height of 6 over 500 ms (250 ms gives 3), and shrinks back, never below 1.
     */
    private void drawMessageBar(Graphics g) {
        int band;
        switch (messageStep) {
            case 0:
            case 6:
                if (messageKind != 0 && messageKind != 3 && messageKind != 4 && messageKind != 6) {
                    g.setColor(12648448);
                } else {
                    g.setColor(25791);
                }
                g.drawLine(0, centerY, GameBase.screenWidth, centerY);
                g.setColor(16777215);
                g.drawLine(0, centerY - 1, GameBase.screenWidth, centerY - 1);
                g.drawLine(0, centerY + 1, GameBase.screenWidth, centerY + 1);
                g.setColor(0);
                g.drawLine(0, centerY - 2, GameBase.screenWidth, centerY - 2);
                g.drawLine(0, centerY + 2, GameBase.screenWidth, centerY + 2);
                return;
            case 1: {
                int elapsed;
                if ((elapsed = (int) (now - messageStart)) > 500) {
                    elapsed = 500;
                }
                band = elapsed * 6 / 500;
                break;
            }
            case 2:
            case 4:
                drawMessageBand(g, 6);
                drawMessageText(g);
                return;
            case 3:
                drawMessageBand(g, 6);
                drawMessageText(g);
                return;
            case 5: {
                int elapsed;
                if ((elapsed = (int) (now - messageStart)) > 500) {
                    elapsed = 500;
                }
                if ((band = 6 - elapsed * 6 / 500) < 1) {
                    band = 1;
                }
                break;
            }
            default:
                return;
        }
        drawMessageBand(g, band);
    }

    private void drawMessageText(Graphics g) {
        TextRenderer font = game.getFont(1);
        font.setPalette(3);
        font.drawString(g, messageText, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills 2 * halfHeight rows around centerY with two rows of border on each side. Kinds 0, 3, 4
     * and 6 use one colour and all others the second.
     */
    private void drawMessageBand(Graphics g, int halfHeight) {
        int color = 25791;
        if (messageKind != 0 && messageKind != 3 && messageKind != 4 && messageKind != 6) {
            color = 12648448;
        }
        g.setColor(color);
        g.fillRect(0, centerY - halfHeight, GameBase.screenWidth, halfHeight * 2);
        g.setColor(16777215);
        g.drawLine(0, centerY - halfHeight - 1, GameBase.screenWidth, centerY - halfHeight - 1);
        g.drawLine(0, centerY + halfHeight, GameBase.screenWidth, centerY + halfHeight);
        g.setColor(0);
        g.drawLine(0, centerY - halfHeight - 2, GameBase.screenWidth, centerY - halfHeight - 2);
        g.drawLine(0, centerY + halfHeight + 1, GameBase.screenWidth, centerY + halfHeight + 1);
    }

    /**
     * Drains time once per whole second. Only one second is counted per tick, so a long gap is
     * caught up over several ticks. Mode 1 uses the level's cost, and mode 0 drains only until the
     * goal is reached. Returns true when the level was lost.
     */
    private boolean checkTimeout() {
        // time spent on a combo does not count
        if (comboStart != -1L) {
            lastTickTime += now - comboStart;
            comboStart = now;
        }
        if (now - lastTickTime > 1000L) {
            hudDirty = true;
            lastTickTime += 1000L;
            if (mode == 1) {
                timeLeft -= timeCosts[world][level - 1];
            } else if (mode == 0 && !goalReached) {
                timeLeft -= levelTimes[world];
            }
            if (timeLeft <= 0) {
                timeLeft = 0;
                // Running out of time only acts while no selection is in progress.
                if (selectTime == -1L) {
                    if (mode != 0) {
                        GameScreen.playSound(142);
                    }
                    if (mode != 0) {
                        // Outside mode 0, running out ends the level: state 24, settle all units,
                        // then start the slot sweep.
                        game.flushState();
                        state = 24;
                        setMessage(2);
                        while (!advanceUnits(true, false)) {
                        }
                        pulsing = false;
                        for (int i = 0; i < units.length; i++) {
                            units[i].setState(2, 0);
                        }
                        pulseActive = true;
                        return true;
                    }
                    // In mode 0, running out costs the world's reward points, never going below 0,
                    // and shows message 5, which refills the time.
                    score -= rewardPoints[world];
                    if (score < 0) {
                        score = 0;
                    }
                    state = 41;
                    GameScreen.playSound(141);
                    setMessage(5);
                }
            }
        }
        return false;
    }

    /**
     * Level 1 of the campaign is won by clearing countGoals units. Other levels need the score
     * goal and a cleared wave. Reaching the score starts the HUD flash once.
     */
    private boolean isGoalReached() {
        if (level == 1) {
            if (placedCount >= countGoals[world]) {
                return true;
            }
        } else {
            if (score >= scoreGoals[world][level]) {
                if (!goalReached) {
                    flashTick = 0;
                    flashStart = now;
                    goalFlashing = true;
                }
                needsPaint = true;
                goalReached = true;
            }
            if (goalReached && waveFinished) {
                return true;
            }
        }
        return false;
    }

    private boolean isWaveTargetMet() {
        // Mode 1 from level 8 and mode 3 from level 20 never end. They have no target.
        if (level >= 8) {
            return false;
        }
        return placedCount >= waveGoals[world][level - 1];
    }

    private boolean isExtraGoalMet() {
        if (level >= 20) {
            return false;
        }
        return placedCount >= waveTargets[level - 1];
    }

    /**
     * Moves the campaign through levels 0, 1 and 2, then ends the world with the clear sequence,
     * or the tutorial sequence past world 13. In modes 1 and 3 it raises the level and grows the
     * unit array.
     */
    private void advanceLevel() {
        if (mode == 0) {
            if (level == 2) {
                game.continueLevel = world + 1;
                if (game.unlockedLevel < type) {
                    game.unlockedLevel = type;
                    beatRecord = true;
                } else {
                    beatRecord = false;
                }
                game.flushState();
                if (world < 14) {
                    startClear();
                    return;
                }
                startTutorial();
                return;
            }
            if (level == 1) {
                ++level;
                growUnits();
                return;
            }
            // Worlds 0 to 5 have a separate opening wave: level 0 restarts the board at level 1.
            // Later worlds finish after level 0.
            if (world < 6) {
                placedCount = 0;
                restartWave();
                return;
            }
            if (world < 14) {
                game.continueLevel = world + 1;
                startClear();
            } else {
                game.reset(false);
                startTutorial();
            }
            game.flushState();
            return;
        }
        if (mode == 1 || mode == 3) {
            if (mode == 3 && level < 20) {
                // Mode 3 pins placedCount to the target it just met, so any extra clears do not
                // count toward the next level.
                placedCount = waveTargets[level - 1];
            }
            goalFlashing = true;
            ++level;
            growUnits();
        }
    }

    /**
     * Keeps the existing units in place and adds removed units at the end when the new level needs
     * more.
     */
    private void growUnits() {
        if (slotCountFor(level - 1) != slotCountFor(level)) {
            Walker[] grown = new Walker[slotCountFor(level)];
            for (int i = 0; i < units.length; ++i) {
                grown[i] = units[i];
            }
            for (int i = units.length; i < grown.length; ++i) {
                grown[i] = new Walker(this);
                grown[i].direction = 2;
            }
            units = grown;
        }
    }

    /**
     * Runs after the fade: fills the board and starts play with fresh clocks.
     */
    private void finishWave() {
        buildSlots();
        clockResetPending = true;
        needsPaint = true;
        state = 2;
    }

    public final void enterResultScreen() {
        state = 19;
        primaryBoard.setPhase(-1);
        elapsedTime = 0L;
        clockResetPending = true;
        stateStart = -2L;
        needsPaint = true;
    }

    public final void resumeWaiting() {
        stateStart = game.clock;
        state = 2;
        clockResetPending = true;
        needsPaint = true;
    }

    public final void resetPlayState() {
        clockResetPending = true;
        needsPaint = true;
        if (level == 0) {
        }
        state = 2;
    }

    /**
     * Past world 14 the game ends in state 25. Otherwise the old type's resources are unloaded
     * before startLevel replaces type, and level 0 of the next world starts.
     */
    public final void nextLevel() {
        if (world == 14) {
            game.continueLevel = 0;
            game.saveToStore(RollGameScreen.getSaveName());
            state = 25;
            game.screenState = 1;
            return;
        }
        ++world;
        unloadTypeResources();
        game.changeScreen(6, 1, null);
        startLevel(world * 100, 0, false);
    }

    private void restartWave() {
        ++level;
        setupBoard();
    }

    public final void retryLevel() {
        if (mode == 1 || mode == 3) {
            level = 1;
        }
        if (mode == 0) {
            // Type 3 at level 0 uses layer 17, as startLevel chooses, so it is reloaded on retry.
            if (type == 3 && level >= 1) {
                game.loadResource(17, true);
            }
            level = 0;
        }
        resetBoards();
        markRedraw();
    }

    private void resetBoards() {
        score = 0;
        playable = false;
        // Restarting from the second campaign wave goes back to level 1.
        if (mode == 0 && level == 2) {
            level = 1;
        }
        primaryBoard.prepare();
        if (secondaryBoard != null) {
            secondaryBoard.prepare();
        }
        setupBoard();
    }

    public final void resetToLevel1() {
        score = 0;
        level = 1;
        setupBoard();
    }

    private boolean isScoringMode() {
        return mode == 0 || mode == 1;
    }

    /**
     * Mode 2 check for a solved board. Returns true and enters state 22 when solved. Any busy tile
     * fails the check.
     */
    private boolean tryCompleteWave() {
        if (type != 7) {
            int cells;
            int[] colors = new int[cells = primaryBoard.width * primaryBoard.height];
            for (int i = 0; i < cells; i++) {
                colors[i] = -1;
            }
            for (int i = 0; i < units.length; i++) {
                int color = units[i].palette;
                int column = units[i].tile.offset;
                Slot tile = units[i].tile;
                int col;
                // A unit's cell depends only on its board's rowOffset and its rotated column. With
                // width 6, rotation 2 and offset 5 the column is 7 - 6 = 1, so each column must
                // hold one colour.
                if ((col = column + tile.board.rotation) >= tile.board.width) {
                    col -= tile.board.width;
                }
                int cell = tile.board.rowOffset + col * tile.board.height;
                if (tile.board.slots[tile.index].busy) {
                    return false;
                }
                if (colors[cell] == -1) {
                    colors[cell] = color;
                } else if (colors[cell] != color) {
                    return false;
                }
            }
        } else {
            // Type 7 is solved when, for each of three colours, the first unit of that colour sits
            // in a connected run of at least four. A colour with no units passes.
            for (int color = 0; color < 3; color++) {
                for (int i = 0; i < units.length; i++) {
                    units[i].dirty = false;
                }
                for (int i = 0; i < primaryBoard.slots.length; i++) {
                    primaryBoard.slots[i].visited = false;
                }
                int i = 0;
                while (i < units.length) {
                    if (units[i].palette != color) {
                        i++;
                        continue;
                    }
                    if (units[i].tile.countAt(color, false) < 4) {
                        return false;
                    }
                    break;
                }
            }
        }
        int timeSlot;
        // Worlds 7 and 6 store their times in slots 5 and 1. A time is stored when the slot is
        // empty or the new time is shorter.
        if ((timeSlot = world) == 7) {
            timeSlot = 5;
        }
        if (timeSlot == 6) {
            timeSlot = 1;
        }
        if (game.bestTimes[timeSlot] <= 0L || game.bestTimes[timeSlot] > elapsedTime) {
            game.bestTimes[timeSlot] = elapsedTime;
        }
        game.flushState();
        GameScreen.playSound(143);
        for (int i = 0; i < units.length; i++) {
            units[i].setState(5, 0);
            units[i].direction = 1;
        }
        stateStart = now;
        state = 22;
        return true;
    }

    /**
     * Reads the fields in the order save writes them, then rebuilds the units as removed and lets
     * the boards read their own data. secondaryBoard must already exist when the flag is set.
     * Exceptions end the read silently.
     */
    public final void load(DataInputStream stream) {
        try {
            mode = stream.readByte();
            type = stream.readByte();
            world = stream.readByte();
            level = stream.readByte();
            score = stream.readInt();
            goalReached = stream.readBoolean();
            placedCount = stream.readInt();
            comboScore = stream.readInt();
            state = stream.readByte();
            timeLeft = stream.readInt();
            byte count = stream.readByte();
            units = new Walker[count];
            groupUnits = new Walker[6][count * 2];
            for (int i = 0; i < count; i++) {
                units[i] = new Walker(this);
                units[i].direction = 2;
            }
            if (mode == 4) {
                subState = stream.readByte();
                savedSub = stream.readByte();
                subCounter = stream.readByte();
                blinkPhase = stream.readByte();
                blinkStart = game.clock;
                waveDone = stream.readBoolean();
                showKeyIcons = stream.readBoolean();
                timedMode = stream.readBoolean();
                timedStart = game.clock;
                return;
            }
            boolean hasSecondary = stream.readBoolean();
            primaryBoard.load(stream);
            if (hasSecondary) {
                secondaryBoard.load(stream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes nothing in mode 4 or in the ending states 22, 23, 24 and 34. Before writing, it
     * finishes any fall, pending chain or animation so the stored board holds no moving units.
     */
    public final void save(DataOutputStream stream) {
        if (mode == 4) {
            return;
        }
        if (state != 22 && state != 23 && state != 24 && state != 34) {
            // Records the level as world * 100 + level, the same packing startLevel reads.
            game.levelIndex = world * 100 + level;
            game.subLevel = mode;
            if (state != 18 && state != 19 && state != 37) {
                if (state == 2) {
                    while (!advanceUnits(true, false)) {
                    }
                } else if (state == 4) {
                    boolean found = assignUnitsToSlots(true);
                    if (chainActive) {
                        if (found) {
                            chainActive = resolveMatches();
                        } else if (!unitsActive) {
                            spreadUnits();
                        }
                        state = 2;
                    }
                }
                if (unitsActive) {
                    while (unitsActive) {
                        updateFrame();
                    }
                    state = 2;
                }
            }
            try {
                stream.writeByte(mode);
                stream.writeByte(type);
                stream.writeByte(world);
                stream.writeByte(level);
                stream.writeInt(score);
                stream.writeBoolean(goalReached);
                stream.writeInt(placedCount);
                stream.writeInt(comboScore);
                stream.writeByte(state);
                stream.writeInt(timeLeft);
                stream.writeByte(units.length);
                if (mode == 4) {
                    stream.writeByte(subState);
                    stream.writeByte(savedSub);
                    stream.writeByte(subCounter);
                    stream.writeByte(blinkPhase);
                    stream.writeBoolean(waveDone);
                    stream.writeBoolean(showKeyIcons);
                    stream.writeBoolean(timedMode);
                    return;
                }
                boolean hasSecondary = secondaryBoard != null;
                stream.writeBoolean(hasSecondary);
                primaryBoard.save(stream);
                if (hasSecondary) {
                    secondaryBoard.save(stream);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void markRedraw() {
        clockResetPending = true;
        needsPaint = true;
    }

    private void openMenu() {
        game.postCommand(110, 0, null);
    }

    /**
     * Tears the level down in order: switch screen and style, clear keys, unload type resources
     * while type is still set, optionally snapshot, dispose boards, drop units, then swap the
     * shared level resources for menu ones.
     */
    public final void leaveLevel(boolean finish, Object arg) {
        game.pendingExit = false;
        game.changeScreen(4, 0, arg);
        game.setStyle(15);
        game.clearKeys();
        unloadTypeResources();
        if (finish) {
            game.saveSnapshot();
        }
        if (primaryBoard != null) {
            primaryBoard.dispose();
        }
        primaryBoard = null;
        if (secondaryBoard != null) {
            secondaryBoard.dispose();
        }
        secondaryBoard = null;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i] = null;
            }
        }
        units = null;
        groupUnits = null;
        System.gc();
        GameScreen.freeCaches();
        game.unloadResource(22);
        game.unloadResource(23);
        game.unloadResource(0);
        game.loadResource(0, false);
        game.loadResource(12, false);
        game.loadResource(8 + GameScreen.gameState.lang, false);
    }

    /**
     * Unloads the resource startLevel loaded for each type. For type 3, only 16 is unloaded here.
     */
    private void unloadTypeResources() {
        if (type == 0) {
            game.unloadResource(13);
        } else if (type == 1) {
            game.unloadResource(15);
        } else if (type == 2) {
            game.unloadResource(14);
        } else if (type == 4) {
            game.unloadResource(19);
        } else if (type == 3) {
            game.unloadResource(16);
        } else if (type == 5) {
            game.unloadResource(20);
        } else if (type == 6) {
            game.unloadResource(21);
        } else if (type == 7) {
            game.unloadResource(-1);
        }
    }

    /**
     * The right soft key opens the menu in any state and handling continues. Rotation keys work
     * only in states 1, 2 and 4 and mark a tap so matching restarts.
     */
    private void handleKey(int keyCode) {
        int gameAction = game.getGameAction(keyCode);
        if (keyCode == GameBase.softKeyRight) {
            openMenu();
        }
        int boardPressed = 0;

        switch (state) {
            case 1:
            case 2:
            case 4:
                if (mode == 4 && timedMode) {
                    break;
                }
                // Left-side keys (left, 4, 1, 7) call primaryBoard.turnRight, and right-side keys
                // (right, 6, 3, 9) call turnLeft. Up or 2 and down or 8 turn the secondary board
                // when there is one. In mode 4, presses hide icons and count progress.
                if (keyCode != GameBase.keyLeft && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM7) {
                    if (keyCode != GameBase.keyRight && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM9) {
                        if (keyCode != GameBase.keyUp && keyCode != Canvas.KEY_NUM2) {
                            if (keyCode != GameBase.keyDown && keyCode != Canvas.KEY_NUM8 || secondaryBoard == null) {
                                break;
                            }
                            boardPressed = 1;
                            secondaryBoard.turnLeft();
                            break;
                        }
                        if (secondaryBoard != null) {
                            boardPressed = 1;
                            secondaryBoard.turnRight();
                        }
                        break;
                    }
                    boardPressed = 1;
                    if (mode == 4) {
                        if (subState == 1) {
                            showKeyIcons = false;
                        }
                        if (subState == 2 && subCounter <= 1) {
                            ++subCounter;
                        }
                        if (subState == 4) {
                            showKeyIcons = false;
                        }
                    }
                    primaryBoard.turnLeft();
                    break;
                }
                boardPressed = 1;
                if (mode == 4) {
                    if (subState == 1) {
                        showKeyIcons = false;
                    }
                    if (subState == 2) {
                        showKeyIcons = false;
                    }
                    if (subState == 4 && subCounter <= 2) {
                        ++subCounter;
                    }
                }
                primaryBoard.turnRight();
                break;
            case 20:
                resetTimers();
                break;
            case 24:
                if (gameAction == Canvas.FIRE) {
                    if (mode == 0) {
                        this.resetBoards();
                        break;
                    }
                    if (mode == 1) {
                    }
                }
                break;
            case 25:
                if (gameAction == Canvas.FIRE) {
                    game.postCommand(113, 0, null);
                }
                break;
            case 33:
                // After the clear sequence, fire shows a one-time command when an early world
                // raised the unlock record. Otherwise it starts the next world.
                if (gameAction == Canvas.FIRE && clearStep == 9) {
                    needsPaint = true;
                    if (world < 6 && beatRecord) {
                        state = 35;
                        if (world == 0) {
                            game.postCommand(124, 0, null);
                            break;
                        }
                        game.postCommand(117, 0, null);
                        break;
                    }
                    this.nextLevel();
                }
                break;
            default:
                break;
        }

        if (boardPressed != 0) {
            tapPending = true;
            pulsing = false;
            lastInputTime = now;
        }
    }

    /**
     * Draws back to front: background and hub, boards, units (hidden during intro and fade
     * states), slot fronts over the units, effect, popups, message bands, clear sequence, script
     * overlay and HUD.
     */
    public final void paint(Graphics g) {
        drawBoardFrame(g);
        // Units get a true paint flag only when neither board is in phase 2.
        int overlay = 0 | (primaryBoard.phase == 2 ? 1 : 0);

        if (primaryBoard != null) {
            primaryBoard.paint(g);
        }

        if (secondaryBoard != null) {
            overlay |= secondaryBoard.phase == 2 ? 1 : 0;
            secondaryBoard.paint(g);
        }

        if (state != 30 && state != 31 && state != 32 && units != null) {
            for (int i = 0; i < units.length; ++i) {
                units[i].paint(g, overlay == 0);
            }
        }

        Slot[] slots = primaryBoard.slots;
        for (int i = 0; i < slots.length; ++i) {
            slots[i].drawFront(g);
        }

        if (secondaryBoard != null) {
            Slot[] otherSlots = secondaryBoard.slots;
            for (int i = 0; i < otherSlots.length; ++i) {
                otherSlots[i].drawFront(g);
            }
        }

        if (effectActive) {
            drawEffect(g);
        }

        drawPopups(g);
        if (state == 20 || state == 23) {
            drawMessageBar(g);
        }

        if (state == 31 || state == 24 || state == 41) {
            drawMessageBar(g);
        }

        if (state == 33) {
            drawClear(g);
        }

        if (mode == 4) {
            drawSubState(g);
        }

        drawBottomBar(g);
    }

    private static void computeLayout() {
        barWidth = GameBase.screenWidth - 2;
        barFillWidth = barWidth - 2;
    }

    /**
     * Redraws the time bar into backImage only when the HUD is dirty or a bonus is animating, then
     * copies it to the screen. Below the bar it draws the clock or score line for the mode.
     */
    private void drawBottomBar(Graphics g) {
        if (LevelScreen.barWidth == -1) {
            LevelScreen.computeLayout();
        }

        boolean forceBar = false;
        // In global state 25 the bar blinks every 10 frames, and on hidden frames the whole HUD is
        // skipped. States 26 and 28 show a full bar.
        if (game.screenState == 0 && GameScreen.gameState.currentState == 25) {
            if (game.frameCounter % 20 >= 10) {
                needsPaint = true;
                return;
            }
            forceBar = true;
            timeLeft = 1000;
            needsPaint = true;
        }

        if (game.screenState == 0 && (GameScreen.gameState.currentState == 26 || GameScreen.gameState.currentState == 28)) {
            forceBar = true;
            timeLeft = 1000;
        }

        if (isScoringMode() || forceBar) {
            if (hudDirty || timeBonus > 0 || forceBar) {
                hudDirty = false;
                Sprite bar = loadSprite(132);
                Graphics barG = backImage.getGraphics();
                int fillY = 0;
                boolean blinking = false;
                int fullWidth = LevelScreen.barWidth - 3 - 3;
                int restWidth = 0;
                int blinkFrame = 0;
                // Below 200, the bar splits at the remaining fraction and the rest shakes through
                // frames 0, 1, 2, 3, 2, 1. With timeLeft 150 and barWidth 174 the solid part is 26
                // - 3 = 23 px. hudDirty stays set so it animates every frame.
                if (timeLeft < 200 && state != 41 && state != 24 && (game.screenState != 0 || GameScreen.gameState.currentState != 20 && GameScreen.gameState.currentState != 21)) {
                    fullWidth = timeLeft * LevelScreen.barWidth / 1000;
                    fullWidth -= 3;
                    if (fullWidth < 3) {
                        fullWidth = 3;
                    }
                    restWidth = LevelScreen.barWidth - fullWidth;
                    restWidth -= 3;
                    if (shakeIndex == 0) {
                        blinkFrame = 0;
                    } else if (shakeIndex != 1 && shakeIndex != 5) {
                        if (shakeIndex != 2 && shakeIndex != 4) {
                            if (shakeIndex == 3) {
                                blinkFrame = 3;
                            }
                        } else {
                            blinkFrame = 2;
                        }
                    } else {
                        blinkFrame = 1;
                    }
                    ++shakeIndex;
                    if (shakeIndex >= 6) {
                        shakeIndex = 0;
                    }
                    blinking = true;
                    hudDirty = true;
                } else {
                    shakeIndex = 0;
                }

                if (fullWidth <= 3) {
                    bar.setFrame(blinkFrame);
                } else {
                    bar.setFrame(0);
                }

                bar.drawRegion(barG, 0, 0, 0, 0, 3, bar.height);
                bar.drawStretched(barG, 3, 0, fullWidth, bar.height, 3, 0, 8, bar.height);
                if (blinking) {
                    bar.setFrame(blinkFrame);
                    bar.drawStretched(barG, 3 + fullWidth, 0, restWidth, bar.height, 3, 0, 8, bar.height);
                }

                bar.drawRegion(barG, 3 + (LevelScreen.barWidth - 3 - 3), 0, 11, 0, 3, bar.height);
                // The fill shows time before the pending bonus. The bonus is drawn after it as a
                // separate segment. With 500 shown and fill width 172, the fill is 86 px.
                int shown = timeLeft;
                if (timeBonus >= 0) {
                    shown -= timeBonus;
                }

                int fillWidth = shown * LevelScreen.barFillWidth / 1000;
                int fillX = 1;
                if (fillWidth >= 1) {
                    fillX = 1;
                    fillY = 1;
                    Sprite fill = loadSprite(133);
                    fill.setFrame(0);
                    fill.drawRegion(barG, 1, 1, 0, 0, 2, fill.height);
                    if (fillWidth > 1) {
                        fill.drawStretched(barG, 3, 1, fillWidth - 2 - 2, fill.height, 2, 0, 8, fill.height);
                        fillX = 3 + (fillWidth - 2 - 2);
                        if (timeBonus == 0) {
                            if (timeLeft == 1000) {
                                fill.drawRegion(barG, fillX, 1, 10, 0, 2, fill.height);
                            } else {
                                fill.drawRegion(barG, fillX, 1, 12, 0, 2, fill.height);
                            }
                        }
                    }
                }

                if (timeBonus > 0) {
                    Sprite fill = loadSprite(133);
                    // The bonus segment shows frame 1, then frame 2, each for about 100 ms, and is
                    // then merged by setting timeBonus to 0.
                    if (bonusStep == 0) {
                        fill.setFrame(1);
                        if (now - bonusStart > 100L) {
                            ++bonusStep;
                            bonusStart = now;
                        }
                    } else if (bonusStep == 1) {
                        fill.setFrame(2);
                        if (now - bonusStart > 100L) {
                            ++bonusStep;
                        }
                    }

                    int bonusWidth = timeBonus * LevelScreen.barFillWidth / 1000;
                    fill.drawStretched(barG, fillX, fillY, bonusWidth, fill.height, 2, 0, 8, fill.height);
                    int endX = fillX + bonusWidth;
                    if (timeLeft == 1000) {
                        fill.drawRegion(barG, endX, fillY, 10, 0, 2, fill.height);
                    } else {
                        fill.drawRegion(barG, endX, fillY, 12, 0, 2, fill.height);
                    }

                    if (bonusStep == 2) {
                        timeBonus = 0;
                        hudDirty = true;
                    }
                }
            }

            // In mode 0 the bar is hidden once the goal is reached and during the intro and fade
            // states.
            if (backImage != null && (mode != 0 || !goalReached && state != 31 && state != 28 &&
                    state != 29 && state != 30)) {
                g.drawImage(backImage, GameBase.screenWidth - LevelScreen.barWidth >> 1, 1, 0);
            }
        }

        loadSprite(137).drawAnchored(g, GameBase.screenWidth - 1, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        if (!isScoringMode() && mode != 3) {
            if (mode == 2) {
                Sprite clockIcon = loadSprite(135);
                clockIcon.drawAnchored(g, 1, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                int x = 1 + (clockIcon.width + 2);
                TextRenderer font = game.getFont(1);
                font.setPalette(3);
                font.drawString(g, GameScreen.formatTime((int) elapsedTime), x, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (state != 33) {
            Sprite icon = loadSprite(134);
            icon.drawAnchored(g, 1, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            int x = 1 + (icon.width + 2);
            TextRenderer font = game.getFont(1);
            font.setPalette(3);
            // The goal flash toggles every 200 ms for 5 ticks. On even ticks the score line is
            // skipped.
            if (goalFlashing && isPlayState()) {
                if (now - flashStart > 200L) {
                    flashStart = now;
                    flashTick++;
                }
                if (flashTick >= 5) {
                    flashTick = 0;
                    goalFlashing = false;
                }
                if (flashTick % 2 == 0) {
                    return;
                }
            }

            if (mode == 1) {
                font.drawString(g, "" + score + " | " + getText(82) + " " + level, x, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (mode == 0) {
                font.drawString(g, "" + score, x, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                int goalX = x + font.stringWidth("" + score);
                Sprite flag = loadSprite(136);
                ++goalX;
                flag.drawAnchored(g, goalX, GameBase.screenHeight - 1 + 1, Graphics.BOTTOM | Graphics.LEFT);
                x = goalX + flag.width;
                ++x;
                game.getFont(128).drawString(g, "" + scoreGoals[world][level], x, GameBase.screenHeight + 1 - 3, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (mode == 3) {
                String prefix = "- | ";
                // Mode 3 shows its best combo until level 20, then a dash.
                if (level < 20) {
                    int best;
                    if ((best = comboScore) < 0) {
                        best = 0;
                    }
                    prefix = "" + best + " | ";
                }
                font.drawString(g, prefix + getText(82) + " " + level, x, GameBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Repaints the static background only when needsPaint is set. On the first frame it also
     * builds the two cached images and draws the same background into them, shifted by their
     * screen offsets. The hub and the bottom frame image are drawn every frame.
     */
    private void drawBoardFrame(Graphics g) {
        Graphics frameG = null;
        Graphics barG = null;
        boolean buildImages = false;
        if (barWidth == -1) {
            computeLayout();
        }
        if (needsPaint) {
            hudDirty = true;
            if (firstFrame) {
                firstFrame = false;
                if (frameImage == null) {
                    frameImage = Image.createImage(90, 14);
                }
                if (backImage == null) {
                    backImage = Image.createImage(barWidth, loadSprite(132).height);
                }
                buildImages = true;
                frameG = frameImage.getGraphics();
                barG = backImage.getGraphics();
            }
            int barX = GameBase.screenWidth - barWidth >> 1;
            Sprite strip = loadSprite(12);
            strip.drawTiled(g, 0, centerY - (strip.height >> 1) + 0, GameBase.screenWidth, strip.height);
            if (buildImages) {
                strip.drawTiled(frameG, 0, centerY - (strip.height >> 1) + 0 - (GameBase.screenHeight - 14), 90, strip.height);
                strip.drawTiled(barG, -barX, centerY - (strip.height >> 1) + 0 - 2, 90, strip.height);
            }
            // The frame art is 160 by 180 pixels, centred. The header, body, side and footer
            // sprites are stacked from the top.
            int left = GameBase.screenWidth - 160 >> 1;
            int top = GameBase.screenHeight - 180 >> 1;
            Sprite header = loadSprite(97);
            header.draw(g, left, top);
            if (buildImages) {
                header.draw(barG, left - barX, top - 2);
            }
            int bodyY = top + header.height;
            loadSprite(99).draw(g, left, bodyY);
            Sprite side = loadSprite(100);
            side.drawAnchored(g, left + 160, bodyY, Graphics.TOP | Graphics.RIGHT);
            int footerY = bodyY + side.height;
            Sprite footer = loadSprite(98);
            footer.draw(g, left, footerY);
            if (buildImages) {
                footer.draw(frameG, left, footerY - (GameBase.screenHeight - 14));
            }
            needsPaint = false;
        }
        Sprite hub = loadSprite(96);
        hub.setVariant(0);
        hub.drawAnchored(g, centerX, centerY, Graphics.VCENTER | Graphics.RIGHT);
        if (buildImages) {
            hub.drawAnchored(frameG, centerX, centerY - (GameBase.screenHeight - 14), Graphics.VCENTER | Graphics.RIGHT);
        }
        hub.setVariant(1);
        hub.drawAnchored(g, centerX, centerY, Graphics.VCENTER | Graphics.LEFT);
        if (buildImages) {
            hub.drawAnchored(frameG, centerX, centerY - (GameBase.screenHeight - 14), Graphics.VCENTER | Graphics.LEFT);
        }
        if (state != 33) {
            g.drawImage(frameImage, 0, GameBase.screenHeight - frameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void readPrimaryBoard(InputStream stream) {
        primaryBoard.readLayout(stream);
    }

    public final void readSecondaryBoard(InputStream stream) {
        secondaryBoard.readLayout(stream);
    }

    private Sprite loadSprite(int spriteId) {
        return game.getSprite(spriteId);
    }

    /**
     * Looks up text by id in the table for the current language.
     */
    private String getText(int textId) {
        return game.getText(GameScreen.getLanguageTextId()).get(textId);
    }
}
