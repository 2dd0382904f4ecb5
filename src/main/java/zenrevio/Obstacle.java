/*
 * Models map obstacles and spawn entries that reuse Effect animation. loadStage builds an obstacle
 * from a stageData row, spawn builds one from a spawnData row, hits tests a rectangle against the
 * obstacle's box with offsets chosen by type, and trigger moves it a few pixels in a direction.
 * When trigger finds another obstacle close by, every live obstacle on that obstacle's layer
 * restarts its path animation and seen records the layer. The moved obstacle then deactivates
 * itself and sets its type to -1.
 */
package zenrevio;

public class Obstacle extends Effect {

    /**
     * frameData, animData and pathData are indexed by type, so each must keep one entry per type
     * from 0 to 5. pathData[t][0] is the sequence that init and trigger replay, and pathData[5][1]
     * is the sequence trigger shows on the obstacle it finds.
     */
    private static final byte[][] frameData = {
        {0, 0, 16, 66, 16, 0, 16, 64, 32, 0, 14, 56, 46, 0, 16, 51, 46, 51, 11, 10},
        {0, 26, 11, 5, 11, 16, 11, 15, 22, 7, 14, 24, 36, 0, 16, 31, 52, 0, 16, 31},
        {0, 0, 32, 18},
        {0, 0, 39, 36, 39, 0, 39, 36},
        {0, 0, 24, 24},
        {0, 0, 28, 44, 0, 0, 32, 32}
    };
    private static final byte[][][] animData = {
        {{5, 0, 0, -1}, {4, -2, -41, -1}, {2, -2, -54, -1}, {1, -2, -56, -1}, {3, -2, -66, 5, 0, 0}},
        {{1, 0, 0, 0}, {2, 0, -10, 0}, {3, 0, -19, 0}, {4, 0, -26, 0}, {5, 0, -26, 0}},
        {{1, 0, 31}},
        {{1, 0, 0, 0}, {2, 0, 0, 0}},
        {{1, 0, 0, 0}},
        {{1, 0, 0, 0}, {2, 0, 17, 0}}
    };
    public static final byte[][][] pathData = {
        {{2, 2, 2, 3, 3, 3, 4, 4, 4}, {5, 4, 3, 2}},
        {{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1}, {5, 4, 3, 2}},
        {{1}},
        {{1, 2}},
        {{1, 1}},
        {{1, 1}, {2, 2}}
    };
    /**
     * loadStage reads each row as: [0] type, [1] y, [2] x, [3] and [4] the values stored in
     * goldValue and expValue, which hits uses as extents, [5] layer plus one for type 5, and [6]
     * layer plus one for types other than 4 and 5. Type 4 rows leave layer unchanged.
     */
    public static short[][] stageData = {
        //type:0
        {0, 166, 287, 15, 20, 287, 1},
        {0, 182, 296, 15, 20, 296, 1},
        {0, 197, 307, 15, 20, 307, 1},

        {0, 358, 313, 15, 20, 313, 2},
        {0, 375, 322, 15, 20, 322, 2},
        {0, 391, 334, 15, 20, 334, 2},

        //type:1
        {1, 248, 454, 12, 6, 454, -1},
        {1, 232, 464, 12, 6, 464, -1},
        {1, 215, 476, 12, 6, 476, -1},
        {1, 200, 487, 12, 6, 487, -1},
        {1, 184, 499, 12, 6, 499, -1},
        {1, 167, 509, 12, 6, 509, -1},

        //type:0
        {0,  62, 231, 15, 20,   0, -1},
        {0, 342, 354, 15, 20,   0,  4},
        {0, 534, 264, 15, 20,   0,  4},
        {0, 358, 324, 15, 20,   0,  5},
        {0, 267, 486, 15, 20,   0,  5},
        {0, 141, 302, 15, 20,   0, -1},
        {0, 111, 317, 15, 20,   0, -1},
        {0,  85, 336, 15, 20,   0, -1},
        {0,  69, 383, 15, 20,   0, -1},
        {0, 103, 402, 15, 20,   0, -1},
        {0, 141, 402, 15, 20,   0, -1},
        {0, 577, 333, 15, 20,   0,  3},
        {0, 603, 347, 15, 20,   0,  3},
        {0, 633, 366, 15, 20,   0,  3},
        {1, 200, 235, 12, 6, 235, -1},
        {1, 278, 275, 12, 6, 275, -1},
        {1, 354, 317, 12, 6, 317, -1},
        {1, 340, 360, 12, 6, 395, -1},
        {0,  72, 297, 15, 20,   0,  6},
        {0, 105, 297, 15, 20,   0,  6},
        {0, 138, 297, 15, 20,   0,  6},
        {0, 171, 297, 15, 20,   0,  6},
        //type:0
        {0, 573, 304, 15, 20,   0, -1},
        {0, 544, 321, 15, 20,   0, -1},
        {0, 518, 337, 15, 20,   0, -1},
        {0, 456, 362, 15, 20,   0, -1},
        {0, 425, 378, 15, 20,   0, -1},
        {0, 396, 395, 15, 20,   0, -1},
        //type:4
        {4, 128, 304, 12, 12, -1, 1},
        {4, 113, 575, 12, 12, -1, 2},
        {4, 473, 124, 12, 12, -1, 3},
        {4, 403,  69, 12, 12, -1, 4},
        {4, 196, 490, 12, 12, -1, 5},
        {4, 324, 342, 12, 12, -1, 6},
        {5, 338, 288, 10, 10,  1,  1},
        {5, 255, 457, 10, 10,  2,  2},
        {5, 689, 276, 10, 10,  3,  3},
        {5, 526,  51, 10, 10,  4,  4},
        {5,  23, 486, 10, 10,  5,  5},
        {5,  13, 493, 10, 10,  6,  6},
    };
    /**
     * Holds one flag per layer, which trigger sets to 1 when that layer's obstacles restart. It is
     * indexed directly by layer, so layers must stay within 0 to 5.
     */
    static byte[] seen = new byte[6];
    int type;
    int stage;
    int layer;
    int index;
    boolean placed;

    static byte[][] frames2;
    static byte[][] maps;

    /**
     * spawn reads [0] as y, [1] as x and [2] as stage; the other columns are not read here. The
     * last three rows are longer, and indexes 46 and up select the larger frames.
     */
    public static short[][] spawnData = {
        {0, 290, 0, 0, -1, 2, 640, 160},
        {690, 380, 0, 0, 2, 7, 215, 35},
        {165, 5, 0, 0, 1, 12, 640, 440},
        {685, 140, 0, 0, -1, 1, 27, 306},
        {0, 240, 0, 0, -1, 3, 404, 76},
        {440, 45, 0, 0, -1, 2, 22, 280},
        {0, 400, 0, 0, -1, 4, 420, 203},
        {0, 16, 0, 0, -1, 5, 404, 140},
        {445, 160, 0, 0, -1, 3, 42, 430},
        {220, 660, 0, 0, -1, 6, 174, 116},
        {440, 96, 0, 0, -1, 3, 30, 55},
        {115, 58, 0, 0, 0, 4, 184, 670},
        {135, 45, 0, 0, 0, 4, 184, 670},
        {185, 0, 0, 0, -1, 1, 667, 406},
        {116, 425, 0, 0, -1, 8, 30, 110},
        {0, 60, 0, 0, -1, 7, 94, 433},
        {130, 660, 0, 0, -1, 9, 654, 230},
        {690, 176, 0, 0, -1, 8, 194, 670},
        {0, 155, 0, 0, -1, 10, 626, 445},
        {650, 420, 0, 0, -1, 9, 31, 200},
        {0, 160, 0, 0,  3, -2, 495, 35},
        {510, 0, 0, 0, -1, 10, 29, 185},
        {660, 420, 0, 0, -1, 1, 192, 47},
        {695, 470, 0, 0, -1, 1, 210, 40},
        {0, 320, 0, 0, -1, 13, 331, 620},
        {345, 600, 0, 0, -1, 12, 28, 353},
        {440, 32, 0, 0, -1, 14, 260, 440},
        {230, 420, 0, 0, -1, 13, 395, 80},
        {640, 170, 0, 0,  4, 15, 27, 48},
        {656, 20, 0, 0,  5, 16, 290, 425},
        {0, 10, 0, 0, -1, 14, 614, 185},
        {235, 425, 0, 0, -1, 14, 622, 71},
        {0, 208, 0, 0, -1, 17, 420, 580},
        {450, 580, 0, 0, -1, 16, 23, 249},
        {0, 250, 0, 0, -1, 18, 580, 440},
        {620, 430, 0, 0, -1, 17, 27, 283},
        {685, 80, 0, 0, -1, 19, 400, 434},
        {338, 425, 0, 0, -1, 18, 654, 150},
        {180, 0, 0, 0, -1, 20, 170, 555},
        {0, 230, 0, 0, -1, 23, 188, 170},
        {200, 555, 0, 0, -1, 19, 243, 56},
        {440, 160, 0, 0,  6, 21, 24, 310},
        {0, 256, 0, 0, -1, 20, 390, 160},
        {682, 108, 0, 0, -1, -3, 38, 425},
        {0, 400, 0, 0, -1, 21, 604, 120},
        {220, 146, 0, 0, -1, 19, 50, 256},
        {407, 69, 0, 1, -1, 10, 302, 188, 23, 74, 165},
        {132, 123, 0, 1, -1, 10, 302, 188, 1, 391, 104},
        {322, 188, 0, 1, -1, 1, 391, 104, 23, 74, 165}
    };

    public Obstacle(int type) {
        this.type = type;
    }
    void loadStage(int i) {
        type = stageData[i][0];
        index = i;
        // Example: the row {0, 166, 287, 15, 20, 287, 1} gives layer 0, posY 166 and posX 267,
        // because type 0 shifts x left by 20; init still receives the unshifted 287.
        if (type != 4) {
            if (type == 5) {
                layer = stageData[i][5] - 1;
            } else {
                layer = stageData[i][6] - 1;
            }
        }
        GameView.loadTrapImage(type);
        posY = stageData[i][1];
        if (type == 0) {
            posX = stageData[i][2] - 20;
        } else {
            posX = stageData[i][2];
        }
        goldValue = stageData[i][3];
        expValue = stageData[i][4];
        init(posY, stageData[i][2], goldValue, expValue, frameData[type],
                animData[type], pathData[type][0], GameView.trapImages[type], 0);
    }

    /**
     * 检测该障碍的碰撞区域是否与目标区域重叠
     */
    final boolean hits(int testY, int testX, int testH, int testW) {
        // Any gap on one axis means no overlap. The parameter order is y, x, height, width. Types
        // 0 and 1 use the position directly; type 4 uses the origin shifted by 10 and 9, comparing
        // origin Y with testX and origin X with testY; type 5 uses the position shifted by 30 and
        // 9. Any other type reports an overlap.
        switch (type) {
            case 0:
            case 1:
                if (posX + getExp() < testX || posX > testX + testW || posY + getGold() < testY || posY > testY + testH) {
                    return false;
                }
                break;
            case 4:
                if (getOriginY() + 10 + getExp() < testX
                        || getOriginY() + 10 > testX + testW
                        || getOriginX() + 9 + getGold() < testY
                        || getOriginX() + 9 > testY + testH) {
                    return false;
                }
                break;
            case 5:
                if (posX + getExp() + 30 < testX
                        || posX + 30 > testX + testW
                        || posY + getGold() + 9 < testY
                        || posY + 9 > testY + testH) {
                    return false;
                }
                break;
        }
        return true;
    }
    public void spawn(int id) {
        type = id;
        // An id of -1 leaves the obstacle with type -1, which the layer scan in trigger skips.
        if (type == -1) {
            return;
        }
        stage = spawnData[type][2];
        placed = true;
        posY = spawnData[type][0];
        posX = spawnData[type][1];
        goldValue = 9;
        expValue = 8;
        // Ids below 46 get the type-2 frames with extents 9 and 8. Ids 46 and up, the three longer
        // rows, get the type-3 frames with extents 39 and 36.
        if (id < 46) {
            init(posY, posX, goldValue, expValue, frameData[2], animData[2], pathData[2][0], GameView.trapImages[2], 0);
        } else {
            goldValue = 39;
            expValue = 36;
            init(posY, posX, goldValue, expValue, frameData[3], animData[3], pathData[3][0], GameView.trapImages[3], 0);
        }
    }
    /**
     * 向指定方向推动该障碍；若碰到另一个障碍，则切换与其同层的障碍，并移除自身
     *
     * @param direction
     */
    public void trigger(int direction) {
        try {
            // Example: direction 2 gives offsets (-4, 2), so the target is the origin with 4 taken
            // from x and 2 added to y.
            byte[] spawnOffsets = offsets((byte) direction, 4, 2);

            int targetX = getOriginX() + spawnOffsets[0];
            int targetY = getOriginY() + spawnOffsets[1];

            // All three checks use the position before any move. The neighbour search widens the
            // box by 20 on both extents, so it finds an obstacle that is close by as well as one
            // that overlaps.
            boolean isAreaFree = GameCanvas.getView().canPlace(targetX, targetY, getGold(), getExp(), direction, 4, 2);
            int blockIndex = GameCanvas.getView().hitsBlock(targetX, targetY, getGold(), getExp());
            int obstacleIndex = GameCanvas.getView().findObstacle(getOriginX(), getOriginY(), getGold() + 20, getExp() + 20);

            // The found obstacle shows the pathData[5][1] sequence. Then each live obstacle on its
            // layer whose index is below 46 restarts its own path in mode 1, and that layer is
            // marked in seen.
            if (obstacleIndex != -1) {
                GameCanvas.getView().obstacles[obstacleIndex].setSequenceImage(pathData[5][1], 0, GameView.trapImages[4]);
                for (int i = 0; i < GameCanvas.getView().obstacles.length; i++) {
                    if (GameCanvas.getView().obstacles[i].type != -1 && GameCanvas.getView().obstacles[i].layer == GameCanvas.getView().obstacles[obstacleIndex].layer && GameCanvas.getView().obstacles[i].index < 46) {
                        GameCanvas.getView().obstacles[i].setSequence(pathData[GameCanvas.getView().obstacles[i].type][0], 1);
                        seen[(byte) GameCanvas.getView().obstacles[i].layer] = 1;
                    }

                }
                // This obstacle removes itself, but the move below still runs if the target was
                // free.
                setActive(false);
                type = -1;
            }
            // The move happens only when canPlace allows the target and no block lies there;
            // otherwise the obstacle stays where it is.
            if (!isAreaFree || blockIndex != -1) {
                return;
            }
            move(spawnOffsets[0], spawnOffsets[1]);
        } catch (Exception ex) {
            // Any exception ends the push after its message is printed.
            System.out.println("  obstacle err : " + ex);
        }
    }
    /**
     * Maps direction 0 to 3 onto signed offsets: 0 gives (-h, -v), 1 gives (h, v), 2 gives (-h, v)
     * and 3 gives (h, -v). Any other direction leaves both zero. The values are cast to byte, so
     * spacings above 127 wrap.
     */
    byte[] offsets(byte direction, int horizontalSpacing, int verticalSpacing) {
        byte[] navainOffsets = new byte[2];
        switch (direction) {
            case 0: {
                navainOffsets[0] = (byte) (-horizontalSpacing);
                navainOffsets[1] = (byte) (-verticalSpacing);
                break;
            }
            case 1: {
                navainOffsets[0] = (byte) (horizontalSpacing);
                navainOffsets[1] = (byte) (verticalSpacing);
                break;
            }
            case 2: {
                navainOffsets[0] = (byte) (-horizontalSpacing);
                navainOffsets[1] = (byte) (verticalSpacing);
                break;
            }
            case 3: {
                navainOffsets[0] = (byte) (horizontalSpacing);
                navainOffsets[1] = (byte) (-verticalSpacing);
                break;
            }
        }

        return navainOffsets;
    }
}
