/*
 * Holds the shared state and helpers for a MIDP game. This includes images cached from four
 * resource folders, item and shop tables, packed sprite tables, the current map, the camera and
 * the save record, and it reads and writes fields of GameCanvas, BattleScreen, MapObject and
 * Monster directly. A stage starts with loadStage, which reads the binary map and its tile sheets,
 * then updateVisibleTiles fills the 240 by 320 buffer once, and renderMap shifts that buffer by
 * each camera move and redraws only the cells newly in view. countVisibleObjects, findObjectBelow
 * and drawObject place map objects on a staggered diamond grid, converted by pixelToTile and
 * tileToPixel. saveGame and loadGame write and read one fixed field sequence in a single
 * RecordStore record, so the two must change together. Every method apart from the constructor
 * first tests one integrity field and, on a mismatch, returns at once with 0, false, null or no
 * effect.
 */
package zenrevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.ConstantTable;

/**
 * A constructed instance carries only the background task number and its completion flag.
 * Everything else is static, so all engines share one set of images, map data and camera.
 */
public class GameEngine implements Runnable
{
	/**
	 * Kept static so that the catch block in loadGame can close the store it opened.
	 */
	static RecordStore						RS1;
	static DataInputStream					in2;
	/**
	 * Set by the constructor. saveGame, loadGame, loadHeroImage and run all dereference it, so an
	 * engine must be constructed before any of them is called.
	 */
	static GameCanvas						game;
	static Random							rand			= new Random();
	/**
	 * Slot 0 is the hero sheet filled by loadHeroImage. Slots 1 to 6 are filled by loadSpawnImage
	 * from files named p1 to p6 under the actor folder, and a slot is loaded only while it is
	 * still null.
	 */
	static Image[]							pmmge			= new Image[7];
	static Image							wallimge;
	/**
	 * mmge and panelmmge are reused by every menu screen. The three menu loaders null out slots
	 * and refill them with the next screen's images, so what the slots hold depends on which
	 * loader ran last.
	 */
	static Image[]							mmge			= new Image[4];
	static Image[]							panelmmge		= new Image[4];
	/**
	 * Slot 0 supplies the 16 by 16 corner cells that drawPanel stamps; it is loaded when
	 * loadMenuImages switches to state 0.
	 */
	static Image[]							kuangmmge		= new Image[2];
	static Image[]							effectmmge		= new Image[3];
	/**
	 * Indexed like supplyNames; loadSupplyImage fills a slot once and then keeps it.
	 */
	static Image[]							supplyImages	= new Image[6];
	/**
	 * There are six slots against nine trapNames entries: names 6 to 8 are alternative files that
	 * loadTrapImage stores in slot 5.
	 */
	static Image[]							trapImages		= new Image[6];
	static Image[]							magicImages		= new Image[5];
	static Image							failImage;
	/**
	 * Current map number. It is the first value in a save record, picks the press trap file in
	 * loadTrapImage and is handed to loadScene by run.
	 */
	static int								stage;
	static int								shopIndex;
	/**
	 * Frame counter read through timeMod, which also wraps it back to 0 once it passes 1000.
	 */
	static int								time;
	static int								screenWidth;
	static int								screenHeight;
	/**
	 * Top-left corner of the view in map pixels. worldToScreenX and worldToScreenY subtract it,
	 * and the map drawing methods divide it by 16 to get cell numbers.
	 */
	static int								cameraPX;
	static int								cameraPY;
	static int								viewWidth;
	static int								viewHeight;
	static final byte						MIN_DELAY		= 40;
	static final byte						MAX_DELAY		= 60;
	static final short						PANEL_X			= 25;
	static final short						TILE_WIDTH		= 32;
	static final short						ITEM_LIMIT		= 65;
	static final short						PANEL_Y			= 50;
	/**
	 * Colours that drawDialog and drawWrappedLines pass to drawShadowText: textColor is drawn as
	 * the offset shadow and highlightColor on top of it.
	 */
	static int								textColor		= 14217464;
	static int								highlightColor	= 20592;
	static int								skipTextColor	= 16777215;
	static int								skipShadowColor	= 255;
	/**
	 * drawDialog sets pageCount to the number of charsPerLine pieces, but only while it is 0, so
	 * it must be reset before a new text. drawPagedLines overwrites it with the index of its last
	 * line on every call.
	 */
	static int								page;
	static int								pageCount;
	static String[]							dialogLines;
	/**
	 * Resource folders indexed by getStr's first argument: 0 actor, 1 town, 2 other, 3 res. Each
	 * begins and ends with a slash, so a name can be appended directly and the lookup is absolute.
	 */
	static final String						paths[]			= { "/actor/", "/town/", "/other/", "/res/" };
	/**
	 * File names for supply images, looked up by loadSupplyImage with the same index as
	 * supplyImages.
	 */
	static String[]							supplyNames		= { "box", "food", "good4", "e1", "e2", "e3" };
	/**
	 * Indexes 0 to 5 match the trapImages slots; 6, 7 and 8 are the stage-specific files that
	 * loadTrapImage swaps in for index 5.
	 */
	static String[]							trapNames		= { "flames", "ci", "Arrowhead", "space", "move", "press1", "press2", "press3", "press4" };
	/**
	 * Interface strings addressed only by position, so reordering or removing an entry shifts
	 * every entry after it.
	 */
	static final String[]					menuTexts		= { "\u4efb\u52a1\u76ee\u6807:", "\u73de\u5df4\u514b\u6751", "\u7269\u54c1\u88c5\u5907 ",
			"\u4efb\u52a1\u8bb0\u5f55", "\u6e38\u620f\u5e2e\u52a9", "\u7cfb\u7edf\u8bbe\u7f6e", "\u4f7f\u7528",
			"\u4e22\u5f03", "\u5907\u7528", "\u8fd4\u56de", "\u5b58\u50a8\u6e38\u620f", "\u97f3\u4e50\u5173",
			"\u97f3\u4e50\u5f00", "\u7ed3\u675f\u6e38\u620f", "\u4e22\u5f03\u8be5\u7269\u54c1\u5417?",
			"\u5907\u7528\u7269\u54c1\u5df2\u6ee1\uff01",
			"\u786e\u5b9a\u5c06\u7269\u54c1\u653e\u5165\u72b6\u6001\u680f\u5417?",
			"\u4e0d\u53ef\u4ee5\u5c06\u8be5\u7269\u54c1\u653e\u7f6e\u5907\u7528\u680f", "\u5b58\u50a8\u6210\u529f",
			"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9",
			"\u6e38\u620f\u5173\u4e8e", "\u79d8\u5bc6\u901a\u9053", "\u8bf7\u6309\u4efb\u610f\u952e",
			"\u6ca1\u6709\u5b58\u50a8\u8bb0\u5f55\uff01", "\u5347\u7ea7", "\u8d2d\u4e70", "\u51fa\u552e",
			"\u4ef7\u683c ", "\u60a8\u7684\u529b\u91cf\u4e0d\u591f", "\u60a8\u7684\u7ea7\u522b\u4e0d\u591f",
			"\u5de6\u8f6f\u952e\u4e3a\u51fa\u552e", "\u91d1\u5e01\u4e0d\u8db3", "\u7269\u54c1\u5df2\u6ee1\uff01",
			"\u8fd4\u56de\u83dc\u5355", "\u5b58\u50a8\u8bb0\u5f55A", "\u5b58\u50a8\u8bb0\u5f55B",
			"\u5b58\u50a8\u8bb0\u5f55C", "\u5b58\u50a8\u8bb0\u5f55D", "\u6e38\u620f\u6682\u505c\u4e2d",
			"\u8bf7\u63095\u952e\u7ee7\u7eed\u6e38\u620f\uff01", "\u52a0\u8f7d\u4e2d......",
			"\u4fe1\u606f\u63d0\u793a\uff1a", "\u5f53\u524d\u4efb\u52a1\uff1a", "\u52a8\u753b", "\u5347\u7ea7",
			"\u8fdb\u5165", "\u786e\u5b9a", "\u53d6\u6d88", "\u521d\u8bbe\u6309\u952e", "\u5207\u6362\u6309\u952e",
			"a", "b", "c", "d", "100\u91d1\u5e01", "\u4f20\u5230", "\u51b0\u7099\u90e8\u843d" };
	/**
	 * Twenty-three display names addressed by position.
	 */
	static String[]							areaNames		= { "\u73de\u5df4\u514b\u6751", "\u7fcc\u51e4\u67971", "\u7fcc\u51e4\u67972",
			"\u7fcc\u51e4\u67973", "\u7fcc\u51e4\u67974", "\u5723\u6d54\u53e4\u9547", "\u51b0\u7099\u8c371",
			"\u51b0\u7099\u8c372", "\u51b0\u7099\u8c373", "\u51b0\u7099\u90e8\u843d", "\u51b0\u7099\u8c374",
			"\u5e7d\u5893\u6e7f\u57301", "\u5e7d\u5893\u6e7f\u57302", "\u5e7d\u5893\u6e7f\u57303",
			"\u5e7d\u5893\u6e7f\u5730\u7a7a\u5730", "\u715e\u9675\u79d8\u5ba41", "\u715e\u9675\u79d8\u5ba42",
			"\u715e\u9675\u79d8\u5ba43", "\u7940\u9b54\u795e\u6bbf1", "\u7940\u9b54\u795e\u6bbf2",
			"\u7940\u9b54\u795e\u6bbf3", "\u7940\u9b54\u795e\u6bbf4",
			"\u7940\u9b54\u795e\u6bbf\u79d8\u5bc6\u901a\u9053" };
	static String[]							menuItems		= { "\u7ee7\u7eed\u6e38\u620f", "\u88c5\u5907", "\u7269\u54c1", "\u72b6\u6001", "\u4efb\u52a1",
			"\u7cfb\u7edf" };
	/**
	 * Four lists of item numbers with different lengths: 12, 19, 22 and 5 entries. Code that walks
	 * one list must use that list's own length.
	 */
	static final byte[][]					shopItems		= { { 1, 3, 19, 20, 21, 22, 24, 25, 9, 10, 15, 16 },
			{ 1, 3, 2, 5, 19, 20, 21, 22, 24, 25, 26, 27, 9, 10, 11, 12, 15, 16, 18 },
			{ 1, 3, 2, 5, 19, 20, 21, 22, 24, 25, 26, 27, 28, 29, 9, 10, 11, 12, 13, 15, 16, 18 }, { 3, 6, 30, 14, 17 } };
	/**
	 * Each row is one item. Column 0 is the identifier that findItemIndex searches for, and its
	 * result is the row position. Rows are 8, 9, 15 or 18 values long, so a column beyond index 7
	 * exists only on some rows.
	 */
	static final short[][]					itemTable		= { { 0, 1, 1, 20, 25, 0, 1, 0, 0 }, { 1, 2, 2, 30, 0, 25, 2, 0, 0 },
			{ 2, 3, 3, 100, 25, 25, 3, 0, 0 }, { 3, 1, 4, 50, 50, 0, 4, 0, 0 }, { 4, 2, 5, 60, 0, 50, 5, 0, 0 },
			{ 5, 3, 6, 150, 50, 50, 6, 0, 0 }, { 6, 1, 7, 100, 100, 0, 7, 0, 0 }, { 7, 2, 8, 120, 0, 100, 8, 0, 0 },
			{ 8, 3, 9, 200, 100, 100, 9, 0, 0 }, { 16, 1, 17, 500, 1, 0, 5, 0, 0, 0, 0, 0, 10, -1, 0 },
			{ 17, 1, 18, 1000, 1, 0, 10, 0, 0, 0, 0, 0, 11, -1, 0 },
			{ 18, 1, 19, 1500, 1, 0, 15, 0, 0, 0, 0, 0, 12, -1, 0 },
			{ 19, 1, 20, 2000, 1, 0, 20, 0, 0, 0, 0, 0, 13, -1, 0 },
			{ 20, 1, 21, 2500, 1, 0, 25, 0, 0, 0, 0, 0, 14, -1, 0 },
			{ 21, 1, 22, 3000, 1, 0, 40, 0, 0, 0, 0, 0, 15, -1, 0 },
			{ 23, 2, 23, 2000, 1, 0, 0, 15, 0, 0, 0, 0, 16, -1, 0 },
			{ 24, 2, 24, 2000, 1, 0, 0, 0, 15, 0, 0, 0, 17, -1, 0 },
			{ 25, 2, 25, 2000, 1, 0, 0, 0, 0, 15, 3, 0, 18, -1, 0 },
			{ 26, 2, 26, 2000, 1, 0, 30, 0, 0, 0, 0, 10, 19, -1, 0 },
			{ 27, 3, 31, 500, 1, 0, 0, 0, 0, 40, 50, 0, 20, 4, 250 },
			{ 28, 3, 34, 500, 1, 0, 0, 0, 0, 25, 30, 0, 21, 2, 100 },
			{ 29, 3, 30, 500, 1, 0, 0, 0, 0, 20, 25, 0, 22, 1, 200 },
			{ 30, 3, 29, 700, 1, 0, 0, 0, 0, 25, 30, 0, 23, 3, 90 },
			{ 31, 3, 33, 600, 1, 0, 0, 0, 0, 50, 30, 0, 24, 5, 350 },
			{ 40, 1, 10, 500, 1, 0, 2, 0, 0, 0, 0, 0, 0, -1, -1, 25, 0, 0 },
			{ 41, 1, 11, 1000, 1, 0, 5, 0, 0, 0, 0, 0, 0, -1, -1, 26, 1, 100 },
			{ 42, 1, 12, 1500, 1, 0, 10, 0, 0, 0, 0, 0, -1, 1, -1, 27, 2, 100 },
			{ 43, 1, 13, 2000, 1, 0, 15, 0, 0, 0, 0, 0, -1, 1, -1, 28, 3, 100 },
			{ 44, 1, 14, 2500, 1, 0, 20, 0, 0, 0, 0, 0, -1, -1, 2, 29, 4, 100 },
			{ 45, 1, 15, 3000, 1, 0, 25, 0, 0, 0, 0, 0, -1, -1, 2, 30, 4, 100 },
			{ 46, 1, 16, 3500, 1, 0, 30, 0, 0, 0, 0, 0, -1, -1, 2, 31, 4, 100 },
			{ 65, 1, 30, 500, 1, 0, 0, 0, 0, 20, 25, 0, 22, 1, 200 }, { 80, 4, 32, 100, 0, 33, 0, 0 },
			{ 81, 4, 35, 100, 0, 34, 0, 0 }, { 82, 4, 36, 100, 0, 35, 0, 0 }, { 83, 4, 34, 100, 0, 36, 0, 0 },
			{ 84, 4, 33, 100, 0, 37, 0, 0 } };
	/**
	 * Created once by playTitleMusic and afterwards only stopped and restarted; stopMusic and
	 * startMusic assume it already exists.
	 */
	static Player							musicPlayer;
	public static boolean					soundEnabled;
	/**
	 * Set by the menu loaders to the number of the image set just loaded; loadMenuImages state 0
	 * does not set it.
	 */
	static int								imageLoadState;
	/**
	 * Stored in each save record. loadGame sets it without starting or stopping the player.
	 */
	static boolean							musicPlaying	= true;
	/**
	 * drawDialog counts it from 0 to 5 and draws the more arrow only at 0, so the arrow shows on
	 * one call in six.
	 */
	static int								blinkTimer;
	/**
	 * Characters per line for drawDialog, drawPagedLines and drawDialogLines; drawCenteredLines
	 * ignores it and breaks at 13.
	 */
	static int								charsPerLine	= 12;
	/**
	 * Four (dx, dy) pairs, one pixel left, right, up and down, used by drawOutlinedText for the
	 * outline copies.
	 */
	public static final int[]				outlineOffsets	= { -1, 0, 1, 0, 0, -1, 0, 1 };
	static Image							tileImage;
	static final int						CELL_WIDTH		= 16;
	static final int						CELL_HEIGHT		= 16;
	/**
	 * Tile number that fillBuffer draws under every cell before the cell's own tile, so
	 * transparent parts of a tile show this ground.
	 */
	static short							baseTile;
	/**
	 * One row per layered cell type. A map byte from -127 up to minSimpleTile - 1 selects row byte
	 * + 127, so -100 selects row 27. Entry 0 is a flag. fillBuffer draws entries 1 onward into the
	 * buffer, and drawTileLayer redraws entries 2 onward over sprites when the flag is 0.
	 */
	static byte[][]							tileLayers;
	/**
	 * One row per map object. [0] is a frame number whose sign selects mirroring, [1] the diamond
	 * row, [2] the diamond column, [3] and [4] the sizes passed to objectCorners, and [5] and [6]
	 * pixel offsets added by drawObject.
	 */
	static short[][]						objects;
	/**
	 * Rows of source x, y, width and height in objectImage; frame number f uses row |f| - 1.
	 */
	static short[][]						objectFrames;
	/**
	 * Maps a tile number to a cell of the tile sheet. drawTileImage treats the stored value as
	 * 1-based and subtracts one, while drawTile uses it as is.
	 */
	static byte[]							tileIndex;
	/**
	 * Camera position when the buffer was last brought up to date; renderMap compares it with the
	 * current camera to decide what to shift and what to redraw.
	 */
	static int								lastCameraX;
	static int								lastCameraY;
	/**
	 * Range of 16-pixel cells under the view, set by updateVisibleRange and clamped to the map
	 * grid.
	 */
	static int								firstCol;
	static int								lastCol;
	static int								firstRow;
	static int								lastRow;
	/**
	 * This is the map extent in diamond cells, as (columns, rows), set by loadStage.
	 */
	static int[]							mapSize			= new int[2];
	/**
	 * Map size in pixels, equal to the grid's columns and rows times 16; updateVisibleTiles clamps
	 * the camera against it.
	 */
	static int								mapWidth;
	static int								mapHeight;
	/**
	 * Bytes from 1 to maxSimpleTile draw one tile, and bytes from minSimpleTile to -1 draw one
	 * mirrored tile. Bytes below minSimpleTile select a tileLayers row. loadStage resets both
	 * limits to 64 and -64 for each map.
	 */
	static byte								maxSimpleTile	= 64;
	static byte								minSimpleTile	= -64;
	/**
	 * This holds indexes into objects and is filled by countVisibleObjects. Its 30 slots cap how
	 * many objects can be visible.
	 */
	static int[]							visibleObjects	= new int[30];
	static Image							objectImage;
	/**
	 * Off-screen 240 by 320 copy of the map under the current camera. scrollImage is half as wide
	 * and is the scratch image that renderMap copies each half of the buffer through. loadStage
	 * creates them only when null, so they survive from map to map.
	 */
	static Image							bufferImage		= null;
	static Image							scrollImage		= null;
	static Graphics							bufferGraphics;
	static Graphics							scrollGraphics;
	/**
	 * Tile-set folders under /town/, indexed by the set number that loadStage derives from the map
	 * number.
	 */
	static String[]							tileSetDirs		= { "xing/", "gu/", "ye/", "bing/", "zhao/", "si/", "ling/" };
	/**
	 * Flags for 16-pixel cells, indexed [column][row] relative to the camera's top-left cell.
	 * Sixteen by 22 cells cover the 240 by 320 view plus partial cells. markDirty sets entries and
	 * drawTileLayer reads them.
	 */
	static boolean[][]						dirtyTiles		= new boolean[16][22];
	public static final byte[][]			spriteClips		= { { 0, 0, 14, 18, 14, 0, 17, 18, 31, 0, 19, 18, 50, 0, 17, 18, 67, 0, 17, 18, 84, 0, 17, 18, 101,
			0, 20, 18, 121, 0, 18, 18, -116, 0, 20, 18, 0, 18, 16, 19, 16, 18, 20, 19, 36, 18, 22, 19, 58, 18, 20,
			19, 78, 18, 20, 19, 98, 18, 22, 19, 120, 18, 14, 19, -121, 18, 25, 19, 0, 37, 34, 12, 34, 37, 25, 13,
			59, 37, 11, 13, 70, 37, 24, 13, 94, 37, 23, 13, 117, 37, 22, 13, -115, 37, 19, 13, 0, 49, 13, 22, 13,
			49, 17, 22, 30, 50, 17, 22, 47, 50, 17, 22, 64, 50, 20, 21, 84, 50, 19, 22, 103, 50, 18, 21, 121, 50,
			20, 21, -114, 50, 18, 28, 0, 71, 29, 15, 29, 72, 15, 15, 44, 72, 19, 15, 64, 71, 17, 16, 81, 72, 28, 15,
			109, 71, 15, 20, 126, 71, 15, 20, -114, 78, 18, 14, 0, 86, 14, 18, 14, 86, 15, 18, 29, 87, 31, 17, 60,
			87, 33, 17, 93, 87, 16, 20, 109, 91, 15, 18, 124, 91, 17, 17, -114, 92, 18, 23, 0, 104, 20, 16, 20, 104,
			19, 16, 39, 104, 22, 16, 61, 104, 23, 16, 84, 107, 24, 11, 108, 109, 16, 23, 124, 108, 17, 25, -114,
			115, 18, 26, 0, 120, 22, 12, 22, 120, 28, 13, 50, 120, 23, 14, 73, 120, 10, 15, 90, -125, 5, 5, 83, 120,
			25, 9, 96, -123, 22, 6, 0, -123, 22, 39, 22, -122, 23, 24, 45, -121, 21, 23, 66, -120, 30, 12, 70, -108,
			26, 12, 97, -117, 21, 33, 118, -119, 23, 35, -110, -114, 14, 30, 22, -98, 27, 14, 49, -98, 21, 14, 70,
			-96, 23, 12, -112, -108, 2, 10, 0, 0, 13, 12, 13, 0, 12, 12, 25, 0, 10, 12, 35, 0, 9, 6, 35, 6, 10, 6,
			44, 0, 7, 6, 45, 6, 6, 19, 51, 0, 10, 25, 0, 12, 13, 11, 13, 12, 12, 11, 25, 12, 15, 11, 40, 12, 5, 8,
			0, 23, 13, 17, 13, 23, 18, 13, 31, 23, 6, 13, 41, 27, 8, 21, 49, 25, 12, 16, 0, 40, 13, 13, 13, 36, 11,
			8, 24, 36, 4, 2, 24, 38, 11, 5, 34, 43, 7, 5, 49, 41, 12, 7, 13, 44, 19, 14, 32, 48, 29, 10, 0, 53, 8,
			14, 8, 53, 2, 14, 10, 58, 12, 9, 22, 58, 39, 9, 0, 67, 16, 9, 16, 67, 16, 9, 32, 67, 29, 9, 40, 20, 5,
			5, 35, 36, 6, 7 },
			{ 0, 0, 24, 49, 24, 0, 25, 49, 49, 2, 15, 47, 64, 2, 15, 47, 79, 6, 28, 43, 107, 6, 28, 43, -120, 3, 20,
			46, -100, 3, 20, 46, -80, 0, 22, 49, -58, 0, 22, 49, -36, 3, 19, 46, -17, 33, 3, 16 },
			{ 0, 1, 31, 47, 31, 5, 25, 43, 56, 0, 27, 48, 83, 6, 24, 42, 107, 5, 21, 43, -127, 4, 21, 44, -106, 5,
			22, 43, 0, 48, 26, 44, 26, 48, 23, 44, 49, 52, 23, 40, 72, 48, 23, 46, 95, 49, 25, 45, 120, 49, 19, 45,
			-116, 49, 26, 45 },
			{ 0, 2, 29, 46, 29, 5, 25, 43, 54, 0, 27, 48, 81, 6, 23, 42, 104, 10, 22, 38, 126, 10, 27, 38, 0, 48, 22,
			45, 22, 48, 25, 44, 47, 48, 19, 45, 66, 48, 26, 45, 92, 48, 20, 39, 112, 48, 24, 38 },
			{ 0, 7, 34, 24, 34, 2, 34, 28, 68, 0, 34, 30, 102, 9, 32, 22, 0, 31, 34, 22, 34, 31, 34, 24, 68, 31, 33,
			25, 102, 31, 34, 27 },
			{ 0, 0, 53, 38, 53, 0, 52, 34, 105, 0, 52, 32, -98, 0, 55, 35, 0, 38, 43, 43, 43, 38, 53, 39, 96, 38, 44,
			40, -115, 38, 49, 38 },
			{ 0, 0, 20, 41, 20, 0, 21, 28, 41, 0, 13, 12, 41, 12, 13, 23, 20, 28, 12, 13, 32, 28, 8, 5, 32, 33, 7,
			10, 39, 35, 15, 25, 0, 41, 20, 14, 20, 41, 7, 13, 27, 43, 8, 11, 20, 54, 15, 2, 0, 55, 20, 13, 20, 56,
			17, 12, 37, 60, 15, 8 } };
	public static final byte[][][]			frameParts		= { { { 57, 2, -1, 66, 0, 25 }, { -70, 2, 0, -60, 0, 33 }, { 70, 2, 0, 60, 2, 33 },
			{ -57, 2, -1, -66, -1, 25 }, { 56, 2, -1, 51, 4, 24, 68, -6, 40 }, { 67, 3, 17, 42, 2, -1, 18, -8, 40 },
			{ 16, 2, 1, 50, 3, 20, 45, -8, 36 }, { 28, 1, -1, 9, 4, 21, 63, -4, 39 },
			{ 27, 3, -1, 8, 4, 20, 19, -4, 38, 76, 1, 10 }, { 7, 0, -1, 31, 4, 17, 73, -4, 38 },
			{ 11, 0, -1, 48, 4, 18, 17, -3, 35 }, { 55, 0, -1, 54, -6, 38, 37, 4, 22 },
			{ -26, 2, 2, -36, -3, 24, -69, -4, 39 }, { -72, 4, 2, -20, -7, 19, -62, 12, 32, -61, 12, 37, -74, -9, 38 },
			{ -1, 4, 2, -3, -3, 20, -59, -4, 38 }, { -2, 1, 2, -10, -3, 20, -58, -2, 39 },
			{ -13, -1, 2, -39, -3, 21, -75, -3, 41 }, { -14, -2, 2, -46, -3, 21, -21, -2, 41 },
			{ -15, -3, 2, -5, -3, 21, -23, 0, 39 }, { -6, 1, 2, -4, -3, 20, -22, 0, 38 },
			{ 26, 2, 2, 36, 5, 24, 69, -1, 39 }, { 72, 3, 2, 20, 17, 19, 62, 4, 32, 61, -1, 37, 74, 9, 38 },
			{ 1, 4, 2, 3, 6, 20, 59, -2, 38 }, { 2, 4, 3, 10, 9, 21, 58, 2, 40 }, { 13, 3, 3, 39, 10, 22, 75, 2, 42 },
			{ 14, 4, 3, 46, 9, 22, 21, 1, 42 }, { 15, 3, 3, 5, 8, 22, 23, 0, 40 }, { 6, 4, 3, 4, 8, 21, 22, -1, 39 },
			{ -56, -1, -1, -51, -5, 24, -68, -6, 40 }, { -67, -7, 17, -42, 2, -1, -18, -8, 40 },
			{ -16, 2, 1, -50, -5, 20, -45, -7, 36 }, { -28, 1, -1, -9, -5, 21, -63, -2, 39 },
			{ -27, -2, -1, -8, -5, 20, -19, -3, 38, -76, 15, 10 }, { -7, -4, -1, -31, -6, 17, -73, -7, 38 },
			{ -11, -3, -1, -48, -4, 18, -17, -5, 35 }, { -55, -1, -1, -54, -3, 38, -37, -6, 22 },
			{ 29, 0, 0, 30, 5, 21, 64, 0, 43 }, { 40, -2, 6, 33, 1, 21, 89, -12, -7, 100, -8, -13 },
			{ 103, 1, 2, 88, 2, 20, 106, 20, 36, 79, 8, 31, 65, 1, 7, 77, 18, 19, 95, 27, 31 },
			{ 35, -1, 6, 33, 1, 21, 110, 15, 25, 109, 12, 20 }, { 33, 1, 21, 47, -1, 3, 93, 7, -12, 92, 17, -10 },
			{ 43, -2, 11, 32, 1, 29, 91, -2, 29, 83, -12, 15, 80, -9, 9, 82, -9, 34 }, { -71, 3, -2, -60, 2, 33 },
			{ -52, 15, 2, -24, 10, 18, -34, 2, 31, -108, 34, 10, -94, 47, -3, -96, 47, -5, -87, 32, -8 },
			{ -105, -1, 46, -98, 35, 41, -101, -11, 24, -90, -8, 33, -53, 16, 15, -38, 8, 31 },
			{ -41, 11, 4, -24, 10, 18, -34, 2, 31, -107, -2, 8, -97, -7, 17 },
			{ -24, 10, 18, -34, 2, 31, -25, 16, -4, -81, -3, -13, -99, 7, -9, -84, -6, -11 },
			{ -12, 9, 15, -44, -1, 34, -85, 27, 29, -104, 40, 37, -102, 55, 17, -86, 49, 6, -78, 49, 31 },
			{ 71, 1, -2, 60, 2, 33 },
			{ 52, -4, 2, 24, 4, 18, 34, 2, 31, 108, -30, 10, 94, -27, -3, 96, -18, -5, 87, -14, -8 },
			{ 105, -1, 46, 98, -5, 41, 101, 20, 24, 90, 27, 33, 53, -2, 15, 38, 1, 31 },
			{ 41, 4, 4, 24, 4, 18, 34, 2, 31, 107, 19, 8, 97, 29, 17 },
			{ 24, 4, 18, 34, 2, 31, 25, 4, -4, 81, 26, -13, 99, 14, -9, 84, 29, -11 },
			{ 12, -2, 15, 44, -1, 34, 85, -11, 30, 104, -21, 37, 102, -34, 17, 86, -32, 6, 78, -32, 31 },
			{ -29, 7, 0, -30, 5, 21, -64, 5, 43 }, { -40, 6, 6, -33, 1, 21, -89, 19, -7, -100, 9, -13 },
			{ -103, 21, 2, -88, 17, 20, -106, -12, 36, -79, 6, 31, -65, 1, 7, -77, -7, 19, -95, -15, 31 },
			{ -35, 6, 6, -33, 1, 21, -110, -1, 25, -109, 3, 20 }, { -33, 1, 21, -47, 6, 3, -93, 1, -12, -92, -5, -10 },
			{ -43, 9, 11, -32, 1, 29, -91, 18, 29, -83, 28, 15, -80, 22, 9, -82, 24, 34 } },
			{ { 1, 3, 3, 12, 3, -12 }, { 2, 3, 5, 12, 25, -11 }, { -2, 3, 3, -12, 3, -13 }, { -1, 5, 3, -12, 25, -13 } },
			{ { 3, 4, -2 }, { 4, 4, -2 }, { -4, 6, -2 }, { -3, 2, -2 } }, { { 5, -3, 7 }, { 6, -3, 7 }, { -6, 3, 7 }, { -5, 3, 7 } },
			{ { 7, 4, 4 }, { 8, 4, 4 }, { -8, 4, 4 }, { -7, 4, 4 } }, { { 9, 2, 1 }, { 10, 2, 1 }, { -10, 2, 1 }, { -9, 2, 1 } },
			{ { 11, 4, 4 }, { -11, 4, 4 } },
			{ { 5, -1, 8 }, { 1, -1, 7 }, { 2, -3, 8 }, { 3, -2, 8 }, { 4, -2, 8 }, { 8, 2, 10 }, { 11, 2, 10 }, { 12, 0, 10 },
			{ 13, 5, 9 }, { 14, -2, 9 }, { -8, 1, 10 }, { -11, 2, 8 }, { -12, 2, 9 }, { -13, 4, 9 }, { -14, 4, 9 }, { -5, 8, 8 },
			{ -1, -2, 7 }, { -2, 5, 8 }, { -3, 2, 8 }, { -4, 5, 8 }, { 5, -1, 8 }, { 6, -1, 6 }, { 7, -2, 7 }, { 8, 2, 10 },
			{ 9, 1, 7 }, { 10, 1, 11 }, { -8, 1, 10 }, { -9, 4, 7 }, { -10, 4, 11 }, { -5, 8, 8 }, { -6, 8, 6 }, { -7, 8, 7 } },
			{ { 5, -1, 11 }, { 1, 1, 14 }, { 2, -4, 8 }, { 3, -3, 8 }, { 4, -1, 8 }, { 11, 2, 8 }, { 7, 3, 9 }, { 8, -2, 9 },
			{ 9, 3, 8 }, { 10, -4, 8 }, { -11, 5, 10 }, { -7, 2, 9 }, { -8, 4, 9 }, { -9, 5, 8 }, { -10, 5, 8 }, { -5, 8, 12 },
			{ -1, -2, 8 }, { -2, 7, 8 }, { -3, 6, 8 }, { -4, 6, 8 }, { 5, -1, 11 }, { 6, -7, 11 }, { 11, 2, 8 }, { 12, 1, 9 },
			{ -11, 5, 10 }, { -12, 2, 10 }, { -5, 8, 12 }, { -6, 9, 12 } },
			{ { -1, -3, 28 }, { -2, -3, 24 }, { -3, -3, 22 }, { -4, -3, 28 }, { -5, -3, 30 }, { -6, -3, 28 }, { -7, -1, 27 },
			{ -8, -2, 23 }, { 5, -3, 30 }, { 6, -3, 28 }, { 7, -4, 27 }, { 8, -3, 23 }, { 1, -6, 28 }, { 2, -5, 23 }, { 3, -5, 22 },
			{ 4, -3, 29 } },
			{ { 1, -6, 22 }, { 1, -6, 22 }, { 2, -9, 23 }, { 3, -4, 23 }, { 4, -4, 21 }, { -1, -5, 22 }, { -1, -5, 22 },
			{ -2, -1, 23 }, { -3, -5, 23 }, { -4, -8, 22 }, { 1, -6, 22 }, { 1, -6, 22 }, { 2, -9, 23 }, { 3, -4, 23 },
			{ 4, -4, 21 }, { -1, -5, 22 }, { -1, -5, 22 }, { -2, -1, 23 }, { -3, -5, 23 }, { -4, -8, 22 }, { 5, -2, 17 },
			{ 6, -11, 21 }, { -7, 4, 20 }, { -8, 4, 21 }, { 7, 2, 20 }, { 8, 0, 22 }, { -5, 2, 17 }, { -6, 0, 21 } },
			{ { 6, -4, -46, 1, -9, -41 }, { 6, -5, -44, 8, -8, -39, 15, -3, -12, 12, -5, -14 },
			{ 6, -5, -44, 2, -8, -39, 7, -7, -11 }, { 6, -5, -44, 9, -10, -39, 4, -3, -25 },
			{ 6, -5, -44, 13, -10, -39, 3, -4, -26, 10, -3, -14 }, { 6, -5, -44, 14, -9, -39, 5, -4, -27, 11, 0, -14 },
			{ -6, -4, -46, -1, -9, -41 } } };
	public static final byte[][][]			actorFrames		= { { { 1, 1, 1 }, { 2, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 } },
			{ { 5, 6, 7, 8, 9, 10, 11, 12 }, { 13, 14, 15, 16, 17, 18, 19, 20 }, { 21, 22, 23, 24, 25, 26, 27, 28 },
			{ 29, 30, 31, 32, 33, 34, 35, 36 } },
			{ { 37, 37, 38, 38, 39, 39 }, { 43, 43, 44, 44, 45, 45 }, { 49, 49, 50, 50, 51, 51 }, { 55, 55, 56, 56, 57, 57 } },
			{ { 1 }, { 2 }, { 3 }, { 4 } },
			{ { 37, 37, 38, 38, 39, 39 }, { 43, 43, 44, 44, 45, 45 }, { 49, 49, 50, 50, 51, 51 }, { 55, 55, 56, 56, 57, 57 } },
			{ { 40, 40, 41, 41, 42, 42 }, { 46, 46, 47, 47, 48, 48 }, { 52, 52, 53, 53, 54, 54 }, { 58, 58, 59, 59, 60, 60 } } };
	public static final byte[][][]			npcFrames		= { { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 } } };
	public static final byte[][][]			idleFrames		= { { { 1, 1 }, { 2, 2 }, { 1, 1 }, { 1, 1 } } };
	public static final byte[][][]			flameFrames		= { { { 1, 1 }, { 7, 7 }, { 1, 1 }, { 7, 7 } },
			{ { 2, 3, 4, 5, 6 }, { 2, 3, 4, 5, 6 }, { 2, 3, 4, 5, 6 }, { 2, 2, 3, 3, 4, 4, 5, 5, 6, 6 } } };
	public static final byte[][][]			enemyFrames		= { { { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11 }, { 16, 16, 16 } },
			{ { 2, 3, 4, 5 }, { 7, 8, 9, 10 }, { 12, 13, 14, 15 }, { 17, 18, 19, 20 } },
			{ { 21, 21, 22, 22, 23, 23 }, { 24, 24, 25, 25, 26, 26 }, { 27, 27, 28, 28, 29, 29 }, { 30, 30, 31, 31, 32, 32 } },
			{ { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11 }, { 16, 16, 16 } } };
	public static final byte[][][]			bossFrames		= { { { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11 }, { 16, 16, 16 } },
			{ { 2, 3, 4, 5 }, { 7, 8, 9, 10 }, { 12, 13, 14, 15 }, { 17, 18, 19, 20 } },
			{ { 21, 21, 21, 22, 22, 22 }, { 23, 23, 23, 24, 24, 24 }, { 25, 25, 25, 26, 26, 26 }, { 27, 27, 27, 28, 28, 28 } },
			{ { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11 }, { 16, 16, 16 } } };
	public static final byte[][][]			beastFrames		= { { { 1, 1, 1 }, { 5, 5, 5 }, { 9, 9, 9 }, { 13, 13, 13 } },
			{ { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12 }, { 13, 14, 15, 16 } },
			{ { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12 }, { 13, 14, 15, 16 } },
			{ { 1, 1, 1 }, { 5, 5, 5 }, { 9, 9, 9 }, { 13, 13, 13 } } };
	public static final byte[][][]			ghostFrames		= { { { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11 }, { 16, 16, 16 } },
			{ { 2, 3, 4, 5 }, { 7, 8, 9, 10 }, { 12, 13, 14, 15 }, { 17, 18, 19, 20 } },
			{ { 21, 22 }, { 23, 24 }, { 25, 26 }, { 27, 28 } }, { { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11 }, { 16, 16, 16 } } };
	public static final byte[]				effectClips		= { 0, 0, 50, 49, 50, 0, 44, 35, 94, 0, 33, 37, 50, 35, 17, 25, 103, 35, 24, 19, 0, 0, 0, 0 };
	public static final byte[]				uiClips			= { 0, 0, 23, 26, 23, 0, 14, 15, 25, 15, 10, 11, 0, 0, 16, 31, 16, 0, 12, 14, 16, 14, 19, 16, 67,
			0, 24, 20, 36, 2, 31, 26, 67, 24, 7, 7, 0, 16, 7, 16, 0, 0, 6, 16, 6, 0, 4, 13, 10, 24, 3, 8, 10, 0, 12,
			23, 0, 0, 87, 63, 0, 0, 31, 32, 39, 0, 39, 32, 78, 16, 39, 48, 39, 32, 32, 51, 0, 0, 39, 94, 50, 0, 20,
			60, 68, 64, 20, 21, 38, 60, 28, 28, 0, 52, 38, 38, 0, 0, 50, 52, 50, 35, 10, 10, 30, 32, 16, 16, 32, 0,
			32, 32, 0, 0, 32, 32, 0, 32, 30, 30, 0, 0, 0, 0, 22, 0, 14, 27, 36, 0, 14, 28, 50, 0, 15, 30, 65, 0, 16,
			32 };
	public static final byte[][][]			attachParts		= { { { -3, 1, 2 }, { -5, 4, 16 }, { -4, 39, 3 }, { -1, -12, 4 }, { -2, -8, 17 }, { 4, -22, 3 }, { 1, -4, 5 },
			{ 2, -2, 16 }, { 3, 1, 1 }, { 5, 7, 16 }, { 6, 0, 0 } },
			{ { 6, -10, -57 }, { 22, -12, -24 }, { -19, -14, -28, 19, 0, -28 }, { 20, -19, -38, -20, 0, -38 }, { 1, -26, -52 } },
			{ { 33, -9, -31 }, { 28, -10, -27 }, { 27, -12, -33 } },
			{ { 26, -8, -20 }, { 25, -8, -20 }, { -16, -10, -16 }, { 16, -10, -16 } }, { { 52, -8, -32, 53, -9, -15 } },
			{ { 8, -4, -62 }, { 5, -6, -62 }, { 7, -4, -57 }, { 15, 5, -8 }, { 4, -8, -17 }, { 2, -44, -10 }, { 3, -44, -10 },
			{ 14, -44, -9 }, { 45, 19, 1 }, { 38, 18, 0 }, { 35, 17, -1 }, { 21, 12, -5 }, { 34, 15, -3 }, { 36, 16, -2 },
			{ -2, -3, -10 }, { -3, -3, -10 }, { -14, 2, -9 }, { 2, -35, -10 }, { 3, -35, -10 }, { 14, -30, -9 }, { -8, -4, -46 },
			{ -5, -6, -46 }, { -7, -4, -46 }, { 8, -4, -4 }, { 5, -6, -4 }, { 7, -4, -5 } } };
	/**
	 * Chooses the work done by run: 2 loads the scene for stage, 5 loads resources, and any other
	 * value does nothing.
	 */
	int										task;
	public int								hasNextState	= 0;
	/**
	 * Parallel colour lists for palette swapping: entry i of sourceColors is replaced by entry i
	 * of targetColors. loadHeroImage fills them from BattleScreen.colorTable.
	 */
	static int[]							sourceColors;
	static int[]							targetColors;
	/**
	 * When true, loadHeroImage recolours the hero sheet. It is also stored in save records.
	 */
	static boolean							recolorHero		= false;
	// compared against ConstantTable.guards at the start of each method
	public static int						integrityCheck8		= 8500;
	public static int						integrityCheck9		= 18060;
	public static int						integrityCheck10	= 40617;
	public static int						integrityCheck11	= 52774;
	public static int						integrityCheck12	= 40349;
	public static int						integrityCheck13	= 10195;

	/**
	 * Stores the canvas in a static field, so constructing another engine changes the canvas that
	 * every static method uses.
	 */
	public GameEngine( GameCanvas canvas )
	{
		game = canvas;
	}

	public static final int randomWithin( int min, int max )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return 0;
		}
		// The result includes both min and max. Example: randomWithin(1, 6) gives 1 to 6.
		return Math.abs( rand.nextInt() ) % ( max - min + 1 ) + min;
	}

	/**
	 * Converts a map x to a screen x: with cameraPX 100, map x 130 lands at screen x 30.
	 */
	public static final int worldToScreenX( int i )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return 0;
		}
		return i - cameraPX;
	}

	public static final int worldToScreenY( int i )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return 0;
		}
		return i - cameraPY;
	}

	/**
	 * Type 1 ignores id and loads the hero sheet through loadHeroImage (honouring recolorHero),
	 * the wall image and the effect and magic sets. Types 2 and 3 load pmmge slot id from p<id>.
	 * Filled slots are kept. An id outside 0 to 6 or a missing file raises an exception that is
	 * printed and not passed on.
	 */
	static void loadSpawnImage( int type, int id )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		try
		{
			switch( type )
			{
				case 1:
					if( pmmge[0] == null )
					{
						loadHeroImage( getStr( 0, "p0" ) );
					}
					if( wallimge == null )
					{
						wallimge = Image.createImage( getStr( 0, "w0" ) );
					}
					loadEffectImages();
					loadMagicImages();
					break;
				case 2:
					if( pmmge[id] == null )
					{
						pmmge[id] = Image.createImage( getStr( 0, "p" + id ) );
					}
					break;
				case 3:
					if( pmmge[id] == null )
					{
						pmmge[id] = Image.createImage( getStr( 0, "p" + id ) );
					}
					break;
				default:
					break;
			}
		}
		catch( Exception e )
		{
			System.out.println( "player load imge error:" + e + "  id:" + id );
		}
	}

	/**
	 * Slots are filled in the order 0, 2, 1, from the res, res and other folders. A failing load
	 * ends the method, so later slots in that order stay null until a later call, which retries
	 * only the empty slots.
	 */
	public static void loadEffectImages()
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		try
		{
			if( effectmmge[0] == null )
			{
				effectmmge[0] = Image.createImage( getStr( 3, "bullet" ) );
			}
			if( effectmmge[2] == null )
			{
				effectmmge[2] = Image.createImage( getStr( 3, "gh" ) );
			}
			if( effectmmge[1] == null )
			{
				effectmmge[1] = Image.createImage( getStr( 2, "north" ) );
			}
		}
		catch( IOException e )
		{
			System.out.println( " load Image err:" + e );
		}
	}

	/**
	 * The slot written is the caller's type even when a stage-specific file is chosen. On stage
	 * 16, for example, type 5 reads press3 but stores it in trapImages[5]. Any failure is printed
	 * and leaves the slot empty.
	 */
	static void loadTrapImage( int type )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		try
		{
			int slot = type;
			trapImages[type] = null;
			if( trapImages[type] == null )
			{
				// the press trap looks different on some maps
				if( type == 5 )
				{
					if( stage == 7 )
					{
						type = 6;
					}
					else if( stage == 16 || stage == 17 )
					{
						type = 7;
					}
					else if( stage == 20 )
					{
						type = 8;
					}
				}
				trapImages[slot] = Image.createImage( getStr( 3, trapNames[type] ) );
			}
		}
		catch( Exception e )
		{
			System.out.println( "load trap  err:" + e );
		}
	}

	/**
	 * Loads m1 to m5 from the actor folder into slots 0 to 4, skipping filled slots. A failure
	 * stops the loop and leaves the later slots empty for a later retry.
	 */
	static void loadMagicImages()
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		try
		{
			for( int i = 0; i < magicImages.length; i++ )
			{
				if( magicImages[i] == null )
				{
					magicImages[i] = Image.createImage( getStr( 0, "m" + ( i + 1 ) ) );
				}
			}
		}
		catch( Exception e )
		{
			System.out.println( " loadMagicImage err " + e );
		}
	}

	/**
	 * Loads the dialog file numbered id from the other folder into dialogLines. The whole stream
	 * is first read into memory, using available() as its size. A missing resource gives a null
	 * stream; the exception this causes is printed, and dialogLines keeps its previous contents.
	 */
	static void loadDialogText( int id )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		try
		{
			// Dialog files carry no extension. Each holds a short count followed by that many
			// writeUTF strings. If reading fails partway, dialogLines keeps null entries.
			InputStream is = "".getClass().getResourceAsStream( paths[2] + id );
			byte[] data = new byte[is.available()];
			is.read( data );
			is.close();
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			short count = dis.readShort();
			dialogLines = null;
			dialogLines = new String[count];
			for( int i = 0; i < dialogLines.length; i++ )
			{
				dialogLines[i] = dis.readUTF();
			}
			dis.close();
			bais.close();
		}
		catch( Exception e )
		{
			System.out.println( "Read Dialog Error: " + e );
		}
	}

	/**
	 * Swaps the menu image sets when the menu state changes, and loads nothing when the two states
	 * are equal. State 0 loads the logo into mmge slots 0 and 1 plus the frame corners, and state
	 * 1 also loads dialog text 4. State 2 keeps mmge[1] when coming from state 0 or 5 and
	 * otherwise reloads it from s7. A failed load is printed, and the remaining slots stay
	 * cleared.
	 */
	static void loadMenuImages( int oldstate, int newstate )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return;
		}
		try
		{
			if( oldstate != newstate )
			{
				if( newstate == 0 )
				{
					mmge[0] = Image.createImage( getStr( 2, "logo" ) );
					mmge[1] = Image.createImage( getStr( 2, "logo" ) );
					kuangmmge[0] = Image.createImage( getStr( 2, "d1" ) );
					kuangmmge[1] = Image.createImage( getStr( 2, "d3" ) );
				}
				else if( newstate == 1 )
				{
					imageLoadState = 1;
					loadDialogText( 4 );
					panelmmge[0] = null;
					for( int i = 0; i < mmge.length; i++ )
					{
						if( mmge[i] != null )
						{
							mmge[i] = null;
						}
					}
					mmge[0] = Image.createImage( getStr( 2, "o1" ) );
					mmge[1] = Image.createImage( getStr( 2, "star" ) );
					mmge[3] = Image.createImage( getStr( 2, "o2" ) );
					panelmmge[0] = Image.createImage( getStr( 2, "flash" ) );
				}
				else if( newstate == 2 )
				{
					imageLoadState = 2;
					if( oldstate == 0 )
					{
						for( int i = 2; i < mmge.length; i++ )
						{
							if( mmge[i] != null )
							{
								mmge[i] = null;
							}
						}
						mmge[0] = null;
						mmge[0] = Image.createImage( getStr( 2, "s4" ) );
						mmge[2] = Image.createImage( getStr( 2, "s1" ) );
					}
					else if( oldstate == 5 )
					{
						for( int i = 2; i < mmge.length; i++ )
						{
							if( mmge[i] != null )
							{
								mmge[i] = null;
							}
						}
						mmge[0] = null;
						mmge[0] = Image.createImage( getStr( 2, "s4" ) );
						mmge[2] = Image.createImage( getStr( 2, "s1" ) );
					}
					else
					{
						for( int i = 0; i < mmge.length; i++ )
						{
							if( mmge[i] != null )
							{
								mmge[i] = null;
							}
						}
						mmge[0] = Image.createImage( getStr( 2, "s4" ) );
						mmge[1] = Image.createImage( getStr( 2, "s7" ) );
						mmge[2] = Image.createImage( getStr( 2, "s1" ) );
					}
				}
			}
		}
		catch( Exception e )
		{
			System.out.println( "load image error:" + e );
		}
	}

	/**
	 * States 4 and 5 each empty every mmge and panelmmge slot, ask for a garbage collection, then
	 * load that screen's images, so only one screen's set is held at a time. State 5 also loads
	 * dialog text 3. Other states do nothing.
	 */
	void loadGameMenuImages( int state )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return;
		}
		try
		{
			if( state == 4 )
			{
				imageLoadState = 4;
				for( int i = 0; i < mmge.length; i++ )
				{
					if( mmge[i] != null )
					{
						mmge[i] = null;
					}
				}
				for( int i = 0; i < panelmmge.length; i++ )
				{
					panelmmge[i] = null;
				}
				// The collection is requested between releasing the old images and creating the
				// new ones, so the old set can be reclaimed first.
				System.gc();
				panelmmge[0] = Image.createImage( getStr( 2, "m0" ) );
				panelmmge[1] = Image.createImage( getStr( 2, "str" ) );
			}
			else if( state == 5 )
			{
				imageLoadState = 5;
				loadDialogText( 3 );
				for( int i = 0; i < mmge.length; i++ )
				{
					if( mmge[i] != null )
					{
						mmge[i] = null;
					}
				}
				for( int i = 0; i < panelmmge.length; i++ )
				{
					panelmmge[i] = null;
				}
				System.gc();
				mmge[0] = Image.createImage( getStr( 2, "m0" ) );
				mmge[1] = Image.createImage( getStr( 2, "back" ) );
				mmge[2] = Image.createImage( getStr( 2, "point" ) );
				panelmmge[0] = Image.createImage( getStr( 2, "s4" ) );
				panelmmge[1] = Image.createImage( getStr( 2, "str" ) );
				panelmmge[2] = Image.createImage( getStr( 2, "s7" ) );
				panelmmge[3] = Image.createImage( getStr( 3, "good4" ) );
			}
		}
		catch( IOException e )
		{
			System.out.println( "LoadImgGame err: " + e );
		}
	}

	/**
	 * With headUI 0, panelmmge slots 2 and 3 keep the previous screen's images unless menu state
	 * 14 reloads them. With headUI 1, every slot is cleared and then the k2, k3, m0 and str images
	 * are loaded.
	 */
	void loadSubMenuImages( int headUI )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return;
		}
		try
		{
			if( headUI == 0 )
			{
				imageLoadState = 0;
				loadDialogText( 3 );
				for( int i = 0; i < mmge.length; i++ )
				{
					if( mmge[i] != null )
					{
						mmge[i] = null;
					}
				}
				for( int i = 0; i < 2; i++ )
				{
					if( panelmmge[i] != null )
					{
						panelmmge[i] = null;
					}
				}
				// Which images load is set by GameCanvas.menuState (7, 13 or 14), not by the
				// parameter. Other values leave the cleared slots empty.
				switch( GameCanvas.menuState )
				{
					case 7:
						mmge[0] = Image.createImage( getStr( 2, "k1" ) );
						mmge[1] = Image.createImage( getStr( 2, "s7" ) );
						panelmmge[0] = Image.createImage( getStr( 2, "m0" ) );
						panelmmge[1] = Image.createImage( getStr( 2, "str" ) );
						break;
					case 13:
						mmge[0] = Image.createImage( getStr( 2, "s4" ) );
						mmge[1] = Image.createImage( getStr( 2, "k0" ) );
						mmge[2] = Image.createImage( getStr( 2, "back" ) );
						panelmmge[0] = Image.createImage( getStr( 2, "m0" ) );
						panelmmge[1] = Image.createImage( getStr( 2, "str" ) );
						break;
					case 14:
						mmge[0] = Image.createImage( getStr( 2, "s4" ) );
						mmge[1] = Image.createImage( getStr( 2, "point" ) );
						mmge[2] = Image.createImage( getStr( 2, "back" ) );
						panelmmge[0] = Image.createImage( getStr( 2, "m0" ) );
						panelmmge[1] = Image.createImage( getStr( 2, "str" ) );
						panelmmge[2] = Image.createImage( getStr( 2, "s7" ) );
						panelmmge[3] = Image.createImage( getStr( 3, "good4" ) );
						break;
					default:
						break;
				}
			}
			else if( headUI == 1 )
			{
				imageLoadState = 1;
				for( int i = 0; i < mmge.length; i++ )
				{
					if( mmge[i] != null )
					{
						mmge[i] = null;
					}
				}
				for( int i = 0; i < panelmmge.length; i++ )
				{
					panelmmge[i] = null;
				}
				mmge[0] = Image.createImage( getStr( 2, "k2" ) );
				mmge[1] = Image.createImage( getStr( 2, "k3" ) );
				panelmmge[0] = Image.createImage( getStr( 2, "m0" ) );
				panelmmge[1] = Image.createImage( getStr( 2, "str" ) );
			}
		}
		catch( IOException e )
		{
			System.out.println( " LoadImgSubGamemenu err= " + e );
		}
	}

	/**
	 * Builds an absolute resource path: getStr(2, "logo") gives /other/logo.png. An indx outside 0
	 * to 3 throws ArrayIndexOutOfBoundsException.
	 */
	static String getStr( int indx, String name )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return null;
		}
		return paths[indx] + name + ".png";
	}

	/**
	 * Returns time modulo j, first wrapping time to 0 once it passes 1000, which gives repeating
	 * animation phases. With time 25 and j 4 it returns 1. The wrap changes the shared counter,
	 * and j must not be 0.
	 */
	static int timeMod( int j )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return 0;
		}
		if( time > 1000 )
		{
			time = 0;
		}
		return time % j;
	}

	/**
	 * Any exception, including the one from a player that was never created, is printed and
	 * swallowed.
	 */
	public static void stopMusic()
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		try
		{
			musicPlayer.stop();
			// musicPlaying changes only if the player call returns normally.
			musicPlaying = false;
		}
		catch( Exception e )
		{
			System.out.println( "  player Stop err:" + e );
		}
	}

	/**
	 * Only MediaException is caught here, so musicPlayer must already have been created by
	 * playTitleMusic.
	 */
	static void startMusic()
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return;
		}
		try
		{
			musicPlayer.start();
			musicPlaying = true;
		}
		catch( MediaException e )
		{
			System.out.println( " start music err:" + e );
		}
	}

	/**
	 * Creates, loops and starts the MIDI player on the first call only; later calls just open and
	 * close the resource stream. A loop count of -1 repeats without end. realize and prefetch run
	 * before start so that the player's resources are acquired before playback begins.
	 */
	public static void playTitleMusic()
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		DataInputStream in2 = null;
		try
		{
			in2 = new DataInputStream( "".getClass().getResourceAsStream( "/other/player.mid" ) );
			if( musicPlayer == null )
			{
				musicPlayer = Manager.createPlayer( in2, "audio/midi" );
				musicPlayer.setLoopCount( -1 );
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.start();
				musicPlaying = true;
				// in2 is set to null after closing so that the finally block does not close it a
				// second time.
				if( musicPlayer != null )
				{
					in2.close();
					in2 = null;
					System.gc();
				}
			}
		}
		catch( Exception e )
		{
			System.out.println( "load musci source err is " + e );
		}
		finally
		{
			try
			{
				if( in2 != null )
				{
					in2.close();
				}
			}
			catch( IOException e )
			{
			}
		}
	}

	/**
	 * color1 is drawn one pixel down and to the right, and color2 is drawn over it at the given
	 * point, so color1 acts as the drop shadow.
	 */
	static void drawShadowText( Graphics res, String mew, int x, int y, int anchor, int color1, int color2 )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		res.setFont( GameCanvas.font );
		res.setColor( color1 );
		res.drawString( mew, x + 1, y + 1, anchor );
		res.setColor( color2 );
		res.drawString( mew, x, y, anchor );
	}

	/**
	 * Draws the w by h region at (srcX, srcY) of jpg at (x, y) by clipping to the target rectangle
	 * and offsetting the whole image. With source (32, 16) and target (100, 50), the image is
	 * placed at (68, 34). Anchor 20 is TOP | LEFT. The clip is left set for the caller.
	 */
	static void drawClipped( Graphics gc, int srcX, int srcY, int w, int h, int x, int y, Image jpg )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return;
		}
		gc.setClip( x, y, w, h );
		gc.drawImage( jpg, x - srcX, y - srcY, 20 );
	}

	/**
	 * Uses the same clip, but draws with drawRegion and transform 2, the MIDP mirror transform, so
	 * the region appears flipped left to right.
	 */
	static void drawMirrored( Graphics gc, int srcX, int srcY, int w, int h, int x, int y, Image jpg )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		gc.setClip( x, y, w, h );
		gc.drawRegion( jpg, srcX, srcY, w, h, 2, x, y, 20 );
	}

	/**
	 * Draws cell indx of a sheet laid out left to right, top to bottom in w by h cells, with n =
	 * sheet width / w cells per row. In a 64-pixel-wide sheet of 16-pixel cells, indx 6 is column
	 * 2 of row 1, so the sheet is drawn at (x - 32, y - h).
	 */
	static void huaI( Graphics gc, int x, int y, int w, int h, int indx, Image imgd )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		int n = imgd.getWidth() / w;
		gc.setClip( x, y, w, h );
		gc.drawImage( imgd, x - indx % n * w, y - indx / n * h, 20 );
	}

	/**
	 * Draws the same sheet cell as huaI would, mirrored through drawMirrored.
	 */
	static void huaIf( Graphics gc, int x, int y, int w, int h, int indx, Image jpg )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		int n = jpg.getWidth() / w;
		drawMirrored( gc, indx % n * w, indx / n * h, w, h, x, y, jpg );
	}

	/**
	 * Returns a value from a up to b - 1; the unsigned shift keeps the random number non-negative.
	 * randomInRange(3, 7) gives 3 to 6, and b equal to a divides by zero.
	 */
	static int randomInRange( int a, int b )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return 0;
		}
		return ( rand.nextInt() >>> 1 ) % ( b - a ) + a;
	}

	/**
	 * Returns 0 to a - 1 in the same way; a must not be 0.
	 */
	static int randomBelow( int a )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return 0;
		}
		return ( rand.nextInt() >>> 1 ) % a;
	}

	static final boolean isOnScreen( int rx, int ry, int rw, int rh )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return false;
		}
		// The rectangle is in screen coordinates, as returned by worldToScreenX and worldToScreenY. Touching an
		// edge counts as visible.
		if( rx + rw >= 0 && rx <= screenWidth && ry + rh >= 0 && ry <= screenHeight )
		{
			return true;
		}
		return false;
	}

	/**
	 * Steps a down by one unless it has reached b, in which case it returns addxx, so a counter
	 * can wrap. For example, (5, 0, 9) gives 4 and (0, 0, 9) gives 9. The result is cast to byte.
	 */
	static byte decrementTowards( int a, int b, int addxx )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return 0;
		}
		if( a != b )
		{
			return (byte) ( a - 1 );
		}
		else
		{
			return (byte) addxx;
		}
	}

	/**
	 * Counterpart of decrementTowards: (2, 3, 0) gives 3 and (3, 3, 0) gives 0.
	 */
	static byte incrementTowards( int a, int b, int addxx )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return 0;
		}
		if( a != b )
		{
			return (byte) ( a + 1 );
		}
		else
		{
			return (byte) addxx;
		}
	}

	/**
	 * Serialises the game into one byte array and stores it as record 1 of the named store,
	 * creating the store if needed. The field order here must match loadGame exactly. Array
	 * lengths are not written, so a save loads correctly only while every saved array keeps its
	 * current size. On any exception it prints the error and returns false.
	 */
	public static boolean saveGame( String recordname )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return false;
		}
		RecordStore RS = null;
		try
		{
			ByteArrayOutputStream baops = new ByteArrayOutputStream();
			DataOutputStream dps = new DataOutputStream( baops );
			dps.writeInt( stage );
			for( int i = 0; i < BattleScreen.switches.length; i++ )
			{
				dps.writeByte( BattleScreen.switches[i] );
			}
			for( int i = 0; i < game.battleScreen.flags.length; i++ )
			{
				dps.writeByte( game.battleScreen.flags[i] );
			}
			for( int i = 0; i < GameCanvas.taskDone.length; i++ )
			{
				dps.writeByte( GameCanvas.taskDone[i] );
			}
			for( int i = 0; i < game.battleScreen.equipped.length; i++ )
			{
				dps.writeByte( game.battleScreen.equipped[i] );
			}
			for( int i = 0; i < game.battleScreen.bag.length; i++ )
			{
				for( int j = 0; j < game.battleScreen.bag[0].length; j++ )
				{
					dps.writeInt( game.battleScreen.bag[i][j] );
				}
			}
			for( int i = 0; i < BattleScreen.usedSlots.length; i++ )
			{
				dps.writeByte( BattleScreen.usedSlots[i] );
			}
			for( int i = 0; i < Monster.opened.length; i++ )
			{
				dps.writeInt( Monster.opened[i] );
			}
			for( int i = 0; i < GameCanvas.flagArray.length; i++ )
			{
				dps.writeByte( GameCanvas.flagArray[i] );
			}
			for( int i = 0; i < GameCanvas.itemSlots.length; i++ )
			{
				dps.writeByte( GameCanvas.itemSlots[i] );
			}
			for( int i = 0; i < MapObject.collected.length; i++ )
			{
				dps.writeByte( MapObject.collected[i] );
			}
			dps.writeBoolean( recolorHero );
			dps.writeBoolean( GameCanvas.directionKeysFlag );
			dps.writeInt( game.battleScreen.posX );
			dps.writeInt( game.battleScreen.posY );
			dps.writeInt( game.battleScreen.defense );
			dps.writeInt( game.battleScreen.hp );
			dps.writeInt( game.battleScreen.maxHp );
			dps.writeInt( game.battleScreen.attack );
			dps.writeInt( game.battleScreen.level );
			dps.writeInt( game.battleScreen.mp );
			dps.writeInt( game.battleScreen.maxMp );
			dps.writeInt( game.battleScreen.xpGained );
			dps.writeInt( game.battleScreen.xpToNextLevel );
			dps.writeInt( game.battleScreen.gold );
			dps.writeUTF( game.battleScreen.name );
			dps.writeByte( BattleScreen.quickSlots[0][0] );
			dps.writeByte( BattleScreen.quickSlots[1][0] );
			dps.writeByte( BattleScreen.quickSlots[2][0] );
			dps.writeByte( game.battleScreen.direction );
			dps.writeInt( game.battleScreen.baseHp );
			dps.writeBoolean( musicPlaying );
			dps.writeInt( game.battleScreen.baseMp );
			byte b[] = baops.toByteArray();
			baops.close();
			dps.close();
			RS = RecordStore.openRecordStore( recordname, true );
			// An empty store receives the data through addRecord, which in RMS assigns id 1; later
			// saves overwrite that same id.
			if( RS.getNumRecords() == 0 )
			{
				RS.addRecord( b, 0, b.length );
			}
			else
			{
				RS.setRecord( 1, b, 0, b.length );
			}
			RS.closeRecordStore();
			return true;
		}
		catch( Exception e )
		{
			System.out.println( "saveGame error: " + e );
			try
			{
				RS.closeRecordStore();
			}
			catch( Exception closeError )
			{
			}
			return false;
		}
	}

	/**
	 * Reads record 1 of the named store back in the order saveGame wrote it. openRecordStore with
	 * false throws when the store does not exist, which lands in the catch and returns false.
	 * Fields are assigned as they are read, so an error partway through leaves the earlier fields
	 * already replaced.
	 */
	public static boolean loadGame( String recordname )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return false;
		}
		System.gc();
		try
		{
			RS1 = RecordStore.openRecordStore( recordname, false );
			if( RS1 == null )
			{
				return false;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream( RS1.getRecord( 1 ) );
			DataInputStream dis = new DataInputStream( bais );
			stage = dis.readInt();
			for( int i = 0; i < BattleScreen.switches.length; i++ )
			{
				BattleScreen.switches[i] = dis.readByte();
			}
			for( int i = 0; i < game.battleScreen.flags.length; i++ )
			{
				game.battleScreen.flags[i] = dis.readByte();
			}
			for( int i = 0; i < GameCanvas.taskDone.length; i++ )
			{
				GameCanvas.taskDone[i] = dis.readByte();
			}
			for( int i = 0; i < game.battleScreen.equipped.length; i++ )
			{
				game.battleScreen.equipped[i] = dis.readByte();
			}
			for( int i = 0; i < game.battleScreen.bag.length; i++ )
			{
				for( int j = 0; j < game.battleScreen.bag[0].length; j++ )
				{
					game.battleScreen.bag[i][j] = dis.readInt();
				}
			}
			for( int i = 0; i < BattleScreen.usedSlots.length; i++ )
			{
				BattleScreen.usedSlots[i] = dis.readByte();
			}
			for( int i = 0; i < Monster.opened.length; i++ )
			{
				Monster.opened[i] = dis.readInt();
			}
			for( int i = 0; i < GameCanvas.flagArray.length; i++ )
			{
				GameCanvas.flagArray[i] = dis.readByte();
			}
			for( int i = 0; i < GameCanvas.itemSlots.length; i++ )
			{
				GameCanvas.itemSlots[i] = dis.readByte();
			}
			for( int i = 0; i < MapObject.collected.length; i++ )
			{
				MapObject.collected[i] = dis.readByte();
			}
			recolorHero = dis.readBoolean();
			GameCanvas.directionKeysFlag = dis.readBoolean();
			int x = dis.readInt();
			int y = dis.readInt();
			// Position goes through setTarget, not straight into posX and posY as in saveGame.
			game.battleScreen.setTarget( x, y );
			game.battleScreen.defense = dis.readInt();
			game.battleScreen.hp = dis.readInt();
			game.battleScreen.maxHp = dis.readInt();
			game.battleScreen.attack = dis.readInt();
			game.battleScreen.level = dis.readInt();
			game.battleScreen.mp = dis.readInt();
			game.battleScreen.maxMp = dis.readInt();
			game.battleScreen.xpGained = dis.readInt();
			game.battleScreen.xpToNextLevel = dis.readInt();
			game.battleScreen.gold = dis.readInt();
			game.battleScreen.name = dis.readUTF();
			BattleScreen.quickSlots[0][0] = dis.readByte();
			BattleScreen.quickSlots[1][0] = dis.readByte();
			BattleScreen.quickSlots[2][0] = dis.readByte();
			game.battleScreen.direction = dis.readByte();
			game.battleScreen.baseHp = dis.readInt();
			musicPlaying = dis.readBoolean();
			game.battleScreen.baseMp = dis.readInt();
			bais.close();
			dis.close();
			RS1.closeRecordStore();
			return true;
		}
		catch( Exception e )
		{
			try
			{
				RS1.closeRecordStore();
			}
			catch( Exception closeError )
			{
			}
			return false;
		}
	}

	/**
	 * Draws a pair of small wedges, each of five lines shrinking from 9 pixels to 1. Mode 0 draws
	 * vertical lines stepping left from (i, j) and right from (k, l). Mode 1 draws horizontal
	 * lines stepping up from (i, j) and down from (k, l). Any other mode draws nothing.
	 */
	public static void drawline( Graphics graphics, int i, int j, int k, int l, int i1 )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		if( i1 == 0 )
		{
			for( int l1 = 0; l1 <= 4; l1++ )
			{
				graphics.drawLine( i - l1, j + l1, i - l1, j + 8 - l1 );
				graphics.drawLine( k + l1, l + l1, k + l1, l + 8 - l1 );
			}
		}
		else if( i1 == 1 )
		{
			for( int i2 = 0; i2 <= 4; i2++ )
			{
				graphics.drawLine( i + i2, j - i2, i + 8 - i2, j - i2 );
				graphics.drawLine( k + i2, l + i2, k + 8 - i2, l + i2 );
			}
		}
	}

	/**
	 * Draws a downward-pointing triangle four rows high, 7, 5, 3 and 1 pixels wide, with its
	 * top-left at (i, l1); drawDialog uses it as the blinking more marker.
	 */
	static void kangtan( Graphics big, int i, int l1, int color1 )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		big.setColor( color1 );
		big.drawLine( i, l1, i + 6, l1 );
		big.drawLine( i + 1, l1 + 1, i + 5, l1 + 1 );
		big.drawLine( i + 2, l1 + 2, i + 4, l1 + 2 );
		big.drawLine( i + 3, l1 + 3, i + 3, l1 + 3 );
	}

	/**
	 * Fills a rounded panel and stamps the 16 by 16 corner cells from kuangmmge[0]: cell 0 at the
	 * top, cell 1 at the bottom, mirrored on the right. It then draws three-colour double borders
	 * along each edge between the corners. kuangmmge[0] must be loaded, and the clip stays set to
	 * the panel afterwards.
	 */
	static void drawPanel( Graphics gc, int x, int y, int width, int height, int fall )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		// left, right, top and bottom are where the edge lines start and stop, so the lines do not
		// overdraw the 16-pixel corners.
		int s = 16, g = 16;
		int left = x + s;
		int top = y + g;
		int bottom = y + height - g - 1;
		int right = x + width - s - 1;
		int endX = x + width;
		int endY = y + height;
		gc.setColor( 13421772 );
		gc.setClip( x, y, width, height );
		gc.fillRoundRect( x, y, width, height, 20, 20 );
		huaI( gc, x, y, s, g, 0, kuangmmge[0] );
		huaIf( gc, endX - s, y, s, g, 0, kuangmmge[0] );
		huaI( gc, x, endY - g, s, g, 1, kuangmmge[0] );
		huaIf( gc, endX - s, endY - g, s, g, 1, kuangmmge[0] );
		// huaI and huaIf each narrowed the clip to one corner, so it is widened back to the whole
		// panel before the edges are drawn.
		gc.setClip( x, y, width, height );
		gc.setColor( 10921652 );
		gc.drawLine( left, y + 5, right, y + 5 );
		gc.drawLine( left, y + 2, right, y + 2 );
		gc.drawLine( x + 5, top, x + 5, bottom );
		gc.drawLine( x + 2, top, x + 2, bottom );
		gc.drawLine( endX - 6, top, endX - 6, bottom );
		gc.drawLine( endX - 3, top, endX - 3, bottom );
		gc.drawLine( left, endY - 6, right, endY - 6 );
		gc.drawLine( left, endY - 3, right, endY - 3 );
		gc.setColor( 5527148 );
		gc.drawLine( left, y + 4, right, y + 4 );
		gc.drawLine( left, y + 1, right, y + 1 );
		gc.drawLine( x + 4, top, x + 4, bottom );
		gc.drawLine( x + 1, top, x + 1, bottom );
		gc.drawLine( endX - 5, top, endX - 5, bottom );
		gc.drawLine( endX - 2, top, endX - 2, bottom );
		gc.drawLine( left, endY - 5, right, endY - 5 );
		gc.drawLine( left, endY - 2, right, endY - 2 );
		gc.setColor( 2763067 );
		gc.drawLine( left, y + 3, right, y + 3 );
		gc.drawLine( left, y, right, y );
		gc.drawLine( x + 3, top, x + 3, bottom );
		gc.drawLine( x, top, x, bottom );
		gc.drawLine( endX - 4, top, endX - 4, bottom );
		gc.drawLine( endX - 1, top, endX - 1, bottom );
		gc.drawLine( left, endY - 4, right, endY - 4 );
		gc.drawLine( left, endY - 1, right, endY - 1 );
	}

	/**
	 * Shows a text in pieces of charsPerLine characters, two pieces at a time, starting at piece
	 * page; a text shorter than charsPerLine is drawn whole. With 30 characters pageCount becomes
	 * 3. Page 0 draws 0-12 and 12-24 plus the arrow, page 1 draws 12-24 and 24-30, and page 2
	 * draws 24-30.
	 */
	public static void drawDialog( Graphics gc, String text )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		gc.setFont( GameCanvas.font );
		int x = 13;
		int y = 240;
		gc.setColor( 14217464 );
		if( text.length() < charsPerLine )
		{
			drawShadowText( gc, text, x, y, 20, textColor, highlightColor );
		}
		else
		{
			if( pageCount == 0 )
			{
				// Rounds up: 24 characters give 2 pieces and 25 give 3.
				if( text.length() % charsPerLine == 0 )
				{
					pageCount = text.length() / charsPerLine;
				}
				else
				{
					pageCount = text.length() / charsPerLine + 1;
				}
			}
			int length = text.length();
			int start = page * charsPerLine;
			int end = page * charsPerLine + charsPerLine;
			int nextStart = ( page + 1 ) * charsPerLine;
			int nextEnd = ( page + 1 ) * charsPerLine + charsPerLine;
			if( page + 1 > pageCount )
			{
				drawShadowText( gc, text.substring( start, length ), x, y, 20, textColor, highlightColor );
			}
			else if( page + 1 == pageCount )
			{
				if( text.length() - end <= charsPerLine )
				{
					drawShadowText( gc, text.substring( start, length ), x, y, 20, textColor, highlightColor );
				}
				else
				{
					drawShadowText( gc, text.substring( start, end ), 10, y, 20, textColor, highlightColor );
					drawShadowText( gc, text.substring( nextStart, length ), x, 189, 20, textColor, highlightColor );
				}
			}
			else if( page + 1 < pageCount )
			{
				drawShadowText( gc, text.substring( start, end ), x, y, 20, textColor, highlightColor );
				if( pageCount == page + 2 && text.length() - nextEnd < charsPerLine )
				{
					drawShadowText( gc, text.substring( nextStart, length ), x, 189, 20, textColor, highlightColor );
				}
				else
				{
					drawShadowText( gc, text.substring( nextStart, nextEnd ), x, 189, 20, textColor, highlightColor );
					// blinking "more" arrow
					if( blinkTimer == 0 )
					{
						kangtan( gc, x + 70, 200, 20592 );
					}
					blinkTimer = blinkTimer != 5 ? blinkTimer + 1 : 0;
				}
			}
		}
	}

	/**
	 * Splits text into lines at each '&', which is dropped, and after every charsPerLine
	 * characters. It then draws line page at y1 and line page + 1 at y2. pageCount is reset and
	 * left holding the index of the last line: for "AB&CD" it is 1, and page 0 shows both lines.
	 * The array holds at most 50 lines.
	 */
	static void drawPagedLines( Graphics gc, String text, int x, int y1, int y2 )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		gc.setFont( GameCanvas.font );
		gc.setColor( 2763067 );
		int length = text.length();
		pageCount = 0;
		String[] lines = new String[50];
		int count = 0;
		for( int i = 0; i < length; i++ )
		{
			if( text.charAt( i ) == '&' || count == charsPerLine )
			{
				pageCount++;
				count = 0;
			}
			if( text.charAt( i ) != '&' )
			{
				if( lines[pageCount] == null )
				{
					lines[pageCount] = text.substring( i, i + 1 );
				}
				else
				{
					lines[pageCount] = lines[pageCount] + text.charAt( i );
				}
				count++;
			}
		}
		if( page + 1 > pageCount )
		{
			gc.drawString( lines[page], x, y1, 20 );
		}
		else if( page + 1 <= pageCount )
		{
			gc.drawString( lines[page], x, y1, 20 );
			gc.drawString( lines[page + 1], x, y2, 20 );
		}
	}

	/**
	 * Splits lines the same way as drawPagedLines but draws every line twice: first at x 17 in
	 * colour 0, then at x 18, one pixel lower, in a second colour. Rows are the font height plus 5
	 * apart, starting at y.
	 */
	static void drawDialogLines( Graphics gc, String text, int y )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		int length = text.length();
		String[] lines = new String[50];
		int count = 0;
		int line = 0;
		for( int i = 0; i < length; i++ )
		{
			if( text.charAt( i ) == '&' || count == charsPerLine )
			{
				count = 0;
				line++;
			}
			if( text.charAt( i ) != '&' )
			{
				if( lines[line] == null )
				{
					lines[line] = text.substring( i, i + 1 );
				}
				else
				{
					lines[line] = lines[line] + text.charAt( i );
				}
				count++;
			}
		}
		for( int i = 0; i <= line; i++ )
		{
			gc.setColor( 0 );
			gc.drawString( lines[i], 17, y + i * ( GameCanvas.font.getHeight() + 5 ), 20 );
			gc.setColor( 16777215 );
			gc.drawString( lines[i], 18, y + i * ( GameCanvas.font.getHeight() + 5 ) + 1, 20 );
		}
	}

	/**
	 * Splits at '&' and every 13 characters and draws the first line centred on x 120; a second
	 * line is drawn only when the text has exactly two lines. Anchor 17 is TOP | HCENTER.
	 * Positions scale with scale and move 50 pixels per row. Scale 180 and row 0 put the lines at
	 * y 49 and 73, and scale 100 puts the first at 20.
	 */
	static void drawCenteredLines( Graphics gc, String text, int row, int scale )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		int percent = 100;
		int length = text.length();
		String[] lines = new String[50];
		int count = 0;
		int line = 0;
		for( int i = 0; i < length; i++ )
		{
			if( text.charAt( i ) == '&' || count == 13 )
			{
				count = 0;
				line++;
			}
			if( text.charAt( i ) != '&' )
			{
				if( lines[line] == null )
				{
					lines[line] = text.substring( i, i + 1 );
				}
				else
				{
					lines[line] = lines[line] + text.charAt( i );
				}
				count++;
			}
		}
		if( scale == 180 )
		{
			gc.setColor( 20592 );
			gc.drawString( lines[0], 120, 72 * scale / 2 / percent + 50 * row - 15, 17 );
			if( line == 1 )
			{
				gc.drawString( lines[line], 120, 98 * scale / 2 / percent + 50 * row - 15, 17 );
			}
		}
		else
		{
			gc.setColor( 20592 );
			gc.drawString( lines[0], 120, 70 * scale / 2 / percent + 50 * row - 15, 17 );
			if( line == 1 )
			{
				gc.drawString( lines[line], 120, 96 * scale / 2 / percent + 50 * row - 15, 17 );
			}
		}
	}

	/**
	 * Switches gc to the small proportional system font. It draws three shadow copies in colour 0
	 * offset down and right, then the four outlineOffsets copies in outlineColor, then the text
	 * itself in fillColor on top.
	 */
	static void drawOutlinedText( Graphics gc, String text, int x, int y, int anchor, int outlineColor, int fillColor )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		try
		{
			gc.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
			gc.setColor( 0 );
			gc.drawString( text, x + 1, y + 1, anchor );
			gc.drawString( text, x + 2, y + 1, anchor );
			gc.drawString( text, x + 1, y + 2, anchor );
			for( int i = 1; i < 4; i++ )
			{
				gc.drawString( text, x + outlineOffsets[i] + 1, y + outlineOffsets[i + 1] + 1, anchor );
			}
			for( int i = 0; i < outlineOffsets.length / 2; i++ )
			{
				gc.setColor( outlineColor );
				gc.drawString( text, x + outlineOffsets[i * 2], y + outlineOffsets[i * 2 + 1], anchor );
			}
			gc.setColor( fillColor );
			gc.drawString( text, x, y, anchor );
		}
		catch( Exception e )
		{
			System.out.println( "draw Art_word err" + e );
		}
	}

	/**
	 * Draws a non-negative number digit by digit, using each digit's value as the cell index in
	 * sheet tp. Cells are sws wide and fsws high, and digits sit sws + 1 pixels apart starting at
	 * (l, d). Negative numbers are drawn as 0. For 305 with l 10 and sws 8, cells 3, 0 and 5 go to
	 * x 10, 19 and 28.
	 */
	static void huaShuZI( Graphics gc, int number, int l, int d, int sws, int fsws, Image tp )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return;
		}
		if( number < 0 )
		{
			number = 0;
		}
		int len = String.valueOf( number ).length();
		String nbs = String.valueOf( number );
		String snb[] = new String[len];
		for( int i = 0; i < snb.length; i++ )
		{
			snb[i] = nbs.substring( i, i + 1 );
			huaI( gc, i * ( sws + 1 ) + l, d, sws, fsws, Integer.parseInt( snb[i] ), tp );
		}
	}

	/**
	 * Places one drop in each 35 by 35 block of the view at a random spot inside it, each 6 to 10
	 * segments long; positions change on every call.
	 */
	public static void drawRain( Graphics big )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		for( int i = 0; i < viewHeight; i += 35 )
		{
			for( int p = 0; p < viewWidth; p += 35 )
			{
				int len = 6 + ( rand.nextInt() >>> 1 ) % 5;
				drawRainDrop( big, p + ( rand.nextInt() >>> 1 ) % 35, i + ( rand.nextInt() >>> 1 ) % 35, len );
			}
		}
	}

	public static void drawRainDrop( Graphics big, int d, int e, int j )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return;
		}
		for( int s = 0; s < j; s++ )
		{
			big.setColor( 40 + s * 20, 40 + s * 20, 40 + s * 20 );
			big.drawLine( d - s, e + ( s << 1 ), d - s, e + ( s << 1 ) + 1 );
		}
	}

	/**
	 * Places one star per 20 by 20 block of the view, shifted 0 to 9 pixels in each direction,
	 * anew on every call.
	 */
	public static void drawStars( Graphics big )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		for( int j = 0; j < viewHeight; j += 20 )
		{
			for( int g = 0; g < viewWidth; g += 20 )
			{
				xingkong( big, g + ( rand.nextInt() >>> 1 ) % 10, j + ( rand.nextInt() >>> 1 ) % 10 );
			}
		}
	}

	/**
	 * A mode above 0 draws the region as it is; 0 or below draws it mirrored.
	 */
	public static void drawClip( Graphics big, int srcX, int srcY, int w, int h, int x, int y, int mode, Image jpg )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		if( mode > 0 )
		{
			drawClipped( big, srcX, srcY, w, h, x, y, jpg );
		}
		else
		{
			drawMirrored( big, srcX, srcY, w, h, x, y, jpg );
		}
	}

	/**
	 * Of five equally likely outcomes, 0 draws a 2 by 2 square, 1 a small plus, and the other
	 * three a single pixel.
	 */
	public static void xingkong( Graphics big, int i, int l1 )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		big.setColor( 16777215 );
		int s = ( rand.nextInt() >>> 1 ) % 5;
		if( s == 0 )
		{
			big.fillRect( i, l1, 2, 2 );
		}
		else if( s == 1 )
		{
			big.drawLine( i, l1, i, l1 + 2 );
			big.drawLine( i - 1, l1 + 1, i + 1, l1 + 1 );
		}
		else
		{
			big.fillRect( i, l1, 1, 1 );
		}
	}

	static boolean drawWrappedLines( Graphics big, int rack[], String s, int len )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return false;
		}
		int start = 0;
		int end = 0;
		int line = 0;
		int lineHeight = GameCanvas.font.getHeight() + 3;
		while( true )
		{
			if( end == s.length() || s.charAt( end ) == '&'
					|| GameCanvas.font.stringWidth( s.substring( start, end ) ) >= rack[2] )
			{
				if( lineHeight * ( line - len ) >= rack[3] )
				{
					return true;
				}
				// Lines before len are counted but not drawn, which is how scrolling hides the top
				// of the text.
				if( line - len >= 0 )
				{
					drawShadowText( big, s.substring( start, end ), rack[0], rack[1] + lineHeight * ( line - len ), 20, textColor, highlightColor );
				}
				line++;
				// After a width break the next line starts where this one stopped; after a '&' the
				// marker itself is stepped over.
				if( end == s.length() || s.charAt( end ) != '&' )
				{
					start = end;
				}
				else
				{
					end++;
					start = end;
				}
			}
			end++;
			if( end > s.length() )
			{
				break;
			}
		}
		return false;
	}

	/**
	 * Searches column 0 of itemTable in order and returns the row position, or -1 when the id is
	 * absent: id 16 gives row 9, and id 22 gives -1.
	 */
	static int findItemIndex( int id )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return 0;
		}
		for( int j = 0; j < itemTable.length; j++ )
		{
			if( itemTable[j][0] == id )
			{
				return j;
			}
		}
		return -1;
	}

	/**
	 * Reads the map file indx from /town/map/ and replaces all map data: baseTile, tileIndex,
	 * MapObject.tileGrid, tileLayers, MapObject.blockGrid, objects and objectFrames, each preceded
	 * by its sizes. It then picks the tile set for the map number, loads m0.png and m1.png from
	 * that set's folder and creates the buffers on first use. An error is printed, and whatever
	 * was replaced before it stays replaced.
	 */
	void loadStage( int indx )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		try
		{
			// The whole resource is copied into memory, using available() as its size, before
			// parsing begins.
			DataInputStream in2 = new DataInputStream( getClass().getResourceAsStream( "/town/map/" + indx ) );
			byte[] b1 = new byte[in2.available()];
			in2.read( b1 );
			in2.close();
			ByteArrayInputStream bis = new ByteArrayInputStream( b1 );
			DataInputStream dis = new DataInputStream( bis );
			baseTile = dis.readShort();
			tileIndex = null;
			tileIndex = new byte[dis.readByte()];
			for( int i = 0; i < tileIndex.length; i++ )
			{
				tileIndex[i] = dis.readByte();
			}
			MapObject.tileGrid = null;
			// Grid sizes are single signed bytes, width before height, and arrays are allocated
			// [height][width], so each dimension can be at most 127.
			byte kuan = dis.readByte();
			byte gao = dis.readByte();
			MapObject.tileGrid = new byte[gao][kuan];
			for( int i = 0; i < gao; i++ )
			{
				for( int j = 0; j < kuan; j++ )
				{
					MapObject.tileGrid[i][j] = dis.readByte();
				}
			}
			byte layerWidth = dis.readByte();
			byte layerHeight = dis.readByte();
			tileLayers = null;
			tileLayers = new byte[layerHeight][layerWidth];
			for( int i = 0; i < layerHeight; i++ )
			{
				for( int j = 0; j < layerWidth; j++ )
				{
					tileLayers[i][j] = dis.readByte();
				}
			}
			byte blockWidth = dis.readByte();
			byte blockHeight = dis.readByte();
			MapObject.blockGrid = null;
			MapObject.blockGrid = new byte[blockHeight][blockWidth];
			for( int i = 0; i < blockHeight; i++ )
			{
				for( int j = 0; j < blockWidth; j++ )
				{
					MapObject.blockGrid[i][j] = dis.readByte();
				}
			}
			objects = null;
			byte objectWidth = dis.readByte();
			byte objectHeight = dis.readByte();
			objects = new short[objectHeight][objectWidth];
			for( int i = 0; i < objectHeight; i++ )
			{
				for( int j = 0; j < objectWidth; j++ )
				{
					objects[i][j] = dis.readShort();
				}
			}
			objectFrames = null;
			byte frameWidth = dis.readByte();
			byte frameHeight = dis.readByte();
			objectFrames = new short[frameHeight][frameWidth];
			for( int i = 0; i < frameHeight; i++ )
			{
				for( int j = 0; j < frameWidth; j++ )
				{
					objectFrames[i][j] = dis.readShort();
				}
			}
			// map number to tile set
			switch( indx )
			{
				// For example, map 8 uses set 3, the bing/ folder; a number outside 1 to 23 is
				// used unchanged as the set index.
				case 1:
					indx = 0;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					indx = 1;
					break;
				case 6:
					indx = 2;
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					indx = 3;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					indx = 4;
					break;
				case 16:
				case 17:
				case 18:
					indx = 5;
					break;
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					indx = 6;
					break;
				default:
					break;
			}
			// Cells of MapObject.tileGrid are 16 pixels square, so a 20 by 30 grid gives a 320 by
			// 480 pixel map.
			mapWidth = MapObject.tileGrid[0].length * 16;
			mapHeight = MapObject.tileGrid.length * 16;
			// mapSize is the diamond-grid extent that isPathClear checks. For 320 x 480 pixels it is
			// (10, 60).
			mapSize = pixelToTile( mapWidth, mapHeight );
			// Resetting the limits gives every map the same split between single tiles and layered
			// cells.
			maxSimpleTile = 64;
			minSimpleTile = -64;
			tileImage = Image.createImage( "/town/" + tileSetDirs[indx] + "m0.png" );
			objectImage = Image.createImage( "/town/" + tileSetDirs[indx] + "m1.png" );
			// Both buffers are created only once and reused for every later map.
			if( bufferImage == null )
			{
				bufferImage = Image.createImage( 240, 320 );
				bufferGraphics = bufferImage.getGraphics();
			}
			if( scrollImage == null )
			{
				scrollImage = Image.createImage( 120, 320 );
				scrollGraphics = scrollImage.getGraphics();
			}
		}
		catch( Exception e )
		{
			System.out.println( "ReadMapError: " + e );
		}
	}

	/**
	 * Brings the camera inside the map and redraws every cell under it into bufferImage. With
	 * mapWidth 320 and viewWidth 240, cameraPX 100 is clamped to 80, and the fill covers columns 5
	 * to 19, the end being capped at the grid's last column.
	 */
	public static void updateVisibleTiles()
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		try
		{
			// The camera is clamped to the map before the first full fill. Setting lastCameraX and
			// lastCameraY then makes the next renderMap see no movement.
			if( cameraPX < 0 )
			{
				cameraPX = 0;
			}
			else if( cameraPX > mapWidth - viewWidth )
			{
				cameraPX = (short) ( mapWidth - viewWidth );
			}
			if( cameraPY < 0 )
			{
				cameraPY = 0;
			}
			else if( cameraPY > mapHeight - viewHeight )
			{
				cameraPY = (short) ( mapHeight - viewHeight );
			}
			int gx, gy;
			if( ( cameraPX + viewWidth ) / 16 > MapObject.tileGrid[0].length - 1 )
			{
				gx = MapObject.tileGrid[0].length - 1;
			}
			else
			{
				gx = ( cameraPX + viewWidth ) / 16;
			}
			if( ( cameraPY + viewHeight ) / 16 > MapObject.tileGrid.length - 1 )
			{
				gy = MapObject.tileGrid.length - 1;
			}
			else
			{
				gy = ( cameraPY + viewHeight ) / 16;
			}
			lastCameraX = cameraPX;
			lastCameraY = cameraPY;
			fillBuffer( cameraPX / 16, cameraPY / 16, gx, gy );
		}
		catch( Exception x )
		{
			System.out.println( " Buffer Init err:" + x + " map_title=" + MapObject.tileGrid[0].length );
		}
	}

	/**
	 * Draws tile pid using tileIndex[pid] directly as the sheet cell. A negative pid draws
	 * tileIndex[-pid] mirrored, and 0 draws nothing.
	 */
	static void drawTile( Graphics i, int pid, int x, int y )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return;
		}
		if( pid > 0 )
		{
			huaI( i, x, y, 16, 16, tileIndex[pid], tileImage );
		}
		else if( pid < 0 )
		{
			huaIf( i, x, y, 16, 16, tileIndex[Math.abs( pid )], tileImage );
		}
	}

	/**
	 * Works like drawTile, but the tileIndex entry is 1-based, so tileIndex[3] = 5 draws cell 4 of
	 * src. fillBuffer and drawTileLayer draw through this method.
	 */
	static void drawTileImage( Graphics i, int pid, int x, int y, Image src )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		if( pid > 0 )
		{
			huaI( i, x, y, 16, 16, tileIndex[pid] - 1, src );
		}
		else if( pid < 0 )
		{
			huaIf( i, x, y, 16, 16, tileIndex[Math.abs( pid )] - 1, src );
		}
	}

	/**
	 * Computes the cells the view touches, rounding the end up when it falls inside a cell.
	 * cameraPX 8 with viewWidth 240 gives columns 0 to 16, because 248 / 16 is 15 with a
	 * remainder. Both ends are capped at the grid's last index.
	 */
	static void updateVisibleRange()
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		firstCol = cameraPX / 16;
		if( firstCol < 0 )
		{
			firstCol = 0;
		}
		firstRow = cameraPY / 16;
		if( firstRow < 0 )
		{
			firstRow = 0;
		}
		lastCol = ( cameraPX + viewWidth ) / 16;
		if( ( cameraPX + viewWidth ) % 16 != 0 )
		{
			lastCol++;
		}
		if( lastCol > MapObject.tileGrid[0].length - 1 )
		{
			lastCol = MapObject.tileGrid[0].length - 1;
		}
		lastRow = ( cameraPY + viewHeight ) / 16;
		if( ( cameraPY + viewHeight ) % 16 != 0 )
		{
			lastRow++;
		}
		if( lastRow > MapObject.tileGrid.length - 1 )
		{
			lastRow = MapObject.tileGrid.length - 1;
		}
	}

	/**
	 * Updates bufferImage for the current camera and draws it at (0, 0). The old content is
	 * shifted by the movement since the last call, only the cells that moved into view are
	 * redrawn, and lastCameraX and lastCameraY are updated for the next call. updateVisibleTiles
	 * must have filled the buffer once for the map first.
	 */
	static void renderMap( Graphics g )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return;
		}
		updateVisibleRange();
		// A fresh Graphics object starts with the whole image as its clip, so clips left by
		// earlier tile drawing do not cut into the copy.
		bufferGraphics = bufferImage.getGraphics();
		scrollGraphics = scrollImage.getGraphics();
		// shift the buffer by the camera movement through the half-width scratch image
		if( cameraPX < lastCameraX )
		{
			// Moving left shifts content right, so the right half is copied first; copying the
			// left half first would overwrite pixels of the right half before they were read.
			// Moving right or staying still uses the opposite order for the same reason.
			scrollGraphics.drawImage( bufferImage, -120, 0, 20 );
			bufferGraphics.drawImage( scrollImage, lastCameraX + 120 - cameraPX, lastCameraY - cameraPY, 20 );
			scrollGraphics.drawImage( bufferImage, 0, 0, 20 );
			bufferGraphics.drawImage( scrollImage, lastCameraX - cameraPX, lastCameraY - cameraPY, 20 );
		}
		else
		{
			scrollGraphics.drawImage( bufferImage, 0, 0, 20 );
			bufferGraphics.drawImage( scrollImage, lastCameraX - cameraPX, lastCameraY - cameraPY, 20 );
			scrollGraphics.drawImage( bufferImage, -120, 0, 20 );
			bufferGraphics.drawImage( scrollImage, lastCameraX + 120 - cameraPX, lastCameraY - cameraPY, 20 );
		}
		// Only the strip newly in view is refilled. Going from lastCameraX 80 to cameraPX 84 with
		// a 240-pixel view redraws columns from (80 + 240) / 16 = 20 to lastCol. Horizontal and
		// vertical strips are handled separately, so a diagonal move refills both.
		if( lastCameraX < cameraPX )
		{
			fillBuffer( ( lastCameraX + viewWidth ) / 16, firstRow, lastCol, lastRow );
		}
		else if( lastCameraX > cameraPX )
		{
			fillBuffer( firstCol, firstRow, lastCameraX / 16, lastRow );
		}
		if( lastCameraY < cameraPY )
		{
			fillBuffer( firstCol, ( lastCameraY + viewHeight ) / 16, lastCol, lastRow );
		}
		else if( lastCameraY > cameraPY )
		{
			fillBuffer( firstCol, firstRow, lastCol, lastCameraY / 16 );
		}
		g.drawImage( bufferImage, 0, 0, 20 );
		lastCameraX = cameraPX;
		lastCameraY = cameraPY;
	}

	/**
	 * Redraws cells col1 to col2 and row1 to row2, both inclusive, into the buffer at positions
	 * relative to the current camera: the base tile first, then the cell's own tile or layer stack
	 * on top.
	 */
	static void fillBuffer( int col1, int row1, int col2, int row2 )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return;
		}
		for( int j = row1; j <= row2; j++ )
		{
			for( int i = col1; i <= col2; i++ )
			{
				int relx = i * 16 - cameraPX;
				int rely = j * 16 - cameraPY;
				// For example, a byte of 10 draws tile 10, -10 draws tile 10 mirrored, and -100
				// draws the stack in tileLayers row 27.
				byte a = MapObject.tileGrid[j][i];
				drawTileImage( bufferGraphics, baseTile, relx, rely, tileImage );
				if( a != 0 )
				{
					if( a > 0 && a <= maxSimpleTile || a >= minSimpleTile && a < 0 )
					{
						drawTileImage( bufferGraphics, a, relx, rely, tileImage );
					}
					else if( a >= -127 && a < minSimpleTile )
					{
						// Entry 0 of a layer row is a flag read by drawTileLayer, so drawing
						// starts at entry 1. Bytes above maxSimpleTile, and -128, add nothing
						// beyond the base tile.
						for( int l = 1; l < tileLayers[a + 127].length; l++ )
						{
							drawTileImage( bufferGraphics, tileLayers[a + 127][l], relx, rely, tileImage );
						}
					}
				}
			}
		}
	}

	/**
	 * Collects into visibleObjects, in objects order, every object with at least one reference
	 * point inside the view widened by 10 pixels left, right and above and by 55 pixels below. The
	 * points are the left corner at (x, y + 8), the right corner at (x + 32, y + 8) and the top
	 * corner at (x + 16, y), all in pixels. Returns how many objects it found.
	 */
	public static int countVisibleObjects()
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return 0;
		}
		int margin = 10;
		int bottomMargin = 55;
		int count = 0;
		for( int i = 0; i < objects.length; i++ )
		{
			int[] corners = objectCorners( objects[i][2], objects[i][1], objects[i][3], objects[i][4] );
			int[] left = tileToPixel( corners[0], corners[1] );
			int[] right = tileToPixel( corners[2], corners[3] );
			int[] top = tileToPixel( corners[4], corners[5] );
			if( left[0] >= cameraPX - margin && left[0] <= cameraPX + viewWidth + margin && left[1] + 8 >= cameraPY - margin
					&& left[1] + 8 <= cameraPY + viewHeight + bottomMargin
					|| right[0] + 32 >= cameraPX - margin && right[0] + 32 <= cameraPX + viewWidth + margin
					&& right[1] + 8 >= cameraPY - margin && right[1] + 8 <= cameraPY + viewHeight + bottomMargin
					|| top[0] + 16 >= cameraPX - margin && top[0] + 16 <= cameraPX + viewWidth + margin
					&& top[1] >= cameraPY - margin && top[1] <= cameraPY + viewHeight + bottomMargin )
			{
				visibleObjects[count] = i;
				count++;
			}
		}
		return count;
	}

	/**
	 * True when pixel (x, y) falls in diamond cell (col, row) according to pixelToTile.
	 */
	static boolean isObjectAt( int x, int y, int col, int row )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return false;
		}
		int tile[] = pixelToTile( x, y );
		if( tile[0] == col && tile[1] == row )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Scans the first count entries of visibleObjects from last to first. For each object it takes
	 * the baseline of whichever of its left and right corners is horizontally nearer x, with ties
	 * going left. It returns the first position i in visibleObjects where y is at or above that
	 * baseline, or 999 when there is none. With a left corner at (100, 58), a right corner at
	 * (164, 40) and x 150, the baseline is 40, so y 30 returns that object and y 45 does not.
	 */
	public static int findObjectBelow( int count, int x, int y )
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return 0;
		}
		int highY = 0;
		for( int i = count - 1; i >= 0; i-- )
		{
			int corners[] = objectCorners( objects[visibleObjects[i]][2], objects[visibleObjects[i]][1],
					objects[visibleObjects[i]][3], objects[visibleObjects[i]][4] );
			int left[] = tileToPixel( corners[0], corners[1] );
			int leftX = left[0];
			int leftY = left[1] + 8;
			int right[] = tileToPixel( corners[2], corners[3] );
			int rightX = right[0] + 32;
			int rightY = right[1] + 8;
			if( ( x - leftX ) * ( x - rightX ) > 0 )
			{
				if( Math.abs( x - leftX ) > Math.abs( x - rightX ) )
				{
					highY = rightY;
				}
				else if( Math.abs( x - leftX ) <= Math.abs( x - rightX ) )
				{
					highY = leftY;
				}
			}
			else if( ( x - leftX ) * ( x - rightX ) <= 0 )
			{
				if( Math.abs( x - leftX ) > Math.abs( x - rightX ) )
				{
					highY = rightY;
				}
				else if( Math.abs( x - leftX ) <= Math.abs( x - rightX ) )
				{
					highY = leftY;
				}
			}
			if( y <= highY )
			{
				return i;
			}
		}
		return 999;
	}

	/**
	 * index is a position in visibleObjects, not in objects. The object's cell is converted with
	 * tileToPixel, moved 16 pixels right and down plus the object's own offsets, and shifted by
	 * the camera. The frame number is 1-based, and a negative one draws the same frame mirrored.
	 */
	public static void drawObject( Graphics red, int index )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return;
		}
		int[] pos = tileToPixel( objects[visibleObjects[index]][2], objects[visibleObjects[index]][1] );
		int x = pos[0] + 16 + objects[visibleObjects[index]][5] - cameraPX;
		int y = pos[1] + 16 + objects[visibleObjects[index]][6] - cameraPY;
		int frame = objects[visibleObjects[index]][0];
		if( frame > 0 )
		{
			drawClipped( red, objectFrames[frame - 1][0], objectFrames[frame - 1][1], objectFrames[frame - 1][2],
					objectFrames[frame - 1][3], x, y, objectImage );
		}
		else
		{
			drawMirrored( red, objectFrames[Math.abs( frame ) - 1][0], objectFrames[Math.abs( frame ) - 1][1],
					objectFrames[Math.abs( frame ) - 1][2], objectFrames[Math.abs( frame ) - 1][3], x, y, objectImage );
		}
	}

	/**
	 * Returns {leftCol, leftRow, rightCol, rightRow, topCol, topRow} for an object at column x,
	 * row y with sizes ds and ss on the staggered grid, where the column step depends on whether
	 * the row is even. For x 5, y 10, ds 3 and ss 2 the rows are 8, 9 and 7 and the columns 4, 5
	 * and 4.
	 */
	public static int[] objectCorners( int x, int y, int ds, int ss )
	{
		if( integrityCheck8 != ConstantTable.guards[8] )
		{
			return null;
		}
		int p[] = new int[6];
		int leftRow = y - ( ds - 1 );
		int rightRow = y - ( ss - 1 );
		int topRow = leftRow - ( ss - 1 );
		int leftCol, topCol, rightCol;
		if( y % 2 == 0 )
		{
			leftCol = x - ds / 2;
			rightCol = x + ( ss - 1 ) / 2;
		}
		else
		{
			leftCol = x - ( ds - 1 ) / 2;
			rightCol = x + ss / 2;
		}
		if( leftRow % 2 == 0 )
		{
			topCol = leftCol + ( ss - 1 ) / 2;
		}
		else
		{
			topCol = leftCol + ss / 2;
		}
		p[0] = leftCol;
		p[1] = leftRow;
		p[2] = rightCol;
		p[3] = rightRow;
		p[4] = topCol;
		p[5] = topRow;
		return p;
	}

	/**
	 * Maps a pixel to a cell of a diamond grid whose diamonds are 32 by 16 pixels. Each 32 by 16
	 * rectangle holds one whole diamond in its centre, on odd row 2 * (f / 16) + 1, and quarters
	 * of four others in its corners, on even rows; right corners add one column and lower corners
	 * add two rows. (48, 24), the centre of the rectangle at (32, 16), gives (1, 3), and (40, 20)
	 * in its upper-left corner gives (1, 2). A point with zs or zz equal to 0 outside the centre
	 * diamond keeps column g / 32 and row 2 * (f / 16).
	 */
	public static int[] pixelToTile( int g, int f )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return null;
		}
		int aa[] = new int[2];
		int x = 32;
		int y = 16;
		int xx = g % x;
		int xy = f % y;
		int a = g / x;
		int b = f / y * 2;
		int zs = xx - x / 2;
		int zz = xy - y / 2;
		// Centre-diamond test: the horizontal distance plus twice the vertical distance from the
		// rectangle's centre must be under 16.
		if( Math.abs( zs ) + Math.abs( zz ) * 2 < x / 2 )
		{
			a = g / x;
			b = f / y * 2 + 1;
		}
		else if( zs < 0 && zz < 0 )
		{
			a = g / x;
			b = f / y * 2;
		}
		else if( zs < 0 && zz > 0 )
		{
			a = g / x;
			b = b + 2;
		}
		else if( zs > 0 && zz > 0 )
		{
			a = a + 1;
			b = b + 2;
		}
		else if( zs > 0 && zz < 0 )
		{
			a = a + 1;
			b = f / y * 2;
		}
		aa[0] = a;
		aa[1] = b;
		return aa;
	}

	public static boolean isPathClear( int x1, int y1, int x2, int y2 )
	{
		if( integrityCheck10 != ConstantTable.guards[10] )
		{
			return false;
		}
		// Both cells must lie inside mapSize and have a zero entry in MapObject.blockGrid, which is
		// indexed [row][column].
		if( x1 >= 0 && x1 <= mapSize[0] && y1 >= 0 && y1 <= mapSize[1] - 1 && x2 >= 0 && x2 <= mapSize[0] && y2 >= 0
				&& y2 <= mapSize[1] - 1 && MapObject.blockGrid[y1][x1] == 0 && MapObject.blockGrid[y2][x2] == 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the top-left of the 32 by 16 box around cell (x, y), the inverse of pixelToTile. Odd
	 * rows start on the 32-pixel grid, and even rows sit 16 pixels left and 8 up from it. (1, 3)
	 * gives (32, 16) and (1, 2) gives (16, 8).
	 */
	public static int[] tileToPixel( int x, int y )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return null;
		}
		int da[] = new int[2];
		if( y % 2 == 0 )
		{
			da[0] = x * 32 - 16;
			da[1] = y / 2 * 16 - 8;
		}
		else
		{
			da[0] = x * 32;
			da[1] = ( y - 1 ) / 2 * 16;
		}
		return da;
	}

	/**
	 * Marks the 16-pixel cells covered by the pixel rectangle from (i, j) to (k, l) in dirtyTiles,
	 * relative to the camera's top-left cell. Only the left and top ends are raised to the camera
	 * cell, and only the right and bottom ends are capped 15 and 21 cells beyond it, so the
	 * rectangle must overlap the view. With cameraPX 64 the first column is 4, and x 80 to 120
	 * marks columns 5 to 7 as entries 1 to 3.
	 */
	static void markDirty( Graphics H, int i, int j, int k, int l )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		int a = cameraPX / 16;
		int s = cameraPY / 16;
		int x = i / 16;
		int y = j / 16;
		int aa = k / 16;
		int zz = l / 16;
		if( x < a )
		{
			x = a;
		}
		if( y < s )
		{
			y = s;
		}
		if( aa > a + 15 )
		{
			aa = a + 15;
		}
		if( zz > s + 21 )
		{
			zz = s + 21;
		}
		for( int r = y; r <= zz; r++ )
		{
			for( int xc = x; xc <= aa; xc++ )
			{
				dirtyTiles[xc - a][r - s] = true;
			}
		}
	}

	/**
	 * For each dirty cell whose byte selects a tileLayers row with flag entry 0, draws entries 2
	 * onward of that row straight onto v at the cell's screen position. Those tiles appear over
	 * whatever was drawn before.
	 */
	void drawTileLayer( Graphics v )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		int a = cameraPX / 16;
		int s = cameraPY / 16;
		for( int i = 0; i < dirtyTiles.length; i++ )
		{
			for( int j = 0; j < dirtyTiles[i].length; j++ )
			{
				if( dirtyTiles[i][j] )
				{
					// At the last map row or column, s or a is stepped back one so the index stays
					// inside MapObject.tileGrid. The shift persists for the rest of the scan.
					if( j + s == MapObject.tileGrid.length )
					{
						s = s - 1;
					}
					if( i + a == MapObject.tileGrid[0].length )
					{
						a = a - 1;
					}
					byte zs = MapObject.tileGrid[j + s][i + a];
					if( zs >= -127 && zs < minSimpleTile && tileLayers[zs + 127][0] == 0 )
					{
						int ss = ( i + a ) * 16 - cameraPX;
						int o = ( j + s ) * 16 - cameraPY;
						for( int k = 2; k < tileLayers[zs + 127].length; k++ )
						{
							drawTileImage( v, tileLayers[zs + 127][k], ss, o, tileImage );
						}
					}
				}
			}
		}
	}

	static void releaseMapDataAll()
	{
		if( integrityCheck9 != ConstantTable.guards[9] )
		{
			return;
		}
		// Clearing every map reference lets the previous map be collected before the next loadStage.
		MapObject.tileGrid = null;
		tileLayers = null;
		objects = null;
		objectFrames = null;
		tileIndex = null;
		MapObject.blockGrid = null;
		if( tileImage != null )
		{
			tileImage = null;
		}
		if( objectImage != null )
		{
			objectImage = null;
		}
	}

	public void startTask( int id )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return;
		}
		// task is set before the thread starts, so run on the new thread sees the requested value.
		task = id;
		Thread thread = new Thread( this );
		thread.start();
		try
		{
			// Task 5 blocks the caller until loading ends. Other tasks run in the background, and
			// callers watch hasNextState.
			if( task == 5 )
			{
				thread.join();
			}
		}
		catch( InterruptedException e )
		{
		}
	}

	public void run()
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		// hasNextState is 0 while the task runs and 2 once it has returned.
		hasNextState = 0;
		// Task numbers other than 2 and 5 still move hasNextState from 0 to 2.
		switch( task )
		{
			case 2:
				game.loadScene( stage );
				break;
			case 5:
				game.loadResources();
				break;
			default:
				break;
		}
		hasNextState = 2;
	}

	/**
	 * Returns a (dx, dy) pair for direction tw 0 to 3 built from ff and fd. For tw 0 and 1, b
	 * flips both signs; for tw 2 and 3, b chooses which one is negated. tw 2 with b true, ff 5 and
	 * fd 3 gives (-5, 3). Any other tw gives (0, 0), and both values are cast to byte.
	 */
	static byte[] rotateOffset( int tw, int ff, int fd, boolean b )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return null;
		}
		int qsw = 0;
		int tuw = 0;
		byte[] d = new byte[2];
		switch( tw )
		{
			case 0:
				if( b )
				{
					tuw = -fd;
					qsw = -ff;
				}
				else
				{
					qsw = ff;
					tuw = fd;
				}
				break;
			case 1:
				if( b )
				{
					qsw = ff;
					tuw = fd;
				}
				else
				{
					qsw = -ff;
					tuw = -fd;
				}
				break;
			case 2:
				if( b )
				{
					qsw = -ff;
					tuw = fd;
				}
				else
				{
					qsw = ff;
					tuw = -fd;
				}
				break;
			case 3:
				if( b ){qsw = ff;tuw = -fd;}
				else{qsw = -ff;tuw = fd;}
				break;
			default:
				break;
		}
		d[0] = (byte) qsw;
		d[1] = (byte) tuw;
		return d;
	}

	/**
	 * Loads a supply type once into its slot from the res folder, for example type 2 from
	 * /res/good4.png. Only IOException is caught here, so a type outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	static void loadSupplyImage( int type )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		try
		{
			if( supplyImages[type] == null )
			{
				System.out.println( " type : " + type );
				supplyImages[type] = Image.createImage( getStr( 3, supplyNames[type] ) );
			}
		}
		catch( IOException e )
		{
			System.out.println( " load supply err:" + e );
		}
	}

	/**
	 * Drops the wall, buffer, menu, magic and effect images and trap slot 2, then asks for a
	 * collection. The shared loop runs over mmge's four slots, which also covers panelmmge and the
	 * first four magic slots; magic slot 4 is cleared separately. scrollImage, the hero and supply
	 * images stay loaded, and loadStage recreates the buffer because it is now null.
	 */
	static void releaseImages()
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return;
		}
		wallimge = null;
		bufferImage = null;
		for( int i = 0; i < mmge.length; i++ )
		{
			mmge[i] = null;
			panelmmge[i] = null;
			magicImages[i] = null;
		}
		magicImages[4] = null;
		for( int i = 0; i < effectmmge.length; i++ )
		{
			effectmmge[i] = null;
		}
		trapImages[2] = null;
		System.gc();
	}

	/**
	 * With recolouring off, a failed load is ignored and pmmge[0] keeps its previous image.
	 */
	public static void loadHeroImage( String path )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		// Only the recoloured branch passes the image to game.battleScreen. The plain branch only fills
		// pmmge[0].
		if( recolorHero )
		{
			sourceColors = BattleScreen.colorTable[0];
			targetColors = BattleScreen.colorTable[1];
			pmmge[0] = getColoredImage( path, sourceColors, targetColors, false );
			game.battleScreen.setImage( pmmge[0] );
		}
		else
		{
			try
			{
				pmmge[0] = Image.createImage( path );
			}
			catch( IOException e )
			{
			}
		}
	}

	/**
	 * Reads the PNG bytes of path, patches the palette with imgConvert and decodes the patched
	 * bytes. Returns null when reading or decoding fails. If imgConvert cannot find the palette it
	 * prints the error and leaves the bytes as read, so the unchanged image is returned.
	 */
	public static final Image getColoredImage( String path, int[] from, int[] to, boolean fill )
	{
		if( integrityCheck12 != ConstantTable.guards[12] )
		{
			return null;
		}
		try
		{
			InputStream is = "".getClass().getResourceAsStream( path );
			byte[] data = new byte[is.available()];
			is.read( data );
			is.close();
			imgConvert( data, from, to, fill );
			return Image.createImage( data, 0, data.length );
		}
		catch( Exception e )
		{
			System.out.println( "getColoredImage error " + e );
			return null;
		}
	}

	// rewrites the PNG palette (PLTE chunk) and recomputes its CRC
	static void imgConvert( byte[] data, int[] from, int[] to, boolean fill )
	{
		if( integrityCheck11 != ConstantTable.guards[11] )
		{
			return;
		}
		// Finds the first PLTE chunk type, reads the four bytes before it as the big-endian data
		// length, and edits the 3-byte RGB entries in place. With fill false, every entry equal to
		// from[i] as a 0xRRGGBB value becomes to[i]; with fill true, every entry becomes to[0]. A
		// 12-byte palette has 4 entries. A missing chunk ends in an exception that is printed,
		// with data left unchanged.
		try
		{
			int plte = 0;
			// The CRC starts from all ones and is inverted at the end, as PNG's CRC-32 requires.
			int crc = -1;
			for( int i = 0; i < data.length; i++ )
			{
				if( data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69 )
				{
					plte = i;
					break;
				}
			}
			int length = ( data[plte - 4] & 0xff ) << 24 | ( data[plte - 3] & 0xff ) << 16 | ( data[plte - 2] & 0xff ) << 8
					| data[plte - 1] & 0xff;
			if( !fill )
			{
				for( int i = 0; i < from.length; i++ )
				{
					for( int j = 0; j < length / 3; j++ )
					{
						int offset = plte + 4 + j * 3;
						int r = data[offset] & 0xff;
						int g = data[offset + 1] & 0xff;
						int b = data[offset + 2] & 0xff;
						if( r == ( from[i] >> 16 & 0xff ) && g == ( from[i] >> 8 & 0xff ) && b == ( from[i] & 0xff ) )
						{
							data[offset] = (byte) ( to[i] >> 16 & 0xff );
							data[offset + 1] = (byte) ( to[i] >> 8 & 0xff );
							data[offset + 2] = (byte) ( to[i] & 0xff );
						}
					}
				}
			}
			else
			{
				for( int j = 0; j < length / 3; j++ )
				{
					int offset = plte + 4 + j * 3;
					data[offset] = (byte) ( to[0] >> 16 & 0xff );
					data[offset + 1] = (byte) ( to[0] >> 8 & 0xff );
					data[offset + 2] = (byte) ( to[0] & 0xff );
				}
			}
			// The CRC covers the four type bytes and the palette data, and the result is written
			// big-endian right after the data, where the PNG chunk keeps it.
			for( int i = plte; i < plte + length + 4; i++ )
			{
				crc = updateCrc( data[i], crc );
			}
			int value = ~crc;
			data[plte + 4 + length] = (byte) ( value >> 24 );
			data[plte + 4 + length + 1] = (byte) ( value >> 16 );
			data[plte + 4 + length + 2] = (byte) ( value >> 8 );
			data[plte + 4 + length + 3] = (byte) value;
		}
		catch( Exception e )
		{
			System.out.println( "imgConvert error " + e );
		}
	}

	/**
	 * Feeds one byte into a reflected CRC-32 with polynomial 0xedb88320, one bit at a time without
	 * a lookup table. & binds tighter than ^, so only the low 8 bits of the sign-extended byte are
	 * mixed in.
	 */
	static int updateCrc( byte b, int crc )
	{
		if( integrityCheck13 != ConstantTable.guards[13] )
		{
			return 0;
		}
		int c = crc ^ b & 0xff;
		for( int j = 0; j < 8; j++ )
		{
			if( ( c & 1 ) != 0 )
			{
				c = c >>> 1 ^ 0xedb88320;
			}
			else
			{
				c >>>= 1;
			}
		}
		return c;
	}
}
