/*
 * Acts as the shared static toolkit of the game. It loads, caches and frees images and dialog
 * text, draws text, panels and background effects, and reads tile maps that it renders through a
 * scrolling back buffer. It also converts between pixels and a 32x16 diamond grid and saves or
 * restores game state in a record store. Most state is static: the camera, the map arrays shared
 * with Obstacle, and the canvas that the constructor stores in game. A map must be read by loadMap
 * and drawn once by updateCamera before drawGround, which only shifts and patches the buffer;
 * objects are drawn by first filling visibleObjects with collectVisibleObjects, then passing
 * positions in that list to findObjectIndex and drawObject.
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
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that startTask can hand loading work to a new thread. The constructor's
 * only effect is to store the canvas in the static game field, so constructing another GameView
 * replaces that canvas for every static method.
 */
public class GameView implements Runnable {

    /**
     * Record store opened by loadGame; it is held in a field so the error path can still try to
     * close it.
     */
    static RecordStore saveStore;
    static DataInputStream dataIn;
    /**
     * Canvas set by the constructor; saving, loading, loadImage and resource release reach the
     * player and the shared object arrays through it, so it must be set before any of them run.
     */
    static GameCanvas game;
    /**
     * One generator shared by randomRange, randomInRange, randomBelow and the background effects.
     */
    static Random random = new Random();
    /**
     * Player sheets by id: slot 0 is filled by loadImage and freed by releaseMenuImages, and slots
     * 1 to 6 are filled by loadPlayerImage and freed by releaseAllResources.
     */
    static Image[] playerImages = new Image[7];
    static Image attEffectImage;
    /**
     * Screen images swapped by loadStateImages, loadGameImages and loadSubGameImages; flashImages
     * has the same length, which clearAllImages relies on when it clears both in one loop.
     */
    static Image[] stateImages = new Image[4];
    static Image[] flashImages = new Image[4];
    /**
     * Corner art for drawPanelFrame; in this class only toState 0 of loadStateImages fills it.
     */
    static Image[] panelImages = new Image[2];
    /**
     * Slots 0 and 2 come from the res folder and slot 1 from the other folder; releaseMenuImages
     * frees slot 1 and releaseAllResources frees the other two.
     */
    static Image[] bulletImages = new Image[3];
    static Image[] supplyImages = new Image[6];
    static Image[] trapImages = new Image[6];
    static Image bgImage;
    /**
     * Current stage; loadTrapImage picks trap art by it, run passes it to loadStage, and saveGame
     * writes it first.
     */
    static int stage;
    static int shopIndex;
    /**
     * Counter read by frameIndex, which resets it to 0 once it passes 1000.
     */
    static int frameCounter;
    static int screenWidth;
    static int screenHeight;
    /**
     * World pixel of the view's top-left corner; screen conversion, tile drawing and culling
     * subtract it, and updateCamera clamps it to the map.
     */
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    final static byte ITEM_SLOT_SIZE = 40;
    final static byte MENU_ROW_HEIGHT = 60;
    final static short ICON_SIZE = 25;
    final static short PANEL_WIDTH = 32;
    final static short PANEL_HEIGHT = 65;
    final static short BAR_HEIGHT = 50;
    static int textColor = 14217464;
    static int textShadowColor = 20592;
    static int whiteColor = 16777215;
    static int byteMask = 255;
    /**
     * Current page for drawPagedText and drawSplitText. drawPagedText recomputes pageCount only
     * while it is 0, so pageCount must be reset to 0 whenever the shown text changes.
     */
    static int pageIndex;
    static int pageCount;
    /**
     * Strings read by loadDialogText; the whole array is replaced on each successful read.
     */
    static String[] dialogLines;
    /**
     * Folders indexed by the layer argument of resourcePath; layer 2, for example, gives /other/.
     */
    final static String[] resourcePaths = {"/actor/", "/town/", "/other/", "/res/"};
    static String[] supplyNames = {"box", "food", "good4", "e1", "e2", "e3"};
    /**
     * The first six names match the trapImages slots; the last three are the alternative art that
     * loadTrapImage uses for slot 5 on some stages.
     */
    static String[] trapNames = {
        "flames", "ci", "Arrowhead", "space", "move", "press1", "press2", "press3", "press4"
    };
    final static String[] menuStrings = {
        "任务目标:", "请大侠重新来过", "物品装备 ", "任务记录", "游戏帮助", "系统设置", "使用", "丢弃",
        "备用", "返回", "存储游戏", "音乐关", "音乐开", "退出游戏",
        "确定丢弃物品吗?", "备用物品已满！", "确定放入状态栏吗?", "不可以放置备用栏",
        "存储成功", "新的游戏", "读取进度", "游戏帮助", "游戏关于", "尼加",
        "请按任意键", "没有存储记录！", "升级", "购买", "出售", "价格 ",
        "您的力量不够", "您的级别不够", "确定出售吗?", "金币不足", "物品已满！",
        "返回菜单", "存储记录A", "存储记录B", "存储记录C", "存储记录D",
        "游戏暂停中", "请按5键继续游戏！", "加载中......", "信息提示：",
        "任务:", "动画", "升级", "进入", "确定", "取消",
        "初设按键", "切换按键", "a", "b", "c", "d"
    };
    static String[] areaNames = {
        "珞巴克村", "翌凤林1", "翌凤林2", "翌凤林3", "翌凤林4", "圣浔古镇",
        "冰炙谷1", "冰炙谷2", "冰炙谷3", "冰炙部落", "冰炙谷4", "幽墓湿地1",
        "幽墓湿地2", "幽墓湿地3", "幽墓湿地空地", "煞陵秘室1", "煞陵秘室2",
        "煞陵秘室3", "祀魔神殿1", "祀魔神殿2", "祀魔神殿3", "祀魔神殿4",
        "祀魔神殿秘密通道"
    };
    static String[] menuNames = {
        "继续游戏", "装备", "物品", "状态", "任务", "系统", "购买", "卖出"
    };
    final static byte[][] stateMenuItems = {
        {1, 3, 19, 20, 21, 22, 24, 25, 9, 10, 15, 16},
        {1, 3, 2, 5, 19, 20, 21, 22, 24, 25, 26, 27, 9, 10, 11, 12, 15, 16, 18},
        {1, 3, 2, 5, 19, 20, 21, 22, 24, 25, 26, 27, 28, 29, 9, 10, 11, 12, 13, 15, 16, 18},
        {3, 6, 30, 14, 17}
    };
    /**
     * findItemIndex matches an item code against column 0. The rows are not all the same length
     * (9, 15, 18 or 8 values).
     */
    final static short[][] itemTable = {
        {0, 1, 1, 20, 25, 0, 1, 0, 0},
        {1, 2, 2, 30, 0, 25, 2, 0, 0},
        {2, 3, 3, 100, 25, 25, 3, 0, 0},
        {3, 1, 4, 50, 50, 0, 4, 0, 0},
        {4, 2, 5, 60, 0, 50, 5, 0, 0},
        {5, 3, 6, 150, 50, 50, 6, 0, 0},
        {6, 1, 7, 100, 100, 0, 7, 0, 0},
        {7, 2, 8, 120, 0, 100, 8, 0, 0},
        {8, 3, 9, 200, 100, 100, 9, 0, 0},
        {16, 1, 17, 500, 1, 0, 5, 0, 0, 0, 0, 0, 10, -1, 0},
        {17, 1, 18, 1000, 1, 0, 10, 0, 0, 0, 0, 0, 11, -1, 0},
        {18, 1, 19, 1500, 1, 0, 15, 0, 0, 0, 0, 0, 12, -1, 0},
        {19, 1, 20, 2000, 1, 0, 20, 0, 0, 0, 0, 0, 13, -1, 0},
        {20, 1, 21, 2500, 1, 0, 25, 0, 0, 0, 0, 0, 14, -1, 0},
        {21, 1, 22, 3000, 1, 0, 40, 0, 0, 0, 0, 0, 15, -1, 0},
        {23, 2, 23, 2000, 1, 0, 0, 15, 0, 0, 0, 0, 16, -1, 0},
        {24, 2, 24, 2000, 1, 0, 0, 0, 15, 0, 0, 0, 17, -1, 0},
        {25, 2, 25, 2000, 1, 0, 0, 0, 0, 15, 3, 0, 18, -1, 0},
        {26, 2, 26, 2000, 1, 0, 30, 0, 0, 0, 0, 10, 19, -1, 0},
        {27, 3, 31, 500, 1, 0, 0, 0, 0, 40, 50, 0, 20, 4, 250},
        {28, 3, 34, 500, 1, 0, 0, 0, 0, 25, 30, 0, 21, 2, 100},
        {29, 3, 30, 500, 1, 0, 0, 0, 0, 20, 25, 0, 22, 1, 200},
        {30, 3, 29, 700, 1, 0, 0, 0, 0, 25, 30, 0, 23, 3, 90},
        {31, 3, 33, 600, 1, 0, 0, 0, 0, 50, 30, 0, 24, 5, 350},
        {40, 1, 10, 500, 1, 0, 2, 0, 0, 0, 0, 0, 0, -1, -1, 25, 0, 0},
        {41, 1, 11, 1000, 1, 0, 5, 0, 0, 0, 0, 0, 0, -1, -1, 26, 1, 100},
        {42, 1, 12, 1500, 1, 0, 10, 0, 0, 0, 0, 0, -1, 1, -1, 27, 2, 100},
        {43, 1, 13, 2000, 1, 0, 15, 0, 0, 0, 0, 0, -1, 1, -1, 28, 3, 100},
        {44, 1, 14, 2500, 1, 0, 20, 0, 0, 0, 0, 0, -1, -1, 2, 29, 4, 100},
        {45, 1, 15, 3000, 1, 0, 25, 0, 0, 0, 0, 0, -1, -1, 2, 30, 4, 100},
        {46, 1, 16, 3500, 1, 0, 30, 0, 0, 0, 0, 0, -1, -1, 2, 31, 4, 100},
        {65, 1, 30, 500, 1, 0, 0, 0, 0, 20, 25, 0, 22, 1, 200},
        {80, 4, 32, 100, 0, 33, 0, 0},
        {81, 4, 35, 100, 0, 34, 0, 0},
        {82, 4, 36, 100, 0, 35, 0, 0},
        {83, 4, 34, 100, 0, 36, 0, 0},
        {84, 4, 33, 100, 0, 37, 0, 0}
    };
    /**
     * Records which load step last ran in loadStateImages, loadGameImages or loadSubGameImages.
     */
    static int imageLoadState;
    /**
     * Blink counter for the more-text arrow in drawPagedText, cycling from 0 to 5.
     */
    static int scrollTick;
    /**
     * Characters per line in drawPagedText; the page count is the text length divided by this,
     * rounded up.
     */
    static int charsPerLine = 12;
    /**
     * Four (dx, dy) pairs, for left, right, up and down, that drawArtText uses to draw its
     * outline.
     */
    public final static int[] shadowOffsets = {-1, 0, 1, 0, 0, -1, 0, 1};
    static Image tileImage;
    final static int TILE_SIZE = 16;
    final static int CELL_SIZE = 16;
    /**
     * Tile that drawTileRange draws under every cell before the cell's own content.
     */
    static short baseTileId;
    /**
     * Overlay stacks indexed by cell value + 127, for cell values -127 to -65. Entry 0 is a flag
     * checked by drawOverlays, entry 1 is drawn only by drawTileRange, and entries from 2 on are
     * drawn by both.
     */
    static byte[][] overlayTiles;
    /**
     * One row per map object: column 0 is a signed sprite number, 1 the diamond row, 2 the diamond
     * column, 3 and 4 the footprint sizes given to isoRect, and 5 and 6 the pixel offsets used by
     * drawObject.
     */
    static short[][] objects;
    /**
     * Source rectangles (x, y, width, height) in objectImage, indexed by the absolute sprite
     * number minus one.
     */
    static short[][] objectSprites;
    /**
     * Frame numbers in the tile sheet, indexed by the absolute tile value; drawTileWithOffset
     * subtracts 1 because they are stored one-based.
     */
    static byte[] tileFrames;
    /**
     * Camera position the back buffer was last drawn for; drawGround shifts the buffer by the
     * difference from the current camera.
     */
    static int lastCameraX;
    static int lastCameraY;
    /**
     * Inclusive tile range of the view, set by computeVisibleRange.
     */
    static int startCol;
    static int endCol;
    static int startRow;
    static int endRow;
    /**
     * Diamond-grid size of the map, from toIsoCell of its pixel size; canMove uses it as the
     * bound.
     */
    static int[] mapCellSize = new int[2];
    static int mapPixelWidth;
    static int mapPixelHeight;
    /**
     * Cells from 1 up to this value are plain tiles; loadMap resets it.
     */
    static byte maxTileId = 64;
    /**
     * Cells below this value index overlayTiles, while -64 to -1 are mirrored plain tiles; loadMap
     * resets it.
     */
    static byte minOverlayId = -64;
    /**
     * Indexes into objects for the objects in range, filled from 0 by collectVisibleObjects. It
     * holds 30 entries, so no more than 30 objects may be in range at once.
     */
    static int[] visibleObjects = new int[30];
    static Image objectImage;
    /**
     * Back buffer holding the drawn ground. loadMap creates it once and reuses it for later maps
     * until releaseAllResources or clearAllImages drops it.
     */
    static Image bufferImage = null;
    static Graphics bufferGraphics;
    /**
     * Tileset folders, indexed by the folder number that loadMap derives from the map id.
     */
    String[] townDirs = {"xing/", "gu/", "ye/", "bing/", "zhao/", "si/", "ling/"};
    /**
     * Half-size scratch image through which drawBufferQuadrant moves the back buffer in four
     * pieces.
     */
    static Image halfBuffer = null;
    static Graphics halfGraphics;
    /**
     * Marks set by markVisited where drawOverlays must redraw overlay tiles. It covers a window of
     * 11 columns by 13 rows starting at the camera's tile and is indexed [column][row].
     */
    static boolean[][] visitedCells = new boolean[11][13];
    public final static byte[][] spriteSheetData = {
        {0, 0, 14, 18, 14, 0, 17, 18, 31, 0, 19, 18, 50, 0, 17, 18, 67, 0, 17, 18, 84, 0, 17, 18, 101, 0, 20, 18, 121, 0, 18, 18, -116, 0, 20, 18, 0, 18, 16, 19, 16, 18, 20, 19, 36, 18, 22, 19, 58, 18, 20, 19, 78, 18, 20, 19, 98, 18, 22, 19, 120, 18, 14, 19, -121, 18, 25, 19, 0, 37, 34, 12, 34, 37, 25, 13, 59, 37, 11, 13, 70, 37, 24, 13, 94, 37, 23, 13, 117, 37, 22, 13, -115, 37, 19, 13, 0, 49, 13, 22, 13, 49, 17, 22, 30, 50, 17, 22, 47, 50, 17, 22, 64, 50, 20, 21, 84, 50, 19, 22, 103, 50, 18, 21, 121, 50, 20, 21, -114, 50, 18, 28, 0, 71, 29, 15, 29, 72, 15, 15, 44, 72, 19, 15, 64, 71, 17, 16, 81, 72, 28, 15, 109, 71, 15, 20, 126, 71, 15, 20, -114, 78, 18, 14, 0, 86, 14, 18, 14, 86, 15, 18, 29, 87, 31, 17, 60, 87, 33, 17, 93, 87, 16, 20, 109, 91, 15, 18, 124, 91, 17, 17, -114, 92, 18, 23, 0, 104, 20, 16, 20, 104, 19, 16, 39, 104, 22, 16, 61, 104, 23, 16, 84, 107, 24, 11, 108, 109, 16, 23, 124, 108, 17, 25, -114, 115, 18, 26, 0, 120, 22, 12, 22, 120, 28, 13, 50, 120, 23, 14, 73, 120, 10, 15, 90, -125, 5, 5, 83, 120, 25, 9, 96, -123, 22, 6, 0, -123, 22, 39, 22, -122, 23, 24, 45, -121, 21, 23, 66, -120, 30, 12, 70, -108, 26, 12, 97, -117, 21, 33, 118, -119, 23, 35, -110, -114, 14, 30, 22, -98, 27, 14, 49, -98, 21, 14, 70, -96, 23, 12, -112, -108, 2, 10, 0, 0, 13, 12, 13, 0, 12, 12, 25, 0, 10, 12, 35, 0, 9, 6, 35, 6, 10, 6, 44, 0, 7, 6, 45, 6, 6, 19, 51, 0, 10, 25, 0, 12, 13, 11, 13, 12, 12, 11, 25, 12, 15, 11, 40, 12, 5, 8, 0, 23, 13, 17, 13, 23, 18, 13, 31, 23, 6, 13, 41, 27, 8, 21, 49, 25, 12, 16, 0, 40, 13, 13, 13, 36, 11, 8, 24, 36, 4, 2, 24, 38, 11, 5, 34, 43, 7, 5, 49, 41, 12, 7, 13, 44, 19, 14, 32, 48, 29, 10, 0, 53, 8, 14, 8, 53, 2, 14, 10, 58, 12, 9, 22, 58, 39, 9, 0, 67, 16, 9, 16, 67, 16, 9, 32, 67, 29, 9, 40, 20, 5, 5, 35, 36, 6, 7},
        {0, 0, 24, 49, 24, 0, 25, 49, 49, 2, 15, 47, 64, 2, 15, 47, 79, 6, 28, 43, 107, 6, 28, 43, -120, 3, 20, 46, -100, 3, 20, 46, -80, 0, 22, 49, -58, 0, 22, 49, -36, 3, 19, 46, -17, 33, 3, 16},
        {0, 1, 31, 47, 31, 5, 25, 43, 56, 0, 27, 48, 83, 6, 24, 42, 107, 5, 21, 43, -127, 4, 21, 44, -106, 5, 22, 43, 0, 48, 26, 44, 26, 48, 23, 44, 49, 52, 23, 40, 72, 48, 23, 46, 95, 49, 25, 45, 120, 49, 19, 45, -116, 49, 26, 45},
        {0, 2, 29, 46, 29, 5, 25, 43, 54, 0, 27, 48, 81, 6, 23, 42, 104, 10, 22, 38, 126, 10, 27, 38, 0, 48, 22, 45, 22, 48, 25, 44, 47, 48, 19, 45, 66, 48, 26, 45, 92, 48, 20, 39, 112, 48, 24, 38},
        {0, 7, 34, 24, 34, 2, 34, 28, 68, 0, 34, 30, 102, 9, 32, 22, 0, 31, 34, 22, 34, 31, 34, 24, 68, 31, 33, 25, 102, 31, 34, 27},
        {0, 0, 53, 38, 53, 0, 52, 34, 105, 0, 52, 32, -98, 0, 55, 35, 0, 38, 43, 43, 43, 38, 53, 39, 96, 38, 44, 40, -115, 38, 49, 38},
        {0, 0, 20, 41, 20, 0, 21, 28, 41, 0, 13, 12, 41, 12, 13, 23, 20, 28, 12, 13, 32, 28, 8, 5, 32, 33, 7, 10, 39, 35, 15, 25, 0, 41, 20, 14, 20, 41, 7, 13, 27, 43, 8, 11, 20, 54, 15, 2, 0, 55, 20, 13, 20, 56, 17, 12, 37, 60, 15, 8}
    };
    public final static byte[][][] animationData = {
        {{57, 2, -1, 66, 0, 25}, {-70, 2, 0, -60, 0, 33}, {70, 2, 0, 60, 2, 33}, {-57, 2, -1, -66, -1, 25}, {56, 2, -1, 51, 4, 24, 68, -6, 40}, {67, 3, 17, 42, 2, -1, 18, -8, 40}, {16, 2, 1, 50, 3, 20, 45, -8, 36}, {28, 1, -1, 9, 4, 21, 63, -4, 39}, {27, 3, -1, 8, 4, 20, 19, -4, 38, 76, 1, 10}, {7, 0, -1, 31, 4, 17, 73, -4, 38}, {11, 0, -1, 48, 4, 18, 17, -3, 35}, {55, 0, -1, 54, -6, 38, 37, 4, 22}, {-26, 2, 2, -36, -3, 24, -69, -4, 39}, {-72, 4, 2, -20, -7, 19, -62, 12, 32, -61, 12, 37, -74, -9, 38}, {-1, 4, 2, -3, -3, 20, -59, -4, 38}, {-2, 1, 2, -10, -3, 20, -58, -2, 39}, {-13, -1, 2, -39, -3, 21, -75, -3, 41}, {-14, -2, 2, -46, -3, 21, -21, -2, 41}, {-15, -3, 2, -5, -3, 21, -23, 0, 39}, {-6, 1, 2, -4, -3, 20, -22, 0, 38}, {26, 2, 2, 36, 5, 24, 69, -1, 39}, {72, 3, 2, 20, 17, 19, 62, 4, 32, 61, -1, 37, 74, 9, 38}, {1, 4, 2, 3, 6, 20, 59, -2, 38}, {2, 4, 3, 10, 9, 21, 58, 2, 40}, {13, 3, 3, 39, 10, 22, 75, 2, 42}, {14, 4, 3, 46, 9, 22, 21, 1, 42}, {15, 3, 3, 5, 8, 22, 23, 0, 40}, {6, 4, 3, 4, 8, 21, 22, -1, 39}, {-56, -1, -1, -51, -5, 24, -68, -6, 40}, {-67, -7, 17, -42, 2, -1, -18, -8, 40}, {-16, 2, 1, -50, -5, 20, -45, -7, 36}, {-28, 1, -1, -9, -5, 21, -63, -2, 39}, {-27, -2, -1, -8, -5, 20, -19, -3, 38, -76, 15, 10}, {-7, -4, -1, -31, -6, 17, -73, -7, 38}, {-11, -3, -1, -48, -4, 18, -17, -5, 35}, {-55, -1, -1, -54, -3, 38, -37, -6, 22}, {29, 0, 0, 30, 5, 21, 64, 0, 43}, {40, -2, 6, 33, 1, 21, 89, -12, -7, 100, -8, -13}, {103, 1, 2, 88, 2, 20, 106, 20, 36, 79, 8, 31, 65, 1, 7, 77, 18, 19, 95, 27, 31}, {35, -1, 6, 33, 1, 21, 110, 15, 25, 109, 12, 20}, {33, 1, 21, 47, -1, 3, 93, 7, -12, 92, 17, -10}, {43, -2, 11, 32, 1, 29, 91, -2, 29, 83, -12, 15, 80, -9, 9, 82, -9, 34}, {-71, 3, -2, -60, 2, 33}, {-52, 15, 2, -24, 10, 18, -34, 2, 31, -108, 34, 10, -94, 47, -3, -96, 47, -5, -87, 32, -8}, {-105, -1, 46, -98, 35, 41, -101, -11, 24, -90, -8, 33, -53, 16, 15, -38, 8, 31}, {-41, 11, 4, -24, 10, 18, -34, 2, 31, -107, -2, 8, -97, -7, 17}, {-24, 10, 18, -34, 2, 31, -25, 16, -4, -81, -3, -13, -99, 7, -9, -84, -6, -11}, {-12, 9, 15, -44, -1, 34, -85, 27, 29, -104, 40, 37, -102, 55, 17, -86, 49, 6, -78, 49, 31}, {71, 1, -2, 60, 2, 33}, {52, -4, 2, 24, 4, 18, 34, 2, 31, 108, -30, 10, 94, -27, -3, 96, -18, -5, 87, -14, -8}, {105, -1, 46, 98, -5, 41, 101, 20, 24, 90, 27, 33, 53, -2, 15, 38, 1, 31}, {41, 4, 4, 24, 4, 18, 34, 2, 31, 107, 19, 8, 97, 29, 17}, {24, 4, 18, 34, 2, 31, 25, 4, -4, 81, 26, -13, 99, 14, -9, 84, 29, -11}, {12, -2, 15, 44, -1, 34, 85, -11, 30, 104, -21, 37, 102, -34, 17, 86, -32, 6, 78, -32, 31}, {-29, 7, 0, -30, 5, 21, -64, 5, 43}, {-40, 6, 6, -33, 1, 21, -89, 19, -7, -100, 9, -13}, {-103, 21, 2, -88, 17, 20, -106, -12, 36, -79, 6, 31, -65, 1, 7, -77, -7, 19, -95, -15, 31}, {-35, 6, 6, -33, 1, 21, -110, -1, 25, -109, 3, 20}, {-33, 1, 21, -47, 6, 3, -93, 1, -12, -92, -5, -10}, {-43, 9, 11, -32, 1, 29, -91, 18, 29, -83, 28, 15, -80, 22, 9, -82, 24, 34}},
        {{1, 3, 3, 12, 3, -12}, {2, 3, 5, 12, 25, -11}, {-2, 3, 3, -12, 3, -13}, {-1, 5, 3, -12, 25, -13}},
        {{3, 4, -2}, {4, 4, -2}, {-4, 6, -2}, {-3, 2, -2}},
        {{5, -3, 7}, {6, -3, 7}, {-6, 3, 7}, {-5, 3, 7}},
        {{7, 4, 4}, {8, 4, 4}, {-8, 4, 4}, {-7, 4, 4}},
        {{9, 2, 1}, {10, 2, 1}, {-10, 2, 1}, {-9, 2, 1}},
        {{11, 4, 4}, {-11, 4, 4}},
        {{5, -1, 8}, {1, -1, 7}, {2, -3, 8}, {3, -2, 8}, {4, -2, 8}, {8, 2, 10}, {11, 2, 10}, {12, 0, 10}, {13, 5, 9}, {14, -2, 9}, {-8, 1, 10}, {-11, 2, 8}, {-12, 2, 9}, {-13, 4, 9}, {-14, 4, 9}, {-5, 8, 8}, {-1, -2, 7}, {-2, 5, 8}, {-3, 2, 8}, {-4, 5, 8}, {5, -1, 8}, {6, -1, 6}, {7, -2, 7}, {8, 2, 10}, {9, 1, 7}, {10, 1, 11}, {-8, 1, 10}, {-9, 4, 7}, {-10, 4, 11}, {-5, 8, 8}, {-6, 8, 6}, {-7, 8, 7}},
        {{5, -1, 11}, {1, 1, 14}, {2, -4, 8}, {3, -3, 8}, {4, -1, 8}, {11, 2, 8}, {7, 3, 9}, {8, -2, 9}, {9, 3, 8}, {10, -4, 8}, {-11, 5, 10}, {-7, 2, 9}, {-8, 4, 9}, {-9, 5, 8}, {-10, 5, 8}, {-5, 8, 12}, {-1, -2, 8}, {-2, 7, 8}, {-3, 6, 8}, {-4, 6, 8}, {5, -1, 11}, {6, -7, 11}, {11, 2, 8}, {12, 1, 9}, {-11, 5, 10}, {-12, 2, 10}, {-5, 8, 12}, {-6, 9, 12}},
        {{-1, -3, 28}, {-2, -3, 24}, {-3, -3, 22}, {-4, -3, 28}, {-5, -3, 30}, {-6, -3, 28}, {-7, -1, 27}, {-8, -2, 23}, {5, -3, 30}, {6, -3, 28}, {7, -4, 27}, {8, -3, 23}, {1, -6, 28}, {2, -5, 23}, {3, -5, 22}, {4, -3, 29}},
        {{1, -6, 22}, {1, -6, 22}, {2, -9, 23}, {3, -4, 23}, {4, -4, 21}, {-1, -5, 22}, {-1, -5, 22}, {-2, -1, 23}, {-3, -5, 23}, {-4, -8, 22}, {1, -6, 22}, {1, -6, 22}, {2, -9, 23}, {3, -4, 23}, {4, -4, 21}, {-1, -5, 22}, {-1, -5, 22}, {-2, -1, 23}, {-3, -5, 23}, {-4, -8, 22}, {5, -2, 17}, {6, -11, 21}, {-7, 4, 20}, {-8, 4, 21}, {7, 2, 20}, {8, 0, 22}, {-5, 2, 17}, {-6, 0, 21}},
        {{6, -4, -46, 1, -9, -41}, {6, -5, -44, 8, -8, -39, 15, -3, -12, 12, -5, -14}, {6, -5, -44, 2, -8, -39, 7, -7, -11}, {6, -5, -44, 9, -10, -39, 4, -3, -25}, {6, -5, -44, 13, -10, -39, 3, -4, -26, 10, -3, -14}, {6, -5, -44, 14, -9, -39, 5, -4, -27, 11, 0, -14}, {-6, -4, -46, -1, -9, -41}}
    };
    public final static byte[][][] frameIndices = {
        {{1, 1, 1}, {2, 2, 2}, {3, 3, 3}, {4, 4, 4}},
        {{5, 6, 7, 8, 9, 10, 11, 12}, {13, 14, 15, 16, 17, 18, 19, 20}, {21, 22, 23, 24, 25, 26, 27, 28}, {29, 30, 31, 32, 33, 34, 35, 36}},
        {{37, 38, 39}, {43, 44, 45}, {49, 50, 51}, {55, 56, 57}},
        {{1}, {2}, {3}, {4}},
        {{37, 37, 38, 38, 39, 39}, {43, 43, 44, 44, 45, 45}, {49, 49, 50, 50, 51, 51}, {55, 55, 56, 56, 57, 57}},
        {{40, 40, 41, 41, 42, 42}, {46, 46, 47, 47, 48, 48}, {52, 52, 53, 53, 54, 54}, {58, 58, 59, 59, 60, 60}}
    };
    public final static byte[][][] wallFrames = {
        {{1, 1}, {2, 2}, {3, 3}, {4, 4}}
    };
    public final static byte[][][] doorFrames = {
        {{1, 1}, {2, 2}, {1, 1}, {1, 1}}
    };
    public final static byte[][][] effectFrames = {
        {{1, 1}, {7, 7}, {1, 1}, {7, 7}},
        {{2, 3, 4, 5, 6}, {2, 3, 4, 5, 6}, {2, 3, 4, 5, 6}, {2, 2, 3, 3, 4, 4, 5, 5, 6, 6}}
    };
    public final static byte[][][] hitFrames = {
        {{1, 1, 1}, {6, 6, 6}, {11, 11, 11}, {16, 16, 16}},
        {{2, 3, 4, 5}, {7, 8, 9, 10}, {12, 13, 14, 15}, {17, 18, 19, 20}},
        {{21, 21, 22, 22, 23, 23}, {24, 24, 25, 25, 26, 26}, {27, 27, 28, 28, 29, 29}, {30, 30, 31, 31, 32, 32}},
        {{1, 1, 1}, {6, 6, 6}, {11, 11, 11}, {16, 16, 16}}
    };
    public final static byte[][][] attackFrames = {
        {{1, 1, 1}, {6, 6, 6}, {11, 11, 11}, {16, 16, 16}},
        {{2, 3, 4, 5}, {7, 8, 9, 10}, {12, 13, 14, 15}, {17, 18, 19, 20}},
        {{21, 21, 21, 22, 22, 22}, {23, 23, 23, 24, 24, 24}, {25, 25, 25, 26, 26, 26}, {27, 27, 27, 28, 28, 28}},
        {{1, 1, 1}, {6, 6, 6}, {11, 11, 11}, {16, 16, 16}}
    };
    public final static byte[][][] castFrames = {
        {{1, 1, 1}, {5, 5, 5}, {9, 9, 9}, {13, 13, 13}},
        {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}},
        {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}},
        {{1, 1, 1}, {5, 5, 5}, {9, 9, 9}, {13, 13, 13}}
    };
    public final static byte[][][] moveFrames = {
        {{1, 1, 1}, {6, 6, 6}, {11, 11, 11}, {16, 16, 16}},
        {{2, 3, 4, 5}, {7, 8, 9, 10}, {12, 13, 14, 15}, {17, 18, 19, 20}},
        {{21, 22}, {23, 24}, {25, 26}, {27, 28}},
        {{1, 1, 1}, {6, 6, 6}, {11, 11, 11}, {16, 16, 16}}
    };
    public final static byte[] stepTable = {0, 0, 50, 49, 50, 0, 44, 35, 94, 0, 33, 37, 50, 35, 17, 25, 103, 35, 24, 19, 0, 0, 0, 0};
    public final static byte[] layoutTable = {0, 0, 23, 26, 23, 0, 14, 15, 25, 15, 10, 11, 0, 0, 16, 31, 16, 0, 12, 14, 16, 14, 19, 16, 67, 0, 24, 20, 36, 2, 31, 26, 67, 24, 7, 7, 0, 16, 7, 16, 0, 0, 6, 16, 6, 0, 4, 13, 10, 24, 3, 8, 10, 0, 12, 23, 0, 0, 87, 63, 0, 0, 31, 32, 39, 0, 39, 32, 78, 16, 39, 48, 39, 32, 32, 51, 0, 0, 39, 94, 50, 0, 20, 60, 68, 64, 20, 21, 38, 60, 28, 28, 0, 52, 38, 38, 0, 0, 50, 52, 50, 35, 10, 10, 30, 32, 16, 16, 32, 0, 32, 32, 0, 0, 32, 32, 0, 32, 30, 30, 0, 0, 0, 0, 22, 0, 14, 27, 36, 0, 14, 28, 50, 0, 15, 30, 65, 0, 16, 32};
    public final static byte[][][] enemyData = {
        {{-3, 1, 2}, {-5, 4, 16}, {-4, 39, 3}, {-1, -12, 4}, {-2, -8, 17}, {4, -22, 3}, {1, -4, 5}, {2, -2, 16}, {3, 1, 1}, {5, 7, 16}, {6, 0, 0}},
        {{6, -10, -57}, {22, -12, -24}, {-19, -14, -28, 19, 0, -28}, {20, -19, -38, -20, 0, -38}, {1, -26, -52}},
        {{33, -9, -31}, {28, -10, -27}, {27, -12, -33}},
        {{26, -8, -20}, {25, -8, -20}, {-16, -10, -16}, {16, -10, -16}},
        {{52, -8, -32, 53, -9, -15}},
        {{8, -4, -62}, {5, -6, -62}, {7, -4, -57}, {15, 5, -8}, {4, -8, -17}, {2, -44, -10}, {3, -44, -10}, {14, -44, -9}, {45, 19, 1}, {38, 18, 0}, {35, 17, -1}, {21, 12, -5}, {34, 15, -3}, {36, 16, -2}, {-2, -3, -10}, {-3, -3, -10}, {-14, 2, -9}, {2, -35, -10}, {3, -35, -10}, {14, -30, -9}, {-8, -4, -46}, {-5, -6, -46}, {-7, -4, -46}, {8, -4, -4}, {5, -6, -4}, {7, -4, -5}}
    };
    /**
     * Work code read by run: 2 loads the stage and 5 loads the player data.
     */
    int task;
    /**
     * 0 while the loading thread works, 2 once run has finished.
     */
    public int status = 0;
    static int[] fromColors;
    static int[] toColors;
    /**
     * When true, loadImage recolours the player sheet; the value is saved and restored with the
     * game.
     */
    static boolean useColorSwap = false;

    /**
     * Stores the canvas in the static game field that save, load and resource release use.
     */
    public GameView(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    /**
     * Returns a value from min to max inclusive. For (2, 4) the remainder is taken mod 3, giving 0
     * to 2, and 2 is then added.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Turns a world x into a screen x by subtracting the camera; toScreenY does the same for y.
     */
    public static final int toScreenX(int worldX) {
        return worldX - cameraX;
    }

    public static final int toScreenY(int worldY) {
        return worldY - cameraY;
    }

    /**
     * Kind 1 loads the main player sheet (only if it is absent), the weapon effect sheet and the
     * bullet images. Kinds 2 and 3 each load sheet p<id> into its slot if that slot is empty, and
     * other kinds do nothing. Errors are logged and never thrown.
     */
    static void loadPlayerImage(int kind, int id) {
        // Tracks how far kind 1 got, so the log line shows which step failed.
        int step = 0;
        try {
            switch (kind) {
                case 1:
                    step = 1;
                    // Goes through loadImage so that the colour swap is applied when it is
                    // enabled.
                    if (playerImages[0] == null) {
                        loadImage(resourcePath(0, "p0"));
                    }
                    step = 2;
                    loadAttEffectImage("w0");
                    step = 3;
                    loadBulletImages();
                    break;
                case 2:
                    if (playerImages[id] == null) {
                        playerImages[id] = Image.createImage(resourcePath(0, "p" + id));
                    }
                    break;
                case 3:
                    if (playerImages[id] == null) {
                        playerImages[id] = Image.createImage(resourcePath(0, "p" + id));
                    }
                    break;
            }
        } catch (Exception ex) {
            System.out.println("player load imge error:" + ex + "  id:" + id + " bug:" + step);
        }
    }

    /**
     * Loads each of the three bullet images only when its slot is empty; an IOException stops the
     * remaining loads and leaves those slots as they were.
     */
    public static void loadBulletImages() {
        try {
            if (bulletImages[0] == null) {
                bulletImages[0] = Image.createImage(resourcePath(3, "bullet"));
            }
            if (bulletImages[2] == null) {
                bulletImages[2] = Image.createImage(resourcePath(3, "gh"));
            }
            if (bulletImages[1] == null) {
                bulletImages[1] = Image.createImage(resourcePath(2, "north"));
            }
        } catch (IOException ex) {
            System.out.println(" load Image err:" + ex);
        }
    }

    /**
     * Reloads the image for the slot every time, replacing any cached one.
     */
    static void loadTrapImage(int trapIndex) {
        try {
            int index = trapIndex;
            trapImages[trapIndex] = null;
            if (trapImages[trapIndex] == null) {
                // Slot 5 uses stage-specific art: stage 7 takes trapNames[6], stages 16 and 17
                // take trapNames[7], and stage 20 takes trapNames[8]. The result still goes into
                // slot 5, because index keeps the original slot.
                if (trapIndex == 5) {
                    if (stage == 7) {
                        trapIndex = 6;
                    } else if (stage == 16 || stage == 17) {
                        trapIndex = 7;
                    } else if (stage == 20) {
                        trapIndex = 8;
                    }
                }
                trapImages[index] = Image.createImage(resourcePath(3, trapNames[trapIndex]));
            }
        } catch (Exception ex) {
            System.out.println("load trap  err:" + ex);
        }
    }

    /**
     * Reads /other/<id> as a short count followed by that many modified-UTF strings, and stores
     * them in dialogLines.
     */
    static void loadDialogText(int id) {
        try {
            Object unused = null;
            InputStream resourceAsStream = "".getClass().getResourceAsStream(resourcePaths[2] + id);
            int unusedCount = 0;
            int size = 0;
            // The resource is read in one call into a buffer whose size is fixed per id. Ids other
            // than 1, 3 and 4 give an empty buffer, so readShort throws, the error is logged and
            // dialogLines keeps its previous contents.
            if (id == 1) {
                size = 9542;
            } else if (id == 3) {
                size = 1256;
            } else if (id == 4) {
                size = 905;
            }
            byte[] bytes = new byte[size];
            resourceAsStream.read(bytes);
            resourceAsStream.close();
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(input);
            short count = in.readShort();
            dialogLines = null;
            dialogLines = new String[count];
            for (int k = 0; k < dialogLines.length; k++) {
                dialogLines[k] = in.readUTF();
            }
            in.close();
            input.close();
        } catch (Exception ex) {
            System.out.println("Read Dialog Error: " + ex);
        }
    }

    /**
     * Drops every screen and flash image, then asks for garbage collection.
     */
    static void clearImageCache() {
        for (int i = 0; i < stateImages.length; i++) {
            stateImages[i] = null;
        }
        for (int i = 0; i < flashImages.length; i++) {
            flashImages[i] = null;
        }
        System.gc();
    }

    /**
     * Works like clearImageCache but keeps stateImages[2].
     */
    static void clearPartialImageCache() {
        for (int i = 0; i < stateImages.length; i++) {
            if (i != 2) {
                stateImages[i] = null;
            }
        }
        for (int i = 0; i < flashImages.length; i++) {
            flashImages[i] = null;
        }
        System.gc();
    }

    /**
     * Frees bullet slot 1, the weapon effect, player sheet 0 and the player's own images;
     * game.player must exist.
     */
    static void releaseMenuImages() {
        bulletImages[1] = null;
        attEffectImage = null;
        playerImages[0] = null;
        game.player.releaseImages();
    }

    /**
     * Frees the images held here and by every map actor, then the map data. monsters, props, gates
     * and chests are called without a null check, so every slot in those arrays must hold an
     * object; npcs, effects and missiles may contain nulls.
     */
    static void releaseAllResources() {
        bulletImages[0] = null;
        bulletImages[2] = null;
        // Starts at 1, so the main player sheet in slot 0 stays loaded.
        for (int i = 1; i < playerImages.length; i++) {
            playerImages[i] = null;
        }
        for (int i = 0; i < trapImages.length; i++) {
            trapImages[i] = null;
        }
        bufferImage = null;
        halfBuffer = null;
        for (int i = 0; i < supplyImages.length; i++) {
            supplyImages[i] = null;
        }
        int index = 0;
        while (true) {
            if (index >= GameCanvas.npcs.length) {
                break;
            }
            if (GameCanvas.npcs[index] != null) {
                GameCanvas.npcs[index].releaseImages();
            }
            index++;
        }
        int index2 = 0;
        while (true) {
            if (index2 >= GameCanvas.monsters.length) {
                break;
            }
            GameCanvas.monsters[index2].releaseImages();
            index2++;
        }
        int index3 = 0;
        while (true) {
            if (index3 >= GameCanvas.props.length) {
                break;
            }
            GameCanvas.props[index3].freeImages();
            index3++;
        }
        int index4 = 0;
        while (true) {
            if (index4 >= GameCanvas.gates.length) {
                break;
            }
            GameCanvas.gates[index4].freeImages();
            index4++;
        }
        int index5 = 0;
        while (true) {
            if (index5 >= GameCanvas.chests.length) {
                break;
            }
            GameCanvas.chests[index5].freeImages();
            index5++;
        }
        int index6 = 0;
        while (true) {
            if (index6 >= GameCanvas.effects.length) {
                break;
            }
            if (GameCanvas.effects[index6] != null) {
                GameCanvas.effects[index6].freeImages();
            }
            index6++;
        }
        int index7 = 0;
        while (true) {
            if (index7 >= GameCanvas.missiles.length) {
                break;
            }
            if (GameCanvas.missiles[index7] != null) {
                GameCanvas.missiles[index7].freeImages();
            }
            index7++;
        }
        // Drops the map arrays and both tile sheets before the collection request below.
        clearMapData();
        System.gc();
    }

    /**
     * Loads /actor/<name>.png as the weapon effect; if loading fails, the old image is kept.
     */
    static void loadAttEffectImage(String name) {
        try {
            attEffectImage = Image.createImage(resourcePath(0, name));
        } catch (IOException ex) {
            System.out.println("LoadAttEffectImage err------" + ex);
        }
    }

    /**
     * Does nothing when the state does not change. toState 0 loads the logo into two slots plus
     * the panel corners, 1 loads dialog set 4 and four title images, and 2 loads images that
     * depend on the previous state. A failure is logged and leaves the later images unloaded.
     */
    static void loadStateImages(int fromState, int toState) {
        try {
            if (fromState != toState) {
                switch (toState) {
                    case 0:
                        stateImages[0] = Image.createImage(resourcePath(2, "logo"));
                        stateImages[1] = Image.createImage(resourcePath(2, "logo"));
                        panelImages[0] = Image.createImage(resourcePath(2, "d1"));
                        panelImages[1] = Image.createImage(resourcePath(2, "d3"));
                        break;
                    // Clears every screen image first, so only the four loaded below remain.
                    case 1:
                        imageLoadState = 1;
                        loadDialogText(4);
                        flashImages[0] = null;
                        for (int k = 0; k < stateImages.length; k++) {
                            if (stateImages[k] != null) {
                                stateImages[k] = null;
                            }
                        }
                        stateImages[0] = Image.createImage(resourcePath(2, "o1"));
                        stateImages[1] = Image.createImage(resourcePath(2, "star"));
                        stateImages[3] = Image.createImage(resourcePath(2, "o2"));
                        flashImages[0] = Image.createImage(resourcePath(2, "flash"));
                        break;
                    case 2:
                        imageLoadState = 2;
                        // From state 0, slot 1 is kept and slots 0 and 2 are reloaded. From state
                        // 5, only slot 2 is loaded and slot 0 stays empty. From any other state,
                        // all slots are cleared and 0, 1 and 2 are loaded.
                        switch (fromState) {
                            case 0:
                                for (int k = 2; k < stateImages.length; k++) {
                                    if (stateImages[k] != null) {
                                        stateImages[k] = null;
                                    }
                                }
                                stateImages[0] = null;
                                stateImages[0] = Image.createImage(resourcePath(2, "s4"));
                                stateImages[2] = Image.createImage(resourcePath(2, "s1"));
                                break;
                            case 5:
                                for (int k = 2; k < stateImages.length; k++) {
                                    if (stateImages[k] != null) {
                                        stateImages[k] = null;
                                    }
                                }
                                stateImages[0] = null;
                                flashImages[0] = null;
                                flashImages[2] = null;
                                System.gc();
                                stateImages[2] = Image.createImage(resourcePath(2, "s1"));
                                break;
                            default:
                                for (int k = 0; k < stateImages.length; k++) {
                                    if (stateImages[k] != null) {
                                        stateImages[k] = null;
                                    }
                                }
                                flashImages[0] = null;
                                flashImages[2] = null;
                                System.gc();
                                stateImages[0] = Image.createImage(resourcePath(2, "s4"));
                                stateImages[1] = Image.createImage(resourcePath(2, "s7"));
                                stateImages[2] = Image.createImage(resourcePath(2, "s1"));
                                break;
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            System.out.println("load image error:" + ex);
        }
    }

    /**
     * State 4 frees all screen and flash images. State 5 frees them, loads dialog set 3 and fills
     * flash slots 0, 2 and 3. Other states do nothing.
     */
    void loadGameImages(int state) {
        try {
            switch (state) {
                case 4:
                    imageLoadState = 4;
                    for (int k = 0; k < stateImages.length; k++) {
                        if (stateImages[k] != null) {
                            stateImages[k] = null;
                        }
                    }
                    for (int k = 0; k < flashImages.length; k++) {
                        flashImages[k] = null;
                    }
                    System.gc();
                    break;
                case 5:
                    imageLoadState = 5;
                    loadDialogText(3);
                    for (int k = 0; k < stateImages.length; k++) {
                        if (stateImages[k] != null) {
                            stateImages[k] = null;
                        }
                    }
                    for (int k = 0; k < flashImages.length; k++) {
                        flashImages[k] = null;
                    }
                    System.gc();
                    flashImages[0] = Image.createImage(resourcePath(2, "s4"));
                    flashImages[2] = Image.createImage(resourcePath(2, "s7"));
                    flashImages[3] = Image.createImage(resourcePath(3, "good4"));
                    break;
            }
        } catch (IOException ex) {
            System.out.println("LoadImgGame err: " + ex);
        }
    }

    /**
     * State 0 loads dialog set 3, frees the screen images and flash slots 0 and 1, then loads
     * images chosen by GameCanvas.menuState (7, 13 or 14; any other value loads none). State 1
     * frees every screen and flash image.
     */
    void loadSubGameImages(int state) {
        try {
            switch (state) {
                case 0:
                    imageLoadState = 0;
                    loadDialogText(3);
                    for (int k = 0; k < stateImages.length; k++) {
                        if (stateImages[k] != null) {
                            stateImages[k] = null;
                        }
                    }
                    for (int k = 0; k < 2; k++) {
                        if (flashImages[k] != null) {
                            flashImages[k] = null;
                        }
                    }
                    switch (GameCanvas.menuState) {
                        case 7:
                            stateImages[1] = Image.createImage(resourcePath(2, "s7"));
                            break;
                        case 13:
                            stateImages[0] = Image.createImage(resourcePath(2, "s4"));
                            break;
                        case 14:
                            stateImages[0] = Image.createImage(resourcePath(2, "s4"));
                            flashImages[2] = Image.createImage(resourcePath(2, "s7"));
                            flashImages[3] = Image.createImage(resourcePath(3, "good4"));
                            break;
                    }
                    break;
                case 1:
                    imageLoadState = 1;
                    for (int k = 0; k < stateImages.length; k++) {
                        if (stateImages[k] != null) {
                            stateImages[k] = null;
                        }
                    }
                    for (int k = 0; k < flashImages.length; k++) {
                        flashImages[k] = null;
                    }
                    break;
            }
        } catch (IOException ex) {
            System.out.println(" LoadImgSubGamemenu err= " + ex);
        }
    }

    /**
     * Builds a resource path; for (3, "gh") the result is /res/gh.png.
     */
    static String resourcePath(int layer, String name) {
        return resourcePaths[layer] + name + ".png";
    }

    /**
     * Returns frameCounter mod count, a value from 0 to count - 1, so count must be positive.
     */
    static int frameIndex(int count) {
        if (frameCounter > 1000) {
            frameCounter = 0;
        }
        return frameCounter % count;
    }

    /**
     * Draws the text in firstColor one pixel down and to the right, then in secondColor at the
     * given point, so firstColor shows as a shadow.
     */
    static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int firstColor, int secondColor) {
        graphics.setFont(GameCanvas.font);
        graphics.setColor(firstColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(secondColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Shows the w by h area at (srcX, srcY) of the image at (x, y) by clipping to the target
     * rectangle and offsetting the whole image. The clip stays set, so the caller must reset it.
     */
    static void drawClippedImage(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, Image image) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    /**
     * Gives the same area as drawClippedImage but mirrored left to right, since transform 2 is
     * Sprite.TRANS_MIRROR. It also leaves the clip set.
     */
    static void drawImageRegion(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, Image image) {
        graphics.setClip(x, y, w, h);
        graphics.drawRegion(image, srcX, srcY, w, h, 2, x, y, 20);
    }

    /**
     * Draws one cell of a sheet cut into w by h cells, numbered left to right, then top to bottom.
     * A sheet 128 pixels wide with 16-pixel cells has 8 columns, so index 10 is column 2, row 1,
     * at source (32, 16).
     */
    static void drawTileFrame(Graphics graphics, int x, int y, int w, int h, int index, Image image) {
        int cols = image.getWidth() / w;
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - (index % cols) * w, y - (index / cols) * h, 20);
    }

    /**
     * Mirrored counterpart of drawTileFrame, with the same cell numbering.
     */
    static void drawTileFrameAt(Graphics graphics, int x, int y, int w, int h, int index, Image image) {
        int cols = image.getWidth() / w;
        drawImageRegion(graphics, (index % cols) * w, (index / cols) * h, w, h, x, y, image);
    }

    /**
     * Returns min up to max - 1; the unsigned shift makes the raw value non-negative before the
     * remainder is taken. For (3, 7) the result is 3 to 6.
     */
    static int randomInRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max - min) + min;
    }

    /**
     * Returns 0 up to bound - 1 in the same way.
     */
    static int randomBelow(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * True when the rectangle overlaps the screen, with touching edges counted, so a box at x = -w
     * still counts.
     */
    static final boolean isOnScreen(int x, int y, int w, int h) {
        if (x + w < 0 || x > screenWidth || y + h < 0 || y > screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Returns value - 1 while value differs from target, and fallback once it equals target, cut
     * to a byte. (5, 0, 9) gives 4; (0, 0, 9) gives 9.
     */
    static byte decrementTowards(int value, int target, int fallback) {
        int result;
        if (value != target) {
            value--;
            result = value;
        } else {
            result = fallback;
        }
        int out = result;
        return (byte) out;
    }

    /**
     * Counterpart of decrementTowards: (3, 5, 0) gives 4 and (5, 5, 0) gives 0.
     */
    static byte incrementTowards(int value, int target, int fallback) {
        int result;
        if (value != target) {
            value++;
            result = value;
        } else {
            result = fallback;
        }
        int out = result;
        return (byte) out;
    }

    /**
     * Writes the game state into one record of the store called name and returns true on success.
     * Array lengths are not written, so loadGame must read the same fields in the same order into
     * arrays of the same sizes; changing any of these misreads older records.
     */
    public static boolean saveGame(String name) {
        Object unused = null;
        int unusedCode = 0;
        boolean flag;
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The stage goes first, and loadGame reads it back before everything else.
            out.writeInt(stage);
            for (int k = 0; k < game.player.switchFlags.length; k++) {
                out.writeByte(game.player.switchFlags[k]);
            }
            for (int m = 0; m < game.player.questFlags.length; m++) {
                out.writeByte(game.player.questFlags[m]);
            }
            for (int m = 0; m < game.taskFlags.length; m++) {
                out.writeByte(game.taskFlags[m]);
            }
            for (int m = 0; m < game.player.equipSlots.length; m++) {
                out.writeByte(game.player.equipSlots[m]);
            }
            for (int row = 0; row < game.player.activeTable.length; row++) {
                for (int col = 0; col < game.player.activeTable[0].length; col++) {
                    out.writeInt(game.player.activeTable[row][col]);
                }
            }
            for (int row = 0; row < game.player.visitedFlags.length; row++) {
                out.writeByte(game.player.visitedFlags[row]);
            }
            for (int col = 0; col < Pickup.collected.length; col++) {
                out.writeInt(Pickup.collected[col]);
            }
            for (int col = 0; col < game.mapFlags.length; col++) {
                out.writeByte(game.mapFlags[col]);
            }
            for (int col = 0; col < game.eventFlags.length; col++) {
                out.writeByte(game.eventFlags[col]);
            }
            for (int col = 0; col < Obstacle.seen.length; col++) {
                out.writeByte(Obstacle.seen[col]);
            }
            out.writeBoolean(useColorSwap);
            out.writeBoolean(GameCanvas.storyFlag);
            out.writeInt(game.player.posX);
            out.writeInt(game.player.posY);
            out.writeInt(game.player.coins);
            out.writeInt(game.player.expPoints);
            out.writeInt(game.player.level);
            out.writeInt(game.player.expNeeded);
            out.writeInt(game.player.defense);
            out.writeInt(game.player.hp);
            out.writeInt(game.player.maxHp);
            out.writeInt(game.player.mp);
            out.writeInt(game.player.maxMp);
            out.writeInt(game.player.attack);
            out.writeUTF(game.player.name);
            // Only the first entry of each of the three placement rows is kept.
            out.writeByte(Player.placements[0][0]);
            out.writeByte(Player.placements[1][0]);
            out.writeByte(Player.placements[2][0]);
            out.writeByte(game.player.mode);
            out.writeInt(game.player.baseHp);
            out.writeInt(game.player.baseMp);
            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();
            // Creates the store if it does not exist yet.
            store = RecordStore.openRecordStore(name, true);
            // An empty store gets its first record, which RMS numbers 1; later saves overwrite
            // record 1, the record loadGame reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("saveGame error: " + ex);
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Restores the fields written by saveGame, in the same order, from record 1. It returns false
     * on any failure, including a missing store, because openRecordStore with false throws instead
     * of creating one. Fields read before a failure keep their new values.
     */
    public static boolean loadGame(String name) {
        System.gc();
        try {
            saveStore = RecordStore.openRecordStore(name, false);
            if (saveStore == null) {
                return false;
            }
            ByteArrayInputStream bytes = new ByteArrayInputStream(saveStore.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            stage = in.readInt();
            for (int k = 0; k < game.player.switchFlags.length; k++) {
                game.player.switchFlags[k] = in.readByte();
            }
            for (int i = 0; i < game.player.questFlags.length; i++) {
                game.player.questFlags[i] = in.readByte();
            }
            for (int i = 0; i < game.taskFlags.length; i++) {
                game.taskFlags[i] = in.readByte();
            }
            for (int i = 0; i < game.player.equipSlots.length; i++) {
                game.player.equipSlots[i] = in.readByte();
            }
            for (int row = 0; row < game.player.activeTable.length; row++) {
                for (int col = 0; col < game.player.activeTable[0].length; col++) {
                    game.player.activeTable[row][col] = in.readInt();
                }
            }
            for (int row = 0; row < game.player.visitedFlags.length; row++) {
                game.player.visitedFlags[row] = in.readByte();
            }
            for (int col = 0; col < Pickup.collected.length; col++) {
                Pickup.collected[col] = in.readInt();
            }
            for (int col = 0; col < game.mapFlags.length; col++) {
                game.mapFlags[col] = in.readByte();
            }
            for (int col = 0; col < game.eventFlags.length; col++) {
                game.eventFlags[col] = in.readByte();
            }
            for (int col = 0; col < Obstacle.seen.length; col++) {
                Obstacle.seen[col] = in.readByte();
            }
            useColorSwap = in.readBoolean();
            GameCanvas.storyFlag = in.readBoolean();
            int posXValue = in.readInt();
            int posYValue = in.readInt();
            // The position is set through setPosition, while the other stats are assigned to their
            // fields directly.
            game.player.setPosition(posXValue, posYValue);
            game.player.coins = in.readInt();
            game.player.expPoints = in.readInt();
            game.player.level = in.readInt();
            game.player.expNeeded = in.readInt();
            game.player.defense = in.readInt();
            game.player.hp = in.readInt();
            game.player.maxHp = in.readInt();
            game.player.mp = in.readInt();
            game.player.maxMp = in.readInt();
            game.player.attack = in.readInt();
            game.player.name = in.readUTF();
            Player.placements[0][0] = in.readByte();
            Player.placements[1][0] = in.readByte();
            Player.placements[2][0] = in.readByte();
            game.player.mode = in.readByte();
            game.player.baseHp = in.readInt();
            game.player.baseMp = in.readInt();
            bytes.close();
            in.close();
            saveStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    /**
     * Draws two mirrored wedges of five lines each, 9, 7, 5, 3 and 1 pixels long, in the current
     * colour. Direction 0 uses vertical lines stepping left from x and right from x2; direction 1
     * uses horizontal lines stepping up from y and down from y2. Other directions draw nothing.
     */
    public static void drawTriangleMarker(Graphics graphics, int x, int y, int x2, int y2, int dir) {
        int size = 8;
        if (dir == 0) {
            for (int k = 0; k <= 4; k++) {
                graphics.drawLine(x - k, y + k, x - k, y + size);
                graphics.drawLine(x2 + k, y2 + k, x2 + k, y2 + size);
                size--;
            }
        } else if (dir == 1) {
            for (int k = 0; k <= 4; k++) {
                graphics.drawLine(x + k, y - k, x + size, y - k);
                graphics.drawLine(x2 + k, y2 + k, x2 + size, y2 + k);
                size--;
            }
        }
    }

    /**
     * Draws a downward-pointing triangle 7 pixels wide and 4 high in the given colour.
     */
    static void drawSmallArrow(Graphics graphics, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + 6, y);
        graphics.drawLine(x + 1, y + 1, x + 5, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 4, y + 2);
        graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
    }

    /**
     * Fills a rounded rectangle and places the four 16x16 corners from panelImages[0]: frame 0 on
     * top, frame 1 at the bottom, right-hand corners mirrored. It then draws a six-line border in
     * three shades along each straight edge between the corners. panelImages must be loaded first.
     */
    static void drawPanelFrame(Graphics graphics, int x, int y, int w, int h, int unused) {
        int cornerW = 16;
        int cornerH = 16;
        int innerL = x + cornerW;
        int innerT = y + cornerH;
        int innerB = (y + h) - cornerH - 1;
        int innerR = (x + w) - cornerW - 1;
        int right = x + w;
        int bottom = y + h;
        graphics.setColor(13421772);
        graphics.setClip(x, y, w, h);
        graphics.fillRoundRect(x, y, w, h, 20, 20);
        drawTileFrame(graphics, x, y, cornerW, cornerH, 0, panelImages[0]);
        drawTileFrameAt(graphics, right - cornerW, y, cornerW, cornerH, 0, panelImages[0]);
        drawTileFrame(graphics, x, bottom - cornerH, cornerW, cornerH, 1, panelImages[0]);
        drawTileFrameAt(graphics, right - cornerW, bottom - cornerH, cornerW, cornerH, 1, panelImages[0]);
        // Each corner draw narrowed the clip to that corner, so the clip is widened back to the
        // panel before the edge lines.
        graphics.setClip(x, y, w, h);
        graphics.setColor(10921652);
        graphics.drawLine(innerL, y + 5, innerR, y + 5);
        graphics.drawLine(innerL, y + 2, innerR, y + 2);
        graphics.drawLine(x + 5, innerT, x + 5, innerB);
        graphics.drawLine(x + 2, innerT, x + 2, innerB);
        graphics.drawLine(right - 6, innerT, right - 6, innerB);
        graphics.drawLine(right - 3, innerT, right - 3, innerB);
        graphics.drawLine(innerL, bottom - 6, innerR, bottom - 6);
        graphics.drawLine(innerL, bottom - 3, innerR, bottom - 3);
        graphics.setColor(5527148);
        graphics.drawLine(innerL, y + 4, innerR, y + 4);
        graphics.drawLine(innerL, y + 1, innerR, y + 1);
        graphics.drawLine(x + 4, innerT, x + 4, innerB);
        graphics.drawLine(x + 1, innerT, x + 1, innerB);
        graphics.drawLine(right - 5, innerT, right - 5, innerB);
        graphics.drawLine(right - 2, innerT, right - 2, innerB);
        graphics.drawLine(innerL, bottom - 5, innerR, bottom - 5);
        graphics.drawLine(innerL, bottom - 2, innerR, bottom - 2);
        graphics.setColor(2763067);
        graphics.drawLine(innerL, y + 3, innerR, y + 3);
        graphics.drawLine(innerL, y, innerR, y);
        graphics.drawLine(x + 3, innerT, x + 3, innerB);
        graphics.drawLine(x, innerT, x, innerB);
        graphics.drawLine(right - 4, innerT, right - 4, innerB);
        graphics.drawLine(right - 1, innerT, right - 1, innerB);
        graphics.drawLine(innerL, bottom - 4, innerR, bottom - 4);
        graphics.drawLine(innerL, bottom - 1, innerR, bottom - 1);
    }

    /**
     * Shows long text as two lines of charsPerLine characters at y 176 and 189, moving forward one
     * line per pageIndex. For 30 characters pageCount is 3: page 0 shows 0-12 and 12-24 with a
     * blinking arrow, and page 1 shows 12-24 and 24-30.
     */
    public static void drawPagedText(Graphics graphics, String text) {
        graphics.setFont(GameCanvas.font);
        int x = 13;
        int y = 176;
        graphics.setColor(14217464);
        // Shorter text goes on one line, and the page fields are left untouched.
        if (text.length() < charsPerLine) {
            drawOutlinedText(graphics, text, x, y, 20, textColor, textShadowColor);
        } else {
            // Computed once per text as length / charsPerLine, plus one when there is a remainder.
            if (pageCount == 0) {
                if (text.length() % charsPerLine == 0) {
                    pageCount = text.length() / charsPerLine;
                } else {
                    pageCount = (text.length() / charsPerLine) + 1;
                }
            }
            int length = text.length();
            int startA = pageIndex * charsPerLine;
            int endA = (pageIndex * charsPerLine) + charsPerLine;
            int startB = (pageIndex + 1) * charsPerLine;
            int endB = ((pageIndex + 1) * charsPerLine) + charsPerLine;
            // Past the last page, everything from startA is drawn on one line.
            if (pageIndex + 1 > pageCount) {
                drawOutlinedText(graphics, text.substring(startA, length), x, y, 20, textColor, textShadowColor);
            } else if (pageIndex + 1 == pageCount) {
                // On the last page, if at most charsPerLine characters follow endA, everything
                // from startA goes on one line, which can be up to twice charsPerLine long.
                if (text.length() - endA <= charsPerLine) {
                    drawOutlinedText(graphics, text.substring(startA, length), x, y, 20, textColor, textShadowColor);
                } else {
                    drawOutlinedText(graphics, text.substring(startA, endA), 10, y, 20, textColor, textShadowColor);
                    drawOutlinedText(graphics, text.substring(startB, length), x, 189, 20, textColor, textShadowColor);
                }
            } else if (pageIndex + 1 < pageCount) {
                drawOutlinedText(graphics, text.substring(startA, endA), x, y, 20, textColor, textShadowColor);
                // If the next page is the last and fewer than charsPerLine characters remain after
                // endB, the second line takes the rest of the text. Otherwise it is cut at endB
                // and the arrow blinks.
                if (pageCount == pageIndex + 2 && text.length() - endB < charsPerLine) {
                    drawOutlinedText(graphics, text.substring(startB, length), x, 189, 20, textColor, textShadowColor);
                } else {
                    drawOutlinedText(graphics, text.substring(startB, endB), x, 189, 20, textColor, textShadowColor);
                    if (scrollTick == 0) {
                        drawSmallArrow(graphics, x + 70, 200, 20592);
                    }
                    // Cycles from 0 to 5, so the arrow appears on one call in six.
                    scrollTick = scrollTick != 5 ? ++scrollTick : 0;
                }
            }
        }
    }

    /**
     * Splits the text into lines of 12 characters, breaking early at '&', which is dropped. Each
     * line is drawn in black, with a white copy one pixel down and to the right; lines are the
     * font height + 5 apart, and at most 50 fit in the array.
     */
    static void drawTextLines(Graphics graphics, String text, int y) {
        int length = text.length();
        String[] lines = new String[50];
        int lineChars = 0;
        int lineIdx = 0;
        for (int i = 0; i < length; i++) {
            // An '&' that arrives exactly when a line is full moves on by one line, not two.
            if (text.charAt(i) == '&' || lineChars == 12) {
                lineChars = 0;
                lineIdx++;
            }
            if (text.charAt(i) != '&') {
                if (lines[lineIdx] == null) {
                    lines[lineIdx] = text.substring(i, i + 1);
                } else {
                    lines[lineIdx] = lines[lineIdx] + text.charAt(i);
                }
                lineChars++;
            }
        }
        for (int i = 0; i <= lineIdx; i++) {
            graphics.setColor(0);
            String line1 = lines[i];
            graphics.drawString(line1, 17, y + (i * (GameCanvas.font.getHeight() + 5)), 20);
            graphics.setColor(16777215);
            String line2 = lines[i];
            graphics.drawString(line2, 18, y + (i * (GameCanvas.font.getHeight() + 5)) + 1, 20);
        }
    }

    /**
     * Splits the text into 9-character lines with breaks at '&' and stores the last line index in
     * pageCount. It then draws line pageIndex at y and line pageIndex + 1 at y2, or only line
     * pageIndex when that is the last line.
     */
    static void drawSplitText(Graphics graphics, String text, int x, int y, int y2) {
        graphics.setFont(GameCanvas.font);
        graphics.setColor(2763067);
        int length = text.length();
        // Reset and recounted on every call, so pageCount matches the text passed in.
        pageCount = 0;
        String[] lines = new String[50];
        int lineChars = 0;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '&' || lineChars == 9) {
                pageCount++;
                lineChars = 0;
            }
            if (text.charAt(i) != '&') {
                if (lines[pageCount] == null) {
                    lines[pageCount] = text.substring(i, i + 1);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int pageIdx = pageCount;
                    lines[pageIdx] = buffer.append(lines[pageIdx]).append(text.charAt(i)).toString();
                }
                lineChars++;
            }
        }
        if (pageIndex + 1 > pageCount) {
            graphics.drawString(lines[pageIndex], x, y, 20);
        } else if (pageIndex + 1 <= pageCount) {
            graphics.drawString(lines[pageIndex], x, y, 20);
            graphics.drawString(lines[pageIndex + 1], x, y2, 20);
        }
    }

    /**
     * Splits the text into 13-character lines and draws the first line centred on x 88; the second
     * line is drawn only when there are exactly two. The y values scale with variant: for variant
     * 180 and row 1, the first line is at 72*180/2/100 + 50 - 15 = 99 and the second at 123.
     */
    static void drawItemText(Graphics graphics, String text, int row, int variant) {
        int scale = 100;
        int length = text.length();
        String[] lines = new String[50];
        int lineChars = 0;
        int lineIdx = 0;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '&' || lineChars == 13) {
                lineChars = 0;
                lineIdx++;
            }
            if (text.charAt(i) != '&') {
                if (lines[lineIdx] == null) {
                    lines[lineIdx] = text.substring(i, i + 1);
                } else {
                    lines[lineIdx] = lines[lineIdx] + text.charAt(i);
                }
                lineChars++;
            }
        }
        // Variant 180 uses the factors 72 and 98; any other variant uses 70 and 96.
        if (variant == 180) {
            graphics.setColor(20592);
            graphics.drawString(lines[0], 88, ((((72 * variant) / 2) / scale) + (50 * row)) - 15, 17);
            switch (lineIdx) {
                case 1:
                    graphics.drawString(lines[lineIdx], 88, (((((98 * variant) / 2) / scale) + (50 * row)) - 15), 17);
                    break;
            }
        } else {
            graphics.setColor(20592);
            graphics.drawString(lines[0], 88, ((((70 * variant) / 2) / scale) + (50 * row)) - 15, 17);
            switch (lineIdx) {
                case 1:
                    graphics.drawString(lines[lineIdx], 88, (((((96 * variant) / 2) / scale) + (50 * row)) - 15), 17);
                    break;
            }
        }
    }

    /**
     * Draws the text in the small proportional font with a black shadow below and to the right. An
     * outline in outlineColor goes at the four one-pixel neighbours, and the text itself is drawn
     * in artColor on top.
     */
    static void drawArtText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int artColor) {
        try {
            // The arguments are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
            graphics.setFont(Font.getFont(64, 0, 8));
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.drawString(text, x + 2, y + 1, anchor);
            graphics.drawString(text, x + 1, y + 2, anchor);
            // Consecutive shadowOffsets entries give the offsets (1, 2), (2, 1) and (1, 1), which
            // repeat the black copies drawn just above.
            for (int k = 1; k < 4; k++) {
                graphics.drawString(text, x + shadowOffsets[k] + 1, y + shadowOffsets[k + 1] + 1, anchor);
            }
            // Reads the array as (dx, dy) pairs: (-1, 0), (1, 0), (0, -1) and (0, 1).
            for (int k = 0; k < shadowOffsets.length / 2; k++) {
                graphics.setColor(outlineColor);
                graphics.drawString(text, x + shadowOffsets[k * 2], y + shadowOffsets[(k * 2) + 1], anchor);
            }
            graphics.setColor(artColor);
            graphics.drawString(text, x, y, anchor);
        } catch (Exception ex) {
            System.out.println("draw Art_word err" + ex);
        }
    }

    /**
     * Draws the decimal digits of value from a digit sheet, one cell per digit with a one-pixel
     * gap; negative values are drawn as 0. For 305 with w 6, frames 3, 0 and 5 land at x, x + 7
     * and x + 14.
     */
    static void drawNumber(Graphics graphics, int value, int x, int y, int w, int h, Image image) {
        if (value < 0) {
            value = 0;
        }
        int length = String.valueOf(value).length();
        String text = String.valueOf(value);
        String[] digits = new String[length];
        for (int d = 0; d < digits.length; d++) {
            digits[d] = text.substring(d, d + 1);
            drawTileFrame(graphics, (d * (w + 1)) + x, y, w, h, Integer.parseInt(digits[d]), image);
        }
    }

    /**
     * Places one stripe in each 35-pixel square of the view, at a random point in that square,
     * with a random height of 6 to 10 steps.
     */
    public static void drawNoiseBackground(Graphics graphics) {
        int unused = 0;
        for (int y = 0; y < viewHeight; y += 35) {
            for (int x = 0; x < viewWidth; x += 35) {
                int size = 6 + (random.nextInt() >>> 1) % 5;
                drawStripe(graphics, x + ((random.nextInt() >>> 1) % 35), y + ((random.nextInt() >>> 1) % 35), size);
            }
        }
    }

    /**
     * Draws height segments, each two pixels long, stepping one pixel left and two pixels down
     * each time. The grey starts at 40 and brightens by 20 per step, so height must stay at most
     * 11 to keep the level within 255.
     */
    public static void drawStripe(Graphics graphics, int x, int y, int height) {
        for (int k = 0; k < height; k++) {
            graphics.setColor(40 + (k * 20), 40 + (k * 20), 40 + (k * 20));
            graphics.drawLine(x - k, y + (k << 1), x - k, y + (k << 1) + 1);
        }
    }

    /**
     * Places one sparkle in each 20-pixel square of the view, within the first 10 pixels of that
     * square in each direction.
     */
    public static void drawStarField(Graphics graphics) {
        for (int y = 0; y < viewHeight; y += 20) {
            for (int x = 0; x < viewWidth; x += 20) {
                drawSparkle(graphics, x + ((random.nextInt() >>> 1) % 10), y + ((random.nextInt() >>> 1) % 10));
            }
        }
    }

    /**
     * Draws normally when flag is positive and mirrored otherwise.
     */
    public static void drawTileOrRegion(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, int flag, Image image) {
        if (flag > 0) {
            drawClippedImage(graphics, srcX, srcY, w, h, x, y, image);
        } else {
            drawImageRegion(graphics, srcX, srcY, w, h, x, y, image);
        }
    }

    /**
     * Picks a shape at random: one time in five a 2x2 dot, one in five a small plus, otherwise a
     * single pixel.
     */
    public static void drawSparkle(Graphics graphics, int x, int y) {
        graphics.setColor(16777215);
        int kind = (random.nextInt() >>> 1) % 5;
        if (kind == 0) {
            graphics.fillRect(x, y, 2, 2);
        } else if (kind == 1) {
            graphics.drawLine(x, y, x, y + 2);
            graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
        } else {
            graphics.fillRect(x, y, 1, 1);
        }
    }

    /**
     * Wraps by pixel width, not by words. A line breaks at '&' (which is dropped) or when the
     * pending text reaches rect[2] pixels wide; the first firstLine lines are skipped and the rest
     * are drawn from (rect[0], rect[1]). It returns true as soon as a line would start at or below
     * rect[3] pixels, meaning text remains, and false when everything fits.
     */
    static boolean drawWrappedText(Graphics graphics, int[] rect, String text, int firstLine) {
        int start = 0;
        int pos = 0;
        int line = 0;
        int lineH = GameCanvas.font.getHeight() + 3;
        do {
            if (pos == text.length() || text.charAt(pos) == '&' || GameCanvas.font.stringWidth(text.substring(start, pos)) >= rect[2]) {
                if (lineH * (line - firstLine) >= rect[3]) {
                    return true;
                }
                if (line - firstLine >= 0) {
                    drawOutlinedText(graphics, text.substring(start, pos), rect[0], rect[1] + (lineH * (line - firstLine)), 20, textColor, textShadowColor);
                }
                line++;
                // After a width break, the current character starts the next line; after '&', the
                // marker itself is skipped.
                if (pos == text.length() || text.charAt(pos) != '&') {
                    start = pos;
                } else {
                    pos++;
                    start = pos;
                }
            }
            pos++;
        } while (pos <= text.length());
        return false;
    }

    /**
     * Searches itemTable row by row for code in column 0 and returns the row, or -1 if none
     * matches; code 40 gives row 24.
     */
    static int findItemIndex(int code) {
        int none = -1;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == code) {
                return i;
            }
        }
        return none;
    }

    /**
     * Reads map mapId from /town/map/<mapId> into the shared map arrays, loads the tile sheets of
     * its area and makes sure the back buffers exist. Errors are logged, and the arrays stay as
     * far as reading got.
     */
    void loadMap(int mapId) {
        try {
            int sizeA = 0;
            int sizeB = 0;
            int sizeC = 0;
            int sizeD = 0;
            int sizeE = 0;
            int sizeF = 0;
            int sizeG = 0;
            int sizeH = 0;
            int sizeI = 0;
            int sizeJ = 0;
            int sizeK = 0;
            Object unused = null;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/town/map/" + mapId));
            if (mapId == 1) {
                sizeA = 2989;
            } else if (mapId == 2) {
                sizeA = 3388;
            } else if (mapId == 3) {
                sizeA = 3539;
            } else if (mapId == 4) {
                sizeA = 3427;
            } else if (mapId == 5) {
                sizeA = 2371;
            } else if (mapId == 6) {
                sizeA = 3176;
            } else if (mapId == 7) {
                sizeA = 2916;
            } else if (mapId == 8) {
                sizeA = 2989;
            } else if (mapId == 9) {
                sizeA = 2945;
            } else if (mapId == 10) {
                sizeA = 2961;
            } else if (mapId == 11) {
                sizeA = 2915;
            } else if (mapId == 12) {
                sizeA = 3068;
            } else if (mapId == 13) {
                sizeA = 2974;
            } else if (mapId == 14) {
                sizeA = 3086;
            } else if (mapId == 15) {
                sizeA = 760;
            } else if (mapId == 16) {
                sizeA = 3060;
            } else if (mapId == 17) {
                sizeA = 3141;
            } else if (mapId == 18) {
                sizeA = 3032;
            } else if (mapId == 19) {
                sizeA = 3082;
            } else if (mapId == 20) {
                sizeA = 2650;
            } else if (mapId == 21) {
                sizeA = 2944;
            } else if (mapId == 22) {
                sizeA = 2650;
            } else if (mapId == 23) {
                sizeA = 3782;
            }
            // The resource is read in one call into a buffer of a size fixed per map; an id
            // outside 1 to 23 gives an empty buffer, so the first read fails.
            byte[] bs = new byte[sizeA];
            stream.read(bs);
            stream.close();
            ByteArrayInputStream stream1 = new ByteArrayInputStream(bs);
            DataInputStream stream2 = new DataInputStream(stream1);
            // The layout is a base tile short, then a count byte followed by that many tile frame
            // bytes. Five grids follow, each preceded by a width byte and a height byte and stored
            // row by row: terrain cells, overlay stacks, blocking map, objects and object sprite
            // rectangles, with the last two as shorts. Sizes are signed bytes, so each one is at
            // most 127.
            baseTileId = stream2.readShort();
            tileFrames = null;
            tileFrames = new byte[stream2.readByte()];
            for (int k = 0; k < tileFrames.length; k++) {
                tileFrames[k] = stream2.readByte();
            }
            Obstacle.frames2 = (byte[][]) null;
            byte readByte = stream2.readByte();
            byte readByte1 = stream2.readByte();
            // Rows come from the height byte and columns from the width byte; later code treats
            // frames2[0].length as the map width in tiles.
            Obstacle.frames2 = new byte[readByte1][readByte];
            for (int row = 0; row < readByte1; row++) {
                for (int col = 0; col < readByte; col++) {
                    Obstacle.frames2[row][col] = stream2.readByte();
                }
            }
            byte readByte2 = stream2.readByte();
            byte readByte3 = stream2.readByte();
            overlayTiles = (byte[][]) null;
            overlayTiles = new byte[readByte3][readByte];
            for (int row = 0; row < readByte3; row++) {
                for (int col = 0; col < readByte2; col++) {
                    overlayTiles[row][col] = stream2.readByte();
                }
            }
            byte readByte4 = stream2.readByte();
            byte readByte5 = stream2.readByte();
            Obstacle.maps = (byte[][]) null;
            Obstacle.maps = new byte[readByte5][readByte4];
            for (int row = 0; row < readByte5; row++) {
                for (int col = 0; col < readByte4; col++) {
                    Obstacle.maps[row][col] = stream2.readByte();
                }
            }
            objects = (short[][]) null;
            byte readByte6 = stream2.readByte();
            byte readByte7 = stream2.readByte();
            objects = new short[readByte7][readByte6];
            for (int row = 0; row < readByte7; row++) {
                for (int col = 0; col < readByte6; col++) {
                    objects[row][col] = stream2.readShort();
                }
            }
            objectSprites = (short[][]) null;
            byte readByte8 = stream2.readByte();
            byte readByte9 = stream2.readByte();
            objectSprites = new short[readByte9][readByte8];
            for (int row = 0; row < readByte9; row++) {
                for (int col = 0; col < readByte8; col++) {
                    objectSprites[row][col] = stream2.readShort();
                }
            }
            // map id -> tileset folder index
            switch (mapId) {
                case 1:
                    mapId = 0;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    mapId = 1;
                    break;
                case 6:
                    mapId = 2;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    mapId = 3;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    mapId = 4;
                    break;
                case 16:
                case 17:
                case 18:
                    mapId = 5;
                    break;
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    mapId = 6;
                    break;
            }
            // Terrain cells are 16 pixels square, so the pixel size is columns * 16 by rows * 16.
            mapPixelWidth = Obstacle.frames2[0].length * 16;
            mapPixelHeight = Obstacle.frames2.length * 16;
            // The diamond-grid extent is the cell at the map's bottom-right pixel corner; a 320 by
            // 256 map gives (10, 32).
            mapCellSize = toIsoCell(mapPixelWidth, mapPixelHeight);
            // Both thresholds go back to their defaults for each map.
            maxTileId = 64;
            minOverlayId = -64;
            // mapId now holds the folder number; maps 7 to 11, for example, use townDirs[3].
            tileImage = Image.createImage("/town/" + townDirs[mapId] + "m0.png");
            objectImage = Image.createImage("/town/" + townDirs[mapId] + "m1.png");
            // Both buffers are created once at view size and kept for later maps, so viewWidth and
            // viewHeight must be set before the first map loads.
            if (bufferImage == null) {
                bufferImage = Image.createImage(viewWidth, viewHeight);
                bufferGraphics = bufferImage.getGraphics();
            }
            if (halfBuffer == null) {
                halfBuffer = Image.createImage(viewWidth >> 1, viewHeight >> 1);
                halfGraphics = halfBuffer.getGraphics();
            }
        } catch (Exception ex) {
            System.out.println("ReadMapError: " + ex);
        }
    }

    /**
     * Clamps the camera to the map, redraws every visible tile into the back buffer and records
     * the camera as the buffer's position, so the next drawGround starts from a full picture. It
     * must run after loadMap.
     */
    public static void updateCamera() {
        try {
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > mapPixelWidth - viewWidth) {
                cameraX = (short) (mapPixelWidth - viewWidth);
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > mapPixelHeight - viewHeight) {
                cameraY = (short) (mapPixelHeight - viewHeight);
            }
            int unusedA = 0;
            int unusedB = 0;
            int endC;
            // The last column is clamped to the map but not rounded up, unlike in
            // computeVisibleRange.
            if ((cameraX + viewWidth) / 16 > Obstacle.frames2[0].length - 1) {
                endC = Obstacle.frames2[0].length - 1;
            } else {
                endC = (cameraX + viewWidth) / 16;
            }
            int endR;
            if ((cameraY + viewHeight) / 16 > Obstacle.frames2.length - 1) {
                endR = Obstacle.frames2.length - 1;
            } else {
                endR = (cameraY + viewHeight) / 16;
            }
            // Recorded before drawing, so drawGround later measures movement from this point.
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            drawTileRange(cameraX / 16, cameraY / 16, endC, endR);
        } catch (Exception ex) {
            System.out.println(" Buffer Init err:" + ex + " map_title=" + Obstacle.frames2[0].length);
        }
    }

    /**
     * Positive tiles draw frame tileFrames[tile] normally, negative tiles draw frame
     * tileFrames[-tile] mirrored, and zero draws nothing.
     */
    static void drawTile(Graphics graphics, int tile, int x, int y) {
        if (tile > 0) {
            drawTileFrame(graphics, x, y, 16, 16, tileFrames[tile], tileImage);
        } else if (tile < 0) {
            drawTileFrameAt(graphics, x, y, 16, 16, tileFrames[Math.abs(tile)], tileImage);
        }
    }

    /**
     * Works like drawTile on a given image, but frame numbers are one-based, so 1 is subtracted.
     */
    static void drawTileWithOffset(Graphics graphics, int tile, int x, int y, Image image) {
        if (tile > 0) {
            drawTileFrame(graphics, x, y, 16, 16, tileFrames[tile] - 1, image);
        } else if (tile < 0) {
            drawTileFrameAt(graphics, x, y, 16, 16, tileFrames[Math.abs(tile)] - 1, image);
        }
    }

    /**
     * Turns the camera rectangle into an inclusive tile range clamped to the map. With cameraX 20
     * and viewWidth 176, 196 / 16 is 12 with a remainder, so endCol becomes 13.
     */
    static void computeVisibleRange() {
        startCol = cameraX / 16;
        if (startCol < 0) {
            startCol = 0;
        }
        startRow = cameraY / 16;
        if (startRow < 0) {
            startRow = 0;
        }
        endCol = (cameraX + viewWidth) / 16;
        if ((cameraX + viewWidth) % 16 != 0) {
            endCol++;
        }
        if (endCol > Obstacle.frames2[0].length - 1) {
            endCol = Obstacle.frames2[0].length - 1;
        }
        endRow = (cameraY + viewHeight) / 16;
        if ((cameraY + viewHeight) % 16 != 0) {
            endRow++;
        }
        if (endRow > Obstacle.frames2.length - 1) {
            endRow = Obstacle.frames2.length - 1;
        }
    }

    /**
     * Quadrants are numbered 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right of the
     * screen. Each case copies its quadrant into halfBuffer, then draws it back into the back
     * buffer shifted by (x, y), so the buffer is never drawn onto itself.
     */
    static void drawBufferQuadrant(int quadrant, int x, int y) {
        switch (quadrant) {
            case 0:
                halfGraphics.drawImage(bufferImage, 0, 0, 20);
                bufferGraphics.drawImage(halfBuffer, x, y, 20);
                break;
            case 1:
                halfGraphics.drawImage(bufferImage, -(screenWidth >> 1), 0, 20);
                bufferGraphics.drawImage(halfBuffer, x + (screenWidth >> 1), y, 20);
                break;
            case 2:
                halfGraphics.drawImage(bufferImage, 0, -(screenHeight >> 1), 20);
                bufferGraphics.drawImage(halfBuffer, x, y + (screenHeight >> 1), 20);
                break;
            case 3:
                halfGraphics.drawImage(bufferImage, -(screenWidth >> 1), -(screenHeight >> 1), 20);
                bufferGraphics.drawImage(halfBuffer, x + (screenWidth >> 1), y + (screenHeight >> 1), 20);
                break;
        }
    }

    // Shifts the back buffer by the camera movement via the half-size buffer, then redraws the exposed tile strips.
    static void drawGround(Graphics graphics) {
        try {
            // The tile range must be known before the uncovered strips are patched below.
            computeVisibleRange();
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            int dx = 0;
            int dy = 0;
            int offX = 0;
            int offY = 0;
            // offX and offY are the old camera position minus the new one, so content moves right
            // when the camera moves left; both are 0 when the camera did not move.
            if (lastCameraX < cameraX) {
                offX = lastCameraX - cameraX;
            } else if (lastCameraX > cameraX) {
                offX = lastCameraX - cameraX;
            }
            if (lastCameraY < cameraY) {
                offY = lastCameraY - cameraY;
            } else if (lastCameraY > cameraY) {
                offY = lastCameraY - cameraY;
            }
            halfGraphics.setClip(0, 0, 176, 208);
            // The quadrant the content moves towards is copied first, so no quadrant is
            // overwritten before it has been read; moving right and down starts at 3 and ends with
            // 0.
            if (offX >= 0) {
                if (offY >= 0) {
                    drawBufferQuadrant(3, offX, offY);
                    drawBufferQuadrant(1, offX, offY);
                    drawBufferQuadrant(2, offX, offY);
                    drawBufferQuadrant(0, offX, offY);
                } else {
                    drawBufferQuadrant(1, offX, offY);
                    drawBufferQuadrant(3, offX, offY);
                    drawBufferQuadrant(0, offX, offY);
                    drawBufferQuadrant(2, offX, offY);
                }
            } else if (offY >= 0) {
                drawBufferQuadrant(2, offX, offY);
                drawBufferQuadrant(3, offX, offY);
                drawBufferQuadrant(0, offX, offY);
                drawBufferQuadrant(1, offX, offY);
            } else {
                drawBufferQuadrant(0, offX, offY);
                drawBufferQuadrant(1, offX, offY);
                drawBufferQuadrant(2, offX, offY);
                drawBufferQuadrant(3, offX, offY);
            }
            // Only the strips uncovered by the shift are redrawn; moving the camera from x 100 to
            // 104 with viewWidth 176 redraws the columns from 276 / 16 = 17 to endCol.
            if (lastCameraX < cameraX) {
                drawTileRange((lastCameraX + viewWidth) / 16, startRow, endCol, endRow);
            } else if (lastCameraX > cameraX) {
                drawTileRange(startCol, startRow, lastCameraX / 16, endRow);
            }
            if (lastCameraY < cameraY) {
                drawTileRange(startCol, (lastCameraY + viewHeight) / 16, endCol, endRow);
            } else if (lastCameraY > cameraY) {
                drawTileRange(startCol, startRow, endCol, lastCameraY / 16);
            }
            graphics.drawImage(bufferImage, 0, 0, 20);
            // Recording the camera here makes the next call shift only by the movement since this
            // frame.
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        } catch (Exception ex) {
            System.out.println(" draw ground err:" + ex);
        }
    }

    /**
     * For each cell in the inclusive range, draws the base tile into the back buffer and then the
     * cell's content. Values 1 to maxTileId draw a plain tile, -64 to -1 a mirrored tile, and -127
     * to minOverlayId - 1 the overlay stack at cell + 127 from entry 1 on. Other values leave only
     * the base tile; cell -100, for example, uses overlayTiles[27].
     */
    static void drawTileRange(int startX, int startY, int endX, int endY) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;
        for (int row = startY; row <= endY; row++) {
            int py = (row * 16) - cameraY;
            for (int col = startX; col <= endX; col++) {
                int px = (col * 16) - cameraX;
                byte cell = Obstacle.frames2[row][col];
                drawTileWithOffset(bufferGraphics, baseTileId, px, py, tileImage);
                if (cell != 0) {
                    if ((cell <= 0 || cell > maxTileId) && (cell < minOverlayId || cell >= 0)) {
                        if (cell >= -127 && cell < minOverlayId) {
                            for (int k = 1; k < overlayTiles[cell + 127].length; k++) {
                                drawTileWithOffset(bufferGraphics, overlayTiles[cell + 127][k], px, py, tileImage);
                            }
                        }
                    } else {
                        drawTileWithOffset(bufferGraphics, cell, px, py, tileImage);
                    }
                }
            }
        }
    }

    /**
     * Fills visibleObjects with each object whose left, right or middle footprint corner, turned
     * into pixels, lies in the camera rectangle widened by 10 pixels on the sides and top and 55
     * at the bottom. Returns how many were found.
     */
    public static int collectVisibleObjects() {
        int margin1 = 10;
        int margin2 = 55;
        int[] tmp = new int[2];
        int[] tmp1 = new int[2];
        int[] tmp2 = new int[2];
        int[] tmp3 = new int[6];
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            // Object column 2 is passed as the column and column 1 as the row.
            int[] cellPos = isoRect(objects[i][2], objects[i][1], objects[i][3], objects[i][4]);
            int[] p0 = isoToScreen(cellPos[0], cellPos[1]);
            int[] p1 = isoToScreen(cellPos[2], cellPos[3]);
            int[] p2 = isoToScreen(cellPos[4], cellPos[5]);
            // Each corner is tested at its own reference point: the left corner at +8 in y, the
            // right corner at +32 in x and +8 in y, and the middle corner at +16 in x.
            if ((p0[0] >= cameraX - margin1 && p0[0] <= cameraX + viewWidth + margin1 && p0[1] + 8 >= cameraY - margin1 && p0[1] + 8 <= cameraY + viewHeight + margin2) || ((p1[0] + 32 >= cameraX - margin1 && p1[0] + 32 <= cameraX + viewWidth + margin1 && p1[1] + 8 >= cameraY - margin1 && p1[1] + 8 <= cameraY + viewHeight + margin2) || (p2[0] + 16 >= cameraX - margin1 && p2[0] + 16 <= cameraX + viewWidth + margin1 && p2[1] >= cameraY - margin1 && p2[1] <= cameraY + viewHeight + margin2))) {
                visibleObjects[count] = i;
                count++;
            }
        }
        return count;
    }

    /**
     * True when the pixel (x, y) falls in diamond cell (tx, ty).
     */
    static boolean isAtTile(int x, int y, int tx, int ty) {
        int[] tile = toIsoCell(x, y);
        if (tile[0] == tx && tile[1] == ty) {
            return true;
        }
        return false;
    }

    /**
     * Searches the first before entries of visibleObjects backwards. For each object it takes the
     * y of whichever footprint corner, left or right, is nearer to x, and returns the first
     * position k whose y is at or below the point's y. Returns 999 when no entry qualifies.
     */
    public static int findObjectIndex(int before, int x, int y) {
        int[] tmp = new int[6];
        int unusedIdx = 0;
        int bestY = 0;
        int[] tmp1 = new int[2];
        int[] tmp2 = new int[2];
        for (int k = before - 1; k >= 0; k--) {
            int[] cellPos = isoRect(objects[visibleObjects[k]][2], objects[visibleObjects[k]][1], objects[visibleObjects[k]][3], objects[visibleObjects[k]][4]);
            int[] pA = isoToScreen(cellPos[0], cellPos[1]);
            int xA = pA[0];
            int yA = pA[1] + 8;
            int[] pB = isoToScreen(cellPos[2], cellPos[3]);
            int xB = pB[0] + 32;
            int yB = pB[1] + 8;
            if ((x - xA) * (x - xB) > 0) {
                if (Math.abs(x - xA) > Math.abs(x - xB)) {
                    bestY = yB;
                } else if (Math.abs(x - xA) <= Math.abs(x - xB)) {
                    bestY = yA;
                }
            } else if ((x - xA) * (x - xB) <= 0) {
                if (Math.abs(x - xA) > Math.abs(x - xB)) {
                    bestY = yB;
                } else if (Math.abs(x - xA) <= Math.abs(x - xB)) {
                    bestY = yA;
                }
            }
            // When both corners are equally far from x, the left corner's y is used.
            if (y <= bestY) {
                return k;
            }
        }
        return 999;
    }

    /**
     * Draws a visible object at its diamond position plus 16 pixels and its own offsets, minus the
     * camera. A positive sprite number n draws objectSprites[n - 1] normally; a negative one draws
     * the same rectangle mirrored.
     */
    public static void drawObject(Graphics graphics, int index) {
        int[] tmp = new int[2];
        int[] pos = isoToScreen(objects[visibleObjects[index]][2], objects[visibleObjects[index]][1]);
        int sx = (pos[0] + 16 + objects[visibleObjects[index]][5]) - cameraX;
        int sy = ((pos[1] + 16) + objects[visibleObjects[index]][6]) - cameraY;
        if (objects[visibleObjects[index]][0] > 0) {
            drawClippedImage(graphics, objectSprites[objects[visibleObjects[index]][0] - 1][0], objectSprites[objects[visibleObjects[index]][0] - 1][1], objectSprites[objects[visibleObjects[index]][0] - 1][2], objectSprites[objects[visibleObjects[index]][0] - 1][3], sx, sy, objectImage);
        } else {
            drawImageRegion(graphics, objectSprites[Math.abs(objects[visibleObjects[index]][0]) - 1][0], objectSprites[Math.abs(objects[visibleObjects[index]][0]) - 1][1], objectSprites[Math.abs(objects[visibleObjects[index]][0]) - 1][2], objectSprites[Math.abs(objects[visibleObjects[index]][0]) - 1][3], sx, sy, objectImage);
        }
    }

    /**
     * Returns the diamond cells of an object footprint as {leftX, top, rightX, bottom, midX,
     * midY}, counted back from its anchor cell. For col 5, row 10, w 2 and h 3, this gives top 9,
     * bottom 8, midY 7, leftX 4, rightX 6 and, since top is odd, midX 5.
     */
    public static int[] isoRect(int col, int row, int w, int h) {
        int[] result = new int[6];
        int top = row - (w - 1);
        int bottom = row - (h - 1);
        int midY = top - (h - 1);
        int leftX;
        int rightX;
        // Odd and even rows are offset by half a cell, so halving rounds differently for each
        // parity.
        if (row % 2 == 0) {
            leftX = col - (w / 2);
            rightX = col + ((h - 1) / 2);
        } else {
            leftX = col - ((w - 1) / 2);
            rightX = col + (h / 2);
        }
        int midX;
        if (top % 2 == 0) {
            midX = leftX + ((h - 1) / 2);
        } else {
            midX = leftX + (h / 2);
        }
        result[0] = leftX;
        result[1] = top;
        result[2] = rightX;
        result[3] = bottom;
        result[4] = midX;
        result[5] = midY;
        return result;
    }

    // Maps a pixel position to a cell of the 32x16 diamond grid.
    public static int[] toIsoCell(int x, int y) {
        int[] cell = new int[2];
        int cellW = 32;
        int cellH = 16;
        // The point first falls in a 32x16 rectangle whose centre diamond belongs to an odd row
        // and whose four corners belong to even rows.
        int localX = x % cellW;
        int localY = y % cellH;
        int cellX = x / cellW;
        int cellY = (y / cellH) * 2;
        int dx = localX - (cellW / 2);
        int dy = localY - (cellH / 2);
        // Inside the centre diamond: x 48, y 24 gives dx 0 and dy 0, so the cell is (1, 3).
        if (Math.abs(dx) + (Math.abs(dy) * 2) < cellW / 2) {
            cellX = x / cellW;
            cellY = ((y / cellH) * 2) + 1;
        } else if (dx < 0 && dy < 0) {
            cellX = x / cellW;
            cellY = (y / cellH) * 2;
        } else if (dx < 0 && dy > 0) {
            cellX = x / cellW;
            cellY += 2;
        } else if (dx > 0 && dy > 0) {
            cellX++;
            cellY += 2;
        } else if (dx > 0 && dy < 0) {
            cellX++;
            cellY = (y / cellH) * 2;
        }
        cell[0] = cellX;
        cell[1] = cellY;
        return cell;
    }

    /**
     * True when both cells are within the grid bounds and unblocked in Obstacle.maps, which is
     * indexed [y][x]. x may equal mapCellSize[0], while y must stay below mapCellSize[1].
     */
    public static boolean canMove(int x1, int y1, int x2, int y2) {
        if (x1 >= 0 && x1 <= mapCellSize[0] && y1 >= 0 && y1 <= mapCellSize[1] - 1 && x2 >= 0 && x2 <= mapCellSize[0] && y2 >= 0 && y2 <= mapCellSize[1] - 1 && Obstacle.maps[y1][x1] == 0 && Obstacle.maps[y2][x2] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the top-left pixel of the 32x16 box around a diamond cell, with even rows sitting
     * half a cell up and left; cell (1, 3) gives (32, 16) and cell (1, 2) gives (16, 8).
     */
    public static int[] isoToScreen(int col, int row) {
        int[] pos = new int[2];
        if (row % 2 == 0) {
            pos[0] = (col * 32) - 16;
            pos[1] = ((row / 2) * 16) - 8;
        } else {
            pos[0] = col * 32;
            pos[1] = ((row - 1) / 2) * 16;
        }
        return pos;
    }

    /**
     * True when the rectangle lies in the camera view widened by 24 pixels left and right and 32
     * below, with those limits clamped to the map; the top edge has no margin.
     */
    static boolean isInView(int x1, int y1, int x2, int y2) {
        int left = cameraX - 24;
        int right = (cameraX + screenWidth) + 24;
        int bottom = (cameraY + screenHeight) + 32;
        if (left < 0) {
            left = 0;
        }
        if (right > Obstacle.frames2[0].length << 4) {
            right = Obstacle.frames2[0].length << 4;
        }
        if (bottom > Obstacle.frames2.length << 4) {
            bottom = Obstacle.frames2.length << 4;
        }
        if (x1 >= left && y1 >= cameraY && x2 <= right && y2 <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Marks the tiles covered by the rectangle in visitedCells, clipped to the 11 by 13 window at
     * the camera's tile, so that drawOverlays redraws them. A rectangle not fully inside
     * isInView's bounds marks nothing.
     */
    static void markVisited(int x1, int y1, int x2, int y2) {
        if (isInView(x1, y1, x2, y2)) {
            int startX = cameraX / 16;
            int startY = cameraY / 16;
            int c1 = x1 / 16;
            int c2 = y1 / 16;
            int c3 = x2 / 16;
            int c4 = y2 / 16;
            if (c1 < startX) {
                c1 = startX;
            }
            if (c2 < startY) {
                c2 = startY;
            }
            // The window ends 10 columns and 12 rows after its start, matching the size of
            // visitedCells.
            if (c3 > startX + 10) {
                c3 = startX + 10;
            }
            if (c4 > startY + 12) {
                c4 = startY + 12;
            }
            int unusedA = 0;
            int unusedB = 0;
            for (int row = c2; row <= c4; row++) {
                for (int col = c1; col <= c3; col++) {
                    visitedCells[col - startX][row - startY] = true;
                }
            }
        }
    }

    /**
     * For each marked cell in the window, redraws the overlay stack from entry 2 on when its entry
     * 0 is 0, on top of whatever graphics already holds. The marks are not cleared here.
     */
    void drawOverlays(Graphics graphics) {
        int startX = cameraX / 16;
        int startY = cameraY / 16;
        for (int i = 0; i < visitedCells.length; i++) {
            for (int j2 = 0; j2 < visitedCells[i].length; j2++) {
                if (visitedCells[i][j2]) {
                    byte cell = Obstacle.frames2[j2 + startY][i + startX];
                    if (cell >= -127 && cell < minOverlayId && overlayTiles[cell + 127][0] == 0) {
                        int px = ((i + startX) * 16) - cameraX;
                        int py = ((j2 + startY) * 16) - cameraY;
                        for (int k = 2; k < overlayTiles[cell + 127].length; k++) {
                            drawTileWithOffset(graphics, overlayTiles[cell + 127][k], px, py, tileImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every map array, including the two held by Obstacle, and both tile sheets; a later
     * loadMap rebuilds them.
     */
    static void clearMapData() {
        Obstacle.frames2 = (byte[][]) null;
        overlayTiles = (byte[][]) null;
        objects = (short[][]) null;
        objectSprites = (short[][]) null;
        tileFrames = null;
        Obstacle.maps = (byte[][]) null;
        if (tileImage != null) {
            tileImage = null;
        }
        if (objectImage != null) {
            objectImage = null;
        }
    }

    /**
     * Starts a new thread on each call; status turns to 2 only when that thread's run returns, so
     * callers poll it.
     */
    public void startTask(int task) {
        this.task = task;
        new Thread(this).start();
    }

    /**
     * Sets status to 0, runs the work for task (other codes do nothing) and then sets status to 2.
     */
    public void run() {
        status = 0;
        switch (task) {
            case 2:
                game.loadStage(stage);
                break;
            case 5:
                game.loadPlayerData();
                break;
        }
        status = 2;
    }

    /**
     * Returns (dx, dy) as bytes, with signs chosen by direction. Direction 0 keeps both signs, 1
     * negates both, 2 negates y and 3 negates x; flip makes 0 and 1 swap results, as do 2 and 3.
     * Other directions give (0, 0); dir 2 with dx 3 and dy 5 gives (3, -5).
     */
    static byte[] getDirectionOffset(int dir, int dx, int dy, boolean flip) {
        int offY = 0;
        int offX = 0;
        byte[] result = new byte[2];
        switch (dir) {
            case 0:
                if (flip) {
                    offY = -dy;
                    offX = -dx;
                    break;
                } else {
                    offX = dx;
                    offY = dy;
                    break;
                }
            case 1:
                if (flip) {
                    offX = dx;
                    offY = dy;
                    break;
                } else {
                    offX = -dx;
                    offY = -dy;
                    break;
                }
            case 2:
                if (flip) {
                    offX = -dx;
                    offY = dy;
                    break;
                } else {
                    offX = dx;
                    offY = -dy;
                    break;
                }
            case 3:
                if (flip) {
                    offX = dx;
                    offY = -dy;
                    break;
                } else {
                    offX = -dx;
                    offY = dy;
                    break;
                }
        }
        result[0] = (byte) offX;
        result[1] = (byte) offY;
        return result;
    }

    /**
     * Loads res/<supplyNames[index]>.png into its slot once; later calls reuse that image.
     */
    static void loadSupplyImage(int index) {
        try {
            if (supplyImages[index] == null) {
                supplyImages[index] = Image.createImage(resourcePath(3, supplyNames[index]));
            }
        } catch (IOException ex) {
            System.out.println(" load supply err:" + ex);
        }
    }

    /**
     * Drops the effect image, the back buffer, the screen, flash and bullet images, and trap slot
     * 2; the half buffer and the other slots are left as they are.
     */
    static void clearAllImages() {
        attEffectImage = null;
        bufferImage = null;
        for (int i = 0; i < stateImages.length; i++) {
            stateImages[i] = null;
            flashImages[i] = null;
        }
        for (int i = 0; i < bulletImages.length; i++) {
            bulletImages[i] = null;
        }
        trapImages[2] = null;
        System.gc();
    }

    /**
     * Loads the main player sheet into slot 0. With useColorSwap, it is recoloured from palette
     * row 0 to row 1 and also handed to the player; a failed plain load leaves the slot unchanged
     * and prints nothing.
     */
    public static void loadImage(String path) {
        if (useColorSwap) {
            fromColors = Player.palette[0];
            toColors = Player.palette[1];
            playerImages[0] = loadColoredImage(path, fromColors, toColors, false);
            game.player.setImage(playerImages[0]);
        } else {
            try {
                playerImages[0] = Image.createImage(path);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Reads the whole resource, patches its palette with recolorPng and decodes it, returning null
     * on any error. The buffer size comes from available(), so the stream must report the full
     * length.
     */
    public static final Image loadColoredImage(String path, int[] fromPalette, int[] toPalette, boolean flag) {
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            byte[] bs = new byte[resourceAsStream.available()];
            resourceAsStream.read(bs);
            resourceAsStream.close();
            recolorPng(bs, fromPalette, toPalette, flag);
            return Image.createImage(bs, 0, bs.length);
        } catch (Exception ex) {
            System.out.println("getColoredImage error " + ex);
            return null;
        }
    }

    // Rewrites colours in the PNG PLTE chunk, then recomputes that chunk's CRC.
    static void recolorPng(byte[] bs, int[] fromPalette, int[] toPalette, boolean flag) {
        try {
            int start = 0;
            int crcState = -1;
            for (int i = 0; i < bs.length; i++) {
                // Finds the first occurrence of the PLTE type bytes; the four bytes before them
                // hold the chunk length.
                if (bs[i] == 80 && bs[i + 1] == 76 && bs[i + 2] == 84 && bs[i + 3] == 69) {
                    start = i;
                    break;
                }
            }
            // Big-endian length of the palette data; each entry takes 3 bytes, so 48 means 16
            // colours.
            int length = ((bs[start - 4] & 0xff) << 24) | ((bs[start - 3] & 0xff) << 16) | ((bs[start - 2] & 0xff) << 8) | (bs[start - 1] & 0xff);
            // Without flag, each from/to pair replaces every matching entry. Pairs run in order,
            // so a later pair can match a colour that an earlier pair wrote.
            if (!flag) {
                for (int k = 0; k < fromPalette.length; k++) {
                    for (int m = 0; m < length / 3; m++) {
                        int p = start + 4 + (m * 3);
                        int r = bs[p] & 0xff;
                        int g = bs[p + 1] & 0xff;
                        int b = bs[p + 2] & 0xff;
                        if (r == ((fromPalette[k] >> 16) & 0xff) && g == ((fromPalette[k] >> 8) & 0xff) && b == (fromPalette[k] & 0xff)) {
                            bs[p] = (byte) ((toPalette[k] >> 16) & 0xff);
                            bs[p + 1] = (byte) ((toPalette[k] >> 8) & 0xff);
                            bs[p + 2] = (byte) (toPalette[k] & 0xff);
                        }
                    }
                }
            } else {
                // With flag, every palette entry becomes toPalette[0].
                for (int k = 0; k < length / 3; k++) {
                    int p = start + 4 + (k * 3);
                    bs[p] = (byte) ((toPalette[0] >> 16) & 0xff);
                    bs[p + 1] = (byte) ((toPalette[0] >> 8) & 0xff);
                    bs[p + 2] = (byte) (toPalette[0] & 0xff);
                }
            }
            // The CRC covers the four type bytes and the data and is written big-endian right
            // after the data, as PNG requires, so the edited chunk still checks out when decoded.
            for (int k = start; k < start + length + 4; k++) {
                crcState = crcUpdate(bs[k], crcState);
            }
            // Starting at -1 and inverting at the end gives the standard CRC-32 value.
            int crc = ~crcState;
            bs[start + 4 + length] = (byte) (crc >> 24);
            bs[start + 4 + length + 1] = (byte) (crc >> 16);
            bs[start + 4 + length + 2] = (byte) (crc >> 8);
            bs[start + 4 + length + 3] = (byte) crc;
        } catch (Exception ex) {
            System.out.println("imgConvert error " + ex);
        }
    }

    // One byte step of the CRC-32 used by PNG chunks.
    static int crcUpdate(byte b, int crc) {
        // Processes one byte bit by bit with the reflected polynomial 0xedb88320, without a lookup
        // table.
        int value = crc ^ (b & 0xff);
        for (int bit = 0; bit < 8; bit++) {
            if ((value & 1) != 0) {
                value = (value >>> 1) ^ 0xedb88320;
            } else {
                value >>>= 1;
            }
        }
        return value;
    }
}
