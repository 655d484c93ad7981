/*
 * Runs a turn-based city-building and tactics game on a 176 by 208 full-screen canvas. The key
 * callbacks only store a code in keyAction. A worker thread started from showNotify loops in run:
 * each frame it calls handleInput for the current screenState, steps that screen (updateState for
 * the map and battle screen 20), then repaints and sleeps out frameDelay. paint dispatches on
 * screenState and passes screen 20 and its dialogs to paintScreen, which dispatches again on
 * subState. Dialogs hand control back through nextScreenState and pendingState when dialogTimer
 * runs out or a key closes them. The game arrays are created in run's second startup pass, and the
 * campaign is kept in one 200-byte record by saveGame and loadGame.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class HeroCanvas extends FullCanvas implements Runnable
{

	// Current key: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft key, 7 right soft key
	private byte keyAction;
	/**
	 * Added to most drawing coordinates; the constructor sets it, like offsetX, to 0.
	 */
	private int offsetY;
	private int offsetX;
	/**
	 * font starts as this small system font and lineHeight is its height, so menu row spacing and
	 * wrapText widths follow it.
	 */
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font font;
	private int lineHeight;
	/**
	 * Splash or title picture drawn centred on screens -1 to 1; each startup step replaces it, and
	 * the first key on the title sets it to null before the menu opens.
	 */
	private Image screenImage;
	private Image bgImage;
	private Image borderImage0;
	private Image borderImage1;
	private Image borderImage2;
	private Image borderImage3;
	/**
	 * Six building pictures loaded as build0 to build5; paintScreen draws index 5 when
	 * cityLevels[2] is at least 1 and index i when buildingLevels[i] is at least 1.
	 */
	private Image[] buildImages;
	private Image playerBulletImage;
	private Image enemyBulletImage;
	private Image cursorImage;
	private Image headImage;
	private Image tileImage;
	private Image selectImage;
	/**
	 * Strip of digit glyphs 6 px wide and 7 px high; drawNumber shows digit d by clipping a 6 by 7
	 * window and drawing the strip d times 6 px to the left.
	 */
	private Image numberImage;
	/**
	 * Unit sheet with a 105 px block per type, holding three 35 px frames; type t, including enemy
	 * types 5 to 9, starts at x 105 times t, and battle drawing uses the frame 35 px in while
	 * moving and 70 px in while attacking.
	 */
	private Image soldierImage;
	private Image timeImage;
	private Image menuBgImage;
	private Image warMapImage;
	private Image boomImage;
	private Image overImage;
	/**
	 * setMusic(true) builds a new player each time; setMusic(false) stops it, deallocates it and
	 * drops it.
	 */
	private Player bgmPlayer;
	private boolean musicOn;
	/**
	 * True from construction until showNotify, and again after hideNotify or exitGame; while it is
	 * true paint draws nothing and run's thread returns at the top of its next frame.
	 */
	private boolean paused;
	/**
	 * Top-level screen: -1, 0 and 1 are the splash and title steps, 2 the main menu, 10 the pause
	 * menu, 3 and 4 the two text pages, 5 the difficulty list, 6 the intro text and 20 the map and
	 * battle screen; 21 to 24 show a dialog over screen 20 and 25 over a menu.
	 */
	private int screenState;
	/**
	 * Screen to switch to when a dialog or page closes; during startup it instead steps from -2 to
	 * 1 to record which splash picture is loaded, and keyPressed opens the menu only once it
	 * reaches 1.
	 */
	private int nextScreenState;
	/**
	 * Sub-screen of screen 20: 0 city view, 1 command list, 2 building list, 3 skill list, 4 and 9
	 * the 6 by 6 exploration grid, 5 skill details, 6 building details, 7 unit list, 8 recruiting,
	 * 20 battle setup, 21 to 26 battle moves and attacks, 30 the explosion, 40 after every soldier
	 * is gone and 41 after every enemy is gone.
	 */
	private int subState;
	/**
	 * The subState restored when a dialog on screens 23 to 25 closes; while subState is 30 it
	 * holds 24 or 26 to say whether a player or an enemy attack is being resolved.
	 */
	private int pendingState;
	/**
	 * True while a campaign runs; the text pages return to the pause menu when it is set and to
	 * the main menu otherwise.
	 */
	private boolean gameLoaded;
	/**
	 * Set to 1 by any skill or building upgrade; city spots 1 and 2 refuse with a message until
	 * advanceTurn(1) clears it.
	 */
	private int upgradeDone;
	/**
	 * Set to 1 by exploring a tile, attacking a base or recruiting; city spot 0 refuses with a
	 * message until advanceTurn(1) clears it.
	 */
	private int actionTaken;
	private long frameStart;
	private long frameTime;
	/**
	 * Target frame length in milliseconds, set by each screen's step in run; most screens use 100,
	 * so a dialogTimer of 30 lasts about three seconds.
	 */
	private int frameDelay;
	private Random random;
	/**
	 * Wrapped lines of the text being shown, rebuilt by each wrapText call; it stays null until
	 * the first call, so the screens that read it are only entered after one.
	 */
	private Vector messageLines;
	/**
	 * On help page 3 it is the index of the first line shown, kept between 0 and 32; on the intro
	 * it counts the pixels the text has risen.
	 */
	private int scrollOffset;
	private int menuIndex;
	private int menuCount;
	/**
	 * Frames left before a dialog closes by itself: the duration in ms divided by 100, so 3000
	 * gives 30; -1 keeps the dialog until a key closes it.
	 */
	private int dialogTimer;
	/**
	 * Highlighted spot on the city view, 0 to 2 with wrap-around; resetGame starts it at 1.
	 */
	private int mapSelect;
	/**
	 * Name shown in the city view's top frame, picked from mapSelect each frame by updateState.
	 */
	private String statusText;
	/**
	 * Row picked on screen 5, 0 to 2; resetGame turns it into the starting gold.
	 */
	private int difficulty;
	/**
	 * Player gold; advanceTurn and exploration clamp it to 99999, the largest value drawNumber
	 * draws.
	 */
	private int gold;
	/**
	 * Daily income as last worked out by advanceTurn(0); shown on the city view and in the
	 * end-of-day report.
	 */
	private int income;
	/**
	 * Calendar month, 1 to 11 since advanceTurn wraps 12 back to 1; battle setup and encounters
	 * size enemy armies by it.
	 */
	private int month;
	/**
	 * Day of the month, 1 to 28 after each advanceTurn(1).
	 */
	private int day;
	/**
	 * Scratch drawing position shared by paint and paintScreen; it and drawY are also written into
	 * the save record.
	 */
	private int drawX;
	private int drawY;
	/**
	 * Levels of three town buildings: entries 0 and 1 run 1 to 3 and entry 2 runs 0 to 2; they
	 * index buildingNames rows and set the daily income.
	 */
	private int[] cityLevels;
	/**
	 * 1 for each skill bought, indexed like skillNames and techCosts; the second level of a unit
	 * building needs the entry of the same index.
	 */
	private int[] techUnlocked;
	/**
	 * Level 0 to 2 of each unit type's building: 0 blocks recruiting that type, 1 and 2 pick the
	 * recruitCosts column, and 2 gives soldiers of that type the higher attack and hit points.
	 */
	private int[] buildingLevels;
	/**
	 * Exploration grid indexed [x][y]: 0 unexplored, -1 an undiscovered enemy base, 1 explored, 2
	 * a found base and 20 a base already attacked.
	 */
	private int[][] terrainGrid;
	/**
	 * Recruits waiting per unit type; advanceTurn adds to it every seventh day and recruiting
	 * moves them into soldierCounts.
	 */
	private int[] stockpile;
	/**
	 * Player head count per unit type, shown on the city view and cut by battle losses.
	 */
	private int[] soldierCounts;
	/**
	 * Enemy head count per type for the current battle or encounter, rolled by month.
	 */
	private int[] enemyCounts;
	/**
	 * Attack per head of each soldier type in the current battle, from attackRanges; a hit deals
	 * head count times this.
	 */
	private int[] soldierAttack;
	private int[] enemyAttack;
	/**
	 * Hit points per head of each soldier type in the current battle, from hpRanges; losses are
	 * total damage divided by this.
	 */
	private int[] soldierHp;
	private int[] enemyHp;
	/**
	 * Set by the explore command and cleared by the attack command; when true, battle setup keeps
	 * the enemyCounts rolled by the exploration encounter instead of rolling new ones.
	 */
	private boolean exploreMode;
	/**
	 * Battle grid, 5 by 5. -1 is empty, 0 to 4 holds a soldier type and 5 to 9 an enemy type
	 * (enemy type + 5). Each type fills at most one cell, and its head count lives in
	 * soldierCounts or enemyCounts. The first index is drawn along x (35 px per cell) and the
	 * second along y.
	 */
	private int[][] battleMap;
	/**
	 * Soldier type selectStrongestUnit chose to act next; the battle code then searches battleMap
	 * for it to set selectedX and selectedY.
	 */
	private int strongestSoldier;
	/**
	 * Enemy type, 0 to 4, chosen to act next; its cell value is this plus 5, which the battle code
	 * searches for to set enemyX and enemyY.
	 */
	private int strongestEnemy;
	/**
	 * Head counts at battle start; after each hit the survivors are recomputed from these and the
	 * running damage totals.
	 */
	private int[] initialSoldiers;
	private int[] initialEnemies;
	/**
	 * Running damage each soldier type has taken this battle; enemyDamageTaken holds the same for
	 * enemy types.
	 */
	private int[] soldierDamage;
	private int[] enemyDamageTaken;
	/**
	 * Cell of the enemy type acting now; enemyY and the pair below are read by chooseEnemyTarget
	 * and the enemy animations.
	 */
	private int enemyX;
	private int enemyY;
	/**
	 * Where the acting enemy moves to during subState 25, then the cell it attacks during 26.
	 */
	private int targetX;
	private int targetY;
	/**
	 * loopIndex and innerLoopIndex are shared scratch counters. Nearly every method loops on them,
	 * so they hold no value across calls; paint and paintScreen, on the UI thread, keep their own.
	 * A method that loops on them (wrapText, chooseEnemyTarget) must not be called from inside
	 * such a loop.
	 */
	private int loopIndex;
	private int innerLoopIndex;
	/**
	 * Step counter for battle animations and the explosion; recruiting reuses it as the number of
	 * units queued and exploration as the rolled event index.
	 */
	private int stepCount;
	/**
	 * On menu screens it is 2 or 10 to record which list to draw; in battle it counts bullet
	 * steps; on the end banners it counts 1500 ms frames.
	 */
	private int animTick;
	/**
	 * Acting soldier's cell in battle, and the 6 by 6 grid cursor while exploring or choosing a
	 * base.
	 */
	private int selectedX;
	private int selectedY;
	/**
	 * Battle cursor cell; confirming picks it as the move destination or attack target of the
	 * soldier at selectedX and selectedY.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Single-line dialog text, and scratch text for the building list and the building detail
	 * title.
	 */
	private String message;
	/**
	 * Items in main menu order; the item at index 2 is drawn with uiLabels[4] or uiLabels[5]
	 * appended according to musicOn.
	 */
	private static final String mainMenuItems[] = {
		"\u5F00\u59CB\u6E38\u620F", "\u8F7D\u5165\u8FDB\u5EA6", "\u97F3\u6548:", "\u6E38\u620F\u5E2E\u52A9", "\u5BA2\u670D\u4FE1\u606F", "\u9000\u51FA\u6E38\u620F"
	};
	/**
	 * Items in pause menu order; index 3 gets the same appended label as the main menu's index 2.
	 */
	private static final String pauseMenuItems[] = {
		"\u8FD4\u56DE\u6E38\u620F", "\u4FDD\u5B58\u8FDB\u5EA6", "\u8F7D\u5165\u8FDB\u5EA6", "\u97F3\u6548:", "\u6E38\u620F\u5E2E\u52A9", "\u5BA2\u670D\u4FE1\u606F", "\u7ED3\u675F\u6E38\u620F"
	};
	private static final String difficultyNames[] = {
		"\u5BB9\u6613", "\u4E2D\u7B49", "\u56F0\u96BE"
	};
	/**
	 * Labels used by index: 0 the menu heading, 1 and 2 the headings of pages 3 and 4, 3 the
	 * difficulty heading, 4 and 5 the music pair, 6 the title prompt, 7 a detail heading suffix, 8
	 * the cost prefix, 9 the requirement prefix, 10 drawn after 9 where the code checks no other
	 * item, 11 a status text, 12 and 13 the stock and soldier count prefixes, 14 the suffix for
	 * finished items, 15 and 16 recruit hints.
	 */
	private static final String uiLabels[] = {
		"\u83DC    \u5355", "\u6E38\u620F\u5E2E\u52A9", "\u5BA2\u670D\u4FE1\u606F", "\u6E38\u620F\u96BE\u6613\u7A0B\u5EA6", "\u5F00\u542F", "\u5173\u95ED", "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", "\u5347\u7EA7\u6761\u4EF6", "\u91D1\u94B1\uFF1A ", "\u5176\u4ED6\uFF1A ", 
		"\u65E0", "\u9B54\u6CD5\u5854", "\u5F85\u62DB:  ", "\u62DB\u52DF:  ", "(\u5B8C)", "(\u5DE6\u53F3\u952E\u589E\u51CF\u4EBA\u6570)", "(\u62DB\u52DF\u9700\u8DB3\u591F\u91D1\u94B1)"
	};
	/**
	 * The three commands of subState 1 in order: explore the grid, attack a found base, recruit.
	 */
	private static final String exploreOptions[] = {
		"\u5730\u56FE\u63A2\u7D22", "\u653B\u6253\u654C\u4EBA", "\u62DB\u52DF\u58EB\u5175"
	};
	/**
	 * Five skills; an index here matches techUnlocked and techCosts.
	 */
	private static final String skillNames[] = {
		"\u8106\u9AA8\u51FB", "\u5143\u7D20\u95EA\u7535", "\u7D2B\u6BCD\u7403", "\u5343\u624B\u51B0\u5200", "\u70BC\u72F1\u68D2"
	};
	/**
	 * Five unit types 0 to 4; an index matches soldierCounts, stockpile and the sprite block in
	 * soldierImage.
	 */
	private static final String unitNames[] = {
		"\u94C1\u4EBA", "\u795E\u602A\u4E3B", "\u5927\u6CD5\u5E08", "\u86C7\u5973", "\u5DE8\u4EBA"
	};
	/**
	 * One row per cityLevels entry; paintScreen and handleMapInput take the column from the
	 * entry's level, updateState from the level minus 1.
	 */
	private static final String buildingNames[][] = {
		{
			"\u5185\u653F\u5385", "\u8BAE\u4F1A", "\u56FD\u4F1A"
		}, {
			"\u6751\u5BE8", "\u5927\u672C\u8425", "\u5821\u5792"
		}, {
			"\u9152\u5427", "\u9152\u4E2D\u9601", ""
		}
	};
	/**
	 * One row per unit building, matching building menu row plus 3; the column is its level capped
	 * at 1.
	 */
	private static final String advancedBuildingNames[][] = {
		{
			"\u5236\u9020\u5DE5\u5382", "\u5236\u9020\u5927\u5385"
		}, {
			"\u7948\u613F\u795E\u575B", "\u7948\u613F\u9675\u5893"
		}, {
			"\u6CD5\u5E08\u5854", "\u6CD5\u5E08\u796D\u575B"
		}, {
			"\u91D1\u8272\u5E10\u7BF7", "\u91D1\u8272\u5893\u5730"
		}, {
			"\u4E91\u6BBF", "\u4E91\u96EA\u57CE"
		}
	};
	/**
	 * Gold to raise each cityLevels entry, indexed [entry][current level]: entries 0 and 1 cost
	 * 2000 or 3000 from level 1 and 10000 from level 2; entry 2 costs 500 from level 0 and 3000
	 * from level 1.
	 */
	private static final int upgradeCosts[][] = {
		{
			0, 2000, 10000
		}, {
			0, 3000, 10000
		}, {
			500, 3000, 0
		}
	};
	/**
	 * Gold to raise each unit building, [type][current level]; type 2 costs 1500 for level 1 and
	 * 3000 for level 2.
	 */
	private static final int advancedCosts[][] = {
		{
			500, 1000
		}, {
			1000, 2000
		}, {
			1500, 3000
		}, {
			3000, 6000
		}, {
			8000, 20000
		}
	};
	/**
	 * Price of each skill, indexed like skillNames.
	 */
	private static final int techCosts[] = {
		500, 1000, 2000, 5000, 10000
	};
	/**
	 * Gold per recruit, [type][building level - 1]; type 3 costs 200 each with a level 1 building
	 * and 220 with level 2.
	 */
	private static final int recruitCosts[][] = {
		{
			10, 12
		}, {
			20, 22
		}, {
			100, 110
		}, {
			200, 220
		}, {
			700, 800
		}
	};
	/**
	 * Nine exploration reports: randomInt picks 0 to 8, entries 0 to 5 come with the gold changes
	 * in handleMapInput and 6 to 8 report how an encounter ends.
	 */
	private static final String eventMessages[] = {
		"\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u91d1\u77ff\uff0c\u5f00\u91c7\u91d1\u77ff\u589e\u52a0\u4e862000G\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u4e2a\u6751\u5e84\uff0c\u5f81\u96c6\u8d4b\u7a0e\u83b7\u5f971000G\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u4e2a\u5b9d\u7bb1\u3002\u6253\u5f00\u540e\u5f97\u52301500G\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u5893\u5730\uff0c\u5728\u91cc\u9762\u9047\u5230\u4e86\u4ea1\u7075\uff0c\u635f\u59311000G\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u5893\u5730\uff0c\u5728\u91cc\u9762\u4e0e\u4ea1\u7075\u9a91\u58eb\u6218\u6597\uff0c\u635f\u59312000G\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u91d1\u8109\uff0c\u5f00\u91c7\u91d1\u8109\u83b7\u5f974000G\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u652f\u91ce\u5916\u519b\u961f\uff0c\u4ed6\u4eec\u60e7\u6015\u6211\u519b\u5b9e\u529b\u9003\u8dd1\u4e86\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u652f\u91ce\u5916\u519b\u961f\uff0c\u4ed6\u4eec\u4ef0\u6155\u6211\u519b\u5b9e\u529b\uff0c\u52a0\u5165\u4e86\u6211\u519b\u3002", 
		"\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u652f\u91ce\u5916\u519b\u961f\uff0c\u4ed6\u4eec\u5411\u6211\u4eec\u53d1\u8d77\u6765\u6311\u6218\u3002"
	};
	/**
	 * Attack per head by type: [type][0] for soldiers below building level 2, [type][1] for level
	 * 2 soldiers and for every enemy.
	 */
	private static final int attackRanges[][] = {
		{
			3, 4
		}, {
			5, 6
		}, {
			10, 13
		}, {
			20, 25
		}, {
			50, 60
		}
	};
	/**
	 * Hit points per head, indexed like attackRanges.
	 */
	private static final int hpRanges[][] = {
		{
			10, 12
		}, {
			20, 25
		}, {
			60, 80
		}, {
			110, 150
		}, {
			500, 600
		}
	};

	/**
	 * Starts paused on splash state -1 with nextScreenState -2, so run's first pass only shows
	 * logo1 for 500 ms; making the canvas current leads to showNotify, which starts the thread.
	 */
	HeroCanvas(HeroMIDlet midlet)
	{
		offsetY = 0;
		offsetX = 0;
		paused = true;
		screenState = -1;
		nextScreenState = -2;
		subState = 0;
		// Lets the first showNotify start a worker thread.
		HeroMIDlet.threadStopped = true;
		font = smallFont;
		lineHeight = font.getHeight();
		gameLoaded = false;
		screenImage = null;
		buildImages = new Image[6];
		screenImage = loadImage("logo1.png");
		HeroMIDlet.display.setCurrent(this);
	}

	/**
	 * Draws the frame for screenState. It reads fields the worker thread changes, but run waits
	 * for it through serviceRepaints before its next update.
	 */
	public final void paint(Graphics g)
	{
		int loopIndex;
		int innerLoopIndex;
		// Nothing is drawn until showNotify clears paused.
		if(paused)
			return;
		g.setFont(font);
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);
		// Each screen starts with the full 176 by 208 clip; sprites and digits narrow it as they
		// draw.
		g.setClip(0, 0, 176, 208);
		switch(screenState)
		{
		case -1: 
		case 0:
			// Anchor 3 centres the picture on 88, 104, the middle of the screen.
			g.drawImage(screenImage, offsetX + 88, offsetY + 104, 3);
			break;

		case 1:
			g.drawImage(screenImage, offsetX + 88, offsetY + 104, 3);
			g.setColor(255, 255, 255);
			// Anchor 65 puts the prompt's bottom centre at y 188, shown only on the title screen.
			g.drawString(uiLabels[6], offsetX + 176 >> 1, 188, 65);
			break;

		// Screen 25 is a message box drawn over whichever menu list animTick last recorded.
		case 2:
		case 10:
		case 25:
			clearBackground(g);
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(16052493);
			g.drawString(uiLabels[0], offsetX + 176 >> 1, offsetY + 20, 17);
			g.setColor(15138019);
			// run sets animTick to 2 on the main menu and 10 on the pause menu and leaves it alone
			// on screen 25, so the dialog keeps the list that opened it.
			if(animTick == 2 && (screenState == 2 || screenState == 25))
			{
				menuCount = mainMenuItems.length;
				innerLoopIndex = offsetY;
				for(loopIndex = 0; loopIndex < menuCount;)
				{
					// Rows start at y 50 and step lineHeight + 1; with lineHeight 12, row 2 sits
					// at y 76.
					g.drawString(loopIndex != 2 ? mainMenuItems[loopIndex] : mainMenuItems[loopIndex] + (musicOn ? uiLabels[4] : uiLabels[5]), offsetX + 176 >> 1, 50 + offsetY + innerLoopIndex, 17);
					loopIndex++;
					innerLoopIndex += lineHeight + 1;
				}

			} else
			if(animTick == 10 && (screenState == 10 || screenState == 25))
			{
				menuCount = pauseMenuItems.length;
				innerLoopIndex = offsetY;
				for(loopIndex = 0; loopIndex < menuCount;)
				{
					g.drawString(loopIndex != 3 ? pauseMenuItems[loopIndex] : pauseMenuItems[loopIndex] + (musicOn ? uiLabels[4] : uiLabels[5]), offsetX + 176 >> 1, 50 + offsetY + innerLoopIndex, 17);
					loopIndex++;
					innerLoopIndex += lineHeight + 1;
				}

			}
			// The cursor image holds 14 px frames side by side: a 14 by 14 clip at the image's x
			// shows the first frame, drawing the image 14 px left of the clip (148 for the clip at
			// 162) shows the second, and 28 px left shows the third.
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			if(screenState == 10 || screenState == 25)
			{
				g.setClip(162, 194, 14, 14);
				g.drawImage(cursorImage, 148, 194, 20);
			}
			// The pointer uses the third frame at menuIndex's row, with the same lineHeight + 1
			// spacing as the items.
			g.setClip(offsetX + 20, 50 + offsetY + menuIndex * (lineHeight + 1), 14, 14);
			g.drawImage(cursorImage, (offsetX + 20) - 28, 50 + offsetY + menuIndex * (lineHeight + 1), 20);
			if(screenState == 25)
			{
				g.setClip(offsetX, offsetY, 176, 208);
				// Centres borderImage3 on the screen and writes message 7 px in and 4 px down from
				// its corner.
				drawX = (offsetX + 176 - borderImage3.getWidth()) / 2;
				drawY = (offsetY + 208 - borderImage3.getHeight()) / 2;
				g.drawImage(borderImage3, drawX, drawY, 20);
				drawX += 7;
				drawY += 4;
				g.setColor(0);
				g.drawString(message, drawX, drawY, 20);
			}
			break;

		// Shows messageLines from scrollOffset on, one per lineHeight, inside a clip about five
		// lines tall under the heading.
		case 3:
		case 4:
			clearBackground(g);
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(16052493);
			g.drawString(screenState == 3 ? uiLabels[1] : uiLabels[2], offsetX + 88, offsetY + 20, 17);
			drawX = offsetX + 25;
			drawY = offsetY + 20 + lineHeight;
			g.setColor(15138019);
			g.setClip(drawX, drawY, (offsetX + 176 - 20) - drawX, offsetY + 18 + lineHeight * 5);
			// Every line from scrollOffset to the end is drawn; the clip hides those below the
			// window.
			for(loopIndex = 0; loopIndex < messageLines.size() - scrollOffset;)
			{
				g.drawString(messageLines.elementAt(scrollOffset + loopIndex).toString(), drawX, drawY, 20);
				loopIndex++;
				drawY += lineHeight;
			}

			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		// Difficulty rows are lineHeight + 8 apart; the pointer row is menuIndex, which
		// handleInput copies into difficulty.
		case 5:
			clearBackground(g);
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(16052493);
			g.drawString(uiLabels[3], offsetX + 88, offsetY + 30, 17);
			g.setColor(15138019);
			drawY = offsetY + lineHeight + 50;
			for(int index = 0; index < difficultyNames.length;)
			{
				g.drawString(difficultyNames[index], offsetX + 176 >> 1, drawY, 17);
				index++;
				drawY += lineHeight + 8;
			}

			g.setClip(offsetX + 20, offsetY + lineHeight + 50 + menuIndex * (lineHeight + 8), 14, 14);
			g.drawImage(cursorImage, (offsetX + 20) - 28, offsetY + lineHeight + 50 + menuIndex * (lineHeight + 8), 20);
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		// Intro text rises inside a 146 by 90 window at 27, 30: line i is drawn at y 120 -
		// scrollOffset + i(lineHeight + 1), so at scrollOffset 0 it starts below the window.
		case 6:
			clearBackground(g);
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			drawX = 27;
			drawY = 30;
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			g.setClip(drawX, drawY, 146, 90);
			// only the lines that can be visible in the scrolling window are drawn
			int firstLine;
			if((firstLine = (scrollOffset - 50) / (lineHeight + 1)) < 0)
				firstLine = 0;
			int lastLine;
			if((lastLine = scrollOffset / (lineHeight + 1)) >= messageLines.size())
				lastLine = messageLines.size() - 1;
			drawY = (drawY + 90 - scrollOffset) + firstLine * (lineHeight + 1);
			for(loopIndex = firstLine; loopIndex <= lastLine;)
			{
				g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
				loopIndex++;
				drawY += lineHeight + 1;
			}

			break;

		// Screen 20 and its dialogs first draw the map or battle under the box; 21 and 23 use
		// borderImage2 with lines lineHeight + 3 apart, 22 uses borderImage1 with light text and
		// 24 puts message in borderImage3.
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			paintScreen(g);
			g.setColor(0);
			if(screenState == 21 || screenState == 23)
			{
				drawX = (offsetX + 176 - borderImage2.getWidth()) / 2;
				drawY = (offsetY + 208 - borderImage2.getHeight()) / 2;
				g.drawImage(borderImage2, drawX, drawY, 20);
				drawX += 10;
				drawY += 20;
				for(loopIndex = 0; loopIndex < messageLines.size();)
				{
					g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
					loopIndex++;
					drawY += lineHeight + 3;
				}

			} else
			if(screenState == 22)
			{
				drawX = (offsetX + 176 - borderImage1.getWidth()) / 2;
				drawY = (offsetY + 208 - borderImage1.getHeight()) / 2;
				g.drawImage(borderImage1, drawX, drawY, 20);
				drawX += 20;
				drawY += 20;
				g.setColor(15138019);
				for(loopIndex = 0; loopIndex < messageLines.size();)
				{
					g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
					loopIndex++;
					drawY += lineHeight;
				}

			} else
			if(screenState == 24)
			{
				drawX = (offsetX + 176 - borderImage3.getWidth()) / 2;
				drawY = (offsetY + 208 - borderImage3.getHeight()) / 2;
				g.drawImage(borderImage3, drawX, drawY, 20);
				drawX += 7;
				drawY += 4;
				g.drawString(message, drawX, drawY, 20);
			}
			break;
		}
		// Leaves the full clip for the next paint.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Worker loop. Each frame handles the latched key, steps screenState, then repaints, waits for
	 * the paint and sleeps for what is left of frameDelay.
	 */
	public final void run()
	{
		do
		{
			// hideNotify or exitGame set paused; the thread marks itself stopped so the next
			// showNotify starts a new one.
			if(paused)
			{
				HeroMIDlet.threadStopped = true;
				return;
			}
			frameStart = System.currentTimeMillis();
			try
			{
				// Input runs before the screen step, so a key that changes screenState or subState
				// takes effect in this same frame.
				handleInput();
				switch(screenState)
				{
				case -1: 
					// Startup, one pass each: -1 with -2 shows logo1 for 500 ms; -1 with -1
					// creates the game arrays and loads images; 0 with -1 loads logo2; 0 with 0
					// moves to the title step on a 1000 ms frame; 1 with 0 loads the title picture
					// and sets nextScreenState to 1.
					if(nextScreenState == -2)
					{
						frameDelay = 500;
						nextScreenState = -1;
					} else
					{
						random = new Random();
						cityLevels = new int[3];
						buildingLevels = new int[5];
						techUnlocked = new int[5];
						terrainGrid = new int[6][6];
						stockpile = new int[5];
						soldierCounts = new int[5];
						enemyCounts = new int[5];
						soldierAttack = new int[5];
						enemyAttack = new int[5];
						soldierHp = new int[5];
						enemyHp = new int[5];
						battleMap = new int[5][5];
						initialSoldiers = new int[5];
						initialEnemies = new int[5];
						soldierDamage = new int[5];
						enemyDamageTaken = new int[5];
						loadImages();
						// Asks for a collection after the large image load.
						System.gc();
						screenState = 0;
						frameDelay = 1;
					}
					break;

				case 0:
					if(nextScreenState == -1)
					{
						screenImage = loadImage("logo2.png");
						nextScreenState = 0;
						frameDelay = 1;
					} else
					{
						screenState = 1;
						frameDelay = 1000;
					}
					break;

				case 1:
					if(nextScreenState == 0)
					{
						screenImage = loadImage("title.png");
						nextScreenState = 1;
						menuIndex = 0;
						menuCount = mainMenuItems.length;
					}
					// Kept false on the title so the text pages return to the main menu.
					gameLoaded = false;
					frameDelay = 100;
					break;

				case 2:
					frameDelay = 100;
					animTick = 2;
					break;

				case 10:
					frameDelay = 100;
					animTick = 10;
					break;

				// The intro rises 1 px per 100 ms frame; with 20 lines and lineHeight 12 it opens
				// the map once scrollOffset reaches 50 + 20 * 13 = 310, which also marks the
				// campaign as running.
				case 6:
					frameDelay = 100;
					scrollOffset++;
					if(scrollOffset - 50 >= messageLines.size() * (lineHeight + 1))
					{
						screenState = 20;
						gameLoaded = true;
						subState = 0;
						frameDelay = 1;
						scrollOffset = 0;
					}
					break;

				case 20:
					frameDelay = 100;
					updateState();
					break;

				// dialogTimer counts frames down; at 0 the dialog closes to nextScreenState. A
				// timer of -1 never reaches 0, so only a key closes it.
				case 21:
				case 22:
					frameDelay = 100;
					if(dialogTimer > 0)
					{
						dialogTimer--;
						break;
					}
					if(dialogTimer == 0)
						screenState = nextScreenState;
					break;

				// These dialogs also put pendingState back into subState when they close.
				case 23:
				case 24:
				case 25:
					frameDelay = 100;
					if(dialogTimer > 0)
					{
						dialogTimer--;
						break;
					}
					if(dialogTimer == 0)
					{
						screenState = nextScreenState;
						subState = pendingState;
					}
					break;
				}
			}
			catch(Exception exception)
			{
				// An exception in one frame is printed and the loop goes on with the next frame.
				System.out.println("run error:" + exception.toString());
			}
			frameTime = System.currentTimeMillis() - frameStart;
			// A frame that has already used its whole frameDelay goes straight to the next frame
			// without repainting or sleeping.
			if(frameTime >= frameDelay)
				continue;
			try
			{
				// serviceRepaints returns once the pending paint has run, so the next update does
				// not change fields while this frame is drawn.
				repaint();
				serviceRepaints();
				Thread.sleep(frameDelay - frameTime);
			}
			catch(Exception exception) { }
		} while(true);
	}

	/**
	 * Called on the UI thread; it only stores a code in keyAction, which handleInput reads on the
	 * next frame. Game actions are checked before raw codes, so a key the device maps to UP, DOWN,
	 * LEFT or RIGHT is handled in the first switch.
	 */
	public final void keyPressed(int keyCode)
	{
		// Any key on a ready title screen only opens the main menu and turns music on.
		if(screenState == 1 && nextScreenState == 1)
		{
			screenState = 2;
			keyAction = 0;
			screenImage = null;
			// setMusic(true) builds a new player, so it is only called when music was off.
			if(!musicOn)
			{
				musicOn = true;
				setMusic(musicOn);
			}
			return;
		}
		// FIRE is left to the raw key codes below.
		switch(getGameAction(keyCode))
		{
		case UP:
			keyAction = 1;
			return;

		case RIGHT:
			keyAction = 4;
			return;

		case DOWN:
			keyAction = 2;
			return;

		case LEFT:
			keyAction = 3;
			return;
		}
		// Raw codes -5 and -10 give fire, -6 the left soft key and -7 the right soft key; keypad
		// 2, 4, 6 and 8 give the four directions.
		switch(keyCode)
		{
		case -5: 
		case -10: 
			keyAction = 5;
			break;

		case -7: 
			keyAction = 7;
			return;

		case -6: 
			keyAction = 6;
			return;

		case KEY_NUM2:
			keyAction = 1;
			break;

		case KEY_NUM4:
			keyAction = 3;
			break;

		case KEY_NUM8:
			keyAction = 2;
			break;

		case KEY_NUM6:
			keyAction = 4;
			break;
		}
	}

	/**
	 * Any mapped key clears keyAction, so a code set by keyPressed stays latched until release or
	 * until a handler zeroes it; branches that do not zero it repeat their action every frame
	 * while the key is held.
	 */
	public final void keyReleased(int keyCode)
	{
		switch(getGameAction(keyCode))
		{
		case UP:
			keyAction = 0;
			return;

		case RIGHT:
			keyAction = 0;
			return;

		case DOWN:
			keyAction = 0;
			return;

		case LEFT:
			keyAction = 0;
			return;
		}
		switch(keyCode)
		{
		case -5: 
		case -10: 
			keyAction = 0;
			break;

		case -7: 
			keyAction = 0;
			return;

		case -6: 
			keyAction = 0;
			return;

		case KEY_NUM2:
			keyAction = 0;
			return;

		case KEY_NUM4:
			keyAction = 0;
			return;

		case KEY_NUM8:
			keyAction = 0;
			return;

		case KEY_NUM6:
			keyAction = 0;
			return;
		}
	}

	/**
	 * Resumes when the canvas is shown: clears paused, restores music to musicOn and starts a
	 * worker only if the last one has already returned.
	 */
	public final void showNotify()
	{
		if(paused)
		{
			paused = false;
			setMusic(musicOn);
			// run sets threadStopped as it exits, so this check keeps a second loop from starting
			// while one still runs.
			if(HeroMIDlet.threadStopped)
			{
				System.gc();
				HeroMIDlet.threadStopped = false;
				(new Thread(this)).start();
			}
		}
	}

	/**
	 * Pauses drawing and the loop and stops music without changing musicOn, so showNotify can
	 * restore it.
	 */
	public final void hideNotify()
	{
		paused = true;
		setMusic(false);
	}

	/**
	 * Stops the loop and the music and raises HeroMIDlet.exitRequested; nothing more is done here.
	 */
	private void exitGame()
	{
		paused = true;
		setMusic(false);
		HeroMIDlet.exitRequested = true;
	}

	/**
	 * Starts a campaign on the arrays run created: day 1 of month 1, income 1000, town levels 1, 1
	 * and 0, two soldiers each of types 0 and 1, no unit buildings, skills or stock, a fresh
	 * exploration grid with three hidden bases, and gold from difficulty.
	 */
	private void resetGame()
	{
		scrollOffset = 0;
		month = 1;
		day = 1;
		income = 1000;
		mapSelect = 1;
		subState = 0;
		pendingState = 0;
		upgradeDone = 0;
		actionTaken = 0;
		gameLoaded = false;
		drawX = 0;
		drawY = 0;
		selectedX = 0;
		selectedY = 0;
		loopIndex = 0;
		innerLoopIndex = 0;
		stepCount = 0;
		// These levels match income 1000 as advanceTurn(0) would compute it: level 1 of entry 0
		// gives 1000 and level 0 of entry 2 adds nothing.
		cityLevels[0] = 1;
		cityLevels[1] = 1;
		cityLevels[2] = 0;
		for(loopIndex = 0; loopIndex < buildingLevels.length;)
		{
			buildingLevels[loopIndex] = 0;
			soldierHp[loopIndex] = 0;
			enemyHp[loopIndex] = 0;
			soldierAttack[loopIndex] = 0;
			enemyAttack[loopIndex] = 0;
			loopIndex++;
		}

		for(loopIndex = 0; loopIndex < techUnlocked.length;)
		{
			techUnlocked[loopIndex] = 0;
			loopIndex++;
		}

		for(loopIndex = 0; loopIndex < 6;)
		{
			for(innerLoopIndex = 0; innerLoopIndex < 6;)
			{
				terrainGrid[loopIndex][innerLoopIndex] = 0;
				innerLoopIndex++;
			}

			loopIndex++;
		}

		// place three enemy bases on distinct tiles
		innerLoopIndex = 3;
		// A roll that lands on a tile already holding a base raises the loop limit by one, so
		// three distinct tiles end up -1; rolls A, A, B, C take four passes.
		for(loopIndex = 0; loopIndex < innerLoopIndex;)
		{
			selectedX = randomInt(6);
			selectedY = randomInt(6);
			if(terrainGrid[selectedX][selectedY] == -1)
				innerLoopIndex++;
			terrainGrid[selectedX][selectedY] = -1;
			loopIndex++;
		}

		for(loopIndex = 0; loopIndex < stockpile.length;)
		{
			stockpile[loopIndex] = 0;
			loopIndex++;
		}

		for(loopIndex = 0; loopIndex < soldierCounts.length;)
		{
			// Only types 0 and 1 start with soldiers, two each; enemy counts start empty.
			if(loopIndex < 2)
				soldierCounts[loopIndex] = 2;
			else
				soldierCounts[loopIndex] = 0;
			enemyCounts[loopIndex] = 0;
			loopIndex++;
		}

		// difficulty is the row chosen on screen 5: 20000, 10000 or 7000 gold.
		switch(difficulty)
		{
		case 0:
			gold = 20000;
			return;

		case 1:
			gold = 10000;
			return;

		case 2:
			gold = 7000;
			break;
		}
	}

	/**
	 * Clears the 5 by 5 battle grid to -1 and the per-battle start counts and damage totals, and
	 * resets the status text, message and animTick; called for a new campaign and after every
	 * load.
	 */
	private void initBattle()
	{
		exploreMode = false;
		statusText = buildingNames[0][0];
		message = buildingNames[0][0];
		animTick = 0;
		for(loopIndex = 0; loopIndex < 5;)
		{
			for(innerLoopIndex = 0; innerLoopIndex < 5;)
			{
				battleMap[loopIndex][innerLoopIndex] = -1;
				innerLoopIndex++;
			}

			loopIndex++;
		}

		for(loopIndex = 0; loopIndex < initialSoldiers.length;)
		{
			initialSoldiers[loopIndex] = 0;
			initialEnemies[loopIndex] = 0;
			soldierDamage[loopIndex] = 0;
			enemyDamageTaken[loopIndex] = 0;
			loopIndex++;
		}

	}

	// Picks the next unit type to act, depending on the unit that acted last
	private void selectStrongestUnit(boolean isSoldier)
	{
		// Candidates are tried from the last actor's type downwards, wrapping from 0 to 4. After
		// type 2 the order is 1, 0, 4, 3, and if none of those has units the same type acts again.
		// The last actor must still be on its cell (selectedX/Y or enemyX/Y), or only the
		// error line is printed.
		if(isSoldier)
		{
			// For example, type 4 just acted with soldierCounts {0, 3, 0, 0, 5}: types 3 and 2
			// have no units, so type 1 acts next.
			if(battleMap[selectedX][selectedY] == 4)
			{
				if(soldierCounts[3] > 0)
					strongestSoldier = 3;
				else
				if(soldierCounts[2] > 0)
					strongestSoldier = 2;
				else
				if(soldierCounts[1] > 0)
					strongestSoldier = 1;
				else
				if(soldierCounts[0] > 0)
					strongestSoldier = 0;
				else
					strongestSoldier = 4;
			} else
			if(battleMap[selectedX][selectedY] == 3)
			{
				if(soldierCounts[2] > 0)
					strongestSoldier = 2;
				else
				if(soldierCounts[1] > 0)
					strongestSoldier = 1;
				else
				if(soldierCounts[0] > 0)
					strongestSoldier = 0;
				else
				if(soldierCounts[4] > 0)
					strongestSoldier = 4;
				else
					strongestSoldier = 3;
			} else
			if(battleMap[selectedX][selectedY] == 2)
			{
				if(soldierCounts[1] > 0)
					strongestSoldier = 1;
				else
				if(soldierCounts[0] > 0)
					strongestSoldier = 0;
				else
				if(soldierCounts[4] > 0)
					strongestSoldier = 4;
				else
				if(soldierCounts[3] > 0)
					strongestSoldier = 3;
				else
					strongestSoldier = 2;
			} else
			if(battleMap[selectedX][selectedY] == 1)
			{
				if(soldierCounts[0] > 0)
					strongestSoldier = 0;
				else
				if(soldierCounts[4] > 0)
					strongestSoldier = 4;
				else
				if(soldierCounts[3] > 0)
					strongestSoldier = 3;
				else
				if(soldierCounts[2] > 0)
					strongestSoldier = 2;
				else
					strongestSoldier = 1;
			} else
			if(battleMap[selectedX][selectedY] == 0)
			{
				if(soldierCounts[4] > 0)
					strongestSoldier = 4;
				else
				if(soldierCounts[3] > 0)
					strongestSoldier = 3;
				else
				if(soldierCounts[2] > 0)
					strongestSoldier = 2;
				else
				if(soldierCounts[1] > 0)
					strongestSoldier = 1;
				else
					strongestSoldier = 0;
			} else
			{
				System.out.println("selectStrongestUnit(true) error!");
			}
		} else
		if(battleMap[enemyX][enemyY] == 9)
		{
			// The enemy side follows the same order on cell values 5 to 9 read at enemyX and
			// enemyY, with enemyCounts indexed 0 to 4.
			if(enemyCounts[3] > 0)
				strongestEnemy = 3;
			else
			if(enemyCounts[2] > 0)
				strongestEnemy = 2;
			else
			if(enemyCounts[1] > 0)
				strongestEnemy = 1;
			else
			if(enemyCounts[0] > 0)
				strongestEnemy = 0;
			else
				strongestEnemy = 4;
		} else
		if(battleMap[enemyX][enemyY] == 8)
		{
			if(enemyCounts[2] > 0)
				strongestEnemy = 2;
			else
			if(enemyCounts[1] > 0)
				strongestEnemy = 1;
			else
			if(enemyCounts[0] > 0)
				strongestEnemy = 0;
			else
			if(enemyCounts[4] > 0)
				strongestEnemy = 4;
			else
				strongestEnemy = 3;
		} else
		if(battleMap[enemyX][enemyY] == 7)
		{
			if(enemyCounts[1] > 0)
				strongestEnemy = 1;
			else
			if(enemyCounts[0] > 0)
				strongestEnemy = 0;
			else
			if(enemyCounts[4] > 0)
				strongestEnemy = 4;
			else
			if(enemyCounts[3] > 0)
				strongestEnemy = 3;
			else
				strongestEnemy = 2;
		} else
		if(battleMap[enemyX][enemyY] == 6)
		{
			if(enemyCounts[0] > 0)
				strongestEnemy = 0;
			else
			if(enemyCounts[4] > 0)
				strongestEnemy = 4;
			else
			if(enemyCounts[3] > 0)
				strongestEnemy = 3;
			else
			if(enemyCounts[2] > 0)
				strongestEnemy = 2;
			else
				strongestEnemy = 1;
		} else
		if(battleMap[enemyX][enemyY] == 5)
		{
			if(enemyCounts[4] > 0)
				strongestEnemy = 4;
			else
			if(enemyCounts[3] > 0)
				strongestEnemy = 3;
			else
			if(enemyCounts[2] > 0)
				strongestEnemy = 2;
			else
			if(enemyCounts[1] > 0)
				strongestEnemy = 1;
			else
				strongestEnemy = 0;
		} else
		{
			System.out.println("selectStrongestUnit(false) error!");
		}
	}

	// Enemy AI: ranged units (6, 7) shoot, others attack a neighbour or move towards the target
	private void chooseEnemyTarget()
	{
		// Sets targetX and targetY and moves subState to 26 for an attack or 25 for a move;
		// updateState then animates either. It reads the enemy at enemyX and enemyY, so they must
		// point at a live enemy cell or only the error line is printed.
		try
		{
			// The loop keeps overwriting, so targetType ends as the highest soldier type with
			// units left; with soldierCounts {2, 0, 5, 0, 0} it is 2.
			int targetType = 0;
			for(loopIndex = 0; loopIndex < soldierCounts.length;)
			{
				if(soldierCounts[loopIndex] > 0)
					targetType = loopIndex;
				loopIndex++;
			}

			// Ranged enemy types 6 and 7 shoot from where they stand at the cell holding
			// targetType, at any distance.
			if(battleMap[enemyX][enemyY] == 6 || battleMap[enemyX][enemyY] == 7)
			{
				for(loopIndex = 0; loopIndex < 5;)
				{
					for(innerLoopIndex = 0; innerLoopIndex < 5;)
					{
						if(battleMap[loopIndex][innerLoopIndex] == targetType)
						{
							targetX = loopIndex;
							targetY = innerLoopIndex;
							subState = 26;
						}
						innerLoopIndex++;
					}

					loopIndex++;
				}

			} else
			if(battleMap[enemyX][enemyY] == 5 || battleMap[enemyX][enemyY] == 8 || battleMap[enemyX][enemyY] == 9)
			{
				// Melee enemies strike an adjacent soldier first, checking x - 1, x + 1, y - 1
				// and y + 1 in that order.
				if(enemyX > 0 && battleMap[enemyX - 1][enemyY] >= 0 && battleMap[enemyX - 1][enemyY] < 5)
				{
					targetX = enemyX - 1;
					targetY = enemyY;
					subState = 26;
				} else
				if(enemyX < 4 && battleMap[enemyX + 1][enemyY] >= 0 && battleMap[enemyX + 1][enemyY] < 5)
				{
					targetX = enemyX + 1;
					targetY = enemyY;
					subState = 26;
				} else
				if(enemyY > 0 && battleMap[enemyX][enemyY - 1] >= 0 && battleMap[enemyX][enemyY - 1] < 5)
				{
					targetX = enemyX;
					targetY = enemyY - 1;
					subState = 26;
				} else
				if(enemyY < 4 && battleMap[enemyX][enemyY + 1] >= 0 && battleMap[enemyX][enemyY + 1] < 5)
				{
					targetX = enemyX;
					targetY = enemyY + 1;
					subState = 26;
				} else
				{
					// With no soldier beside it, the enemy heads for the cell of targetType.
					for(loopIndex = 0; loopIndex < 5;)
					{
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] == targetType)
							{
								if(battleMap[enemyX][enemyY] == 5)
								{
									// Type 5 moves one cell: along y toward the target first, then
									// along x, then to any free neighbour above, below, left or
									// right.
									if(enemyY > 0 && enemyY > innerLoopIndex && battleMap[enemyX][enemyY - 1] < 0)
									{
										targetX = enemyX;
										targetY = enemyY - 1;
									} else
									if(enemyY < 4 && enemyY < innerLoopIndex && battleMap[enemyX][enemyY + 1] < 0)
									{
										targetX = enemyX;
										targetY = enemyY + 1;
									} else
									if(enemyX > 0 && enemyX > loopIndex && battleMap[enemyX - 1][enemyY] < 0)
									{
										targetX = enemyX - 1;
										targetY = enemyY;
									} else
									if(enemyX < 4 && enemyX < loopIndex && battleMap[enemyX + 1][enemyY] < 0)
									{
										targetX = enemyX + 1;
										targetY = enemyY;
									} else
									if(enemyY > 0 && battleMap[enemyX][enemyY - 1] < 0)
									{
										targetX = enemyX;
										targetY = enemyY - 1;
									} else
									if(enemyY < 4 && battleMap[enemyX][enemyY + 1] < 0)
									{
										targetX = enemyX;
										targetY = enemyY + 1;
									} else
									if(enemyX > 0 && battleMap[enemyX - 1][enemyY] < 0)
									{
										targetX = enemyX - 1;
										targetY = enemyY;
									} else
									if(enemyX < 4 && battleMap[enemyX + 1][enemyY] < 0)
									{
										targetX = enemyX + 1;
										targetY = enemyY;
									}
								} else
								if(enemyY > innerLoopIndex + 1 && enemyY > 1 && battleMap[enemyX][enemyY - 1] < 0 && battleMap[enemyX][enemyY - 2] < 0)
								{
									// Types 8 and 9 first try a two-cell straight move when the
									// target is more than one cell away on that axis and both
									// cells are free, then fall back to the one-cell rules.
									targetX = enemyX;
									targetY = enemyY - 2;
								} else
								if(enemyY < innerLoopIndex - 1 && enemyY < 3 && battleMap[enemyX][enemyY + 1] < 0 && battleMap[enemyX][enemyY + 2] < 0)
								{
									targetX = enemyX;
									targetY = enemyY + 2;
								} else
								if(enemyX > loopIndex + 1 && enemyX > 1 && battleMap[enemyX - 1][enemyY] < 0 && battleMap[enemyX - 2][enemyY] < 0)
								{
									targetX = enemyX - 2;
									targetY = enemyY;
								} else
								if(enemyX < loopIndex - 1 && enemyX < 3 && battleMap[enemyX + 1][enemyY] < 0 && battleMap[enemyX + 2][enemyY] < 0)
								{
									targetX = enemyX + 2;
									targetY = enemyY;
								} else
								if(enemyY > 0 && enemyY > innerLoopIndex && battleMap[enemyX][enemyY - 1] < 0)
								{
									targetX = enemyX;
									targetY = enemyY - 1;
								} else
								if(enemyY < 4 && enemyY < innerLoopIndex && battleMap[enemyX][enemyY + 1] < 0)
								{
									targetX = enemyX;
									targetY = enemyY + 1;
								} else
								if(enemyX > 0 && enemyX > loopIndex && battleMap[enemyX - 1][enemyY] < 0)
								{
									targetX = enemyX - 1;
									targetY = enemyY;
								} else
								if(enemyX < 4 && enemyX < loopIndex && battleMap[enemyX + 1][enemyY] < 0)
								{
									targetX = enemyX + 1;
									targetY = enemyY;
								} else
								if(enemyY > 0 && battleMap[enemyX][enemyY - 1] < 0)
								{
									targetX = enemyX;
									targetY = enemyY - 1;
								} else
								if(enemyY < 4 && battleMap[enemyX][enemyY + 1] < 0)
								{
									targetX = enemyX;
									targetY = enemyY + 1;
								} else
								if(enemyX > 0 && battleMap[enemyX - 1][enemyY] < 0)
								{
									targetX = enemyX - 1;
									targetY = enemyY;
								} else
								if(enemyX < 4 && battleMap[enemyX + 1][enemyY] < 0)
								{
									targetX = enemyX + 1;
									targetY = enemyY;
								}
								subState = 25;
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

				}
			} else
			{
				System.out.println("chooseEnemyTarget error!");
			}
		}
		catch(Exception e)
		{
			// Any exception in the search is printed and the method returns with whatever target
			// and subState were already set.
			System.out.println("**********  chooseEnemyTarget()  **********");
		}
	}

	// little-endian int
	private void writeInt(byte data[], int offset, int value)
	{
		// Stores the four bytes lowest first at offset to offset + 3; 70000 (0x11170) becomes
		// 0x70, 0x11, 0x01, 0x00.
		data[offset] = (byte)(value & 0xff);
		data[offset + 1] = (byte)(value >> 8 & 0xff);
		data[offset + 2] = (byte)(value >> 16 & 0xff);
		data[offset + 3] = (byte)(value >> 24);
	}

	/**
	 * Inverse of writeInt. Negative bytes are lifted into 0 to 255 before shifting, so a stored
	 * 0xF0 counts as 240 and no sign bits spill into the higher bytes.
	 */
	private int readInt(byte data[], int offset)
	{
		int b0 = data[offset] >= 0 ? data[offset] : data[offset] + 256;
		int b1 = data[offset + 1] >= 0 ? data[offset + 1] : data[offset + 1] + 256;
		int b2 = data[offset + 2] >= 0 ? data[offset + 2] : data[offset + 2] + 256;
		int b3 = data[offset + 3] >= 0 ? data[offset + 3] : data[offset + 3] + 256;
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}

	/**
	 * Packs the campaign into a 200-byte record: gold at 0, soldierCounts at 10 to 30 and
	 * stockpile at 40 to 60 as 4-byte ints 5 bytes apart, single bytes at 70 to 82, then from 83
	 * buildingLevels, techUnlocked, cityLevels, terrainGrid and battleMap, ending at 156, with the
	 * rest left zero. loadGame reads the same layout, so both must change together.
	 */
	private boolean saveGame()
	{
		byte data[] = new byte[200];
		writeInt(data, 0, gold);
		innerLoopIndex = 10;
		for(loopIndex = 0; loopIndex < soldierCounts.length;)
		{
			writeInt(data, innerLoopIndex, soldierCounts[loopIndex]);
			loopIndex++;
			innerLoopIndex += 5;
		}

		innerLoopIndex = 40;
		for(loopIndex = 0; loopIndex < stockpile.length;)
		{
			writeInt(data, innerLoopIndex, stockpile[loopIndex]);
			loopIndex++;
			innerLoopIndex += 5;
		}

		// pos is advanced next to each fixed index so that it reaches 83 when the single-byte
		// fields end and the array loops go on from there.
		int pos = 70;
		pos++;
		data[70] = (byte)mapSelect;
		pos++;
		data[71] = (byte)month;
		pos++;
		data[72] = (byte)day;
		pos++;
		data[73] = (byte)pendingState;
		pos++;
		data[74] = (byte)upgradeDone;
		pos++;
		data[75] = (byte)actionTaken;
		pos++;
		data[76] = (byte)drawX;
		pos++;
		data[77] = (byte)drawY;
		pos++;
		data[78] = (byte)selectedX;
		pos++;
		data[79] = (byte)selectedY;
		pos++;
		data[80] = (byte)loopIndex;
		pos++;
		data[81] = (byte)innerLoopIndex;
		pos++;
		data[82] = (byte)stepCount;
		// Byte casts keep values from -128 to 127, which covers the levels and the grid codes -1
		// to 20.
		for(loopIndex = 0; loopIndex < buildingLevels.length;)
			data[pos++] = (byte)buildingLevels[loopIndex++];

		for(loopIndex = 0; loopIndex < techUnlocked.length;)
			data[pos++] = (byte)techUnlocked[loopIndex++];

		for(loopIndex = 0; loopIndex < cityLevels.length;)
			data[pos++] = (byte)cityLevels[loopIndex++];

		for(loopIndex = 0; loopIndex < 6;)
		{
			for(innerLoopIndex = 0; innerLoopIndex < 6;)
				data[pos++] = (byte)terrainGrid[loopIndex][innerLoopIndex++];

			loopIndex++;
		}

		for(loopIndex = 0; loopIndex < 5;)
		{
			for(innerLoopIndex = 0; innerLoopIndex < 5;)
				data[pos++] = (byte)battleMap[loopIndex][innerLoopIndex++];

			loopIndex++;
		}

		try
		{
			// Opens the store, creating it if needed; record 1 is overwritten, and when it does
			// not exist yet setRecord throws InvalidRecordIDException and addRecord creates it,
			// which in a new store gets ID 1.
			RecordStore recordstore = RecordStore.openRecordStore("game2", true);
			boolean saved = true;
			try
			{
				recordstore.setRecord(1, data, 0, data.length);
			}
			catch(InvalidRecordIDException e)
			{
				try
				{
					recordstore.addRecord(data, 0, data.length);
				}
				catch(Exception e1) { saved = false; }
			}
			catch(Exception e) { saved = false; }
			// The store is closed whether or not the write worked; the result says whether the
			// data was stored.
			recordstore.closeRecordStore();
			return saved;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Reads the record saveGame wrote back into the fields and returns true, or false when there
	 * is no record, its size is not 200 or anything throws. income is not stored, so callers run
	 * advanceTurn(0) afterwards.
	 */
	private boolean loadGame()
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("game2", true);
			// getRecord throws when record 1 does not exist; the store is closed all the same and
			// the catch below turns that into false.
			byte data[];
			try
			{
				data = recordstore.getRecord(1);
			}
			finally
			{
				recordstore.closeRecordStore();
			}
			// A record of any other size counts as no save.
			if(data.length != 200)
				return false;
			gold = readInt(data, 0);
			innerLoopIndex = 10;
			for(loopIndex = 0; loopIndex < soldierCounts.length;)
			{
				soldierCounts[loopIndex] = readInt(data, innerLoopIndex);
				loopIndex++;
				innerLoopIndex += 5;
			}

			innerLoopIndex = 40;
			for(loopIndex = 0; loopIndex < stockpile.length;)
			{
				stockpile[loopIndex] = readInt(data, innerLoopIndex);
				loopIndex++;
				innerLoopIndex += 5;
			}

			int pos = 70;
			pos++;
			// Bytes widen with their sign, so values stored between -128 and 127 come back
			// unchanged; a -1 tile returns as -1.
			mapSelect = data[70];
			pos++;
			month = data[71];
			pos++;
			day = data[72];
			pos++;
			pendingState = data[73];
			pos++;
			upgradeDone = data[74];
			pos++;
			actionTaken = data[75];
			pos++;
			drawX = data[76];
			pos++;
			drawY = data[77];
			pos++;
			selectedX = data[78];
			pos++;
			selectedY = data[79];
			pos++;
			loopIndex = data[80];
			pos++;
			innerLoopIndex = data[81];
			pos++;
			stepCount = data[82];
			for(loopIndex = 0; loopIndex < buildingLevels.length;)
				buildingLevels[loopIndex++] = data[pos++];

			for(loopIndex = 0; loopIndex < techUnlocked.length;)
				techUnlocked[loopIndex++] = data[pos++];

			for(loopIndex = 0; loopIndex < cityLevels.length;)
				cityLevels[loopIndex++] = data[pos++];

			for(loopIndex = 0; loopIndex < 6;)
			{
				for(innerLoopIndex = 0; innerLoopIndex < 6;)
					terrainGrid[loopIndex][innerLoopIndex++] = data[pos++];

				loopIndex++;
			}

			for(loopIndex = 0; loopIndex < 5;)
			{
				for(innerLoopIndex = 0; innerLoopIndex < 5;)
					battleMap[loopIndex][innerLoopIndex++] = data[pos++];

				loopIndex++;
			}

			return true;
		}
		catch(Exception exception)
		{
			System.out.println("loadGame error: " + exception.toString());
		}
		return false;
	}

	/**
	 * Loads a picture from /res/ in the application's resources; on failure it prints the error
	 * and returns null.
	 */
	private Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/res/" + name);
		}
		catch(Exception e)
		{
			System.out.println("img error: " + e.toString());
		}
		return null;
	}

	/**
	 * Loads every picture the game screens use; run calls it once, after creating the arrays.
	 */
	private void loadImages()
	{
		bgImage = loadImage("bg.png");
		borderImage0 = loadImage("border0.png");
		borderImage1 = loadImage("border1.png");
		borderImage2 = loadImage("border2.png");
		borderImage3 = loadImage("border3.png");
		for(loopIndex = 0; loopIndex < buildImages.length;)
		{
			buildImages[loopIndex] = loadImage("build" + loopIndex + ".png");
			loopIndex++;
		}

		playerBulletImage = loadImage("abullet.png");
		enemyBulletImage = loadImage("ebullet.png");
		cursorImage = loadImage("cursor.png");
		headImage = loadImage("head.png");
		tileImage = loadImage("map.png");
		selectImage = loadImage("mapBorder.png");
		numberImage = loadImage("num.png");
		soldierImage = loadImage("people.png");
		timeImage = loadImage("time.png");
		menuBgImage = loadImage("menuBg.png");
		warMapImage = loadImage("warMap.png");
		boomImage = loadImage("boom.png");
		overImage = loadImage("over.png");
	}

	/**
	 * true builds a new MIDI player from res/Hero.mid, prefetches it and loops it without end
	 * (loop count -1); false stops and releases the current player. Any exception is printed, not
	 * thrown.
	 */
	private void setMusic(boolean on)
	{
		try
		{
			if(on)
			{
				bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("res/Hero.mid"), "audio/midi");
				bgmPlayer.realize();
				bgmPlayer.prefetch();
				bgmPlayer.setLoopCount(-1);
				bgmPlayer.start();
			} else
			{
				bgmPlayer.stop();
				bgmPlayer.deallocate();
				bgmPlayer = null;
				System.gc();
			}
		}
		catch(Exception exception)
		{
			System.out.println("setMusic: " + exception.toString());
		}
	}

	/**
	 * The unsigned shift clears the sign bit, so the remainder lies in 0 to bound - 1;
	 * randomInt(6) gives 0 to 5. bound must be positive.
	 */
	private int randomInt(int bound)
	{
		return (random.nextInt() >>> 1) % bound;
	}

	// mode 0 only recomputes the daily income, otherwise a new day starts
	private void advanceTurn(int mode)
	{
		// Income comes from cityLevels[0] (1000, 2000 or 4000) plus cityLevels[2] (100 or 500);
		// levels 2 and 1 give 2100.
		int dailyIncome = 0;
		if(cityLevels[0] == 1)
			dailyIncome += 1000;
		else
		if(cityLevels[0] == 2)
			dailyIncome += 2000;
		else
		if(cityLevels[0] == 3)
			dailyIncome += 4000;
		if(cityLevels[2] == 1)
			dailyIncome += 100;
		else
		if(cityLevels[2] == 2)
			dailyIncome += 500;
		if(mode == 0)
		{
			income = dailyIncome;
			return;
		}
		// Day 29 becomes day 1 of the next month, and month 12 wraps to 1.
		day++;
		if(day > 28)
		{
			if(day % 7 == 0)
			{
				stockpile[0] += 10 * buildingLevels[0];
				stockpile[1] += 8 * buildingLevels[1];
				stockpile[2] += 4 * buildingLevels[2];
				stockpile[3] += 2 * buildingLevels[3];
				stockpile[4] += 1 * buildingLevels[4];
			}
			day = 1;
			month++;
			if(month >= 12)
				month = 1;
		}
		// On days 7, 14, 21 and 28 each type's stock grows by its building level times 10, 8, 4, 2
		// or 1; a level 2 building for type 0 adds 20.
		if(day % 7 == 0)
		{
			stockpile[0] += 10 * buildingLevels[0];
			stockpile[1] += 8 * buildingLevels[1];
			stockpile[2] += 4 * buildingLevels[2];
			stockpile[3] += 2 * buildingLevels[3];
			stockpile[4] += 1 * buildingLevels[4];
		}
		// The cap 99999 is also the largest value drawNumber draws.
		gold += dailyIncome;
		if(gold > 99999)
			gold = 99999;
		// A new day lifts both once-a-day limits.
		upgradeDone = 0;
		actionTaken = 0;
	}

	/**
	 * Fills the screen black and leaves a full-screen clip for the drawing that follows.
	 */
	private void clearBackground(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(offsetY, offsetX, 176, 208);
		g.setClip(offsetY, offsetX, 176, 208);
	}

	/**
	 * Splits text into messageLines with findLineBreak until the rest fits in maxWidth pixels; a
	 * piece that ends at a newline drops it. The remainder is always added, so text ending in a
	 * newline ends with an empty line. It changes loopIndex through findLineBreak.
	 */
	private void wrapText(String text, int maxWidth)
	{
		messageLines = null;
		messageLines = new Vector();
		int breakIndex;
		while((breakIndex = findLineBreak(text, maxWidth)) != 0) 
		{
			if(text.charAt(breakIndex - 1) == '\n')
				messageLines.addElement(text.substring(0, breakIndex - 1));
			else
				messageLines.addElement(text.substring(0, breakIndex));
			text = text.substring(breakIndex, text.length());
		}
		messageLines.addElement(text);
	}

	// Returns the length of the first line, or 0 when the whole text fits
	private int findLineBreak(String text, int maxWidth)
	{
		// Widths are summed with font. If character k is the first to overflow it returns k, so
		// characters 0 to k - 1 form the line, and a single character wider than maxWidth still
		// returns 1. A newline at k returns k + 1 so wrapText can strip it: "ab\ncd" gives 3, the
		// line "ab" and the rest "cd".
		int lastIndex = 0;
		int width = 0;
		for(loopIndex = 0; loopIndex < text.length();)
		{
			if(text.charAt(loopIndex) == '\n')
			{
				if(loopIndex == 0)
					return lastIndex + 1;
				return lastIndex + 2;
			}
			if((width += font.charWidth(text.charAt(loopIndex))) > maxWidth)
				return lastIndex + 1;
			lastIndex = loopIndex;
			loopIndex++;
		}

		return 0;
	}

	// Draws up to five digits from the digit strip image
	private void drawNumber(Graphics g, int value, int x, int y)
	{
		// Picks the branch by digit count and draws the digits left to right 6 px apart, each
		// through its own 6 by 7 clip; 305 draws 3, then (305 - 300) / 10 = 0, then (305 - 300) /
		// 1 = 5. Values above 99999 draw nothing, and the clip is reset to the full screen at the
		// end.
		if(value <= 9)
		{
			g.setClip(x, y, 6, 7);
			g.drawImage(numberImage, x - value * 6, y, 20);
		} else
		if(value >= 10 && value <= 99)
		{
			g.setClip(x, y, 6, 7);
			g.drawImage(numberImage, x - (value / 10) * 6, y, 20);
			g.setClip(x + 6, y, 6, 7);
			g.drawImage(numberImage, (x + 6) - (value - (value / 10) * 10) * 6, y, 20);
		} else
		if(value >= 100 && value <= 999)
		{
			g.setClip(x, y, 6, 7);
			g.drawImage(numberImage, x - (value / 100) * 6, y, 20);
			for(int digit = 1, divisor = 100; digit <= 2; digit++, divisor /= 10)
			{
				g.setClip(x + 6 * digit, y, 6, 7);
				g.drawImage(numberImage, (x + 6 * digit) - ((value - (value / divisor) * divisor) / (divisor / 10)) * 6, y, 20);
			}

		} else
		if(value >= 1000 && value <= 9999)
		{
			g.setClip(x, y, 6, 7);
			g.drawImage(numberImage, x - (value / 1000) * 6, y, 20);
			for(int digit = 1, divisor = 1000; digit <= 3; digit++, divisor /= 10)
			{
				g.setClip(x + 6 * digit, y, 6, 7);
				g.drawImage(numberImage, (x + 6 * digit) - ((value - (value / divisor) * divisor) / (divisor / 10)) * 6, y, 20);
			}

		} else
		if(value >= 10000 && value <= 99999)
		{
			g.setClip(x, y, 6, 7);
			g.drawImage(numberImage, x - (value / 10000) * 6, y, 20);
			for(int digit = 1, divisor = 10000; digit <= 4; digit++, divisor /= 10)
			{
				g.setClip(x + 6 * digit, y, 6, 7);
				g.drawImage(numberImage, (x + 6 * digit) - ((value - (value / divisor) * divisor) / (divisor / 10)) * 6, y, 20);
			}

		}
		g.setClip(offsetX, offsetY, 176, 208);
	}

	private void showMessage(String msg, int duration, int nextScreen, int pending)
	{
		// Prepares a one-line dialog; callers set screenState to 24 or 25 first. duration is in ms
		// and becomes 100 ms frames, 3000 giving 30, and a negative value waits for a key;
		// nextScreen and pending apply when it closes. A null message skips the dialog and
		// switches to nextScreen at once.
		if(msg == null || msg == "")
		{
			screenState = nextScreen;
			return;
		}
		message = msg;
		if(duration >= 0)
			dialogTimer = duration / 100;
		else
			dialogTimer = -1;
		nextScreenState = nextScreen;
		pendingState = pending;
	}

	private void showDialog(String text, int duration, int nextScreen)
	{
		// Like showMessage but wraps the text to 130 px for the report box of screen 22;
		// pendingState is left alone.
		if(text == null || text == "")
		{
			screenState = nextScreen;
			return;
		}
		wrapText(text, 130);
		scrollOffset = 0;
		if(duration >= 0)
			dialogTimer = duration / 100;
		else
			dialogTimer = -1;
		nextScreenState = nextScreen;
	}

	private void showNarrowMessage(String msg, int duration, int nextScreen, int pending)
	{
		// Wraps to 117 px for the boxes of screens 21 and 23 and sets the subState that
		// pendingState will restore.
		if(msg == null || msg == "")
		{
			screenState = nextScreen;
			return;
		}
		wrapText(msg, 117);
		scrollOffset = 0;
		if(duration >= 0)
			dialogTimer = duration / 100;
		else
			dialogTimer = -1;
		nextScreenState = nextScreen;
		pendingState = pending;
	}

	private void handleInput()
	{
		// Acts on keyAction for the current screenState once per frame; screen 20 goes to
		// handleMapInput.
		switch(screenState)
		{
		case 2:
		case 10:
			// Up and down return without clearing keyAction, so a held key moves the pointer once
			// per 100 ms frame, wrapping at both ends.
			if(keyAction == 1)
			{
				menuIndex--;
				if(menuIndex < 0)
					menuIndex = menuCount - 1;
				return;
			}
			if(keyAction == 2)
			{
				menuIndex++;
				if(menuIndex > menuCount - 1)
					menuIndex = 0;
				return;
			}
			// Only fire and the left soft key go on to pick an item; the right soft key closes the
			// pause menu back to the map.
			if(keyAction != 6 && keyAction != 5)
			{
				if(keyAction == 7 && screenState == 10)
				{
					screenState = 20;
					subState = 0;
					keyAction = 0;
				}
				return;
			}
			if(screenState == 2)
			{
				switch(menuIndex)
				{
				// Item 0 opens the difficulty list; nextScreenState 2 lets its back key return
				// here.
				case 0:
					nextScreenState = 2;
					screenState = 5;
					menuCount = difficultyNames.length;
					break;

				case 1:
					// A successful load clears the battle grid, opens the city view and recomputes
					// income; a failed one shows a 3 s message over the menu and returns to screen
					// 2.
					if(loadGame())
					{
						initBattle();
						screenState = 20;
						subState = 0;
						gameLoaded = true;
						advanceTurn(0);
					} else
					{
						screenState = 25;
						showMessage("\u6ca1\u6709\u8fdb\u5ea6", 3000, 2, 0);
					}
					break;

				// Toggles music and builds or releases the player.
				case 2:
					musicOn = !musicOn;
					setMusic(musicOn);
					break;

				case 3:
					nextScreenState = 2;
					screenState = 3;
					// The text is wrapped to 131 px, the screen width minus 45.
					wrapText("\u6e38\u620f\u7b80\u4ecb\uff1a\u7f6a\u6076\u7684\u57ce\u5821\u4e2d\uff0c\u5239\u90a3\u95f4\u6740\u6c14\u817e\u817e\uff0c\u7b49\u5f85\u9ece\u6c11\u767e\u59d3\u7684\u662f\u4e00\u573a\u53f2\u65e0\u524d\u4f8b\u7684\u706d\u9876\u4e4b\u707e\u3002\n\u6e38\u620f\u89c4\u5219\uff1a\u76f8\u5173\u6761\u4ef6\u6ee1\u8db3\u540e\u624d\u5efa\u9020\u6216\u5347\u7ea7\u5efa\u7b51\u7269\uff0c\u6e38\u620f\u4e2d\u6253\u8d25\u5730\u56fe\u4e2d\u6240\u6709\u654c\u4eba\u624d\u80fd\u53d6\u5f97\u6700\u7ec8\u7684\u80dc\u5229\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\u6e38\u620f\u4e3b\u9875\u9762\u4e2d\u65b9\u5411\u952e\u548c\u6570\u5b572\u30014\u30016\u30018\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u4e2d\u95f4\u786e\u5b9a\u952e\u547c\u51fa\u6e38\u620f\u9009\u9879\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a\u64cd\u4f5c\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u64cd\u4f5c\u3002\u6e38\u620f\u4e3b\u9875\u9762\u53f3\u8f6f\u952e\u5f39\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u7ed3\u675f\u56de\u5408\uff1b\u6218\u6597\u4e2d\uff0c\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u548c\u9009\u62e9\u654c\u4eba\uff0c\u6309\u4e2d\u95f4\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb\u3002\u58eb\u5175\u5206\u4e3a\u8fdc\u7a0b\u90e8\u961f\u548c\u8fd1\u6218\u90e8\u961f\uff0c\u8fd1\u6218\u90e8\u961f\u9700\u8981\u79fb\u52a8\u5230\u654c\u4eba\u8fd1\u524d\u624d\u80fd\u653b\u51fb\u5230\u654c\u4eba\uff0c\u4e14\u6bcf\u6b21\u6309\u5175\u79cd\u4e0d\u540c\u53ef\u4ee5\u79fb\u52a8\u4e00\u6216\u4e24\u6b65,\u9ec4\u8272\u65b9\u6846\u4e3a\u63a7\u5236\u7684\u90e8\u961f,\u7eff\u8272\u65b9\u6846\u4e3a\u79fb\u52a8\u8303\u56f4\uff0c\u7ea2\u8272\u65b9\u6846\u9009\u62e9\u653b\u51fb\u654c\u4eba\u3002\n", offsetX + 176 - 45);
					break;

				case 4:
					nextScreenState = 2;
					screenState = 4;
					wrapText("\u5ba2\u670d\u7535\u8bdd:\n(010)55501234\n\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@support.example\n", offsetX + 176 - 45);
					break;

				case 5:
					exitGame();
					break;
				}
			} else
			if(screenState == 10)
			{
				switch(menuIndex)
				{
				case 0:
					screenState = 20;
					subState = 0;
					break;

				case 1:
					// The result message stays 3 s over the pause menu, then returns to screen 10.
					screenState = 25;
					if(saveGame())
						showMessage("\u4fdd\u5b58\u6210\u529f", 3000, 10, 0);
					else
						showMessage("\u4fdd\u5b58\u5931\u8d25", 3000, 10, 0);
					break;

				case 2:
					if(loadGame())
					{
						initBattle();
						screenState = 20;
						subState = 0;
						gameLoaded = true;
						advanceTurn(0);
					} else
					{
						screenState = 25;
						showMessage("\u6ca1\u6709\u8fdb\u5ea6", 3000, 10, 0);
					}
					break;

				case 3:
					musicOn = !musicOn;
					setMusic(musicOn);
					break;

				case 4:
					nextScreenState = 20;
					screenState = 3;
					scrollOffset = 0;
					wrapText("\u6e38\u620f\u7b80\u4ecb\uff1a\u7f6a\u6076\u7684\u57ce\u5821\u4e2d\uff0c\u5239\u90a3\u95f4\u6740\u6c14\u817e\u817e\uff0c\u7b49\u5f85\u9ece\u6c11\u767e\u59d3\u7684\u662f\u4e00\u573a\u53f2\u65e0\u524d\u4f8b\u7684\u706d\u9876\u4e4b\u707e\u3002\n\u6e38\u620f\u89c4\u5219\uff1a\u76f8\u5173\u6761\u4ef6\u6ee1\u8db3\u540e\u624d\u5efa\u9020\u6216\u5347\u7ea7\u5efa\u7b51\u7269\uff0c\u6e38\u620f\u4e2d\u6253\u8d25\u5730\u56fe\u4e2d\u6240\u6709\u654c\u4eba\u624d\u80fd\u53d6\u5f97\u6700\u7ec8\u7684\u80dc\u5229\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\u6e38\u620f\u4e3b\u9875\u9762\u4e2d\u65b9\u5411\u952e\u548c\u6570\u5b572\u30014\u30016\u30018\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u4e2d\u95f4\u786e\u5b9a\u952e\u547c\u51fa\u6e38\u620f\u9009\u9879\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a\u64cd\u4f5c\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u64cd\u4f5c\u3002\u6e38\u620f\u4e3b\u9875\u9762\u53f3\u8f6f\u952e\u5f39\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u7ed3\u675f\u56de\u5408\uff1b\u6218\u6597\u4e2d\uff0c\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u548c\u9009\u62e9\u654c\u4eba\uff0c\u6309\u4e2d\u95f4\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb\u3002\u58eb\u5175\u5206\u4e3a\u8fdc\u7a0b\u90e8\u961f\u548c\u8fd1\u6218\u90e8\u961f\uff0c\u8fd1\u6218\u90e8\u961f\u9700\u8981\u79fb\u52a8\u5230\u654c\u4eba\u8fd1\u524d\u624d\u80fd\u653b\u51fb\u5230\u654c\u4eba\uff0c\u4e14\u6bcf\u6b21\u6309\u5175\u79cd\u4e0d\u540c\u53ef\u4ee5\u79fb\u52a8\u4e00\u6216\u4e24\u6b65,\u9ec4\u8272\u65b9\u6846\u4e3a\u63a7\u5236\u7684\u90e8\u961f,\u7eff\u8272\u65b9\u6846\u4e3a\u79fb\u52a8\u8303\u56f4\uff0c\u7ea2\u8272\u65b9\u6846\u9009\u62e9\u653b\u51fb\u654c\u4eba\u3002\n", offsetX + 176 - 45);
					menuCount = pauseMenuItems.length;
					menuIndex = 0;
					break;

				case 5:
					nextScreenState = 20;
					screenState = 4;
					scrollOffset = 0;
					wrapText("\u5ba2\u670d\u7535\u8bdd:\n(010)55501234\n\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@support.example\n", offsetX + 176 - 45);
					menuCount = pauseMenuItems.length;
					menuIndex = 0;
					break;

				// Ends the campaign without saving and returns to the main menu.
				case 6:
					screenState = 2;
					subState = 0;
					gameLoaded = false;
					keyAction = 0;
					menuCount = mainMenuItems.length;
					menuIndex = 0;
					break;
				}
			}
			// Clearing keyAction makes a held confirm pick only once.
			keyAction = 0;
			return;

		case 3:
		case 4:
			// The right soft key leaves the page for the pause menu while a campaign runs, else
			// for the main menu.
			if(keyAction == 7)
			{
				screenState = !gameLoaded ? 2 : 10;
				keyAction = 0;
				scrollOffset = 0;
				menuCount = !gameLoaded ? mainMenuItems.length : pauseMenuItems.length;
				menuIndex = 0;
				return;
			}
			// Only page 3 scrolls, and its index stays within 0 to 32.
			if(keyAction == 1)
			{
				if(screenState == 3)
				{
					scrollOffset--;
					if(scrollOffset <= 0)
						scrollOffset = 0;
				}
			} else
			if(keyAction == 2)
			{
				if(scrollOffset + 1 >= 0 && screenState == 3)
				{
					scrollOffset++;
					if(scrollOffset >= 32)
						scrollOffset = 32;
				}
			}
			break;

		case 5:
			if(keyAction == 6 || keyAction == 5)
			{
				// A new campaign is set up while the intro plays, at the confirmed difficulty.
				difficulty = menuIndex;
				screenState = 6;
				nextScreenState = 5;
				wrapText("\u539f\u672c\u5bc2\u9759\u3001\u53e4\u8001\u7684\u57ce\u5821\u4e2d\uff0c\u5239\u90a3\u95f4\u785d\u70df\u5f25\u6f2b\uff0c\u751f\u7075\u6d82\u70ad\uff0c\u9b3c\u77f3\u6a2a\u751f\uff01\u5e1d\u738b\u585e\u6069\u66b4\u5b7d\u6210\u6027\uff0c\u6700\u7ec8\u5bfc\u81f4\u4ed6\u9677\u4e8e\u4f17\u5224\u4eb2\u79bb\uff0c \u5f52\u4e4b\u8005\u56db\u5341\u4f59\u56fd\u3002\u6840\u6076\u65e5\u66b4\uff0c\u6c11\u4e0d\u804a\u751f\uff01\u8fd9\u65f6\u5728\u897f\u65b9\uff0c\u4e00\u4e2a\u65b0\u7684\u56fd\u5bb6\uff0c\u6b63\u6084\u7136\u800c\u8d77\uff0c\u800c\u7b49\u5f85\u585e\u6069\u7684\u5c06\u662f\u4eba\u6027\u706d\u7edd\u7684\u4ee3\u4ef7\uff0c\u9274\u4e8e\u5e1d\u738b\u60e8\u65e0\u4eba\u9053\u7684\u66b4\u5b7d\u6240\u4e3a\uff0c\u52a0\u901f\u4e86\u4ed6\u8fd9\u4e07\u5e74\u6c5f\u5c71\u7684\u5f7b\u5e95\u5d29\u6e83\u3002", 130);
				scrollOffset = 0;
				resetGame();
				initBattle();
				keyAction = 0;
				return;
			}
			// Back goes to nextScreenState, the main menu that opened this list.
			if(keyAction == 7)
			{
				screenState = nextScreenState;
				menuIndex = 0;
				menuCount = mainMenuItems.length;
				scrollOffset = 0;
				keyAction = 0;
				return;
			}
			// Moving the pointer also sets difficulty, so the shown row is the one used.
			if(keyAction == 1)
			{
				menuIndex--;
				if(menuIndex < 0)
					menuIndex = menuCount - 1;
				difficulty = menuIndex;
				return;
			}
			if(keyAction == 2)
			{
				menuIndex++;
				if(menuIndex > menuCount - 1)
					menuIndex = 0;
				difficulty = menuIndex;
				return;
			}
			break;

		case 6:
			// The right soft key skips the intro; down adds 3 px per frame and ends it once
			// scrollOffset - 90 reaches the text height.
			if(keyAction == 7)
			{
				screenState = 20;
				gameLoaded = true;
				subState = 0;
				keyAction = 0;
				return;
			}
			if(keyAction == 2)
			{
				scrollOffset += 3;
				if(scrollOffset - 90 >= messageLines.size() * (lineHeight + 1))
				{
					screenState = 20;
					gameLoaded = true;
					subState = 0;
					frameDelay = 1;
					scrollOffset = 0;
				}
			}
			break;

		case 20:
			handleMapInput();
			break;

		case 21:
			// Confirming the end of the day runs advanceTurn(1) and shows a 3 s report of income
			// and stock. income is the value advanceTurn(0) last stored, and that runs after every
			// upgrade and load, so it matches the gold just added.
			if(keyAction == 6 || keyAction == 5)
			{
				advanceTurn(1);
				screenState = 22;
				showDialog("\u5f53\u5929\u589e\u52a0 " + income + " G\n" + uiLabels[12] + unitNames[0] + stockpile[0] + ",\n" + uiLabels[12] + unitNames[1] + stockpile[1] + ",\n" + uiLabels[12] + unitNames[2] + stockpile[2] + ",\n" + uiLabels[12] + unitNames[3] + stockpile[3] + ",\n" + uiLabels[12] + unitNames[4] + stockpile[4] + "\u3002\n", 3000, 20);
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				// The right soft key cancels and goes back without ending the day.
				dialogTimer = -1;
				screenState = nextScreenState;
				keyAction = 0;
			}
			break;

		case 22:
			// Any confirm or back key closes the report early.
			if(keyAction == 6 || keyAction == 5 || keyAction == 7)
			{
				dialogTimer = -1;
				screenState = nextScreenState;
				keyAction = 0;
			}
			break;

		case 23:
		case 24:
		case 25:
			// Closing these dialogs early also restores subState from pendingState.
			if(keyAction == 6 || keyAction == 5 || keyAction == 7)
			{
				dialogTimer = -1;
				screenState = nextScreenState;
				subState = pendingState;
				keyAction = 0;
			}
			break;
		}
	}

	private void handleMapInput()
	{
		// Handles keys for the sub-screens of screen 20; most branches clear keyAction so one
		// press acts once, and battle states other than 21 and 23 ignore keys.
		switch(subState)
		{
		case 0:
			// Up or left goes to the previous spot and down or right to the next, wrapping over 0
			// to 2; these branches keep keyAction set, so holding a key keeps cycling.
			if(keyAction == 1 || keyAction == 3)
			{
				mapSelect--;
				if(mapSelect < 0)
					mapSelect = 2;
			} else
			if(keyAction == 2 || keyAction == 4)
			{
				mapSelect++;
				if(mapSelect > 2)
					mapSelect = 0;
			} else
			if(keyAction == 5)
			{
				// Spot 0 opens the commands and is blocked after a daily action; spots 1 and 2
				// open the skills and the buildings and are blocked after a daily upgrade; a block
				// shows a 2 s message on screen 23.
				switch(mapSelect)
				{
				case 0:
					if(actionTaken == 1)
					{
						screenState = 23;
						showNarrowMessage("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", 2000, 20, 0);
					} else
					{
						subState = 1;
						menuIndex = 0;
						menuCount = exploreOptions.length;
					}
					break;

				case 1:
					if(upgradeDone == 1)
					{
						screenState = 23;
						showNarrowMessage("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", 2000, 20, 0);
					} else
					{
						subState = 3;
						menuIndex = 0;
						menuCount = skillNames.length;
					}
					break;

				case 2:
					if(upgradeDone == 1)
					{
						screenState = 23;
						showNarrowMessage("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", 2000, 20, 0);
					} else
					{
						subState = 2;
						menuIndex = 0;
						// Eight rows: the three town buildings, then the five unit buildings.
						menuCount = cityLevels.length + buildingLevels.length;
					}
					break;
				}
				keyAction = 0;
			} else
			if(keyAction == 6)
			{
				// The left soft key asks on screen 21 whether to end the day; pendingState keeps
				// subState 0.
				screenState = 21;
				showNarrowMessage("\u662f\u5426\u7ed3\u675f\u56de\u5408\uff1f", 3000, 20, subState);
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				// The right soft key opens the pause menu.
				screenState = 10;
				menuCount = pauseMenuItems.length;
				menuIndex = 0;
				keyAction = 0;
			}
			break;

		case 1:
		case 2:
		case 3:
		case 7:
			// Shared list navigation for the command, building, skill and unit lists.
			if(keyAction == 1)
			{
				menuIndex--;
				if(menuIndex < 0)
					menuIndex = menuCount - 1;
				keyAction = 0;
				return;
			}
			if(keyAction == 2)
			{
				menuIndex++;
				if(menuIndex > menuCount - 1)
					menuIndex = 0;
				keyAction = 0;
				return;
			}
			if(keyAction == 6 || keyAction == 5)
			{
				if(subState == 1)
				{
					// Both grid commands start the grid cursor at 0, 0; explore uses subState 4
					// and attack subState 9.
					if(menuIndex == 0)
					{
						selectedX = 0;
						selectedY = 0;
						subState = 4;
						exploreMode = true;
					} else
					if(menuIndex == 1)
					{
						selectedX = 0;
						selectedY = 0;
						subState = 9;
						exploreMode = false;
					} else
					if(menuIndex == 2)
					{
						subState = 7;
						menuIndex = 0;
						menuCount = unitNames.length;
					}
				} else
				if(subState == 2)
				{
					// message becomes the name in the building's current level column, which the
					// detail page compares to pick the cost; unit buildings cap the column at 1.
					if(menuIndex >= 0 && menuIndex <= 2)
					{
						if(menuIndex == 2 && cityLevels[menuIndex] == 2)
							message = buildingNames[2][2];
						else
							message = buildingNames[menuIndex][cityLevels[menuIndex]];
					} else
					{
						message = advancedBuildingNames[menuIndex - 3][buildingLevels[menuIndex - 3] < 2 ? buildingLevels[menuIndex - 3] : 1];
					}
					// The detail page opens only below the top level: 3 for the first two town
					// buildings, 2 for the others.
					if((menuIndex == 0 || menuIndex == 1) && cityLevels[menuIndex] != 3 || menuIndex == 2 && cityLevels[menuIndex] != 2 || menuIndex > 2 && buildingLevels[menuIndex - 3] != 2)
					{
						subState = 6;
						stepCount = 0;
					}
				} else
				if(subState == 3)
				{
					// The detail page opens only for a skill not yet bought.
					if(techUnlocked[menuIndex] != 1)
					{
						subState = 5;
						menuCount = techUnlocked.length;
					}
				} else
				if(subState == 7)
				{
					// Recruiting needs that type's building at level 1 or more; otherwise a 2 s
					// message shows.
					if(buildingLevels[menuIndex] == 0)
					{
						screenState = 23;
						showNarrowMessage("\u7ea7\u522b\u4e0d\u591f\uff0c\u8bf7\u5148\u5347\u7ea7\uff01", 2000, 20, 0);
						keyAction = 0;
					} else
					{
						subState = 8;
						stepCount = 0;
					}
				}
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				// The right soft key returns to the city view.
				subState = 0;
				menuIndex = 0;
				keyAction = 0;
			}
			break;

		case 4:
		case 9:
			// Up and down change selectedY and left and right selectedX.
			if(keyAction == 1)
			{
				selectedY--;
				if(selectedY < 0)
					selectedY = 5;
			} else
			if(keyAction == 2)
			{
				selectedY++;
				if(selectedY > 5)
					selectedY = 0;
			} else
			if(keyAction == 3)
			{
				selectedX--;
				if(selectedX < 0)
					selectedX = 5;
			} else
			if(keyAction == 4)
			{
				selectedX++;
				if(selectedX > 5)
					selectedX = 0;
			} else
			if(keyAction == 6 || keyAction == 5)
			{
				if(subState == 4)
				{
					screenState = 23;
					// An unexplored tile becomes explored and one of nine events is rolled; events
					// 0 to 5 change gold and 6 to 8 bring a roaming army.
					if(terrainGrid[selectedX][selectedY] == 0)
					{
						actionTaken = 1;
						terrainGrid[selectedX][selectedY] = 1;
						stepCount = randomInt(eventMessages.length);
						if(stepCount <= 5)
						{
							showNarrowMessage(eventMessages[stepCount], 3000, 20, 0);
							switch(stepCount)
							{
							case 0:
								gold += 2000;
								break;

							case 1:
								gold += 1000;
								break;

							case 2:
								gold += 1500;
								break;

							case 3:
								gold -= 1000;
								break;

							case 4:
								gold -= 2000;
								break;

							case 5:
								gold += 4000;
								break;
							}
							// Gold is kept within 0 to 99999 after the change.
							if(gold <= 0)
								gold = 0;
							else
							if(gold > 99999)
								gold = 99999;
						} else
						{
							// Army size grows with the month; in month 2 type 0 has 12 to 16, type
							// 1 has 6 to 10 and type 2 has 2 to 4.
							if(month == 1)
							{
								enemyCounts[0] = randomInt(5) + 6;
								enemyCounts[1] = randomInt(3) + 2;
								enemyCounts[2] = 0;
								enemyCounts[3] = 0;
							} else
							if(month == 2)
							{
								enemyCounts[0] = randomInt(5) + 12;
								enemyCounts[1] = randomInt(5) + 6;
								enemyCounts[2] = randomInt(3) + 2;
								enemyCounts[3] = 0;
							} else
							if(month == 3)
							{
								enemyCounts[0] = randomInt(5) + 24;
								enemyCounts[1] = randomInt(5) + 12;
								enemyCounts[2] = randomInt(5) + 6;
								enemyCounts[3] = randomInt(3) + 2;
							} else
							if(month >= 4)
							{
								enemyCounts[0] = randomInt(5) + 48;
								enemyCounts[1] = randomInt(5) + 24;
								enemyCounts[2] = randomInt(5) + 12;
								enemyCounts[3] = randomInt(5) + 6;
							}
							enemyCounts[4] = 0;
							// With fewer than twice the enemy head count, the message leads into
							// battle (pending subState 20, keeping these counts because
							// exploreMode is set); with more than three times, the enemies join
							// the player's counts; otherwise only a message shows. 20 soldiers
							// against 9 enemies take the last branch.
							int soldierTotal = soldierCounts[0] + soldierCounts[1] + soldierCounts[2] + soldierCounts[3] + soldierCounts[4];
							int enemyTotal = enemyCounts[0] + enemyCounts[1] + enemyCounts[2] + enemyCounts[3] + enemyCounts[4];
							if(soldierTotal < enemyTotal * 2)
								showNarrowMessage(eventMessages[8], 3000, 20, 20);
							else
							if(soldierTotal > enemyTotal * 3)
							{
								showNarrowMessage(eventMessages[7], 3000, 20, 0);
								for(loopIndex = 0; loopIndex < soldierCounts.length;)
								{
									soldierCounts[loopIndex] += enemyCounts[loopIndex];
									loopIndex++;
								}

							} else
							{
								showNarrowMessage(eventMessages[6], 3000, 20, 0);
							}
						}
					} else
					if(terrainGrid[selectedX][selectedY] == -1)
					{
						// A hidden base becomes a found base that the attack command can pick.
						actionTaken = 1;
						terrainGrid[selectedX][selectedY] = 2;
						showNarrowMessage("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01", 3000, 20, 0);
					} else
					{
						// An already explored tile uses no daily action, and the message returns
						// to the grid.
						showNarrowMessage("\u6b64\u5730\u5df2\u88ab\u63a2\u7d22\u8fc7\u4e86\uff01", 3000, 20, subState);
					}
				} else
				if(terrainGrid[selectedX][selectedY] <= 0)
				{
					// In attack mode, tiles not yet explored or holding a still hidden base are
					// refused.
					screenState = 23;
					showNarrowMessage("\u6b64\u5904\u8fd8\u6ca1\u6709\u88ab\u63a2\u7d22\uff01", 3000, 20, subState);
				} else
				if(terrainGrid[selectedX][selectedY] == 2)
				{
					// Attacking a found base needs at least one soldier; the tile is marked 20 so
					// it cannot be attacked twice, and updateState sets up the battle for subState
					// 20 in this same frame.
					if(soldierCounts[0] <= 0 && soldierCounts[1] <= 0 && soldierCounts[2] <= 0 && soldierCounts[3] <= 0 && soldierCounts[4] <= 0)
					{
						screenState = 23;
						showNarrowMessage("\u65e0\u5175\u653b\u6253\uff01", 3000, 20, 0);
					} else
					{
						subState = 20;
						terrainGrid[selectedX][selectedY] = 20;
						actionTaken = 1;
					}
				} else
				if(terrainGrid[selectedX][selectedY] == 20)
				{
					screenState = 23;
					showNarrowMessage("\u6b64\u5904\u5df2\u7ecf\u653b\u6253\u5b8c\u6bd5\uff01", 3000, 20, subState);
				} else
				{
					screenState = 23;
					showNarrowMessage("\u6b64\u5904\u6ca1\u6709\u53d1\u73b0\u654c\u4eba\uff01", 3000, 20, subState);
				}
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				// The right soft key goes back to the command list.
				subState = 1;
				keyAction = 0;
			}
			break;

		case 5:
			if(keyAction == 6 || keyAction == 5)
			{
				screenState = 23;
				// Skills 0 and 1 need only gold; 2 needs skill 0, 3 needs 2 and 4 needs 3. A
				// purchase takes the gold, recomputes income and uses the day's upgrade.
				if(techUnlocked[menuIndex] != 1)
				{
					if(gold >= techCosts[menuIndex])
					{
						if(menuIndex == 0 || menuIndex == 1)
						{
							techUnlocked[menuIndex] = 1;
							gold -= techCosts[menuIndex];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(menuIndex == 2 && techUnlocked[0] == 1)
						{
							techUnlocked[menuIndex] = 1;
							gold -= techCosts[menuIndex];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if((menuIndex == 3 || menuIndex == 4) && techUnlocked[menuIndex - 1] == 1)
						{
							techUnlocked[menuIndex] = 1;
							gold -= techCosts[menuIndex];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					{
						showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
					}
				} else
				{
					showNarrowMessage("\u6b64\u9879\u5df2\u5347\u7ea7\u5b8c\u6bd5\uff01", 2000, 20, 0);
				}
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				subState = 3;
				menuIndex = 0;
				keyAction = 0;
			}
			break;

		case 6:
			if(keyAction == 6 || keyAction == 5)
			{
				screenState = 23;
				// Checks run in order: already at the top level, then gold against the cost for
				// the current level, then each building's requirements.
				if((menuIndex == 0 || menuIndex == 1) && cityLevels[menuIndex] >= 3 || menuIndex == 2 && cityLevels[2] >= 2 || menuIndex >= 3 && menuIndex <= menuCount - 1 && buildingLevels[menuIndex - 3] >= 2)
				{
					showNarrowMessage("\u6b64\u9879\u5df2\u5347\u7ea7\u5b8c\u6bd5\uff01", 2000, 20, 0);
				} else
				if((menuIndex >= 0 && menuIndex <= 2 && gold < upgradeCosts[menuIndex][cityLevels[menuIndex]]) || menuIndex >= 3 && menuIndex <= 7 && gold < advancedCosts[menuIndex - 3][buildingLevels[menuIndex - 3]])
				{
					showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
				} else
				{
					// Town building 0 needs building 2 at level 1 or more to reach level 2, and
					// building 1 at level 2 or more to reach level 3.
					if(menuIndex == 0)
					{
						if(cityLevels[menuIndex] == 1 && cityLevels[2] >= 1)
						{
							cityLevels[menuIndex] = 2;
							gold -= upgradeCosts[menuIndex][1];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(cityLevels[menuIndex] == 2 && cityLevels[1] >= 2)
						{
							cityLevels[menuIndex] = 3;
							gold -= upgradeCosts[menuIndex][2];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					if(menuIndex == 1)
					{
						// Town building 1 needs building 0 at level 2 or more to reach level 2;
						// level 3 needs nothing further.
						if(cityLevels[menuIndex] == 1 && cityLevels[0] >= 2)
						{
							cityLevels[menuIndex] = 2;
							gold -= upgradeCosts[menuIndex][1];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(cityLevels[menuIndex] == 2)
						{
							cityLevels[menuIndex] = 3;
							gold -= upgradeCosts[menuIndex][2];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					if(menuIndex == 2)
					{
						// Town building 2 needs nothing for level 1, and both other town buildings
						// at level 3 for level 2.
						if(cityLevels[menuIndex] == 0)
						{
							cityLevels[menuIndex] = 1;
							gold -= upgradeCosts[menuIndex][0];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(cityLevels[menuIndex] == 1 && cityLevels[0] >= 3 && cityLevels[1] >= 3)
						{
							cityLevels[menuIndex] = 2;
							gold -= upgradeCosts[menuIndex][1];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					if(menuIndex == 3 || menuIndex == 4)
					{
						// The buildings of types 0 and 1 need nothing for level 1 and the skill of
						// the same index for level 2.
						if(buildingLevels[menuIndex - 3] == 0)
						{
							buildingLevels[menuIndex - 3] = 1;
							gold -= advancedCosts[menuIndex - 3][0];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(buildingLevels[menuIndex - 3] == 1 && techUnlocked[menuIndex - 3] >= 1)
						{
							buildingLevels[menuIndex - 3] = 2;
							gold -= advancedCosts[menuIndex - 3][1];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					if(menuIndex == 5)
					{
						// Type 2's building needs types 0 and 1 built for level 1, and type 1 at
						// level 2 plus skill 2 for level 2.
						if(buildingLevels[menuIndex - 3] == 0 && buildingLevels[0] >= 1 && buildingLevels[1] >= 1)
						{
							buildingLevels[menuIndex - 3] = 1;
							gold -= advancedCosts[menuIndex - 3][0];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(buildingLevels[menuIndex - 3] == 1 && buildingLevels[1] >= 2 && techUnlocked[menuIndex - 3] >= 1)
						{
							buildingLevels[menuIndex - 3] = 2;
							gold -= advancedCosts[menuIndex - 3][1];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					if(menuIndex == 6)
					{
						// Type 3's building needs type 2 built for level 1 and skill 3 for level
						// 2.
						if(buildingLevels[menuIndex - 3] == 0 && buildingLevels[2] >= 1)
						{
							buildingLevels[menuIndex - 3] = 1;
							gold -= advancedCosts[menuIndex - 3][0];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						if(buildingLevels[menuIndex - 3] == 1 && techUnlocked[menuIndex - 3] >= 1)
						{
							buildingLevels[menuIndex - 3] = 2;
							gold -= advancedCosts[menuIndex - 3][1];
							showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
							advanceTurn(0);
							upgradeDone = 1;
						} else
						{
							showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
						}
					} else
					if(buildingLevels[menuIndex - 3] == 0 && buildingLevels[3] >= 1)
					{
						// Type 4's building needs type 3 built for level 1, and type 3 at level 2
						// plus skill 4 for level 2.
						buildingLevels[menuIndex - 3] = 1;
						gold -= advancedCosts[menuIndex - 3][0];
						showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
						advanceTurn(0);
						upgradeDone = 1;
					} else
					if(buildingLevels[menuIndex - 3] == 1 && buildingLevels[3] == 2 && techUnlocked[menuIndex - 3] >= 1)
					{
						buildingLevels[menuIndex - 3] = 2;
						gold -= advancedCosts[menuIndex - 3][1];
						showNarrowMessage("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
						advanceTurn(0);
						upgradeDone = 1;
					} else
					{
						showNarrowMessage("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
					}
				}
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				subState = 2;
				menuIndex = 0;
				keyAction = 0;
			}
			break;

		case 8:
			// stepCount is the number queued. Left refunds one unit's price; right buys one while
			// gold covers the price and stock remains, so with recruitCosts[2][1] = 110 queuing
			// three spends 330.
			if(keyAction == 3 && stepCount > 0)
			{
				stepCount--;
				gold += recruitCosts[menuIndex][buildingLevels[menuIndex] - 1];
			} else
			if(keyAction == 4 && gold >= recruitCosts[menuIndex][buildingLevels[menuIndex] - 1] && stockpile[menuIndex] - stepCount > 0)
			{
				stepCount++;
				gold -= recruitCosts[menuIndex][buildingLevels[menuIndex] - 1];
			} else
			if(keyAction == 5 || keyAction == 6)
			{
				// Confirming with nothing queued goes back to the unit list; otherwise the queued
				// units move from stock to soldiers and the day's action is used.
				if(stepCount == 0)
				{
					subState = 7;
				} else
				{
					subState = 0;
					menuCount = unitNames.length;
					soldierCounts[menuIndex] += stepCount;
					stockpile[menuIndex] -= stepCount;
					actionTaken = 1;
				}
				keyAction = 0;
			} else
			if(keyAction == 7)
			{
				// The right soft key refunds everything queued, three at 110 giving back 330.
				gold += stepCount * recruitCosts[menuIndex][buildingLevels[menuIndex] - 1];
				subState = 7;
				keyAction = 0;
			}
			break;

		case 21:
		case 23:
			// Battle cursor over the 5 by 5 grid, wrapping.
			if(keyAction == 1)
			{
				cursorY--;
				if(cursorY < 0)
					cursorY = 4;
			} else
			if(keyAction == 2)
			{
				cursorY++;
				if(cursorY > 4)
					cursorY = 0;
			} else
			if(keyAction == 3)
			{
				cursorX--;
				if(cursorX < 0)
					cursorX = 4;
			} else
			if(keyAction == 4)
			{
				cursorX++;
				if(cursorX > 4)
					cursorX = 0;
			} else
			if(keyAction == 6 || keyAction == 5)
			{
				// Confirming on the acting soldier's own cell does nothing.
				if(cursorX == selectedX && cursorY == selectedY)
					break;
				stepCount = 0;
				animTick = 0;
				// In the move phase the cursor must be on an empty cell: type 0 moves one cell and
				// types 3 and 4 up to two; other types do not move here.
				if(subState == 21)
				{
					if(cursorX == selectedX && cursorY == selectedY)
					{
						if(selectedX > 0 && battleMap[selectedX - 1][selectedY] >= 5 || selectedX < 4 && battleMap[selectedX + 1][selectedY] >= 5 || selectedY > 0 && battleMap[selectedX][selectedY - 1] >= 5 || selectedY < 4 && battleMap[selectedX][selectedY + 1] >= 5 || battleMap[enemyX][enemyY] == 6 || battleMap[enemyX][enemyY] == 7)
							subState = 26;
						else
							subState = 25;
					} else
					if(battleMap[cursorX][cursorY] < 0)
					{
						if(battleMap[selectedX][selectedY] == 0 && Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) <= 1)
							subState = 22;
						else
						if((battleMap[selectedX][selectedY] == 3 || battleMap[selectedX][selectedY] == 4) && Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) <= 2)
						{
							if(Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) == 1)
								subState = 22;
							else
							if(Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) == 2)
							{
								// A straight two-cell move needs the middle cell empty; a diagonal
								// one needs either corner cell empty.
								if(cursorX == selectedX && cursorY > selectedY && battleMap[selectedX][selectedY + 1] < 0 || cursorX == selectedX && cursorY < selectedY && battleMap[selectedX][selectedY - 1] < 0 || cursorY == selectedY && cursorX > selectedX && battleMap[selectedX + 1][selectedY] < 0 || cursorY == selectedY && cursorX < selectedX && battleMap[selectedX - 1][selectedY] < 0)
									subState = 22;
								else
								if((battleMap[cursorX][selectedY] < 0 || battleMap[selectedX][cursorY] < 0) && (cursorX == selectedX - 1 && cursorY == selectedY - 1 || cursorX == selectedX - 1 && cursorY == selectedY + 1 || cursorX == selectedX + 1 && cursorY == selectedY - 1 || cursorX == selectedX + 1 && cursorY == selectedY + 1))
									subState = 22;
							}
						}
					}
				} else
				if(subState == 23)
				{
					// In the attack phase types 1 and 2 can hit any enemy cell and other types
					// only an enemy beside them; picking an empty or friendly cell shows a 2 s
					// message and returns to this phase.
					if(battleMap[selectedX][selectedY] == 1 || battleMap[selectedX][selectedY] == 2)
					{
						if(battleMap[cursorX][cursorY] >= 5)
						{
							subState = 24;
						} else
						{
							screenState = 24;
							showMessage("\u6ca1\u6709\u654c\u4eba", 2000, 20, subState);
						}
					} else
					if(cursorX == selectedX + 1 && cursorY == selectedY || cursorX == selectedX - 1 && cursorY == selectedY || cursorY == selectedY + 1 && cursorX == selectedX || cursorY == selectedY - 1 && cursorX == selectedX)
					{
						if(battleMap[cursorX][cursorY] >= 5)
						{
							subState = 24;
						} else
						{
							screenState = 24;
							showMessage("\u6ca1\u6709\u654c\u4eba", 2000, 20, subState);
						}
					}
				}
			}
			break;
		}
	}

	private void paintScreen(Graphics g)
	{
		int loopIndex;
		int innerLoopIndex;
		// Draws screen 20 for the current subState; the battle states share one grid drawing with
		// the moving, attacking or exploding unit on top.
		clearBackground(g);
		switch(subState)
		{
		// City view: background, bottom bar, status frame, calendar, gold, income, head counts,
		// buildings and the spot cursor.
		case 0:
			g.drawImage(bgImage, offsetX, offsetY, 20);
			g.drawImage(borderImage0, offsetX, (offsetY + 208) - borderImage0.getHeight(), 20);
			g.drawImage(borderImage3, (offsetX + 176) - borderImage3.getWidth() - 1, offsetY + 1, 20);
			g.setColor(1521448);
			g.drawString(statusText, ((offsetX + 176) - borderImage3.getWidth() - 1) + 40, offsetY + 1 + 18, 65);
			g.setClip(offsetX + 176 - 12, (offsetY + borderImage3.getHeight()) + 3, 8, 9);
			g.drawImage(timeImage, (offsetX + 176 - 12) - 8, offsetY + borderImage3.getHeight() + 3, 20);
			g.setClip(offsetX + 176 - 39, offsetY + borderImage3.getHeight() + 3, 8, 9);
			g.drawImage(timeImage, offsetX + 176 - 39, offsetY + borderImage3.getHeight() + 3, 20);
			g.setClip(offsetX + 10, offsetY + 200, 6, 7);
			// Draws the strip glyph 60 px in, the one after digit 9, just left of the income
			// figure.
			g.drawImage(numberImage, offsetX + 10 - 60, offsetY + 200, 20);
			drawNumber(g, day, offsetX + 176 - 24, offsetY + borderImage3.getHeight() + 3);
			drawNumber(g, month, offsetX + 176 - 51, offsetY + borderImage3.getHeight() + 3);
			// Gold and income go through drawNumber, so values up to 99999 show.
			drawNumber(g, gold, offsetX + 10, offsetY + 185);
			drawNumber(g, income, offsetX + 10 + 6, offsetY + 200);
			for(loopIndex = 0; loopIndex < soldierCounts.length;)
			{
				// Counts sit under the five heads 25 px apart.
				drawNumber(g, soldierCounts[loopIndex], offsetX + 55 + 25 * loopIndex, offsetY + 208 - 8);
				loopIndex++;
			}

			for(loopIndex = 0; loopIndex < 5;)
			{
				g.setClip(offsetX + 55 + 25 * loopIndex, (offsetY + 208) - 28, 17, 17);
				// The head strip holds 17 px faces; type i is drawn 17i px left of its slot so its
				// own face falls in the clip.
				g.drawImage(headImage, (offsetX + 55 + 25 * loopIndex) - 17 * loopIndex, (offsetY + 208) - 28, 20);
				loopIndex++;
			}

			g.setClip(offsetX, offsetY, 176, 208);
			// Each building picture appears once its level is at least 1.
			if(cityLevels[2] >= 1)
				g.drawImage(buildImages[5], offsetX + 16, offsetY + 136, 20);
			if(buildingLevels[0] >= 1)
				g.drawImage(buildImages[0], offsetX + 80, offsetY + 22, 20);
			if(buildingLevels[1] >= 1)
				g.drawImage(buildImages[1], offsetX + 134, offsetY + 83, 20);
			if(buildingLevels[2] >= 1)
				g.drawImage(buildImages[2], offsetX + 114, offsetY + 108, 20);
			if(buildingLevels[3] >= 1)
				g.drawImage(buildImages[3], offsetX + 64, offsetY + 113, 20);
			if(buildingLevels[4] >= 1)
				g.drawImage(buildImages[4], offsetX + 88, offsetY + 77, 20);
			g.setClip(offsetX, 208 - borderImage0.getHeight() - 14, 14, 14);
			g.drawImage(cursorImage, offsetX, 208 - borderImage0.getHeight() - 14, 20);
			g.setClip((offsetX + 176) - 14, 208 - borderImage0.getHeight() - 14, 14, 14);
			g.drawImage(cursorImage, ((offsetX + 176) - 14) - 14, 208 - borderImage0.getHeight() - 14, 20);
			// The cursor marks one of three fixed spots by mapSelect, using the third cursor
			// frame.
			if(mapSelect == 0)
			{
				drawX = offsetX + 20;
				drawY = offsetY + 50;
			} else
			if(mapSelect == 1)
			{
				drawX = offsetX + 65;
				drawY = offsetY + 70;
			} else
			if(mapSelect == 2)
			{
				drawX = offsetX + 10;
				drawY = offsetY + 125;
			}
			g.setClip(drawX, drawY, 14, 14);
			g.drawImage(cursorImage, drawX - 28, drawY, 20);
			break;

		// Command list with rows lineHeight + 10 apart from y 52.
		case 1:
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(15138019);
			drawY = offsetY + 52;
			for(loopIndex = 0; loopIndex < exploreOptions.length;)
			{
				g.drawString(exploreOptions[loopIndex], offsetX + 176 >> 1, drawY, 17);
				loopIndex++;
				drawY += lineHeight + 10;
			}

			drawY = offsetY + 52;
			g.setClip(offsetX + 20, drawY + menuIndex * (lineHeight + 10), 14, 14);
			g.drawImage(cursorImage, (offsetX + 20) - 28, drawY + menuIndex * (lineHeight + 10), 20);
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		case 2:
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(15138019);
			drawY = offsetY + 29;
			// Town buildings show the name in their level column, capped at 2 for the first two
			// rows and at 1 for the last, with uiLabels[14] added at the top level.
			for(loopIndex = 0; loopIndex < buildingNames.length;)
			{
				if(loopIndex != buildingNames.length - 1)
				{
					if(loopIndex == 0 && cityLevels[0] == 3 || loopIndex == 1 && cityLevels[1] == 3 || loopIndex == 2 && cityLevels[2] == 2)
						message = buildingNames[loopIndex][cityLevels[loopIndex] != 3 ? cityLevels[loopIndex] : 2] + uiLabels[14];
					else
						message = buildingNames[loopIndex][cityLevels[loopIndex] != 3 ? cityLevels[loopIndex] : 2];
				} else
				if(loopIndex == 0 && cityLevels[0] == 3 || loopIndex == 1 && cityLevels[1] == 3 || loopIndex == 2 && cityLevels[2] == 2)
					message = buildingNames[loopIndex][cityLevels[loopIndex] < 2 ? cityLevels[loopIndex] : 1] + uiLabels[14];
				else
					message = buildingNames[loopIndex][cityLevels[loopIndex] < 2 ? cityLevels[loopIndex] : 1];
				g.drawString(message, offsetX + 55, drawY, 20);
				loopIndex++;
				drawY += lineHeight;
			}

			// Unit buildings show their column capped at 1 and the same suffix at level 2.
			for(loopIndex = 0; loopIndex < advancedBuildingNames.length;)
			{
				if(buildingLevels[loopIndex] == 2)
					g.drawString(advancedBuildingNames[loopIndex][buildingLevels[loopIndex] < 2 ? buildingLevels[loopIndex] : 1] + uiLabels[14], offsetX + 55, drawY, 20);
				else
					g.drawString(advancedBuildingNames[loopIndex][buildingLevels[loopIndex] < 2 ? buildingLevels[loopIndex] : 1], offsetX + 55, drawY, 20);
				loopIndex++;
				drawY += lineHeight;
			}

			drawY = offsetY + 29;
			// The pointer follows menuIndex over all eight rows, one lineHeight apart.
			g.setClip(offsetX + 35, drawY + menuIndex * lineHeight, 14, 14);
			g.drawImage(cursorImage, (offsetX + 35) - 28, drawY + menuIndex * lineHeight, 20);
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		case 3:
		case 7:
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			if(subState == 7)
			{
				g.setColor(16052493);
				g.drawString(exploreOptions[2], offsetX + 176 >> 1, offsetY + 40, 65);
			}
			g.setColor(15138019);
			// Both lists have five entries, so they start at y 208 / 4 = 52 with rows lineHeight +
			// 5 apart; bought skills get uiLabels[14].
			drawY = offsetY + 208 / (subState == 3 ? skillNames.length - 1 : unitNames.length - 1);
			for(loopIndex = 0; loopIndex < (subState == 3 ? skillNames.length : unitNames.length);)
			{
				if(subState == 3 && techUnlocked[loopIndex] == 1)
					g.drawString(skillNames[loopIndex] + uiLabels[14], offsetX + 60, drawY, 20);
				else
					g.drawString(subState == 3 ? skillNames[loopIndex] : unitNames[loopIndex], offsetX + 60, drawY, 20);
				loopIndex++;
				drawY += lineHeight + 5;
			}

			drawY = offsetY + 208 / (subState == 3 ? skillNames.length - 1 : unitNames.length - 1);
			g.setClip(offsetX + 40, drawY + menuIndex * (lineHeight + 5), 14, 14);
			g.drawImage(cursorImage, (offsetX + 40) - 28, drawY + menuIndex * (lineHeight + 5), 20);
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		case 4:
		case 9:
			// Only explored tiles (1, 2 and 20) are drawn; the rest stay black.
			for(loopIndex = 0; loopIndex < 6;)
			{
				for(innerLoopIndex = 0; innerLoopIndex < 6;)
				{
					if(terrainGrid[loopIndex][innerLoopIndex] == 1 || terrainGrid[loopIndex][innerLoopIndex] == 2 || terrainGrid[loopIndex][innerLoopIndex] == 20)
					{
						g.setClip(offsetX + loopIndex * 29, offsetY + innerLoopIndex * 34, 29, 34);
						// The clip is the tile's cell while the image stays at the screen origin,
						// so the map picture is uncovered one 29 by 34 piece at a time.
						g.drawImage(tileImage, (offsetX + loopIndex * 29) - loopIndex * 29, (offsetY + innerLoopIndex * 34) - innerLoopIndex * 34, 20);
						if(terrainGrid[loopIndex][innerLoopIndex] == 2 || terrainGrid[loopIndex][innerLoopIndex] == 20)
						{
							g.setClip(offsetX, offsetY, 176, 208);
							g.setColor(255, 0, 0);
							// Found and attacked bases get a 10 px red square.
							g.fillRect(loopIndex * 29 + 9, innerLoopIndex * 34 + 12, 10, 10);
						}
					}
					innerLoopIndex++;
				}

				loopIndex++;
			}

			g.setClip(0, 0, 176, 208);
			// The grid cursor frame sits on the cell at selectedX, selectedY.
			g.drawImage(selectImage, offsetX + selectedX * 29, offsetY + selectedY * 34, 20);
			break;

		// Skill details: name and heading, cost, and the skill needed first.
		case 5:
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(16052493);
			g.drawString(skillNames[menuIndex] + uiLabels[7], offsetX + 176 >> 1, offsetY + 30, 17);
			g.setColor(15138019);
			drawX = offsetX + 30;
			drawY = offsetY + 60;
			g.drawString(uiLabels[8] + techCosts[menuIndex], drawX, drawY, 20);
			drawY = offsetY + 80;
			if(menuIndex == 0 || menuIndex == 1)
				g.drawString(uiLabels[9] + uiLabels[10], drawX, drawY, 20);
			else
			if(menuIndex == 2)
				g.drawString(uiLabels[9] + skillNames[0], drawX, drawY, 20);
			else
			if(menuIndex == 3 || menuIndex == 4)
				g.drawString(uiLabels[9] + skillNames[menuIndex - 1], drawX, drawY, 20);
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		case 6:
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			g.setColor(16052493);
			g.drawString(message + uiLabels[7], offsetX + 176 >> 1, offsetY + 30, 17);
			g.setColor(15138019);
			drawX = offsetX + 30;
			drawY = offsetY + 60;
			// message is compared with each building name to pick the cost and the requirements to
			// list.
			if(message.equals(buildingNames[0][1]))
			{
				g.drawString(uiLabels[8] + upgradeCosts[0][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + buildingNames[2][0], drawX, drawY, 20);
			} else
			if(message.equals(buildingNames[0][2]))
			{
				g.drawString(uiLabels[8] + upgradeCosts[0][2], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + buildingNames[1][1], drawX, drawY, 20);
			} else
			if(message.equals(buildingNames[1][1]))
			{
				g.drawString(uiLabels[8] + upgradeCosts[1][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + buildingNames[0][1], drawX, drawY, 20);
			} else
			if(message.equals(buildingNames[1][2]))
			{
				g.drawString(uiLabels[8] + upgradeCosts[1][2], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + buildingNames[1][1], drawX, drawY, 20);
			} else
			if(message.equals(buildingNames[2][0]))
			{
				g.drawString(uiLabels[8] + upgradeCosts[2][0], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + uiLabels[10], drawX, drawY, 20);
			} else
			if(message.equals(buildingNames[2][1]))
			{
				g.drawString(uiLabels[8] + upgradeCosts[2][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + buildingNames[0][cityLevels[0] - 1 != 1 ? cityLevels[0] - 1 : 1], drawX, drawY, 20);
				drawX += Font.getDefaultFont().stringWidth(uiLabels[9]);
				drawY += lineHeight + 3;
				g.drawString(buildingNames[1][cityLevels[1] - 1 != 1 ? cityLevels[1] - 1 : 1], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[0][0]) || message.equals(advancedBuildingNames[1][0]))
			{
				g.drawString(uiLabels[8] + advancedCosts[message.equals(advancedBuildingNames[0][0]) ? 0 : 1][0], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + uiLabels[10], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[0][1]))
			{
				g.drawString(uiLabels[8] + advancedCosts[0][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + skillNames[0], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[1][1]))
			{
				g.drawString(uiLabels[8] + advancedCosts[1][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + skillNames[1], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[2][0]))
			{
				g.drawString(uiLabels[8] + advancedCosts[2][0], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + advancedBuildingNames[0][0], drawX, drawY, 20);
				drawX += Font.getDefaultFont().stringWidth(uiLabels[9]);
				drawY += lineHeight + 3;
				g.drawString(advancedBuildingNames[1][0], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[2][1]))
			{
				g.drawString(uiLabels[8] + advancedCosts[2][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + advancedBuildingNames[1][1], drawX, drawY, 20);
				drawX += Font.getDefaultFont().stringWidth(uiLabels[9]);
				drawY += lineHeight + 3;
				g.drawString(skillNames[2], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[3][0]))
			{
				g.drawString(uiLabels[8] + advancedCosts[3][0], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + advancedBuildingNames[2][0], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[3][1]))
			{
				g.drawString(uiLabels[8] + advancedCosts[3][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + skillNames[3], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[4][0]))
			{
				g.drawString(uiLabels[8] + advancedCosts[4][0], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + advancedBuildingNames[3][0], drawX, drawY, 20);
			} else
			if(message.equals(advancedBuildingNames[4][1]))
			{
				g.drawString(uiLabels[8] + advancedCosts[4][1], drawX, drawY, 20);
				drawY = offsetY + 80;
				g.drawString(uiLabels[9] + advancedBuildingNames[3][1], drawX, drawY, 20);
				drawX += Font.getDefaultFont().stringWidth(uiLabels[9]);
				drawY += lineHeight + 3;
				g.drawString(skillNames[4], drawX, drawY, 20);
			}
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		case 8:
			g.drawImage(menuBgImage, offsetX, offsetY, 20);
			drawX = offsetX + 30;
			drawY = offsetY + 40;
			g.setColor(16052493);
			g.drawString(unitNames[menuIndex], offsetX + 70, drawY, 20);
			g.setColor(15138019);
			// Previews the stock left and the soldiers after recruiting stepCount more.
			g.drawString(uiLabels[12] + (stockpile[menuIndex] - stepCount), drawX + 40, drawY + 20, 20);
			g.drawString(uiLabels[13] + (soldierCounts[menuIndex] + stepCount), drawX + 40, drawY + 40, 20);
			g.drawString(uiLabels[15], offsetX + 176 >> 1, drawY + 75, 65);
			g.drawString(uiLabels[16], offsetX + 176 >> 1, drawY + 95, 65);
			g.setClip(drawX, drawY, 35, 35);
			// First frame of the unit's 105 px sprite block.
			g.drawImage(soldierImage, drawX - 105 * menuIndex, drawY, 20);
			g.setClip(offsetX, 194, 14, 14);
			g.drawImage(cursorImage, offsetX, 194, 20);
			g.setClip(162, 194, 14, 14);
			g.drawImage(cursorImage, 148, 194, 20);
			break;

		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 30:
		case 40:
		case 41:
			// Battle cells are 35 px square, with the first row at y 14.
			g.drawImage(warMapImage, offsetX, offsetY, 20);
			// States 20, 21, 23, 30, 40 and 41 draw every unit in place; 22, 24, 25 and 26 animate
			// one unit.
			if(subState != 20 && subState != 21 && subState != 23 && subState != 30 && subState != 40 && subState != 41)
			{
				if(subState == 22)
				{
					// player unit moving from (selectedX, selectedY) to (cursorX, cursorY)
					for(loopIndex = 0; loopIndex < 5;)
					{
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] >= 0)
							{
								// Every unit but the moving type is drawn in its cell with its
								// head count at 18, 28.
								if(battleMap[loopIndex][innerLoopIndex] != battleMap[selectedX][selectedY])
								{
									drawX = offsetX + loopIndex * 35;
									drawY = offsetY + 14 + innerLoopIndex * 35;
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex], drawY, 20);
									if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
										drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
									if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
										drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
								} else
								if(Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) == 1)
								{
									// A one-cell move shifts 18 px at step 1 and 35 px at step 2;
									// step 1 uses the second frame.
									if(cursorX > selectedX)
									{
										if(stepCount == 0 || stepCount == 1)
											drawX = offsetX + loopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2)
											drawX = offsetX + loopIndex * 35 + 35;
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(cursorX < selectedX)
									{
										if(stepCount == 0 || stepCount == 1)
											drawX = offsetX + loopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2)
											drawX = offsetX + loopIndex * 35 - 35;
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(cursorY > selectedY)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1)
											drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2)
											drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
									} else
									if(cursorY < selectedY)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1)
											drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2)
											drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
									}
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex] - (stepCount != 2 && stepCount != 0 ? 35 : 0), drawY, 20);
								} else
								if(Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) == 2)
								{
									// A two-cell move shifts 18 px per step, landing on 35 and 70
									// at steps 2 and 4; odd steps use the second frame.
									if(cursorX == selectedX + 2)
									{
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawX = offsetX + loopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2 || stepCount == 4)
											drawX = offsetX + loopIndex * 35 + 35 * (stepCount == 4 ? 2 : 1);
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(cursorX == selectedX - 2)
									{
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawX = offsetX + loopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2 || stepCount == 4)
											drawX = offsetX + loopIndex * 35 - 35 * (stepCount == 4 ? 2 : 1);
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(cursorY == selectedY + 2)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2)
											drawY = offsetY + 14 + innerLoopIndex * 35 + 35 * (stepCount == 4 ? 2 : 1);
									} else
									if(cursorY == selectedY - 2)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2 || stepCount == 4)
											drawY = offsetY + 14 + innerLoopIndex * 35 - 35 * (stepCount == 4 ? 2 : 1);
									} else
									if(cursorX == selectedX - 1 && cursorY == selectedY - 1)
									{
										// Diagonal moves go through whichever side cell is empty,
										// checking the x side first: two steps along that axis,
										// then two along the other.
										if(battleMap[selectedX - 1][selectedY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 - stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 18;
												drawX = offsetX + loopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35 - 35;
											}
										} else
										if(battleMap[selectedX][selectedY - 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 - 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											}
										}
									} else
									if(cursorX == selectedX - 1 && cursorY == selectedY + 1)
									{
										if(battleMap[selectedX - 1][selectedY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 - stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 18;
												drawX = offsetX + loopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35 - 35;
											}
										} else
										if(battleMap[selectedX][selectedY + 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 - 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											}
										}
									} else
									if(cursorX == selectedX + 1 && cursorY == selectedY - 1)
									{
										if(battleMap[selectedX + 1][selectedY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 + stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 18;
												drawX = offsetX + loopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35 + 35;
											}
										} else
										if(battleMap[selectedX][selectedY - 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 + 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											}
										}
									} else
									if(cursorX == selectedX + 1 && cursorY == selectedY + 1)
									{
										if(battleMap[selectedX + 1][selectedY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 + stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 18;
												drawX = offsetX + loopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35 + 35;
											}
										} else
										if(battleMap[selectedX][selectedY + 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 + 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											}
										}
									}
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex] - (stepCount != 2 && stepCount != 0 && stepCount != 4 ? 35 : 0), drawY, 20);
									if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
										drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
									if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
										drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
								}
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

				} else
				if(subState == 25)
				{
					// enemy unit moving from (enemyX, enemyY) to (targetX, targetY)
					for(loopIndex = 0; loopIndex < 5;)
					{
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] >= 0)
							{
								// Same drawing for the acting enemy, from enemyX, enemyY toward
								// targetX, targetY.
								if(battleMap[loopIndex][innerLoopIndex] != battleMap[enemyX][enemyY])
								{
									drawX = offsetX + loopIndex * 35;
									drawY = offsetY + 14 + innerLoopIndex * 35;
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex], drawY, 20);
									if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
										drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
									if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
										drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
								} else
								if(Math.abs(targetX - enemyX) + Math.abs(targetY - enemyY) == 1)
								{
									if(targetX > enemyX)
									{
										if(stepCount == 0 || stepCount == 1)
											drawX = offsetX + loopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2)
											drawX = offsetX + loopIndex * 35 + 35;
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(targetX < enemyX)
									{
										if(stepCount == 0 || stepCount == 1)
											drawX = offsetX + loopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2)
											drawX = offsetX + loopIndex * 35 - 35;
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(targetY > enemyY)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1)
											drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2)
											drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
									} else
									if(targetY < enemyY)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1)
											drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2)
											drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
									}
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex] - (stepCount != 2 && stepCount != 0 ? 35 : 0), drawY, 20);
								} else
								if(Math.abs(targetX - enemyX) + Math.abs(targetY - enemyY) == 2)
								{
									if(targetX == enemyX + 2)
									{
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawX = offsetX + loopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2 || stepCount == 4)
											drawX = offsetX + loopIndex * 35 + 35 * (stepCount == 4 ? 2 : 1);
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(targetX == enemyX - 2)
									{
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawX = offsetX + loopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2 || stepCount == 4)
											drawX = offsetX + loopIndex * 35 - 35 * (stepCount == 4 ? 2 : 1);
										drawY = offsetY + 14 + innerLoopIndex * 35;
									} else
									if(targetY == enemyY + 2)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
										else
										if(stepCount == 2)
											drawY = offsetY + 14 + innerLoopIndex * 35 + 35 * (stepCount == 4 ? 2 : 1);
									} else
									if(targetY == enemyY - 2)
									{
										drawX = offsetX + loopIndex * 35;
										if(stepCount == 0 || stepCount == 1 || stepCount == 3)
											drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
										else
										if(stepCount == 2 || stepCount == 4)
											drawY = offsetY + 14 + innerLoopIndex * 35 - 35 * (stepCount == 4 ? 2 : 1);
									} else
									if(targetX == enemyX - 1 && targetY == enemyY - 1)
									{
										if(battleMap[enemyX - 1][enemyY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 - stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 18;
												drawX = offsetX + loopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35 - 35;
											}
										} else
										if(battleMap[enemyX][enemyY - 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 - 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											}
										}
									} else
									if(targetX == enemyX - 1 && targetY == enemyY + 1)
									{
										if(battleMap[enemyX - 1][enemyY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 - stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 18;
												drawX = offsetX + loopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35 - 35;
											}
										} else
										if(battleMap[enemyX][enemyY + 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 - 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 - 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											}
										}
									} else
									if(targetX == enemyX + 1 && targetY == enemyY - 1)
									{
										if(battleMap[enemyX + 1][enemyY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 + stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 18;
												drawX = offsetX + loopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35 + 35;
											}
										} else
										if(battleMap[enemyX][enemyY - 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 + 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 - 35;
											}
										}
									} else
									if(targetX == enemyX + 1 && targetY == enemyY + 1)
									{
										if(battleMap[enemyX + 1][enemyY] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawX = offsetX + loopIndex * 35 + stepCount * 18;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 18;
												drawX = offsetX + loopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35 + 35;
											}
										} else
										if(battleMap[enemyX][enemyY + 1] < 0)
										{
											if(stepCount == 0 || stepCount == 1)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + stepCount * 18;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 2)
											{
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
												drawX = offsetX + loopIndex * 35;
											} else
											if(stepCount == 3)
											{
												drawX = offsetX + loopIndex * 35 + 18;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											} else
											if(stepCount == 4)
											{
												drawX = offsetX + loopIndex * 35 + 35;
												drawY = offsetY + 14 + innerLoopIndex * 35 + 35;
											}
										}
									}
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex] - (stepCount != 2 && stepCount != 0 && stepCount != 4 ? 35 : 0), drawY, 20);
									if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
										drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
									if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
										drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
								}
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

				} else
				if(subState == 24 || subState == 26)
				{
					// attack animation: the attacker alternates frames, ranged units fire a bullet
					for(loopIndex = 0; loopIndex < 5;)
					{
						// During an attack the attacker's type shows the third frame on steps 1
						// and 3 and the first frame otherwise.
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] >= 0)
							{
								if(subState == 24 && battleMap[loopIndex][innerLoopIndex] != battleMap[selectedX][selectedY] || subState == 26 && battleMap[loopIndex][innerLoopIndex] != battleMap[enemyX][enemyY])
								{
									drawX = offsetX + loopIndex * 35;
									drawY = offsetY + 14 + innerLoopIndex * 35;
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex], drawY, 20);
									if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
										drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
									if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
										drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
								} else
								{
									drawX = offsetX + loopIndex * 35;
									drawY = offsetY + 14 + innerLoopIndex * 35;
									g.setClip(drawX, drawY, 35, 35);
									g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex] - (stepCount != 1 && stepCount != 3 ? 0 : 70), drawY, 20);
									if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
										drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
									if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
										drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
								}
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

					// A player shot along the row moves 35 px right per animTick, along the column
					// 35 px toward the target, and otherwise 50 px right per tick with y following
					// the slope, hidden once past the target column.
					if(subState == 24 && (battleMap[selectedX][selectedY] == 1 || battleMap[selectedX][selectedY] == 2))
					{
						if(cursorY == selectedY)
						{
							drawX = offsetX + selectedX * 35 + animTick * 35 + 17;
							drawY = offsetY + 19 + selectedY * 35 + 17;
							g.setClip(offsetX, offsetY, 176, 208);
							g.drawImage(playerBulletImage, drawX, drawY, 20);
						} else
						if(cursorX == selectedX)
						{
							drawX = offsetX + selectedX * 35 + 17;
							if(cursorY > selectedY)
								drawY = offsetY + 19 + selectedY * 35 + 17 + animTick * 35;
							else
								drawY = offsetY + 19 + selectedY * 35 + 17 - animTick * 35;
							g.setClip(offsetX, offsetY, 176, 208);
							g.drawImage(playerBulletImage, drawX, drawY, 20);
						} else
						{
							drawX = offsetX + selectedX * 35 + animTick * 50 + 17;
							drawY = offsetY + selectedY * 35 + animTick * 50 * (cursorY - selectedY) / (cursorX - selectedX) + 17;
							if(drawX <= cursorX * 35)
							{
								g.setClip(offsetX, offsetY, 176, 208);
								g.drawImage(playerBulletImage, drawX, drawY, 20);
							}
						}
					} else
					if(subState == 26 && (battleMap[enemyX][enemyY] == 6 || battleMap[enemyX][enemyY] == 7))
					{
						// An enemy shot moves 35 px left per tick along the row, 35 px toward the
						// target along the column, and otherwise 50 px left per tick with y
						// following the slope.
						if(targetY == enemyY)
						{
							drawX = offsetX + enemyX * 35 - animTick * 35 + 17;
							drawY = offsetY + 19 + enemyY * 35 + 17;
							g.setClip(offsetX, offsetY, 176, 208);
							g.drawImage(enemyBulletImage, drawX, drawY, 20);
						} else
						if(targetX == enemyX)
						{
							drawX = offsetX + enemyX * 35 + 17;
							if(targetY > enemyY)
								drawY = offsetY + 19 + enemyY * 35 + 17 + animTick * 35;
							else
								drawY = offsetY + 19 + enemyY * 35 + 17 - animTick * 35;
							g.setClip(offsetX, offsetY, 176, 208);
							g.drawImage(enemyBulletImage, drawX, drawY, 20);
						} else
						{
							drawX = offsetX + enemyX * 35 - animTick * 50 + 17;
							drawY = offsetY + enemyY * 35 - animTick * 50 * (targetY - enemyY) / (targetX - enemyX) + 17;
							if(drawX >= targetX * 35)
							{
								g.setClip(offsetX, offsetY, 176, 208);
								g.drawImage(enemyBulletImage, drawX, drawY, 20);
							}
						}
					}
				}
			} else
			{
				// Still grid for the states that animate nothing.
				for(loopIndex = 0; loopIndex < 5;)
				{
					for(innerLoopIndex = 0; innerLoopIndex < 5;)
					{
						if(battleMap[loopIndex][innerLoopIndex] >= 0)
						{
							drawX = offsetX + loopIndex * 35;
							drawY = offsetY + 14 + innerLoopIndex * 35;
							g.setClip(drawX, drawY, 35, 35);
							g.drawImage(soldierImage, drawX - 105 * battleMap[loopIndex][innerLoopIndex], drawY, 20);
							if(battleMap[loopIndex][innerLoopIndex] <= 4 && soldierCounts[battleMap[loopIndex][innerLoopIndex]] > 0)
								drawNumber(g, soldierCounts[battleMap[loopIndex][innerLoopIndex]], drawX + 18, drawY + 28);
							if(battleMap[loopIndex][innerLoopIndex] > 4 && enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5] > 0)
								drawNumber(g, enemyCounts[battleMap[loopIndex][innerLoopIndex] - 5], drawX + 18, drawY + 28);
						}
						innerLoopIndex++;
					}

					loopIndex++;
				}

				if(subState == 30)
				{
					if(pendingState == 24)
					{
						// The explosion sits on the target of a player attack (pendingState 24) or
						// an enemy attack (26) and uses 30 px frames: steps below 3 show the first
						// frame and step 3 the frame 90 px in.
						g.setClip(cursorX * 35 + 2, cursorY * 35 + 20, 30, 30);
						g.drawImage(boomImage, cursorX * 35 + 2 - (stepCount >= 3 ? stepCount * 30 : 0), cursorY * 35 + 20, 20);
					} else
					if(pendingState == 26)
					{
						g.setClip(targetX * 35 + 2, targetY * 35 + 20, 30, 30);
						g.drawImage(boomImage, targetX * 35 + 2 - (stepCount >= 3 ? stepCount * 30 : 0), targetY * 35 + 20, 20);
					}
				} else
				if(subState == 40 || subState == 41)
				{
					// The banner area is 131 by 31; subState 40 shows the second 131 px frame.
					g.setClip(offsetX + 22, offsetY + 86, 131, 31);
					if(subState == 41)
					{
						int conqueredBases = 0;
						for(loopIndex = 0; loopIndex < 6;)
						{
							for(innerLoopIndex = 0; innerLoopIndex < 6;)
							{
								if(terrainGrid[loopIndex][innerLoopIndex] == 20)
									conqueredBases++;
								innerLoopIndex++;
							}

							loopIndex++;
						}

						// After the enemies are wiped out the third frame shows when all three
						// bases are conquered, otherwise the first.
						g.drawImage(overImage, (offsetX + 22) - (conqueredBases == 3 ? 262 : 0), offsetY + 86, 20);
					} else
					{
						g.drawImage(overImage, (offsetX + 22) - 131, offsetY + 86, 20);
					}
				}
			}
			g.setClip(offsetX, offsetY, 176, 208);
			if(subState < 40)
			{
				if(subState != 22)
				{
					// Yellow frame around the acting soldier, left out while it moves.
					drawX = offsetX + selectedX * 35;
					drawY = offsetY + 14 + selectedY * 35;
					g.setColor(248, 245, 14);
					g.fillRect(drawX, drawY, 3, 35);
					g.fillRect(drawX + 35 - 3, drawY, 3, 35);
					g.fillRect(drawX, drawY, 35, 3);
					g.fillRect(drawX, drawY + 35 - 3, 35, 3);
				}
				// The cursor frame is green over empty cells and soldiers and red over enemies.
				if(battleMap[cursorX][cursorY] < 5)
					g.setColor(0, 255, 0);
				else
					g.setColor(255, 0, 0);
				drawX = offsetX + cursorX * 35;
				drawY = offsetY + 14 + cursorY * 35;
				g.fillRect(drawX, drawY, 3, 35);
				g.fillRect(drawX + 35 - 3, drawY, 3, 35);
				g.fillRect(drawX, drawY, 35, 3);
				g.fillRect(drawX, drawY + 35 - 3, 35, 3);
			}
			break;
		}
		g.setClip(offsetX, offsetY, 176, 208);
	}

	private void updateState()
	{
		// Steps screen 20 once per frame from run: the city status text, battle setup, the move
		// and attack animations and the damage they deal. Turns alternate through the subState
		// changes made here and by chooseEnemyTarget.
		switch(subState)
		{
		case 0:
			// The status follows the city spot: 0 names town building 1 at its current level, 1
			// uses uiLabels[11] and 2 names town building 0.
			if(mapSelect == 0)
			{
				statusText = buildingNames[1][cityLevels[1] - 1];
				return;
			}
			if(mapSelect == 1)
			{
				statusText = uiLabels[11];
				return;
			}
			statusText = buildingNames[0][cityLevels[0] - 1];
			return;

		case 20:
			// set up a battle: soldiers in the first column, enemies in the last
			frameDelay = 100;
			// Only battles started by the attack command roll enemies here, by month; in month 3
			// type 0 gets 32 to 48.
			if(!exploreMode)
			{
				if(month == 1)
				{
					enemyCounts[0] = randomInt(5) + 4;
					enemyCounts[1] = randomInt(3) + 2;
					enemyCounts[2] = 1;
					enemyCounts[3] = 0;
					enemyCounts[4] = 0;
				} else
				if(month == 2)
				{
					enemyCounts[0] = randomInt(9) + 16;
					enemyCounts[1] = randomInt(5) + 8;
					enemyCounts[2] = randomInt(5) + 4;
					enemyCounts[3] = randomInt(3) + 2;
					enemyCounts[4] = 0;
				} else
				if(month == 3)
				{
					enemyCounts[0] = randomInt(17) + 32;
					enemyCounts[1] = randomInt(5) + 28;
					enemyCounts[2] = randomInt(5) + 20;
					enemyCounts[3] = randomInt(5) + 12;
					enemyCounts[4] = randomInt(3) + 2;
				} else
				if(month >= 4)
				{
					enemyCounts[0] = randomInt(9) + 88;
					enemyCounts[1] = randomInt(17) + 32;
					enemyCounts[2] = randomInt(5) + 28;
					enemyCounts[3] = randomInt(5) + 20;
					enemyCounts[4] = randomInt(5) + 12;
				}
			}
			stepCount = 0;
			animTick = 0;
			// Type t is placed in row t, soldiers in column 0 and enemies in column 4 as 5 + t;
			// the highest type on each side with units acts first, with the cursor on that
			// soldier.
			for(loopIndex = 0; loopIndex < 5;)
			{
				if(soldierCounts[loopIndex] > 0)
				{
					battleMap[0][loopIndex] = loopIndex;
					selectedX = 0;
					cursorX = 0;
					selectedY = battleMap[0][loopIndex];
					cursorY = battleMap[0][loopIndex];
					strongestSoldier = loopIndex;
				} else
				{
					battleMap[0][loopIndex] = -1;
				}
				if(enemyCounts[loopIndex] > 0)
				{
					battleMap[4][loopIndex] = loopIndex + 5;
					enemyX = 4;
					enemyY = loopIndex;
					strongestEnemy = loopIndex;
				} else
				{
					battleMap[4][loopIndex] = -1;
				}
				battleMap[1][loopIndex] = battleMap[2][loopIndex] = battleMap[3][loopIndex] = -1;
				// Soldiers get the second column of stats only with a level 2 building; enemies
				// always get it.
				soldierHp[loopIndex] = hpRanges[loopIndex][buildingLevels[loopIndex] == 2 ? 1 : 0];
				soldierAttack[loopIndex] = attackRanges[loopIndex][buildingLevels[loopIndex] == 2 ? 1 : 0];
				initialSoldiers[loopIndex] = soldierCounts[loopIndex];
				soldierDamage[loopIndex] = 0;
				enemyHp[loopIndex] = hpRanges[loopIndex][1];
				enemyAttack[loopIndex] = attackRanges[loopIndex][1];
				initialEnemies[loopIndex] = enemyCounts[loopIndex];
				enemyDamageTaken[loopIndex] = 0;
				loopIndex++;
			}

			// If the acting soldier's row index is at least the acting enemy's, the player starts:
			// rows 1 and 2 hold ranged types, which go straight to the attack phase, others to the
			// move phase. Otherwise the enemy starts: rows 1 and 2 shoot at the soldier, row 0
			// moves one cell left and rows 3 and 4 two.
			if(selectedY >= enemyY)
			{
				if(selectedY != 1 && selectedY != 2)
				{
					subState = 21;
					return;
				}
				subState = 23;
				return;
			}
			if(enemyY != 1 && enemyY != 2)
			{
				if(enemyY == 0)
					targetX = enemyX - 1;
				else
					targetX = enemyX - 2;
				targetY = enemyY;
				subState = 25;
				return;
			}
			subState = 26;
			targetX = selectedX;
			targetY = selectedY;
			return;

		// Moves use 200 ms frames, 2 steps for one cell and 4 for two.
		case 22:
			frameDelay = 200;
			stepCount++;
			if(Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) == 1 && stepCount >= 2 || Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY) == 2 && stepCount >= 4)
			{
				// If an enemy is beside the destination, the soldier moves there and the attack
				// phase starts.
				if(cursorX > 0 && battleMap[cursorX - 1][cursorY] >= 5 || cursorX < 4 && battleMap[cursorX + 1][cursorY] >= 5 || cursorY > 0 && battleMap[cursorX][cursorY - 1] >= 5 || cursorY < 4 && battleMap[cursorX][cursorY + 1] >= 5)
				{
					battleMap[cursorX][cursorY] = battleMap[selectedX][selectedY];
					battleMap[selectedX][selectedY] = -1;
					selectedX = cursorX;
					selectedY = cursorY;
					subState = 23;
				} else
				{
					// Otherwise the turn passes: the next enemy type is found, then the next
					// soldier type while the mover still stands on its old cell, since
					// selectStrongestUnit reads that cell; only then is the move applied and the
					// enemy AI run.
					selectStrongestUnit(false);
					for(loopIndex = 0; loopIndex < 5;)
					{
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] == strongestEnemy + 5)
							{
								enemyX = loopIndex;
								enemyY = innerLoopIndex;
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

					selectStrongestUnit(true);
					battleMap[cursorX][cursorY] = battleMap[selectedX][selectedY];
					battleMap[selectedX][selectedY] = -1;
					for(loopIndex = 0; loopIndex < 5;)
					{
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] == strongestSoldier)
							{
								selectedX = loopIndex;
								selectedY = innerLoopIndex;
								cursorX = loopIndex;
								cursorY = innerLoopIndex;
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

					chooseEnemyTarget();
				}
				stepCount = 0;
			}
			return;

		// Player attack: melee types finish after 2 steps, ranged types after one step per cell to
		// the target; then the explosion at 30 resolves the hit.
		case 24:
			frameDelay = 100;
			stepCount++;
			animTick++;
			if(battleMap[selectedX][selectedY] != 1 && battleMap[selectedX][selectedY] != 2)
			{
				if(stepCount >= 2)
				{
					stepCount = 0;
					pendingState = 24;
					subState = 30;
					animTick = 0;
				}
			} else
			if(stepCount >= Math.abs(cursorX - selectedX) + Math.abs(cursorY - selectedY))
			{
				stepCount = 0;
				pendingState = 24;
				subState = 30;
				animTick = 0;
			}
			return;

		// Enemy move, timed like a player move; on arrival it attacks a soldier beside it,
		// checking left, right, above and below, and targetX, targetY become that soldier's cell.
		case 25:
			frameDelay = 200;
			stepCount++;
			if(Math.abs(targetX - enemyX) + Math.abs(targetY - enemyY) == 1 && stepCount >= 2 || Math.abs(targetX - enemyX) + Math.abs(targetY - enemyY) == 2 && stepCount >= 4)
			{
				if(targetX > 0 && battleMap[targetX - 1][targetY] >= 0 && battleMap[targetX - 1][targetY] <= 4)
				{
					battleMap[targetX][targetY] = battleMap[enemyX][enemyY];
					battleMap[enemyX][enemyY] = -1;
					enemyX = targetX;
					enemyY = targetY;
					targetX--;
					subState = 26;
				} else
				if(targetX < 4 && battleMap[targetX + 1][targetY] >= 0 && battleMap[targetX + 1][targetY] <= 4)
				{
					battleMap[targetX][targetY] = battleMap[enemyX][enemyY];
					battleMap[enemyX][enemyY] = -1;
					enemyX = targetX;
					enemyY = targetY;
					targetX++;
					subState = 26;
				} else
				if(targetY > 0 && battleMap[targetX][targetY - 1] >= 0 && battleMap[targetX][targetY - 1] <= 4)
				{
					battleMap[targetX][targetY] = battleMap[enemyX][enemyY];
					battleMap[enemyX][enemyY] = -1;
					enemyX = targetX;
					enemyY = targetY;
					targetY--;
					subState = 26;
				} else
				if(targetY < 4 && battleMap[targetX][targetY + 1] >= 0 && battleMap[targetX][targetY + 1] <= 4)
				{
					battleMap[targetX][targetY] = battleMap[enemyX][enemyY];
					battleMap[enemyX][enemyY] = -1;
					enemyX = targetX;
					enemyY = targetY;
					targetY++;
					subState = 26;
				} else
				{
					// With no soldier beside it, the next enemy type is chosen before the move is
					// applied, since selectStrongestUnit reads the mover's cell.
					selectStrongestUnit(false);
					battleMap[targetX][targetY] = battleMap[enemyX][enemyY];
					battleMap[enemyX][enemyY] = -1;
					for(loopIndex = 0; loopIndex < 5;)
					{
						for(innerLoopIndex = 0; innerLoopIndex < 5;)
						{
							if(battleMap[loopIndex][innerLoopIndex] == strongestEnemy + 5)
							{
								enemyX = loopIndex;
								enemyY = innerLoopIndex;
							}
							innerLoopIndex++;
						}

						loopIndex++;
					}

					// The player's turn then starts in the attack phase for ranged types or when
					// an enemy is beside the acting soldier, otherwise in the move phase.
					if(battleMap[selectedX][selectedY] != 1 && battleMap[selectedX][selectedY] != 2)
					{
						if(selectedX > 0 && battleMap[selectedX - 1][selectedY] >= 5 || selectedX < 4 && battleMap[selectedX + 1][selectedY] >= 5 || selectedY > 0 && battleMap[selectedX][selectedY - 1] >= 5 || selectedY < 4 && battleMap[selectedX][selectedY + 1] >= 5)
							subState = 23;
						else
							subState = 21;
					} else
					{
						subState = 23;
					}
				}
				stepCount = 0;
			}
			return;

		// Enemy attack: melee types take 4 steps and ranged ones one step per cell to the target.
		case 26:
			frameDelay = 100;
			stepCount++;
			animTick++;
			if(battleMap[enemyX][enemyY] != 6 && battleMap[enemyX][enemyY] != 7)
			{
				if(stepCount >= 4)
				{
					stepCount = 0;
					pendingState = 26;
					subState = 30;
					animTick = 0;
				}
			} else
			if(stepCount >= Math.abs(targetX - enemyX) + Math.abs(targetY - enemyY))
			{
				stepCount = 0;
				pendingState = 26;
				subState = 30;
				animTick = 0;
			}
			return;

		case 30:
			// explosion finished: apply damage and pass the turn
			frameDelay = 100;
			// The fourth explosion frame applies the hit.
			stepCount++;
			if(stepCount == 4)
			{
				if(pendingState == 26)
				{
					// Damage adds up over the battle and survivors are the starting count minus
					// total damage over hit points per head, in integer division: 5 type 0 enemies
					// (attack 4) against 10 type 0 soldiers with 10 hp leave 8, and a second such
					// hit leaves 6.
					soldierDamage[battleMap[targetX][targetY]] += enemyCounts[battleMap[enemyX][enemyY] - 5] * enemyAttack[battleMap[enemyX][enemyY] - 5];
					soldierCounts[battleMap[targetX][targetY]] = initialSoldiers[battleMap[targetX][targetY]] - soldierDamage[battleMap[targetX][targetY]] / soldierHp[battleMap[targetX][targetY]];
					if(soldierCounts[battleMap[targetX][targetY]] <= 0)
						soldierCounts[battleMap[targetX][targetY]] = 0;
					// With no soldiers left the battle ends in subState 40.
					if(soldierCounts[0] == 0 && soldierCounts[1] == 0 && soldierCounts[2] == 0 && soldierCounts[3] == 0 && soldierCounts[4] == 0)
					{
						battleMap[targetX][targetY] = -1;
						subState = 40;
					} else
					{
						if(soldierCounts[battleMap[targetX][targetY]] <= 0)
						{
							// A wiped-out acting type hands over to the next type before its cell
							// is cleared, since selectStrongestUnit reads that cell.
							if(battleMap[targetX][targetY] == strongestSoldier)
							{
								selectStrongestUnit(true);
								battleMap[targetX][targetY] = -1;
								for(loopIndex = 0; loopIndex < 5;)
								{
									for(innerLoopIndex = 0; innerLoopIndex < 5;)
									{
										if(battleMap[loopIndex][innerLoopIndex] == strongestSoldier)
										{
											selectedX = loopIndex;
											selectedY = innerLoopIndex;
											cursorX = loopIndex;
											cursorY = innerLoopIndex;
										}
										innerLoopIndex++;
									}

									loopIndex++;
								}

							} else
							{
								battleMap[targetX][targetY] = -1;
							}
						}
						// The player's next phase: attack for ranged types or when an enemy is
						// adjacent, otherwise move.
						if(battleMap[selectedX][selectedY] != 1 && battleMap[selectedX][selectedY] != 2)
						{
							if(selectedX > 0 && battleMap[selectedX - 1][selectedY] >= 5 || selectedX < 4 && battleMap[selectedX + 1][selectedY] >= 5 || selectedY > 0 && battleMap[selectedX][selectedY - 1] >= 5 || selectedY < 4 && battleMap[selectedX][selectedY + 1] >= 5)
								subState = 23;
							else
								subState = 21;
						} else
						{
							subState = 23;
						}
						// Picks the enemy type for the next enemy turn and moves enemyX, enemyY to
						// its cell.
						selectStrongestUnit(false);
						for(loopIndex = 0; loopIndex < 5;)
						{
							for(innerLoopIndex = 0; innerLoopIndex < 5;)
							{
								if(battleMap[loopIndex][innerLoopIndex] == strongestEnemy + 5)
								{
									enemyX = loopIndex;
									enemyY = innerLoopIndex;
								}
								innerLoopIndex++;
							}

							loopIndex++;
						}

					}
				} else
				if(pendingState == 24)
				{
					// Mirror of the enemy hit: 8 type 1 soldiers with attack 5 deal 40 to type 0
					// enemies with 12 hp, killing 3.
					enemyDamageTaken[battleMap[cursorX][cursorY] - 5] += soldierCounts[battleMap[selectedX][selectedY]] * soldierAttack[battleMap[selectedX][selectedY]];
					enemyCounts[battleMap[cursorX][cursorY] - 5] = initialEnemies[battleMap[cursorX][cursorY] - 5] - enemyDamageTaken[battleMap[cursorX][cursorY] - 5] / enemyHp[battleMap[cursorX][cursorY] - 5];
					if(enemyCounts[battleMap[cursorX][cursorY] - 5] <= 0)
						enemyCounts[battleMap[cursorX][cursorY] - 5] = 0;
					// With no enemies left the battle ends in subState 41.
					if(enemyCounts[0] == 0 && enemyCounts[1] == 0 && enemyCounts[2] == 0 && enemyCounts[3] == 0 && enemyCounts[4] == 0)
					{
						battleMap[cursorX][cursorY] = -1;
						subState = 41;
					} else
					{
						if(enemyCounts[battleMap[cursorX][cursorY] - 5] <= 0)
						{
							// A wiped-out acting enemy type hands over to the next type before its
							// cell is cleared.
							if(battleMap[cursorX][cursorY] == strongestEnemy + 5)
							{
								selectStrongestUnit(false);
								battleMap[cursorX][cursorY] = -1;
								for(loopIndex = 0; loopIndex < 5;)
								{
									for(innerLoopIndex = 0; innerLoopIndex < 5;)
									{
										if(battleMap[loopIndex][innerLoopIndex] == strongestEnemy + 5)
										{
											enemyX = loopIndex;
											enemyY = innerLoopIndex;
										}
										innerLoopIndex++;
									}

									loopIndex++;
								}

							} else
							{
								battleMap[cursorX][cursorY] = -1;
							}
						}
						// After the hit the next soldier type is chosen and the enemy AI runs
						// straight away, so each player attack that does not end the battle is
						// answered by an enemy action.
						selectStrongestUnit(true);
						for(loopIndex = 0; loopIndex < 5;)
						{
							for(innerLoopIndex = 0; innerLoopIndex < 5;)
							{
								if(battleMap[loopIndex][innerLoopIndex] == strongestSoldier)
								{
									selectedX = loopIndex;
									selectedY = innerLoopIndex;
									cursorX = loopIndex;
									cursorY = innerLoopIndex;
								}
								innerLoopIndex++;
							}

							loopIndex++;
						}

						chooseEnemyTarget();
					}
				}
				stepCount = 0;
				animTick = 0;
			}
			return;

		// End banners stay for three 1500 ms frames.
		case 40:
		case 41:
			frameDelay = 1500;
			animTick++;
			if(animTick >= 3)
			{
				if(subState == 40)
				{
					// A lost battle ends the campaign and returns to the main menu.
					subState = 0;
					screenState = 2;
					menuCount = mainMenuItems.length;
					menuIndex = 0;
					gameLoaded = false;
					try
					{
						screenImage = loadImage("title.png");
						return;
					}
					catch(Exception e)
					{
						System.out.println("img error: " + e.toString());
						return;
					}
				}
				stepCount = 0;
				// Counts bases already attacked, marked 20 on the exploration grid.
				for(loopIndex = 0; loopIndex < 6;)
				{
					for(innerLoopIndex = 0; innerLoopIndex < 6;)
					{
						if(terrainGrid[loopIndex][innerLoopIndex] == 20)
							stepCount++;
						innerLoopIndex++;
					}

					loopIndex++;
				}

				// all three enemy bases conquered: the game is won
				if(stepCount >= 3)
				{
					subState = 0;
					screenState = 2;
					menuCount = mainMenuItems.length;
					menuIndex = 0;
					gameLoaded = false;
					try
					{
						screenImage = loadImage("title.png");
						return;
					}
					catch(Exception e)
					{
						System.out.println("img error: " + e.toString());
						return;
					}
				}
				// With bases left, a won battle returns to the city view.
				subState = 0;
				screenState = 20;
			}
			return;
		}
	}

}
