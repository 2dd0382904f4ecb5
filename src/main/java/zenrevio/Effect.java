/*
 * Runs a single moving projectile effect. init takes its power from the game's data flags, gets a
 * per-tick offset from a direction step, and starts its animation for kind 0 or 1. chase is
 * then called each tick to move it by that offset and resolve hits, setting finished when it
 * leaves the screen or lands. When targeted is 0 it damages enemies through GameCanvas.hitEnemies;
 * otherwise it damages the player once it reaches a spot that canPlace rejects.
 */
package zenrevio;

public class Effect extends AnimatedSprite {

    /**
     * Per-tick movement in pixels, filled by loadOffset from a direction step; chase adds it to
     * look ahead and then to move.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Set by chase when the effect leaves the screen or lands a hit; init clears it so one
     * instance can be started again.
     */
    boolean finished;
    /**
     * Copied from game.dataFlags at the effect's type; used as enemy damage or as a percentage of
     * the player's health minus armor.
     */
    int power;
    int kind;
    /**
     * Zero means the effect hits enemies; any other value makes it hurt the player instead.
     */
    int targeted;

    /**
     * Passed unchanged to hitEnemies together with range.
     */
    int delay;
    int range;

    GameCanvas game;
    private final byte[] frameData = new byte[] {0, 0, 8, 8};
    static final byte[] spriteData = new byte[] { 0, 0, 37, 22, 37, 0, 35, 21, 72, 0, 33, 20, 105, 0,
        21, 20, 126, 0, 22, 20, -107, 0, 18, 19, -86, 0, 25, 23, -61, 0, 20, 19, 0, 22, 35, 21, 37, 21,
        37, 22, 74, 20, 33, 20, 107, 20, 31, 18, -117, 20, 31, 18, -86, 23, 24, 27, -61, 19, 21, 17, 0,
        43, 33, 34, 33, 43, 34, 32, 67, 43, 21, 29, 88, 40, 21, 17, 109, 40, 18, 17, 127, 38, 23, 19,
        -105, 38, 19, 18, -62, 36, 5, 11, -57, 37, 4, 15, -53, 36, 1, 18, -52, 36, 6, 8, 88, 57, 22, 18,
        110, 57, 18, 20, -127, 57, 24, 20, -103, 56, 23, 21, -80, 58, 23, 19, -39, 0, 20, 47 };
    static final byte[][] palette ={ { 1, 0, 0, 0}};
    static final byte[][] spriteTable ={ { -11, 2, 7}, { -12, 2, 8}, { -9, 2, 8}, { -10, 2, 8}, { 1, 2,
        5}, { 3, 6, 7}, { 2, 4, 6}, { 13, 8, 9}, { -1, 0, 5}, { -3, 2, 6}, { -2, 2, 4}, { -13, 2,
        7}, { 11, 0, 7}, { 12, 3, 7}, { 9, -1, 7}, { 10, -3, 7}, { 17, 2, -5}, { 18, 5, -6}, { 14, 4,
        -4}, { 6, 7, 0}, { -30, 9, 6}, { -29, 9, 6}, { -27, 9, 7}, { -31, 9, 8}, { -8, 12, 8}, { -21,
        9, 8}, { 31, 9, 8}, { 8, 9, 8}, { 21, 9, 8}, { 30, 7, 6}, { 29, 6, 6}, { 27, 9, 6}, { 16, 4,
        -7}, { 28, 13, 4}, { 7, 8, -2}, { 19, 9, 10}, { 15, 9, 10}, { 20, 11, 10}, { 22, 11, 9}, { 4,
        9, 7}, { 5, 9, 7}, { 26, 16, 19}, { 23, 17, 18}, { 24, 18, 16}, { 25, 19, 14}};
    final byte[][] paletteA = new byte[][] {
        {
            1, 1
        }
    };
    final byte[][] paletteB = new byte[][] {
        {
            1, 2, 3, 4
        },
        {
            5, 6, 7, 8
        },
        {
            9, 10, 11, 12
        },
        {
            13, 14, 15, 16
        }
    };
    final byte[][] paletteC = new byte[][] {
        {
            21, 22, 23
        },
        {
            24, 25, 26
        },
        {
            27, 28, 29
        },
        {
            30, 31, 32
        }
    };
    final byte[][] paletteD = new byte[][] {
        {
            36, 37, 38, 39, 40, 41
        }
    };

    final byte[][] frameIndex = new byte[][] {
        {
            8, 8, 0
        },
        {
            8, 8, 1
        }
    };
    final byte[][] frameSizes = new byte[][] {
        {
            17, 18, 19, 20
        },
        {
            33, 34, 35
        }
    };
    public Effect(GameCanvas game) {
        this.game = game;
    }

    public void init(int effectType, int variant, int originX, int originY, int targeted, int delay, int range) {
        finished = false;
        power = game.dataFlags[effectType];
        kind = effectType;
        loadOffset(variant);
        this.targeted = targeted;
        this.delay = delay;
        this.range = range;
        // Kinds other than 0 and 1 start no animation and keep only the fields set above.
        switch (kind) {
            case 0:
                init(originX, originY, frameIndex[effectType][0],
                        frameIndex[effectType][1], frameData, palette, paletteA[effectType], GameResources.effectImages[0], 0);
                break;
            case 1:
                // Starts 3 px to the left, and the animation sequence is picked by variant, the
                // same value that chose the movement direction.
                init(originX - 3, originY, 21, 21, GameResources.bulletRects, GameResources.bulletFrameTables[5], GameResources.bulletSequences[6][variant], GameResources.bulletImage, 0);
                break;
        }
    }

    // Moves one step; ends when off screen or when it hits its target
    public void chase() {
        // Tests where the next step would land, converted to screen space by subtracting the
        // camera, using a 10 by 9 box.
        if (!GameResources.isOnScreen(getX() - GameResources.cameraX + offsetX, getY() - GameResources.cameraY + offsetY, 10, 9)) {
            finished = true;
        } else {
            move(offsetX, offsetY);
            if (targeted == 0) {
                // Probes the spot just moved to, the one the screen test checked, with a 16 by 16
                // box; only a return of 1 ends the effect.
                if (game.hitEnemies(getX(), getY(), 16, 16, power, this.delay, this.range) == 1) {
                    finished = true;
                }
            } else {
                if (!game.canPlace(getX(), getY(), goldReward, expReward)) {
                    // Damage is power percent of maxHp minus armor, e.g. power 20, maxHp 300,
                    // armor 100 gives 20*200/100 = 40.
                    game.player.loseHealth(power * (game.player.maxHp - game.player.armor) / 100);
                    finished = true;
                }
            }
        }
    }

    void loadOffset(int effectIndex) {
        byte[] frameRow = GameResources.directionStep(effectIndex, 4, 2, true);
        this.offsetX = frameRow[0];
        this.offsetY = frameRow[1];
    }

}
