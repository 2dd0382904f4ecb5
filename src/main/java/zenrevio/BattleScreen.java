/*
 * Holds the player character's stats, equipment, bag and per-tick behaviour, and runs on top of
 * GameScreen's position, facing and animation fields. The canvas calls updateState every tick. It
 * first checks for hazard damage, then dispatches on sceneMode: walking (3) probes the tile ahead
 * through interact, attack modes (5, 10, 11, 12) call performAttack when subState is 1, and mode 7
 * shows the ending. handleKey turns held keys into direction and action, and the 5 and star keys
 * into attack choices. Stat changes go through gainExperience, takeDamage, healHp and modifyStat.
 * quickSlots, usedSlots and switches are static, so every instance shares them.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends GameScreen {

    /**
     * Used for all world lookups (monsters, NPCs, items, triggers) and for phase and mode
     * switches.
     */
    GameCanvas canvas;
    /**
     * Counts walking ticks in mode 3. handleKey zeroes it when a non-direction key is held, and
     * updateState recomputes the probe offset from the seventh tick onward.
     */
    int stepCounter;
    /**
     * Climbs by one per tick in mode 1 until it reaches idleLimit. Each walking tick in mode 3
     * resets it to 0.
     */
    int idleTicks;
    int idleLimit;
    int gold;
    int xpGained;
    String name;
    int level;
    /**
     * Set to 400 by resetStats. gainExperience recomputes it as 400 times the new level.
     */
    int xpToNextLevel;
    int defense;
    int hp;
    int maxHp;
    int baseHp;
    int mp;
    int maxMp;
    int baseMp;
    int attack;
    /**
     * handleKey turns this into action when key 53 is pressed. It is 5 for a normal attack, 12
     * while a magic item is toggled on, and 9 after performAttack meets an item of kind 1.
     */
    int attackMode;
    /**
     * Row into GameCanvas.stageTable and usedSlots. interact derives it from a trigger's negative
     * stage value. In phase 0, performAttack checks it against 0.
     */
    int enemyIndex;
    boolean showLevelUp;
    int levelUpTimer;
    /**
     * Item ids by slot, where -1 marks an empty slot. Slot 0 is the weapon, read for attack and
     * kind, and slot 3 is the magic item read by performAttack, getRange and the star key.
     */
    byte[] equipped;
    /**
     * 28 rows of 6 ints. A row is free when column 0 is -1. addToBag and removeFromBag touch
     * columns 0 to 3 only.
     */
    int[][] bag;
    /**
     * Indexed by stageTable column 1. A value of 2 lets a stage-type-2 trigger enter its stage.
     */
    byte[] flags;
    static byte[] switches;
    /**
     * Maps a direction to its reverse (0 and 1, 2 and 3), matching the key pairs 2/8 and 4/6 in
     * handleKey.
     */
    final byte[] oppositeDir;
    /**
     * Three rows of (item id, icon). A row is free when its id is -1. Static, so it survives
     * between screens.
     */
    public static byte[][] quickSlots;
    /**
     * One flag per stage row. It is set to 1 once enterStage has run for that index, so types 1
     * and 2 enter their stage just once.
     */
    static byte[] usedSlots;
    static byte[][] defaultBag;
    static int[][] colorTable;

    /**
     * Builds a fresh player with weapon 40 equipped, slots 1 to 4 empty and all 28 bag rows either
     * free or holding the defaults.
     */
    public BattleScreen(GameCanvas canvas) {
        super(0, canvas);
        this.idleLimit = 70;
        this.equipped = new byte[]{40, -1, -1, -1, -1};
        // Six columns per row, of which the bag methods use the first four.
        this.bag = new int[28][6];
        this.flags = new byte[13];
        this.oppositeDir = new byte[]{1, 0, 3, 2};
        this.canvas = canvas;
        // Rows from 2 onward are marked free with -1. Rows 0 and 1 are then filled from
        // defaultBag, which sets only their first four columns.
        for (int row = 2; row < this.bag.length; ++row) {
            for (int col = 0; col < this.bag[row].length; ++col) {
                this.bag[row][col] = -1;
            }
        }
        this.resetBag();
    }

    /**
     * Copies defaultBag over the first two rows, columns 0 to 3. Other rows and columns are left
     * as they are, so this does not empty items already in the bag.
     */
    void resetBag() {
        for (int row = 0; row < BattleScreen.defaultBag.length; ++row) {
            for (int col = 0; col < BattleScreen.defaultBag[row].length; ++col) {
                this.bag[row][col] = BattleScreen.defaultBag[row][col];
            }
        }
    }

    /**
     * Places the actor with the clips and frames of sprite 1, then loads stats from the arguments.
     * Attack is bonusAttack plus column 6 of the equipped weapon's item row. For example, a bonus
     * of 10 and a column value of 25 give 35.
     */
    public void startStage(String name, int x, int y, int startDir, int startLevel, int startHp, int startDefense, int bonusAttack, int unusedA, int unusedB, int unusedC, int startMp, int startGold) {
        int spriteIndex = getSpriteIndex((byte) 1);
        setup(x, y, startDir, GameEngine.spriteClips[spriteIndex], GameEngine.frameParts[spriteIndex], GameEngine.actorFrames, GameEngine.pmmge[0]);
        this.name = name;
        level = startLevel;
        hp = startHp;
        maxHp = maxHp;
        baseHp = baseHp;
        defense = startDefense;
        mp = startMp;
        maxMp = maxMp;
        baseMp = baseMp;
        gold = startGold;
        attack = bonusAttack + GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[0])][6];
        // Stops the effects animation so a new stage starts with nothing playing.
        super.effects.setPlaying(false);
        frame = 0;
        direction = (byte) startDir;
        // This 20x20 size is the box that interact passes to hitMonsters when probing ahead.
        width = 20;
        height = 20;
    }

    /**
     * Sets the quick slots to ids 0, 1, 0 with icons 1, 2, 1, and resets experience, the hp and mp
     * maxima, the weapon and the attack mode. hp, mp, level and gold are left as they were.
     */
    void resetStats() {
        quickSlots[0][0] = 0;
        BattleScreen.quickSlots[0][1] = 1;
        BattleScreen.quickSlots[1][0] = 1;
        BattleScreen.quickSlots[1][1] = 2;
        BattleScreen.quickSlots[2][0] = 0;
        BattleScreen.quickSlots[2][1] = 1;
        xpGained = 0;
        xpToNextLevel = 400;
        maxHp = 500;
        baseHp = 500;
        maxMp = 50;
        baseMp = 50;
        this.equipped[0] = 40;
        attackMode = 5;
        action = 1;
    }

    /**
     * Picks the attack's kind, damage and two effect values, builds a hit box for the current
     * sceneMode, then applies damage. In phase 0, item 65 sets the kind, and the enemy index picks
     * item 65 with damage 5 or item 30 with damage 50. Otherwise the weapon sets the kind and the
     * slot 3 magic item supplies damage from column 10. With no magic item, all three stay 0.
     */
    void performAttack() {
        short damage = 0;
        short effectA = 0;
        short effectB = 0;
        int kind;
        if (GameCanvas.phase == 0) {
            kind = GameEngine.itemTable[GameEngine.findItemIndex(65)][1] - 1;
            if (this.enemyIndex == 0) {
                effectA = GameEngine.itemTable[GameEngine.findItemIndex(65)][13];
                effectB = GameEngine.itemTable[GameEngine.findItemIndex(65)][14];
                damage = 5;
            } else {
                effectA = GameEngine.itemTable[GameEngine.findItemIndex(30)][13];
                effectB = GameEngine.itemTable[GameEngine.findItemIndex(30)][14];
                damage = 50;
            }
        } else {
            kind = GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[0])][1] - 1;
            if (this.equipped[3] != -1) {
                effectA = GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][13];
                effectB = GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][14];
                damage = GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][10];
            }
        }
        // An item whose column 1 is 2 gives kind 1. In that case no hit is made and the attack
        // switches to mode 9.
        if (kind == 1) {
            attackMode = 9;
        } else {
            // Default box used when sceneMode is none of 5, 10, 11 or 12.
            int rectX = 0;
            int rectY = 0;
            int rectW = 35;
            int rectH = 21;
            final byte attackDir = facing;
            switch (sceneMode) {
                case 5:
                {
                    // Only mode 5 derives the box from facing. Modes 10, 11 and 12 use a fixed
                    // 240x320 area around the player.
                    int[] rect = this.computeRect(facing, getCenterX(), getCenterY(), 40, 30, false);
                    rectX = rect[0];
                    rectY = rect[1];
                    rectW = rect[2];
                    rectH = rect[3];
                    break;
                }
                case 10:
                case 11:
                case 12:
                {
                    rectX = posX - 64;
                    rectY = posY - 48 - 30;
                    rectW = 240;
                    rectH = 320;
                    break;
                }
            }
            // Plays the hit reaction on one monster inside the box. Damage is applied separately
            // below.
            final int monsterIndex = canvas.findMonsterAt(rectX, rectY, rectW, rectH);
            if (monsterIndex != -1) {
                GameCanvas.monsterPool[monsterIndex].onHit();
            }
            switch (sceneMode) {
                case 5:
                {
                    // Clears magicReady, which handleKey's star key may have set.
                    magicReady = false;
                    final int attackValue = getAttack();
                    // A result of 1 from the melee hit regains 1 mp up to maxMp. For example, 49
                    // of 50 becomes 50, and 50 stays 50.
                    if (canvas.hitMonsters(rectX, rectY, rectW, rectH, attackValue, 0, 0) == 1) {
                        if (mp < maxMp) {
                            ++mp;
                        }
                        break;
                    }
                    // If nothing is hit, two more zero-damage probes follow, from posX/posY rather
                    // than the centre. The first is 56 by 60 in the attack direction and the
                    // second is 40 by 60 with the last flag set. Both reuse the width and height
                    // of the first box.
                    final byte savedDirection = facing;
                    final int[] rectA = this.computeRect(attackDir, posX, posY, 56, 60, false);
                    final int rectAX = rectA[0];
                    final int rectAY = rectA[1];
                    if (canvas.hitMonsters(rectAX, rectAY, rectW, rectH, 0, 0, 0) == 1) {
                        break;
                    }
                    final int[] rectB = this.computeRect(savedDirection, posX, posY, 40, 60, true);
                    final int rectBX = rectB[0];
                    final int rectBY = rectB[1];
                    if (canvas.hitMonsters(rectBX, rectBY, rectW, rectH, 0, 0, 0) == 1) {
                        // The second probe's hit turns direction to the opposite of the direction
                        // captured at the start.
                        this.direction = this.oppositeDir[attackDir];
                        break;
                    }
                    break;
                }
                case 10:
                case 11:
                {
                    // Modes 10 and 11 deal attack plus level plus 20. For example, attack 35 at
                    // level 3 gives 58.
                    final int damageWithBonus = this.getDamageWithBonus(20);
                    canvas.hitMonsters(rectX, rectY, rectW, rectH, damageWithBonus, 0, 0);
                    break;
                }
                case 12:
                {
                    // Mode 12 deals the magic item's damage and effect values picked at the top of
                    // the method.
                    canvas.hitMonsters(rectX, rectY, rectW, rectH, damage, effectA, effectB);
                    break;
                }
            }
        }
    }

    void showGameOver() {
        // Hands control to ending 6, the game-over screen.
        this.canvas.showEnding((byte) 6);
    }

    /**
     * Base damage is 80 for hazard 0 and 50 for hazard 1, scaled by (100 - defense) percent, and
     * takeDamage then subtracts defense again. With defense 10, hazard 0 gives 80*90/100 = 72,
     * then 72 - 10 = 62 hp lost. Any hazard value other than 0 or 1 indexes past the array.
     */
    public void applyHazardDamage(int hazard) {
        takeDamage(new byte[]{80, 50}[hazard] * (100 - this.canvas.battleScreen.defense) / 100);
    }

    /**
     * Tests every live item (type not -1) against a 16x16 box at the probe position. Type 0 hurts
     * on frames 5 to 7 and type 1 on frame 2. The check repeats every tick, so standing on an
     * active hazard hurts again each tick.
     */
    public void checkHazards() {
        for (int index = 0; index < GameCanvas.items.length; ++index) {
            if (GameCanvas.items[index].type != -1) {
                if (GameCanvas.items[index].hitTest(posX + offsetX, posY + offsetY, 16, 16)) {
                    switch (GameCanvas.items[index].type) {
                        case 0: {
                            if (GameCanvas.items[index].getFrameIndex() == 5 || GameCanvas.items[index].getFrameIndex() == 6 || GameCanvas.items[index].getFrameIndex() == 7) {
                                this.applyHazardDamage(0);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (GameCanvas.items[index].getFrameIndex() == 2) {
                                this.applyHazardDamage(1);
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void updateState() {
        // Hazards are checked before the dispatch, so a lethal hit that sets mode 7 reaches
        // showGameOver in the same tick.
        this.checkHazards();
        // Animation is frozen once the player is in mode 7.
        if (sceneMode != 7) {
            super.animate();
        }
        switch (sceneMode) {
            case 1: {
                if (idleTicks < idleLimit) {
                    ++idleTicks;
                    break;
                }
                break;
            }
            case 3: {
                this.interact();
                // The probe offset is recomputed on the seventh walking tick and after, except in
                // phase 0.
                if (++stepCounter >= 7 && GameCanvas.phase != 0) {
                    this.loadOffset();
                }
                idleTicks = 0;
                break;
            }
            case 5:
            case 10:
            case 11:
            case 12: {
                // Attacks fire on subState 1 only. Other subStates just let the animation run.
                if (subState == 1) {
                    this.performAttack();
                    break;
                }
                break;
            }
            case 6: {
                if (hp <= 0) {
                    // A mode-6 tick with no hp left moves to mode 7, and the next tick shows the
                    // ending.
                    sceneMode = 7;
                    break;
                }
                break;
            }
            case 7: {
                this.showGameOver();
                break;
            }
            case 9: {
                // Mode 9 spawns a shot from the canvas on subState 1.
                if (subState == 1) {
                    canvas.spawnPlayerShot();
                    break;
                }
                break;
            }
        }
    }

    public void think() {
    }

    /**
     * Turns the facing into the 8/4 probe offset that interact, checkHazards and canMove add to
     * the position.
     */
    void loadOffset() {
        final byte[] offsets = GameEngine.rotateOffset(facing, 8, 4, true);
        offsetX = offsets[0];
        offsetY = offsets[1];
    }

    /**
     * Probes ahead in a fixed priority order, and the first match ends the call: NPC, monster,
     * pushable block, plate, trigger, monster again with a 20x20 box, pickup, then a plain move. A
     * plate under the probe just stops the step.
     */
    public void interact() {
        final int probeX = posX + offsetX;
        final int probeY = posY + offsetY;
        final int npcIndex;
        // NPCs are found with a 10x10 box shifted 5 right and 5 up from the probe point.
        if ((npcIndex = canvas.findNpcAt(probeX + 5, probeY - 5, 10, 10)) >= 0) {
            subState = 0;
            sceneMode = 1;
            action = 1;
            // The NPC is turned to face the player, the reverse of the player's facing.
            final byte dirValue = this.oppositeDir[facing];
            canvas.keyState[1] = 0;
            canvas.keyState[3] = 0;
            // An NPC with a shop index opens phase 5 for that shop. Otherwise the NPC is set up
            // and phase 1 opens a dialog.
            if (GameCanvas.npcs[npcIndex].shopIndex != -1) {
                GameEngine.shopIndex = GameCanvas.npcs[npcIndex].shopIndex;
                this.canvas.setPhase((byte) 5);
            } else {
                GameCanvas.npcs[npcIndex].applyState(true, dirValue);
                canvas.inDialog = true;
                canvas.setPhase((byte) 1);
                // inDialog is set before setPhase, and the dialog opens only if it is still true
                // afterwards.
                if (canvas.inDialog) {
                    canvas.openDialog(1, npcIndex, GameCanvas.npcs[npcIndex].direction, -1);
                }
            }
            GameCanvas.npcs[npcIndex].reset();
            return;
        }
        // Zero damage makes this a blocking test: a monster ahead stops the step without hurting
        // it.
        if (canvas.hitMonsters(probeX, probeY, width, height, 0, 0, 0) >= 1) {
            return;
        }
        int itemIndex;
        if ((itemIndex = canvas.findBlockAt(probeX, probeY, 16, 16)) != -1) {
            GameCanvas.items[itemIndex].push(facing);
            return;
        }
        if ((itemIndex = canvas.findPlateAt(posX + offsetX, posY + offsetY, 16, 16)) != -1) {
            return;
        }
        int skillIndex;
        // The trigger's mapData row drives what happens. Column 3 is 0 for a transition or 1 for a
        // task. Column 4 is a flag gate, or -1 for none. Column 5 is a stage number when positive,
        // or else an encoded stage row. Columns 6 and 7 are the arrival target.
        if ((skillIndex = canvas.findTriggerAt(probeX, probeY, 16, 16)) >= 0) {
            this.changeState((byte) 1);
            action = 1;
            final int type = GameCanvas.skillEffects[skillIndex].type;
            final short[] row = MapObject.mapData[type];
            if (row[3] == 0) {
                if (row[4] == -1) {
                    if (row[5] > 0) {
                        GameEngine.stage = row[5];
                        this.setTarget(row[6], row[7]);
                        canvas.switchMode((byte) 2);
                        return;
                    }
                    // A non-positive stage value becomes a stageTable row. For example, -3 gives
                    // |-3| - 1 = 2.
                    enemyIndex = (byte) Math.abs(row[5]) - 1;
                    // stageTable column 9 picks the rule. Type 1 enters the stage on the first
                    // visit and later goes to column 0's stage. Type 2 enters when the flag is 2
                    // and the stage is unused. Type 3 enters until switches[1] is 1. Type 4 always
                    // enters.
                    switch (GameCanvas.stageTable[enemyIndex][9]) {
                        case 1: {
                            if (BattleScreen.usedSlots[enemyIndex] == 0) {
                                canvas.enterStage(enemyIndex);
                                BattleScreen.usedSlots[enemyIndex] = 1;
                                break;
                            }
                            GameEngine.stage = GameCanvas.stageTable[enemyIndex][0];
                            this.setTarget(row[6], row[7]);
                            canvas.switchMode((byte) 2);
                            break;
                        }
                        case 2: {
                            if (this.flags[GameCanvas.stageTable[canvas.battleScreen.enemyIndex][1]] == 2 && BattleScreen.usedSlots[enemyIndex] == 0) {
                                canvas.enterStage(enemyIndex);
                                BattleScreen.usedSlots[enemyIndex] = 1;
                                break;
                            }
                            this.enterScene(skillIndex, type);
                            break;
                        }
                        case 3: {
                            if (BattleScreen.switches[1] != 1) {
                                canvas.enterStage(enemyIndex);
                                break;
                            }
                            this.enterScene(skillIndex, type);
                            break;
                        }
                        case 4: {
                            canvas.enterStage(enemyIndex);
                            break;
                        }
                    }
                } else if (GameCanvas.flagArray[row[4]] == 0) {
                    if (canvas.isTaskActive(row[4])) {
                        GameCanvas.flagArray[row[4]] = 1;
                        if (row[5] > 0) {
                            GameEngine.stage = row[5];
                            this.setTarget(row[6], row[7]);
                            canvas.switchMode((byte) 2);
                            return;
                        }
                        enemyIndex = (byte) Math.abs(row[5]) - 1;
                        switch (GameCanvas.stageTable[enemyIndex][9]) {
                            case 1: {
                                if (BattleScreen.usedSlots[enemyIndex] == 0) {
                                    canvas.enterStage(enemyIndex);
                                    BattleScreen.usedSlots[enemyIndex] = 1;
                                    break;
                                }
                                GameEngine.stage = GameCanvas.stageTable[enemyIndex][0];
                                this.setTarget(row[6], row[7]);
                                canvas.switchMode((byte) 2);
                                break;
                            }
                            case 2: {
                                if (this.flags[GameCanvas.stageTable[canvas.battleScreen.enemyIndex][1]] == 2 && BattleScreen.usedSlots[enemyIndex] == 0) {
                                    canvas.enterStage(enemyIndex);
                                    BattleScreen.usedSlots[enemyIndex] = 1;
                                    break;
                                }
                                this.enterScene(skillIndex, type);
                                break;
                            }
                            case 3: {
                                if (BattleScreen.switches[1] != 1) {
                                    canvas.enterStage(enemyIndex);
                                    break;
                                }
                                this.enterScene(skillIndex, type);
                                break;
                            }
                            case 4: {
                                canvas.enterStage(enemyIndex);
                                break;
                            }
                        }
                    } else {
                        sceneMode = 1;
                        subState = 0;
                        canvas.inDialog = true;
                        canvas.setPhase((byte) 1);
                        if (canvas.inDialog) {
                            canvas.openDialog(1, -1, -1, row[4]);
                        }
                    }
                } else if (row[5] > 0) {
                    GameEngine.stage = row[5];
                    this.setTarget(row[6], row[7]);
                    canvas.switchMode((byte) 2);
                } else {
                    enemyIndex = (byte) Math.abs(row[5]) - 1;
                    GameEngine.stage = GameCanvas.stageTable[enemyIndex][0];
                    this.setTarget(row[6], row[7]);
                    canvas.switchMode((byte) 2);
                }
            } else if (row[3] == 1) {
                // Task triggers copy the whole row into a new taskTable before phase 7, so later
                // edits to taskTable leave mapData untouched.
                GameCanvas.taskTable = new short[MapObject.mapData[type].length];
                System.arraycopy(MapObject.mapData[type], 0, GameCanvas.taskTable, 0, MapObject.mapData[type].length);
                canvas.setPhase((byte) 7);
            }
            return;
        }
        if (canvas.findMonsterAt(probeX, probeY, 20, 20) >= 0) {
            return;
        }
        // Pickups are Monster objects in skillSlots. A heal orb restores a percentage of hp.
        // Otherwise form 3 adds its amount as gold, and any other form adds item 32 + form to the
        // bag (form 1 gives item 33).
        if ((skillIndex = canvas.findSkillAt(probeX, probeY, 16, 16)) >= 0) {
            final Monster monster = GameCanvas.skillSlots[skillIndex];
            if (!monster.healOrb) {
                int goldAmount = 0;
                int extra = 0;
                final int kind = monster.form;
                monster.active = false;
                switch (kind) {
                    case 3: {
                        goldAmount = monster.amount;
                        this.addGold(goldAmount);
                        break;
                    }
                    default: {
                        // Bag columns come from the item row: kind from column 1, icon from column
                        // 2, and the text line from the third-to-last column minus 1.
                        final int idx = 32 + kind;
                        if (kind != 3 && !this.addToBag(idx, GameEngine.itemTable[idx][1], GameEngine.itemTable[idx][2], GameEngine.itemTable[idx][GameEngine.itemTable[idx].length - 3] - 1)) {
                            // effect list full: nothing is added
                        }
                        break;
                    }
                }
                // Shows the gold amount, which is 0 for item pickups, with effect style 3 at the
                // player.
                canvas.spawnEffectAt(goldAmount, kind, extra, posX, posY, 0, true, 3);
            } else {
                monster.healOrb = false;
                monster.active = false;
                this.healHp(monster.amount);
                // The number shown matches healHp: amount 20 with maxHp 500 shows 100.
                canvas.spawnEffectAt(0, 0, monster.amount * this.maxHp / 100, posX, posY, 0, true, 1);
            }
        } else if (canvas.canMove(posX, posY, 16, 16, facing, offsetX, offsetY)) {
            this.move();
        }
    }

    /**
     * Sends the player to the stage in column 0 of the current enemyIndex row, arriving at columns
     * 6 and 7 of the trigger's mapData row.
     */
    public void enterScene(int skillIndex, int type) {
        GameEngine.stage = GameCanvas.stageTable[enemyIndex][0];
        this.setTarget(MapObject.mapData[type][6], MapObject.mapData[type][7]);
        canvas.switchMode((byte) 2);
    }

    public void handleKey(int heldKey, int pressedKey) {
        // Direction and walk input is read only while idle (1) or walking (3). The game-key switch
        // below runs in every mode.
        if (sceneMode == 3 || sceneMode == 1) {
            if (GameCanvas.directionKeysFlag) {
                // direction is 0 for key 2, 1 for key 8, 2 for key 4, 3 for
                // key 6. Each negative code is paired with one of these. Without direction keys,
                // the corner keys 1, 3, 7 and 9 stand in.
                switch (heldKey) {
                    case -1:
                    case 50: {
                        action = 3;
                        direction = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        action = 3;
                        direction = 3;
                        break;
                    }
                    case -3:
                    case 52: {
                        action = 3;
                        direction = 2;
                        break;
                    }
                    case -2:
                    case 56: {
                        action = 3;
                        direction = 1;
                        break;
                    }
                    // In mode 3, any other held key value starts action 2 with a fresh subState
                    // and restarts the step count. In mode 1 it is ignored.
                    default:
                    {
                        if (sceneMode == 1) {
                            break;
                        }
                        action = 2;
                        subState = this.pickSubState();
                        stepCounter = 0;
                        break;
                    }
                }
            } else {
                switch (heldKey) {
                    case 49: {
                        action = 3;
                        direction = 0;
                        break;
                    }
                    case 51: {
                        action = 3;
                        direction = 3;
                        break;
                    }
                    case 55: {
                        action = 3;
                        direction = 2;
                        break;
                    }
                    case 57: {
                        action = 3;
                        direction = 1;
                        break;
                    }
                    default:
                    {
                        if (sceneMode == 1) {
                            break;
                        }
                        action = 2;
                        subState = this.pickSubState();
                        stepCounter = 0;
                        break;
                    }
                }
            }
        }
        // This runs after the heldKey switch, so one press can both set a direction and act on the
        // game key.
        switch (pressedKey) {
            // Key 42 is the star key. It toggles between attack modes 5 and 12 while a magic item
            // is equipped, and only item 29 arms magicReady.
            case 42: {
                if (this.equipped[3] != -1) {
                    if (attackMode == 5) {
                        if (this.equipped[3] == 29) {
                            magicReady = true;
                        } else {
                            magicReady = false;
                        }
                        attackMode = 12;
                        break;
                    }
                    attackMode = 5;
                    magicReady = false;
                    break;
                } else {
                    attackMode = 5;
                    break;
                }
            }
            // Key 53 (the 5 key) turns attackMode into the matching action. Mode 9 does nothing,
            // and unknown modes fall back to action 5.
            case 53: {
                switch (attackMode) {
                    case 9: {
                        break;
                    }
                    case 10: {
                        action = 10;
                        break;
                    }
                    case 11: {
                        action = 11;
                        break;
                    }
                    case 12: {
                        // The cost is a percentage of maxMp taken from column 9 of the equipped
                        // magic item. For example, maxMp 50 and 20 cost 10. If there is too little
                        // mp, the attack falls back to mode 5 and the normal action.
                        if (mp >= maxMp * GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][9] / 100) {
                            action = 12;
                            mp -= maxMp * GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][9] / 100;
                            break;
                        }
                        attackMode = 5;
                        action = 5;
                        break;
                    }
                    default: {
                        action = 5;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads the return stage and target from the current stageTable row before zeroing enemyIndex.
     * Swapping these steps would read row 0 instead.
     */
    void skipIntro() {
        canvas.clearHits();
        sceneMode = 1;
        direction = 3;
        GameEngine.stage = GameCanvas.stageTable[enemyIndex][8];
        this.setTarget(GameCanvas.stageTable[enemyIndex][6], GameCanvas.stageTable[enemyIndex][7]);
        enemyIndex = 0;
        canvas.switchMode((byte) 2);
    }

    /**
     * Returns the effect pair used by the attack. Phase 0 gives a fixed 1 and 250, a magic item
     * gives its columns 13 and 14 (the same ones performAttack uses), and otherwise 0 and 0.
     */
    int[] getRange() {
        final int[] range = new int[2];
        if (GameCanvas.phase == 0) {
            range[0] = 1;
            range[1] = 250;
        } else if (this.equipped[3] != -1) {
            range[0] = GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][13];
            range[1] = GameEngine.itemTable[GameEngine.findItemIndex(this.equipped[3])][14];
        } else {
            range[0] = 0;
            range[1] = 0;
        }
        return range;
    }

    /**
     * While showLevelUp is set, the level-up text blinks, drawn on timer values that are multiples
     * of 4 below 30. At 30 the flag clears and the timer is reset.
     */
    void paintOverlay(final Graphics graphics) {
        this.drawBody(graphics);
        if (this.showLevelUp) {
            graphics.setColor(65535);
            if (levelUpTimer >= 0 && levelUpTimer < 30) {
                if (levelUpTimer % 4 == 0) {
                    // The clip is widened to the full screen because drawBody may leave a smaller
                    // clip.
                    graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    graphics.drawString(GameEngine.menuTexts[46], GameEngine.worldToScreenX(posX - 2), GameEngine.worldToScreenY(posY - 40), 20);
                }
            } else if (levelUpTimer >= 30) {
                showLevelUp = false;
                levelUpTimer = 0;
            }
            ++levelUpTimer;
        }
    }

    void addGold(int amount) {
        gold += amount;
    }

    void consumeGold(int amount) {
        gold -= amount;
    }

    /**
     * Levels up when the experience total reaches the threshold. The total is zeroed, so surplus
     * experience is dropped and one call gains at most one level. hp and mp are refilled to their
     * new maxima. The new threshold is 60*(5*level) + 100*level = 400*level, so level 2 needs 800.
     */
    public void gainExperience(int amount) {
        xpGained += amount;
        while (xpGained >= xpToNextLevel) {
            ++level;
            showLevelUp = true;
            // Each level adds 100 + 20*level to maxHp, plus a random amount from
            // GameEngine.randomWithin. Attack and maxMp grow the same way with their own
            // constants.
            maxHp += 100 + level * 20 + GameEngine.randomWithin(2, 6);
            baseHp = maxHp;
            attack += 10 + level * 2 + GameEngine.randomWithin(3, 5);
            defense = defense;
            hp = maxHp;
            maxMp += 30 + level * 10 + GameEngine.randomWithin(2, 6);
            baseMp = maxMp;
            mp = maxMp;
            xpGained = 0;
            xpToNextLevel = 60 * (level + level + 3 * level) + level * 100;
        }
    }

    int getAttack() {
        return attack;
    }

    /**
     * Adds level and the bonus to attack. For example, attack 35, level 3 and bonus 20 give 58.
     */
    int getDamageWithBonus(int bonus) {
        return attack + level + bonus;
    }

    /**
     * amount is a percentage of maxHp, truncated and capped. 30 with maxHp 500 adds 150, and any
     * excess over maxHp is lost.
     */
    void healHp(int amount) {
        hp += amount * maxHp / 100;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Same percentage rule as healHp, for mp: 20 with maxMp 50 adds 10.
     */
    void restoreMp(int amount) {
        mp += amount * maxMp / 100;
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Stat 2 is hp and stat 1 is mp, both as percent of their maximum and capped. Stat 0 adds
     * gold as a flat amount. Other values do nothing.
     */
    void modifyStat(int stat, int amount) {
        switch (stat) {
            case 2: {
                hp += amount * maxHp / 100;
                if (hp > maxHp) {
                    hp = maxHp;
                    break;
                }
                break;
            }
            case 1: {
                mp += amount * maxMp / 100;
                if (mp > maxMp) {
                    mp = maxMp;
                    break;
                }
                break;
            }
            case 0: {
                gold += amount;
                break;
            }
        }
    }

    /**
     * Clears columns 0 to 3 of a used row and returns true, or returns false if column 0 is
     * already -1. An index outside 0 to 27 throws.
     */
    public boolean removeFromBag(int index) {
        if (this.bag[index][0] != -1) {
            for (int col = 0; col < 4; ++col) {
                this.bag[index][col] = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the first row with id -1 and returns false when all three are taken. Both values are
     * narrowed to byte.
     */
    boolean addQuickSlot(int itemId, int icon) {
        for (int slot = 0; slot < BattleScreen.quickSlots.length; ++slot) {
            if (BattleScreen.quickSlots[slot][0] == -1) {
                BattleScreen.quickSlots[slot][0] = (byte) itemId;
                BattleScreen.quickSlots[slot][1] = (byte) icon;
                return true;
            }
        }
        return false;
    }

    /**
     * Writes into the first row whose column 0 is -1. Returns false when all 28 rows are in use.
     */
    boolean addToBag(int itemId, int kind, int icon, int textLine) {
        for (int slot = 0; slot < this.bag.length; ++slot) {
            if (this.bag[slot][0] == -1) {
                this.bag[slot][0] = itemId;
                this.bag[slot][1] = kind;
                this.bag[slot][2] = icon;
                this.bag[slot][3] = textLine;
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts defense from the incoming amount. If defense is greater, 1 hp is still lost. If
     * defense equals the amount, the loss is 0. For example, 62 against defense 10 takes 52. The
     * number shown is the hp actually lost.
     */
    public void takeDamage(final int amount) {
        int dmg = 1;
        if (this.defense > amount) {
            --hp;
        } else {
            dmg = amount - this.defense;
            hp -= dmg;
        }
        // A hit that takes hp to zero or below sets mode 7, and updateState then shows the
        // failure screen.
        if (hp <= 0) {
            hp = 0;
            this.sceneMode = 7;
        }
        // Restarts the animation frame for the hit reaction.
        frame = 0;
        canvas.spawnEffectAt(0, 0, dmg, posX, posY - 15, 0, true, 2);
    }

    static {
        // Shared starting data: three quick slots, seven stage-use flags cleared, and the two rows
        // that resetBag copies into the bag.
        BattleScreen.switches = new byte[3];
        BattleScreen.quickSlots = new byte[][]{{0, 19}, {1, 20}, {2, 19}};
        BattleScreen.usedSlots = new byte[]{0, 0, 0, 0, 0, 0, 0};
        BattleScreen.defaultBag = new byte[][]{{0, 1, 1, 0}, {1, 2, 2, 4}};
        BattleScreen.colorTable = new int[][]{{15765504, 8388608, 14700544, 15790080, 11534336, 10891827}, {10256212, 5451053, 9528910, 10263636, 7486781, 8215130}};
    }
}
