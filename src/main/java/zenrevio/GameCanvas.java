/*
 * Runs the whole game screen of a MIDP action RPG: a full-screen Canvas whose own thread loops
 * reading keys, updating and repainting about every 50 ms. sceneState picks the top screen (title,
 * main menu, field, loading, ending, key setup), and inside the field scene the static phase picks
 * field play, pause menu, shop or travel choice. Pools for NPCs, enemies, pool monsters, drops,
 * shots, effects and map items are allocated once and refilled for each stage by loaders that
 * match ids from the stage's row of mapNpcTable or stageTable. Quest progress lives in
 * battleScreen.flags as 0 unstarted, 1 active and 2 done, and taskDefs ties each task to the NPC
 * who gives it and the one who completes it. Each method first compares one guard field with the
 * matching ConstantTable.guards entry and returns at once, without acting, when they differ.
 */
package zenrevio;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ConstantTable;

/**
 * One instance serves both as the Canvas that MIDP paints and as the Runnable the game thread
 * runs. The constructor stores it in the static instance, makes it the current Displayable and
 * starts the thread, so creating it is enough to start the game.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Raw negative key codes. The handlers compare against the literals (-1 up, -2 down, -3 left,
	 * -4 right, -5 fire, -6 left soft, -7 right soft) rather than these names, and 53 is the code
	 * MIDP reports for the 5 digit key.
	 */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_SEND = -10;
	public static final int KEY_END = -11;
	public static final int KEY_FIRE = -5;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	/**
	 * Created on the first startThread call; the loop it runs ends when running is cleared.
	 */
	Thread gameThread;
	static Font font;
	static Graphics cachedGraphics;
	/**
	 * Values of sceneState. updateGame and paint dispatch on 0 title, 1 main menu, 2 field, 3
	 * loading, 5 ending and 6 key setup.
	 */
	static final byte SCENE_0 = 0;
	static final byte SCENE_1 = 1;
	static final byte SCENE_2 = 2;
	static final byte SCENE_3 = 3;
	static final byte SCENE_4 = 4;
	static final byte SCENE_5 = 5;
	static final byte SCENE_6 = 6;
	/**
	 * Values of phase, which matters only in scene 2. handleKey sends 0, 1, 2, 3 and 7 to field
	 * keys, 4 to the pause menu and 5 to the shop; updateField updates everything in 0, only
	 * on-screen actors in 2, sets the battle flag in 1 and 3, and runs the shop and travel logic
	 * in 5 and 7.
	 */
	static final byte PHASE_0 = 0;
	static final byte PHASE_1 = 1;
	static final byte PHASE_2 = 2;
	static final byte PHASE_3 = 3;
	static final byte PHASE_4 = 4;
	static final byte PHASE_5 = 5;
	static final byte PHASE_6 = 6;
	static final byte PHASE_7 = 7;
	static final byte SUB_0 = 0;
	static final byte SUB_1 = 1;
	/**
	 * Four key slots shared by the event thread and the game thread. Slot 2 is a press latched by
	 * keyPressed and slot 3 the key currently held; once per frame updateInput copies 2 into 1
	 * (pressed this frame) and 3 into 0 (held this frame). Handlers read slot 1 for menu steps and
	 * slot 0 for continuous input.
	 */
	byte[] keyState = new byte[4];
	/**
	 * Static so static helpers and other classes can read the current screen. setScene runs the
	 * entry action for a new scene; showEnding writes this directly and does its own entry work.
	 */
	static byte sceneState;
	/**
	 * Scene to show after loading. setScene stores 2 here and shows scene 3, and updateGame hands
	 * it back to setScene once engine.hasNextState reaches 2.
	 */
	byte pendingScene;
	boolean running;
	/**
	 * While inDialog or inBattle is true, handleFieldKey sends every key to handleTalkKey and
	 * drawGameScreen draws the talk box in place of the status bar. handleTalkKey clears both when
	 * the last page closes.
	 */
	boolean inDialog;
	/**
	 * Set by hideNotify only when it had to stop music, so updateGame knows to restart it on
	 * resume.
	 */
	boolean wasPaused = false;
	/**
	 * Cleared by hideNotify. While false, updateGame only waits for the 5 key to resume, and paint
	 * draws the resume screen from menuTexts 40 and 41.
	 */
	static boolean gameActive;
	static boolean inBattle;
	/**
	 * Shared generator for randomRange, randomBelow and the flickering highlight colours.
	 */
	static Random random;
	public static GameCanvas instance;
	/**
	 * Fixed-size pools allocated in the static block and filled with objects by initArrays. Stage
	 * loading and releaseAssets only reset flags on these objects, so slot indices stay valid for
	 * the whole run. skillSlots 0..6 take drops and 7..9 heal orbs.
	 */
	static AnimatedSprite[] effects;
	static MapObject[] skillEffects;
	static MapObject[] items;
	static Monster[] monsterPool;
	static Monster[] skillSlots;
	static PlayerShot[] playerShots;
	BattleScreen battleScreen = new BattleScreen(this);
	GameEngine engine = new GameEngine(this);
	static Actor[] npcs;
	static Enemy[] monsters;
	/**
	 * Up to 30 rows of {kind, pool index, sort x, sort y}, rebuilt each frame by updateDrawOrder.
	 * Kinds: 1 hero, 2 NPC, 3 enemy, 4, 6 and 8 map items by type, 5 player shot, 7 monsterPool
	 * entry; drawEntry dispatches on the kind.
	 */
	static int[][] drawOrder;
	/**
	 * Rows of drawOrder filled this frame; rows past it hold stale data that drawWorld and
	 * markActorTiles do not read.
	 */
	int sortedCount;
	/**
	 * Background colour of the talk box; openDialog sets it for each text it picks.
	 */
	int highlightColor = 14217464;
	/**
	 * Y position passed to drawDialogLines for storyTexts; clearWorld and showEnding reset it to
	 * 192.
	 */
	int storyTextY;
	/**
	 * For each drawOrder row, the map object index it must be drawn just before, as given by
	 * GameEngine.findObjectBelow; 999 marks rows drawn after every object.
	 */
	static int[] depthBuffer;
	/**
	 * Height in pixels of the black bars at top and bottom of the screen in phase 0. It grows 3 px
	 * per frame up to 33 and is reset to 0 in other field phases.
	 */
	int fadeHeight = 0;
	static byte phase;
	/**
	 * Chooses the ending screen and its exit key: 4 the storyTexts screen, 6 the failImage screen.
	 * Only showEnding sets it.
	 */
	private byte exitReason;
	byte introStep;
	byte selectedText;
	/**
	 * Separate cursors: menuCursor for the five-entry main list (0..4), listCursor for load slots,
	 * countCursor for the text page, itemCursor for the bag grid and skillCursor for the bag
	 * action bar.
	 */
	byte menuCursor = 0;
	byte listCursor = 0;
	byte countCursor = 0;
	byte itemCursor = 0;
	byte skillCursor = 0;
	/**
	 * Counts 0..7 for the blinking bag and shop cursor; ticks 4..7 show the second cursor image.
	 */
	byte frameTick = 0;
	/**
	 * One byte per task, set to 1 by getStartTask the first time it meets a finished task for an
	 * NPC; that call returns -1 at once.
	 */
	static byte[] taskDone;
	/**
	 * Highlighted row on the key setup screen, 0 or 1.
	 */
	int keySetupRow;
	/**
	 * Frame counter shared by the title intro and the scrolling title background; each resets or
	 * wraps it its own way.
	 */
	int animCounter;
	int charY = -108;
	int charX = 180;
	/**
	 * Y of the first main menu row; each row below is 24 px lower.
	 */
	int menuTop = 149;
	final byte padTop;
	final byte padLeft;
	final byte padUnused;
	final byte menuSlotA;
	final byte menuSlotB;
	final byte menuSlot2;
	final byte menuSlot3;
	final byte menuSlot4;
	final byte menuSlot5;
	final byte menuSlot6;
	final byte menuSlot7;
	final byte unusedPad;
	final byte menuSlot9;
	/**
	 * Which main menu screen is shown: 1 logo and story, 2 the five-entry list, 4 and 5 text
	 * pages, 8 the load failure note and 9 the load slot list. drawTitle also reads it, showing
	 * mmge[0] for 0 and mmge[1] for 1.
	 */
	byte submenuState;
	/**
	 * Frame counter reused by several blinking or scrolling drawings. Each screen wraps it at its
	 * own limit, so the value carries over when the screen changes.
	 */
	byte blinkFrame;
	byte pendingUpdate;
	byte visibleRows;
	/**
	 * menuTexts ids for a game menu; entry 4 switches between 11 and 12 together with
	 * pauseMenuIds[1] whenever music stops or starts.
	 */
	byte[] gameMenuIds;
	/**
	 * Text box for GameEngine.drawWrappedLines as x, y, width and height, set by openMenu from the
	 * screen size and font.
	 */
	static int[] selectionRects;
	/**
	 * Result of the last drawWrappedLines call on a text page; handleMainMenuKey lets down scroll
	 * only while it is true.
	 */
	static boolean hasMoreText;
	/**
	 * Four colours for drawFrameBorder, from the outer ring to the inner fill.
	 */
	static int[] bgColors;
	/**
	 * Travel screen selections, each 0 or 1: travelChoice the destination row, travelButton the
	 * confirm or back button.
	 */
	static int travelChoice;
	static int travelButton;
	/**
	 * False after a trip could not be paid for; drawTravelMenu then shows only the shortage
	 * message until back is pressed.
	 */
	static boolean canAffordTravel;
	/**
	 * True when 2, 4, 6 and 8 are the walking keys, false for 1, 3, 7 and 9. drawKeyHint warns
	 * when the other set is pressed, and pauseMenuIds[3] shows the current choice.
	 */
	static boolean directionKeysFlag;
	/**
	 * Row of values for the current stage; updateTravelMenu and drawTravelMenu read columns 5..10
	 * as two destinations. releaseAssets sets it to null.
	 */
	static short[] taskTable;
	static short[][] mapNpcTable;
	final byte[] shotPowers;
	public static short[][] stageTable;
	/**
	 * menuTexts ids of the three bag actions. battleSlot 0 uses or equips the item, 1 asks to
	 * discard it and 2 asks to put it in a quick slot.
	 */
	final byte[] bagActionLabels;
	/**
	 * Starting offset of the scrolling description lines. drawString is called at x = i * width -
	 * scrollOffset, so -155 starts the text 155 px right of the clip edge, after which it slides
	 * left.
	 */
	int defaultScroll;
	int scrollOffset;
	/**
	 * Bag index whose description and actions are shown; every grid move copies itemCursor into
	 * it.
	 */
	int itemIndex;
	/**
	 * Current bag action, 0..2, kept equal to skillCursor.
	 */
	int battleSlot;
	/**
	 * Whether the item under the quick-slot prompt may go into a quick slot; drawPauseMenu picks
	 * its message from it.
	 */
	boolean canQuickSlot;
	/**
	 * menuTexts ids for the five system rows. Entry 1 switches between 11 and 12 with music, entry
	 * 3 between 50 and 51 with the walking key set.
	 */
	byte[] pauseMenuIds;
	/**
	 * menuTexts ids of the four save slot rows. Its length bounds the load and save cursors, and
	 * the slot name given to loadGame or saveGame is menuTexts[52 + cursor].
	 */
	byte[] mainMenuIds;
	/**
	 * Values of menuState: 1 main list, 2 tasks, 3 system, 7 stats, 10 saved message, 12 save
	 * slots, 13 equipment, 14 bag.
	 */
	static final byte MENU_STATE_1 = 1;
	static final byte MENU_STATE_2 = 2;
	static final byte MENU_STATE_3 = 3;
	static final byte MENU_STATE_4 = 4;
	static final byte MENU_STATE_5 = 5;
	static final byte MENU_STATE_6 = 6;
	static final byte MENU_STATE_7 = 7;
	static final byte MENU_STATE_8 = 8;
	static final byte MENU_STATE_9 = 9;
	static final byte MENU_STATE_10 = 10;
	static final byte MENU_STATE_12 = 12;
	static final byte MENU_STATE_11 = 11;
	static final byte MENU_STATE_13 = 13;
	static final byte MENU_STATE_14 = 14;
	static byte menuState;
	/**
	 * Bag sub-state: 5 grid, 4 action bar, 6 discard confirmation, 9 quick-slot prompt.
	 */
	static byte bagState;
	/**
	 * Number of cells the current bag cursor moves within; handleBagKey sets it to the bag length
	 * and handleBagActionKey to 3.
	 */
	int bagSize;
	byte mainCursor;
	byte extraCursor;
	byte shopCursor;
	byte pauseCursor;
	byte gridCol;
	byte gridRow;
	static byte[] itemSlots;
	/**
	 * Texts indexed by task number k: k is the task title, k + 13 its goal and k + 26 its
	 * scrolling hint. drawLoading picks a tip from this table with randomWithin(39, 47) when no
	 * task is active.
	 */
	static final String[] dialogTexts;
	static String[] storyTexts;
	/**
	 * Dialog target set by openDialog: targetMode selects NPC or label text, and targetNpc with
	 * targetIndex say whose state handleTalkKey updates when the talk ends.
	 */
	private int targetMode;
	private int targetNpc;
	private int targetIndex;
	/**
	 * dialogLines index shown in the talk box, or -1 for none; openDialog picks a new NPC text
	 * only while it is -1.
	 */
	private int pendingSelect;
	/**
	 * dialogLines ids that openDialog uses when no NPC is targeted, indexed by its label argument.
	 */
	byte[] labelIds;
	static byte[] flagArray;
	/**
	 * One row per task 0..9, whose index is also its slot in battleScreen.flags. Columns: 3 the
	 * actorId that gives it, 1 the hasFlag prerequisite, 4 the actorId that completes it, 2 the
	 * checkTaskItems case, 5 the start text, 7 the reminder text and 6 the finish text, all texts
	 * being dialogLines indices.
	 */
	static final byte[][] taskDefs;
	/**
	 * Frame data, frame sets and sequences for the marker updateNpcTask shows above an NPC with a
	 * task to give.
	 */
	static final byte[] poseData;
	static final byte[][] taskFrameSets;
	static final byte[][] taskSequences;
	/**
	 * Shop screen state; handleShopKey describes the values.
	 */
	byte shopState;
	static final byte SHOP_0 = 0;
	static final byte SHOP_1 = 1;
	static final byte SHOP_3 = 3;
	static final byte SHOP_4 = 4;
	static final byte SHOP_5 = 5;
	static final byte SHOP_6 = 6;
	static final byte SHOP_7 = 7;
	static final byte SHOP_8 = 8;
	/**
	 * Grid cell under the shop cursor, copied from shopGridCursor each frame by
	 * updateShopSelection.
	 */
	int shopCell;
	/**
	 * levelMet false means the hero's level is below the selected item's level; drawItemMarquee
	 * and the purchase check read both flags.
	 */
	boolean levelMet;
	boolean canAdvance;
	/**
	 * Marquee offset for the shop text, restarted at -155 whenever the shop cursor moves.
	 */
	int defaultDialogScroll;
	int dialogScroll;
	static byte shopGridCursor;
	static byte shopTab;
	/**
	 * Each method compares one of these with the matching ConstantTable.guards entry and returns
	 * without acting when they differ, so a change on either side disables the methods that check
	 * it.
	 */
	public static int guard0 = 11240;
	public static int guard1 = 32153;
	public static int guard2 = 20914;
	public static int guard3 = 22513;
	public static int guard4 = 4438;
	public static int guard5 = 32444;
	public static int guard6 = 8179;
	public static int guard7 = 24918;

	static {
		// Runs once when the class loads. Only arrays are created here; the objects in them are
		// made by initArrays after construction.
		random = new Random();
		effects = new AnimatedSprite[9];
		skillEffects = new MapObject[5];
		items = new MapObject[12];
		monsterPool = new Monster[8];
		skillSlots = new Monster[10];
		playerShots = new PlayerShot[6];
		npcs = new Actor[8];
		monsters = new Enemy[8];
		drawOrder = new int[30][4];
		depthBuffer = new int[30];
		taskDone = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		selectionRects = new int[4];
		bgColors = new int[] { 5917250, 7562066, 8680291, 3617326 };
		canAffordTravel = true;
		directionKeysFlag = true;
		// Column 0 of each row is a stage id, and columns 1.. are spawn ids. Each loader takes the
		// ids it recognises. Ids 110..239 are skill effects at index id - 110. Ids matching
		// Monster.chestSpawns column 5 are pool monsters with defeat index id - 241. Ids 300 and
		// up are item spawns at id - 300. Actors and enemies match their spawn tables by equality.
		// A repeated id such as the eight 61s in the second row yields one spawn per occurrence.
		mapNpcTable = new short[][] { { 1, 110, 111, 112, 3, 4, 9, 10, 11, 241, 242, 243, 244, 245, 73, 74, 75, 156 },
				{ 2, 113, 114, 61, 61, 61, 61, 61, 61, 61, 61, 246, 247, 248, 249, 250, 251, 252, 253, 300, 301, 302,
						340, 346 },
				{ 3, 115, 116, 117, 61, 61, 61, 61, 61, 61, 61, 61, 256, 257, 258, 259, 260, 261, 303, 304, 305, 306,
						307, 308, 309, 310, 311, 341, 347 },
				{ 4, 118, 119, 61, 61, 61, 61, 61, 61, 62, 62, 262, 263, 264, 265, 266 }, { 5, 120, 63, 63, 63, 63, 63 },
				{ 6, 121, 122, 6 }, { 7, 123, 124, 64, 64, 64, 64, 64, 64, 64, 64, 267, 268, 323, 324, 325, 342, 348 },
				{ 8, 125, 126, 64, 64, 64, 64, 64, 64, 67, 67, 269, 270, 271, 272, 273, 326, 327, 328, 329 },
				{ 9, 127, 128, 64, 64, 64, 64, 67, 67, 67, 67, 274, 275, 276, 277 }, { 10, 129, 130, 1, 2, 158 },
				{ 11, 131, 278, 279, 280 }, { 12, 132, 134, 65, 65, 65, 65, 65, 65 },
				{ 13, 135, 136, 65, 65, 65, 65, 65, 65, 68, 68 }, { 14, 137, 138, 139, 65, 65, 65, 65, 68, 68, 68, 68 },
				{ 15, 140, 5 }, { 16, 141, 142, 63, 63, 63, 63, 63, 63, 63, 63, 281, 282, 312, 313, 314, 343, 349 },
				{ 17, 143, 144, 63, 63, 70, 70, 70, 70, 70, 70, 283, 284, 285, 315, 316, 344, 350 },
				{ 18, 145, 146, 286, 287, 288, 289, 290, 317, 318, 319, 320, 321, 322, 61, 61, 61, 62, 62, 63, 63, 63 },
				{ 19, 147, 148, 149, 69, 69, 69, 69, 69, 69, 69, 69, 291, 292, 293 },
				{ 20, 150, 151, 71, 71, 71, 71, 72, 72, 72, 72, 330, 331, 332, 333, 345, 351 },
				{ 21, 152, 153, 72, 72, 72, 72, 72, 72, 294, 295, 296, 297, 298, 299, 334, 335, 336, 337, 338, 339 },
				{ 22, 154, 103 }, { 23, 155, 7, 8, 157 } };
		// Columns: 0 is the GameEngine.stage value, 1 the flag started on entry (-1 none), 3 the
		// encounter rate, 4 and 5 the background passed to setTarget, and 10 the flag
		// completed on entry (-1 none). Phase 0 also scans columns from 10 for actors and from 11
		// for enemies. Row 0 enters stage 4, starts flag 12 and completes none.
		stageTable = new short[][] { { 4, 12, 6, 0, 103, 568, 421, 305, 6, 1, -1, 31, 61, 62 },
				{ 11, -1, 11, 4, 493, 32, 138, 219, 11, 1, 5, 32, 63 }, { 22, -1, 22, 7, 41, 460, 239, 352, 22, 1, -1, 64 } };
		// The bag starts in grid browsing, so the first bag key moves the cursor.
		bagState = 5;
		// Ten empty entries; clearWorld restores the -1 values for each new game.
		itemSlots = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		dialogTexts = new String[] { "\u8bf7\u6c42\u5e2e\u52a9", "\u70bc\u5236\u9f20\u75ab\u6563", "\u9001\u836f",
				"\u6253\u63a2\u6d88\u606f", "\u70bc\u5236\u661f\u706b\u9b54\u6db2", "\u89e3\u6551\u4f3d\u65af",
				"\u5bfb\u627e\u54e8\u63a2", "\u5bfb\u627e\u795e\u79d8\u8001\u4eba",
				"\u6253\u9020\u5c60\u9b54\u4e4b\u5203", "\u89e3\u6551\u516c\u4e3b", "", "",
				"\u8be2\u95ee\u5361\u897f\u5c14\u535a\u7235", "\u627e\u4e9a.\u9053\u592b\u5bf9\u8bdd",
				"\u51b0\u7099\u8c37\u91cc\u6536\u96c6\u8718\u86db\u6bd2\u6db2\u540e\u627e\u70bc\u836f\u5e08\u5bf9\u8bdd",
				"\u4e0e\u5361\u897f\u5c14\u5bf9\u8bdd", "\u4e0e\u4e9a.\u9053\u592b\u5bf9\u8bdd",
				"\u6536\u96c68\u9897\u70c8\u706b\u8718\u86db\u5fc3\u810f\uff0c\u627e\u70bc\u836f\u5e08\u70bc\u5236\u661f\u706b\u9b54\u6db2",
				"\u8fdb\u5165\u51b0\u7099\u8c37\u56db\u5c42\u6551\u51fa\u4f3d\u65af\u738b\u5b50",
				"\u5e7d\u5893\u6e7f\u5730\u56db\u5c42\u627e\u5230\u54e8\u63a2",
				"\u4e0e\u795e\u79d8\u8001\u4eba\u5bf9\u8bdd",
				"\u6536\u96c610\u4e2a\u94c1\u5668\uff0c\u6253\u9020\u4e00\u628a\u5c60\u9b54\u4e4b\u5203",
				"\u8fdb\u5165\u7940\u9b54\u795e\u6bbf\u56db\u5c42\uff0c\u5370\u5c01\u7940\u9b54\u3002", "", "",
				"\u4e0e\u5361\u897f\u5c14\u5bf9\u8bdd",
				"\u7a7f\u8fc7\u7fcc\u51e4\u6797\u627e\u73de\u5df4\u514b\u6751\u7684\u4e9a.\u9053\u592b\u60f3\u529e\u6cd5\u83b7\u53d6\u836f\u7269\u3002",
				"\u6536\u96c6\u5341\u53ea\u51b0\u7099\u8c37\u91cc\u5bd2\u971c\u8718\u86db\u6bd2\u6db2\u540e\u53bb\u627e\u51b0\u7099\u90e8\u843d\u7684\u70bc\u836f\u5e08\u3002",
				"\u5c06\u9f20\u75ab\u6563\u9001\u81f3\u4f9d\u6797\u4e66\u9662\u7684\u5361\u897f\u5c14\u3002",
				"\u73de\u5df4\u514b\u6751\u7684\u4e9a.\u9053\u592b\u662f\u9690\u5c45\u7684\u6cd5\u5e08\u77e5\u9053\u5f88\u591a\u57ce\u91cc\u7684\u4e8b",
				"\u53bb\u5e7d\u5893\u6e7f\u5730\u6536\u96c68\u9897\u70c8\u706b\u8718\u86db\u5fc3\u810f\uff0c\u627e\u70bc\u836f\u5e08\u70bc\u5236\u661f\u706b\u9b54\u6db2\u3002",
				"\u4f3d\u65af\u738b\u5b50\u88ab\u5c01\u51bb\u5728\u51b0\u7099\u8c37\u56db\u5c42",
				"\u54e8\u63a2\u88ab\u56f0\u5728\u5e7d\u5893\u6e7f\u5730\u7684\u67d0\u4e2a\u89d2\u843d",
				"\u7a7f\u8fc7\u715e\u9675\u79d8\u5ba4\u8fdb\u5165\u7940\u9b54\u795e\u6bbf\u7684\u79d8\u5bc6\u901a\u9053\u91cc\u6709\u4e00\u4f4d\u795e\u79d8\u8001\u4eba\u3002",
				"\u5230\u715e\u9675\u79d8\u5ba4\u6536\u96c610\u4e2a\u94c1\u5668\u540e\u53bb\u73de\u5df4\u514b\u6751\u7684\u6253\u9020\u5e08\u90a3\u91cc\u6253\u9020\u4e00\u628a\u5c60\u9b54\u4e4b\u5203",
				"\u8fdb\u5165\u7940\u9b54\u795e\u6bbf\u56db\u5c42\uff0c\u5370\u5c01\u7940\u9b54", "", "",
				"\u5361\u897f\u5c14\u535a\u7235\u5728\u5723\u6d54\u53e4\u9547",
				"\u65b9\u5411\u4e0a:\u5411\u4e0a\u79fb\u52a8", "* \u952e\uff1a\u9b54\u6cd5\u653b\u51fb\u5207\u6362",
				"\u65b9\u5411\u5de6:\u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u53f3:\u5411\u53f3\u79fb\u52a8",
				"\u6570\u5b57\u952e5:\u653b\u51fb", "", "\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355",
				"\u67e5\u770b\u83dc\u5355\u65f6\u5de6\u8f6f\u952e\u786e\u5b9a",
				"\u65b9\u5411\u4e0b:\u5411\u4e0b\u79fb\u52a8" };
		// Story paragraph shown by drawStoryLine on the logo screen and by the exitReason 4
		// ending.
		storyTexts = new String[] {
				"\u7940\u9b54\u88ab\u518d\u6b21\u5370\u5c01\uff0c\u4f3d\u65af\u6551\u51fa\u516c\u4e3b\u6062\u590d\u4e86\u738b\u57ce\uff0c\u4eba\u4eec\u53c8\u8fc7\u4e0a\u4e86\u5e73\u9759\u7684\u65e5\u5b50\uff0c\u5374\u518d\u4e5f\u89c1\u4e0d\u5230\u9a91\u58eb\u7684\u8eab\u5f71\u2026\u2026" };
		flagArray = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
		// Row 0 is task 0: actor 6 gives it once hasFlag(0) sees flags[12] at 1 or more, actor 3
		// completes it through checkTaskItems(0), and dialogLines 2, 5 and 3 are its start, finish
		// and reminder texts.
		taskDefs = new byte[][] { { 0, 0, 0, 6, 3, 2, 5, 3, -1, 0 }, { 1, 1, 1, 3, 1, 5, 8, 6, -1, 1 },
				{ 2, 2, 2, 1, 6, 6, 11, 9, -1, 2 }, { 3, 3, 3, 6, 3, 11, 13, 12, -1, 3 },
				{ 4, 4, 4, 3, 1, 13, 15, 14, -1, 4 }, { 5, 5, 5, 1, 7, 15, 16, 16, -1, 5 },
				{ 6, 6, 6, 3, 5, 20, 22, 21, -1, 6 }, { 7, 7, 7, 5, 7, 22, 25, 23, -1, 6 },
				{ 8, 8, 8, 7, 4, 25, 28, 26, -1, 8 }, { 9, 9, 9, 4, 11, 29, 30, 29, -1, 9 } };
		poseData = new byte[] { 48, 0, 16, 16, 80, 0, 16, 16, 64, 0, 16, 16, 32, 0, 16, 16 };
		taskFrameSets = new byte[][] { { 1, 0, 0, 0 }, { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 4, 0, 0, 0 } };
		taskSequences = new byte[][] { { 1, 1, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 } };
		shopGridCursor = 0;
		shopTab = 0;
	}

	/**
	 * Fields are set first because setScene(0) and initArrays, near the end, rely on them, and the
	 * thread starts last so the loop never sees a partly built canvas. The screen size is fixed at
	 * 240 by 320 rather than read from the device.
	 */
	public GameCanvas() {
		padTop = 10;
		padLeft = 5;
		padUnused = 0;
		menuSlotA = 1;
		menuSlotB = 1;
		menuSlot2 = 2;
		menuSlot3 = 3;
		menuSlot4 = 4;
		menuSlot5 = 5;
		menuSlot6 = 6;
		menuSlot7 = 7;
		unusedPad = 8;
		menuSlot9 = 9;
		pendingUpdate = 1;
		gameMenuIds = new byte[] { 19, 20, 21, 22, 12, 13 };
		shotPowers = new byte[] { 5, 20, 30, 40 };
		bagActionLabels = new byte[] { 6, 7, 8 };
		defaultScroll = -155;
		scrollOffset = defaultScroll;
		itemIndex = 0;
		battleSlot = 0;
		pauseMenuIds = new byte[] { 10, 12, 35, 51, 13 };
		mainMenuIds = new byte[] { 36, 37, 38, 39 };
		bagSize = 0;
		mainCursor = 0;
		extraCursor = 0;
		shopCursor = 0;
		pauseCursor = 0;
		gridCol = 0;
		gridRow = 0;
		targetMode = 1;
		pendingSelect = -1;
		labelIds = new byte[] { 35, 36, 37, 39, 38, 36, 40 };
		shopState = 0;
		shopCell = 0;
		levelMet = true;
		canAdvance = true;
		defaultDialogScroll = -155;
		dialogScroll = defaultDialogScroll;
		setFullScreenMode(true);
		instance = this;
		// MIDP face 64, style 0 and size 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL;
		// drawWrappedText asks for the same font.
		font = Font.getFont(64, 0, 8);
		GameEngine.screenWidth = 240;
		GameEngine.screenHeight = 320;
		running = true;
		gameActive = true;
		// sceneState still holds its default 0, so this takes the normal path and openTitle loads
		// the title images and music.
		setScene((byte) 0);
		initArrays();
		// ARPGmidlet.instance must already be set, because its Display receives this canvas.
		Display.getDisplay(ARPGmidlet.instance).setCurrent(this);
		instance.startThread();
	}

	/**
	 * Fills each pool slot with an object. NPC, enemy, pool monster, skill slot and trigger slots
	 * are replaced on every call, while shots, effects and items are created only where a slot is
	 * null. MapObject.collected is zeroed, so every collectible can spawn again.
	 */
	void initArrays() {
		if (guard5 != ConstantTable.guards[5])
			return;
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Actor(this);
		}

		for (int i = 0; i < monsters.length; i++) {
			monsters[i] = new Enemy(this);
		}

		for (int i = 0; i < monsterPool.length; i++) {
			monsterPool[i] = new Monster(this);
		}

		for (int i = 0; i < skillSlots.length; i++) {
			skillSlots[i] = new Monster(this);
			// Both flags false is how findFreeFx and findFreeEffect recognise a free slot.
			skillSlots[i].active = false;
			skillSlots[i].healOrb = false;
		}

		for (int i = 0; i < skillEffects.length; i++) {
			skillEffects[i] = new MapObject(-1);
		}

		for (int i = 0; i < playerShots.length; i++) {
			if (playerShots[i] == null) {
				playerShots[i] = new PlayerShot(this);
				// free and inUse are the markers findFreeShot and findFreeSlot test.
				playerShots[i].free = true;
			}
		}

		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new AnimatedSprite();
				effects[i].inUse = false;
			}
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				items[i] = new MapObject(-1);
			}
		}

		for (int i = 0; i < MapObject.collected.length; i++) {
			MapObject.collected[i] = 0;
		}
	}

	/**
	 * Loads the current GameEngine.stage and enters the given field phase. setScene(2) shows the
	 * loading scene with phase forced to 2 and starts the load; setPhase then stores the phase the
	 * field runs once loading completes, running the entry action for 4, 5 or 7.
	 */
	void switchMode(byte nextPhase) {
		if (guard6 != ConstantTable.guards[6])
			return;
		setScene((byte) 2);
		setPhase(nextPhase);
	}

	/**
	 * The phase is stored before the entry action runs, so the action already sees the new phase.
	 * Only phases 4 and 5 have an entry action; phase 7 reaches enterPhase but falls to its
	 * default.
	 */
	void setPhase(byte newPhase) {
		if (guard0 != ConstantTable.guards[0])
			return;
		phase = newPhase;
		switch (newPhase) {
		case PHASE_4:
		case PHASE_5:
		case PHASE_7:
			enterPhase(newPhase);
			break;
		default:
			break;
		}
	}

	/**
	 * While sceneState is 3, any request only refreshes the visible tiles and records the new
	 * scene; handleSceneChange is not run again. Scene 2 is never entered directly. The target is
	 * saved in pendingScene and scene 3 is shown while the stage loads, and updateGame switches to
	 * pendingScene once engine.hasNextState reaches 2. Requests for scenes 3 and 4 are ignored here.
	 */
	void setScene(byte newScene) {
		if (guard7 != ConstantTable.guards[7])
			return;
		if (sceneState == SCENE_3) {
			GameEngine.updateVisibleTiles();
			sceneState = newScene;
		} else {
			switch (newScene) {
			case SCENE_0:
			case SCENE_1:
			case SCENE_5:
			case SCENE_6:
				sceneState = newScene;
				handleSceneChange(sceneState);
				break;
			case SCENE_2:
				pendingScene = newScene;
				sceneState = 3;
				// phase is forced to 2 before handleSceneChange so that setCamera always takes its
				// camera branch. switchMode then overwrites phase with the caller's value.
				phase = 2;
				engine.hasNextState = 0;
				collectGarbage();
				handleSceneChange(newScene);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Entry actions for field phases, called by setPhase after phase is stored: 4 opens the pause
	 * menu with its images and cursors, 5 starts engine task 5.
	 */
	public void enterPhase(int newPhase) {
		if (guard6 != ConstantTable.guards[6])
			return;
		switch (newPhase) {
		case PHASE_4:
			openPauseMenu();
			break;
		case PHASE_5:
			engine.startTask(5);
			break;
		default:
			break;
		}
	}

	/**
	 * Entry action per scene. Scene 2 calls setCamera for GameEngine.stage, which starts the load;
	 * scene 5 drops and reloads dialog text set 4; scenes 3 and 4 have none.
	 */
	public void handleSceneChange(int scene) {
		if (guard6 != ConstantTable.guards[6])
			return;
		switch (scene) {
		case SCENE_0:
			openTitle();
			break;
		case SCENE_1:
			openMenu();
			break;
		case SCENE_2:
			setCamera(GameEngine.stage);
			break;
		case SCENE_5:
			GameEngine.dialogLines = null;
			GameEngine.loadDialogText(4);
			break;
		case SCENE_6:
			openKeySetup();
			break;
		default:
			break;
		}
	}

	/**
	 * Run on entering scene 6, so the key setup screen always opens on row 0.
	 */
	void openKeySetup() {
		if (guard6 != ConstantTable.guards[6])
			return;
		keySetupRow = 0;
	}

	/**
	 * Releases stage assets through releaseAssets, then asks the VM to collect, so the old stage's
	 * images are dropped before new ones load.
	 */
	void collectGarbage() {
		if (guard0 != ConstantTable.guards[0])
			return;
		releaseAssets();
		System.gc();
	}

	/**
	 * Starts the game loop on its own thread; the constructor is the only caller here.
	 */
	void startThread() {
		if (guard3 != ConstantTable.guards[3])
			return;
		if (gameThread == null) {
			gameThread = new Thread(this);
		}

		gameThread.start();
	}

	/**
	 * MIDP calls this when the canvas leaves the screen. Music is stopped and both labels switched
	 * to 11 only if it was playing, with wasPaused telling updateGame to restart it. All four key
	 * slots are cleared so no press carries over, and gameActive false brings up the resume
	 * screen.
	 */
	public void hideNotify() {
		if (guard1 != ConstantTable.guards[1])
			return;
		if (GameEngine.musicPlaying) {
			GameEngine.stopMusic();
			gameMenuIds[4] = 11;
			pauseMenuIds[1] = 11;
			GameEngine.musicPlaying = false;
			wasPaused = true;
		}

		keyState[0] = keyState[1] = keyState[2] = keyState[3] = 0;
		gameActive = false;
	}

	/**
	 * Runs on the event thread. The key is latched in slot 2 until the next frame reads it and
	 * stored as held in slot 3. The lock pairs with updateInput, so a press cannot arrive between
	 * its copy of slot 2 and its clearing of it and be lost.
	 */
	public void keyPressed(int key) {
		if (guard0 != ConstantTable.guards[0])
			return;
		synchronized (keyState) {
			keyState[2] = keyState[3] = (byte) key;
		}
	}

	/**
	 * Only the held slot is cleared, so a key released before the next frame is still delivered
	 * once through slot 2.
	 */
	public void keyReleased(int key) {
		if (guard7 != ConstantTable.guards[7])
			return;
		keyState[3] = 0;
	}

	/**
	 * Snapshots keys once per frame. Example: 5 pressed and released between two frames leaves
	 * slot 2 at 53 and slot 3 at 0, so this frame sees pressed 53 and held 0, and the next sees
	 * pressed 0. Only scenes 1, 2 and 6 get keys here; scene 5 reads keyState itself in
	 * handleEndingKey.
	 */
	public void updateInput() {
		if (guard0 != ConstantTable.guards[0])
			return;
		synchronized (keyState) {
			keyState[1] = keyState[2];
			keyState[0] = keyState[3];
			keyState[2] = 0;
		}
		if (gameActive) {
			switch (sceneState) {
			case SCENE_1:
				handleMainMenuKey(keyState[1]);
				break;
			case SCENE_2:
				handleKey(keyState[0], keyState[1]);
				break;
			case SCENE_6:
				handleKeySetupKey(keyState[1]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Scene 6 screen. keySetupRow holds the highlighted row, 0 or 1, which up and down flip and
	 * drawKeySetup highlights. Confirming on row 0 makes 2/4/6/8 the direction keys. Either row
	 * then starts a new game through startNewGame.
	 */
	void handleKeySetupKey(int key) {
		if (guard7 != ConstantTable.guards[7])
			return;
		switch (key) {
		// Right soft returns to the main menu without changing the setting.
		case -7:
			setScene((byte) 1);
			break;
		case -6:
		case -5:
		case 53:
			if (keySetupRow == 0) {
				directionKeysFlag = true;
				// The system menu label follows the chosen set: 51 for 2/4/6/8, 50 for 1/3/7/9.
				pauseMenuIds[3] = 51;
			} else {
				directionKeysFlag = false;
				pauseMenuIds[3] = 50;
			}

			startNewGame();
			break;
		case -2:
		case -1:
			keySetupRow = keySetupRow == 0 ? 1 : 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Routes field-scene keys by phase; keyCode is the held key and key the newly pressed one.
	 * Phase 6 receives no keys.
	 */
	public void handleKey(int keyCode, int key) {
		if (guard5 != ConstantTable.guards[5])
			return;
		switch (phase) {
		case PHASE_0:
		case PHASE_1:
		case PHASE_2:
		case PHASE_3:
		case PHASE_7:
			handleFieldKey(keyCode, key);
			break;
		case PHASE_4:
			handlePauseMenuKey(key);
			break;
		case PHASE_5:
			handleShopKey(key);
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame logic for the current scene. Any exception is printed and swallowed so one bad
	 * frame does not stop the loop. While gameActive is false nothing updates until the 5 key
	 * resumes play.
	 */
	public void updateGame() {
		if (guard1 != ConstantTable.guards[1])
			return;
		try {
			if (gameActive) {
				switch (sceneState) {
				case SCENE_0:
					updateIntro();
					break;
				case SCENE_1:
					updateMainMenu();
					break;
				case SCENE_2:
					updateField();
					break;
				case SCENE_3:
					// hasNextState 2 marks the end of the load that setScene started from 0.
					// selectedText goes back to -1 so the next loading screen picks a new tip.
					if (engine.hasNextState == 2) {
						setScene(pendingScene);
						selectedText = -1;
					}
					break;
				case SCENE_5:
					handleEndingKey();
					break;
				default:
					break;
				}
			} else if (keyState[1] == 53) {
				gameActive = true;
				// Resuming while the pause menu was open returns to the field: cursors reset and
				// switchMode reloads the stage in phase 2.
				if (phase == PHASE_4) {
					resetMenuCursors();
					switchMode((byte) 2);
				}

				// Music restarts only if hideNotify stopped it, and both labels go back to 12.
				if (wasPaused) {
					GameEngine.musicPlaying = true;
					GameEngine.startMusic();
					gameMenuIds[4] = 12;
					pauseMenuIds[1] = 12;
					wasPaused = false;
				}
			}
		} catch (Exception e) {
			System.out.println(" update canvas err : " + e);
		}

	}

	/**
	 * Draws the current scene; an exception is printed and the frame stays as far as it was drawn.
	 */
	protected void paint(Graphics graphics) {
		if (guard2 != ConstantTable.guards[2])
			return;
		try {
			graphics.setFont(font);
			if (gameActive) {
				switch (sceneState) {
				case SCENE_0:
					drawTitle(graphics);
					break;
				case SCENE_1:
					drawMenu(graphics);
					// The main menu text pages read dialogLines, so text set 4 is reloaded here if
					// something released it.
					if (GameEngine.dialogLines == null) {
						GameEngine.loadDialogText(4);
					}
					break;
				case SCENE_2:
					drawGameScreen(graphics);
					break;
				case SCENE_3:
					drawLoading(graphics);
					break;
				case SCENE_5:
					drawEnding(graphics);
					break;
				case SCENE_6:
					drawKeySetup(graphics);
					break;
				default:
					break;
				}
			} else {
				// Shown while the game is suspended: menuTexts 40 and 41, centred by their pixel
				// width, 10 px above and 5 px below mid-screen.
				graphics.setColor(14217464);
				graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				GameEngine.drawShadowText(graphics, GameEngine.menuTexts[40], (GameEngine.screenWidth - font.stringWidth(GameEngine.menuTexts[40])) / 2, GameEngine.screenHeight / 2 - 10, 20,
						GameEngine.textColor, GameEngine.highlightColor);
				GameEngine.drawShadowText(graphics, GameEngine.menuTexts[41], (GameEngine.screenWidth - font.stringWidth(GameEngine.menuTexts[41])) / 2, GameEngine.screenHeight / 2 + 5, 20,
						GameEngine.textColor, GameEngine.highlightColor);
			}
		} catch (Exception e) {
			System.out.println("paint err :" + e);
		}

	}

	/**
	 * Switches to scene 5 directly, without setScene, so handleSceneChange does not run and this
	 * method does the entry work: it frees stage assets and images, reloads text set 4, loads
	 * /other/Fail1.png and resets the story position. A failed image load is only printed.
	 */
	void showEnding(byte reason) {
		if (guard5 != ConstantTable.guards[5])
			return;
		collectGarbage();
		GameEngine.releaseImages();
		GameEngine.dialogLines = null;
		GameEngine.loadDialogText(4);

		try {
			GameEngine.failImage = Image.createImage("/other/Fail1.png");
		} catch (IOException e) {
			System.out.println(" load Fail img err:" + e);
		}

		storyTextY = 192;
		sceneState = 5;
		exitReason = reason;
	}

	/**
	 * Any held key leaves the failure screen, and any newly pressed key the epilogue, for the main
	 * menu and wipes progress.
	 */
	void handleEndingKey() {
		if (guard6 != ConstantTable.guards[6])
			return;
		switch (exitReason) {
		case 4:
			if (keyState[1] != 0) {
				setScene((byte) 1);
				phase = PHASE_1;
				clearWorld();
			}
			break;
		case 6:
			if (keyState[0] != 0) {
				setScene((byte) 1);
				phase = PHASE_1;
				clearWorld();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Loading screen. Phase 0 shows two fixed texts; otherwise it lists every active task under
	 * the area name, and lineStep tightens the layout as more tasks must fit. With two active
	 * tasks lineStep is 250, so the title sits at y 5 * 250 / 100 = 12 and the first rule at 14 *
	 * 250 / 100 = 35.
	 */
	void drawLoading(Graphics graphics) {
		if (guard2 != ConstantTable.guards[2])
			return;
		GameEngine.drawPanel(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 14217464);
		if (phase == PHASE_0) {
			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[45], GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 20, 17, GameEngine.textColor, GameEngine.highlightColor);
			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[42], GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 17, GameEngine.textColor, GameEngine.highlightColor);
		} else {
			int count = 0;
			int lineStep = 0;

			for (int i = 0; i < battleScreen.flags.length; i++) {
				if (battleScreen.flags[i] == 1) {
					count++;
				}
			}

			int scale = 100;
			switch (count) {
			case 0:
			case 1:
				lineStep = 300;
				break;
			case 2:
				lineStep = 250;
				break;
			case 3:
				lineStep = 180;
				break;
			default:
				break;
			}

			// areaNames is indexed by stage - 1, so stage numbers start at 1 here.
			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[47] + GameEngine.areaNames[GameEngine.stage - 1], GameEngine.screenWidth >> 1, 5 * lineStep / scale, 17, GameEngine.textColor,
					GameEngine.highlightColor);
			graphics.drawString("---------------------------------", 0, 14 * lineStep / scale, 20);
			int row = 0;

			for (int k = 0; k < battleScreen.flags.length; k++) {
				if (battleScreen.flags[k] == 1) {
					// Each active task k is drawn 50 px below the previous one, prefixed with
					// menuTexts[44].
					GameEngine.drawShadowText(graphics, GameEngine.menuTexts[44] + dialogTexts[k], 120, row * 50 + 20 * lineStep / scale + 30, 17, GameEngine.textColor, GameEngine.highlightColor);
					GameEngine.drawCenteredLines(graphics, GameEngine.menuTexts[44] + dialogTexts[k], row, lineStep);
					row++;
				}
			}

			if (row == 0) {
				// With no active task a tip is chosen once and kept in selectedText until
				// updateGame resets it after the next load.
				if (selectedText == -1) {
					selectedText = (byte) GameEngine.randomWithin(39, 47);
				}

				GameEngine.drawShadowText(graphics, dialogTexts[selectedText], 120, GameEngine.screenHeight >> 1, 17, GameEngine.textColor, GameEngine.highlightColor);
			}

			graphics.drawString("---------------------------------", 0, GameEngine.screenHeight - 24 * lineStep / scale, 20);
			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[42], GameEngine.screenWidth >> 1, GameEngine.screenHeight - 17 * lineStep / scale, 17, GameEngine.textColor,
					GameEngine.highlightColor);
		}

	}

	/**
	 * exitReason 6 draws the failure image under a title with a 1 px shadow; exitReason 4 draws
	 * the story text. Other values draw nothing.
	 */
	void drawEnding(Graphics graphics) {
		if (guard1 != ConstantTable.guards[1])
			return;
		if (exitReason == 6) {
			graphics.setColor(2039583);
			graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			graphics.setColor(0);
			graphics.drawString("\u6e38\u620f\u5931\u8d25", 120, 15, 17);
			graphics.setColor(16777215);
			graphics.drawString("\u6e38\u620f\u5931\u8d25", 120, 16, 17);
			graphics.drawImage(GameEngine.failImage, 120, 50, 17);
			GameEngine.drawShadowText(graphics, "\u6309\u4efb\u610f\u952e\u9000\u51fa", GameEngine.screenWidth >> 1, GameEngine.screenHeight - 20, 17, GameEngine.textColor,
					GameEngine.highlightColor);
		} else if (exitReason == 4) {
			graphics.setColor(255);
			graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16760832);
			graphics.drawString("\u540e\u8bed", GameEngine.screenWidth >> 1, 5, 17);
			GameEngine.drawDialogLines(graphics, storyTexts[0], 30);
			// blinkFrame runs 0..5 and the skip prompt is hidden on 0, so it disappears one frame
			// in six.
			if (blinkFrame != 5)
				++blinkFrame;
			else
				blinkFrame = 0;

			if (blinkFrame != 0) {
				GameEngine.drawShadowText(graphics, "\u4efb\u610f\u952e\u8df3\u8fc7", GameEngine.screenWidth >> 1, GameEngine.screenHeight - 20, 17, GameEngine.skipTextColor,
						GameEngine.skipShadowColor);
			}
		}

	}

	/**
	 * Game loop: input, update, repaint, then serviceRepaints so paint finishes before the next
	 * update. Each frame is padded to 50 ms, about 20 per second; a 30 ms frame sleeps 20 ms, and
	 * a frame over budget still sleeps 2 ms so other threads get time. Clearing running ends the
	 * loop and quits the MIDlet.
	 */
	public void run() {
		if (guard3 != ConstantTable.guards[3])
			return;
		try {
			while (running) {
				long startTime = System.currentTimeMillis();
				updateInput();
				updateGame();
				repaint();
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed < 50L) {
					Thread.yield();
					Thread.sleep(50L - elapsed);
					continue;
				}

				Thread.sleep(2L);
			}

			ARPGmidlet.quit();
		} catch (Exception e) {
			System.err.println("run error:" + e);
		}
	}

	/**
	 * Entry for scene 0: loads title images, restarts the intro counters and starts the title
	 * music.
	 */
	void openTitle() {
		if (guard4 != ConstantTable.guards[4])
			return;
		GameEngine.loadMenuImages(-1, 0);
		introStep = 0;
		animCounter = 0;
		GameEngine.playTitleMusic();
	}

	/**
	 * animCounter counts to 10 before introStep advances. Traced from 0: step 0 ends on frame 11,
	 * the counter restarts at 1, and on frame 21 it reaches 10 again with step 1, so the main menu
	 * opens after about a second at 50 ms per frame.
	 */
	void updateIntro() {
		if (guard4 != ConstantTable.guards[4])
			return;
		if (animCounter == 10) {
			if (introStep == 1) {
				setScene((byte) 1);
				phase = PHASE_1;
			}

			++introStep;
			animCounter = 0;
		}

		++animCounter;
	}

	/**
	 * Centres mmge[0] or mmge[1] on white by submenuState; other values leave the screen white.
	 */
	void drawTitle(Graphics graphics) {
		if (guard1 != ConstantTable.guards[1])
			return;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		if (submenuState == 0) {
			graphics.drawImage(GameEngine.mmge[0], GameEngine.screenWidth - GameEngine.mmge[0].getWidth() >> 1, GameEngine.screenHeight - GameEngine.mmge[0].getHeight() >> 1, 20);
		} else if (submenuState == 1) {
			graphics.drawImage(GameEngine.mmge[1], GameEngine.screenWidth - GameEngine.mmge[1].getWidth() >> 1, GameEngine.screenHeight - GameEngine.mmge[1].getHeight() >> 1, 20);
		}

	}

	/**
	 * Entry for scene 1: loads menu images, shows the five-entry list with the cursor on the first
	 * entry and sets the text page box. The box is inset 8 px, with width and height cut by two
	 * character widths and two font heights; visibleRows is (320 - 10) / 15 = 20.
	 */
	void openMenu() {
		if (guard3 != ConstantTable.guards[3])
			return;
		GameEngine.loadMenuImages(0, 1);
		submenuState = 2;
		animCounter = 0;
		menuCursor = 0;
		selectionRects[0] = 8;
		selectionRects[1] = 8;
		selectionRects[2] = GameEngine.screenWidth - 2 * font.stringWidth("\u5b59");
		selectionRects[3] = GameEngine.screenHeight - 2 * font.getHeight();
		pendingUpdate = 1;
		visibleRows = (byte) ((GameEngine.screenHeight - 10) / 15);
	}

	/**
	 * Main menu keys by submenuState. On the list, entry 0 opens key setup before a new game, 1
	 * the load slots, 2 and 3 the two text pages, and 4 ends the loop by clearing running.
	 */
	void handleMainMenuKey(int key) {
		if (guard7 != ConstantTable.guards[7])
			return;
		switch (submenuState) {
		case 1:
			if (key != 0) {
				submenuState = 2;
			}
			break;
		case 2:
			switch (key) {
			case -6:
			case -5:
			case 53:
				switch (menuCursor) {
				case 0:
					collectGarbage();
					setScene((byte) 6);
					break;
				case 1:
					collectGarbage();
					submenuState = 9;
					listCursor = 0;
					break;
				case 2:
					submenuState = 5;
					countCursor = 0;
					break;
				case 3:
					submenuState = 4;
					countCursor = 0;
					break;
				case 4:
					running = false;
					if (GameEngine.musicPlaying) {
						GameEngine.stopMusic();
						GameEngine.musicPlaying = false;
						gameMenuIds[4] = 11;
						pauseMenuIds[1] = 11;
					}
					break;
				default:
					break;
				}
				break;
			case -2:
				menuCursor = GameEngine.incrementTowards(menuCursor, 4, 0);
				break;
			case -1:
				menuCursor = GameEngine.decrementTowards(menuCursor, 0, 4);
				break;
			default:
				break;
			}
			break;
		case 4:
		case 5:
			switch (key) {
			case -7:
				// Back puts the cursor on the entry that opened the page.
				if (submenuState == 5) {
					menuCursor = 2;
				} else {
					menuCursor = 3;
				}

				submenuState = 2;
				break;
			case -2:
				// hasMoreText is the last result of drawWrappedLines. The page only scrolls down
				// while the previous draw reported that more text follows.
				if (hasMoreText) {
					++countCursor;
				}
				break;
			case -1:
				if (countCursor > 0) {
					--countCursor;
				} else {
					countCursor = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 8:
			if (key == -7) {
				submenuState = 2;
				menuCursor = 1;
			}
			break;
		case 9:
			switch (key) {
			case -7:
				submenuState = 2;
				menuCursor = 1;
				break;
			case -6:
			case -5:
			case 53:
				// Progress is wiped first so nothing from the running game survives into the
				// loaded one; the slot name is menuTexts[52 + listCursor].
				clearWorld();
				loadFromSlot(GameEngine.menuTexts[listCursor + 52]);
				break;
			case -2:
				listCursor = GameEngine.incrementTowards(listCursor, mainMenuIds.length - 1, 0);
				break;
			case -1:
				listCursor = GameEngine.decrementTowards(listCursor, 0, mainMenuIds.length - 1);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Starts a fresh game from stageTable row 0. Hero stats are reset and the hero started with
	 * fixed values, clearWorld wipes progress, and enterStage(0) then sets stage 4, calls
	 * setTarget with 103 and 568, starts flag 12 and loads the stage in phase 0.
	 */
	void startNewGame() {
		if (guard5 != ConstantTable.guards[5])
			return;
		GameEngine.soundEnabled = true;
		battleScreen.resetStats();
		GameEngine.recolorHero = false;
		GameEngine.loadSpawnImage(1, -1);
		battleScreen.startStage(GameEngine.menuTexts[31], 421, 305, 3, 1, 500, 10, 20, 200, 10, 75, 50, 100);
		clearWorld();
		enterStage(0);
	}

	/**
	 * Nothing happens per frame; the main menu changes only through handleMainMenuKey.
	 */
	void updateMainMenu() {
		if (guard2 != ConstantTable.guards[2])
			return;
	}

	/**
	 * Tiles panelmmge[0] down a 100 px band from y 28, shifted up by animCounter, which grows 4 px
	 * per call and wraps at the tile height so the strip scrolls without a gap. A 20 px tile gives
	 * 100 / 20 + 1 = 6 copies, the extra one covering the shift.
	 */
	public void drawTitleBackground(Graphics graphics) {
		if (guard7 != ConstantTable.guards[7])
			return;
		int count = 100 / GameEngine.panelmmge[0].getHeight() + 1;

		for (int i = 0; i < count; ++i) {
			graphics.drawImage(GameEngine.panelmmge[0], 0, 28 + i * GameEngine.panelmmge[0].getHeight() - animCounter, 20);
		}

		if (animCounter >= GameEngine.panelmmge[0].getHeight()) {
			animCounter = 0;
		}

		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(GameEngine.mmge[0], 0, 0, 20);
		animCounter += 4;
	}

	/**
	 * Draws the logo through GameEngine.huaI, then mmge[2] clipped to the 88 px band below it.
	 */
	public void drawTitleLogo(Graphics graphics) {
		if (guard0 != ConstantTable.guards[0])
			return;
		GameEngine.huaI(graphics, 0, 0, 240, 120, 1, GameEngine.mmge[0]);
		graphics.setClip(0, 120, 240, 88);
		graphics.drawImage(GameEngine.mmge[2], 0, 120, 20);
	}

	/**
	 * Draws the main menu screen chosen by submenuState.
	 */
	void drawMenu(Graphics graphics) {
		if (guard6 != ConstantTable.guards[6])
			return;
		graphics.setFont(font);
		switch (submenuState) {
		case 1:
			drawTitleLogo(graphics);
			graphics.setColor(15138955);
			drawStoryLine(graphics, 0);
			graphics.setClip(0, GameEngine.screenHeight - 25, 240, 25);
			// The prompt from menuTexts[24] blinks off one frame in six.
			if (blinkFrame != 5)
				blinkFrame++;
			else
				blinkFrame = 0;
			if (blinkFrame != 0)
				GameEngine.drawShadowText(graphics, GameEngine.menuTexts[24], GameEngine.screenWidth / 2, GameEngine.screenHeight - 25, 17, 13550591, 16777215);
			break;
		case 2: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(GameEngine.mmge[0], GameEngine.screenWidth >> 1, 8, 17);
			int cellWidth = GameEngine.panelmmge[0].getWidth() / 3;
			int cellHeight = GameEngine.panelmmge[0].getHeight();
			int step = 2;
			// blinkFrame cycles 0..4 here. Divided by step it gives 0, 0, 1, 1, 2, so the bottom
			// strip shifts one cell every two frames, and the side arrows are drawn only on frames
			// 0 and 1.
			if (blinkFrame < 2 * step)
				++blinkFrame;
			else
				blinkFrame = 0;

			for (int index = 0; index < GameEngine.screenWidth / cellWidth + 1; ++index) {
				graphics.setClip(index * cellWidth, GameEngine.screenHeight - cellHeight, cellWidth, cellHeight);
				graphics.drawImage(GameEngine.panelmmge[0], index * cellWidth - blinkFrame / step * cellWidth, 272, 20);
			}

			int itemWidth = GameEngine.mmge[3].getWidth();
			// mmge[3] holds five labels stacked vertically; each is cut out at one fifth of the
			// height and placed 24 px apart, the same spacing as the cursor rows from menuTop.
			int itemHeight = GameEngine.mmge[3].getHeight() / 5;

			for (int index = 0; index < 5; ++index) {
				graphics.setClip(81, 147 + 24 * index, itemWidth, itemHeight);
				graphics.drawRegion(GameEngine.mmge[3], 0, itemHeight * index, itemWidth, itemHeight, 0, 120, 147 + 24 * index, 17);
			}

			int cursorWidth = GameEngine.mmge[1].getWidth() / 2;
			int cursorHeight = GameEngine.mmge[1].getHeight();
			if (blinkFrame < 2) {
				graphics.setClip(60, menuCursor * 24 + menuTop, cursorWidth, cursorHeight);
				// The arrow frame is picked by shifting the image left by cursorWidth * blinkFrame
				// inside a one-frame clip; the right arrow uses drawRegion transform 2, MIDP
				// TRANS_MIRROR, to face the other way.
				graphics.drawImage(GameEngine.mmge[1], 50 - cursorWidth * blinkFrame, menuCursor * 24 + menuTop, 20);
				graphics.setClip(170, menuCursor * 24 + menuTop, cursorWidth, cursorHeight);
				graphics.drawRegion(GameEngine.mmge[1], blinkFrame * cursorWidth, 0, cursorWidth, cursorHeight, 2, 170, menuCursor * 24 + menuTop, 20);
			}
			break;
		}
		case 4:
		case 5: {
			String text = null;
			if (submenuState == 5) {
				text = GameEngine.dialogLines[0];
			} else if (submenuState == 4) {
				text = GameEngine.dialogLines[1];
			}

			GameEngine.drawPanel(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 14217464);
			// countCursor is the page; a true result means more text follows, so the scroll marker
			// is drawn in place of the back label.
			hasMoreText = GameEngine.drawWrappedLines(graphics, selectionRects, text, countCursor);
			if (hasMoreText) {
				GameEngine.kangtan(graphics, GameEngine.screenWidth / 2 - 5, GameEngine.screenHeight - 8, 20592);
				if (blinkFrame != 5)
					++blinkFrame;
				else
					blinkFrame = 0;
				break;
			}

			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[9], GameEngine.screenWidth - 40, GameEngine.screenHeight - 20 - 3, 20, GameEngine.textColor, GameEngine.highlightColor);
			break;
		}
		case 8:
			GameEngine.drawPanel(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 14217464);
			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[25], GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 17, GameEngine.textColor, GameEngine.highlightColor);
			GameEngine.drawShadowText(graphics, GameEngine.menuTexts[9], GameEngine.screenWidth - 40, GameEngine.screenHeight - font.getHeight() - 5, 20, GameEngine.textColor,
					GameEngine.highlightColor);
			break;
		case 9:
			GameEngine.drawPanel(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 14217464);

			for (int i = 0; i < mainMenuIds.length; ++i) {
				graphics.setColor(0);
				// Each slot name is drawn black, then 1 px lower in the row colour, giving a
				// shadow.
				graphics.drawString(GameEngine.menuTexts[mainMenuIds[i]], 120, i * 25 + (GameEngine.screenHeight - GameEngine.mmge[0].getHeight() >> 1) + 40, 17);
				if (listCursor == i) {
					graphics.setColor(14274627);
				} else {
					graphics.setColor(13873798);
				}

				graphics.drawString(GameEngine.menuTexts[mainMenuIds[i]], 120, i * 25 + (GameEngine.screenHeight - GameEngine.mmge[0].getHeight() >> 1) + 41, 17);
			}

			GameEngine.huaI(graphics, (GameEngine.screenWidth - GameEngine.mmge[0].getWidth() * 2 >> 1) + 30,
					listCursor * 18 + (GameEngine.screenHeight - GameEngine.mmge[0].getHeight() >> 1) + 60, 16, 16, 4, GameEngine.kuangmmge[0]);
			break;
		default:
			break;
		}

	}

	/**
	 * Entry for phase 4: loads the game menu images, returns every cursor and page to the start,
	 * shows the main list and sets the music label to match whether music is playing.
	 */
	void openPauseMenu() {
		if (guard5 != ConstantTable.guards[5])
			return;
		engine.loadGameMenuImages(4);
		mainCursor = 0;
		GameEngine.page = 0;
		battleSlot = 0;
		GameEngine.pageCount = 0;
		itemIndex = 0;
		menuState = 1;
		if (GameEngine.musicPlaying) {
			pauseMenuIds[1] = 12;
		} else {
			pauseMenuIds[1] = 11;
		}

	}

	/**
	 * Resets shared cursors and scroll positions when a menu list opens or closes. Clearing
	 * dialogLines makes the next screen reload the text set it needs.
	 */
	void resetMenuCursors() {
		if (guard5 != ConstantTable.guards[5])
			return;
		GameEngine.dialogLines = null;
		GameEngine.page = 0;
		GameEngine.pageCount = 0;
		scrollOffset = defaultScroll;
		itemIndex = 0;
		itemCursor = 0;
		skillCursor = 0;
		battleSlot = 0;
	}

	/**
	 * itemTable columns 6, 7 and 8 are the stat bonus and the HP and MP percentages. When swapping
	 * items, the stat changes by the difference of the bonuses and the max changes by the
	 * percentage difference of the base value. New 20, old 10, baseHp 200 gives maxHp += 10 *
	 * 200 / 100 = 20. With no previous item the percentage is taken of the current max, not the
	 * base. Integer division truncates.
	 */
	void applyStatDelta(int stat, int index, int previous) {
		if (guard1 != ConstantTable.guards[1])
			return;
		int current = 0;
		// Stat 0 is defense and 1 attack; any other value changes only the maxima.
		if (stat == 0) {
			current = battleScreen.defense;
		} else if (stat == 1) {
			current = battleScreen.attack;
		}

		int updated;
		if (previous != -1) {
			updated = current + (GameEngine.itemTable[index][6] - GameEngine.itemTable[previous][6]);
			battleScreen.maxHp += (GameEngine.itemTable[index][7] - GameEngine.itemTable[previous][7]) * battleScreen.baseHp / 100;
			battleScreen.maxMp += (GameEngine.itemTable[index][8] - GameEngine.itemTable[previous][8]) * battleScreen.baseMp / 100;
		} else {
			updated = current + GameEngine.itemTable[index][6];
			battleScreen.maxHp += GameEngine.itemTable[index][7] * battleScreen.maxHp / 100;
			battleScreen.maxMp += GameEngine.itemTable[index][8] * battleScreen.maxMp / 100;
		}

		if (stat == 0) {
			battleScreen.defense = updated;
		} else if (stat == 1) {
			battleScreen.attack = updated;
		}

	}

	void setBagState(byte state) {
		if (guard4 != ConstantTable.guards[4])
			return;
		bagState = state;
	}

	/**
	 * Pause menu. Main rows 0..5 lead to the field, equipment (13), bag (14), stats (7), tasks (2)
	 * and system (3). Opening a list resets the shared cursors through resetMenuCursors and loads menu
	 * texts set 0. Tasks and system load set 1.
	 */
	void handlePauseMenuKey(int key) {
		if (guard3 != ConstantTable.guards[3])
			return;
		switch (menuState) {
		case MENU_STATE_1:
			switch (key) {
			case -6:
			case -5:
			case 53:
				switch (mainCursor) {
				case -7:
				case 0:
					resetMenuCursors();
					mainCursor = 0;
					// Back to the field: field images and dialog text set 1 replace the menu's
					// before phase 2 resumes.
					GameEngine.loadMenuImages(GameEngine.imageLoadState, 2);
					if (GameEngine.dialogLines == null) {
						GameEngine.loadDialogText(1);
					}

					setPhase((byte) 2);
					break;
				case 1:
					resetMenuCursors();
					menuState = MENU_STATE_13;
					engine.loadSubMenuImages(0);
					break;
				case 2:
					resetMenuCursors();
					menuState = MENU_STATE_14;
					engine.loadSubMenuImages(0);
					break;
				case 3:
					resetMenuCursors();
					menuState = MENU_STATE_7;
					engine.loadSubMenuImages(0);
					break;
				case 4:
					menuState = MENU_STATE_2;
					engine.loadSubMenuImages(1);
					break;
				case 5:
					menuState = MENU_STATE_3;
					engine.loadSubMenuImages(1);
					break;
				default:
					break;
				}
				break;
			case -2:
				mainCursor = GameEngine.incrementTowards(mainCursor, 5, 0);
				break;
			case -1:
				mainCursor = GameEngine.decrementTowards(mainCursor, 0, 5);
				break;
			default:
				break;
			}
			break;
		case MENU_STATE_2:
			switch (key) {
			case -7:
				gridCol = 0;
				gridRow = 0;
				menuState = 1;
				break;
			case -2:
				// gridRow moves inside a six-row window and gridCol is the window's first task.
				// Down on row 5 scrolls while gridCol + 6 < 10, so gridCol stops at 4.
				if (gridRow == 5) {
					if (gridCol + 6 < taskDefs.length) {
						++gridCol;
					}
				} else if (gridRow < taskDefs.length - 1) {
					++gridRow;
				}

				// Any move restarts the hint marquee.
				scrollOffset = defaultScroll;
				break;
			case -1:
				if (gridRow == 0) {
					if (gridCol != 0) {
						--gridCol;
					}
				} else {
					--gridRow;
				}

				scrollOffset = defaultScroll;
				break;
			default:
				break;
			}
			break;
		case MENU_STATE_3:
			switch (key) {
			case -7:
				menuState = 1;
				extraCursor = 0;
				break;
			case -6:
			case -5:
			case 53:
				switch (extraCursor) {
				case 0:
					menuState = MENU_STATE_12;
					break;
				case 1:
					// Toggles music and keeps both label arrays on 11 for off or 12 for on.
					if (GameEngine.musicPlaying) {
						pauseMenuIds[1] = 11;
						gameMenuIds[4] = 11;
						GameEngine.stopMusic();
						GameEngine.musicPlaying = false;
						break;
					}

					pauseMenuIds[1] = 12;
					gameMenuIds[4] = 12;
					GameEngine.musicPlaying = true;
					GameEngine.startMusic();
					break;
				case 2:
					// Quitting to the main menu wipes progress and releases images before the list
					// opens.
					extraCursor = 0;
					clearWorld();
					GameEngine.releaseImages();
					setScene((byte) 1);
					phase = PHASE_1;
					break;
				case 3:
					if (directionKeysFlag) {
						pauseMenuIds[3] = 50;
						directionKeysFlag = false;
						break;
					}

					directionKeysFlag = true;
					pauseMenuIds[3] = 51;
					break;
				case 4:
					// Clearing running stops the loop after this frame, and run then quits the
					// MIDlet.
					running = false;
					if (GameEngine.musicPlaying) {
						GameEngine.stopMusic();
						GameEngine.musicPlaying = false;
						pauseMenuIds[1] = 11;
						gameMenuIds[4] = 11;
					}
					break;
				default:
					break;
				}
				break;
			case -2:
				extraCursor = GameEngine.incrementTowards(extraCursor, pauseMenuIds.length - 1, 0);
				break;
			case -1:
				extraCursor = GameEngine.decrementTowards(extraCursor, 0, pauseMenuIds.length - 1);
				break;
			default:
				break;
			}
			break;
		case MENU_STATE_7:
		case MENU_STATE_13:
			if (key == -7) {
				menuState = 1;
			}
			break;
		case MENU_STATE_10:
			// Any key closes the saved message.
			if (key != 0) {
				menuState = MENU_STATE_3;
			}
			break;
		case MENU_STATE_12:
			switch (key) {
			case -7:
				resetMenuCursors();
				menuState = MENU_STATE_3;
				shopCursor = 0;
				break;
			case -6:
			case -5:
			case 53:
				// shopCursor doubles as the save slot cursor; the slot name is menuTexts[52 +
				// shopCursor], the same names the load list uses.
				saveToSlot(GameEngine.menuTexts[shopCursor + 52]);
				break;
			case -2:
				shopCursor = GameEngine.incrementTowards(shopCursor, mainMenuIds.length - 1, 0);
				break;
			case -1:
				shopCursor = GameEngine.decrementTowards(shopCursor, 0, mainMenuIds.length - 1);
				break;
			default:
				break;
			}
			break;
		case MENU_STATE_14:
			handleBagKey(key);
			break;
		default:
			break;
		}

	}

	/**
	 * Bag handling, driven by bagState. 5 browses a grid four wide: left and right move one
	 * cell, up and down move four. Every move copies the cursor into itemIndex and restarts the
	 * description scroll. 4 is the action bar, 6 is discard confirmation and 9 is the quick-slot
	 * prompt.
	 */
	void handleBagKey(int key) {
		if (guard2 != ConstantTable.guards[2])
			return;
		switch (bagState) {
		case 4:
			handleBagActionKey(key);
			break;
		case 5:
			// bagSize is shared with handleBagActionKey, which sets it to 3, so every grid key
			// restores it to the bag length.
			bagSize = battleScreen.bag.length;
			switch (key) {
			case -7:
				menuState = 1;
				itemCursor = 0;
				break;
			case -6:
			case -5:
			case 53:
				if (battleScreen.bag[itemIndex][0] != -1) {
					itemIndex = itemCursor;
					battleSlot = 0;
					skillCursor = 0;
					setBagState((byte) 4);
				}
				break;
			case -4:
				itemCursor = GameEngine.incrementTowards(itemCursor, bagSize - 1, 0);
				itemIndex = itemCursor;
				scrollOffset = defaultScroll;
				break;
			case -3:
				itemCursor = GameEngine.decrementTowards(itemCursor, 0, bagSize - 1);
				itemIndex = itemCursor;
				scrollOffset = defaultScroll;
				break;
			case -2:
				// Down moves a whole row only if the cell exists: with 28 cells, 23 goes to 27 and
				// 24 stays.
				if (itemCursor < bagSize - 4) {
					itemCursor += 4;
				}

				itemIndex = itemCursor;
				scrollOffset = defaultScroll;
				break;
			case -1:
				if (itemCursor >= 4) {
					itemCursor -= 4;
				}

				itemIndex = itemCursor;
				scrollOffset = defaultScroll;
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (key) {
			case -7:
				break;
			case -6:
				// Left soft discards, right soft cancels, and both return to the grid; any other
				// key keeps the confirmation open.
				battleScreen.removeFromBag(itemIndex);
				break;
			default:
				return;
			}

			setBagState((byte) 5);
			break;
		case 9: {
			int id = battleScreen.bag[itemIndex][0];
			// Only ids from itemTable[0][0] up to, but not including, itemTable[6][0] can go into
			// a quick slot. The bag copy is removed only when addQuickSlot accepts it.
			if (id >= GameEngine.itemTable[0][0] && id < GameEngine.itemTable[6][0]) {
				canQuickSlot = true;
				if (key == -6) {
					if (battleScreen.addQuickSlot(id, battleScreen.bag[itemIndex][2])) {
						battleScreen.removeFromBag(itemIndex);
					}

					setBagState((byte) 5);
				}
				break;
			}

			canQuickSlot = false;
			// When the item may not go in a quick slot, any key closes the message.
			if (key != 0) {
				setBagState((byte) 5);
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Action bar for the item at itemIndex; left and right move between the three actions and
	 * confirm runs the chosen one. itemTable[id][0] classes the item: below 10 a consumable, below
	 * 40 worn equipment, below 70 a weapon for slot 0.
	 */
	void handleBagActionKey(int key) {
		if (guard4 != ConstantTable.guards[4])
			return;
		bagSize = bagActionLabels.length;
		switch (key) {
		case -7:
			setBagState((byte) 5);
			break;
		case -6:
		case -5:
		case 53: {
			int id = battleScreen.bag[itemIndex][0];
			switch (battleSlot) {
			case 0:
				if (GameEngine.itemTable[id][0] >= 0 && GameEngine.itemTable[id][0] < 10) {
					// Bag column 1 says what a consumable restores: 1 HP by column 4, 2 MP by
					// column 5, 3 both.
					switch (battleScreen.bag[itemIndex][1]) {
					case 1:
						battleScreen.healHp(GameEngine.itemTable[id][4]);
						break;
					case 2:
						battleScreen.restoreMp(GameEngine.itemTable[id][5]);
						break;
					case 3:
						battleScreen.healHp(GameEngine.itemTable[id][4]);
						battleScreen.restoreMp(GameEngine.itemTable[id][5]);
						break;
					default:
						break;
					}

					battleScreen.removeFromBag(itemIndex);
					setBagState((byte) 5);
				} else if (GameEngine.itemTable[id][0] < 40) {
					// Equipment needs the hero's level to reach column 4; otherwise nothing
					// happens and the action bar stays open.
					if (battleScreen.level >= GameEngine.itemTable[id][4]) {
						battleScreen.removeFromBag(itemIndex);
						short slotId = GameEngine.itemTable[id][1];
						// Column 1 names the equipment slot. The previous item, if any, is found
						// through findItemIndex and goes back into the bag with the same fields a
						// shop purchase stores, and applyStatDelta shifts defense and the maxima
						// by the difference.
						int oldId = GameEngine.findItemIndex(battleScreen.equipped[slotId]);
						applyStatDelta(0, id, oldId);
						if (oldId != -1) {
							battleScreen.addToBag(oldId, GameEngine.itemTable[oldId][1], GameEngine.itemTable[oldId][2],
									GameEngine.itemTable[oldId][GameEngine.itemTable[oldId].length - 3] - 1);
						}

						battleScreen.equipped[slotId] = (byte) GameEngine.itemTable[id][0];
						setBagState((byte) 5);
					}
				} else if (GameEngine.itemTable[id][0] < 70 && battleScreen.level >= GameEngine.itemTable[id][4]) {
					// Weapons always use slot 0 and change attack.
					int oldId = GameEngine.findItemIndex(battleScreen.equipped[0]);
					applyStatDelta(1, id, oldId);
					battleScreen.removeFromBag(itemIndex);
					battleScreen.addToBag(oldId, GameEngine.itemTable[oldId][1], GameEngine.itemTable[oldId][2],
							GameEngine.itemTable[oldId][GameEngine.itemTable[oldId].length - 3] - 1);
					battleScreen.equipped[0] = (byte) GameEngine.itemTable[id][0];
					setBagState((byte) 5);
				}
				break;
			case 1:
				bagState = 6;
				break;
			case 2:
				// The quick-slot prompt opens only for ids from itemTable[0][0] up to the last
				// row's id; handleBagKey narrows this further.
				if (id >= GameEngine.itemTable[0][0] && id < GameEngine.itemTable[GameEngine.itemTable.length - 1][0]) {
					bagState = 9;
				}
				break;
			default:
				break;
			}
			break;
		}
		case -4:
			skillCursor = GameEngine.incrementTowards(skillCursor, bagSize - 1, 0);
			battleSlot = skillCursor;
			break;
		case -3:
			skillCursor = GameEngine.decrementTowards(skillCursor, 0, bagSize - 1);
			battleSlot = skillCursor;
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the five tab icons from panelmmge[1], 14 px per icon row. The tab for main row
	 * mainCursor uses the highlighted icon 7 rows further down; with mainCursor 2, tab 1 is cut
	 * from y (1 + 7) * 14 = 112. Main row 0 has no tab.
	 */
	void drawPauseTabs(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;
		graphics.drawImage(GameEngine.panelmmge[0], 0, 0, 20);

		for (int index = 0; index < 5; ++index) {
			if (mainCursor == index + 1) {
				graphics.drawRegion(GameEngine.panelmmge[1], 0, (index + 7) * 14, 26, 14, 0, 12, 21 + index * 21 - 11, 20);
			} else {
				graphics.drawRegion(GameEngine.panelmmge[1], 0, index * 14, 26, 14, 0, 12, 21 + index * 21 - 11, 20);
			}
		}

	}

	/**
	 * Six main rows from menuItems, 21 px apart, each drawn black then 1 px lower in white or,
	 * when selected, the highlight colour.
	 */
	void drawMainList(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;
		graphics.setColor(12432805);
		graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		graphics.setColor(3752522);
		graphics.fillRect(3, 3, GameEngine.screenWidth - 8, GameEngine.screenHeight - 8);
		int centerX = GameEngine.screenWidth >> 1;

		for (int j = 0; j < 6; ++j) {
			graphics.setColor(0);
			graphics.drawString(GameEngine.menuItems[j], centerX, 20 + j * 21 - 1, 17);
			if (mainCursor == j) {
				graphics.setColor(16773120);
			} else {
				graphics.setColor(16777215);
			}

			graphics.drawString(GameEngine.menuItems[j], centerX, 20 + j * 21, 17);
		}

	}

	/**
	 * Draws the pause menu screen picked by menuState. MENU_STATE_14 is the bag, with its lower
	 * box chosen by bagState.
	 */
	void drawPauseMenu(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;
		graphics.setColor(9724489);
		graphics.setFont(font);
		switch (menuState) {
		case MENU_STATE_1:
			drawMainList(graphics);
			break;
		case MENU_STATE_2: {
			drawPauseTabs(graphics);
			int selected = -1;

			// Every active task is drawn at the same spots, so the last one with flag 1 is the one
			// left visible and recorded in selected.
			for (int k = 0; k < battleScreen.flags.length; ++k) {
				if (battleScreen.flags[k] == 1) {
					drawWrappedText(graphics, dialogTexts[k], 57, 9, 20, 90);
					graphics.setColor(7640113);
					graphics.drawString(GameEngine.menuTexts[0], 57, 47, 20);
					drawWrappedText(graphics, dialogTexts[k + 13], 57, 69, 20, 90);
					int repeat = GameEngine.screenWidth / (dialogTexts[k + 26].length() * 15) + 2;
					// The hint scrolls 2 px per frame with copies 20 px per character apart; a
					// 10-character hint gives repeat = 240 / 150 + 2 = 3. Once the offset passes
					// one copy's width it restarts at 0.
					scrollOffset += 2;
					graphics.setColor(13487002);
					graphics.setClip(5, 162, 142, 27);

					for (int i = 0; i < repeat; ++i) {
						graphics.drawString(dialogTexts[k + 26], i * (dialogTexts[k + 26].length() * 20) - scrollOffset, 166, 20);
						if (scrollOffset >= dialogTexts[k + 26].length() * 20) {
							scrollOffset = 0;
							graphics.drawString(dialogTexts[k + 26], i * (dialogTexts[k + 26].length() * 20) - scrollOffset, 166, 20);
						}
					}

					selected = k;
				}
			}

			if (selected == -1) {
				// With no active task a fixed hint is shown when flags[5] is done and flags[6] not
				// started, and a general one otherwise.
				if (battleScreen.flags[5] == 2 && battleScreen.flags[6] == 0) {
					drawWrappedText(graphics, "\u5411\u73de\u5df4\u514b\u6751\u7684\u4e9a.\u9053\u592b\u5bfb\u6c42\u5e2e\u52a9\uff01", 57, 9, 20, 90);
					break;
				}

				drawWrappedText(graphics, "\u65b0\u7684\u6311\u6218\u5728\u7b49\u5f85\u7740\u4f60,\u52a0\u6cb9\u554a!", 57, 9, 20, 90);
			}
			break;
		}
		case MENU_STATE_3:
			drawPauseTabs(graphics);

			for (int i = 0; i < 5; ++i) {
				graphics.drawRegion(GameEngine.mmge[0], 0, 0, 59, 17, 0, 71, 40 + i * 28 - 10 - 11, 20);
				if (extraCursor == i) {
					graphics.drawRegion(GameEngine.mmge[1], 0, 0, 75, 24, 0, 63, 37 + i * 28 - 10 - 11, 20);
				}
			}

			graphics.setFont(font);

			for (int i = 0; i < pauseMenuIds.length; ++i) {
				graphics.setColor(0);
				graphics.drawString(GameEngine.menuTexts[pauseMenuIds[i]], 99, i * 28 + 43 - 10 - 11 - 5, 17);
				if (extraCursor == i) {
					graphics.setColor(14274627);
				} else {
					graphics.setColor(13873798);
				}

				graphics.drawString(GameEngine.menuTexts[pauseMenuIds[i]], 100, i * 28 + 42 - 10 - 11 - 5, 17);
			}
			break;
		case MENU_STATE_7: {
			drawPauseTabs(graphics);
			String[] labels = new String[] { "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb", "\u9632\u5fa1" };
			graphics.setColor(7640113);
			graphics.setFont(font);
			graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

			for (int i = 0; i < 6; ++i) {
				graphics.drawRegion(GameEngine.mmge[0], 0, 0, 84, 17, 0, 58, 31 + i * 20 - 11, 20);
			}

			for (int i = 0; i < 6; ++i) {
				graphics.drawString(labels[i], 61, 34 + i * 20 - 11 - 5, 20);
			}

			GameEngine.huaShuZI(graphics, battleScreen.level, 105, 27, 3, 5, GameEngine.mmge[1]);
			// The second number is the experience still needed for the next level.
			GameEngine.huaShuZI(graphics, battleScreen.xpToNextLevel - battleScreen.xpGained, 105, 47, 3, 5, GameEngine.mmge[1]);
			GameEngine.huaShuZI(graphics, battleScreen.hp, 105, 67, 3, 5, GameEngine.mmge[1]);
			GameEngine.huaShuZI(graphics, battleScreen.mp, 105, 87, 3, 5, GameEngine.mmge[1]);
			GameEngine.huaShuZI(graphics, battleScreen.getAttack(), 105, 107, 3, 5, GameEngine.mmge[1]);
			GameEngine.huaShuZI(graphics, battleScreen.defense, 105, 127, 3, 5, GameEngine.mmge[1]);
			break;
		}
		case MENU_STATE_10:
			drawPauseTabs(graphics);
			graphics.setFont(font);
			graphics.setColor(0);
			graphics.drawString(GameEngine.menuTexts[18], 99, (GameEngine.screenHeight >> 1) - 20 - 11, 17);
			graphics.setColor(14274627);
			graphics.drawString(GameEngine.menuTexts[18], 100, (GameEngine.screenHeight >> 1) - 19 - 11, 17);
			break;
		case MENU_STATE_12:
			drawPauseTabs(graphics);

			for (int i = 0; i < 4; ++i) {
				graphics.drawRegion(GameEngine.mmge[0], 0, 0, 59, 17, 0, 71, 40 + i * 28 - 11, 20);
				if (shopCursor == i) {
					graphics.drawRegion(GameEngine.mmge[1], 0, 0, 75, 24, 0, 63, 37 + i * 28 - 11, 20);
				}
			}

			graphics.setFont(font);

			for (int i = 0; i < mainMenuIds.length; ++i) {
				graphics.setColor(0);
				graphics.drawString(GameEngine.menuTexts[mainMenuIds[i]], 99, i * 28 + 43 - 11 - 5, 17);
				if (shopCursor == i) {
					graphics.setColor(14274627);
				} else {
					graphics.setColor(13873798);
				}

				graphics.drawString(GameEngine.menuTexts[mainMenuIds[i]], 100, i * 28 + 42 - 11 - 5, 17);
			}
			break;
		case MENU_STATE_13: {
			drawPauseTabs(graphics);
			String[] labels = new String[] { "\u6b66\u5668", "\u9632\u5177", "\u9970\u54c1", "\u9b54\u6cd5" };
			graphics.setColor(13487002);

			for (int i = 0; i < 4; ++i) {
				graphics.drawImage(GameEngine.mmge[1], 61, 25 + i * 34 - 11, 20);
				graphics.drawRegion(GameEngine.mmge[2], 20 + i * 20, 0, 20, 20, 0, 115, 30 + i * 34 - 11, 20);
				graphics.drawString(labels[i], 77, 33 + i * 34 - 11 - 5, 20);
			}

			int[] slotIndexes = new int[battleScreen.equipped.length];

			// Maps each equipment slot to its itemTable row by matching ids from row 7 on; empty
			// slots are skipped when drawing.
			for (int i = 7; i < GameEngine.itemTable.length; ++i) {
				for (int k = 0; k < battleScreen.equipped.length; ++k) {
					if (GameEngine.itemTable[i][0] == battleScreen.equipped[k]) {
						slotIndexes[k] = i;
					}
				}
			}

			for (int i = 0; i < 5; ++i) {
				if (battleScreen.equipped[i] != -1) {
					GameEngine.huaI(graphics, 117, 32 + i * 34 - 11, 16, 16, GameEngine.itemTable[slotIndexes[i]][2] - 1, GameEngine.mmge[0]);
				}
			}
			break;
		}
		case MENU_STATE_14: {
			drawPauseTabs(graphics);

			for (int i = 0; i < 7; ++i) {
				for (int k = 0; k < 4; ++k) {
					graphics.drawRegion(GameEngine.mmge[2], 0, 0, 20, 20, 0, 76 + k * 19 - 13, 18 + i * 19 - 11, 20);
				}
			}

			for (int i = 0; i < battleScreen.bag.length; ++i) {
				if (battleScreen.bag[i][0] != -1) {
					GameEngine.huaI(graphics, i % 4 * 19 + 78 - 13, i / 4 * 19 + 20 - 11, 16, 16, battleScreen.bag[i][2] - 1, GameEngine.mmge[0]);
				}
			}

			graphics.setClip(107, 144, 10, 10);
			graphics.drawImage(GameEngine.panelmmge[3], 107, 145, 20);
			GameEngine.huaShuZI(graphics, battleScreen.gold, 119, 147, 3, 5, GameEngine.panelmmge[2]);
			graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

			int frame = 0;
			if (frameTick != 7) {
				++frameTick;
			} else {
				frameTick = 0;
			}

			// frameTick runs 0..7 and ticks 4..7 use the second cursor image, so the cursor
			// switches every four frames.
			if (frameTick / 4 == 1) {
				frame = 1;
			}

			graphics.drawRegion(GameEngine.mmge[1], frame * 25, 0, 25, 25, 0, itemIndex % 4 * 19 + 73 - 13, itemIndex / 4 * 19 + 16 - 11, 20);
			switch (bagState) {
			case 4:
				graphics.setColor(9724489);

				for (int index = 0; index < 3; ++index) {
					graphics.drawString(GameEngine.menuTexts[bagActionLabels[index]], 30 + index * 47 - 13, GameEngine.screenHeight - 152, 20);
				}

				graphics.setColor(14668408);
				graphics.drawString(GameEngine.menuTexts[bagActionLabels[battleSlot]], 30 + battleSlot * 47 - 13, GameEngine.screenHeight - 152, 20);
				break;
			case 5: {
				graphics.setColor(13487002);
				int lineOffset = 0;
				if (battleScreen.bag[itemIndex][0] != -1) {
					// Bag column 3 indexes the item's description in dialogLines; it scrolls 3 px
					// per frame at 18 px per character.
					String line = GameEngine.dialogLines[battleScreen.bag[itemIndex][3]];
					int repeat = GameEngine.screenWidth / (line.length() * 18) + 2;
					scrollOffset += 3;
					graphics.setClip(5, 162, 142, 27);

					for (int i = 0; i < repeat; ++i) {
						graphics.drawString(GameEngine.dialogLines[battleScreen.bag[itemIndex][3]], i * (GameEngine.dialogLines[battleScreen.bag[itemIndex][3]].length() * 18) - scrollOffset,
								166, 20);
						if (scrollOffset >= GameEngine.dialogLines[battleScreen.bag[itemIndex][3]].length() * 18) {
							scrollOffset = 0;
							graphics.drawString(GameEngine.dialogLines[battleScreen.bag[itemIndex][3]],
									i * (GameEngine.dialogLines[battleScreen.bag[itemIndex][3]].length() * 18) - scrollOffset, 166, 20);
						}
					}
				}
				break;
			}
			case 6:
				GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
				graphics.setColor(15461888);
				graphics.drawString(GameEngine.menuTexts[14], 14, 168, 20);
				break;
			case 9:
				// With all three quick slots taken the full message wins; otherwise canQuickSlot,
				// set on the last key, picks menuTexts 16 or 17.
				if (BattleScreen.quickSlots[0][0] != -1 && BattleScreen.quickSlots[1][0] != -1 && BattleScreen.quickSlots[2][0] != -1) {
					GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
					graphics.setColor(15461888);
					graphics.drawString(GameEngine.menuTexts[15], 14, 168, 20);
					break;
				}

				GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
				if (canQuickSlot) {
					graphics.setColor(15461888);
					graphics.drawString(GameEngine.menuTexts[16], 14, 168, 20);
					break;
				}

				graphics.setColor(15461888);
				graphics.drawString(GameEngine.menuTexts[17], 14, 168, 20);
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Wraps text greedily by pixel width and draws each line twice, black then 1 px down and right
	 * in colour, 18 px per line. A line ends where the prefix still fits maxWidth but one more
	 * character reaches it; once the rest is narrower than maxWidth it becomes the last line and
	 * the method returns. lines holds five entries, and exceptions are printed.
	 */
	static void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int maxWidth) {
		if (guard6 != ConstantTable.guards[6])
			return;
		try {
			graphics.setFont(Font.getFont(64, 0, 8));
			int length = text.length();
			String[] lines = new String[5];
			int start = 0;
			int lineIndex = 0;

			for (int end = 2; end <= length + 1; ++end) {
				if (Font.getFont(64, 0, 8).stringWidth(text.substring(start, end - 1)) <= maxWidth
						&& Font.getFont(64, 0, 8).stringWidth(text.substring(start, end == length + 1 ? length : end)) >= maxWidth) {
					lines[lineIndex] = text.substring(start, end - 1);
					graphics.setColor(0);
					graphics.drawString(lines[lineIndex], x, y + 18 * lineIndex, anchor);
					graphics.setColor(13487002);
					graphics.drawString(lines[lineIndex], x + 1, y + 18 * lineIndex + 1, anchor);
					start = end - 1;
					++lineIndex;
				} else if (Font.getFont(64, 0, 8).stringWidth(text.substring(start, length)) < maxWidth) {
					lines[lineIndex] = text.substring(start, length);
					graphics.setColor(0);
					graphics.drawString(lines[lineIndex], x, y + 18 * lineIndex, anchor);
					graphics.setColor(13487002);
					graphics.drawString(lines[lineIndex], x + 1, y + 18 * lineIndex + 1, anchor);
					return;
				}
			}
		} catch (Exception e) {
			System.out.println("Art_word = " + e);
		}

	}

	/**
	 * Returns the table row for a stage. In phase 0 it is the stageTable row enterStage saved in
	 * battleScreen.enemyIndex; otherwise mapNpcTable is searched by column 0, so stage 7 gives row
	 * 6, and -1 means no row.
	 */
	int findStageRow(int stageId) {
		if (guard4 != ConstantTable.guards[4])
			return 0;
		switch (phase) {
		case PHASE_0:
			return battleScreen.enemyIndex;
		default:
			for (int i = 0; i < mapNpcTable.length; ++i) {
				if (mapNpcTable[i][0] == stageId) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * Wipes progress for a new, loaded or abandoned game. Bag rows from 2 and equipment slots from
	 * 1 are set to -1 before resetBag and resetStats run, then every task flag, switch, used slot,
	 * opened chest, flagArray and taskDone entry, itemSlots entry and the kill count are reset.
	 */
	void clearWorld() {
		if (guard0 != ConstantTable.guards[0])
			return;
		releaseAssets();
		// On the ending scene sound state is left alone; elsewhere sound is enabled and music
		// restarted if it was on.
		if (sceneState != 5) {
			GameEngine.soundEnabled = true;
			if (GameEngine.musicPlaying) {
				GameEngine.startMusic();
			}
		}

		for (int i = 2; i < battleScreen.bag.length; ++i) {
			for (int j = 0; j < battleScreen.bag[i].length; ++j) {
				battleScreen.bag[i][j] = -1;
			}
		}

		for (int i = 1; i < battleScreen.equipped.length; ++i) {
			battleScreen.equipped[i] = -1;
		}

		battleScreen.resetBag();
		storyTextY = 192;
		battleScreen.resetStats();

		for (int i = 0; i < battleScreen.flags.length; ++i) {
			battleScreen.flags[i] = 0;
		}

		for (int i = 0; i < BattleScreen.switches.length; ++i) {
			BattleScreen.switches[i] = 0;
		}

		for (int i = 0; i < BattleScreen.usedSlots.length; ++i) {
			BattleScreen.usedSlots[i] = 0;
		}

		for (int i = 0; i < Monster.opened.length; ++i) {
			Monster.opened[i] = 0;
		}

		for (int i = 0; i < flagArray.length; ++i) {
			flagArray[i] = 0;
		}

		for (int i = 0; i < taskDone.length; ++i) {
			taskDone[i] = 0;
		}

		for (int i = 0; i < itemSlots.length; ++i) {
			itemSlots[i] = -1;
		}

		Enemy.killCount = 0;
	}

	/**
	 * Outside dialogs, soft left opens the pause menu except in phases 0 and 3. There only '#'
	 * (35) acts, and it skips the intro of stage row 0. While a dialog or battle is open, every
	 * key goes to handleTalkKey.
	 */
	void handleFieldKey(int keyCode, int key) {
		if (guard0 != ConstantTable.guards[0])
			return;
		if (!inDialog && !inBattle) {
			if (phase != 0 && phase != 3) {
				switch (key) {
				case -6:
					setPhase((byte) 4);
					break;
				default:
					if (gameActive) {
						battleScreen.handleKey(keyCode, key);
					}
					break;
				}
			} else if (key == 35) {
				battleScreen.skipIntro();
			}
		} else {
			handleTalkKey(key);
		}

	}

	/**
	 * Builds a stage: map data first, then images, NPCs and enemies; outside phase 0 it also
	 * places map items, pool monsters and triggers. An exception skips the remaining steps and is
	 * only printed.
	 */
	public void loadScene(int stageId) {
		if (guard5 != ConstantTable.guards[5])
			return;
		try {
			System.gc();
			engine.loadStage(stageId);
			GameEngine.loadMenuImages(GameEngine.imageLoadState, 2);
			loadNpcs(stageId);
			loadEnemies(stageId);
			if (phase != 0) {
				loadItems(stageId);
				loadMonsters(stageId);
				loadTriggers(stageId);
			}
		} catch (Exception e) {
			System.out.println(" loadSence err:" + e);
		}

	}

	/**
	 * Centres a 240 by 320 view on the hero in phases 0 and 2, then starts engine task 2; the
	 * loading scene waits for engine.hasNextState to reach 2. A hero at (400, 500) gives a camera
	 * at (280, 340).
	 */
	void setCamera(int stageId) {
		if (guard2 != ConstantTable.guards[2])
			return;
		if (GameEngine.dialogLines == null) {
			GameEngine.loadDialogText(1);
		}

		switch (phase) {
		case PHASE_0:
		case PHASE_2:
			GameEngine.viewWidth = 240;
			GameEngine.viewHeight = 320;
			GameEngine.cameraPX = battleScreen.posX - GameEngine.viewWidth / 2;
			GameEngine.cameraPY = battleScreen.posY - GameEngine.viewHeight / 2;
			engine.startTask(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Frees a stage's images and returns each pooled object to its free state so the next stage
	 * refills the same slots. It does nothing while GameEngine.stage is 0. Trigger slots are
	 * replaced with new objects; the other pools are reset in place.
	 */
	void releaseAssets() {
		if (guard0 != ConstantTable.guards[0])
			return;
		if (GameEngine.stage != 0) {
			for (int i = 0; i < GameEngine.pmmge.length; ++i) {
				if (GameEngine.pmmge[i] != null) {
					GameEngine.pmmge[i] = null;
				}
			}

			for (int i = 0; i < npcs.length; ++i) {
				npcs[i].actorId = 0;
			}

			for (int i = 0; i < monsters.length; ++i) {
				monsters[i].type = 0;
				monsters[i].resetEffects();
				monsters[i].sprite.setPlaying(false);
			}

			for (int i = 0; i < monsterPool.length; ++i) {
				monsterPool[i].hidden = true;
				monsterPool[i].setPlaying(false);
			}

			for (int i = 0; i < skillSlots.length; ++i) {
				skillSlots[i].active = false;
				skillSlots[i].healOrb = false;
			}

			for (int i = 0; i < playerShots.length; ++i) {
				playerShots[i].free = true;
			}

			for (int i = 0; i < effects.length; ++i) {
				effects[i].inUse = false;
				effects[i].setPlaying(false);
			}

			for (int i = 0; i < items.length; ++i) {
				items[i].type = -1;
			}

			for (int i = 0; i < GameEngine.supplyImages.length; ++i) {
				GameEngine.supplyImages[i] = null;
			}

			GameEngine.dialogLines = null;

			for (int i = 0; i < npcs.length; ++i) {
				npcs[i].effects.setPlaying(false);
			}

			for (int i = 0; i < skillEffects.length; ++i) {
				skillEffects[i].setPlaying(false);
				skillEffects[i] = new MapObject(-1);
			}

			taskTable = null;
			GameEngine.trapImages[0] = null;
			GameEngine.trapImages[1] = null;
			battleScreen.idleTicks = 0;
			GameEngine.failImage = null;
			GameEngine.releaseMapDataAll();
			System.gc();
		}

	}

	/**
	 * Fills monsters from slot 0 in table order, loading each enemy's image from spawn column 2.
	 * Phase 0 matches stageTable columns from 11 against GameScreen.enemySpawnTable; other phases
	 * match mapNpcTable columns from 1 against Enemy.spawnTable. Slots past the count keep type 0
	 * from releaseAssets, so updates and drawing skip them.
	 */
	void loadEnemies(int stageId) {
		if (guard1 != ConstantTable.guards[1])
			return;
		switch (phase) {
		case PHASE_0: {
			int count = 0;
			int row = findStageRow(stageId);
			if (row != -1) {
				for (int i = 0; i < stageTable[row].length - 11; ++i) {
					for (int k = 0; k < GameScreen.enemySpawnTable.length; ++k) {
						if (stageTable[row][11 + i] == GameScreen.enemySpawnTable[k][0]) {
							GameEngine.loadSpawnImage(3, GameScreen.enemySpawnTable[k][2]);
							monsters[count].loadSpawn(GameScreen.enemySpawnTable[k]);
							++count;
						}
					}
				}
			}
			break;
		}
		default: {
			int count = 0;
			int row = findStageRow(stageId);
			if (row != -1) {
				for (int i = 1; i < mapNpcTable[row].length; ++i) {
					for (int k = 0; k < Enemy.spawnTable.length; ++k) {
						if (mapNpcTable[row][i] == Enemy.spawnTable[k][0]) {
							GameEngine.loadSpawnImage(3, Enemy.spawnTable[k][2]);
							monsters[count].loadSpawn(Enemy.spawnTable[k]);
							++count;
						}
					}
				}
			}
			break;
		}
		}

	}

	/**
	 * Same pattern for NPCs: phase 0 reads stageTable from column 10 against
	 * GameScreen.spawnTable, other phases mapNpcTable against Actor.spawnTable, with the image id
	 * in spawn column 1. Outside phase 0 each NPC's task marker is set as it loads.
	 */
	void loadNpcs(int stageId) {
		if (guard3 != ConstantTable.guards[3])
			return;
		switch (phase) {
		case PHASE_0: {
			int count = 0;
			int row = findStageRow(stageId);
			if (row != -1) {
				for (int i = 0; i < stageTable[row].length - 10; ++i) {
					for (int k = 0; k < GameScreen.spawnTable.length; ++k) {
						if (stageTable[row][10 + i] == GameScreen.spawnTable[k][0]) {
							GameEngine.loadSpawnImage(2, GameScreen.spawnTable[k][1]);
							npcs[count].load(GameScreen.spawnTable[k]);
							++count;
						}
					}
				}
			}
			break;
		}
		default: {
			int count = 0;
			int row = findStageRow(stageId);
			if (row != -1) {
				for (int i = 1; i < mapNpcTable[row].length; ++i) {
					for (int k = 0; k < Actor.spawnTable.length; ++k) {
						if (mapNpcTable[row][i] == Actor.spawnTable[k][0]) {
							GameEngine.loadSpawnImage(2, Actor.spawnTable[k][1]);
							npcs[count].load(Actor.spawnTable[k]);
							updateNpcTask(count, Actor.spawnTable[k][0]);
							++count;
						}
					}
				}
			}
			break;
		}
		}

	}

	/**
	 * Sets up a trigger slot for each id 110..239 in the stage row at index id - 110, loading trap
	 * image 2 for indexes below 46 and 3 for the rest, so id 113 gives index 3 and image 2. Slots
	 * after the last one used are hidden and deactivated, and with no row all of them are.
	 */
	void loadTriggers(int stageId) {
		if (guard5 != ConstantTable.guards[5])
			return;
		if (phase != 0) {
			int count = 0;
			int row = findStageRow(stageId);
			if (row != -1) {
				for (int i = 1; i < mapNpcTable[row].length; ++i) {
					if (mapNpcTable[row][i] >= 110 && mapNpcTable[row][i] < 240) {
						int index = mapNpcTable[row][i] - 110;
						if (index < 46) {
							GameEngine.loadTrapImage(2);
						} else {
							GameEngine.loadTrapImage(3);
						}

						skillEffects[count].setupType(index);
						if (count < skillEffects.length) {
							++count;
						}
					}

					if (count >= 0) {
						for (int j = count; j < skillEffects.length; ++j) {
							skillEffects[j].hidden = 1;
							skillEffects[j].activated = false;
						}
					}
				}
			} else {
				for (int i = 0; i < skillEffects.length; ++i) {
					skillEffects[i].hidden = 1;
					skillEffects[i].activated = false;
				}
			}
		}

	}

	/**
	 * count advances even for opened chests, so each spawn keeps the same monsterPool slot on
	 * every visit. Id 241 reads Monster.opened[0].
	 */
	public void loadMonsters(int stageId) {
		if (guard3 != ConstantTable.guards[3])
			return;
		int count = 0;
		int row = findStageRow(stageId);
		if (row != -1) {
			for (int i = 1; i < mapNpcTable[row].length; ++i) {
				for (int k = 0; k < Monster.chestSpawns.length; ++k) {
					if (mapNpcTable[row][i] == Monster.chestSpawns[k][5]) {
						if (Monster.opened[Monster.chestSpawns[k][5] - 241] != 1) {
							GameEngine.loadSupplyImage(0);
							monsterPool[count].placeChest(Monster.chestSpawns[k][5] - 241, Monster.chestSpawns[k][4]);
						}

						++count;
					}
				}
			}
		}

	}

	/**
	 * Each id of 300 or more spawns map item id - 300, so 340 spawns entry 40.
	 */
	public void loadItems(int stageId) {
		if (guard3 != ConstantTable.guards[3])
			return;
		int row = findStageRow(stageId);
		if (row != -1) {
			for (int i = 1; i < mapNpcTable[row].length; ++i) {
				if (mapNpcTable[row][i] >= 300) {
					int rewardId = mapNpcTable[row][i] - 300;
					switch (rewardId) {
					default:
						spawnItemSlot(rewardId, true);
						break;
					}
				}
			}
		}

	}

	/**
	 * Heal orbs use skillSlots 7..9 and drops 0..6, so drops never use up the heal-orb slots.
	 * Nothing spawns when no slot is free.
	 */
	public void spawnSkillAt(int x, int y, int z) {
		if (guard4 != ConstantTable.guards[4])
			return;
		int slot = findFreeEffect();
		if (slot != -1) {
			GameEngine.loadSupplyImage(1);
			skillSlots[slot].spawnHealOrb(x, y, z);
		}

	}

	public int findFreeFx() {
		if (guard5 != ConstantTable.guards[5])
			return 0;
		for (int i = 0; i < skillSlots.length - 3; ++i) {
			if (!skillSlots[i].active && !skillSlots[i].healOrb) {
				return i;
			}
		}

		return -1;
	}

	public int findFreeEffect() {
		if (guard0 != ConstantTable.guards[0])
			return 0;
		for (int i = 7; i < skillSlots.length; ++i) {
			if (!skillSlots[i].active && !skillSlots[i].healOrb) {
				return i;
			}
		}

		return -1;
	}

	public void spawnSlotEffect(int x, int y, int z) {
		if (guard2 != ConstantTable.guards[2])
			return;
		int slot = findFreeFx();
		// Drops whose effectTable column 2 is -1 are not spawned.
		if (slot != -1 && Monster.effectTable[z][2] != -1) {
			GameEngine.loadSupplyImage(Monster.effectTable[z][2]);
			skillSlots[slot].spawnDrop(x, y, z);
		}

	}

	public int findFreeShot() {
		if (guard6 != ConstantTable.guards[6])
			return 0;
		for (int i = 0; i < playerShots.length; ++i) {
			if (playerShots[i].free) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Player shots are kind 2 in the hero's facing, with power 0 and the range pair from getRange;
	 * with all six slots busy nothing spawns.
	 */
	public void spawnPlayerShot() {
		if (guard5 != ConstantTable.guards[5])
			return;
		int slot = findFreeShot();
		int[] range = battleScreen.getRange();
		if (slot != -1) {
			playerShots[slot].init(2, battleScreen.direction, battleScreen.getX(), battleScreen.getY(), 0, range[0], range[1]);
		}

	}

	public void spawnShotAt(int kind, int direction, int x, int y, int power) {
		if (guard7 != ConstantTable.guards[7])
			return;
		int slot = findFreeShot();
		if (slot != -1) {
			playerShots[slot].init(kind, direction, x, y, power, 0, 0);
		}

	}

	/**
	 * Marks the slot used as it returns it, so the caller owns it even before init runs.
	 */
	public int findFreeSlot() {
		if (guard3 != ConstantTable.guards[3])
			return 0;
		for (int i = 0; i < effects.length; ++i) {
			if (!effects[i].inUse) {
				effects[i].inUse = true;
				return i;
			}
		}

		return -1;
	}

	public void spawnSprite(int x, int y, int width, int height, byte[] frames, byte[][] sequences, byte[] parts, Image image, int kind) {
		if (guard0 != ConstantTable.guards[0])
			return;
		int slot = findFreeSlot();
		if (slot != -1) {
			effects[slot].init(x, y, width, height, frames, sequences, parts, image, kind);
		}

	}

	public void spawnEffectAt(int x, int y, int width, int height, int kind, int param, boolean flag, int extra) {
		if (guard0 != ConstantTable.guards[0])
			return;
		int slot = findFreeSlot();
		if (slot != -1) {
			effects[slot].setEffect(x, y, width, height, kind, param, flag, extra);
		}

	}

	public int findFreeItem() {
		if (guard3 != ConstantTable.guards[3])
			return 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].type == -1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Places map item spawnId in a free slot. Types other than 0, 4 and 5 always spawn; those
	 * three read spawn column 6, a 1-based index into MapObject.collected, and are skipped once
	 * that entry is nonzero, so column 6 of 3 reads collected[2] and -1 is never recorded. flag
	 * false or no free slot spawns nothing.
	 */
	public void spawnItemSlot(int spawnId, boolean flag) {
		if (guard1 != ConstantTable.guards[1])
			return;
		if (flag) {
			int slot = findFreeItem();
			if (slot != -1) {
				if (MapObject.spawnTable[spawnId][0] != 0 && MapObject.spawnTable[spawnId][0] != 4 && MapObject.spawnTable[spawnId][0] != 5) {
					items[slot].loadSpawn(spawnId);
				} else {
					short id = MapObject.spawnTable[spawnId][6];
					if (id != -1) {
						if (MapObject.collected[id - 1] == 0) {
							items[slot].loadSpawn(spawnId);
						}
					} else {
						items[slot].loadSpawn(spawnId);
					}
				}
			}
		}

	}

	/**
	 * Chooses what the talk box shows. In modes 1 and 3 with an NPC, nothing pending and no paging
	 * under way, it asks getNpcTaskState, which may start a task, and getFinishTask, which may
	 * complete one. Neither gives plain text in the default colour: the NPC's line in mode 1,
	 * labelValue in mode 3; one gives that text in the task colour. When both return a text no
	 * branch matches and pendingSelect stays -1.
	 */
	public void openDialog(int targetKindValue, int targetNpcValue, int targetIndexValue, int labelValue) {
		if (guard5 != ConstantTable.guards[5])
			return;
		targetMode = targetKindValue;
		switch (targetMode) {
		case 1:
		case 3:
			if (targetNpcValue != -1 && pendingSelect == -1) {
				if (GameEngine.page == 0 && GameEngine.pageCount == 0) {
					targetNpc = targetNpcValue;
					targetIndex = targetIndexValue;
					int startText = getNpcTaskState(npcs[targetNpcValue].actorId);
					int finishText = getFinishTask(npcs[targetNpcValue].actorId);
					if (finishText == -1 && startText == -1) {
						highlightColor = 14217464;
						if (targetMode == 1) {
							pendingSelect = npcs[targetNpcValue].dialogLine;
						} else {
							pendingSelect = labelValue;
						}
					} else if (startText == -1) {
						highlightColor = 16250574;
						pendingSelect = finishText;
					} else if (finishText == -1) {
						highlightColor = 16250574;
						pendingSelect = startText;
					}
				}
			} else if (labelValue != -1) {
				// Without an NPC, labelValue indexes labelIds.
				pendingSelect = labelIds[labelValue];
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm, up, down and 5 move two pages at a time; pageCount 5 shows pages 0, 2 and 4, and
	 * the next key closes. Closing applies the NPC state, refreshes task markers and clears the
	 * key slots so the same press does not act on the field, then returns to phase 0 from 3 and to
	 * phase 2 otherwise.
	 */
	public void handleTalkKey(int key) {
		if (guard4 != ConstantTable.guards[4])
			return;
		switch (key) {
		case -6:
		case -2:
		case -1:
		case 53:
			if (GameEngine.page + 1 < GameEngine.pageCount) {
				GameEngine.page += 2;
				break;
			}

			npcs[targetNpc].applyState(false, targetIndex);
			inDialog = false;
			inBattle = false;
			refreshNpcTasks();
			pendingSelect = -1;
			GameEngine.page = 0;
			GameEngine.pageCount = 0;
			battleScreen.subState = 1;
			instance.keyState[1] = instance.keyState[3] = 0;
			switch (phase) {
			case PHASE_3:
				setPhase((byte) 0);
				return;
			default:
				setPhase((byte) 2);
				return;
			}
		default:
			break;
		}

	}

	/**
	 * Called every frame in phases 1 and 3, so keys there go to handleTalkKey.
	 */
	public void markBattleDone() {
		if (guard6 != ConstantTable.guards[6])
			return;
		inBattle = true;
	}

	public void drawStoryLine(Graphics graphics, int index) {
		if (guard3 != ConstantTable.guards[3])
			return;
		GameEngine.drawDialogLines(graphics, storyTexts[index], storyTextY);
	}

	/**
	 * The bottom 40 px box uses highlightColor. openDialog sets it to the task colour while a
	 * task text is shown.
	 */
	public void drawTalkBox(Graphics graphics) {
		if (guard7 != ConstantTable.guards[7])
			return;
		switch (targetMode) {
		case 1:
		case 3:
			if (pendingSelect != -1) {
				GameEngine.drawPanel(graphics, 0, GameEngine.screenHeight - 40, GameEngine.screenWidth, 40, highlightColor);
				GameEngine.drawPagedLines(graphics, GameEngine.dialogLines[pendingSelect], 13, 282, 298);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Phase 0 updates every loaded NPC and enemy; phase 2 only those on screen, using
	 * camera-relative positions. Live shots update in both.
	 */
	void updateField() {
		if (guard1 != ConstantTable.guards[1])
			return;
		switch (phase) {
		case PHASE_0:
			battleScreen.updateState();

			for (int i = 0; i < npcs.length; ++i) {
				if (npcs[i].actorId != 0) {
					npcs[i].update();
				}
			}

			for (int i = 0; i < monsters.length; ++i) {
				if (monsters[i].type != 0) {
					monsters[i].update();
				}
			}

			for (int i = 0; i < playerShots.length; ++i) {
				if (!playerShots[i].free) {
					playerShots[i].update();
				}
			}
			break;
		case PHASE_1:
		case PHASE_3:
			markBattleDone();
			break;
		case PHASE_2:
			battleScreen.updateState();

			for (int i = 0; i < npcs.length; ++i) {
				if (npcs[i].actorId != 0 && GameEngine.isOnScreen(npcs[i].posX - GameEngine.cameraPX, npcs[i].posY - GameEngine.cameraPY, npcs[i].width, npcs[i].height)) {
					npcs[i].update();
				}
			}

			for (int i = 0; i < monsters.length; ++i) {
				if (monsters[i].type != 0 && GameEngine.isOnScreen(monsters[i].posX - GameEngine.cameraPX, monsters[i].posY - GameEngine.cameraPY, monsters[i].width, monsters[i].height)) {
					monsters[i].update();
				}
			}

			for (int i = 0; i < playerShots.length; ++i) {
				if (!playerShots[i].free) {
					playerShots[i].update();
				}
			}
			break;
		case PHASE_5:
			updateShopSelection();
			break;
		case PHASE_7:
			updateTravelMenu();
			break;
		default:
			break;
		}

	}

	/**
	 * Travel choice in phase 7, at a fixed cost of 100 gold. taskTable columns 5, 6 and 7 give the
	 * first destination's stage and position, and columns 8, 9 and 10 the second. The gold is
	 * taken only after the trip is opened. With less than 100, canAffordTravel false keeps the message up
	 * until back.
	 */
	void updateTravelMenu() {
		if (guard3 != ConstantTable.guards[3])
			return;
		switch (keyState[1]) {
		case -7:
			resetMenuCursors();
			GameEngine.loadMenuImages(GameEngine.imageLoadState, 2);
			if (GameEngine.dialogLines == null) {
				GameEngine.loadDialogText(1);
			}

			travelButton = 0;
			travelChoice = 0;
			setPhase((byte) 2);
			canAffordTravel = true;
			break;
		case -6:
		case -5:
		case 53:
			// These hero states are set whether or not the trip goes ahead.
			battleScreen.sceneMode = 1;
			battleScreen.subState = 1;
			if (travelButton == 0) {
				canAffordTravel = true;
				// With 250 gold and choice 1, the hero goes to stage taskTable[8] and keeps 150.
				if (battleScreen.gold >= 100) {
					if (travelChoice == 0) {
						GameEngine.stage = taskTable[5];
						battleScreen.setTarget(taskTable[6], taskTable[7]);
						switchMode((byte) 2);
					} else {
						GameEngine.stage = taskTable[8];
						battleScreen.setTarget(taskTable[9], taskTable[10]);
						switchMode((byte) 2);
					}

					battleScreen.gold -= 100;
					break;
				}

				canAffordTravel = false;
				break;
			}

			resetMenuCursors();
			GameEngine.loadMenuImages(GameEngine.imageLoadState, 2);
			if (GameEngine.dialogLines == null) {
				GameEngine.loadDialogText(1);
			}

			travelButton = 0;
			travelChoice = 0;
			setPhase((byte) 2);
			break;
		case -4:
		case -3:
			travelButton = travelButton == 0 ? 1 : 0;
			break;
		case -2:
		case -1:
			travelChoice = travelChoice == 0 ? 1 : 0;
			break;
		default:
			break;
		}

	}

	/**
	 * Uses and empties quick slot index: a filled slot heals by itemTable columns 4 and 5 of its
	 * id.
	 */
	void clearSlot(int index) {
		if (guard3 != ConstantTable.guards[3])
			return;
		byte value = BattleScreen.quickSlots[index][0];
		if (value != -1) {
			battleScreen.healHp(GameEngine.itemTable[value][4]);
			battleScreen.restoreMp(GameEngine.itemTable[value][5]);
		}

		BattleScreen.quickSlots[index][0] = -1;
		BattleScreen.quickSlots[index][1] = -1;
	}

	void drawStatusBar(Graphics graphics) {
		if (guard7 != ConstantTable.guards[7])
			return;
		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		graphics.drawImage(GameEngine.effectmmge[1], GameEngine.screenWidth - 60, 5, 20);
		drawHudBars(graphics);
	}

	/**
	 * HP and MP bars are drawn by covering the lost part in black from the right end. maxHp 200
	 * and hp 150 lose 50, so 39 * 50 / 200 = 9 px are blacked from x 49 to 58. Lost HP is clamped
	 * to the maximum, and the 40 px experience bar is skipped when xpNeeded is 0 so nothing
	 * divides by zero.
	 */
	void drawHudBars(Graphics graphics) {
		if (guard0 != ConstantTable.guards[0])
			return;
		graphics.drawImage(GameEngine.mmge[2], 0, 0, 20);
		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		graphics.setColor(0);
		int maxValue = battleScreen.maxHp;
		int hpLost = battleScreen.maxHp - battleScreen.hp;
		int barWidth = 39;
		if (hpLost > maxValue) {
			hpLost = maxValue;
		}

		int hpBar = barWidth * hpLost / maxValue;
		graphics.fillRect(58 - hpBar, 2, hpBar, 5);
		int maxMp = battleScreen.maxMp;
		int mpBar = barWidth * (battleScreen.maxMp - battleScreen.mp) / maxMp;
		graphics.fillRect(59 - mpBar, 12, mpBar, 4);
		if (battleScreen.equipped[3] != -1) {
			int slotIndex = GameEngine.findItemIndex(battleScreen.equipped[3]);
			GameEngine.huaI(graphics, 2, 2, 16, 16, GameEngine.itemTable[slotIndex][2] - 1, GameEngine.mmge[0]);
		}

		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		int xpNeeded = battleScreen.xpToNextLevel;
		int xpGained = battleScreen.xpGained;
		graphics.setColor(65280);
		if (xpNeeded != 0) {
			graphics.fillRect(15, 19, 40 * xpGained / xpNeeded, 2);
		}

	}

	/**
	 * Rebuilds drawOrder: the hero first, then on-screen NPCs, enemies and playing items, live
	 * shots and visible pool monsters, each with a sort point near its middle or feet. A bubble
	 * sort on y then puts lower objects later, so they cover those behind them.
	 */
	void updateDrawOrder() {
		if (guard3 != ConstantTable.guards[3])
			return;
		int count = 0;
		drawOrder[count][0] = 1;
		drawOrder[count][1] = 0;
		drawOrder[count][2] = battleScreen.posX + battleScreen.width / 2;
		drawOrder[count][3] = battleScreen.posY + battleScreen.height / 2;
		++count;

		for (int index = 0; index < npcs.length; ++index) {
			if (npcs[index].actorId != 0
					&& GameEngine.isOnScreen(GameEngine.worldToScreenX(npcs[index].posX), GameEngine.worldToScreenY(npcs[index].posY), npcs[index].width, npcs[index].height)) {
				drawOrder[count][0] = 2;
				drawOrder[count][1] = index;
				drawOrder[count][2] = npcs[index].posX + npcs[index].width / 2;
				drawOrder[count][3] = npcs[index].posY + npcs[index].height / 2;
				++count;
			}
		}

		for (int index = 0; index < monsters.length; ++index) {
			if (monsters[index].type != 0
					&& GameEngine.isOnScreen(monsters[index].posX - GameEngine.cameraPX, monsters[index].posY - GameEngine.cameraPY, monsters[index].width, monsters[index].height)) {
				drawOrder[count][0] = 3;
				drawOrder[count][1] = index;
				drawOrder[count][2] = monsters[index].posX + monsters[index].width / 2;
				drawOrder[count][3] = monsters[index].posY + monsters[index].height / 2;
				++count;
			}
		}

		for (int index = 0; index < items.length; ++index) {
			if (items[index].type != -1 && GameEngine.isOnScreen(items[index].getX() - GameEngine.cameraPX, items[index].getY() - GameEngine.cameraPY, 40, 50) && items[index].isPlaying()) {
				// Items get sort offsets by type: type 0 is moved by (8, 3), type 4 by 10 in y,
				// and the rest use their position.
				switch (items[index].type) {
				case 0:
					drawOrder[count][0] = 4;
					drawOrder[count][1] = index;
					drawOrder[count][2] = items[index].getX() + 8;
					drawOrder[count][3] = items[index].getY() + 3;
					++count;
					break;
				case 4:
					drawOrder[count][0] = 8;
					drawOrder[count][1] = index;
					drawOrder[count][2] = items[index].getX();
					drawOrder[count][3] = items[index].getY() + 10;
					++count;
					break;
				default:
					drawOrder[count][0] = 6;
					drawOrder[count][1] = index;
					drawOrder[count][2] = items[index].getX();
					drawOrder[count][3] = items[index].getY();
					++count;
					break;
				}
			}
		}

		for (int index = 0; index < playerShots.length; ++index) {
			if (!playerShots[index].free) {
				drawOrder[count][0] = 5;
				drawOrder[count][1] = index;
				drawOrder[count][2] = playerShots[index].getX();
				drawOrder[count][3] = playerShots[index].getY();
				++count;
			}
		}

		for (int index = 0; index < monsterPool.length; ++index) {
			if (!monsterPool[index].hidden && GameEngine.isOnScreen(monsterPool[index].getX() - GameEngine.cameraPX, monsterPool[index].getY() - GameEngine.cameraPY, 35, 35)) {
				drawOrder[count][0] = 7;
				drawOrder[count][1] = index;
				drawOrder[count][2] = monsterPool[index].getX() + 14;
				drawOrder[count][3] = monsterPool[index].getY() + 16;
				++count;
			}
		}

		sortedCount = count;
		int index = count;

		// bubble sort by the y coordinate so lower objects are drawn later
		while (--index >= 0) {
			for (int i = 0; i < index; ++i) {
				if (drawOrder[i][0] != 0 && drawOrder[i][3] > drawOrder[i + 1][3]) {
					int temp[] = new int[] { drawOrder[i][0], drawOrder[i][1], drawOrder[i][2], drawOrder[i][3] };
					drawOrder[i][0] = drawOrder[i + 1][0];
					drawOrder[i + 1][0] = temp[0];
					drawOrder[i][1] = drawOrder[i + 1][1];
					drawOrder[i + 1][1] = temp[1];
					drawOrder[i][2] = drawOrder[i + 1][2];
					drawOrder[i + 1][2] = temp[2];
					drawOrder[i][3] = drawOrder[i + 1][3];
					drawOrder[i + 1][3] = temp[3];
				}
			}
		}

	}

	/**
	 * Draws one drawOrder row by kind; the hero is not drawn while enemyIndex is 9.
	 */
	void drawEntry(Graphics graphics, int[] entry) {
		if (guard6 != ConstantTable.guards[6])
			return;
		if (entry[0] != 0) {
			switch (entry[0]) {
			case 1:
				if (battleScreen.enemyIndex != 9) {
					battleScreen.paintOverlay(graphics);
				}
				break;
			case 2:
				if (npcs[entry[1]].actorId != 0) {
					npcs[entry[1]].paint(graphics);
				}
				break;
			case 3:
				monsters[entry[1]].draw(graphics);
				break;
			case 4:
				items[entry[1]].draw(graphics);
				break;
			case 5:
				playerShots[entry[1]].draw(graphics);
				break;
			case 6:
				items[entry[1]].draw(graphics);
				break;
			case 7:
				monsterPool[entry[1]].draw(graphics);
				break;
			case 8:
				items[entry[1]].draw(graphics);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Interleaves sprites with map objects. Each row gets from findObjectBelow the object it must
	 * precede; objects are drawn from depth - 1 down to 0, each just after the sprites assigned to
	 * it, and rows marked 999 are drawn last over everything.
	 */
	void drawWorld(Graphics graphics) {
		if (guard6 != ConstantTable.guards[6])
			return;
		updateDrawOrder();
		int depth = GameEngine.countVisibleObjects();

		for (int k = 0; k < sortedCount; ++k) {
			depthBuffer[k] = GameEngine.findObjectBelow(depth, drawOrder[k][2], drawOrder[k][3]);
		}

		for (int k = depth - 1; k >= 0; --k) {
			for (int i = 0; i < sortedCount; ++i) {
				if (depthBuffer[i] == k) {
					drawEntry(graphics, drawOrder[i]);
				}
			}

			GameEngine.drawObject(graphics, k);
		}

		for (int k = 0; k < sortedCount; ++k) {
			if (depthBuffer[k] == 999) {
				drawEntry(graphics, drawOrder[k]);
			}
		}

	}

	/**
	 * Pause menu and shop are drawn only once loading has finished; the travel menu draws at once.
	 * The field layers are map, active skill slots, visible triggers, sorted sprites and objects,
	 * upper tile layer, effects, key hint and weather, all skipped while enemyIndex is 5.
	 */
	void drawGameScreen(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;
		switch (phase) {
		case PHASE_4:
			if (engine.hasNextState == 2) {
				drawPauseMenu(graphics);
			}
			break;
		case PHASE_5:
			if (engine.hasNextState == 2) {
				drawShopScreen(graphics);
			}
			break;
		case PHASE_7:
			drawTravelMenu(graphics);
			break;
		default:
			if (engine.hasNextState == 2) {
				if (battleScreen.enemyIndex != 5) {
					GameEngine.renderMap(graphics);

					for (int index = 0; index < skillSlots.length; ++index) {
						if (skillSlots[index].active || skillSlots[index].healOrb) {
							skillSlots[index].paint(graphics);
						}
					}

					for (int index = 0; index < skillEffects.length; ++index) {
						if (skillEffects[index].hidden == 0
								&& GameEngine.isOnScreen(GameEngine.worldToScreenX(skillEffects[index].getX()), GameEngine.worldToScreenY(skillEffects[index].getY()), skillEffects[index].goldReward,
										skillEffects[index].expReward)) {
							skillEffects[index].draw(graphics);
						}
					}

					drawWorld(graphics);
					// With more than one tile layer, tiles under actors are marked before the top
					// layer is drawn.
					if (GameEngine.tileLayers.length > 1) {
						markActorTiles(graphics);
						engine.drawTileLayer(graphics);
					}

					for (int index = 0; index < effects.length; ++index) {
						if (effects[index].isPlaying()
								&& GameEngine.isOnScreen(GameEngine.worldToScreenX(effects[index].getX()), GameEngine.worldToScreenY(effects[index].getY()), effects[index].goldReward, effects[index].expReward)) {
							effects[index].draw(graphics);
						}
					}

					if (phase != 0 && phase != 3 && phase != 1) {
						drawKeyHint(graphics);
					}

					graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					switch (GameEngine.stage) {
					case 2:
						break;
					case 5:
					case 13:
					case 14:
						GameEngine.drawRain(graphics);
						break;
					case 8:
					case 9:
						GameEngine.drawStars(graphics);
						break;
					default:
						// Weather is drawn only once idleTicks reaches idleLimit. The counter
						// then runs on and restarts at 0 after passing 300. Stages 7..11 and above
						// 18 get stars; 12..15 and below 6 get particles.
						if (battleScreen.idleTicks >= battleScreen.idleLimit) {
							graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
							if (GameEngine.stage > 6 && GameEngine.stage < 12 || GameEngine.stage > 18) {
								GameEngine.drawStars(graphics);
							} else if (GameEngine.stage > 11 && GameEngine.stage < 16 || GameEngine.stage < 6) {
								GameEngine.drawRain(graphics);
							}

							if (battleScreen.idleTicks++ > 300) {
								battleScreen.idleTicks = 0;
							}
						}
						break;
					}
				}

				++GameEngine.time;
				if (!inDialog && !inBattle) {
					// Outside dialogs, normal play shows the status bar; phases 0 and 3 show the
					// black bars instead.
					if (phase != 0 && phase != 3) {
						drawStatusBar(graphics);
						fadeHeight = 0;
						return;
					}

					// Phase 3 resets the bars each frame, so they only grow in phase 0: 3 px per
					// frame to 33 over 11 frames.
					if (phase == 3) {
						fadeHeight = 0;
					}

					graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					graphics.setColor(3279616);
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameEngine.screenWidth, fadeHeight);
					graphics.fillRect(0, GameEngine.screenHeight - fadeHeight, GameEngine.screenWidth, fadeHeight);
					if (battleScreen.enemyIndex == 0) {
						// The skip prompt switches between black and white every 6 ticks of
						// GameEngine.time.
						if (GameEngine.time % 12 < 6) {
							graphics.setColor(0);
						} else {
							graphics.setColor(16777215);
						}

						graphics.setClip(0, GameEngine.screenHeight - 33, GameEngine.screenWidth, 33);
						graphics.drawString("\u6309\uff03\u952e\u8df3\u8fc7", GameEngine.screenWidth >> 1, GameEngine.screenHeight - 5, 33);
					}

					if (fadeHeight == 33) {
						return;
					}

					fadeHeight += 3;
					return;
				}

				// In a dialog or battle the talk box takes the place of the status bar.
				drawTalkBox(graphics);
			}
			break;
		}

	}

	/**
	 * Highlights row 0 at y 83 or row 1 at y 103 according to keySetupRow.
	 */
	void drawKeySetup(Graphics graphics) {
		if (guard4 != ConstantTable.guards[4])
			return;
		graphics.setColor(0);
		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		graphics.setColor(20592);
		graphics.drawString("\u4eba\u7269\u884c\u8d70\u6309\u952e\u9009\u62e9", GameEngine.screenWidth >> 1, 50, 17);
		graphics.setColor(14217464);
		graphics.drawString("\u4eba\u7269\u884c\u8d70\u6309\u952e\u9009\u62e9", (GameEngine.screenWidth >> 1) + 1, 51, 17);
		// Red stays at 255 while green and blue are random each frame, so the highlight bar
		// flickers.
		graphics.setColor(255, Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 156);
		if (keySetupRow == 0) {
			graphics.fillRect(0, 83, GameEngine.screenWidth, 14);
		} else {
			graphics.fillRect(0, 103, GameEngine.screenWidth, 14);
		}

		graphics.setColor(14217464);
		graphics.drawString("2\u30014\u30016\u30018 \u952e", GameEngine.screenWidth >> 1, 80, 17);
		graphics.drawString("1\u30013\u30017\u30019 \u952e", GameEngine.screenWidth >> 1, 100, 17);
		graphics.drawString(GameEngine.menuTexts[48], 10, GameEngine.screenHeight - 20, 20);
		graphics.drawString(GameEngine.menuTexts[9], GameEngine.screenWidth - 35, GameEngine.screenHeight - 20, 20);
	}

	/**
	 * Warns when the held key is a digit from the set not used for walking. Digit keys report
	 * their character codes, 49 for 1 up to 57 for 9.
	 */
	void drawKeyHint(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;
		switch (keyState[0]) {
		case 49:
		case 51:
		case 55:
		case 57:
			if (directionKeysFlag) {
				graphics.setClip(0, 0, GameEngine.screenHeight, GameEngine.screenWidth);
				graphics.setColor(255, Math.abs(random.nextInt()) % 100, Math.abs(random.nextInt()) % 100);
				graphics.drawString("2\u30014\u30016\u30018 \u952e\u4e3a\u65b9\u5411\u952e\uff01", GameEngine.screenWidth >> 1, 100, 17);
			}
			break;
		case 50:
		case 52:
		case 54:
		case 56:
			if (!directionKeysFlag) {
				graphics.setClip(0, 0, GameEngine.screenHeight, GameEngine.screenWidth);
				graphics.setColor(255, Math.abs(random.nextInt()) % 100, Math.abs(random.nextInt()) % 100);
				graphics.drawString("1\u30013\u30017\u30019 \u952e\u4e3a\u65b9\u5411\u952e\uff01", GameEngine.screenWidth >> 1, 100, 17);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Destination names are menuTexts indexed by the stage ids in taskTable columns 5 and 8, with
	 * stage 10 shown as menuTexts[58]. The chosen destination and button are drawn again in the
	 * highlight colours, the button marked with a star.
	 */
	void drawTravelMenu(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;
		drawFrameBorder(graphics, 10, 40, 155, 70, bgColors);
		if (canAffordTravel) {
			short nameId = taskTable[5];
			if (taskTable[5] == 10) {
				nameId = 58;
			}

			GameEngine.drawOutlinedText(graphics, GameEngine.menuTexts[57] + GameEngine.menuTexts[nameId] + GameEngine.menuTexts[56], 88, 42, 17, 16777215, 0);
			GameEngine.drawOutlinedText(graphics, GameEngine.menuTexts[57] + GameEngine.menuTexts[taskTable[8]] + GameEngine.menuTexts[56], 88, 60, 17, 16777215, 0);
			graphics.setColor(Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 156);
			if (travelChoice == 0) {
				GameEngine.drawOutlinedText(graphics, GameEngine.menuTexts[57] + GameEngine.menuTexts[nameId] + GameEngine.menuTexts[56], 88, 42, 17, 15705682, 12400681);
			} else {
				GameEngine.drawOutlinedText(graphics, GameEngine.menuTexts[57] + GameEngine.menuTexts[taskTable[8]] + GameEngine.menuTexts[56], 88, 60, 17, 15705682, 12400681);
			}

			graphics.setColor(16777215);
			graphics.drawString(GameEngine.menuTexts[48], 50, 92, 20);
			graphics.drawString(GameEngine.menuTexts[49], 110, 92, 20);
			graphics.setColor(Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 156);
			if (travelButton == 0) {
				graphics.drawString("\u2605", 35, 92, 20);
				GameEngine.drawOutlinedText(graphics, GameEngine.menuTexts[48], 50, 92, 20, 15705682, 12400681);
			} else {
				graphics.drawString("\u2605", 95, 92, 20);
				GameEngine.drawOutlinedText(graphics, GameEngine.menuTexts[49], 110, 92, 20, 15705682, 12400681);
			}
		} else {
			GameEngine.drawOutlinedText(graphics, "\u91d1\u5e01\u4e0d\u8db3\uff01\u53f3\u8f6f\u952e\u8fd4\u56de\uff01", 88, 60, 17, 15705682, 12400681);
		}

	}

	/**
	 * Four nested rounded rectangles, each 1 px inside the last, from colors[0] outside to
	 * colors[3] inside. For (10, 40, 155, 70) the outer one is (7, 37, 161, 76).
	 */
	void drawFrameBorder(Graphics graphics, int x, int y, int width, int height, int[] colors) {
		if (guard0 != ConstantTable.guards[0])
			return;
		graphics.setClip(x - 3, y - 3, width + 6, height + 6);
		graphics.setColor(colors[0]);
		graphics.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 8, 8);
		graphics.setColor(colors[1]);
		graphics.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 8, 8);
		graphics.setColor(colors[2]);
		graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 8, 8);
		graphics.setColor(colors[3]);
		graphics.fillRoundRect(x, y, width, height, 8, 8);
	}

	/**
	 * Clears GameEngine.dirtyTiles, then marks the area of each hero, NPC and enemy row with fixed
	 * boxes: hero from x - 8 to x + 50 and y to y + 65, NPC 25 by 32, enemy 65 by 50.
	 */
	void markActorTiles(Graphics graphics) {
		if (guard5 != ConstantTable.guards[5])
			return;

		for (int i = 0; i < GameEngine.dirtyTiles.length; ++i) {
			for (int k = 0; k < GameEngine.dirtyTiles[i].length; ++k) {
				GameEngine.dirtyTiles[i][k] = false;
			}
		}

		for (int i = 0; i < sortedCount; ++i) {
			switch (drawOrder[i][0]) {
			case 1:
				GameEngine.markDirty(graphics, battleScreen.getX() - 8, battleScreen.getY(), battleScreen.getX() + 40 + 10, battleScreen.getY() + 60 + 5);
				break;
			case 2:
				GameEngine.markDirty(graphics, npcs[drawOrder[i][1]].getX(), npcs[drawOrder[i][1]].getY(), npcs[drawOrder[i][1]].getX() + 25, npcs[drawOrder[i][1]].getY() + 32);
				break;
			case 3:
				GameEngine.markDirty(graphics, monsters[drawOrder[i][1]].getX(), monsters[drawOrder[i][1]].getY(), monsters[drawOrder[i][1]].getX() + 65,
						monsters[drawOrder[i][1]].getY() + 50);
				break;
			default:
				break;
			}
		}

		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
	}

	/**
	 * Step vector for the four diagonal directions, with x moving twice as far as y: 0 (-4, -2), 1
	 * (4, 2), 2 (-4, 2), 3 (4, -2). Any other direction gives (0, 0).
	 */
	byte[] makeDirection(int dir) {
		if (guard1 != ConstantTable.guards[1])
			return null;
		byte[] result = new byte[2];
		switch (dir) {
		case 0:
			result[0] = -4;
			result[1] = -2;
			break;
		case 1:
			result[0] = 4;
			result[1] = 2;
			break;
		case 2:
			result[0] = -4;
			result[1] = 2;
			break;
		case 3:
			result[0] = 4;
			result[1] = -2;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Tests two probe points on the edge facing the move. When no object is at a probe's moved
	 * position, its tile steps one row in the move's direction, with the column shifted on
	 * alternate rows, and isPathClear decides between the two tiles. In direction 0, stepping onto
	 * an odd row also moves one column left.
	 */
	public boolean canMove(int x, int y, int width, int height, int dir, int dx, int dy) {
		if (guard0 != ConstantTable.guards[0])
			return false;
		int tx1 = 0;
		int ty1 = 0;
		int tx2 = 0;
		int ty2 = 0;
		int sx = 1;
		int sy = 1;
		int[] p;
		int[] q;
		switch (dir) {
		case 0:
			p = GameEngine.pixelToTile(x, y + height / 2);
			tx1 = p[0];
			ty1 = p[1];
			q = GameEngine.pixelToTile(x, y);
			tx2 = q[0];
			ty2 = q[1];
			if (!GameEngine.isObjectAt(x + dx, y + height / 2 + dy, tx1, ty1)) {
				--ty1;
				if (ty1 % 2 != 0) {
					--tx1;
				}
			}

			if (!GameEngine.isObjectAt(x + dx, y + dy, tx2, ty2)) {
				--ty2;
				if (ty2 % 2 != 0) {
					--tx2;
				}
			}
			break;
		case 1:
			p = GameEngine.pixelToTile(x + width / 2, y + height);
			tx1 = p[0];
			ty1 = p[1];
			q = GameEngine.pixelToTile(x + width, y + height / 2);
			tx2 = q[0];
			ty2 = q[1];
			if (!GameEngine.isObjectAt(x + width / 2 + dx, y + height + dy, tx1, ty1)) {
				++ty1;
				if (ty1 % 2 == 0) {
					++tx1;
				}
			}

			if (!GameEngine.isObjectAt(x + width + dx, y + height / 2 + dy, tx2, ty2)) {
				++ty2;
				if (ty2 % 2 == 0) {
					++tx2;
				}
			}
			break;
		case 2:
			p = GameEngine.pixelToTile(x, y + height / 2);
			tx1 = p[0];
			ty1 = p[1];
			q = GameEngine.pixelToTile(x, y + height);
			tx2 = q[0];
			ty2 = q[1];
			if (!GameEngine.isObjectAt(x + dx, y + height / 2 + dy, tx1, ty1)) {
				++ty1;
				if (ty1 % 2 != 0) {
					--tx1;
				}
			}

			if (!GameEngine.isObjectAt(x + dx, y + height + dy, tx2, ty2)) {
				++ty2;
				if (ty2 % 2 != 0) {
					--tx2;
				}
			}
			break;
		case 3:
			p = GameEngine.pixelToTile(x + width / 2, y);
			tx1 = p[0];
			ty1 = p[1];
			q = GameEngine.pixelToTile(x + width, y + height / 2);
			tx2 = q[0];
			ty2 = q[1];
			if (!GameEngine.isObjectAt(x + width / 2 + dx, y + dy, tx1, ty1)) {
				--ty1;
				if (ty1 % 2 == 0) {
					++tx1;
				}
			}

			if (!GameEngine.isObjectAt(x + width + dx, y + height / 2 + dy, tx2, ty2)) {
				--ty2;
				if (ty2 % 2 == 0) {
					++tx2;
				}
			}
			break;
		default:
			break;
		}

		if (GameEngine.isPathClear(tx1, ty1, tx2, ty2)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks five points of the box: the four corners, where dividing by 1 gives the full width or
	 * height, and the centre, where dividing by 2 gives half. The first blocked tile returns
	 * false.
	 */
	public boolean isBoxOnClearTiles(int x, int y, int width, int height) {
		if (guard3 != ConstantTable.guards[3])
			return false;
		int[] xs = new int[] { 0, 0, 1, 1, 2 };
		int[] ys = new int[] { 0, 1, 1, 0, 2 };

		for (int i = 0; i < ys.length; ++i) {
			int px;
			if (xs[i] == 0) {
				px = x;
			} else {
				px = x + width / xs[i];
			}

			int py;
			if (ys[i] == 0) {
				py = y;
			} else {
				py = y + height / ys[i];
			}

			int[] tile = GameEngine.pixelToTile(px, py);
			if (!GameEngine.isPathClear(tile[0], tile[1], tile[0], tile[1])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the first live item slot overlapping the box, or -1.
	 */
	public int findItemAt(int x, int y, int width, int height) {
		if (guard5 != ConstantTable.guards[5])
			return 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].type != -1 && items[i].hitTest(x, y, width, height)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same search limited to type 4 items.
	 */
	public int findBlockAt(int x, int y, int width, int height) {
		if (guard7 != ConstantTable.guards[7])
			return 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].type == 4 && items[i].hitTest(x, y, width, height)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same search limited to type 5 items.
	 */
	public int findPlateAt(int x, int y, int width, int height) {
		if (guard2 != ConstantTable.guards[2])
			return 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].type == 5 && items[i].hitTest(x, y, width, height)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Only activated triggers are tested, each passing its own type to collidesAt.
	 */
	public int findTriggerAt(int x, int y, int width, int height) {
		if (guard3 != ConstantTable.guards[3])
			return 0;
		for (int i = 0; i < skillEffects.length; ++i) {
			if (skillEffects[i].activated && skillEffects[i].collidesAt(x, y, width, height, skillEffects[i].type)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Only pool monsters that are playing count.
	 */
	public int findMonsterAt(int x, int y, int width, int height) {
		if (guard5 != ConstantTable.guards[5])
			return 0;
		for (int i = 0; i < monsterPool.length; ++i) {
			if (monsterPool[i].isPlaying() && monsterPool[i].intersects(x, y, width, height)) {
				return i;
			}
		}

		return -1;
	}

	public int findSkillAt(int x, int y, int width, int height) {
		if (guard4 != ConstantTable.guards[4])
			return 0;
		for (int i = 0; i < skillSlots.length; ++i) {
			if ((skillSlots[i].active || skillSlots[i].healOrb) && skillSlots[i].overlaps(x, y, width, height)) {
				return i;
			}
		}

		return -1;
	}

	public boolean isClearOfPlayer(int x, int y, int width, int height) {
		if (guard3 != ConstantTable.guards[3])
			return false;
		if (battleScreen.intersects(x, y, width, height)) {
			return false;
		}
		return true;
	}

	/**
	 * NPCs must be initialised and loaded to be found.
	 */
	public int findNpcAt(int x, int y, int width, int height) {
		if (guard5 != ConstantTable.guards[5])
			return 0;
		for (int i = 0; i < npcs.length; ++i) {
			if (npcs[i].initialized && npcs[i].actorId != 0 && npcs[i].intersects(x, y, width, height)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Damages every overlapping enemy not in sceneMode 7, not just the first, and returns 1 if any
	 * was hit, otherwise -1.
	 */
	public int hitMonsters(int x, int y, int width, int height, int damage, int element, int extra) {
		if (guard7 != ConstantTable.guards[7])
			return 0;
		int result = -1;
		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].type != 0 && monsters[i].sceneMode != 7 && monsters[i].intersects(x, y, width, height)) {
				result = 1;
				monsters[i].takeHit(damage, element, extra);
			}
		}

		return result;
	}

	/**
	 * Maps task numbers 0..6 to flags 0, 4, 1, 5, 6, 7 and 9; a flag above 0 means started or
	 * done.
	 */
	public boolean isTaskActive(int task) {
		if (guard1 != ConstantTable.guards[1])
			return false;
		switch (task) {
		case 0:
			if (battleScreen.flags[0] > 0) {
				return true;
			}
			break;
		case 1:
			if (battleScreen.flags[4] > 0) {
				return true;
			}
			break;
		case 2:
			if (battleScreen.flags[1] > 0) {
				return true;
			}
			break;
		case 3:
			if (battleScreen.flags[5] > 0) {
				return true;
			}
			break;
		case 4:
			if (battleScreen.flags[6] > 0) {
				return true;
			}
			break;
		case 5:
			if (battleScreen.flags[7] > 0) {
				return true;
			}
			break;
		case 6:
			if (battleScreen.flags[9] > 0) {
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Only tasks 0, 9 and 10 give anything: 100 gold; 200 gold and 100 MP; or item row 25 with its
	 * table fields.
	 */
	void giveTaskReward(int task) {
		if (guard6 != ConstantTable.guards[6])
			return;
		switch (task) {
		case 0:
			battleScreen.addGold(100);
			break;
		case 9:
			battleScreen.addGold(200);
			battleScreen.restoreMp(100);
			break;
		case 10:
			battleScreen.addToBag(25, GameEngine.itemTable[25][1], GameEngine.itemTable[25][2], GameEngine.itemTable[25][15] - 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Condition for finishing a task with its completing NPC; success also sets the next flag.
	 * Item cases count bag ids through countTaskItems and then remove the quota: case 1 ten of id
	 * 33, case 4 eight of id 34, case 5 ten of id 33, case 8 ten of id 32. The other cases need
	 * the earlier flag at 1.
	 */
	private boolean checkTaskItems(int task) {
		if (guard7 != ConstantTable.guards[7])
			return false;
		switch (task) {
		case 0:
			if (battleScreen.flags[0] == 1) {
				battleScreen.flags[1] = 1;
				return true;
			}
			break;
		case 1:
			if (countTaskItems(5) >= 10) {
				removeTaskItems(5);
				battleScreen.flags[2] = 1;
				return true;
			}
			break;
		case 2:
			if (battleScreen.flags[2] == 1) {
				battleScreen.flags[3] = 1;
				return true;
			}
			break;
		case 3:
			if (battleScreen.flags[3] == 1) {
				battleScreen.flags[4] = 1;
				return true;
			}
			break;
		case 4:
			if (countTaskItems(7) >= 8) {
				removeTaskItems(7);
				battleScreen.flags[5] = 1;
				return true;
			}
			break;
		case 5:
			if (countTaskItems(task) >= 10) {
				removeTaskItems(task);
				return true;
			}
			break;
		case 6:
			if (battleScreen.flags[6] == 1) {
				battleScreen.flags[7] = 1;
				return true;
			}
			break;
		case 7:
			if (battleScreen.flags[7] == 1) {
				battleScreen.flags[8] = 1;
				return true;
			}
			break;
		case 8:
			if (countTaskItems(9) >= 10) {
				battleScreen.flags[9] = 1;
				removeTaskItems(9);
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Counts bag entries with the id for a task key: 5 is id 33, 7 is 34, 9 is 32. Other keys
	 * count 0.
	 */
	int countTaskItems(int task) {
		if (guard3 != ConstantTable.guards[3])
			return 0;
		int count = 0;
		for (int i = 0; i < battleScreen.bag.length; ++i) {
			switch (task) {
			case 5:
				if (battleScreen.bag[i][0] == 33) {
					count++;
				}
				break;
			case 7:
				if (battleScreen.bag[i][0] == 34) {
					count++;
				}
				break;
			case 9:
				if (battleScreen.bag[i][0] == 32) {
					count++;
				}
				break;
			default:
				break;
			}
		}

		return count;
	}

	/**
	 * Removes up to the quotas checkTaskItems uses: ten for keys 5 and 9, eight for 7.
	 */
	void removeTaskItems(int task) {
		if (guard4 != ConstantTable.guards[4])
			return;
		int removed = 0;
		for (int i = 0; i < battleScreen.bag.length; ++i) {
			switch (task) {
			case 5:
				if (battleScreen.bag[i][0] == 33 && removed < 10) {
					battleScreen.removeFromBag(i);
					removed++;
				}
				break;
			case 7:
				if (battleScreen.bag[i][0] == 34 && removed < 8) {
					battleScreen.removeFromBag(i);
					removed++;
				}
				break;
			case 9:
				if (battleScreen.bag[i][0] == 32 && removed < 10) {
					battleScreen.removeFromBag(i);
					removed++;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Prerequisite test used by getStartTask with taskDefs column 1. Each case checks one flag for
	 * active (1) or done (2); case 0 passes once stageTable row 0 has started flag 12.
	 */
	boolean hasFlag(int task) {
		if (guard2 != ConstantTable.guards[2])
			return false;
		switch (task) {
		case 0:
			if (battleScreen.flags[12] >= 1) {
				return true;
			}
			break;
		case 1:
			if (battleScreen.flags[1] == 1) {
				return true;
			}
			break;
		case 2:
			if (battleScreen.flags[2] == 1) {
				return true;
			}
			break;
		case 3:
			if (battleScreen.flags[3] == 1) {
				return true;
			}
			break;
		case 4:
			if (battleScreen.flags[3] == 2) {
				return true;
			}
			break;
		case 5:
			if (battleScreen.flags[5] == 1) {
				return true;
			}
			break;
		case 6:
			if (battleScreen.flags[5] == 2) {
				return true;
			}
			break;
		case 7:
			if (battleScreen.flags[6] == 2) {
				return true;
			}
			break;
		case 8:
			if (battleScreen.flags[8] == 1) {
				return true;
			}
			break;
		case 9:
			if (battleScreen.flags[9] == 1) {
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Enters a stage from stageTable row stage. The row index goes into battleScreen.enemyIndex,
	 * which findStageRow returns in phase 0. Row 1 completes flag 5 if active, moves to stage 11,
	 * calls setTarget(493, 32) and sets dropItem 4.
	 */
	public void enterStage(int stage) {
		if (guard6 != ConstantTable.guards[6])
			return;
		collectGarbage();
		battleScreen.enemyIndex = stage;
		updateTaskFlags(stage);
		GameEngine.stage = stageTable[stage][0];
		battleScreen.setTarget(stageTable[stage][4], stageTable[stage][5]);
		battleScreen.dropItem = (byte) stageTable[stage][3];
		switchMode((byte) 0);
	}

	/**
	 * Flags only move forward: the end flag from 1 to 2 and the start flag from 0 to 1; -1 skips
	 * either.
	 */
	void updateTaskFlags(int stage) {
		if (guard5 != ConstantTable.guards[5])
			return;
		byte startFlag = (byte) stageTable[stage][1];
		byte endFlag = (byte) stageTable[stage][10];
		if (endFlag != -1 && battleScreen.flags[endFlag] == 1) {
			battleScreen.flags[endFlag] = 2;
		}

		if (startFlag != -1 && battleScreen.flags[startFlag] == 0) {
			battleScreen.flags[startFlag] = 1;
		}
	}

	/**
	 * Recomputes the marker for every loaded NPC after a talk changes the flags.
	 */
	public void refreshNpcTasks() {
		if (guard1 != ConstantTable.guards[1])
			return;
		for (int i = 0; i < npcs.length; ++i) {
			if (npcs[i].initialized) {
				updateNpcTask(i, npcs[i].actorId);
			}
		}

	}

	/**
	 * Hides the marker if any task is active while shopIndex is negative. It then shows a marker
	 * 5 px right and 20 px above the NPC when the NPC offers a task not yet started.
	 */
	public void updateNpcTask(int index, int actorId) {
		if (guard5 != ConstantTable.guards[5])
			return;
		try {
			for (int i = 0; i < taskDefs.length; ++i) {
				if (battleScreen.flags[i] == 1 && npcs[index].shopIndex < 0) {
					npcs[index].effects.setPlaying(false);
					break;
				}
			}

			int task = getStartTask(actorId);

			for (int i = 0; i < taskDefs.length; ++i) {
				if (i == task && battleScreen.flags[i] == 0) {
					npcs[index].effects.init(npcs[index].getX() + 5, npcs[index].getY() - 20, 16, 16, poseData, taskFrameSets, taskSequences[0], GameEngine.kuangmmge[0], 0);
					return;
				}
			}
			return;
		} catch (Exception e) {
			System.out.println("  get Npc task err:" + e);
			return;
		}

	}

	/**
	 * Returns the first task actorId gives that is not done and whose prerequisite passes. Meeting
	 * a done task for the first time marks taskDone and returns -1 at once without looking at
	 * later rows. An exception returns 0.
	 */
	public int getStartTask(int actorId) {
		if (guard6 != ConstantTable.guards[6])
			return 0;
		try {
			int result = -1;

			for (int i = 0; i < taskDefs.length; ++i) {
				if (taskDefs[i][3] == actorId) {
					if (battleScreen.flags[i] != 2) {
						if (taskDefs[i][1] == -1) {
							return i;
						}

						if (hasFlag(taskDefs[i][1])) {
							return i;
						}
					} else if (taskDone[i] == 0) {
						taskDone[i] = 1;
						return result;
					}
				}
			}

			return result;
		} catch (Exception e) {
			System.out.println("getstarttask ex :" + e);
			return 0;
		}
	}

	/**
	 * Looks only at the first unfinished task actorId completes. Its row is returned when it has
	 * no item check or checkTaskItems passes, which also consumes items and sets flags; otherwise
	 * -1.
	 */
	public int findTaskRow(int actorId) {
		if (guard6 != ConstantTable.guards[6])
			return 0;
		int result = -1;

		for (int i = 0; i < taskDefs.length; ++i) {
			if (taskDefs[i][4] == actorId && battleScreen.flags[i] != 2) {
				if (taskDefs[i][2] == -1) {
					return i;
				}

				if (checkTaskItems(taskDefs[i][2])) {
					return i;
				}

				return result;
			}
		}

		return result;
	}

	/**
	 * Completes the row found by findTaskRow: flag 1 becomes 2 and the finish text is returned.
	 * Task 0 traced: actor 3 with flags[0] at 1 passes checkTaskItems(0), flags[0] becomes 2 and
	 * dialogLines 5 is shown. If actorId also gives that task and it is already done, the finish
	 * text is shown again.
	 */
	public int getFinishTask(int actorId) {
		if (guard0 != ConstantTable.guards[0])
			return 0;
		int row = findTaskRow(actorId);

		for (int i = 0; i < taskDefs.length; ++i) {
			if (i == row) {
				if (taskDefs[i][3] == actorId && battleScreen.flags[i] == 2) {
					return taskDefs[i][6];
				}

				if (battleScreen.flags[i] == 1) {
					battleScreen.flags[i] = 2;
					return taskDefs[i][6];
				}

				return -1;
			}
		}

		return -1;
	}

	/**
	 * Starts the task actorId gives on the first talk and returns its start text, then returns the
	 * reminder text while it is active; starting task 0 also moves flags[12] from 1 to 2. Task 0
	 * traced: actor 6 sets flags[0] to 1 and shows dialogLines 2.
	 */
	public int getNpcTaskState(int actorId) {
		if (guard7 != ConstantTable.guards[7])
			return 0;
		int task = getStartTask(actorId);

		for (int i = 0; i < taskDefs.length; ++i) {
			if (i == task) {
				if (battleScreen.flags[i] == 0) {
					battleScreen.flags[i] = 1;
					if (i == 0 && battleScreen.flags[12] == 1) {
						battleScreen.flags[12] = 2;
					}

					return taskDefs[i][5];
				}

				if (battleScreen.flags[i] == 1) {
					return taskDefs[i][7];
				}
			}
		}

		return -1;
	}

	/**
	 * Only indexes 0..9 are set; other values do nothing.
	 */
	public void setTaskActive(int task) {
		if (guard5 != ConstantTable.guards[5])
			return;
		for (int i = 0; i < taskDefs.length; ++i) {
			if (i == task) {
				battleScreen.flags[i] = 1;
			}
		}

	}

	public static final GameCanvas getInstance() {
		if (guard6 != ConstantTable.guards[6])
			return null;
		return instance;
	}

	/**
	 * Loads a save and rebuilds the hero from the loaded fields, passing attack minus the column 6
	 * bonus of the weapon in equipped slot 0. A failed load shows the note in submenuState 8. The
	 * stage itself loads through switchMode in phase 2.
	 */
	public void loadFromSlot(String text) {
		if (guard5 != ConstantTable.guards[5])
			return;
		if (!GameEngine.loadGame(text)) {
			submenuState = 8;
			return;
		}

		GameEngine.loadSpawnImage(1, -1);
		listCursor = 0;
		battleScreen.startStage(battleScreen.name, battleScreen.posX, battleScreen.posY, battleScreen.direction, battleScreen.level, battleScreen.hp, battleScreen.defense,
				battleScreen.attack - GameEngine.itemTable[GameEngine.findItemIndex(battleScreen.equipped[0])][6], 0, 0,
				0, battleScreen.mp, battleScreen.gold);
		switchMode((byte) 2);
	}

	/**
	 * Success shows message state 10. Failure goes back to the system list (menuState 3).
	 */
	void saveToSlot(String text) {
		if (guard1 != ConstantTable.guards[1])
			return;
		if (GameEngine.saveGame(text)) {
			menuState = 10;
		} else {
			menuState = 3;
		}

	}

	/**
	 * The unsigned shift clears the sign bit so the remainder is never negative; the result runs
	 * from min to max - 1, so (3, 7) gives 3..6.
	 */
	static int randomRange(int min, int max) {
		if (guard4 != ConstantTable.guards[4])
			return 0;
		return (random.nextInt() >>> 1) % (max - min) + min;
	}

	/**
	 * Returns 0..limit - 1 in the same way.
	 */
	static int randomBelow(int limit) {
		if (guard2 != ConstantTable.guards[2])
			return 0;
		return (random.nextInt() >>> 1) % limit;
	}

	/**
	 * Clears the hit markers on the hero, NPCs and enemies, then frees stage assets.
	 */
	void clearHits() {
		if (guard2 != ConstantTable.guards[2])
			return;
		battleScreen.hitKind = 0;

		for (int i = 0; i < npcs.length; ++i) {
			if (npcs[i].hitKind != 0) {
				npcs[i].hitKind = 0;
				npcs[i].hitSource = 0;
			}
		}

		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].hitKind != 0) {
				monsters[i].hitKind = 0;
				monsters[i].hitSource = 0;
			}
		}

		collectGarbage();
		System.gc();
	}

	/**
	 * Loads game menu image set 5 and drops any pending press so it does not act on the new
	 * screen.
	 */
	void loadResources() {
		if (guard1 != ConstantTable.guards[1])
			return;
		engine.loadGameMenuImages(5);
		keyState[1] = 0;
	}

	/**
	 * Returns the shop to the buy or sell choice with the cursor on the first cell; clearing
	 * dialogLines makes the next screen reload its text.
	 */
	void resetShop() {
		if (guard5 != ConstantTable.guards[5])
			return;
		GameEngine.dialogLines = null;
		shopCell = 0;
		shopGridCursor = 0;
		shopTab = 0;
		shopState = 0;
		dialogScroll = defaultDialogScroll;
	}

	/**
	 * A level of at least count allows the purchase. A lower level clears levelMet, and canAdvance
	 * is left as it was.
	 */
	public void checkItemLevel(int count, int value) {
		if (guard1 != ConstantTable.guards[1])
			return;
		if (battleScreen.level >= count) {
			canAdvance = true;
			levelMet = true;
		} else {
			levelMet = false;
		}

	}

	/**
	 * Shop in phase 5, with states in shopState. 0 chooses buy (6) or sell (7). 6 and 7 move
	 * a grid cursor 0..27, four per row and seven rows. 8 confirms a purchase, 1 confirms a sale,
	 * and the messages 3, 4 and 5 return to 6 on any key.
	 */
	void handleShopKey(int key) {
		if (guard5 != ConstantTable.guards[5])
			return;
		switch (shopState) {
		case 0:
			switch (key) {
			case -7:
				resetShop();
				switchMode((byte) 2);
				break;
			case -6:
			case -5:
			case 53:
				shopState = shopTab == 0 ? (byte) 6 : (byte) 7;
				break;
			case -2:
				shopTab = GameEngine.incrementTowards(shopTab, 1, 0);
				break;
			case -1:
				shopTab = GameEngine.decrementTowards(shopTab, 0, 1);
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (key) {
			case -7:
				break;
			case -6:
				// Selling pays half the column 3 price: 75 gives 75 >> 1 = 37.
				battleScreen.addGold(GameEngine.itemTable[battleScreen.bag[shopCell][0]][3] >> 1);
				battleScreen.removeFromBag(shopCell);
				break;
			default:
				return;
			}

			shopState = 7;
			break;
		case 3:
		case 4:
		case 5:
			if (key != 0) {
				shopState = 6;
			}
			break;
		case 6:
			switch (key) {
			case -7:
				shopCell = 0;
				shopGridCursor = 0;
				shopState = 0;
				break;
			case -6:
			case -5:
			case 53:
				// Only cells holding a stock item can be confirmed.
				if (shopCell < GameEngine.shopItems[GameEngine.shopIndex].length) {
					shopState = 8;
				}
				break;
			case -4:
				shopGridCursor = GameEngine.incrementTowards(shopGridCursor, 27, 0);
				dialogScroll = defaultDialogScroll;
				break;
			case -3:
				shopGridCursor = GameEngine.decrementTowards(shopGridCursor, 0, 27);
				dialogScroll = defaultDialogScroll;
				break;
			case -2:
				// The grid has 28 cells; down moves only while a row below exists.
				if (shopGridCursor < 24) {
					shopGridCursor += 4;
				}

				dialogScroll = defaultDialogScroll;
				break;
			case -1:
				if (shopGridCursor >= 4) {
					shopGridCursor -= 4;
				}

				dialogScroll = defaultDialogScroll;
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (key) {
			// Leaving the sell grid also resets the bag cursors and scroll the grid shares with
			// the pause menu.
			case -7:
				shopCell = 0;
				shopGridCursor = 0;
				GameEngine.page = 0;
				GameEngine.pageCount = 0;
				scrollOffset = defaultScroll;
				itemIndex = 0;
				itemCursor = 0;
				skillCursor = 0;
				battleSlot = 0;
				shopState = 0;
				break;
			case -6:
			case -5:
			case 53:
				if (battleScreen.bag[shopCell][0] != -1) {
					shopState = 1;
				}
				break;
			case -4:
				shopGridCursor = GameEngine.incrementTowards(shopGridCursor, 27, 0);
				dialogScroll = defaultDialogScroll;
				break;
			case -3:
				shopGridCursor = GameEngine.decrementTowards(shopGridCursor, 0, 27);
				dialogScroll = defaultDialogScroll;
				break;
			case -2:
				if (shopGridCursor < 24) {
					shopGridCursor += 4;
				}

				dialogScroll = defaultDialogScroll;
				break;
			case -1:
				if (shopGridCursor >= 4) {
					shopGridCursor -= 4;
				}

				dialogScroll = defaultDialogScroll;
				break;
			default:
				break;
			}
			break;
		case 8:
			switch (key) {
			case -7:
				shopState = 6;
				break;
			case -6: {
				byte value = 0;
				// value stays 0 when the cell is past the stock list.
				if (shopCell < GameEngine.shopItems[GameEngine.shopIndex].length && GameEngine.shopIndex != -1) {
					value = GameEngine.shopItems[GameEngine.shopIndex][shopCell];
				}

				// The gold is checked first. A failed addToBag means the bag is full (state 3)
				// and no gold is taken. Too little gold gives state 4.
				if (levelMet && canAdvance && shopCell < GameEngine.shopItems[GameEngine.shopIndex].length) {
					if (battleScreen.gold >= GameEngine.itemTable[GameEngine.shopItems[GameEngine.shopIndex][shopCell]][3]) {
						if (!battleScreen.addToBag(value, GameEngine.itemTable[value][1], GameEngine.itemTable[value][2],
								GameEngine.itemTable[value][GameEngine.itemTable[value].length - 3] - 1)) {
							shopGridCursor = 0;
							shopState = 3;
						} else {
							battleScreen.consumeGold(GameEngine.itemTable[GameEngine.shopItems[GameEngine.shopIndex][shopCell]][3]);
							shopState = 6;
						}
					} else {
						shopState = 4;
					}
				}
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Runs each frame in phase 5 before drawing: copies the cursor to shopCell and sets the buy
	 * flags. Consumables are always allowed; classes 10..69 check the hero level against column 4
	 * through checkItemLevel; higher classes leave the flags as they were.
	 */
	void updateShopSelection() {
		if (guard6 != ConstantTable.guards[6])
			return;
		shopCell = shopGridCursor;
		if (shopCell < GameEngine.shopItems[GameEngine.shopIndex].length) {
			byte id = GameEngine.shopItems[GameEngine.shopIndex][shopCell];
			if (GameEngine.itemTable[id][0] < 10) {
				levelMet = true;
				canAdvance = true;
			} else if (GameEngine.itemTable[id][0] < 40) {
				checkItemLevel(GameEngine.itemTable[id][4], GameEngine.itemTable[id][5]);
			} else if (GameEngine.itemTable[id][0] < 70) {
				checkItemLevel(GameEngine.itemTable[id][4], GameEngine.itemTable[id][5]);
			}
		}

	}

	/**
	 * Draws 7 by 4 cells 19 px apart, the same layout as the bag, plus the gold count.
	 */
	void drawShopGrid(Graphics graphics) {
		if (guard1 != ConstantTable.guards[1])
			return;
		for (int i = 0; i < 7; ++i) {
			for (int k = 0; k < 4; ++k) {
				graphics.drawRegion(GameEngine.mmge[1], 0, 0, 20, 20, 0, 76 + k * 19 - 13, 18 + i * 19 - 11, 20);
			}
		}

		graphics.setClip(107, 144, 10, 10);
		graphics.drawImage(GameEngine.panelmmge[3], 107, 145, 20);
		GameEngine.huaShuZI(graphics, battleScreen.gold, 119, 146, 3, 5, GameEngine.panelmmge[2]);
	}

	/**
	 * Scrolls the selected item's text with its price 3 px per frame: the description when both
	 * checks pass, menuTexts[30] when canAdvance is false and menuTexts[31] when levelMet is
	 * false. Texts under 5 characters use 35 px per character instead of 18 so the copies spread
	 * out, and index -1 skips the text. The grid cursor then blinks every four frames.
	 */
	void drawItemMarquee(Graphics graphics, int index, int price) {
		if (guard4 != ConstantTable.guards[4])
			return;
		String text = null;
		graphics.setColor(13487002);
		graphics.setFont(font);
		if (index != -1) {
			dialogScroll += 3;
			if (levelMet) {
				if (canAdvance) {
					text = GameEngine.dialogLines[GameEngine.itemTable[index][GameEngine.itemTable[index].length - 3] - 1];
				} else {
					text = GameEngine.menuTexts[30];
				}
			} else {
				text = GameEngine.menuTexts[31];
			}

			int cell = 18;
			if (text.length() < 5) {
				cell = 35;
			}

			int repeat = GameEngine.screenWidth / (text.length() * cell) + 2;
			graphics.setClip(5, 162, 142, 27);

			for (int i = 0; i < repeat; ++i) {
				graphics.drawString(text + " \u4ef7\u683c\uff1a" + price, i * (text.length() * cell) - dialogScroll, 166, 20);
				if (dialogScroll >= text.length() * cell) {
					dialogScroll = 0;
					graphics.drawString(text + " \u4ef7\u683c\uff1a" + price, i * (text.length() * cell) - dialogScroll, 166, 20);
				}
			}
		}

		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		int frame = 0;
		if (frameTick != 7) {
			++frameTick;
		} else {
			frameTick = 0;
		}

		if (frameTick / 4 == 1) {
			frame = 1;
		}

		graphics.drawRegion(GameEngine.mmge[2], frame * 25, 0, 25, 25, 0, shopGridCursor % 4 * 19 + 73 - 13, shopGridCursor / 4 * 19 + 16 - 11, 20);
	}

	/**
	 * Shows the current shop's stock icons and the full column 3 price of the selected cell.
	 */
	void drawBuyGrid(Graphics graphics) {
		if (guard4 != ConstantTable.guards[4])
			return;
		drawShopGrid(graphics);

		for (int i = 0; i < GameEngine.shopItems[GameEngine.shopIndex].length; ++i) {
			int frame = GameEngine.itemTable[GameEngine.shopItems[GameEngine.shopIndex][i]][2] - 1;
			GameEngine.huaI(graphics, i % 4 * 19 + 78 - 13, i / 4 * 19 + 20 - 11, 16, 16, frame, GameEngine.panelmmge[0]);
		}

		short price = 0;
		byte id;
		if (shopCell < GameEngine.shopItems[GameEngine.shopIndex].length) {
			id = GameEngine.shopItems[GameEngine.shopIndex][shopCell];
			price = GameEngine.itemTable[id][3];
		} else {
			id = -1;
		}

		drawItemMarquee(graphics, id, price);
	}

	/**
	 * Shows the bag contents; an empty cell passes -1 so no text scrolls, otherwise the price
	 * shown is half column 3.
	 */
	void drawSellGrid(Graphics graphics) {
		if (guard1 != ConstantTable.guards[1])
			return;
		drawShopGrid(graphics);

		for (int index = 0; index < battleScreen.bag.length; ++index) {
			if (battleScreen.bag[index][0] != -1) {
				GameEngine.huaI(graphics, index % 4 * 19 + 78 - 13, index / 4 * 19 + 20 - 11, 16, 16, battleScreen.bag[index][2] - 1, GameEngine.panelmmge[0]);
			}
		}

		int price = 0;
		int id;
		if (shopCell < battleScreen.bag.length) {
			id = battleScreen.bag[shopCell][0];
			if (id != -1) {
				price = GameEngine.itemTable[id][3] >> 1;
			}
		} else {
			id = -1;
		}

		drawItemMarquee(graphics, id, price);
	}

	/**
	 * Draws the background and the two tabs, the selected one from icon rows 12 or 13 and the
	 * other from 5 or 6, then the grid and message box for shopState.
	 */
	void drawShopScreen(Graphics graphics) {
		if (guard2 != ConstantTable.guards[2])
			return;
		graphics.drawImage(GameEngine.mmge[0], 0, 0, 20);
		for (int i = 0; i < 2; ++i) {
			if (shopTab == i) {
				graphics.drawRegion(GameEngine.panelmmge[1], 0, (i + 12) * 14, 26, 14, 0, 12, 21 + i * 21 - 11, 20);
			} else {
				graphics.drawRegion(GameEngine.panelmmge[1], 0, (i + 5) * 14, 26, 14, 0, 12, 21 + i * 21 - 11, 20);
			}
		}

		switch (shopState) {
		case 1:
			drawSellGrid(graphics);
			GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
			graphics.setColor(15461888);
			graphics.drawString(GameEngine.menuTexts[32], 14, 163, 20);
			break;
		case 3:
			drawBuyGrid(graphics);
			GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
			graphics.setColor(15461888);
			graphics.drawString(GameEngine.menuTexts[34], 14, 168, 20);
			break;
		case 4:
			drawBuyGrid(graphics);
			GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
			graphics.setColor(15461888);
			graphics.drawString(GameEngine.menuTexts[33], 14, 163, 20);
			break;
		case 5:
			GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
			graphics.setColor(15461888);
			graphics.drawString(GameEngine.menuTexts[31], 14, 163, 20);
			break;
		case 6:
			drawBuyGrid(graphics);
			break;
		case 7:
			drawSellGrid(graphics);
			break;
		case 8:
			drawBuyGrid(graphics);
			GameEngine.drawPanel(graphics, 5, 160, 142, 27, 14217464);
			graphics.setColor(15461888);
			graphics.drawString("\u5de6\u8f6f\u952e\u786e\u5b9a", 14, 163, 20);
			break;
		default:
			break;
		}
	}
}
