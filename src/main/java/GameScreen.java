/*
 * Top-level controller for the game. It hands each frame's update, paint and input to one of two
 * sub-screens according to screenState: 0 for the menu and overlay screen in gameState, 1 for the
 * level in board, and 2 to 6 for a loading bar drawn here. Numbered commands arriving in
 * handleCommand turn into screen changes through changeScreen, which also sets the soft keys and
 * loads or unloads resources. init must build gameState and board before loadAllData fills their
 * tables from a bundled file, and only then does loadProgress restore saved progress. Progress,
 * best scores and a byte snapshot of the board go to the record store through saveToStore. Sound
 * requests pass a priority check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase
{
	/**
	 * Static so that the static helpers playSound, vibrate and getLanguageTextId can reach the
	 * menu state. It stays null until init creates it.
	 */
	public static RollGameScreen gameState = null;
	public LevelScreen board = null;
	/**
	 * 0 routes to gameState, 1 routes to board, and 2 to 6 show the loading screen. 2 is the first
	 * load and 4 hides the corner icon.
	 */
	public int screenState;
	/**
	 * Loading bar percentage. Events 4 and 5 set it from their param, and event 6 forces it to
	 * 100.
	 */
	private int progress;
	private Image titleImage = null;
	/**
	 * Chooses which glyph sets the text renderer for resource 1 is built with in loadResource.
	 */
	private boolean showIntro = true;
	/**
	 * Read only when loading ends in state 4, where it decides whether gameState receives code 4
	 * or code 0.
	 */
	public boolean pendingExit = false;
	private static Random random = new Random();
	public static SoundPlayer soundPlayer;
	/**
	 * Passed to gameState.handleCommand each time screen 0 is entered.
	 */
	public int selectedItem = -1;
	/**
	 * Board snapshot written by board.save. Null means no snapshot, and it is stored
	 * length-prefixed in the save record.
	 */
	private byte[] savedState;
	private byte[] extraState;
	/**
	 * levelIndex and subLevel are what event 104 passes to board.startLevel. reset sets both to
	 * -1.
	 */
	public int levelIndex = -1;
	public int subLevel = -1;
	public int continueLevel = 0;
	public int unlockedLevel = 0;
	public int lastMode = 0;
	public int lastLevel = 0;
	public boolean hintShown = false;
	public boolean musicOn = false;
	public boolean tutorialDone = false;
	public boolean cheatUsed = false;
	public boolean finished = false;
	public boolean bonusUnlocked = false;
	/**
	 * The six-entry tables are saved and loaded index by index, so changing their length changes
	 * the record layout.
	 */
	public int[] bestScores = new int[6];
	public int[] levelStars = new int[6];
	public long[] bestTimes = new long[6];
	/**
	 * Parallel to soundPriorities, so the sound id at index i has priority soundPriorities[i]. The
	 * -1 slots never match, because playSound never looks up id -1.
	 */
	public static int[] soundIds = {
		23, 141, 142, 143, -1, -1, -1, 144, 145, 146, -1
	};
	public static int[] soundPriorities = {0, 0, 0, 0, 5, 4, 3, 2, 1, 0, 1};
	/**
	 * Priority of the sound started most recently. A playing sound can be interrupted only by a
	 * request whose priority number is the same or lower.
	 */
	private static int lastSoundPriority;
	/**
	 * Starts at 0, so the first vibrate request always passes the half-second check.
	 */
	private long lastVibrateTime;
	
	public final void init()
	{
		soundPlayer = new SoundPlayer();
		this.loadResource(1, true);
		this.loadResource(6, true);
		showIntro = true;
		this.loadResource(0, true);
		// The right soft key shows entry 0 of text table 2, and the state-2 handler in
		// handleCommand treats that key as exit.
		this.setRightSoftKey(getText(2).get(0));
		this.setLeftSoftKey("");
		// The label is pre-rendered onto the same grey that paintLoading fills the screen with, so
		// the image blends into the loading screen.
		String label = getText(2).get(1).toUpperCase();
		int labelHeight = getFont(1).height;
		int labelWidth = getFont(1).stringWidth(label);
		// The image is sized exactly to the label's width and font height, so nothing but the text
		// and its grey background gets drawn.
		titleImage = Image.createImage(labelWidth, labelHeight);
		Graphics labelGfx = titleImage.getGraphics();
		labelGfx.setColor(0x86909a);
		labelGfx.fillRect(0, 0, labelWidth, labelHeight);
		getFont(1).drawString(labelGfx, label, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Case 2 has no setup in changeScreen, so this only switches painting to the loading bar
		// while the rest of init runs.
		changeScreen(2, 0, null);
		this.setStyle(19);
		// gameState is created before board and before loadAllData, which writes tables into both
		// objects. The requestRepaint calls between the steps let the loading bar redraw.
		gameState = new RollGameScreen(this);
		this.requestRepaint();
		board = new LevelScreen(this);
		this.requestRepaint();
		loadAllData();
		// Restores progress only after the static tables are loaded. If no record exists, a full
		// reset happens instead.
		loadProgress(RollGameScreen.getSaveName());
		this.requestRepaint();
		this.loadResource(12, false);
		// The language resource is picked by offset, so lang 0 loads resource 8 and lang 1 loads
		// resource 9.
		this.loadResource(8 + gameState.lang, false);
		this.loadResource(7, false);
	}
	
	public final void update()
	{
		// Sound advances in every state. Only states 0 and 1 have game logic, so the loading
		// states just let the sound player tick.
		if (soundPlayer != null)
		{
			soundPlayer.tick();
		}
		switch (screenState)
		{
			case 0:
				gameState.tick();
				return;
			case 1:
				board.tick();
				board.updateFrame();
				break;
		}
	}
	
	public final void paint(Graphics g)
	{
		// Resets the clip to the full screen so that a clip left by the previous frame cannot hide
		// part of this one.
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (screenState)
		{
			case 0:
			{
				if (gameState != null)
				{
					// In an overlay state the level board is painted first and gameState draws
					// over it, so the level stays visible behind the menu.
					if (RollGameScreen.isOverlayState(gameState.currentState))
					{
						board.paint(g);
						gameState.refresh();
					}
					gameState.paint(g);
				}
				return;
			}
			case 1:
			{
				if (board != null)
				{
					board.paint(g);
				}
				return;
			}
			// Loading states 2 to 6 all share the same bar screen.
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				paintLoading(g);
				break;
		}
	}
	
	private void paintLoading(Graphics g)
	{
		g.setColor(0x86909a);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Sprite barSprite = getSprite(9);
		Sprite iconSprite = getSprite(8);
		// If either sprite is not yet loaded, the frame shows only the grey fill.
		if (barSprite != null && iconSprite != null)
		{
			// Places the bar so that its bottom lies 10 pixels plus the icon's height above the
			// bottom of the screen, which leaves room for the icon under it.
			int barY = screenHeight - 10 - barSprite.height - iconSprite.height;
			int barWidth = screenWidth - 20;
			if (progress > 0)
			{
				// The left cap is 3 pixels wide and uses a different source row depending on
				// whether any progress has been made.
				barSprite.draw(g, 10, barY, 0, 0, 3, 9);
			}
			else
			{
				barSprite.draw(g, 10, barY, 0, 9, 3, 9);
			}
			// The filled part spans the interior between the two 3-pixel caps. For example, with a
			// screen width of 240, barWidth is 220 and the interior is 214, so progress 50 gives a
			// fill of 107 from x 13 to 120, and the empty part runs from 120 to 227.
			int fillWidth = (barWidth - 6) * progress / 100;
			// Keeps the width non-negative when progress is negative or the screen is narrower
			// than 26 pixels.
			if (fillWidth < 0)
			{
				fillWidth = 0;
			}
			barSprite.draw(g, 13, barY, fillWidth, 9, 3, 0, 3, 9);
			barSprite.draw(g, 13 + fillWidth, barY, barWidth - 6 - fillWidth, 9, 3, 9, 3, 9);
			// The right cap shows the filled look only at exactly 100.
			if (progress == 100)
			{
				barSprite.draw(g, 10 + barWidth - 3, barY, 6, 0, 3, 9);
			}
			else
			{
				barSprite.draw(g, 10 + barWidth - 3, barY, 6, 9, 3, 9);
			}
			// Anchored at its top left, the title sits directly above the bar.
			g.drawImage(titleImage, 10, barY - titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (screenState != 4)
			{
				// Drawn in the bottom-right corner with a 1-pixel margin.
				iconSprite.draw(g, screenWidth - iconSprite.width - 1, screenHeight - iconSprite.height - 1);
			}
			return;
		}
	}
	
	public final void changeScreen(int state, int fromState, Object extra)
	{
		// The new state is stored before the switch, so the per-state setup below and any repaint
		// it triggers already see it.
		screenState = state;
		switch (screenState)
		{
			case 0:
				// fromState acts as a command code for gameState here. Callers pass values such as
				// 2 after the first load, 7 from command 110, and 8 to 19 from the numbered
				// commands.
				gameState.handleCommand(fromState, selectedItem);
				return;
			case 1:
				this.setLeftSoftKey("");
				this.setRightSoftKey(getText(getLanguageTextId()).get(37));
				return;
			case 3:
			case 5:
			case 6:
				this.setLeftSoftKey("");
				this.setRightSoftKey(getText(getLanguageTextId()).get(35));
				showIntro = false;
				// Resource 0 is unloaded only when the change comes from state 0.
				if (fromState == 0)
				{
					this.unloadResource(0);
				}
				this.unloadResource(12);
				this.unloadResource(8 + gameState.lang);
				// Sound stops while a level loads, and resources 12 and the language resource are
				// released to make room for it.
				soundPlayer.stop();
				return;
			case 4:
				this.setLeftSoftKey("");
				this.setRightSoftKey("");
				if (extra != null)
				{
					// extra must be an Integer or null. Any other type throws ClassCastException
					// here.
					selectedItem = (Integer) extra;
				}
				else
				{
					selectedItem = 0;
				}
				// Restores the glyph sets used by the intro text for the next load of resource 1.
				showIntro = true;
				break;
		}
	}
	
	public final void handleEvent(int event, int param, Object data)
	{
		// handleCommand returns true only for event 0 in debug mode, and isDebugMode always returns
		// false. Every event therefore also reaches the active screen's handler.
		if (!handleCommand(event, param, data))
		{
			switch (screenState)
			{
				case 0:
					gameState.handleEvent(event, param, data);
					return;
				case 1:
					board.handleCommand(event, param);
					return;
			}
		}
	}
	
	private boolean handleCommand(int event, int param, Object data)
	{
		switch (event)
		{
			case 0:
			{
				if (isDebugMode())
				{
					return true;
				}
				// The right soft key on a loading screen means exit during the first load, or
				// leaving the level being loaded otherwise, with code 1 for states 3 and 5 and
				// code 5 for state 6.
				if (param == softKeyRight)
				{
					if (screenState == 2)
					{
						this.exitApp();
					}
					else if (screenState == 3 || screenState == 5)
					{
						this.clearKeys();
						board.leaveLevel(false, new Integer(1));
					}
					else if (screenState == 6)
					{
						this.clearKeys();
						board.leaveLevel(false, new Integer(5));
					}
				}
				break;
			}
			case 4:
				progress = param;
				break;
			case 5:
				progress = param;
				break;
			// End of loading. What follows depends on which loading screen was showing.
			case 6:
			{
				progress = 100;
				this.clearKeys();
				if (screenState == 2)
				{
					changeScreen(0, 2, null);
				}
				else if (screenState == 3 || screenState == 6)
				{
					// Posted, not called directly, so the board is set up after the current event
					// has finished. Command 103 sets up the board and then switches to screen 1.
					this.postCommand(103, 0, null);
				}
				else if (screenState == 5)
				{
					// State 5 is the restart load started by command 104, so it continues with
					// command 105, which restarts the level.
					this.postCommand(105, 0, null);
				}
				else if (screenState == 4)
				{
					if (pendingExit)
					{
						changeScreen(0, 4, null);
					}
					else
					{
						changeScreen(0, 0, null);
					}
				}
				break;
			}
			case 102:
			{
				stopSound();
				// data must be an Integer holding the mode.
				int mode = (Integer) data;
				lastMode = mode;
				// The hundreds of param select the level, and 6 and 7 are folded onto 1 and
				// 5. For example, param 612 gives 6, which becomes 1.
				lastLevel = param / 100;
				if (lastLevel == 6)
				{
					lastLevel = 1;
				}
				if (lastLevel == 7)
				{
					lastLevel = 5;
				}
				// Drops any old board snapshot and saves before the new level starts, so a stale
				// snapshot cannot be restored into it.
				flushState();
				// The level is started after the switch to loading state 3, so the load progress
				// events arrive while the bar is showing.
				changeScreen(3, 0, null);
				board.startLevel(param, mode, true);
				break;
			}
			case 103:
				board.setupBoard();
				changeScreen(1, 0, null);
				break;
			case 104:
				stopSound();
				changeScreen(5, 0, null);
				board.startLevel(levelIndex, subLevel, true);
				break;
			case 105:
				board.restartLevel();
				changeScreen(1, 0, null);
				break;
			case 107:
				changeScreen(3, 0, null);
				lastMode = 0;
				// A partial reset clears the snapshot and the continue fields but keeps scores and
				// settings.
				reset(false);
				flushState();
				board.startLevel(0, 0, true);
				break;
			case 108:
				changeScreen(0, 14, null);
				break;
			case 109:
				changeScreen(3, 0, null);
				board.startLevel(0, 4, true);
				break;
			case 110:
				changeScreen(0, 7, null);
				break;
			case 111:
				board.markRedraw();
				changeScreen(1, 0, null);
				break;
			case 112:
				board.retryLevel();
				changeScreen(1, 0, null);
				break;
			case 113:
				board.leaveLevel(true, data);
				break;
			case 115:
				changeScreen(0, 8, null);
				break;
			case 116:
				board.resetToLevel1();
				changeScreen(1, 0, null);
				break;
			case 117:
				changeScreen(0, 9, null);
				break;
			case 118:
				board.nextLevel();
				break;
			case 119:
				// tutorialIndex is set before the screen change, so gameState.handleCommand
				// already sees the new value. Command 122 does the same with levelNumber.
				gameState.tutorialIndex = param;
				changeScreen(0, 10, null);
				break;
			case 120:
				board.resetPlayState();
				changeScreen(1, 0, null);
				break;
			case 121:
				changeScreen(0, 11, null);
				break;
			case 122:
				gameState.levelNumber = param;
				changeScreen(0, 12, null);
				break;
			case 123:
				board.onSubStateDone();
				changeScreen(1, 0, null);
				break;
			case 124:
				changeScreen(0, 13, null);
				break;
			case 125:
				changeScreen(0, 15, null);
				break;
			case 126:
				changeScreen(0, 17, null);
				break;
			case 127:
				changeScreen(1, 0, null);
				board.enterResultScreen();
				break;
			case 128:
				board.playable = false;
				board.setupBoard();
				changeScreen(1, 0, null);
				break;
			case 129:
				changeScreen(0, 16, null);
				break;
			case 130:
				changeScreen(0, 18, null);
				break;
			case 131:
				changeScreen(0, 19, null);
				break;
			case 132:
				changeScreen(1, 0, null);
				board.resumeWaiting();
				break;
		}
		// Always false, whatever the event, so handleEvent also passes every event on to the
		// active screen.
		return false;
	}
	
	public final void pause()
	{
		if (soundPlayer != null)
		{
			soundPlayer.pause();
		}
	}
	
	public final void leave()
	{
		if (screenState == 0)
		{
			// On return, an overlay state has its board marked for repaint, and the hover indexes
			// are cleared so that no stale highlight is redrawn.
			if (RollGameScreen.isOverlayState(gameState.currentState))
			{
				board.needsPaint = true;
			}
			gameState.prevHover = -1;
			gameState.prevHoverIdx = -1;
			gameState.refresh();
		}
		else if (screenState == 1)
		{
			board.needsPaint = true;
			// When returning during play, command 110 switches to screen 0 with code 7.
			this.postCommand(110, 0, null);
		}
		if (soundPlayer != null && screenState != 10)
		{
			soundPlayer.resume();
		}
	}
	
	public final void destroy()
	{
		if (soundPlayer != null)
		{
			soundPlayer.release();
		}
		// The sound player is released before the game exits.
		RollIt.instance.exitGame();
	}
	
	public final Object loadResource(InputStream stream, int resId, int resSize, int resType)
	{
		try
		{
			switch (resType)
			{
				case 1:
				{
					// Level data resources are not cached. They are parsed straight into board,
					// and null is returned.
					if (resId == 41 || resId == 85 || resId == -1 || resId == 74 || resId == 48 || resId == 81 || resId == 55 || resId == 66
							|| resId == 67)
					{
						board.readPrimaryBoard(stream);
						return null;
					}
					else if (resId == 90)
					{
						board.readSecondaryBoard(stream);
						return null;
					}
					break;
				}
				case 2:
				{
					if (resId == -1)
					{
						// Each sprite id has a fixed third argument and, for some ids, a palette
						// taken from another resource id. Ids 97, 98 and 100 are the only ones
						// that pass true as the last argument.
						return new Sprite(stream, resSize, 0, this.getPalette(-1), false);
					}
					else if (resId == 16)
					{
						return new Sprite(stream, resSize, 2, null, false);
					}
					else if (resId == 34)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(33), false);
					}
					else if (resId == -1)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(-1), false);
					}
					else if (resId == 133)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(129), false);
					}
					else if (resId == 132)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(130), false);
					}
					else if (resId == 139)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == 97 || resId == 98 || resId == 100)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(95), true);
					}
					else if (resId == 118)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(115), false);
					}
					else if (resId == 119)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(116), false);
					}
					else if (resId == 124)
					{
						return new Sprite(stream, resSize, 0, this.getPalette(117), false);
					}
					else if (resId == 35 || resId == 36 || resId == 37 || resId == 38 || resId == 39 || resId == 40)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 42 || resId == 43 || resId == 44 || resId == 45 || resId == 46 || resId == 47)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 68 || resId == 69 || resId == 70 || resId == 71 || resId == 72 || resId == 73)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 56 || resId == 57 || resId == 58 || resId == 59 || resId == 60 || resId == 61 || resId == 62 || resId == 63
							|| resId == 64 || resId == 65)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 49 || resId == 50 || resId == 51 || resId == 52 || resId == 53 || resId == 54)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 75 || resId == 76 || resId == 77 || resId == 78 || resId == 79 || resId == 80)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 82 || resId == 83)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 86 || resId == 87 || resId == 88 || resId == 89)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 84)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == -1 || resId == -1 || resId == -1 || resId == -1 || resId == -1)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == -1 || resId == -1)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == -1 || resId == -1 || resId == -1 || resId == -1 || resId == -1)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == -1)
					{
						return new Sprite(stream, resSize, 2, null, false);
					}
					else if (resId == -1)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == -1 || resId == -1 || resId == -1 || resId == -1 || resId == -1)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 96)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == 101 || resId == 108)
					{
						return new Sprite(stream, resSize, 2, null, false);
					}
					else if (resId == 102 || resId == 109 || resId == 103 || resId == 110 || resId == 104 || resId == 111 || resId == 105
							|| resId == 112 || resId == 106 || resId == 113)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 107 || resId == 114)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == 91)
					{
						return new Sprite(stream, resSize, 2, null, false);
					}
					else if (resId == 92)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					else if (resId == 93 || resId == 94)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 127)
					{
						return new Sprite(stream, resSize, 3, null, false);
					}
					else if (resId == 28 || resId == 30 || resId == 31)
					{
						return new Sprite(stream, resSize, 1, null, false);
					}
					break;
				}
				case 3:
				{
					if (resId == 1)
					{
						// The same font resource is built with glyph sets 0, 2 and 1 while
						// showIntro is set, and with set 3 otherwise.
						if (showIntro)
						{
							return new TextRenderer(stream, this.getPalette(0), new int[] {0, 2, 1});
						}
						return new TextRenderer(stream, this.getPalette(0), new int[] {3});
					}
					break;
				}
				case 7:
				{
					// Sound data goes to the sound player, which must already exist. init creates
					// it first.
					return soundPlayer.loadSound(stream, resSize);
				}
			}
		}
		catch (Exception e)
		{
		}
		// Reached for resource types or ids not handled above, and also after any exception while
		// decoding, so the base class gets a second try at the stream.
		return super.loadResource(stream, resId, resSize, resType);
	}
	
	// Reads the static level tables from the bundled data file.
	private void loadAllData()
	{
		try
		{
			// The reads below must follow the file's layout exactly, because every table begins
			// with its own length prefix. An exception stops the loading, and the remaining tables
			// keep their earlier values.
			InputStream is = this.getClass().getResourceAsStream("/666");
			DataInputStream dis = new DataInputStream(is);
			gameState.slotX = readByteArray(dis);
			gameState.slotY = readByteArray(dis);
			gameState.sequencesA = readByteQuad(dis);
			gameState.sequencesB = readByteQuad(dis);
			gameState.sequencesC = readByteQuad(dis);
			gameState.sequencesD = readByteQuad(dis);
			board.unitCounts = readByteArray(dis);
			board.groupCounts = readByteArray(dis);
			board.waveGoals = readShortMatrix(dis);
			board.slotCounts = readByteMatrix(dis);
			board.slotTypes = readByteMatrix(dis);
			board.unlockDelays = readByteCube(dis);
			board.timeCosts = readByteMatrix(dis);
			board.waveTargets = readShortArray(dis);
			board.startTypes = readByteArray(dis);
			board.scoreGoals = readShortMatrix(dis);
			board.levelTimes = readByteArray(dis);
			board.rewardPoints = readShortArray(dis);
			board.countGoals = readByteArray(dis);
			board.campaignSlotCounts = readByteMatrix(dis);
			board.campaignSlotTypes = readByteMatrix(dis);
			board.allowedMasks = readByteMatrix(dis);
			board.hintUnits = readByteMatrix(dis);
			board.campaignUnlockDelays = readByteCube(dis);
			// From here the tables are static fields of Board, shared by all instances, while the
			// ones above belong to this board object.
			Board.tileIds = readShortArray(dis);
			Board.rowLengths = readByteArray(dis);
			Board.layerMasks = readByteArray(dis);
			Board.exitTiles = readByteArray(dis);
			Board.startTiles = readByteArray(dis);
			Board.colorIds = readShortArray(dis);
			Board.moveCosts = readByteArray(dis);
			Board.spawnTiles = readByteArray(dis);
			Board.bonusTiles = readByteArray(dis);
			Board.holeTiles = readByteArray(dis);
			Board.wallTiles = readByteArray(dis);
			Board.doorTiles = readByteArray(dis);
			Board.switchTiles = readByteArray(dis);
			Board.portalTiles = readByteArray(dis);
			Board.rowFlags = readByteMatrix(dis);
			Board.colFlags = readByteMatrix(dis);
			Board.tileFlags = readByteMatrix(dis);
			Board.tileStates = readByteMatrix(dis);
			Board.tileGroups = readByteMatrix(dis);
			Board.tileLinks = readByteMatrix(dis);
			Board.tileTimers = readByteMatrix(dis);
			Board.tileHeights = readByteMatrix(dis);
			Board.tileAnims = readByteMatrix(dis);
			Board.tileLayers = readByteMatrix(dis);
			Board.tileMasks = readByteMatrix(dis);
			Board.tileSpeeds = readByteMatrix(dis);
			Board.tileCounts = readByteMatrix(dis);
			Board.tileSeeds = readByteMatrix(dis);
			Board.tileOffsets = readByteMatrix(dis);
			Board.tileOrders = readByteMatrix(dis);
			Board.tileIndices = readByteMatrix(dis);
			Board.tileWeights = readByteMatrix(dis);
			Board.tileBonus = readByteMatrix(dis);
			dis.close();
		}
		catch (Exception e)
		{
		}
	}
	
	private static int[] readByteArray(DataInputStream dis) throws Exception
	{
		// The count is a signed byte, so a table holds at most 127 entries, and a negative count
		// throws NegativeArraySizeException.
		int len = dis.readByte();
		int[] arr = new int[len];
		int i = arr.length;
		// Entries are filled from the last index down, so the file stores them in reverse. For
		// example, the bytes 3, 7, 8, 9 give {9, 8, 7}.
		while (i-- > 0)
		{
			arr[i] = dis.readByte();
		}
		return arr;
	}
	
	private static int[][] readByteMatrix(DataInputStream dis) throws Exception
	{
		int len = dis.readByte();
		// Rows are also read last first, and each row carries its own length byte, so rows can
		// have different lengths.
		int[][] arr = new int[len][];
		int i = arr.length;
		while (i-- > 0)
		{
			arr[i] = new int[dis.readByte()];
			int j = arr[i].length;
			while (j-- > 0)
			{
				arr[i][j] = dis.readByte();
			}
		}
		return arr;
	}
	
	private static int[][][] readByteCube(DataInputStream dis) throws Exception
	{
		int len = dis.readByte();
		// Same scheme one level deeper: every sub-array is preceded by its own length byte.
		int[][][] arr = new int[len][][];
		int i = arr.length;
		while (i-- > 0)
		{
			arr[i] = new int[dis.readByte()][];
			int j = arr[i].length;
			while (j-- > 0)
			{
				arr[i][j] = new int[dis.readByte()];
				int k = arr[i][j].length;
				while (k-- > 0)
				{
					arr[i][j][k] = dis.readByte();
				}
			}
		}
		return arr;
	}
	
	private static int[][][][] readByteQuad(DataInputStream dis) throws Exception
	{
		int len = dis.readByte();
		// Four nested levels of length-prefixed, reverse-ordered byte arrays.
		int[][][][] arr = new int[len][][][];
		int i = arr.length;
		while (i-- > 0)
		{
			arr[i] = new int[dis.readByte()][][];
			int j = arr[i].length;
			while (j-- > 0)
			{
				arr[i][j] = new int[dis.readByte()][];
				int k = arr[i][j].length;
				while (k-- > 0)
				{
					arr[i][j][k] = new int[dis.readByte()];
					int l = arr[i][j][k].length;
					while (l-- > 0)
					{
						arr[i][j][k][l] = dis.readByte();
					}
				}
			}
		}
		return arr;
	}
	
	private static int[] readShortArray(DataInputStream dis) throws Exception
	{
		// The length is still one byte, but each entry is a two-byte big-endian short read by
		// DataInputStream.
		int len = dis.readByte();
		int[] arr = new int[len];
		int i = arr.length;
		while (i-- > 0)
		{
			arr[i] = dis.readShort();
		}
		return arr;
	}
	
	private static int[][] readShortMatrix(DataInputStream dis) throws Exception
	{
		// Rows are length-prefixed by a byte and hold shorts, filled in reverse like the byte
		// readers.
		int len = dis.readByte();
		int[][] arr = new int[len][];
		int i = arr.length;
		while (i-- > 0)
		{
			arr[i] = new int[dis.readByte()];
			int j = arr[i].length;
			while (j-- > 0)
			{
				arr[i][j] = dis.readShort();
			}
		}
		return arr;
	}
	
	public final int totalScore()
	{
		int sum = 0;
		// Sums the six best scores. totalScore grows only as recordScore raises an entry.
		for (int i = 0; i < 6; i++)
		{
			sum = sum + bestScores[i];
		}
		return sum;
	}
	
	public final void recordScore(int level, int sc)
	{
		// level must be between 0 and 5. A lower score keeps the old best, but the record is saved
		// either way.
		bestScores[level] = Math.max(bestScores[level], sc);
		saveToStore(RollGameScreen.getSaveName());
	}
	
	public final void saveToStore(String key)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// A null snapshot is written as length 0, and loadProgress reads length 0 back as
			// null.
			if (savedState == null)
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(savedState.length);
				dos.write(savedState);
			}
			if (extraState == null)
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(extraState.length);
				dos.write(extraState);
			}
			// The field order here defines the record layout, and loadProgress reads it in the
			// same order. With no snapshots a record is 134 bytes: 8 for the two lengths, 16 for
			// four ints, 24 each for scores and stars, 48 for the times, 8 for two ints and 6 for
			// the booleans.
			dos.writeInt(continueLevel);
			dos.writeInt(levelIndex);
			dos.writeInt(subLevel);
			dos.writeInt(unlockedLevel);
			for (int i = 0; i < bestScores.length; i++)
			{
				dos.writeInt(bestScores[i]);
			}
			for (int i = 0; i < levelStars.length; i++)
			{
				dos.writeInt(levelStars[i]);
			}
			for (int i = 0; i < bestTimes.length; i++)
			{
				dos.writeLong(bestTimes[i]);
			}
			dos.writeInt(lastMode);
			dos.writeInt(lastLevel);
			dos.writeBoolean(hintShown);
			dos.writeBoolean(musicOn);
			dos.writeBoolean(tutorialDone);
			dos.writeBoolean(cheatUsed);
			dos.writeBoolean(bonusUnlocked);
			dos.writeBoolean(finished);
			dos.close();
			// If anything above throws, writeRecord is not reached for this call.
			writeRecord(key, bos.toByteArray());
		}
		catch (Exception e)
		{
		}
	}
	
	private void loadProgress(String key)
	{
		try
		{
			byte[] data = readRecord(key);
			if (data == null)
			{
				// No stored record means first run, so everything, including unlockedLevel, is
				// reset to its defaults.
				reset(true);
				return;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			int len = dis.readInt();
			if (len == 0)
			{
				savedState = null;
			}
			else
			{
				savedState = new byte[len];
				// A ByteArrayInputStream supplies every byte still available, so this read fills
				// the array whenever the record is complete.
				dis.read(savedState);
			}
			len = dis.readInt();
			if (len == 0)
			{
				extraState = null;
			}
			else
			{
				extraState = new byte[len];
				dis.read(extraState);
			}
			// A short record throws EOFException at some point here. Fields read before that keep
			// their new values, and the rest keep their current ones.
			continueLevel = dis.readInt();
			levelIndex = dis.readInt();
			subLevel = dis.readInt();
			unlockedLevel = dis.readInt();
			for (int i = 0; i < bestScores.length; i++)
			{
				bestScores[i] = dis.readInt();
			}
			for (int i = 0; i < levelStars.length; i++)
			{
				levelStars[i] = dis.readInt();
			}
			for (int i = 0; i < bestTimes.length; i++)
			{
				bestTimes[i] = dis.readLong();
			}
			lastMode = dis.readInt();
			lastLevel = dis.readInt();
			hintShown = dis.readBoolean();
			musicOn = dis.readBoolean();
			tutorialDone = dis.readBoolean();
			cheatUsed = dis.readBoolean();
			bonusUnlocked = dis.readBoolean();
			finished = dis.readBoolean();
			dis.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public final void reset(boolean full)
	{
		savedState = null;
		extraState = null;
		levelIndex = -1;
		subLevel = -1;
		continueLevel = 0;
		if (full)
		{
			// A full reset sets unlockedLevel to -1, not to the field's initial 0.
			unlockedLevel = -1;
			lastMode = 0;
			lastLevel = 0;
			for (int i = 0; i < bestScores.length; i++)
			{
				bestScores[i] = 0;
			}
			for (int i = 0; i < levelStars.length; i++)
			{
				levelStars[i] = 0;
			}
			for (int i = 0; i < bestTimes.length; i++)
			{
				bestTimes[i] = 0;
			}
			hintShown = false;
			musicOn = false;
			tutorialDone = false;
			cheatUsed = false;
			bonusUnlocked = false;
			finished = false;
		}
	}
	
	public final void flushState()
	{
		savedState = null;
		// The snapshot is dropped and garbage collection requested before saving, so the record no
		// longer carries the board bytes.
		System.gc();
		saveToStore(RollGameScreen.getSaveName());
	}
	
	public final void saveIfNeeded()
	{
		// Snapshots are taken only while a level is on screen, either directly or under an
		// overlay.
		if (screenState == 1 || (screenState == 0 && RollGameScreen.isOverlayState(gameState.currentState)))
		{
			saveSnapshot();
		}
	}
	
	public final void saveSnapshot()
	{
		try
		{
			// Sized for a typical snapshot. The stream grows if the board writes more.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1500);
			DataOutputStream dos = new DataOutputStream(bos);
			board.save(dos);
			// A board that writes nothing, as the tutorial does, keeps the last snapshot.
			if (bos.size() > 0)
			{
				savedState = bos.toByteArray();
			}
			bos.close();
		}
		catch (Exception e)
		{
		}
		// Runs even if board.save throws, in which case savedState keeps its previous value.
		saveToStore(RollGameScreen.getSaveName());
	}
	
	public final void restoreSnapshot()
	{
		// Without a snapshot the board is left untouched. Any exception from board.load is
		// discarded.
		if (savedState != null && savedState.length > 0)
		{
			try
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(savedState);
				DataInputStream dis = new DataInputStream(bis);
				board.load(dis);
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final boolean hasSnapshot()
	{
		// Uses the same test as restoreSnapshot, so a true result means a restore would call
		// board.load.
		return savedState != null && savedState.length > 0;
	}
	
	private static boolean isDebugMode()
	{
		return false;
	}
	
	public static void playMainTheme()
	{
		// Keeps the theme from restarting when it is already the current sound.
		if (soundPlayer.currentId != 23)
		{
			playSound(23);
		}
	}
	
	public static void playSound(int id)
	{
		// The music setting mutes every sound, sound effects included.
		if (!gameState.music)
		{
			return;
		}
		if (id != -1)
		{
			int sndId = (Integer) RollIt.screen.getSoundId(id);
			if (sndId >= 0)
			{
				// Lower numbers win. For example, while 23 (priority 0) plays, 144 (priority 2) is
				// ignored, but 141 (priority 0) replaces it. Ids missing from the table get -1 and
				// always play.
				int pri = findSoundPriority(id);
				if (soundPlayer.isPlaying() && pri > lastSoundPriority)
				{
					return;
				}
				lastSoundPriority = pri;
				// Only id 23 passes true as the second argument.
				soundPlayer.play(sndId, id == 23);
			}
		}
	}
	
	private static int findSoundPriority(int id)
	{
		// Returns the priority of the first matching entry.
		for (int i = 0; i < soundIds.length; i++)
		{
			if (soundIds[i] == id)
			{
				return soundPriorities[i];
			}
		}
		return -1;
	}
	
	public static void stopSound()
	{
		if (soundPlayer != null)
		{
			soundPlayer.stop();
		}
	}
	
	public final void vibrate()
	{
		if (!gameState.vibrate)
		{
			return;
		}
		try
		{
			long now = System.currentTimeMillis();
			// Ignore requests that come within half a second of the last one.
			if (now - lastVibrateTime < 500L)
			{
				return;
			}
			lastVibrateTime = now;
			// Vibrates for 500 ms. Any exception from the display is discarded.
			Display.getDisplay(RollIt.instance).vibrate(500);
		}
		catch (Exception e)
		{
		}
	}
	
	public static int getLanguageTextId()
	{
		// A string table index derived from gameState.lang. For example, lang -1 gives
		// table 2 and lang 0 gives table 3.
		return 3 + gameState.lang;
	}
	
	public static String formatTime(int time)
	{
		String ts = "";
		// Formats milliseconds as minutes:seconds with two-digit padding. For example, 125000
		// gives min 2 and sec 5, so "02:05". Minutes are not capped, so 6000000 gives "100:00".
		int min = time / 60000;
		int sec = time / 1000 % 60;
		if (min < 10)
		{
			ts = new StringBuffer().append(ts).append("0").toString();
		}
		ts = new StringBuffer().append(ts).append(min).append(":").toString();
		if (sec < 10)
		{
			ts = new StringBuffer().append(ts).append("0").toString();
		}
		ts = new StringBuffer().append(ts).append(sec).toString();
		return ts;
	}
	
	public static int randomInt(int range)
	{
		// A range of 0 returns 0 instead of dividing by zero. Otherwise the result is the absolute
		// value of a random int taken modulo range.
		if (range == 0)
		{
			return 0;
		}
		return Math.abs(random.nextInt()) % range;
	}
	
	public static int sumUpTo(int n)
	{
		int sum = 0;
		// Adds 1 through n, so 4 gives 10, and n of 0 or less gives 0.
		for (int i = 1; i <= n; i++)
		{
			sum = sum + i;
		}
		return sum;
	}
	
	public GameScreen()
	{
		// The frame rate is set at construction, before init runs.
		this.setFrameRate(60);
	}
}
