/*
 * Builds a map character from one row of configs, draws it through Actor, and each frame either
 * leaves it idle or, when patrolling, steps it forward while isFree reports the next position open
 * and turns it otherwise. load must run first: it fills kind, size, mode, delay and the patrol
 * flag, picks frame tables through tableFor, and sets up the attached effect unless the group is
 * negative. setPaused stops update from doing anything and routes its value to mode or dir
 * depending on the current scene.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Npc extends Actor {

    /**
     * load reads each row by position: [0] kind, [1] sprite-sheet and image index, [2] animation
     * index, [3] frame-table id passed to tableFor, [4] and [5] start coordinates, [6] mode, [7]
     * patrol flag where -1 means standing still, [9] delay, [10] group, [11] and [12] width and
     * height.
     */
    public static final short[][] configs = {
        {1, 1, 2, 1, 241, 215, 1, -1, -1, 10, -1, 16, 10},
        {2, 1, 3, 2, 348, 274, 2, -1, -1, 34, 1, 20, 10},
        {3, 1, 4, 3, 363, 336, 2, -1, -1, 7, -1, 20, 10},
        {4, 1, 5, 4, 156, 188, 1, -1, -1, 30, -1, 20, 10},
        {5, 1, 4, 4, 188, 104, 2, -1, -1, 24, -1, 20, 10},
        {6, 1, 6, 5, 487, 228, 2, -1, -1,  4, -1, 20, 10},
        {7, 1, 4, 3, 102, 229, 3, -1, -1, 27, -1, 20, 10},
        {8, 1, 3, 2, 182, 237, 0, -1, -1, 34,  1, 20, 10},
        {9, 1, 3, 2, 573, 147, 1, -1, -1, 35,  0, 20, 10},
        {10,1, 3, 2,  22, 249, 2, -1, -1, 36, -1, 20, 10},
        {11,1, 3, 2, 459,  95, 2, -1, -1, 34, -1, 20, 10}};
    public int kind;
    public int delay;
    private boolean patrolling;
    public boolean loaded;
    private boolean paused;
    int group;

    public Npc(GameCanvas canvas) {
        super(1, canvas);
        this.canvas = canvas;
    }
    /**
     * Ids 0 to 4 share the wall frames, 5 uses the door frames and 6 the effect frames; any other
     * id yields null, and load then skips init entirely.
     */
    private byte[][][] tableFor(int id) {
        byte[][][] tables = null;
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return GameView.wallFrames;
            case 5:
                return GameView.doorFrames;
            case 6:
                return GameView.effectFrames;
            default:
                return tables;
        }
    }

    /**
     * Any exception, such as an index past the end of a row, is caught and printed, and the Npc
     * is marked not loaded.
     */
    public void load(short[] config) {
        try {
            loaded = true;
            kind = config[0];
            group = config[10];
            width = config[11];
            height = config[12];
            mode = (byte) config[6];
            if (tableFor(config[3]) != null) {
                init(config[4], config[5], config[6],
                        GameView.spriteSheetData[config[1]],
                        GameView.animationData[config[2]],
                        tableFor(config[3]),
                        GameView.playerImages[config[1]]);
            }
            if (GameCanvas.scene == 0) {
                tier = (byte) config[13];
            }
            if (config[7] == -1) {
                patrolling = false;
            } else {
                patrolling = true;
            }
            delay = config[9];
            // A negative group ends loading here, so only rows with group 0 or more get the
            // effect, placed 2 to the right of and 40 above the start position.
            if (group < 0) {
                return;
            }
            Effect effect = this.effect;
            effect.init(config[4] + 2,
                    config[5] - 40,
                    16, 16, GameCanvas.spriteBytes, GameCanvas.spriteLabels, GameCanvas.npcOffsets[2], GameView.panelImages[0], 0);
        } catch (Exception ex) {
            System.out.println("load npc image error:" + ex);
            loaded = false;
        }
    }
    public void setPaused(boolean paused, int value) {
        this.paused = paused;
        // In scene 3 the value sets the mode; in every other scene it sets the facing direction.
        if (GameCanvas.scene == 3) {
            mode = (byte) value;
        } else {
            dir = (byte) value;
        }
    }
    public void update() {
        if (paused) {
            return;
        }
        super.updateBase();

        if (!patrolling) {
            return;
        }
        // Movement is decided only in phase 3: a free next position means a step, and a blocked
        // one calls turn with argument 1.
        if (phase == 3) {
            if (isFree()) {
                walk();
            } else {
                turn((byte) 1);
            }
        }
    }
    public void tick() {
        if (patrolling) {
            animate();

        }
    }
    void reset() {
        // Phase 1 is not one that update acts on, so a reset character does not move until its
        // phase becomes 3.
        frame = 0;
        phase = 1;
    }
    void render(Graphics g) {
        drawActor(g);
    }
    /**
     * 判断该 Npc 是否可以成功走到下一个位置
     *
     */
    public boolean isFree() {
        // The candidate position is the current one plus the hit offsets. Each test below returns
        // -1 for no contact, and the first test that fails rejects the step.
        int nx = posX + hitX;
        int ny = posY + hitY;
        if (!canvas.canPlace(posX, posY, width, height, dir, hitX, hitY)) {
            return false;
        }

        if (!canvas.inBounds(nx, ny, width, height)) {
            return false;
        }

        if (canvas.hitsWall(nx, ny, width, height) != -1) {
            return false;
        }
        if (canvas.hitsObstacle(nx, ny, width, height) != -1) {
            return false;
        }
        if (canvas.hitsBlock(nx, ny, width, height) != -1) {
            return false;
        }
        if (canvas.hitsPit(nx, ny, width, height) != -1) {
            return false;
        }
        return true;
    }
}
