/*
 * A monster on the battle map: its stats, AI, damage, attacks, death rewards and drawing.
 * loadStats fills a monster from one monsterTable row and places it at a fixed or random free
 * spot. decideMove sets its facing and pose from the player's distance. updateState then acts on
 * state: state 6 is set by startHitAnim, state 7 is set when hp reaches zero, and states 5, 9 and
 * 12 attack. finishTurn gives out rewards, then resets monsterId to 0 and state to 1. The
 * behaviour read from column 1 and mode read from column 10 decide whether attack fires a shot or
 * makes a melee box test.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Monster2
  extends GameScreen {
  /**
   * loadStats reads the columns as follows: 0 id, 1 behavior, 2 sprite page, 3 frame set, 4 to 6
   * direction, x and y (all -1 means random), 7 hp, 8 defense, 9 hitDamage, 10 mode, 11 melee flag
   * (0 means melee), 12 and 13 size, and 16 stepSize. finishTurn draws its drop from column 14
   * onward.
   */
  static short[][] monsterTable = { { 61, 0, 4, 2, -1, -1, -1, 50, 100, 20, 0, 0, 20, 20, 3, -1, 3, -1 }, { 62, 3, 4, 2, -1, -1, -1, 60, 100, 30, 0, 0, 20, 20, -1, 3, -1, -1 }, { 63, 1, 4, 2, -1, -1, -1, 70, 100, 50, 0, 0, 20, 20, -1, -1, 3, -1 }, { 64, 0, 5, 3, -1, -1, -1, 60, 100, 60, 0, 0, 31, 18, 1, 1, -1, -1 }, { 65, 1, 5, 3, -1, -1, -1, 70, 100, 80, 0, 0, 31, 18, 2, 2, -1, -1 }, { 66, 4, 5, 3, -1, -1, -1, 80, 100, 100, 0, 0, 31, 18, -1, 4, 1, -1 }, { 67, 0, 3, 1, -1, -1, -1, 150, 100, 100, 0, 0, 20, 20, -1, 5, -1, -1 }, { 68, 4, 3, 1, -1, -1, -1, 150, 100, 130, 0, 0, 20, 20, -1, 5, -1, -1 }, { 69, 1, 3, 1, -1, -1, -1, 150, 100, 150, 0, 0, 20, 20, 0, -1, 5, -1 }, { 70, 0, 2, 0, -1, -1, -1, 280, 100, 150, 0, 0, 20, 20, 0, 5, 0, 0 }, { 71, 3, 2, 0, -1, -1, -1, 280, 100, 180, 0, 0, 20, 20, 0, 2, 0, -1 }, { 72, 1, 2, 0, -1, -1, -1, 280, 100, 200, 0, 0, 20, 20, 0, 5, 0, -1 }, { 101, 7, 5, 3, 1, 540, 350, 500, 120, 100, 0, 0, 31, 18, -1, -1, -1, -1 }, { 102, 5, 3, 1, 0, 360, 340, 800, 200, 200, 0, 0, 20, 20, -1, -1, -1 }, { 103, 6, 2, 0, 3, 100, 400, 1000, 300, 260, 0, 0, 20, 20, -1, -1, -1 } };
  int monsterId;
  int hp;
  int maxHp;
  int hitDamage;
  int defense;
  int bonus;
  int behavior;
  int mode;
  /**
   * killCount is shared by all monsters and is raised only by countKill, which stops at 10.
   */
  static int killCount;
  /**
   * pathIndex walks pathOffsets to move the effect sprite around the monster.
   */
  int pathIndex = 0;
  boolean melee;
  byte typeClass;
  /**
   * Rows are indexed by the class that classify returns. attack uses the first value as reach and
   * half of the second as a sideways offset.
   */
  static byte[][] hitBoxTable = { { 33, 31 }, { 43, 53 }, { 29, 47 }, { 29, 47 }, { 29, 47 } };
  AnimatedSprite effect = new AnimatedSprite();
  /**
   * Each offset appears twice, so the effect stays at each of its 8 positions for two updates
   * before moving on.
   */
  byte[][] pathOffsets = { { -20, -2 }, { -20, -2 }, { -6, -19 }, { -6, -19 }, { 10, -22 }, { 10, -22 }, { 27, -19 }, { 27, -19 }, { 40, -2 }, { 40, -2 }, { 27, 15 }, { 27, 15 }, { 10, 18 }, { 10, 18 }, { -6, 15 }, { -6, 15 } };
  final static byte[] attackFrames = { 0, 0, 14, 16, 14, 0, 14, 16, 28, 0, 14, 16, 42, 0, 14, 16 };
  final static byte[] effectFrames = { 0, 1, 12, 23, 12, 0, 12, 24 };
  final static byte[][] attackSprites = { { 1, 0, 0, 0 }, { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 4, 0, 0, 0 } };
  final static byte[][] effectSprites = { { 1, 0, 0, 0 }, { 2, 0, 0, 0 } };
  final static byte[][] attackSeq = { { 1, 1, 2, 2, 3, 3, 4, 4 } };
  final static byte[][] effectSeq = { { 1, 1, 2, 2 } };

  /**
   * classify caches its result in typeClass and returns -1 for ids it does not list.
   */
  byte classify(int monsterId) {
    switch (monsterId) {
      case 61:
      case 62:
      case 63:
        typeClass = 0;
        break;
      case 64:
      case 65:
      case 66:
        typeClass = 1;
        break;
      case 67:
      case 68:
      case 69:
      case 70:
        typeClass = 2;
        break;
      case 71:
      case 72:
        typeClass = 3;
        break;
      case 101:
      case 102:
      case 103:
        typeClass = 4;
        break;
      default:
        typeClass = -1;
        break;
    }
    return typeClass;
  }

  public Monster2(GameCanvas parent) {
    super(2, parent);
    canvas = parent;
  }

  /**
   * A null return makes loadStats skip setSprites. Every column 3 value in monsterTable is 0 to 3,
   * so all rows get sprites.
   */
  private byte[][][] framesFor(int typeIndex) {
    switch (typeIndex) {
      case 0:
        return GameEngine.levelTable;
      case 1:
        return GameEngine.armorTable;
      case 2:
        return GameEngine.charTable;
      case 3:
        return GameEngine.ghostTable;
    }
    return (byte[][][]) null;
  }

  public void loadStats(short[] stats) {
    // Id 100 itself is skipped. Ids 101 and above are skipped once their BattleScreen switch is 1;
    // for example, id 102 checks switches[1].
    if (stats[0] >= 100) {
      if (stats[0] <= 100)
        return;
      if (BattleScreen.switches[stats[0] - 101] == 1)
        return;
    }
    monsterId = stats[0];
    state = 1;
    defense = stats[8];
    hitDamage = stats[9];
    // Both values come from column 7, so a new monster always starts at full health; id 61, for
    // example, starts at 50 of 50.
    hp = maxHp = stats[7];
    behavior = stats[1];
    mode = stats[10];
    width = stats[12];
    height = stats[13];
    switch (monsterId) {
      case 101:
        spriteSet = 3;
        break;
      case 102:
        spriteSet = 4;
        break;
      case 103:
        spriteSet = 5;
        break;
      default:
        spriteSet = 2;
        break;
    }
    if (stats[11] == 0)
      melee = true;
    else
      melee = false;
    // stepSize is only replaced in phase 0; in any other phase it keeps its previous value.
    if (GameCanvas.phase == 0)
      stepSize = ((byte)stats[16]);
    int spawnX;
    int spawnY;
    int spawnDir;
    // -1 in all three position columns means a random free spot
    if (stats[4] == -1 && stats[5] == -1 && stats[6] == -1) {
      int[] spawn = findSpawnPoint();
      spawnX = spawn[0];
      spawnY = spawn[1];
      spawnDir = spawn[2];
      direction = ((byte)spawnDir);
    }
    else {
      // A fixed spawn takes x from column 5, y from column 6 and direction from column 4. Id 101,
      // for example, starts at (540, 350) facing 1.
      spawnX = stats[5];
      spawnY = stats[6];
      spawnDir = stats[4];
      direction = ((byte)stats[4]);
    }
    // Column 3 picks both the frame table and poseData[column + 7]. The sprite starts paused.
    if (framesFor(stats[3]) != null) {
      setSprites(spawnX, spawnY, spawnDir, GameEngine.spriteData[stats[2]], GameEngine.poseData[stats[3] + 7], framesFor(stats[3]), GameEngine.pageImages[stats[2]]);
      sprite.setPlaying(false);
    }
    // The 12 by 24 effect is placed 6 left of and 12 above the monster's position, which centres
    // it on that point. updateState then moves it along pathOffsets.
    if (monsterId == 102)
      effect.init(posX - 6, posY - 12, 12, 24, effectFrames, effectSprites, effectSeq[0], GameEngine.effectImages[2], 0);
  }

  /**
   * A candidate is drawn anywhere inside the map in pixels: the tile count times 16, minus the
   * monster's size. The direction comes from randomBelow(3). Candidates are drawn again until
   * checkPlacement reports the spot free. For example, a 40-tile-wide map and width 20 give x =
   * randomBelow(620).
   */
  int[] findSpawnPoint() {
    int[] spawn = { -1, -1, -1 };
    int[] place = { -3, -3 };
    do {
      spawn[0] = GameEngine.randomBelow(MapObject.tileGrid[0].length * 16 - width);
      spawn[1] = GameEngine.randomBelow(MapObject.tileGrid.length * 16 - height);
      spawn[2] = GameEngine.randomBelow(3);
    }
    while ((place = checkPlacement(spawn[0], spawn[1], width, height))[0] != -2 && place[1] != -2);
    return spawn;
  }

  /**
   * checkPlacement returns {0, 0} at the first test that fails and {-2, -2} only when all pass.
   * hitMonsters is called with zero power and zero extra arguments to test for overlap. The last
   * test uses the fields width and height, which are the same values that findSpawnPoint passes
   * in.
   */
  int[] checkPlacement(int x, int y, int w, int h) {
    int[] place = { 0, 0 };
    if (canvas.hitMonsters(x, y, w, h, 0, 0, 0) != -1)
      return place;
    if (!canvas.isBoxOnClearTiles(x, y, w, h))
      return place;
    if (canvas.findTriggerAt(x, y, w, h) != -1)
      return place;
    if (!canvas.isClearOfPlayer(x, y, w, h))
      return place;
    if (canvas.findMonsterAt(x, y, width, height) != -1)
      return place;
    place[0] = -2;
    place[1] = -2;
    return place;
  }

  /**
   * distance is the sum of the x and y gaps between the two top-left positions. The screen points
   * compare the player's position plus 10 with the monster's centre. For example, the player at
   * (100,100) and the monster at (120,95) give distance 25 with distY 5. Behaviour 0 then turns to
   * face the player with pose 5. Any behaviour without a case leaves pose and direction as they
   * were.
   */
  public void decideMove() {
    if (GameCanvas.phase != 3) {
      int moveX = 0;
      int moveY = 0;
      int moveDir = 0;
      int playerX = canvas.player.posX;
      int playerY = canvas.player.posY;
      int distX = Math.abs(playerX - posX);
      int distY = Math.abs(playerY - posY);
      int distance = distX + distY;
      int playerScreenX = GameEngine.worldToScreenX(canvas.player.posX + 10);
      int playerScreenY = GameEngine.worldToScreenY(canvas.player.posY + 10);
      int monsterScreenX = GameEngine.worldToScreenX(posX + (width >> 1));
      int monsterScreenY = GameEngine.worldToScreenY(posY + (height >> 1));
      switch (behavior) {
        case 0:
          if (distance <= 32 && (distY <= 10 || distX <= 10)) {
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            pose = 5;
          }
          else
            moveToward();
          break;
        case 1:
          if (distance <= 32 && (distY <= 10 || distX <= 10)) {
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            pose = 5;
          }
          else {
            pose = 3;
            // Between 33 and 59, the monster turns to face the player and does not move. The inner
            // test cannot pass here, so pose stays 3.
            if (distance < 60) {
              direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
              if (distance <= 32)
                pose = 5;
              else
                pose = 3;
            }
            else
              moveToward();
          }
          break;
        default:
          break;
        case 3:
          if (state == 6) {
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            pose = 5;
          }
          else
            moveToward();
          break;
        case 4:
          if (distance > 112)
            moveToward();
          else {
            pose = 3;
            // Between 51 and 112, the monster faces the player with its own quadrant mapping, not
            // the one directionTo uses. For example, a player to the right and above gives
            // direction 1 here but 3 from directionTo. Between 15 and 50, only the pose is set.
            if (distance > 50) {
              if (playerScreenX > monsterScreenX && playerScreenY < monsterScreenY)
                direction = 1;
              else if (playerScreenX > monsterScreenX && playerScreenY > monsterScreenY)
                direction = 3;
              else if (playerScreenX < monsterScreenX && playerScreenY < monsterScreenY)
                direction = 2;
              else if (playerScreenX < monsterScreenX && playerScreenY > monsterScreenY)
                direction = 0;
            }
            else if (distance < 15) {
              direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
              pose = 5;
            }
          }
          break;
        case 5:
          if (distance <= 35 && (distY <= 15 || distX <= 15)) {
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            // Setting mode to 0 makes attack use the melee box test instead of firing a shot.
            mode = 0;
            pose = 5;
          }
          else {
            pose = 3;
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            if (distance < 50 && (distY < 25 || distX < 25))
              pose = 3;
            else
              moveToward();
          }
          break;
        case 6:
          if (distance <= 40 && (distY <= 15 || distX <= 15)) {
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            mode = 0;
            pose = 5;
          }
          else {
            pose = 3;
            if (distance <= 65) {
              direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
              if (distance <= 40)
                pose = 5;
            }
            else
              moveToward();
          }
          break;
        case 7:
          if (distance <= 40 && (distY <= 15 || distX <= 15)) {
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            mode = 0;
            pose = 5;
          }
          else {
            pose = 3;
            direction = directionTo(playerScreenX, playerScreenY, monsterScreenX, monsterScreenY);
            if (distance > 60 && distance <= 80 && (distY < 40 || distX < 40)) {
              // Mode 1 makes attack fire a shot through spawnShotAt, so in this band the monster
              // picks between shooting and holding at random.
              mode = GameEngine.randomWithin(0, 2);
              if (mode == 1)
                pose = 5;
              else
                pose = 3;
            }
            else
              moveToward();
          }
          break;
      }
    }
  }

  /**
   * All comparisons are strict, so a player level with the monster on either screen axis leaves
   * the result at 0.
   */
  byte directionTo(int playerScreenX, int playerScreenY, int monsterScreenX, int monsterScreenY) {
    int dir = 0;
    if (playerScreenX > monsterScreenX && playerScreenY < monsterScreenY)
      dir = 3;
    else if (playerScreenX > monsterScreenX && playerScreenY > monsterScreenY)
      dir = 1;
    else if (playerScreenX < monsterScreenX && playerScreenY < monsterScreenY)
      dir = 0;
    else if (playerScreenX < monsterScreenX && playerScreenY > monsterScreenY)
      dir = 2;
    return (byte)dir;
  }

  void updateState() {
    updateBase();
    switch (state) {
      case 3:
        // A melee monster that cannot move switches to action 1, except in phase 0. In phase 0, or
        // when it can move, it calls walkBack. Monsters that are not melee always switch to action
        // 1.
        if (melee) {
          if (!canMove()) {
            if (GameCanvas.phase != 0) {
              setAction((byte)1);
              break;
            }
          }
          walkBack();
        }
        else
          setAction((byte)1);
        break;
      case 6:
        switch (skillId) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
            break;
          default:
            // When the knockback target is blocked, the offset set by startHitAnim is zeroed
            // instead, so the monster stays put.
            if (!canMove()) {
              effectOffsetX = 0;
              effectOffsetY = 0;
            }
            else
              walkBack();
            break;
        }
        break;
      case 5:
      case 9:
      case 12:
        attack();
        break;
      case 7:
        finishTurn();
        break;
    }
    if (effect.isPlaying()) {
      // When pathIndex reaches the end, that update only resets it to 0, so the effect holds its
      // position for one extra update each loop.
      if (pathIndex < pathOffsets.length) {
        effect.setPosition(posX + pathOffsets[pathIndex][0] - 6, posY + pathOffsets[pathIndex][1] - 12);
        pathIndex++;
      }
      else
        pathIndex = 0;
    }
  }

  void hideDialog() {
    sprite.setPlaying(false);
  }

  /**
   * Id 103 only clears keyState[1] and opens menu 4; it gives no experience, armor or drop.
   */
  void finishTurn() {
    switch (monsterId) {
      case 103:
        canvas.keyState[1] = 0;
        canvas.setMenu((byte)4);
        break;
      default:
        break;
    }
    if (monsterId != 103) {
      // The experience granted is the defense field, which loadStats filled from column 8.
      canvas.player.gainExperience(defense);
      canvas.player.armor += bonus;
      canvas.startEffect(posX, posY, 14, 16, attackFrames, attackSprites, attackSeq[0], GameEngine.frameImages[1], 1);
      if (GameCanvas.phase != 0) {
        canvas.spawnEffectAt(bonus, defense, 0, posX, posY, 0, true, 1);
        int dropX = 0;
        int dropY = 0;
        short drop = -1;
        // pick a random drop from column 14 onward of this monster's row
        for (int row = 0; row < monsterTable.length; row++) {
          if (monsterTable[row][0] == monsterId) {
            // The drop column is chosen from 14 to the last column of the row. For an 18-column
            // row that is randomBelow(4) + 14, so 14 to 17. A value of -1 means no drop.
            int column = GameEngine.randomBelow(monsterTable[row].length - 14) + 14;
            drop = monsterTable[row][column];
          }
        }
        if (drop != -1)
          canvas.spawnSkillAtPos(posX, posY, drop);
      }
    }
    // A kill is only counted while the player's flags[0] or flags[2] is 1.
    if (canvas.player.flags[0] == 1 || canvas.player.flags[2] == 1)
      countKill(monsterId);
    monsterId = 0;
    state = 1;
  }

  void countKill(int monsterId) {
    if (killCount < 10) {
      switch (monsterId) {
        case 64:
          killCount++;
          break;
        case 61:
          killCount++;
          break;
      }
    }
  }

  /**
   * A non-zero hitRegion treats d as a percentage of maxHp; d 20 with maxHp 150 becomes 30. Ids
   * 101 to 103 subtract their defense first and always lose at least 1. For id 102 with defense
   * 200, d 250 deals 50 and d 150 deals 1.
   */
  void takeDamage(int d, int hitRegion, int hitDirection) {
    if (d == 0)
      return;
    switch (hitRegion) {
      case 0:
        break;
      default:
        d = d * maxHp / 100;
        break;
    }
    switch (monsterId) {
      default:
        hp -= d;
        break;
      case 101:
      case 102:
      case 103:
        if (d <= defense) {
          hp--;
          break;
        }
        d -= defense;
        hp -= d;
        break;
    }
    if (hp <= 0) {
      // Clamping hp at 0 keeps the hp bar from getting a negative width. State 7 makes the next
      // updateState call finishTurn.
      state = 7;
      hp = 0;
    }
    else
      startHitAnim(hitRegion, hitDirection);
  }

  void startHitAnim(int hitType, int hitDirection) {
    skillId = hitType;
    skillDirection = hitDirection;
    state = 6;
    // The player's facing is remapped through {1, 0, 2, 3} before rotateOffset. The result is the
    // knockback step that canMove tests and walkBack uses.
    byte[] off = GameEngine.rotateOffset(new byte[] { 1, 0, 2, 3 }[canvas.player.facing], 8, 4, false);
    effectOffsetX = off[0];
    effectOffsetY = off[1];
    effectTimer = 0;
    switch (skillId) {
      case 1:
        // For skill 1, render draws only this sprite while in state 6 and hides the monster's
        // body.
        sprite.init(posX, posY, 31, 32, GameEngine.mapBytes, GameScreen.spriteGroups[3], GameScreen.sequenceGroups[4], GameEngine.magicImages[4], 0);
        break;
      case 2:
        sprite.init(posX + 5, posY, 28, 14, GameEngine.mapBytes, GameScreen.spriteGroups[1], GameScreen.sequenceGroups[1], GameEngine.magicImages[1], 1);
        break;
      case 3:
        sprite.init(posX + 5, posY, 28, 14, GameEngine.mapBytes, GameScreen.spriteGroups[2], GameScreen.sequenceGroups[2], GameEngine.magicImages[2], 1);
        break;
      case 4:
        sprite.init(posX, posY - 16, 23, 15, GameEngine.mapBytes, GameScreen.spriteGroups[0], GameScreen.sequenceGroups[0], GameEngine.magicImages[0], 0);
        break;
      default:
        hideDialog();
        break;
    }
  }

  /**
   * attack only acts while effectTimer is 0, which startHitAnim also resets.
   */
  void attack() {
    if (effectTimer == 0) {
      int targetX = 0;
      int targetY = 0;
      if (mode == 1) {
        int shotType = 0;
        switch (monsterId) {
          case 101:
            shotType = 0;
            break;
          case 102:
            shotType = 1;
            break;
          case 103:
            shotType = 3;
            break;
          default:
            break;
        }
        // The shot type follows the id: 101 gives 0, 102 gives 1, 103 gives 3, and any other id
        // gives 0.
        canvas.spawnShotAt(shotType, facing, posX, posY, 1);
      }
      else {
        byte typeIndex = classify(monsterId);
        // For id 64, which is class 1, the table gives {43, 53}, so the reach is 43 and the side
        // offset is 26.
        int[] offset = offsetFrom(facing, posX, posY, hitBoxTable[typeIndex][0], hitBoxTable[typeIndex][1] / 2, false);
        int attackX = offset[0];
        int attackY = offset[1];
        switch (state) {
          default:
            if (canvas.player.hitsBox(attackX, attackY, 23, 30)) {
              if (GameCanvas.phase != 0)
                canvas.player.takeDamage(hitDamage);
            }
            break;
          case 12:
            // State 12 tests a larger 30 by 40 box and deals 10 percent of the player's maxHp
            // minus defense, and it does so in every phase.
            if (canvas.player.hitsBox(attackX, attackY, 30, 40))
              canvas.player.takeDamage(10 * (canvas.player.maxHp - canvas.player.defense) / 100);
            break;
        }
      }
    }
  }

  public boolean canMove() {
    int offX = posX + effectOffsetX;
    int offY = posY + effectOffsetY;
    // The destination is the current position plus the knockback offset. canPlaceAt is given the
    // offset itself, and the other three tests check the destination box.
    if (!canvas.canPlaceAt(posX, posY, width, height, facing, effectOffsetX, effectOffsetY) || !canvas.isClearOfPlayer(offX, offY, width, height) || canvas.findMonsterAt(offX, offY, width, height) != -1 || canvas.findTriggerAt(offX, offY, width, height) != -1)
      return false;
    return true;
  }

  void render(Graphics g) {
    if (skillId == 1 && state == 6) {
      if (sprite.isPlaying())
        sprite.draw(g);
    }
    else {
      if (effect.isPlaying())
        effect.draw(g);
      drawBody(g);
    }
    int screenX = getPosX() - GameEngine.cameraX;
    int screenY = getPosY() - GameEngine.cameraY;
    // The clip is reset to the full screen so that a clip left by earlier drawing cannot cut off
    // the bar.
    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    drawHpBar(g, screenX, screenY, 24, hp, maxHp);
  }

  void drawHpBar(Graphics g, int x, int y, int barWidth, int hp, int maxHp) {
    g.setColor(0);
    g.drawRect(x, y, barWidth, 4);
    g.setColor(16252928);
    // The fill is scaled to barWidth - 1. For example, hp 25 of 50 with barWidth 24 gives 25*23/50
    // = 11 pixels.
    g.fillRect(x + 1, y + 1, hp * (barWidth - 1) / maxHp, 3);
  }
}
