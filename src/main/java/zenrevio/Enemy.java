/*
 * Drives one enemy or boss. loadSpawn fills the instance from a row of spawnTable, think chooses action
 * and direction each tick from the player's distance, and update runs the current state (moving,
 * attacking, reacting to a hit, dying) before draw draws the enemy with a health bar. takeHit
 * is the entry point for incoming damage: a survived hit goes through hit, which sets state 6 and
 * a knockback step, and hp reaching zero sets state 7 so the next update calls die. die grants
 * experience and drops and counts quest kills, then resets type and state. Type 102 also carries a
 * second AnimatedSprite that steps through hitOffsets around its body.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Enemy extends GameScreen {
  /**
   * Columns as read by loadSpawn and die: 0 type, 1 aiMode, 2 image and sequence set, 3 frame set, 4 to
   * 6 direction and fixed spawn x and y (all -1 means a random spot), 7 hp, 8 defense, 9 damage,
   * 10 attackMode, 11 walks flag (0 sets it), 12 and 13 width and height, and 14 onward drop
   * candidates, where -1 means none. The rows for 102 and 103 are one column shorter than the
   * rest.
   */
  public static short[][] spawnTable = {
    {61, 0, 4, 2, -1, -1, -1, 50, 100, 20, 0, 0, 20, 20, 3, -1, 3, -1},
    {62, 3, 4, 2, -1, -1, -1, 60, 100, 30, 0, 0, 20, 20, -1, 3, -1, -1},
    {63, 1, 4, 2, -1, -1, -1, 70, 100, 50, 0, 0, 20, 20, -1, -1, 3, -1},
    {64, 0, 5, 3, -1, -1, -1, 60, 100, 60, 0, 0, 31, 18, 1, 1, -1, -1},
    {65, 1, 5, 3, -1, -1, -1, 70, 100, 80, 0, 0, 31, 18, 2, 2, -1, -1},
    {66, 4, 5, 3, -1, -1, -1, 80, 100, 100, 0, 0, 31, 18, -1, 4, 1, -1},
    {67, 0, 3, 1, -1, -1, -1, 150, 100, 100, 0, 0, 20, 20, -1, 5, -1, -1},
    {68, 4, 3, 1, -1, -1, -1, 150, 100, 130, 0, 0, 20, 20, -1, 5, -1, -1},
    {69, 1, 3, 1, -1, -1, -1, 150, 100, 150, 0, 0, 20, 20, 0, -1, 5, -1},
    {70, 0, 2, 0, -1, -1, -1, 280, 100, 150, 0, 0, 20, 20, 0, 5, 0, 0},
    {71, 3, 2, 0, -1, -1, -1, 280, 100, 180, 0, 0, 20, 20, 0, 2, 0, -1},
    {72, 1, 2, 0, -1, -1, -1, 280, 100, 200, 0, 0, 20, 20, 0, 5, 0, -1},
    {101, 7, 5, 3, 1, 540, 350, 500, 120, 100, 0, 0, 31, 18, -1, -1, -1, -1},
    {102, 5, 3, 1, 0, 360, 340, 800, 200, 200, 0, 0, 20, 20, -1, -1, -1, },
    {103, 6, 2, 0, 3, 100, 400, 1000, 300, 260, 0, 0, 20, 20, -1, -1, -1}
  };
  int type;
  int hp;
  int maxHp;
  int damage;
  int defense;
  int reward;
  int aiMode;
  int attackMode;
  /**
   * Static, so it is shared by every Enemy; countKill raises it for types 61 and 64 and stops at
   * 10.
   */
  static int killCount;
  /**
   * Index into hitOffsets for the type 102 sprite; update advances it once per call and wraps it
   * to 0.
   */
  int aimIndex = 0;
  /**
   * True when column 11 of the stats row is 0; update keeps walking in state 3 only while this is
   * true.
   */
  boolean walks;
  byte tier;
  /**
   * Rows are picked by tierOf and hold the attack width and full height; attack halves the height
   * before use.
   */
  byte[][] hitBoxes = {
    {33, 31},
    {43, 53},
    {29, 47},
    {29, 47},
    {29, 47}
  };
  AnimatedSprite sprite = new AnimatedSprite();
  /**
   * Sixteen positions around the body, each listed twice so the sprite holds each spot for two
   * updates; update subtracts 6 and 12, half of the sprite's 12 by 24 size.
   */
  byte[][] hitOffsets = {{ -20, -2}, { -20, -2}, { -6, -19}, { -6, -19}, {10, -22}, {10, -22}, {27, -19}, {27, -19}, {40, -2}, {40, -2}, {27, 15}, {27, 15}, {10, 18}, {10, 18}, { -6, 15}, { -6, 15}};
  public final byte[] frameRects = {
    0, 0, 14, 16, 14, 0, 14, 16, 28,
    0, 14, 16, 42, 0, 14, 16
  };
  public final byte[] shadowRects = {0, 1, 12, 23, 12, 0, 12, 24};

  public final byte[][] frameTable = {
    {
      1, 0, 0, 0
    }, {
      2, 0, 0, 0
    }, {
      3, 0, 0, 0
    }, {
      4, 0, 0, 0
    }
  };
  public final byte[][] altFrameTable = {
    {
      1, 0, 0, 0
    }, {
      2, 0, 0, 0
    }
  };
  public final byte[][] paletteIndex = {
    {
      1, 1, 2, 2, 3, 3, 4, 4
    }
  };
  public final byte[][] sizeTable = {
    {
      1, 1, 2, 2
    }
  };
  // Maps an enemy type to its row in hitBoxes
  byte tierOf(int type) {
    // Also stores the result in the tier field. attack indexes hitBoxes with this value, so a
    // melee attack needs one of the listed types.
    switch (type) {
      case 61:
      case 62:
      case 63:
        tier = 0;
        break;
      case 64:
      case 65:
      case 66:
        tier = 1;
        break;
      case 67:
      case 68:
      case 69:
      case 70:
        tier = 2;
        break;
      case 71:
      case 72:
        tier = 3;
        break;
      case 101:
      case 102:
      case 103:
        tier = 4;
        break;
      default:
        tier = -1;
    }
    return tier;
  }
  GameCanvas game;
  public Enemy(GameCanvas game) {
    super(2, game);
    this.game = game;
  }
  private byte[][][] frameSet(int index) {
    // Indexes 0 to 3 select a shared frame array; any other index returns null, and loadSpawn then
    // skips setup.
    switch (index) {
      case 0:
        return GameEngine.enemyFrames;
      case 1:
        return GameEngine.bossFrames;
      case 2:
        return GameEngine.beastFrames;
      case 3:
        return GameEngine.ghostFrames;
      default:
        return null;
    }
  }

  public void loadSpawn(short[] data) {
    try {

      // Type 100 returns at once. Types above 100 index bossKilled from 0, so type 101 checks
      // entry 0.
      if (data[0] >= 100) {
        if (data[0] <= 100) {
          return;
        }
        // bosses that were already beaten are not loaded again
        if (BattleScreen.switches[data[0] - 101] == 1) {
          return;
        }
      }
      type = data[0];
      sceneMode = 1;
      defense = data[8];
      damage = data[9];
      hp = maxHp = data[7];
      aiMode = data[1];
      attackMode = data[10];
      width = data[12];
      height = data[13];
      switch (type) {
        case 101:
          actorType = 3;
          break;
        case 102:
          actorType = 4;
          break;
        case 103:
          actorType = 5;
          break;
        default:
          actorType = 2;
      }
      if (data[11] == 0) {
        walks = true;
      } else {
        walks = false;
      }
      // The drop item is preset from column 16 only in game mode 0; other modes roll a drop in die
      // instead.
      if (GameCanvas.phase == 0) {
        dropItem = (byte) data[16];
      }
      int spawnX, spawnY, spawnDir;
      int[] posArray;
      // When all three spawn columns are -1 a random free spot is used, and findSpawn's third
      // value serves as the direction.
      if (data[4] == -1 && data[5] == -1 && data[6] == -1) {
        posArray = findSpawn();
        spawnX = posArray[0];
        spawnY = posArray[1];
        spawnDir = posArray[2];
        direction = (byte) spawnDir;
      } else {
        spawnX = data[5];
        spawnY = data[6];
        spawnDir = data[4];

        direction = (byte) data[4];
      }
      // setup runs only for frame sets 0 to 3. The hit effect is switched off so nothing is drawn
      // for it until hit starts one.
      if (frameSet(data[3]) != null) {
        setup(spawnX, spawnY, spawnDir, GameEngine.spriteClips[data[2]],
                GameEngine.frameParts[data[3] + 7], frameSet(data[3]), GameEngine.pmmge[data[2]]);
        effects.setActive(false);
      }
      // Only type 102 gets the extra sprite, placed 6 px left of and 12 px above the body; update
      // then moves it along hitOffsets.
      if (type == 102) {
        sprite.init(posX - 6, posY - 12, 12, 24, shadowRects, altFrameTable, sizeTable[0], GameEngine.effectmmge[2], 0);
      }
    } catch (Exception e) {
      System.out.println("load enemy image error:" + e);
    }
  }
  // Tries random positions until a free one is found
  int[] findSpawn() {
    int[] posArray = new int[]{
            -1, -1, -1
    };
    int[] placement;
    do {
      // Tile map rows and columns times 16 give the map size in pixels, and the body size is
      // subtracted so the whole body fits; the third value is a random direction.
      posArray[0] = GameEngine.randomBelow((MapObject.tileGrid[0].length * 16) - this.width);
      posArray[1] = GameEngine.randomBelow((MapObject.tileGrid.length * 16) - this.height);
      posArray[2] = GameEngine.randomBelow(3);
      placement = checkPlacement(posArray[0], posArray[1], this.width, this.height);
    } while (placement[0] != -2 && placement[1] != -2);
    return posArray;
  }
  // Returns {-2, -2} when the spot is free, {0, 0} otherwise
  int[] checkPlacement(int spotX, int spotY, int spotWidth, int spotHeight) {
    int[] result = new int[]{
            0, 0
    };
    // hitEnemies is called with zero power, delay and range as an overlap test, where -1 means no
    // enemy is there. Any failing check returns {0, 0} at once.
    if (game.hitMonsters(spotX, spotY, spotWidth, spotHeight, 0, 0, 0) != -1) {
      return result;
    }
    if (!game.isBoxOnClearTiles(spotX, spotY, spotWidth, spotHeight)) {
      return result;
    }
    if (game.findTriggerAt(spotX, spotY, spotWidth, spotHeight) != -1) {
      return result;
    }
    if (!game.isClearOfPlayer(spotX, spotY, spotWidth, spotHeight)) {
      return result;
    }
    // Uses the enemy's own size, not the spot size passed in.
    if (game.findMonsterAt(spotX, spotY, this.width, this.height) != -1) {
      return result;
    }
    result[0] = -2;
    result[1] = -2;
    return result;
  }

  // Picks direction and action from the distance to the player
  public void think() {
      // Game mode 3 freezes all enemy decisions.
      if(GameCanvas.phase==0x03){
          return;
      }
    int playerX = game.battleScreen.posX;
    int playerY = game.battleScreen.posY;
    // The distance is Manhattan distance in pixels, e.g. the player 20 px right and 15 px down
    // gives 35. The tile positions below use a point 10 px into the player and the enemy's center.
    int distX = Math.abs(playerX - posX);
    int distY = Math.abs(playerY - posY);
    int distance = distX + distY;
    int playerCol = GameEngine.worldToScreenX(game.battleScreen.posX + 10);
    int playerRow = GameEngine.worldToScreenY(game.battleScreen.posY + 10);
    int selfCol = GameEngine.worldToScreenX(posX + (width >> 1));
    int selfRow = GameEngine.worldToScreenY(posY + (height >> 1));

    try {
      // aiMode values with no case, such as 2, leave action and direction as they were.
      switch (this.aiMode) {
        case 0:
          // Attacks only within 32 px overall while lined up within 10 px on one axis, e.g. dx 25,
          // dy 5 qualifies but dx 16, dy 16 does not.
          if ( (distance <= 32) && ( (distY <= 10) || (distX <= 10))) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            action = 5;
          } else {
            this.wander();
          }
          break;
        case 1:
          if ( (distance <= 32) && ( (distY <= 10) || (distX <= 10))) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            action = 5;
            break;
          }
          action = 3;
          // Under 60 px it turns toward the player; the inner check can still choose action 5 when
          // the player is within 32 px but not lined up.
          if (distance < 60) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            if (distance <= 32) {
              action = 5;
            } else {
              action = 3;
            }

            break;
          }
          this.wander();
          break;
        case 3:
          // Mode 3 faces the player and attacks only while in hit state 6, so it strikes only
          // after being hit.
          if (sceneMode == 6) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            action = 5;
          } else {
            this.wander();
          }
          break;
        case 4:
          if (distance > 112) {
            this.wander();
          } else {
            action = 3;
            // Beyond 50 px it picks a diagonal with its own mapping, not directionTo's, and leaves
            // direction unchanged when the player shares its row or column. Under 15 px it
            // attacks; between 15 and 50 it keeps walking the way it faced.
            if (distance > 50) {
              if ( (playerCol > selfCol) && (playerRow < selfRow)) {
                direction = 1;
              } else if ( (playerCol > selfCol) && (playerRow > selfRow)) {
                direction = 3;
              } else if ( (playerCol < selfCol) && (playerRow < selfRow)) {
                direction = 2;
              } else if ( (playerCol < selfCol) && (playerRow > selfRow)) {
                direction = 0;
              }
            } else {
              if (distance < 15) {
                direction = directionTo(playerCol, playerRow, selfCol, selfRow);
                action = 5;
              }
            }
          }
          break;
        case 5:
          if ( (distance <= 35) && ( (distY <= 15) || (distX <= 15))) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            // Clearing attackMode makes attack use the melee branch instead of spawning a particle.
            attackMode = 0;
            action = 5;
            break;
          }
          action = 3;
          direction = directionTo(playerCol, playerRow, selfCol, selfRow);
          // Within 50 px and lined up within 25 px it keeps walking toward the player; otherwise
          // wander replaces the direction just set.
          if ( (distance < 50) && ( (distY < 25) || (distX < 25))) {
            action = 3;
          } else {
            this.wander();
          }
          break;
        case 6:
          if ( (distance <= 40) && ( (distY <= 15) || (distX <= 15))) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            attackMode = 0;
            action = 5;
          } else {
            action = 3;
            if (distance <= 65) {
              direction = directionTo(playerCol, playerRow, selfCol, selfRow);
              if (distance <= 40) {
                action = 5;
              } else {
                action = 3;
              }
            } else {
              this.wander();
            }
          }
          break;
        case 7:
          if ( (distance <= 40) && ( (distY <= 15) || (distX <= 15))) {
            direction = directionTo(playerCol, playerRow, selfCol, selfRow);
            attackMode = 0;
            action = 5;
            break;
          }
          action = 3;
          direction = directionTo(playerCol, playerRow, selfCol, selfRow);
          // It rolls attackMode only between 61 and 80 px. A roll of 1 attacks, and attack then
          // spawns the type's particle instead of a melee hit.
          if ( (distance > 60) && (distance <= 80) && ( (distY < 40) || (distX < 40))) {
            attackMode = GameEngine.randomWithin(0, 2);
            if (attackMode == 1) {
              action = 5;
              break;
            }
            action = 3;
          } else {
            this.wander();
          }
          break;
      }
    } catch (Exception e) {
      System.out.println(" enemy Thinking err:" + e);
    }

  }

  /**
   * Compares the first point with the second: first point right and above gives 3, right and below
   * 1, left and above 0, left and below 2. A shared column or row falls through to 0. think passes
   * the player's tile as the first point.
   */
  byte directionTo(int targetX, int targetY, int selfX, int selfY) {
    byte dir = 0;

    if (targetX > selfX && targetY < selfY) {
      dir = 3;
    } else if (targetX > selfX && targetY > selfY) {
      dir = 1;
    } else if (targetX < selfX && targetY < selfY) {
      dir = 0;
    }
    else if (targetX < selfX && targetY > selfY) {
      dir = 2;
    }
    return dir;
  }

  void update() {
    super.animate();
    switch (sceneMode) {
      case 3:

        // In state 3 a true walks flag keeps the enemy walking. It moves when canMove allows;
        // when blocked it still moves in game mode 0 but drops to state 1 in other modes. A false
        // flag returns to state 1 at once.
        if (walks) {
          if (!canMove()) {
            if (GameCanvas.phase == 0) {
              move();
            } else {
              changeState((byte) 1);
            }
          } else {
            move();
          }
        } else {
          changeState((byte) 1);
        }
        break;
      case 5:
      case 9:
      case 12:
        attack();
        break;
      case 6:
        // Hit kinds 1 to 5 hold the enemy in place while their effect plays. Any other kind slides
        // it by the knockback step and zeroes the step when blocked.
        switch (this.hitKind) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
            break;
          default:
            if (!canMove()) {
              offsetX = offsetY = 0;
            } else {
              move();
            }
        }
        break;
      case 7:
        die();
        break;
    }
    // Reaching the end of hitOffsets only resets the index, so the sprite does not move on that
    // update.
    if (sprite.isPlaying()) {
      if (aimIndex < hitOffsets.length) {
        sprite.setPosition( (posX + hitOffsets[aimIndex][0]) - 6, (posY + hitOffsets[aimIndex][1]) - 12);
        aimIndex++;
      } else {
        aimIndex = 0;
      }
    }
  }
  void resetEffects() {
    effects.setActive(false);
  }
  void die() {
    switch (type) {
      case 103:
        // Killing type 103 clears keyBuffer[1] and calls showFailScreen(4) instead of granting
        // experience or drops.
        game.keyState[1] = 0;
        game.showEnding( (byte) 4);
        break;
    }
    if (type != 103) {
      // Experience comes from defense (stats column 8), not from damage.
      game.battleScreen.gainExperience(defense);
      game.battleScreen.gold += reward;
      game.spawnSprite(posX, posY, 14, 16, frameRects, frameTable, paletteIndex[0], GameEngine.kuangmmge[1], 1);

      if (GameCanvas.phase != 0) {
        // Outside game mode 0 the reward is also spawned and a drop is rolled; a rolled -1 spawns
        // nothing.
        game.spawnEffectAt(reward, defense, 0, posX, posY, 0, true, 1);

        // pick one of the drop columns (14 and up) at random
        byte rowLength = 0;
        byte dropIndex = 0;
        short drop = -1;
        for (int i = 0; i < spawnTable.length; i++) {
          if (spawnTable[i][0] == type) {
            rowLength = (byte) spawnTable[i].length;
            // For an 18-column row the bound passed is 4, which covers columns 14 to 17.
            dropIndex = (byte) GameEngine.randomBelow(rowLength - 14);
            drop = spawnTable[i][14 + dropIndex];
          }
        }
        if (drop != -1) {
          game.spawnSlotEffect(posX, posY, drop);
        }
      }

    }
    // Kills add to killCount only while quest flag 0 or 2 is set.
    if (game.battleScreen.flags[0] == 1 || game.battleScreen.flags[2] == 1) {
      countKill(type);
    }
    // type is reset only after every check above that reads it.
    type = 0;
    sceneMode = 1;
  }
  void countKill(int type) {
    if (killCount < 10) {
      switch (type) {
        case 61:
          killCount++;
          break;
        case 64:
          killCount++;
          break;
      }
    }
  }

  void takeHit(int amount, int mode, int source) {
    int excess = 0;
    int dealt = 0;
    // Zero damage returns before any change, so it neither hurts nor starts a hit reaction.
    if (amount == 0) {
      return;
    }
    switch (mode) {
      case 0:
        dealt = amount;
        break;
      default:
        // Any nonzero mode treats amount as a percentage of maxHp, e.g. 10 on maxHp 500 deals 50.
        dealt = amount * maxHp / 100;
    }
    switch (type) {
      case 101:
      case 102:
      case 103:
        // bosses lose only one point unless the hit exceeds defense
        if (dealt <= defense) {
          hp--;
        } else {
          // E.g. for type 101, whose row sets defense to 120, dealt 200 removes 80 while dealt
          // 50 removes only 1.
          excess = dealt - defense;
          hp -= excess;
        }
        break;
      default:
        hp -= dealt;
    }
    // hp is clamped to 0 for the health bar, and state 7 makes the next update call die.
    if (hp <= 0) {
      sceneMode = 7;
      hp = 0;
    } else {
      hit(mode, source);
    }
  }

  void hit(int kind, int source) {
    this.hitKind = kind;
    this.hitSource = source;
    sceneMode = 6;
    // knock back along the player's facing
    byte[] step = GameEngine.rotateOffset( (new byte[]{
            1, 0, 3, 2})[game.battleScreen.facing], 8, 4, false);
    offsetX = step[0];
    offsetY = step[1];
    frame = 0;

    // Kinds 1 to 4 start a hit effect with their own offset and tables; kind 5 and any other kind
    // switch the effect off. Kind 1 also hides the body in draw.
    switch (this.hitKind) {
      case 1:
        effects.init(posX, posY, 31, 32, GameEngine.uiClips, GameEngine.attachParts[3],
                hitSequences[4], GameEngine.magicImages[4], 0);
        break;
      case 2:
        effects.init(posX + 5, posY, 28, 14, GameEngine.uiClips, GameEngine.attachParts[1],
                hitSequences[1], GameEngine.magicImages[1], 1);
        break;
      case 3:
        effects.init(posX + 5, posY, 28, 14, GameEngine.uiClips, GameEngine.attachParts[2],
                hitSequences[2], GameEngine.magicImages[2], 1);
        break;
      case 4:
        effects.init(posX, posY - 16, 23, 15, GameEngine.uiClips, GameEngine.attachParts[0],
                hitSequences[0], GameEngine.magicImages[0], 0);
        break;
      default:

        resetEffects();
        break;
    }
  }

  void attack() {
    // Acts only when the animation is at frame 0, not on every tick of an attack state.
    if (frame != 0) {
      return;
    }
    byte tierIndex;
    if (attackMode == 1) {
      int particle = 0;
      switch (type) {
        case 101:
          particle = 0;
          break;
        case 102:
          particle = 1;
          break;
        case 103:
          particle = 3;
          break;
      }
      // For non-boss types particle stays 0.
      game.spawnShotAt(particle, facing, posX, posY, 1);
    } else {
      tierIndex = tierOf(type);
      // The tier's width and half its height are passed with facing to computeRect to get the
      // strike point.
      int[] hitBox = computeRect(facing, posX, posY, hitBoxes[tierIndex][0], hitBoxes[tierIndex][1] / 2, false);
      int hitX = hitBox[0];
      int hitY = hitBox[1];
      switch (sceneMode) {
        case 12:
          // State 12 uses a wider 30 by 40 box and takes 10 percent of maxHp minus defense in every
          // game mode, e.g. maxHp 200 and defense 50 lose 15.
          if (game.battleScreen.intersects(hitX, hitY, 30, 40)) {
            game.battleScreen.takeDamage(10 * (game.battleScreen.maxHp - game.battleScreen.defense) / 100);
          }
          break;
        default:
          if (game.battleScreen.intersects(hitX, hitY, 23, 40)) {
            // The normal strike uses a 23 by 40 box and deals the flat damage value only outside
            // game mode 0.
            if (GameCanvas.phase != 0) {
              game.battleScreen.takeDamage(damage);
            }
          }
          break;
      }
    }
  }
  public boolean canMove() {
    int nextX = posX + offsetX;
    int nextY = posY + offsetY;
    // All four checks use the position after the pending step, and any failure blocks the move.
    if (game.canMove(posX, posY, width, height, facing, this.offsetX,
                         this.offsetY) && game.isClearOfPlayer(nextX, nextY, this.width, this.height) &&
        game.findMonsterAt(nextX, nextY, this.width, this.height) == -1 &&
        game.findTriggerAt(nextX, nextY, this.width, this.height) == -1) {
      return true;
    }
    return false;
  }
  void draw(Graphics g) {
    // While the enemy reacts to a kind 1 hit, only the effect is drawn and the body is hidden.
    if (hitKind == 1 && sceneMode == 6) {

      if (effects.isPlaying()) {
        effects.draw(g);
      }
    } else {
      if (sprite.isPlaying()) {
        sprite.draw(g);
      }

      drawBody(g);

    }
    int barX = this.getX() - GameEngine.cameraPX;
    int barY = this.getY() - GameEngine.cameraPY;
    // The clip is reset to the full screen so the bar is not cut off by a clip left over from
    // drawing the body.
    g.setClip(0, 0, GameEngine.screenWidth,
              GameEngine.screenHeight);
    drawHealthBar(g, barX, barY, 24, hp, maxHp);
  }

  void drawHealthBar(Graphics g, int x, int y, int w, int h, int s) {
    g.setColor(0);
    g.drawRect(x, y, w, 4);
    g.setColor(0xf80000);
    // The fill width is h*(w-1)/s, e.g. hp 250 of 500 with w 24 gives 11 px; s must not be 0.
    g.fillRect(x + 1, y + 1, h * (w - 1) / s, 3);
  }
}
