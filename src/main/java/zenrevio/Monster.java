/*
 * A collectable map item that works in one of three modes: a chest placed from a chestSpawns row,
 * a heal orb sized from healRects, or a drop described by an effectTable row. Each mode fills the
 * inherited mapY, mapX, goldReward and expReward and passes them to init together with its rect,
 * part and sequence tables. overlaps treats goldReward as the box span along mapY and expReward as
 * the span along mapX. onHit depends on index from placeChest, because the static opened flags are
 * shared by every instance and track each chest row.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

/**
 * 可拾取的
 */
public class Monster extends AnimatedSprite {

    private static final byte[] chestRects = {0, 0, 28, 34, 28, 5, 36, 29};
    private static final byte[][] chestParts = {{1, 0, -14}, {2, -2, -12}};
    /**
     * Row 0 is the idle sequence that every chest and heal orb starts with; onHit switches to row
     * 1 for the collect animation.
     */
    private static final byte[][] sequences = {{1, 1, 1}, {1, 1, 2, 2}};
    private static final byte[] healRects = {0, 0, 15, 11, 30, 0, 15, 11};
    private static final byte[][] healParts = {{1, 0, 0, 0}, {2, 0, 0, 0}};
    private static final byte[][] dropRects = {{0, 0, 10, 10}, {0, 0, 14, 8}, {0, 0, 12, 13}, {0, 0, 15, 8}};
    private static final byte[][] dropParts = {{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}};
    private static final byte[][] dropSequences = {{1, 1, 1}};
    /**
     * Columns 0 and 1 become mapY and mapX, column 2 becomes goldReward, column 3 is halved into
     * expReward, and column 4 is the content kind onHit drops, where -1 means nothing.
     */
    public static final short[][] chestSpawns = {
        {323, 32, 28, 34, 0, 241}, {357, 48, 28, 34, 1, 242}, {386, 24, 28, 34, 0, 243},
        {450, 326, 28, 34, 1, 244}, {480, 317, 28, 34, -1, 245}, {108, 129, 28, 34, -1, 246},
        {164, 129, 28, 34, -1, 247}, {195, 140, 28, 34, 2, 248}, {560, 68, 28, 34, -1, 249},
        {591, 78, 28, 34, -1, 250}, {624, 91, 28, 34, 3, 251}, {256, 316, 28, 34, -1, 252},
        {298, 302, 28, 34, -1, 253}, {458, 316, 28, 34, 3, 254}, {498, 304, 28, 34, -1, 255},
        {172, 44, 28, 34, -1, 256}, {216, 28, 28, 34, 0, 257}, {340, 30, 28, 34, -1, 258},
        {128, 388, 28, 34, 3, 259}, {165, 402, 28, 34, -1, 260}, {203, 415, 28, 34, -1, 261},
        {343, 30, 28, 37, -1, 262}, {378, 47, 28, 34, 1, 263}, {273, 502, 28, 34, -1, 264},
        {300, 495, 28, 34, 1, 265}, {297, 516, 28, 34, -1, 266}, {180, 328, 28, 34, -1, 267},
        {208, 316, 28, 34, 3, 268}, {432, 126, 28, 34, -1, 269}, {74, 275, 28, 34, 3, 270},
        {114, 254, 28, 34, -1, 271}, {360, 502, 28, 34, -1, 272}, {389, 518, 28, 34, 0, 273},
        {372, 293, 28, 34, -1, 274}, {130, 159, 28, 34, 2, 275}, {169, 141, 28, 34, -1, 276},
        {204, 119, 28, 34, 1, 277}, {543, 214, 28, 34, -1, 278}, {571, 224, 28, 34, 3, 279},
        {601, 239, 28, 34, -1, 280}, {290, 391, 28, 34, 2, 281}, {409, 332, 28, 34, -1, 282},
        {53, 117, 28, 34, -1, 283}, {325, 516, 28, 34, 3, 284}, {356, 535, 28, 34, -1, 285},
        {452, 136, 28, 34, -1, 286}, {420, 118, 28, 34, 3, 287}, {21, 350, 28, 34, -1, 288},
        {21, 312, 28, 34, -1, 289}, {370, 319, 28, 34, 0, 290}, {68, 297, 28, 34, -1, 291},
        {476, 117, 28, 34, 3, 292}, {506, 133, 28, 34, -1, 293}, {532, 415, 28, 34, -1, 294},
        {567, 395, 28, 34, 3, 295}, {488, 187, 28, 34, -1, 296}, {520, 210, 28, 34, -1, 297},
        {564, 195, 28, 34, 3, 298}, {597, 382, 28, 34, -1, 299}};
    /**
     * spawnHealOrb() indexes this table directly, so its type must be 0 to 3.
     */
    static final byte[] healPercents = {30, 50, 80, 100};
    /**
     * Columns are goldReward, expReward, the image and rect selector, amount and form; for
     * example, row 4 gives a 10 by 10 box, amount 80 and form 3, which paint draws as a sprite.
     */
    public static final byte[][] effectTable = {
        {15, 8, 5, 0, 0},
        {9, 11, 3, 0, 1},
        {12, 13, 4, 0, 2},
        {10, 10, 2, 50, 3},
        {10, 10, 2, 80, 3},
        {10, 10, 2, 120, 3}};
    /**
     * One flag per chestSpawns row (61 rows), so each item drops its content only once, even after
     * placeChest() is called again.
     */
    static int[] opened = {
        //0         1          2          3          4          5          6          7          8          9
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0
    };
    /**
     * Row of chestSpawns set by placeChest; onHit also uses it as the key into opened.
     */
    int index;
    int kind;
    /**
     * Heal percentage for an orb, or the effectTable amount for a drop.
     */
    int amount;
    /**
     * Picks how paint draws the item; only spawnDrop sets it.
     */
    int form;
    boolean hidden;
    boolean healOrb;
    boolean active;
    GameCanvas game;

    public Monster(GameCanvas canvas) {
        game = canvas;
    }

    /**
     * The box is always 12 by 10; for example, type 2 sets amount to 80. active is cleared, while
     * spawnDrop sets it.
     */
    public void spawnHealOrb(int y, int x, int type) {
        kind = type;
        goldReward = 12;
        expReward = 10;
        amount = healPercents[type];
        healOrb = true;
        active = false;
        mapY = y;
        mapX = x;
        init(mapY, mapX, goldReward, expReward, healRects, healParts, sequences[0], GameEngine.supplyImages[1], 0);
    }
    /**
     * i must be 0 to 60. For example, row 0 places the chest at mapY 323 and mapX 32 with a 28 by
     * 17 box and kind 0.
     */
    public void placeChest(int i, int type) {
        index = i;
        kind = type;
        hidden = false;
        goldReward = chestSpawns[i][2];
        // The second box size is half the item height, e.g. 34 gives 17.
        expReward = chestSpawns[i][3] / 2;
        mapY = chestSpawns[i][0];
        mapX = chestSpawns[i][1];
        init(mapY, chestSpawns[i][1], goldReward, expReward, chestRects, chestParts,
                sequences[0], GameEngine.supplyImages[0], 0);
    }
    /**
     * index must have been set by placeChest, because opened is read at that row.
     */
    public void onHit() {
        // The collect animation plays every time, even when the item was already collected.
        setFrames(sequences[1], 1);
        if (opened[index] != 0) {
            return;
        }
        opened[index] = 1;
        if (kind != -1) {
            // The drop is offset (9, 5) from the item, and a kind of -1 means no drop.
            game.spawnSkillAt(mapY + 9, mapX + 5, kind);
        }
    }

    /**
     * type must be 0 to 5. For example, type 0 gives a 15 by 8 box, form 0, rect row 3 and
     * supplyImages[5].
     */
    public void spawnDrop(int y, int x, int type) {
        active = true;
        healOrb = false;
        goldReward = effectTable[type][0];
        expReward = effectTable[type][1];
        amount = effectTable[type][3];
        form = effectTable[type][4];
        mapY = y;
        mapX = x;
        // The frame table is indexed by column 2 minus 2, so column 2 must be 2 to 5; each row in
        // effectTable meets this.
        if (effectTable[type][2] != -1) {
            init(mapY, mapX, goldReward, expReward, dropRects[effectTable[type][2] - 2],
                    dropParts, dropSequences[0], GameEngine.supplyImages[effectTable[type][2]], 0);
        }
    }

    void paint(Graphics g) {
        // Forms 1 and 2 draw fixed tiles 34 and 35 from the state sheet instead of the sprite;
        // form 0 and form 3 use draw().
        switch (form) {
            case 1:
                GameEngine.huaI(g, GameEngine.worldToScreenX(mapY), GameEngine.worldToScreenY(mapX), 16, 16, 34, GameEngine.mmge[0]);
                break;
            case 2:
                GameEngine.huaI(g, GameEngine.worldToScreenX(mapY), GameEngine.worldToScreenY(mapX), 16, 16, 35, GameEngine.mmge[0]);
                break;
            default:
                draw(g);
                break;
        }

    }
    /**
     * 检测是否与目标区域重叠（碰撞检测）
     */
    final boolean overlaps(int testY, int testX, int testW, int testH) {
        // Edges that only touch count as overlap, because the tests use >= and <=.
        if (mapX + expReward >= testX && mapX <= testX + testH && mapY + goldReward >= testY && mapY <= testY + testW) {
            // goldReward spans mapY against testY to testY plus testW, and expReward spans mapX
            // against testX to testX plus testH; for example, an item at mapY 100 with goldReward
            // 10 meets testY 110, since 110 >= 110.
            return true;
        }
        return false;
    }
}
