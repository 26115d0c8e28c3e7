/*
 * Runs the game's menu and in-match overlay screens as a state machine over integer state ids.
 * Key, command and item events arrive through handleKeyEvent, handleEvent and handleCommand, which
 * move between states with switchState and pass the action on to handleMenuAction or
 * handleOverlayAction. Event 30 rebuilds the items of the state it names through buildMenuScreen
 * or buildOverlayScreen. States 8 and 9 instead show a timed intro that tick advances and
 * drawIntro paints. The music, vibration, language and first-run choices are kept in their own
 * small record, and custom items draw a scrolling text, a header bar and a scripted tutorial
 * animation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu states are 0 to 7 and 10 to 17, overlay states 20 to 35, and 8 and 9 are the intro. Each
 * group has its own builder and action handler, and the screen state read as currentState decides
 * which one runs.
 */
public final class RollGameScreen extends BasicScreen {
   /**
    * Picks the step tables and walker counts for the tutorial animation, and the title 72 + index
    * and text 76 + index in overlay 24. At -1 walkerCount returns 0 and currentSequences returns
    * null.
    */
   public int tutorialIndex = -1;
   private int animFrame;
   private int itemStyle;
   private int itemStyleAlt;
   private int itemStyleDim;
   private int buttonStyle;
   private int buttonStyleAlt;
   private int buttonStyleDim;
   /**
    * These three fields form the cursor trail. handleMenuAction moves the old cursor into
    * prevHover on action 38, and paint then shifts prevHover into prevHoverIdx and clears it.
    */
   public int curHoverIdx = -1;
   public int prevHover = -1;
   public int prevHoverIdx = -1;
   public GameScreen game;
   private int width;
   private int height;
   private int softKeyHeight;
   private int helpTitleId;
   private int helpTextId;
   /**
    * Holds 0 to 3, set from the mode item picked in state 10 or from the level list state (state -
    * 11). It is sent boxed with command 102.
    */
   private int gameMode = -1;
   private int selectedLevel = -1;
   public boolean vibrate = true;
   public boolean music = true;
   public boolean firstRun = true;
   public int lang = 0;
   /**
    * Stays true until the first command 2 or 3, so loadOptions reads the stored record only once.
    */
   public boolean optionsPending = true;
   private String messageTitle;
   private int messageTextId = 0;
   /**
    * Set to -1 by openPauseMenu, or to the overlay state that was showing when back was pressed.
    * resumeFromState reads it.
    */
   private int returnState;
   private long lastTick = 0L;
   /**
    * Intro time in milliseconds, from 0 to 3000. drawLoadingBar gets it as a percentage: 1500
    * gives 1500 * 100 / 3000 = 50.
    */
   private int progress;
   /**
    * 0 while the loading bar runs and 1 once startIntroTimer has begun the two timed phases.
    * introPhase is 9 or 10 in mode 1.
    */
   private int introMode;
   private int introPhase = 0;
   private long phaseStart;
   /**
    * Cycles 0, 1, 2 once per intro paint and picks one third of the width of sprite 16.
    */
   private int pointerFrame = 0;
   private int lockedLabel = -1;
   private int totalLabel = -1;
   private int scoreLabel = -1;
   private int modeDescLabel = -1;
   public int langLabel = -1;
   /**
    * The container that each menu screen adds its items to. setDetailLabels lays the score labels
    * out against it.
    */
   public int list;
   private int bonusIcon = 0;
   private int bonusText = 0;
   private int bonusTotal = 0;
   public int levelNumber = 0;
   public boolean helpTutorial = false;
   /**
    * State of the scrolling text block. buildVersionItem resets these fields and drawScroller
    * updates them on every draw.
    */
   public int scrollOffset;
   public int scrollLine;
   public int scrollSpeed;
   public boolean scrollFast;
   /**
    * Positions for the seven animation slots. createAnimationSlot reads indices 0 to 6, so both
    * arrays need at least seven entries before overlay 24 is built.
    */
   public int[] slotX = null;
   public int[] slotY = null;
   public Slot[] slots;
   public Walker[] walkers;
   private int sequenceIndex = 0;
   private int stepIndex = 0;
   private long stepStart = 0L;
   /**
    * Walker counts per sequence of tutorial 0. Entry n is used while sequenceIndex is n, so each
    * count array needs one entry for each sequence in the matching sequences table.
    */
   private int[] walkerCountsA = {3, 5, 5};
   public int[][][][] sequencesA;
   private int[] walkerCountsB = {5, 5};
   public int[][][][] sequencesB;
   private int[] walkerCountsC = {6};
   public int[][][][] sequencesC;
   private int[] walkerCountsD = {4, 5, 5};
   public int[][][][] sequencesD;

   /**
    * Builds six draw styles once. addMenuItem uses the item triple, addButton the button triple,
    * and drawItem swaps in itemStyleDim for locked entries.
    */
   public RollGameScreen(GameScreen game) {
      super(game);
      this.animFrame = 0;
      this.game = game;
      this.itemStyleAlt = this.createStyle(-1, 0, 1, 0, -1, -1, -1);
      this.itemStyle = this.createStyle(10, 0, 1, 2, -1, -1, -1);
      this.itemStyleDim = this.createStyle(-1, 0, 1, 1, -1, -1, -1);
      this.buttonStyleAlt = this.createStyle(-1, 0, 1, 3, 0, 5, 0);
      this.buttonStyle = this.createStyle(131, 0, 1, 3, 0, 5, 0);
      this.buttonStyleDim = this.createStyle(-1, 0, 1, 3, 0, 5, 0);
   }

   /**
    * Record name that saveToStore uses for game progress. The options go to the separate record
    * "opt_roll".
    */
   public static String getSaveName() {
      return "roll_sav";
   }

   /**
    * Saves at once. The main theme starts only when music is on and the state is 6 or 7; in every
    * other case, including overlay 20, the call stops sound.
    */
   private void setMusic(boolean music) {
      this.music = music;
      this.saveOptions();
      int state = this.currentState;
      if (this.music && (state == 7 || state == 6)) {
         GameScreen.playMainTheme();
      } else {
         GameScreen.stopSound();
      }

   }

   private void setVibration(boolean vibration) {
      this.vibrate = vibration;
      this.saveOptions();
   }

   /**
    * Writes four fields in a fixed order: music, vibrate, lang as a byte, firstRun. loadOptions
    * reads the same order, so both methods must change together. Any exception is swallowed and
    * nothing is stored.
    */
   private void saveOptions() {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(out);
         d.writeBoolean(this.music);
         d.writeBoolean(this.vibrate);
         d.writeByte(this.lang);
         d.writeBoolean(this.firstRun);
         GameBase.writeRecord("opt_roll", out.toByteArray());
         d.close();
      } catch (Exception e) {
      }

   }

   /**
    * If the record is missing or unreadable, the field defaults stay. A failure partway leaves the
    * fields read before it updated.
    */
   private void loadOptions() {
      try {
         byte[] data = GameBase.readRecord("opt_roll");
         if (data != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream d = new DataInputStream(in);
            this.music = d.readBoolean();
            this.vibrate = d.readBoolean();
            this.lang = d.readByte();
            this.firstRun = d.readBoolean();
            d.close();
         }
      } catch (Exception ex) {
         return;
      }

   }

   /**
    * Decides by event code, then falls through to a dispatch for the current state. Cases that
    * return skip that dispatch, and cases that break still reach it.
    */
   public final void handleKeyEvent(int event, int value) {
      switch (event) {
         // Event 3 comes every frame. It is used only by state 26 to blink its bonus line and
         // always returns, so it never reaches the trailing dispatch.
         case 3:
            if (this.currentState == 26) {
               this.handleOverlayAction(this.currentState, event, value);
            }
            return;
         // Builds the items for the state given in value. Menu and overlay states use different
         // builders, and the intro states 8 and 9 get neither.
         case 30:
            if (isMenuState(value)) {
               this.buildMenuScreen(value);
            } else if (isOverlayState(value)) {
               this.buildOverlayScreen(value);
            }
            break;
         case 31:
            // The same set as isOverlayState except 20, 21 and 35. Those three fall through to the
            // trailing dispatch, which also sends them to handleOverlayAction.
            if (this.currentState == 23 || this.currentState == 22 || this.currentState == 24 || this.currentState == 25 || this.currentState == 26 || this.currentState == 27 || this.currentState == 28 || this.currentState == 29 || this.currentState == 30 || this.currentState == 31 || this.currentState == 33 || this.currentState == 34 || this.currentState == 32) {
               this.handleOverlayAction(this.currentState, event, value);
               return;
            }

            if (this.currentState == 17) {
               this.handleMenuAction(this.currentState, event, value);
               return;
            }
            break;
         // Back handling. Only the intro states 0 and 7 quit, via exitApp. The level lists 11 to
         // 14 return to state 10, and 10 returns to the main menu, each time with the cursor set
         // on the entry that led there.
         case 32:
            if (this.currentState == 0) {
               this.switchState(5);
            } else if (this.currentState == 17) {
               this.handleMenuAction(this.currentState, event, value);
            } else if (this.currentState == 7) {
               this.game.exitApp();
            } else if (this.currentState == 1) {
               this.game.exitApp();
            } else if (this.currentState == 20) {
               // In board mode 4 with the help tutorial running, back leaves the level with code
               // 2. Otherwise it posts command 113 with 0; state 21 posts it with 1.
               if (this.game.board.mode == 4 && this.helpTutorial) {
                  this.game.board.leaveLevel(false, new Integer(2));
               } else {
                  this.game.postCommand(113, 0, null);
               }
            } else if (this.currentState == 21) {
               this.game.postCommand(113, 1, null);
            } else if (this.currentState == 35) {
               this.game.postCommand(113, 0, null);
            } else if (this.currentState == 10) {
               this.switchStateWithItem(0, 4);
            } else if (this.currentState == 11) {
               this.switchStateWithItem(10, 14);
            } else if (this.currentState == 13) {
               this.switchStateWithItem(10, 16);
            } else if (this.currentState == 12) {
               this.switchStateWithItem(10, 15);
            } else if (this.currentState == 14) {
               this.switchStateWithItem(10, 17);
            } else if (isOverlayState(this.currentState)) {
               this.returnState = this.currentState;
               this.game.board.needsPaint = true;
               this.switchState(20);
            } else if (this.animFrame == 0 && !isOverlayState(this.currentState)) {
               this.goBack();
            }
            break;
         default:
            break;
      }

      // Runs for every event that got past the switch, with the state as it is now. An event-32
      // switch above therefore hands the same action to the handler of the new state.
      int baseState;
      if (isMenuState(baseState = this.currentState)) {
         this.handleMenuAction(baseState, event, value);
      } else if (isOverlayState(baseState)) {
         this.handleOverlayAction(baseState, event, value);
      }

   }

   /**
    * Width, height and soft-key height are read again on each command, so layouts built afterwards
    * follow the current screen size.
    */
   public final void handleCommand(int command, int item) {
      this.width = GameBase.screenWidth;
      this.height = GameBase.screenHeight;
      this.softKeyHeight = this.getSprite(7).height;
      // The main theme restarts for every command except the listed ones. Those open overlays or
      // the first screens, so game or message screens keep their current sound.
      if (command != 3 && command != 2 && command != 7 && command != 8 && command != 16 && command != 10 && command != 9 && command != 13 && command != 11 && command != 12 && command != 14 && command != 15 && command != 17 && command != 18 && command != 19) {
         GameScreen.playMainTheme();
      }

      // Loads the options before either start command reads lang or firstRun.
      if ((command == 3 || command == 2) && this.optionsPending) {
         this.loadOptions();
         this.optionsPending = false;
      }

      if (command == 3) {
         this.resetHover();
         this.switchState(7);
      } else if (command == 2) {
         // On first run the language list opens with the cursor on item 3 + lang. Otherwise
         // resources 2 + lang and 8 + lang load, and the call repeats as command 3, which opens
         // state 7.
         if (this.firstRun) {
            this.resetHover();
            this.switchStateWithItem(1, 3 + this.lang);
         } else {
            this.game.loadResource(2 + this.lang, true);
            this.game.loadResource(8 + this.lang, true);
            this.handleCommand(3, 0);
         }
      } else if (command == 7) {
         this.openPauseMenu();
      } else if (command == 8) {
         this.switchState(21);
      } else if (command == 16) {
         this.switchState(35);
      } else if (command == 9) {
         this.switchState(23);
      } else if (command == 13) {
         this.showMessage(22, this.getString(70), 71);
      } else if (command == 11) {
         this.showMessage(25, this.getString(84), 85);
      } else if (command == 12) {
         this.showMessage(27, (new StringBuffer()).append(this.getString(97)).append(" ").append(this.levelNumber + 1).toString(), 94 + this.levelNumber);
      } else if (command == 10) {
         this.switchState(24);
      } else if (command == 14) {
         this.showMessage(29, this.getString(109), 110);
      } else if (command == 15) {
         this.showMessage(32, this.getString(16), 116);
      } else if (command == 17) {
         this.showMessage(31, this.getString(114), 115);
      } else if (command == 18) {
         this.showMessage(33, this.getString(15), 112);
      } else if (command == 19) {
         this.showMessage(34, this.getString(17), 113);
      } else if (command == 4) {
         this.switchState(17);
      } else if (item == 5) {
         this.gameMode = 0;
         this.switchState(11);
      } else if (item == 1) {
         // From state 16, item 1 goes to mode selection. From any other state it rebuilds the
         // current screen through setState and restores the cursor by index, which keeps the same
         // entry only if the item order is unchanged.
         if (this.currentState == 16) {
            this.switchState(10);
         } else {
            int selected = this.cursorIdx;
            this.setState(this.currentState);
            this.setCursor(selected);
         }
      } else if (item == 2) {
         if (this.helpTutorial) {
            this.switchState(4);
         } else {
            this.switchState(10);
         }
      } else if (item == 3) {
         this.switchState(13);
      } else if (item == 4) {
         this.switchState(12);
      } else {
         this.goToMainMenu();
      }

   }

   private void goToMainMenu() {
      this.switchState(0);
   }

   /**
    * saveState runs only when neither the old nor the new state is an overlay. Opening or closing
    * overlays therefore never touches it. The listed menu states also clear the hover trail before
    * the new state is set.
    */
   private void switchState(int state) {
      if (!isOverlayState(this.currentState) && !isOverlayState(state)) {
         this.saveState();
      }

      if (state == 0 || state == 17 || state == 10 || state == 11 || state == 12 || state == 14 || state == 13) {
         this.resetHover();
      }

      this.setState(state);
   }

   /**
    * Enters a state and then puts the cursor on the entry with the given item id, if that id is
    * present. State 10 also refreshes its mode description to match the cursor.
    */
   private void switchStateWithItem(int state, int itemId) {
      this.switchState(state);
      int index;
      if ((index = this.indexOfItem(itemId)) != -1) {
         this.setCursor(index);
      }

      if (state == 10) {
         this.updateSelection();
      }

   }

   /**
    * Draws a three-part bar from style entry data: a left cap, a tiled middle and a right cap.
    * With caps of 3, a middle of 5 and width 50, the left cap covers source 0–3, the middle tiles
    * source 3–8 over 44 pixels, and the right cap comes from source 8 at x + 47. A sprite id of -1
    * draws nothing.
    */
   public final void drawSelector(Graphics g, int style, int x, int y, int width) {
      int[] data;
      if ((data = this.selectorStyles[style])[0] != -1) {
         Sprite sprite;
         (sprite = this.getSprite(data[0])).setFrame(data[1]);
         int leftWidth = data[4];
         int middleWidth = data[5];
         int rightWidth = data[6];
         int height = sprite.height;
         if (leftWidth > 0) {
            sprite.drawRegion(g, x, y, 0, 0, leftWidth, height);
         }

         if (middleWidth > 0) {
            sprite.drawTiled(g, x + leftWidth, y, width - leftWidth - rightWidth, height, leftWidth, 0, middleWidth, height);
         }

         if (rightWidth > 0) {
            sprite.drawRegion(g, x + width - rightWidth, y, leftWidth + middleWidth, 0, rightWidth, height);
         }

      }
   }

   private void showHelpText(int titleId, int textId) {
      this.helpTitleId = titleId;
      this.helpTextId = textId;
      this.switchState(3);
   }

   /**
    * Sixteen ids: 0 to 7 and 10 to 17. The intro states 8 and 9 are in neither set.
    */
   private static boolean isMenuState(int state) {
      return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 10 || state == 11 || state == 13 || state == 12 || state == 14 || state == 15 || state == 16 || state == 17;
   }

   public static boolean isOverlayState(int state) {
      return state == 20 || state == 21 || state == 35 || state == 23 || state == 22 || state == 24 || state == 25 || state == 26 || state == 27 || state == 28 || state == 29 || state == 30 || state == 31 || state == 33 || state == 34 || state == 32;
   }

   /**
    * In the intro states any key press arrives as event 0. The right soft key quits, and any other
    * key skips ahead: a press during the timed phases goes to the main menu, and a press during
    * loading fills the bar.
    */
   public final void handleEvent(int event, int item, Object data) {
      if (event == 0 && (this.currentState == 9 || this.currentState == 8)) {
         if (item == GameBase.softKeyRight) {
            this.game.exitApp();
         } else if (this.introMode == 1) {
            this.endIntro();
         } else if (this.introMode == 0) {
            this.completeIntro();
         }
      } else if (event == 3 && this.currentState == 26) {
         this.handleKeyEvent(event, item);
      } else if (event == 145 || event == 146 || event == 147 || event == 148) {
         this.handleKeyEvent(event, item);
      } else if (event == 30) {
         // Event 30 only sets the state here. Building its items is done when handleKeyEvent
         // receives event 30.
         this.setState(item);
      } else {
         super.handleEvent(event, item, data);
      }

   }

   private void showMessage(int state, String title, int textId) {
      this.messageTitle = title;
      this.messageTextId = textId;
      this.switchState(state);
   }

   private void openPauseMenu() {
      // -1 means pause was opened from play, so resuming leaves through postCommand(111).
      // Otherwise resume returns to the message overlay stored in returnState.
      this.returnState = -1;
      this.switchState(20);
   }

   /**
    * With -1, control goes back to play through command 111. Otherwise the board is marked for
    * repainting so it shows behind the overlay again, and the stored overlay returns.
    */
   private void resumeFromState() {
      if (this.returnState == -1) {
         this.game.postCommand(111, 0, null);
      } else {
         this.game.board.needsPaint = true;
         this.switchState(this.returnState);
      }

   }

   /**
    * Begins the two-second phases 9 and 10. progress is set to 3000 so the loading check in
    * updateIntro cannot fire again.
    */
   private void startIntroTimer() {
      this.introMode = 1;
      this.introPhase = 9;
      this.phaseStart = System.currentTimeMillis();
      this.lastTick = System.currentTimeMillis();
      this.setState(9);
      this.progress = 3000;
   }

   /**
    * Adds the real time since the last tick to progress. In mode 1 it steps phase 9 to 10 and then
    * ends the intro, each after 2000 ms.
    */
   private void updateIntro() {
      long currentTime;
      int elapsed;
      // A gap is clamped to 200 ms, so a stall such as a paused app cannot jump the loading bar
      // forward. A 900 ms gap adds only 200.
      if ((elapsed = (int)((currentTime = System.currentTimeMillis()) - this.lastTick)) > 200) {
         elapsed = 200;
      }

      this.lastTick = currentTime;
      this.progress += elapsed;
      if (this.introMode == 1) {
         switch (this.introPhase) {
            case 9:
               if (currentTime - this.phaseStart > 2000L) {
                  ++this.introPhase;
                  this.phaseStart = currentTime;
               }
               break;
            case 10:
               if (currentTime - this.phaseStart > 2000L) {
                  this.endIntro();
               }
               break;
            default:
               break;
         }
      }

      // Loading completes when progress reaches 3000. completeIntro then starts the timed phases.
      if (this.introMode == 0 && this.progress >= 3000) {
         this.completeIntro();
      }

   }

   /**
    * Frees resource 7 before the main menu opens.
    */
   private void endIntro() {
      this.game.unloadResource(7);
      this.goToMainMenu();
   }

   /**
    * Mode 0 draws the loading bar on black. Mode 1 phase 9 sweeps a vertical line across the
    * screen and reveals the picture behind it, and phase 10 shows the finished picture.
    */
   private void drawIntro(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      if (this.introMode == 0) {
         this.drawLoadingBar(g, 18, this.progress * 100 / 3000);
      } else if (this.introMode == 1) {
         switch (this.introPhase) {
            case 9: {
               int cx = this.width >> 1;
               int cy = this.height >> 1;
               g.setColor(0);
               g.fillRect(0, 0, this.width, this.height);
               Sprite pointerSprite = this.getSprite(16);
               // Sprite 16 holds three frames side by side, and pointerFrame picks one third.
               int frameWidth = pointerSprite.width / 3;
               int t = (int)(System.currentTimeMillis() - this.phaseStart);
               // the wipe line sweeps across the screen in two seconds
               int mark = (this.width + 40) * t / 2000;
               // Sprite 17 is visible only to the left of the line. With width 176 and t = 1000,
               // mark = 216 * 1000 / 2000 = 108.
               g.setClip(0, 0, mark, this.height);
               this.getSprite(17).drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
               Sprite outerSprite;
               (outerSprite = this.getSprite(34)).setFrame(0);
               // Three clip bands draw sprite 34: frame 0 more than 40 pixels behind the line,
               // frame 1 between 40 and 20 behind, and frame 2 in the last 20. At t = 2000, mark -
               // 40 equals width, so frame 0 covers the whole screen.
               g.setClip(0, 0, mark - 40, this.height);
               outerSprite.drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
               outerSprite.setFrame(1);
               g.setClip(mark - 40, 0, 20, this.height);
               outerSprite.drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
               outerSprite.setFrame(2);
               g.setClip(mark - 20, 0, 20, this.height);
               outerSprite.drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
               // The clip is reset before the line is drawn. The line is a bright centre column
               // with a coloured column on each side.
               g.setClip(0, 0, this.width, this.height);
               g.setColor(64764);
               g.drawLine(mark - 1, 0, mark - 1, this.height);
               g.drawLine(mark + 1, 0, mark + 1, this.height);
               g.setColor(16777215);
               g.drawLine(mark, 0, mark, this.height);
               pointerSprite.setTransform(0);
               // The same pointer frame is drawn above the centre with transform 0 and below it
               // with transform 2, anchored to the line.
               pointerSprite.drawRegionAnchored(g, mark, cy, this.pointerFrame * frameWidth, 0, frameWidth, pointerSprite.height, Graphics.BOTTOM | Graphics.HCENTER);
               pointerSprite.setTransform(2);
               pointerSprite.drawRegionAnchored(g, mark, cy, this.pointerFrame * frameWidth, 0, frameWidth, pointerSprite.height, Graphics.TOP | Graphics.HCENTER);
               // Steps the pointer frame once per paint, not per unit of time, so its speed
               // follows the frame rate.
               ++this.pointerFrame;
               if (this.pointerFrame >= 3) {
                  this.pointerFrame = 0;
               }
               break;
            }
            // The static end picture: sprite 17 with frame 0 of sprite 34, which matches the last
            // frame of phase 9.
            case 10: {
               int cx = this.width >> 1;
               int cy = this.height >> 1;
               g.setColor(0);
               g.fillRect(0, 0, this.width, this.height);
               this.getSprite(17).drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
               Sprite outerSprite;
               (outerSprite = this.getSprite(34)).setFrame(0);
               outerSprite.drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * The first call fills the bar only. The following updateIntro sees 3000 and calls this method
    * again, which then starts the timed phases. A key press during loading therefore still shows a
    * full bar for at least one frame.
    */
   private void completeIntro() {
      if (this.progress < 3000) {
         this.progress = 3000;
      } else {
         this.startIntroTimer();
      }

   }

   /**
    * Starts the loading bar from 0 in mode 0. It is called when state 7 is answered.
    */
   private void resetIntro() {
      this.introMode = 0;
      this.lastTick = System.currentTimeMillis();
      this.setState(9);
      this.progress = 0;
   }

   /**
    * Draws the sprite centred, then paints black horizontal stripes every 6 pixels over it. Stripe
    * height shrinks as percent rises to 25, no stripes are drawn from 25 to 74, and stripes grow
    * again from 75 to 99.
    */
   private void drawLoadingBar(Graphics g, int spriteId, int percent) {
      Sprite sprite = this.getSprite(spriteId);
      int startX = this.width - sprite.width >> 1;
      int startY = this.height - sprite.height >> 1;
      int totalHeight = sprite.height;
      int totalWidth = sprite.width;
      sprite.draw(g, startX, startY);
      int lineHeight = 0;
      // Examples: percent 10 gives 8 - 2 = 6, and percent 80 gives (80 - 60) / 5 = 4. At 100
      // lineHeight stays 0.
      if (percent < 25) {
         lineHeight = 8 - percent / 5;
      } else {
         if (percent < 75) {
            return;
         }

         if (percent < 100) {
            lineHeight = (percent - 60) / 5;
         }
      }

      // Makes the stripe height odd so it centres on y: 6 becomes 5, 7 stays 7, and 0 becomes -1.
      // A negative height makes fillRect draw nothing, so the bar is clear at 100.
      int oddHeight = lineHeight + (lineHeight % 2 - 1);
      g.setColor(0);

      // The stripes start at y = 0 and run past the sprite's bottom edge, but each is only as wide
      // as the sprite.
      for(int y = 0; y < startY + totalHeight + 6; y += 6) {
         g.fillRect(startX, y - (oddHeight >> 1), totalWidth, oddHeight);
      }

   }

   /**
    * The intro states paint themselves. All other states use the item painter of the base class.
    */
   public final void paint(Graphics g) {
      if (this.currentState != 9 && this.currentState != 8) {
         super.paint(g);
      } else {
         this.drawIntro(g);
      }

      // Moves the cursor trail one step per paint: the item in prevHoverIdx is repainted and
      // cleared, then prevHover is repainted and moved into prevHoverIdx. drawItem shows the trail
      // as marker frames 1 and 2. Overlays have no trail.
      if (!isOverlayState(this.currentState)) {
         if (this.prevHoverIdx != -1) {
            this.repaintItem(this.prevHoverIdx);
            this.prevHoverIdx = -1;
         }

         if (this.prevHover != -1) {
            this.repaintItem(this.prevHover);
            this.prevHoverIdx = this.prevHover;
            this.prevHover = -1;
         }
      }

   }

   public final void tick() {
      if (this.currentState == 9 || this.currentState == 8) {
         this.updateIntro();
      }

   }

   /**
    * Action 20 is a choice and passes the item id. Action 38 is a cursor change and first records
    * the old hover item for the trail. Actions 21 and 22 are used only by toggles, and actions 31
    * and 32 only by state 17.
    */
   private void handleMenuAction(int state, int action, int item) {
      if (action == 38) {
         if (this.curHoverIdx != -1) {
            this.prevHover = this.curHoverIdx;
         }

         this.curHoverIdx = this.cursorIdx;
      }

      switch (state) {
         case 0:
            if (action == 20) {
               if (item == 3) {
                  this.game.postCommand(104, 0, null);
               } else if (item == 4) {
                  // The first time item 4 is chosen it starts command 109 at once and saves
                  // hintShown, so later choices open mode selection instead.
                  if (!this.game.hintShown) {
                     this.helpTutorial = false;
                     this.game.postCommand(109, -1, null);
                     this.game.hintShown = true;
                     this.game.saveToStore(getSaveName());
                  } else {
                     this.switchState(10);
                  }
               } else if (item == 8) {
                  this.switchState(4);
               } else if (item == 9) {
                  this.switchState(5);
               } else if (item == 5) {
                  this.switchState(6);
               }
            }
            break;
         case 1:
            if (action == 38) {
               // Shows the language name under the list. Item ids 3 to 6 map to strings 7 to 10 of
               // text resource 2, so item 5 shows string 9.
               this.setLabelText(this.langLabel, this.game.getText(2).get(7 + (this.itemIdAt(this.cursorIdx) - 3)));
               this.updateLayout();
            } else if (action == 20) {
               this.resetHover();
               // lang is item - 3. firstRun is cleared here (the options' language list keeps it
               // cleared), and the choice is saved before the language resources 2 + lang and
               // 8 + lang are loaded.
               this.lang = item - 3;
               this.firstRun = false;
               this.saveOptions();
               this.game.loadResource(2 + this.lang, true);
               this.game.loadResource(8 + this.lang, true);
               this.handleCommand(3, 0);
            }
            break;
         case 2:
            if (action == 38) {
               this.setLabelText(this.langLabel, this.game.getText(2).get(7 + (this.itemIdAt(this.cursorIdx) - 3)));
               this.updateLayout();
            } else if (action == 20) {
               int newLang;
               // Only a change of language unloads the old resources 2 + lang and 8 + lang and
               // loads the new ones. Either way the screen then goes back.
               if ((newLang = item - 3) != this.lang) {
                  this.game.unloadResource(2 + this.lang);
                  this.game.unloadResource(8 + this.lang);
                  this.lang = newLang;
                  this.game.loadResource(2 + this.lang, true);
                  this.game.loadResource(8 + this.lang, true);
                  this.firstRun = false;
                  this.saveOptions();
               }

               this.goBack();
            }
            break;
         case 4:
            if (action == 20) {
               if (item == 83) {
                  this.helpTutorial = true;
                  this.game.postCommand(109, -1, null);
               } else if (item == 118) {
                  this.showHelpText(118, 1);
               } else if (item == 119) {
                  this.showHelpText(119, 0);
               }
            }
            break;
         case 5:
            if (action == 20) {
               if (item == 1) {
                  this.game.exitApp();
               } else {
                  this.goBack();
               }
            }
            break;
         case 6:
            // Actions 20, 21 and 22 all toggle music and vibration, and the label is refreshed
            // after each change. Only action 20 opens the language list or the help text.
            if (action == 20 || action == 21 || action == 22) {
               if (item == 26) {
                  this.setMusic(!this.music);
                  this.refreshMusicItem();
               }

               if (item == 27) {
                  this.setVibration(!this.vibrate);
                  this.refreshVibrationItem();
               }
            }

            if (action == 20) {
               if (item == 32) {
                  this.switchStateWithItem(2, 3 + this.lang);
               }

               if (item == 29) {
                  this.showHelpText(29, 2);
               }
            }
            break;
         case 7:
            if (action == 20) {
               // Item 1 turns music on and any other item turns it off, then the loading intro
               // starts.
               this.setMusic(item == 1);
               this.resetHover();
               this.resetIntro();
            }
            break;
         case 10:
            if (action == 38) {
               this.updateSelection();
            }

            if (action == 20) {
               // The first mode with nothing to continue skips the continue/new list and starts
               // command 107. Otherwise the list in state 11 opens.
               if (item == 14 && this.game.continueLevel <= 0) {
                  this.gameMode = 0;
                  this.helpTutorial = false;
                  this.game.postCommand(107, -1, null);
                  return;
               }

               if (item == 14) {
                  this.gameMode = 0;
                  this.switchState(11);
               }

               if (item == 16) {
                  this.gameMode = 2;
                  this.switchState(13);
               }

               // Modes 15 and 17 do nothing while unlockedLevel < 0, matching their dimmed drawing.
               if (item == 15 && this.game.unlockedLevel >= 0) {
                  this.gameMode = 1;
                  this.switchState(12);
               }

               if (item == 17 && this.game.unlockedLevel >= 0) {
                  this.gameMode = 3;
                  this.switchState(14);
                  return;
               }
            }
            break;
         case 11:
            if (action == 20) {
               if (item == 23) {
                  // Continue sends continueLevel * 100 with the mode: level 3 sends 300.
                  this.game.postCommand(102, this.game.continueLevel * 100, new Integer(this.gameMode));
               } else if (item == 24) {
                  if (this.game.continueLevel > 0) {
                     this.switchState(16);
                  } else {
                     this.helpTutorial = false;
                     this.game.postCommand(107, -1, null);
                  }
               }
            }
            break;
         case 12:
            if (action == 38) {
               this.setDetailLabels(0);
            }

            if (action == 20) {
               // Item ids 44 onward are levels 0 onward, so 44 + n selects level n. Levels above
               // unlockedLevel are ignored. States 12 and 14 launch with level * 100 + 1.
               this.selectedLevel = item - 44;
               if (this.selectedLevel > this.game.unlockedLevel) {
                  return;
               }

               // Example: item 46 is level 2 and sends 201.
               this.game.postCommand(102, this.selectedLevel * 100 + 1, new Integer(this.gameMode));
            }
            break;
         case 13:
            if (action == 38) {
               this.setDetailLabels(0);
            }

            if (action == 20) {
               this.selectedLevel = item - 44;
               // Entry 0 of state 13 can always be started; other entries need index ≤
               // unlockedLevel.
               if (this.selectedLevel > 0 && this.selectedLevel > this.game.unlockedLevel) {
                  return;
               }

               // Entries 1 and 5 launch with 600 and 700 instead of level * 100. buildOverlayScreen
               // maps board worlds 6 and 7 back to best-time slots 1 and 5.
               if (this.selectedLevel == 1) {
                  this.game.postCommand(102, 600, new Integer(this.gameMode));
               } else if (this.selectedLevel == 5) {
                  this.game.postCommand(102, 700, new Integer(this.gameMode));
               } else {
                  // Example: item 47 is level 3 and sends 300.
                  this.game.postCommand(102, this.selectedLevel * 100, new Integer(this.gameMode));
               }
            }
            break;
         case 14:
            if (action == 38) {
               this.setDetailLabels(0);
            }

            if (action == 20) {
               this.selectedLevel = item - 44;
               if (this.selectedLevel > this.game.unlockedLevel) {
                  return;
               }

               this.game.postCommand(102, this.selectedLevel * 100 + 1, new Integer(this.gameMode));
            }
            break;
         case 16:
            if (action == 20) {
               if (item == 1) {
                  this.helpTutorial = false;
                  this.game.postCommand(107, -1, null);
               } else {
                  this.goBack();
               }
            }
            break;
         case 17:
            if (action == 31 || action == 32) {
               this.switchState(0);
            }
            break;
         default:
            break;
      }

   }

   /**
    * States 22 to 34 react to action 31, the confirm key. States 20, 21 and 35 are item lists that
    * act on choices through action 20.
    */
   private void handleOverlayAction(int state, int action, int item) {
      switch (state) {
         case 20:
            if (action == 20 || action == 21 || action == 22) {
               if (item == 26) {
                  this.setMusic(!this.music);
                  this.refreshMusicItem();
               }

               if (item == 27) {
                  this.setVibration(!this.vibrate);
                  this.refreshVibrationItem();
               }
            }

            if (action == 20) {
               // Item 41 resets board mode to 0 before command 103. Item 37 appears only in board
               // mode 4, where it replaces item 40, as buildOverlayScreen shows.
               if (item == 41) {
                  this.game.board.mode = 0;
                  this.game.postCommand(103, 0, null);
               } else if (item == 3) {
                  this.resumeFromState();
               } else if (item == 39) {
                  this.game.postCommand(112, 0, null);
               } else if (item == 40) {
                  this.game.postCommand(113, 0, null);
               } else if (item == 37) {
                  this.game.board.leaveLevel(false, new Integer(2));
               }
            }
            break;
         case 21:
            if (action == 20) {
               if (item == 59) {
                  this.game.postCommand(116, 0, null);
               } else if (item == 9) {
                  this.game.postCommand(113, 1, new Integer(4));
               }
            }
            break;
         case 22:
            // Message overlays form chains: 22 goes to 23, which posts command 118. The board is
            // marked for repainting before each switch so the next overlay is drawn on top of a
            // fresh board.
            if (action == 31) {
               this.game.board.needsPaint = true;
               this.switchState(23);
            }
            break;
         case 23:
            if (action == 31) {
               this.game.postCommand(118, 0, null);
            }
            break;
         case 24:
            if (action == 31) {
               this.game.postCommand(120, 0, null);
            }
            break;
         // 25 goes to the bonus overlay 26. From there the help tutorial leaves the level, and
         // normal play shows message 28, which resets board mode and posts command 103.
         case 25:
            if (action == 31) {
               this.game.board.needsPaint = true;
               this.switchState(26);
            }
            break;
         case 26:
            if (action == 3) {
               // blink the bonus line
               boolean show = this.game.frameCounter % 20 < 10;
               this.setVisible(this.bonusText, show);
               this.repaintItem(this.bonusText);
               this.setVisible(this.bonusIcon, show);
               this.repaintItem(this.bonusIcon);
               this.setVisible(this.bonusTotal, show);
               this.repaintItem(this.bonusTotal);
            }

            if (action == 31) {
               if (this.helpTutorial) {
                  this.game.board.leaveLevel(false, new Integer(2));
               } else {
                  this.game.board.needsPaint = true;
                  this.showMessage(28, this.getString(98), 99);
               }
            }
            break;
         case 27:
            if (action == 31) {
               this.game.postCommand(123, 0, null);
            }
            break;
         case 28:
            if (action == 31) {
               this.game.board.mode = 0;
               this.game.postCommand(103, 0, null);
            }
            break;
         case 29:
            if (action == 31) {
               this.game.board.needsPaint = true;
               this.showMessage(30, this.getString(109), 111);
            }
            break;
         // The last link of the 29 → 30 chain resets the game, leaves the level with no code and
         // flags pendingExit.
         case 30:
            if (action == 31) {
               this.game.reset(false);
               this.game.board.leaveLevel(false, null);
               this.game.pendingExit = true;
            }
            break;
         case 31:
            if (action == 31) {
               this.game.postCommand(127, 0, null);
            }
            break;
         case 32:
            if (action == 31) {
               // Only board world 6 unlocks the bonus. The unlock is saved before its message is
               // shown.
               if (this.game.board.world == 6) {
                  this.game.bonusUnlocked = true;
                  this.game.saveToStore(getSaveName());
                  this.showMessage(31, this.getString(114), 115);
               } else {
                  this.game.postCommand(127, 0, null);
               }
            }
            break;
         // Both confirms post command 132.
         case 33:
         case 34:
            if (action == 31) {
               this.game.postCommand(132, 0, null);
            }
            break;
         case 35:
            if (action == 20) {
               if (item == 59) {
                  this.game.postCommand(128, 0, null);
               } else if (item == 9) {
                  this.game.postCommand(113, 0, new Integer(3));
               }
            }
            break;
         default:
            break;
      }

   }

   /**
    * Lays out a full-screen frame: a stretched background, the frame body, corners, edges and
    * sides. With a logo the top area grows from 14 to 35 pixels. Returns the background item.
    */
   private int buildBoard(boolean withLogo) {
      int background = this.addStretchedImage(this.root, 12, this.width, this.height);
      this.layoutX(background, this.root, this.root, 0, 0, 0, 128);
      Sprite frame = this.getSprite(26);
      // Height 208 gives frameHeight 160 at top 35 with the logo, and 181 at top 14 without it.
      int frameHeight = this.height - 13;
      int frameTop = 14;
      if (withLogo) {
         frameHeight -= 35;
         frameTop = 35;
      } else {
         frameHeight -= 14;
      }

      // Crops from the bottom of sprite 26, so a shorter frame shows the sprite's lower part.
      int srcY = frame.height - frameHeight;
      int body = this.addImageRegion(this.root, 26, this.width - 14, frameHeight, 0, srcY, frame.width, frameHeight);
      this.layoutY(body, this.root, -1, 0, frameTop, 0, -1);
      this.layoutX(body, this.root, this.root, 0, 0, 0, 128);
      int cornerY;
      if (withLogo) {
         cornerY = 33;
      } else {
         cornerY = 12;
      }

      int leftCorner = this.addImage(this.root, 30);
      this.layoutY(leftCorner, this.root, this.root, 0, cornerY, 0, 0);
      this.layoutX(leftCorner, this.root, -1, 0, 0, 0, -1);
      this.setImageFrame(leftCorner, 0);
      int rightCorner = this.addImage(this.root, 30);
      this.layoutY(rightCorner, this.root, this.root, 0, cornerY, 0, 0);
      this.layoutX(rightCorner, -1, this.root, 0, 0, 0, -1);
      this.setImageFrame(rightCorner, 1);
      Sprite cornerSprite = this.getSprite(30);
      Sprite topEdge = this.getSprite(27);
      int topBar = this.addStretchedImage(this.root, 27, this.width - cornerSprite.width * 2, topEdge.height);
      this.layoutY(topBar, this.root, this.root, 0, cornerY, 0, 0);
      this.layoutX(topBar, this.root, this.root, 0, 0, 0, 128);
      int leftBottom = this.addImage(this.root, 31);
      this.layoutY(leftBottom, -1, this.root, 0, 0, 6, -1);
      this.layoutX(leftBottom, this.root, -1, 0, 2, 0, -1);
      this.setImageFrame(leftBottom, 0);
      int rightBottom = this.addImage(this.root, 31);
      this.layoutY(rightBottom, -1, this.root, 0, 0, 6, -1);
      this.layoutX(rightBottom, -1, this.root, 0, 0, 2, -1);
      this.setImageFrame(rightBottom, 1);
      Sprite bottomCorner = this.getSprite(31);
      Sprite bottomEdge = this.getSprite(29);
      int bottomBar = this.addStretchedImage(this.root, 29, this.width - bottomCorner.width * 2 - 4, bottomEdge.height);
      this.layoutY(bottomBar, -1, this.root, 0, 0, 6, -1);
      this.layoutX(bottomBar, this.root, this.root, 0, 0, 0, 128);
      Sprite sideEdge = this.getSprite(28);
      // Each side fills the space between the top corner and the bottom corner. The 6 matches the
      // bottom offset that layoutY gives the bottom pieces.
      int sideTop = cornerY + cornerSprite.height;
      int sideHeight = this.height - cornerY - cornerSprite.height - bottomCorner.height - 6;
      int leftSide = this.addStretchedImage(this.root, 28, sideEdge.width, sideHeight);
      this.layoutY(leftSide, this.root, -1, 0, sideTop, 0, -1);
      this.layoutX(leftSide, this.root, -1, 0, 2, 0, -1);
      this.setImageFrame(leftSide, 0);
      int rightSide = this.addStretchedImage(this.root, 28, sideEdge.width, sideHeight);
      this.layoutY(rightSide, this.root, -1, 0, sideTop, 0, -1);
      this.layoutX(rightSide, -1, this.root, 0, 0, 2, -1);
      this.setImageFrame(rightSide, 1);
      // Sprites 32 and 34 are placed near the centre, offset 49 and 48 pixels left of it.
      if (withLogo) {
         int logo = this.addImage(this.root, 32);
         this.layoutY(logo, this.root, this.root, 0, 33, 0, 0);
         this.layoutX(logo, this.root, this.root, 0, (this.width >> 1) - 49, 0, 0);
         int logoText = this.addImage(this.root, 34);
         this.layoutY(logoText, this.root, this.root, 0, 1, 0, 0);
         this.layoutX(logoText, this.root, this.root, 0, (this.width >> 1) - 48, 0, 0);
      }

      return background;
   }

   /**
    * Keeps the description under the mode list in step with the cursor. It calls updateLayout
    * afterwards, since the label's text length can change.
    */
   private void updateSelection() {
      if (this.game.unlockedLevel < 0 && (this.itemIdAt(this.cursorIdx) == 15 || this.itemIdAt(this.cursorIdx) == 17)) {
         this.setLabelText(this.modeDescLabel, this.getString(22));
      } else {
         // Items 14 to 17 show descriptions 18 to 21 (14 → 18). Modes 15 and 17 show string 22
         // while unlockedLevel < 0.
         this.setLabelText(this.modeDescLabel, this.getString(18 + this.itemIdAt(this.cursorIdx) - 14));
      }

      this.updateLayout();
   }

   /**
    * Clears the hover trail, draws the background, makes the list container and fills it for the
    * given state. Soft keys are added last.
    */
   private void buildMenuScreen(int state) {
      this.prevHover = -1;
      this.prevHoverIdx = -1;
      // States 7 and 1 come before the game's look is set up, so they get a plain colour box and a
      // full-width list that ends above the soft key.
      if (state != 7 && state != 1) {
         this.buildBoard(state == 0);
      } else {
         this.addColorBox(this.root, this.width, this.height, 8818842);
      }

      int parent = this.root;
      if (state == 0) {
         this.list = this.addContainer(parent, this.width - 14, this.height - 43 - 13);
         this.setPosition(this.list, 7, 43);
      } else if (state != 7 && state != 1) {
         this.list = this.addContainer(parent, this.width - 14, this.height - 14 - 13);
         this.setPosition(this.list, 7, 14);
      } else {
         this.list = this.addContainer(parent, this.width, this.height - this.softKeyHeight);
      }

      switch (state) {
         case 0: {
            // The continue entry 3 appears only when a snapshot exists, so the list has 4 or 5
            // entries. The -1 after the last one ends addItemsWithFlags' loop.
            int[] menu = new int[7];
            int count = 0;
            if (this.game.hasSnapshot()) {
               menu[0] = 3;
               ++count;
            }

            menu[count++] = 4;
            menu[count++] = 5;
            menu[count++] = 8;
            menu[count++] = 9;
            menu[count] = -1;
            this.centerIn(this.addItemsFromKeys(this.list, menu, false), this.list);
            break;
         }
         case 1: {
            // States 1 and 2 are the same language list. State 2 adds a title, and its choice
            // changes the language only when it differs.
            int menu = this.addItemsFromKeys(this.list, new int[]{3, 4, 5, 6}, false);
            this.langLabel = this.addLabel(this.list, this.game.getText(2).get(7 + this.lang), 24, 0, this.width - 14);
            this.setAnchor(this.langLabel, 128, 128);
            this.layoutX(this.langLabel, this.list, this.list, 0, 0, 0, 128);
            this.layoutX(menu, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            break;
         }
         case 2: {
            this.addTitle(32);
            int menu = this.addItemsFromKeys(this.list, new int[]{3, 4, 5, 6}, false);
            this.langLabel = this.addLabel(this.list, this.game.getText(2).get(7 + this.lang), 24, 0, this.width - 14);
            this.setAnchor(this.langLabel, 128, 128);
            this.layoutX(this.langLabel, this.list, this.list, 0, 0, 0, 128);
            this.layoutX(menu, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            break;
         }
         case 3: {
            this.addTitle(this.helpTitleId);
            int text;
            // Help text 2 is the scrolling version text. Any other id is word-wrapped from text
            // resource 19 + lang.
            if (this.helpTextId == 2) {
               text = this.buildVersionItem(this.list);
            } else {
               String s = this.game.getText(19 + this.lang).get(this.helpTextId);
               text = this.addTextBlock(this.list, this.getAlphabet().wrap(s, this.width - 20));
            }

            this.centerIn(text, this.list);
            break;
         }
         case 4:
            this.addTitle(8);
            this.centerIn(this.addItemsFromKeys(this.list, new int[]{83, 118, 119}, false), this.list);
            break;
         case 5: {
            this.addTitle(9);
            int message = this.addLabel(this.list, this.getString(10), 24, 0, this.width - 14);
            this.setAnchor(message, 128, 128);
            int buttons = this.addItemsFromKeys(this.list, new int[]{1, 2}, false);
            this.setCursor(this.indexOfItem(2));
            this.layoutX(message, this.list, this.list, 0, 0, 0, 128);
            this.layoutX(buttons, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            break;
         }
         case 6: {
            this.addTitle(5);
            // The four entries are made from items 26, 27, 32 and 29, and the music and vibration
            // entries get their on/off suffix at once.
            int box = this.addItemsWithFlags(this.list, new int[]{26, 27, 32, 29}, new boolean[]{true, true, true, true, true}, false);
            this.refreshMusicItem();
            this.refreshVibrationItem();
            this.centerIn(box, this.list);
            break;
         }
         case 7: {
            int box = this.addContainer(this.list, 0, 0);
            this.addLabel(box, this.getString(0), 1, 0, -1);
            this.setMargins(box, 0, 0, 0, 0);
            this.layoutX(box, this.list, this.list, 0, 0, 0, 128);
            int buttons = this.addItemsFromKeys(this.list, new int[]{1, 2}, false);
            // The cursor starts on the answer that matches the current music setting, so
            // confirming at once keeps it.
            this.setCursor(this.indexOfItem(this.music ? 1 : 2));
            this.layoutX(buttons, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            break;
         }
         case 10: {
            this.addTitle(13);
            this.layoutX(this.addItemsFromKeys(this.list, new int[]{14, 16, 15, 17}, false), this.list, this.list, 0, 0, 0, 128);
            // size the description label for the widest text
            int maxWidth = 0;
            int widestId = 18;

            for(int i = 0; i < 4; ++i) {
               int textWidth;
               if ((textWidth = this.getAlphabet().stringWidth(this.getString(18 + i))) > maxWidth) {
                  maxWidth = textWidth;
                  widestId = 18 + i;
               }
            }

            this.modeDescLabel = this.addLabel(this.list, this.getString(widestId), 24, 0, this.width - 14 - 4);
            this.setAnchor(this.modeDescLabel, 128, 0);
            this.layoutX(this.modeDescLabel, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            // A negative lastMode is reset to 0. Modes 0 to 3 put the cursor on items 14, 15, 16
            // and 17.
            if (this.game.lastMode < 0) {
               this.game.lastMode = 0;
            }

            int lastMode = this.game.lastMode;
            int itemId = 14;
            if (lastMode == 1) {
               itemId = 15;
            } else if (lastMode == 2) {
               itemId = 16;
            } else if (lastMode == 3) {
               itemId = 17;
            }

            this.setCursor(this.indexOfItem(itemId));
            this.updateSelection();
            break;
         }
         case 11:
            this.addTitle(14);
            this.centerIn(this.addItemsFromKeys(this.list, new int[]{23, 24}, false), this.list);
            break;
         case 12:
         case 13:
         case 14: {
            // States 12, 13 and 14 use titles 15, 16 and 17. State 13 lists five levels, 44 to 48,
            // and the others list six.
            this.addTitle(15 + state - 12);
            boolean[] mask = new boolean[6];

            for(int i = 0; i < 6; ++i) {
               mask[i] = i <= this.game.unlockedLevel;
            }

            int menu;
            if (state == 13) {
               menu = this.addItemsFromKeys(this.list, new int[]{44, 45, 46, 47, 48}, false);
            } else {
               menu = this.addItemsFromKeys(this.list, new int[]{44, 45, 46, 47, 48, 49}, false);
            }

            this.layoutX(menu, this.list, this.list, 0, 0, 0, 128);
            // The cursor goes back to the last level only when this list's mode (state - 11) was
            // the last mode played.
            if (state - 11 == this.game.lastMode) {
               this.setCursor(this.indexOfItem(44 + this.game.lastLevel));
            }

            // The locked notice, the score line and the total line are all made here.
            // setDetailLabels then shows either the notice or the score lines for the entry under
            // the cursor.
            this.lockedLabel = this.addLabel(this.list, this.getString(81), 24, 0, this.width - 14);
            this.setAnchor(this.lockedLabel, 128, 0);
            this.layoutX(this.lockedLabel, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            this.scoreLabel = this.addLabel(this.list, (new StringBuffer()).append(this.getString(62)).append(" ").append(this.game.bestScores[0]).toString(), 1, 0, -1);
            this.layoutX(this.scoreLabel, this.list, this.list, 0, 0, 0, 128);
            // The score label takes the notice's y, and the total goes one small-font line lower,
            // so the two sets of labels share the same place.
            this.moveItem(this.scoreLabel, this.itemX(this.scoreLabel), this.itemY(this.lockedLabel));
            this.totalLabel = this.addLabel(this.list, (new StringBuffer()).append(this.getString(63)).append(" ").append(this.game.totalScore()).toString(), 1, 0, -1);
            this.layoutX(this.totalLabel, this.list, this.list, 0, 0, 0, 128);
            this.moveItem(this.totalLabel, this.itemX(this.totalLabel), this.itemY(this.lockedLabel) + this.getSmallFont().height);
            this.gameMode = state - 11;
            this.setDetailLabels(-1);
            break;
         }
         case 16: {
            this.addTitle(24);
            int message = this.addLabel(this.list, this.getString(25), 24, 0, this.width - 14);
            this.setAnchor(message, 128, 128);
            int buttons = this.addItemsFromKeys(this.list, new int[]{1, 2}, false);
            this.setCursor(this.indexOfItem(2));
            this.layoutX(message, this.list, this.list, 0, 0, 0, 128);
            this.layoutX(buttons, this.list, this.list, 0, 0, 0, 128);
            this.setSpacing(this.list, -1, -1, false);
            break;
         }
         case 17:
            this.centerIn(this.buildVersionItem(this.list), this.list);
            break;
         default:
            break;
      }

      // The help text screen, state 3, gets no left soft key. The right one is always added.
      this.setSoftKeys(this.root, state != 3, true);
   }

   /**
    * Each overlay builds a box over the board and centres it on the root. After centring, a header
    * bar item is moved and sized to the box so the bar sits behind its content.
    */
   private void buildOverlayScreen(int state) {
      int parent = this.root;
      switch (state) {
         case 20: {
            this.setTitleBar(this.addColorBox(parent, this.width, 12, 2766151), parent);
            int box = this.addContainer(parent, this.width, 0);
            int header = this.addBarItem(box, 1);
            int[] items;
            // Board mode 4 offers item 37 in place of item 40.
            if (this.game.board.mode == 4) {
               items = new int[]{3, 39, 26, 27, 37};
            } else {
               items = new int[]{3, 39, 26, 27, 40};
            }

            this.centerIn(this.addItemsFromKeys(box, items, true), box);
            this.refreshMusicItem();
            this.refreshVibrationItem();
            this.setMargins(box, 0, 3, 0, 3);
            this.centerIn(box, parent);
            this.setPosition(header, 0, this.itemScreenY(box));
            this.setSize(header, this.width, this.itemHeight(box));
            break;
         }
         case 21:
         case 35: {
            this.setTitleBar(this.addColorBox(parent, this.width, 12, 2766151), parent);
            int box = this.addContainer(parent, this.width, 0);
            int header = this.addBarItem(box, 1);
            int stats = this.addContainer(box, this.width, 0);
            int first;
            int second;
            // State 21 shows this game's score and the world's best score. State 35 shows this
            // game's time and the best time.
            if (state == 21) {
               first = this.addLabel(stats, (new StringBuffer()).append(this.getString(61)).append(" ").append(this.game.board.score).toString(), 1, 3, -1);
               second = this.addLabel(stats, (new StringBuffer()).append(this.getString(62)).append(" ").append(this.game.bestScores[this.game.board.world]).toString(), 1, 3, -1);
            } else {
               int level;
               // Board worlds 7 and 6 are stored in best-time slots 5 and 1. These are the entries
               // of state 13 that launch with 700 and 600.
               if ((level = this.game.board.world) == 7) {
                  level = 5;
               }

               if (level == 6) {
                  level = 1;
               }

               first = this.addLabel(stats, (new StringBuffer()).append(this.getString(65)).append(" ").append(GameScreen.formatTime((int)this.game.board.elapsedTime)).toString(), 1, 3, -1);
               second = this.addLabel(stats, (new StringBuffer()).append(this.getString(66)).append(" ").append(GameScreen.formatTime((int)this.game.bestTimes[level])).toString(), 1, 3, -1);
            }

            this.setSpacing(stats, 2, 2, false);
            this.setMargins(stats, 0, 0, 0, 0);
            this.layoutX(first, stats, stats, 0, 0, 0, 128);
            this.layoutX(second, stats, stats, 0, 0, 0, 128);
            this.layoutX(stats, box, box, 0, 0, 0, 128);
            this.centerIn(this.addItemsFromKeys(box, new int[]{59, 9}, true), box);
            this.setSpacing(box, 7, 7, false);
            this.setMargins(box, 0, 2, 0, 2);
            this.centerIn(box, parent);
            this.setPosition(header, 0, this.itemScreenY(box));
            this.setSize(header, this.width, this.itemHeight(box));
            break;
         }
         case 22:
         case 25:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34: {
            // Message 28 gets footer text 58, and every other message gets 57.
            if (state == 28) {
               this.createFooter(parent, 58);
            } else {
               this.createFooter(parent, 57);
            }

            int box = this.addContainer(parent, this.width, 0);
            int header = this.addBarItem(box, 0);
            int titleBox = this.addContainer(box, this.width, 0);
            this.addColorBox(titleBox, this.width, 12, 42231);
            this.setMargins(titleBox, 0, 0, 0, 0);
            // The title and text come from showMessage, so the same layout serves every message
            // overlay in this group.
            this.centerIn(this.addLabel(titleBox, this.messageTitle, 1, 3, -1), titleBox);
            int content = this.addContainer(box, this.width, 0);
            int separatorBox = this.addContainer(content, this.width, 0);
            int separator = this.addColorBox(separatorBox, this.width, 1, 25791);
            int textBox = this.addContainer(content, this.width, 0);
            int text = this.addLabel(textBox, this.getString(this.messageTextId), 1, 3, this.width - 10);
            this.setSpacing(textBox, 3, 3, false);
            this.setMargins(textBox, 0, 0, 0, 0);
            this.setAnchor(text, 128, 0);
            this.layoutX(text, textBox, textBox, 0, 0, 0, 128);
            this.setMargins(content, 0, 0, 0, 10);
            this.centerIn(textBox, content);
            this.setMargins(separatorBox, 0, 0, 0, 10);
            this.setSpacing(box, 0, 0, false);
            this.setMargins(box, 0, 0, 0, 0);
            this.layoutX(content, box, box, 0, 0, 0, 128);
            // The separator and header are placed only after the layout has settled, using the
            // content's screen position. The header gets 2 extra pixels above and below.
            this.setPosition(separator, 0, this.itemScreenY(content));
            this.setSize(separator, this.width, this.itemHeight(content));
            this.setPosition(header, 0, this.itemScreenY(box) - 2);
            this.setSize(header, this.width, this.itemHeight(box) + 4);
            this.setMargins(box, 0, 0, 0, 0);
            this.centerIn(box, parent);
            break;
         }
         case 23: {
            this.createFooter(parent, 57);
            int box = this.addContainer(parent, this.width, 0);
            int header = this.addBarItem(box, 0);
            int titleBox = this.addContainer(box, this.width, 0);
            this.addColorBox(titleBox, this.width, 12, 42231);
            this.setMargins(titleBox, 0, 0, 0, 0);
            this.centerIn(this.addLabel(titleBox, this.getString(68), 1, 3, -1), titleBox);
            int content = this.addContainer(box, this.width, 0);
            int separatorBox = this.addContainer(content, this.width, 0);
            int separator = this.addColorBox(separatorBox, this.width, 1, 25791);
            int textBox = this.addContainer(content, this.width, 0);
            int text = this.addLabel(textBox, this.getString(69), 1, 3, this.width - 10);
            this.setSpacing(textBox, 3, 3, false);
            this.setMargins(textBox, 0, 0, 0, 0);
            this.setAnchor(text, 128, 0);
            this.layoutX(text, textBox, textBox, 0, 0, 0, 128);
            this.setMargins(content, 0, 0, 0, 10);
            this.centerIn(textBox, content);
            this.setMargins(separatorBox, 0, 0, 0, 10);
            this.setSpacing(box, 0, 0, false);
            this.setMargins(box, 0, 0, 0, 0);
            this.layoutX(content, box, box, 0, 0, 0, 128);
            this.setPosition(separator, 0, this.itemScreenY(content));
            this.setSize(separator, this.width, this.itemHeight(content));
            this.setPosition(header, 0, this.itemScreenY(box) - 2);
            this.setSize(header, this.width, this.itemHeight(box) + 4);
            this.setMargins(box, 0, 0, 0, 0);
            this.centerIn(box, parent);
            break;
         }
         case 24: {
            this.createFooter(parent, 57);
            int box = this.addContainer(parent, this.width, 0);
            int header = this.addBarItem(box, 0);
            int titleBox = this.addContainer(box, this.width, 0);
            this.addColorBox(titleBox, this.width, 12, 42231);
            this.setMargins(titleBox, 0, 0, 0, 0);
            // Uses tutorialIndex for both strings. createAnimationSlot resets the animation
            // sequence each time this overlay is built.
            this.centerIn(this.addLabel(titleBox, this.getString(72 + this.tutorialIndex), 1, 3, -1), titleBox);
            int content = this.addContainer(box, this.width, 0);
            int separatorBox = this.addContainer(content, this.width, 0);
            int separator = this.addColorBox(separatorBox, this.width, 1, 25791);
            int textBox = this.addContainer(content, this.width, 0);
            int animation = this.createAnimationSlot(textBox, this.tutorialIndex);
            int text = this.addLabel(textBox, this.getString(76 + this.tutorialIndex), 1, 3, this.width - 10);
            this.setSpacing(textBox, 3, 3, false);
            this.setMargins(textBox, 0, 0, 0, 0);
            this.layoutX(animation, textBox, textBox, 0, 0, 0, 128);
            this.setAnchor(text, 128, 0);
            this.layoutX(text, textBox, textBox, 0, 0, 0, 128);
            this.setMargins(content, 0, 0, 0, 10);
            this.centerIn(textBox, content);
            this.setMargins(separatorBox, 0, 0, 0, 10);
            this.setSpacing(box, 0, 0, false);
            this.setMargins(box, 0, 0, 0, 0);
            this.layoutX(content, box, box, 0, 0, 0, 128);
            this.setPosition(separator, 0, this.itemScreenY(content));
            this.setSize(separator, this.width, this.itemHeight(content));
            this.setPosition(header, 0, this.itemScreenY(box) - 2);
            this.setSize(header, this.width, this.itemHeight(box) + 4);
            this.setMargins(box, 0, 0, 0, 0);
            this.centerIn(box, parent);
            break;
         }
         case 26: {
            this.createFooter(parent, 57);
            int box = this.addContainer(parent, this.width, 0);
            int header = this.addBarItem(box, 0);
            int titleBox = this.addContainer(box, this.width, 0);
            this.addColorBox(titleBox, this.width, 12, 42231);
            this.setMargins(titleBox, 0, 0, 0, 0);
            this.centerIn(this.addLabel(titleBox, this.getString(86), 1, 3, -1), titleBox);
            int content = this.addContainer(box, this.width, 0);
            int separatorBox = this.addContainer(content, this.width, 0);
            int separator = this.addColorBox(separatorBox, this.width, 1, 25791);
            int textBox = this.addContainer(content, this.width, 0);
            int bonus = this.addContainer(textBox, 0, 0);
            // The icon, a fixed "1500/" label and a fixed "1500" label sit in a row.
            // handleOverlayAction blinks all three on per-frame event 3.
            this.bonusIcon = this.addImage(bonus, 134);
            this.bonusText = this.addLabel(bonus, "1500/", 1, 3, -1);
            this.bonusTotal = this.addLabel(bonus, "1500", 128, 0, -1);
            this.setSpacing(bonus, 0, 0, true);
            this.setMargins(bonus, 0, 0, 0, 0);
            this.layoutY(this.bonusIcon, -1, bonus, 0, 0, 1, -1);
            this.layoutY(this.bonusText, -1, bonus, 0, 0, 0, -1);
            this.layoutY(this.bonusTotal, -1, bonus, 0, 0, 1, -1);
            int text = this.addLabel(textBox, this.getString(87), 1, 3, this.width - 10);
            this.setSpacing(textBox, 3, 3, false);
            this.setMargins(textBox, 0, 0, 0, 0);
            this.layoutX(bonus, textBox, textBox, 0, 0, 0, 128);
            this.setAnchor(text, 128, 0);
            this.layoutX(text, textBox, textBox, 0, 0, 0, 128);
            this.setMargins(content, 0, 0, 0, 10);
            this.centerIn(textBox, content);
            this.setMargins(separatorBox, 0, 0, 0, 10);
            this.setSpacing(box, 0, 0, false);
            this.setMargins(box, 0, 0, 0, 0);
            this.layoutX(content, box, box, 0, 0, 0, 128);
            this.setPosition(separator, 0, this.itemScreenY(content));
            this.setSize(separator, this.width, this.itemHeight(content));
            this.setPosition(header, 0, this.itemScreenY(box) - 2);
            this.setSize(header, this.width, this.itemHeight(box) + 4);
            this.setMargins(box, 0, 0, 0, 0);
            this.centerIn(box, parent);
            break;
         }
         default:
            break;
      }

      this.setSoftKeys(this.root, true, true);
   }

   /**
    * Builds a 12-pixel bar with string 56, sprite 138 and the given text in a row, fixed at the
    * parent's bottom like a title bar.
    */
   private void createFooter(int parent, int textId) {
      int bar = this.addContainer(parent, this.width, 12);
      this.addColorBox(bar, this.width, 12, 2766151);
      this.setMargins(bar, 0, 0, 0, 0);
      int content = this.addContainer(bar, this.width, 12);
      int left = this.addLabel(content, this.getString(56), 1, 3, -1);
      int pointer = this.addImage(content, 138);
      int right = this.addLabel(content, this.getString(textId), 1, 3, -1);
      this.setSpacing(content, 3, 3, true);
      this.layoutY(left, content, -1, 0, 2, 0, -1);
      this.layoutY(pointer, content, -1, 0, 0, 0, -1);
      this.layoutY(right, content, -1, 0, 2, 0, -1);
      this.setMargins(content, 0, 0, 0, 0);
      this.centerIn(content, bar);
      this.setTitleBar(bar, parent);
   }

   /**
    * Appends string 30 or 31 to the entry's label. The entry is found by id, so this works in both
    * the options list and overlay 20.
    */
   private void refreshMusicItem() {
      this.setItemText(this.indexOfItem(26), (new StringBuffer()).append(this.getString(26)).append(this.music ? this.getString(30) : this.getString(31)).toString());
   }

   private void refreshVibrationItem() {
      this.setItemText(this.indexOfItem(27), (new StringBuffer()).append(this.getString(27)).append(this.vibrate ? this.getString(30) : this.getString(31)).toString());
   }

   private void addTitle(int textId) {
      int title = this.addLabel(this.root, this.getString(textId), 1, 2, -1);
      this.layoutY(title, this.root, -1, 0, 3, 0, -1);
      this.layoutX(title, this.root, this.root, 0, 0, 0, 128);
   }

   /**
    * The default height is the space between the frame's top and bottom margins, less 4.
    */
   private int addTextBlock(int parent, String[] lines) {
      return this.addTextBlock(parent, lines, this.height - 14 - 13 - 4);
   }

   private int addTextBlock(int parent, String[] lines, int areaHeight) {
      return super.addTextArea(parent, this.width - 16, areaHeight, lines, this.getAlphabet().height, 36, 24, 0, 25, 3, 2, 5, 2);
   }

   /**
    * Applies the same layout call on both axes with anchor flag 128.
    */
   private void centerIn(int item, int parent) {
      this.layoutX(item, parent, parent, 0, 0, 0, 128);
      this.layoutY(item, parent, parent, 0, 0, 0, 128);
   }

   private void setTitleBar(int item, int parent) {
      this.layoutY(item, -1, parent, 0, 0, 0, -1);
      this.layoutX(item, parent, parent, 0, 0, 0, 128);
   }

   /**
    * Type 16 is the scroller and type 17 the animation. Other types use the base handling.
    */
   public final boolean handleItemEvent(int item, int event, int key, Object data) {
      switch (this.itemTypeOf(item)) {
         case 16:
            return this.handleScrollerKey(item, event, key);
         case 17:
            return this.handleAnimationKey(item, event);
         default:
            return super.handleItemEvent(item, event, key, data);
      }
   }

   /**
    * Type 13 is the header bar made by addBarItem.
    */
   public final void drawCustomItem(Graphics g, int item) {
      switch (this.itemTypeOf(item)) {
         case 13:
            this.drawHeaderBar(g, item);
            return;
         case 16:
            this.drawScroller(g, item);
            return;
         case 17:
            this.drawAnimation(g, item);
            return;
         default:
            super.drawCustomItem(g, item);
      }
   }

   /**
    * Formats string 2 of text 19 + lang with the app's version and build properties, wraps it, and
    * returns it as a type-16 scroller. Scrolling starts with the first line at the bottom of the
    * area, at speed 2.
    */
   private int buildVersionItem(int parent) {
      int areaHeight = this.height - 14 - 13;
      int areaWidth = this.width - 16;
      String version = RollIt.instance.getAppProperty("MIDlet-Version");
      String build = RollIt.instance.getAppProperty("Reaxion-Build");
      String text = this.game.getText(19 + this.lang).format(2, new String[]{version, build});
      String[] lines = this.getAlphabet().wrap(text, this.width - 20);
      this.scrollOffset = areaHeight;
      this.scrollLine = 0;
      this.scrollSpeed = 2;
      this.scrollFast = false;
      return this.addCustomItem(16, parent, areaWidth, areaHeight, 15, lines);
   }

   private boolean handleScrollerKey(int item, int event, int key) {
      if (event == 0) {
         // Any key other than FIRE or the back soft key speeds up scrolling while held and slows it
         // again on release. Those two keys return false so other handling still sees them.
         if (this.game.getGameAction(key) != Canvas.FIRE && key != GameBase.softKeyRight) {
            this.scrollFast = true;
            return true;
         }
      } else if (event == 1) {
         if (this.game.getGameAction(key) != Canvas.FIRE && key != GameBase.softKeyRight) {
            this.scrollFast = false;
            return true;
         }
      } else if (event == 3) {
         this.repaintItem(item);
         return true;
      }

      return false;
   }

   /**
    * On each draw the speed moves 2 toward 10 while a key is held, or toward 2 after release, then
    * the text moves up by that speed. Lines are drawn from scrollLine down to the area's bottom.
    */
   private void drawScroller(Graphics g, int item) {
      String[] lines = (String[])this.itemData(item);
      int lineHeight = this.getSmallFont().height;
      if (this.scrollFast && this.scrollSpeed < 10) {
         this.scrollSpeed += 2;
      } else if (!this.scrollFast && this.scrollSpeed > 2) {
         this.scrollSpeed -= 2;
      }

      if (this.scrollSpeed < 2) {
         this.scrollSpeed = 2;
      }

      // Once the top line has gone fully above the area, the next line becomes the first. With
      // line height 10, offset -9 minus 2 is -11, which becomes -1 with scrollLine + 1. After the
      // last line the text starts again from the bottom.
      this.scrollOffset -= this.scrollSpeed;
      if (this.scrollOffset <= -lineHeight) {
         this.scrollOffset += lineHeight;
         ++this.scrollLine;
         if (this.scrollLine >= lines.length) {
            this.scrollLine = 0;
            this.scrollOffset = this.itemHeight(item);
         }
      }

      int y = this.scrollOffset + this.itemY(item);
      int maxY = this.itemY(item) + this.itemHeight(item);
      int line = this.scrollLine;
      int centerX = this.itemX(item) + this.itemWidth(item) / 2;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The clip narrows to the item so lines do not draw outside it. The caller's clip is saved
      // first and restored after the loop.
      g.clipRect(this.itemScreenX(item), this.itemScreenY(item), this.itemWidth(item), this.itemHeight(item));

      for(; y < maxY; y += lineHeight) {
         this.getAlphabet().drawString(g, lines[line], centerX, y, Graphics.TOP | Graphics.HCENTER);
         ++line;
         if (line >= lines.length) {
            break;
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Fills the labels for the level under the cursor, found as item id - 44. State 13 shows the
    * best time, or string 67 when none is stored. State 14 shows stars, and state 12 shows best
    * score plus total. A locked level shows only the notice.
    */
   private void setDetailLabels(int what) {
      int index = this.itemIdAt(this.cursorIdx) - 44;
      if (this.levelUnlocked(index)) {
         this.setVisible(this.lockedLabel, false);
         if (this.currentState == 13) {
            if (this.game.bestTimes[index] == 0L) {
               this.setLabelText(this.scoreLabel, (new StringBuffer()).append(this.getString(66)).append(" ").append(this.getString(67)).toString());
            } else {
               this.setLabelText(this.scoreLabel, (new StringBuffer()).append(this.getString(66)).append(" ").append(GameScreen.formatTime((int)this.game.bestTimes[index])).toString());
            }

            this.setVisible(this.totalLabel, false);
         } else if (this.currentState == 14) {
            this.setLabelText(this.scoreLabel, (new StringBuffer()).append(this.getString(64)).append(" ").append(this.game.levelStars[index]).toString());
            this.setVisible(this.totalLabel, false);
         } else {
            this.setLabelText(this.scoreLabel, (new StringBuffer()).append(this.getString(62)).append(" ").append(this.game.bestScores[index]).toString());
            this.setVisible(this.totalLabel, true);
            this.layoutX(this.totalLabel, this.list, this.list, 0, 0, 0, 128);
         }

         this.setVisible(this.scoreLabel, true);
         this.layoutX(this.scoreLabel, this.list, this.list, 0, 0, 0, 128);
      } else {
         this.setVisible(this.lockedLabel, true);
         this.setVisible(this.scoreLabel, false);
         this.setVisible(this.totalLabel, false);
      }

   }

   private boolean levelUnlocked(int index) {
      // An index is unlocked when it is at most unlockedLevel. In state 13, index 0 also counts,
      // even with unlockedLevel -1. This matches the selection check in handleMenuAction state 13
      // and the dimming in drawItem.
      return index <= this.game.unlockedLevel || this.currentState == 13 && index == 0;
   }

   /**
    * Returns the count for the current sequence, or 0 when tutorialIndex is not 0 to 3.
    */
   private int walkerCount() {
      switch (this.tutorialIndex) {
         case 0:
            return this.walkerCountsA[this.sequenceIndex];
         case 1:
            return this.walkerCountsB[this.sequenceIndex];
         case 2:
            return this.walkerCountsC[this.sequenceIndex];
         case 3:
            return this.walkerCountsD[this.sequenceIndex];
         default:
            return 0;
      }
   }

   private int[][][][] currentSequences() {
      switch (this.tutorialIndex) {
         case 0:
            return this.sequencesA;
         case 1:
            return this.sequencesB;
         case 2:
            return this.sequencesC;
         case 3:
            return this.sequencesD;
         default:
            return null;
      }
   }

   /**
    * Makes the seven slots fresh and restarts at sequence 0, so each opening of overlay 24 plays
    * the animation from its start. The item is sized to sprite 13.
    */
   private int createAnimationSlot(int parent, int topic) {
      this.slots = new Slot[7];

      for(int i = 0; i < 7; ++i) {
         this.slots[i] = new Slot(this.slotX[i], this.slotY[i]);
      }

      this.sequenceIndex = 0;
      this.startSequence();
      Sprite board = this.getSprite(13);
      return this.addCustomItem(17, parent, board.width, board.height, 11, new Integer(topic));
   }

   /**
    * Each draw advances the script before painting, so the animation moves at the draw rate.
    * Walkers are painted relative to the board's centre.
    */
   private void drawAnimation(Graphics g, int item) {
      this.advanceSequence();
      Sprite board = this.getSprite(13);
      int cx = this.itemX(item) + (this.itemWidth(item) >> 1);
      int cy = this.itemY(item) + (this.itemHeight(item) >> 1);
      board.drawAnchored(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);

      for(int i = 0; i < this.walkers.length; ++i) {
         this.walkers[i].paintAt(g, cx, cy);
      }

   }

   /**
    * New walkers are made for each sequence, which drops all state left from the previous one.
    * stepStart is set before applyStep, so an opcode 6 in step 0 times from here.
    */
   private void startSequence() {
      this.stepIndex = 0;
      this.stepStart = this.game.clock;
      int count = this.walkerCount();
      // New walkers start with direction 2 until step 0's entries place them.
      this.walkers = new Walker[count];

      for(int i = 0; i < count; ++i) {
         this.walkers[i] = new Walker(this.game.board);
         this.walkers[i].direction = 2;
      }

      this.applyStep();
   }

   // each step entry starts with an opcode followed by the walker index and its arguments
   private void applyStep() {
      // The step table is indexed as sequence, then step, then entry, then fields.
      int[][] steps = this.currentSequences()[this.sequenceIndex][this.stepIndex];

      for(int i = 0; i < steps.length; ++i) {
         switch (steps[i][0]) {
            // Fields: walker, kind, offset, slot. The walker is set up at the slot facing
            // direction 0, and kind 4 also gets 3 lives.
            case 0: {
               int walker = steps[i][1];
               int kind = steps[i][2];
               int offset = steps[i][3];
               int slot = steps[i][4];
               this.walkers[walker].startAction(this.slots[slot], kind, offset);
               this.walkers[walker].direction = 0;
               this.walkers[walker].setState(3, -1);
               if (kind == 4) {
                  this.walkers[walker].lives = 3;
               }
               break;
            }
            // Starts a move toward the slot from the current clock. advanceSequence waits on
            // checkMoving for it.
            case 1: {
               int walker = steps[i][1];
               int slot = steps[i][2];
               this.walkers[walker].moveTo(this.slots[slot], this.game.clock);
               break;
            }
            case 2: {
               int walker = steps[i][1];
               this.walkers[walker].setState(5, 0);
               this.walkers[walker].direction = 1;
               break;
            }
            case 3: {
               int walker = steps[i][1];
               this.walkers[walker].setState(4, -1);
               this.walkers[walker].direction = 2;
               break;
            }
            // Removes one life and plays state 7.
            case 4: {
               int walker = steps[i][1];
               --this.walkers[walker].lives;
               this.walkers[walker].setState(7, 0);
               break;
            }
            // Sets the walker's paletteBase from the third field, then plays state 8.
            case 5: {
               int walker = steps[i][1];
               this.walkers[walker].paletteBase = steps[i][2];
               this.walkers[walker].setState(8, 0);
               break;
            }
            // Restarts the step timer that advanceSequence tests against 250 ms.
            case 6:
               this.stepStart = this.game.clock;
               break;
            default:
               break;
         }
      }

   }

   /**
    * A step stays busy while any walker it names is still in its state animation or moving. When
    * it is done, the next step is applied, and after the last step the next sequence starts.
    */
   private void advanceSequence() {
      boolean busy = false;
      int[][] steps = this.currentSequences()[this.sequenceIndex][this.stepIndex];

      for(int i = 0; i < steps.length; ++i) {
         switch (steps[i][0]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5: {
               int walker = steps[i][1];
               busy |= this.walkers[walker].tickState(true);
               break;
            }
            case 1: {
               int walker = steps[i][1];
               busy |= this.walkers[walker].checkMoving();
               break;
            }
            case 6:
               // Assigns rather than ORs. An opcode 6 entry therefore replaces what earlier
               // entries in the step reported, while later entries can still set busy again.
               busy = this.game.clock - this.stepStart <= 250L;
               break;
            default:
               break;
         }
      }

      if (!busy) {
         if (this.stepIndex < this.currentSequences()[this.sequenceIndex].length - 1) {
            ++this.stepIndex;
            this.applyStep();
            return;
         }

         // The sequences loop: after the last one, play returns to sequence 0.
         if (this.sequenceIndex < this.currentSequences().length - 1) {
            ++this.sequenceIndex;
         } else {
            this.sequenceIndex = 0;
         }

         this.startSequence();
      }

   }

   /**
    * Repaints on each frame event so the animation keeps moving. Returning false leaves key events
    * to the normal handling.
    */
   private boolean handleAnimationKey(int item, int event) {
      if (event == 3) {
         this.repaintItem(item);
      }

      return false;
   }

   public final int addCustomItem(int type, int parent, int itemWidth, int itemHeight, int flags, Object data) {
      return super.addCustomItem(type, parent, itemWidth, itemHeight, flags, data);
   }

   public final boolean handleItemInput(int item, int event, int key, Object data) {
      return super.handleItemInput(item, event, key, data);
   }

   /**
    * Passing null as the enabled flags leaves every entry at its default enabled state.
    */
   private int addItemsFromKeys(int parent, int[] ids, boolean buttons) {
      return this.addItemsWithFlags(parent, ids, null, buttons);
   }

   /**
    * Adds one entry per id into a new container the size of the parent. Buttons are used in
    * overlays and menu items elsewhere.
    */
   private int addItemsWithFlags(int parent, int[] ids, boolean[] enabled, boolean buttons) {
      int box = this.addContainer(parent, this.itemWidth(parent), this.itemHeight(parent));

      // Stops at the array's end or at the first -1, so arrays with room to spare can be used.
      for(int i = 0; i < ids.length && ids[i] != -1; ++i) {
         int item;
         if (buttons) {
            item = this.addButton(box, ids[i], this.getString(ids[i]));
         } else if (this.currentState != 1 && this.currentState != 2) {
            item = this.addMenuItem(box, ids[i], this.getString(ids[i]));
         } else {
            item = this.addMenuItem(box, ids[i], this.game.getText(2).get(ids[i]));
         }

         if (enabled != null) {
            this.setEnabled(item, enabled[i]);
         }
      }

      this.setSpacing(box, -2, -2, false);
      this.setMargins(box, 0, 0, 0, 0);
      return box;
   }

   /**
    * Entries span the frame's inner width plus 2, or the full width plus 2 in states 7 and 1,
    * which have no frame. Width 176 gives 164 in framed states.
    */
   private int addMenuItem(int parent, int id, String text) {
      return super.addTextItem(parent, id, this.width - (this.currentState != 7 && this.currentState != 1 ? 14 : 0) + 2, text, this.itemStyle, this.itemStyleAlt, this.itemStyleDim);
   }

   private int addButton(int parent, int id, String text) {
      return super.addTextItem(parent, id, this.width, text, this.buttonStyle, this.buttonStyleAlt, this.buttonStyleDim);
   }

   /**
    * Outside overlays the cursor item also sets curHoverIdx while it is drawn, so
    * handleMenuAction's next action 38 knows the previous hover item.
    */
   public final void drawItem(Graphics g, int i) {
      if (!isOverlayState(this.currentState)) {
         int x = this.itemScreenX(i);
         int y = this.itemScreenY(i);
         int w = this.itemWidth(i);
         if (i == this.cursorIdx) {
            this.curHoverIdx = i;
            this.drawMarker(g, x, y, w, 0);
         } else if (this.prevHover == i) {
            this.drawMarker(g, x, y, w, 1);
         } else if (this.prevHoverIdx == i) {
            this.drawMarker(g, x, y, w, 2);
         }

         // An entry is drawn normally unless it is locked: modes 15 and 17 in state 10 while
         // unlockedLevel < 0, or level entries above unlockedLevel in states 12, 13 and 14. State
         // 13's first entry is never locked.
         if ((this.currentState != 10 || this.game.unlockedLevel >= 0 || this.itemIdAt(i) != 15 && this.itemIdAt(i) != 17) && (this.currentState != 13 || this.itemIdAt(i) - 44 <= 0 || this.itemIdAt(i) - 44 <= this.game.unlockedLevel) && (this.currentState != 12 && this.currentState != 14 || this.itemIdAt(i) - 44 <= this.game.unlockedLevel)) {
            super.drawItem(g, i);
         } else {
            // locked entries are drawn with the dimmed style
            int styleSlot = i == this.cursorIdx ? 1 : 2;
            // The dimmed style is swapped into the item's style slot for one draw (slot 1 for the
            // cursor, 2 otherwise). itemStyle is then written back, which leaves slot 1 as it was
            // and puts itemStyle in place of itemStyleAlt in slot 2.
            Object[] styles = (Object[])this.itemData(i);
            styles[styleSlot] = new Integer(this.itemStyleDim);
            super.drawItem(g, i);
            styles[styleSlot] = new Integer(this.itemStyle);
         }
      } else {
         super.drawItem(g, i);
      }

   }

   /**
    * Sprite 11 supplies 1-pixel edge columns and sprite 10 an 11-pixel middle, each taken from
    * frame 0, 1 or 2. With w = 100 the edges are at x and x + 99, and the middle covers the 98
    * pixels between them.
    */
   private void drawMarker(Graphics g, int x, int y, int w, int frame) {
      Sprite middle = this.getSprite(10);
      Sprite edge = this.getSprite(11);
      int left = x;
      edge.drawRegionAnchored(g, left, y, frame * 1, 0, 1, edge.height, Graphics.TOP | Graphics.LEFT);
      ++left;
      middle.drawTiled(g, left, y, w - 2, middle.height, frame * 11, 0, 11, middle.height);
      edge.drawRegionAnchored(g, left + (w - 2), y, frame * 1, 0, 1, edge.height, Graphics.TOP | Graphics.LEFT);
   }

   private int addBarItem(int parent, int barHeight) {
      return this.addCustomItem(13, parent, this.width, barHeight, 11, null);
   }

   private void drawHeaderBar(Graphics g, int item) {
      int fy = this.itemY(item);
      int fh = this.itemHeight(item);
      g.setColor(2766151);
      g.fillRect(0, fy, this.width, fh);
      g.setColor(16777215);
      g.drawLine(0, fy + 1, this.width, fy + 1);
      g.drawLine(0, fy + fh - 2, this.width, fy + fh - 2);
   }

   /**
    * Adds soft-key icons to the parent and sets the game's soft-key texts. Passing false clears
    * that key's text.
    */
   private void setSoftKeys(int parent, boolean left, boolean right) {
      if (left) {
         // The left icon appears outside overlays and in overlays 20, 21 and 35. Message overlays
         // get a text but no icon.
         if (!isOverlayState(this.currentState) || this.currentState == 20 || this.currentState == 21 || this.currentState == 35) {
            int icon = this.addImage(parent, 7);
            this.layoutY(icon, -1, parent, 0, 0, 1, -1);
            this.layoutX(icon, parent, -1, 0, 1, 0, -1);
         }

         if (this.currentState == 1) {
            this.game.setLeftSoftKey(this.game.getText(2).get(2));
         } else {
            this.game.setLeftSoftKey(this.getString(34));
         }
      } else {
         this.game.setLeftSoftKey(null);
      }

      if (right) {
         // Message overlays use sprite 137 at a 2-pixel offset, and every other state uses sprite
         // 8 at 1 pixel.
         if (isOverlayState(this.currentState) && this.currentState != 20 && this.currentState != 21 && this.currentState != 35) {
            int icon = this.addImage(parent, 137);
            this.layoutY(icon, -1, parent, 0, 0, 2, -1);
            this.layoutX(icon, -1, parent, 0, 0, 2, -1);
         } else {
            int icon = this.addImage(parent, 8);
            this.layoutY(icon, -1, parent, 0, 0, 1, -1);
            this.layoutX(icon, -1, parent, 0, 0, 1, -1);
         }

         int textId;
         // String 9 in states 0, 7, 8 and 9, string 0 in state 1, string 37 in every overlay, and
         // string 35 elsewhere.
         switch (this.currentState) {
            case 0:
            case 7:
            case 8:
            case 9:
               textId = 9;
               break;
            case 1:
               textId = 0;
               break;
            case 20:
               textId = 37;
               break;
            default:
               if (isOverlayState(this.currentState)) {
                  textId = 37;
                  break;
               }

               textId = 35;
               break;
         }

         // State 1 takes the text from resource 2, like its entries.
         if (this.currentState != 1) {
            this.game.setRightSoftKey(this.getString(textId));
         } else {
            this.game.setRightSoftKey(this.game.getText(2).get(textId));
         }
      } else {
         this.game.setRightSoftKey(null);
      }

   }

   private Sprite getSprite(int idx) {
      return this.game.getSprite(idx);
   }

   /**
    * Every label goes through the language text resource named by GameScreen, so a language change
    * shows in screens built afterwards.
    */
   private String getString(int idx) {
      return this.game.getText(GameScreen.getLanguageTextId()).get(idx);
   }

   private TextRenderer getSmallFont() {
      return this.game.getFont(1);
   }

   private TextRenderer getAlphabet() {
      return this.game.getFont(24);
   }
}
